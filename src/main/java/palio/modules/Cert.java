package palio.modules;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Moduł umożliwiający dostęp do certyfikatu klienta
 */
public final class Cert extends Module {
    
    /** numer wersji modułu */
    private static final String VERSION = "1.0.2";
    
    /** rejestracja modułu */
    static {
        ModuleManager.registerModule("cert", Cert.class, 2);
    }
    
    public String getVersion() {
        return VERSION;
    }
    
    private X509Certificate getCertificate() throws PalioException {
        X509Certificate certs[] = (X509Certificate[]) 
    		Instance.getCurrent().getRequest().
                        getAttribute("javax.servlet.request.X509Certificate");
        
        if (certs == null)
            throw new PalioException("Brak certyfikatu w żądaniu");
        return certs[0];
    }
    
    /**
     * Zwraca zakodowaną DER część TBS certyfikatu klienta
     * @return zakodowana DER część TBS certyfikatu klienta
     */
    public byte[] getDerEncoded() {
        try {
            return getCertificate().getTBSCertificate();
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Zwraca zakodowany kompletny certyfikat klienta
     * @return zakodowany kompletny certyfikat klienta
     */
    public byte[] getEncoded() {
        try {
            return getCertificate().getEncoded();
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Zwraca podpis certyfikatu klienta
     * @return podpis certyfikatu klienta
     */
    public byte[] getSignature() {
        try {
            return getCertificate().getSignature();
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Zwraca nazwę podmiotu certyfikatu klienta w postaci nazwy wyróżniającej
     * X.500, pobraną z atrybutu żądania o nazwie
     * javax.servlet.request.X509Certificate.
     * @return nazwa podmiotu certyfikatu klienta
     */
    public String getEntityName() {
        try {
            return getCertificate().getSubjectX500Principal().getName();
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Zwraca datę i czas, po którym certyfikat wygasa i nie może być więcej 
     * używany w żądaniu klienta.
     * @return data ważności certyfikatu
     */
    public Date getNotAfter() {
        try {
            return getCertificate().getNotAfter();
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Zwraca datę i czas, przed którym certyfikat nie jest poprawny 
     * w żądaniu klienta.
     * @return początek ważności certyfikatu
     */
    public Date getNotBefore() {
        try {
            return getCertificate().getNotBefore();
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Sprawdza, czy w żądaniu podłączony jest certyfikat klienta
     * @return true jeśli podłączony, false jeśli niepodłączony
     */
    public Boolean isSupplied() {
        try {
            getCertificate();
            return Boolean.TRUE;
        } catch (PalioException ex) {
            return Boolean.FALSE;
        }
    }
    
    /**
     * Zwraca numer seryjny certyfikatu klienta
     * @return numer seryjny certyfikatu lub null, jeśli certyfikatu brak
     */
    public String getSerialNumber() {
        try {
            return getCertificate().getSerialNumber().toString();
        } catch (PalioException ex) {
            return null;
        }
    }
    
    /**
     * Sprawdza, czy certyfikat jest obecnie ważny
     * @return true jeśli certyfikat jest ważny, w przeciwnym razie false
     */
    public Boolean isValid() {
        try {
            getCertificate().checkValidity();
            return Boolean.TRUE;
        } catch (Exception ex) {
            return Boolean.FALSE;
        }
    }
    
    /**
     * Sprawdza, czy certyfikat jest ważny w podanej dacie
     * @param checked_date data, na którą ma zostać sprawdzony certyfikat
     * @return true jeśli certyfikat jest ważny, w przeciwnym razie false
     */
    public Boolean isValid(Date checked_date) {
        try {
            getCertificate().checkValidity(checked_date);
            return Boolean.TRUE;
        } catch (Exception ex) {
            return Boolean.FALSE;
        }
    }

    
    /**
     * Konstruktor modułu Cert.
     * @param instance obiekt instancji PALIO
     * @param parameters parametry inicjalizacyjne modułu
     */
    public Cert(Instance instance, Properties parameters) {
        super(instance, parameters);
    }
}
