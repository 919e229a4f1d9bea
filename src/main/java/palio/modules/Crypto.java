package palio.modules;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Moduł umożliwiający obliczanie wartości skrótu za pomocą
 * standardowych funkcji skrótu, generowanie par kluczy oraz
 * tworzenie i weryfikację podpisów cyfrowych.
 */
public class Crypto extends Module {
    
    /** numer wersji modułu */
    private static final String VERSION = "0.1.2";
    
    /** rejestracja modułu */
    static {
        ModuleManager.registerModule("crypto", Crypto.class, 2);
    }
    
    /**
     * Konstruktor modułu.
     * @param instance obiekt instancji PALIO
     * @param parameters parametry inicjalizacyjne
     */
    public Crypto(Instance instance, Properties parameters) {
        super(instance, parameters);
    }
    
    public String getVersion() {
        return VERSION;
    }
    
    /**
     * Metoda obliczania wartości skrótu.
     * @param data tablica bajtów, z której liczony jest skrót.
     * @param digestAlgorithm nazwa algorytmu skrótu ("MD5", "SHA-1" lub inny).
     * @return tablica bajtów skrótu.
     * @throws NoSuchAlgorithmException problem w dostępem do instancji o podanej nazwie. 
     */
    public static byte[] digest(byte[] data, String digestAlgorithm)
            throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(digestAlgorithm).digest(data);
    }
    
    /**
     * Metoda sprawdzania wartości skrótu.
     * @param digest tablica wartości skrótu typu byte[].
     * @param data tablica bajtów do sprawdzenia.
     * @param digestAlgorithm nazwa algorytmu skrótu ("MD5", "SHA-1" lub inny).
     * @return wartość prawda-fałsz
     * @throws NoSuchAlgorithmException problem w dostępem do instancji o podanej nazwie. 
     */
    public static Boolean checkDigest(byte[] digest, byte[] data, String digestAlgorithm)
            throws NoSuchAlgorithmException {
        return Arrays.equals(MessageDigest.getInstance(digestAlgorithm)
                .digest(data), digest);
    }
    
    /**
     * Metoda sprawdzania wartości skrótu.
     * @param hexDigest wartość skrótu podana jako String z wartością hex.
     * @param data tablica bajtów do sprawdzenia.
     * @param digestAlgorithm nazwa algorytmu skrótu ("MD5", "SHA-1" lub inny).
     * @return wartość prawda-fałsz
     * @throws NoSuchAlgorithmException problem w dostępem do instancji o podanej nazwe. 
     */
    public static Boolean checkDigest(String hexDigest, byte[] data, String digestAlgorithm)
            throws NoSuchAlgorithmException {
        return Util.toHexString(MessageDigest.getInstance(digestAlgorithm)
                .digest(data)).equals(hexDigest); 
    }
    
    /**
     * Funkcja generująca parę kluczy publiczny i prywatny dla algorytmu
     * 
     * @param algorithm Typ algorytmu generującego klucze.
     * @param keySize Wielkość klucza.
     * @return tablica z elementami: indeks 0 - format kodowania klucza
     *         prywatnego; indeks 1 - bajty klucza prywatnego; indeks 2 -
     *         format kodowania klucza publicznego; indeks 3 - bajty klucza
     *         publicznego
     * @throws NoSuchAlgorithmException Błąd podczas tworzenia klucza
     */
    public static Object[] generateKeyPair(String algorithm, Long keySize)
            throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm);
        gen.initialize(keySize.intValue());
        KeyPair pair = gen.generateKeyPair();
        PrivateKey privateKey = pair.getPrivate();
        PublicKey publicKey = pair.getPublic();
        return new Object[] {privateKey.getFormat(),
            privateKey.getEncoded(),
            publicKey.getFormat(),
            publicKey.getEncoded() };
    }
    
    /**
     * Funckja z kluczy tworzy obiekt zawierający spakowaną do instancji
     * klasy klucz.
     * 
     * @param key Obiekt tworzący klucz: algorytm, format kodowania, bajty klucza.
     * @return Obiekt klucza prywatnego.
     * @throws NoSuchAlgorithmException Błąd podczas tworzenia klucza
     * @throws InvalidKeySpecException Błąd podczas tworzenia klucza
     */
    private static PrivateKey createPrivateKey(Object[] key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance((String) key[0]);
        KeySpec keySpec;
        if ("PKCS#8".equals(key[1])) {
            keySpec = new PKCS8EncodedKeySpec((byte[]) key[2]);
        } else if ("X.509".equals(key[1])) {
            keySpec = new X509EncodedKeySpec((byte[]) key[2]);
        } else {
            throw new IllegalArgumentException((String) key[1]);
        }
        return keyFactory.generatePrivate(keySpec);
    }
    
    /**
     * Funckja z kluczy tworzy obiekt klucza publicznego.
     * 
     * @param key Obiekt tworzący klucz: algorytm, format kodowania, bajty klucza.
     * @return Obiekt klucza publicznego.
     * @throws NoSuchAlgorithmException Błąd podczas tworzenia klucza
     * @throws InvalidKeySpecException Błąd podczas tworzenia klucza
     */
    private static PublicKey createPublicKey(Object[] key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance((String) key[0]);
        KeySpec keySpec;
        if ("PKCS#8".equals(key[1])) {
            keySpec = new PKCS8EncodedKeySpec((byte[]) key[2]);
        } else if ("X.509".equals(key[1])) {
            keySpec = new X509EncodedKeySpec((byte[]) key[2]);
        } else {
            throw new IllegalArgumentException((String) key[1]);
        }
        return keyFactory.generatePublic(keySpec);
    }
    
    /**
     * Funkcja podpisująca wartość przekazanych danych kluczem prywatnym.
     * 
     * @param data Tablica bajtów do podpisania.
     * @param signatureAlgorithm Algorytm podpisujący.
     * @param key Tablica tworzaca klucza.
     * @return Tablica bajtów podpisu.
     * @throws NoSuchAlgorithmException Błąd podczas tworzenia klucza.
     * @throws InvalidKeyException Błąd podczas tworzenia klucza.
     * @throws SignatureException Błąd podczas generowania podpisu.
     * @throws InvalidKeySpecException Błąd podczas tworzenia klucza.
     */
    public static byte[] signature(byte[] data, String signatureAlgorithm, Object[] key)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            InvalidKeyException, SignatureException {
        Signature sig = Signature.getInstance(signatureAlgorithm);
        sig.initSign(createPrivateKey(key));
        sig.update(data);
        return sig.sign();
    }
    
    /**
     * Funkcja sprawdza podpis wartości przekazanych danych.
     * 
     * @param signature Sprawdzana tablica podpisu.
     * @param data Tablica danych do sprawdzenia.
     * @param signatureAlgorithm Algorytm podpisujący.
     * @param key Tablica tworzaca klucza.
     * @return Wartość logiczna z oceną podpisu.
     * @throws NoSuchAlgorithmException Błąd podczas tworzenia klucza.
     * @throws InvalidKeyException Błąd podczas tworzenia klucza.
     * @throws SignatureException Błąd podczas weryfikacji podpisu.
     * @throws InvalidKeySpecException Błąd podczas tworzenia klucza.
     */
    public static Boolean checkSignature(byte[] signature, byte[] data, String signatureAlgorithm,
            Object[] key) throws NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, InvalidKeySpecException {
        Signature sig = Signature.getInstance(signatureAlgorithm);
        sig.initVerify(createPublicKey(key));
        sig.update(data);
        return sig.verify(signature);
    }
}
