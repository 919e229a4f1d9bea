package palio.modules;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.LDAPConnector;
import palio.modules.core.Module;

/**
 * Modu³ do komunikacji z serwerem LDAP.
 */
public class Ldap extends Module {

    static {
        ModuleManager.registerModule("ldap", Ldap.class, 2);
    }

    private final static String VERSION = "1.8.3";

    public Ldap(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    public String getVersion() {
        return VERSION;
    }

    // InitialContext and InitialDirContext getters
    
    /**
     * Zwraca InitialContext skojarzony z okreœlonym po³¹czeniem.
     * @param connector Identyfikator po³¹czenia.
     * @return InitialContext skojarzony z okreœlonym po³¹czeniem.
     * @throws PalioException
     */
    public Context getInitialContext(String connector) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).getInitialContext();
    }

    /**
     * Zwraca InitialDirContext skojarzony z okreœlonym po³¹czeniem.
     * @param connector Identyfikator po³¹czenia.
     * @return InitialDirContext skojarzony z okreœlonym po³¹czeniem.
     * @throws PalioException
     */
    public DirContext getInitialDirContext(String connector) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).getInitialDirContext();
    }

    // CONTEXT methods
    
    /**
     * Tworzy listê obiektów znajduj¹cych siê pod obiektem o nazwie okreœlonej parametrem
     * contextName na serwerze LDAP z okreœlonego po³¹czenia.
     * 
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa obiektu (komórki) z listy.
     * @return Lista obiektów.
     * @throws PalioException
     */
    public LinkedList list(String connector, String contextName) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).list(contextName);
    }
    
    
    /**
     * Zwraca obiekt skojarzony z nazw¹ podan¹ przez parametr.
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa obiektu.
     * @return Obiekt.
     * @throws PalioException
     */
    public Object lookup(String connector, String contextName) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).lookup(contextName);
    }
    
    
    /**
     * Wi¹¿e nazwê parametru contextName z obiektem okreœlonym parametrem object.
     * Wszystkie nazwy komponentów nazwy musz¹ istnieæ z wyj¹tkiem ostatniego.
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa obiektu.
     * @param object Obiekt do zwi¹zania.
     * @throws PalioException
     */
    public void bind(String connector, String contextName, Object object) throws PalioException  {
        ((LDAPConnector)instance.getConnector(connector)).bind(contextName, object);
    }

    
    /**
     * Wi¹¿e nazwê parametru contextName z obiektem okreœlonym parametrem object nadpisuj¹c istniej¹cy wi¹¿¹cy.
     * W przeciwieñstwie do metody bind, rebind bêdzie wykonany pomimo istnienia zwi¹zanej nazwy ji¿ istnieje.
     * 
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa kontekstu.
     * @param object Obiekt.
     * @throws PalioException
     */
    public void rebind(String connector, String contextName, Object object) throws PalioException  {
        ((LDAPConnector)instance.getConnector(connector)).rebind(contextName, object);
    }
    
    /**
     * Wykonuje unbind, czyli usuwa zwi¹zanie z obiektem skojarzonym z nazw¹.
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa kontekstu.
     * @throws PalioException
     */
    public void unbind(String connector, String contextName) throws PalioException  {
        ((LDAPConnector)instance.getConnector(connector)).unbind(contextName);
    }
    

    /**
     * Zmienia nazwê nazwy skojarzonej z kontekstem.
     * 
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param oldContext Stara nazwa kontekstu.
     * @param newContext Nowa nazwa kontekstu.
     * @throws PalioException
     */
    public void rename(String connector, String oldContext, String newContext) throws PalioException  {
        ((LDAPConnector)instance.getConnector(connector)).rename(oldContext, newContext);
    }

    
    /**
     * Utworzenie i powi¹zanie nazwy nowego kontekstu.
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nowa nazwa kontekstu.
     * @throws PalioException
     */
    public void createSubcontext(String connector, String contextName) throws PalioException  {
        ((LDAPConnector)instance.getConnector(connector)).createSubcontext(contextName);
    }
    
    /**
     * Usuwa nazwê skojarzon¹ z kontekstem powi¹zanym z nazw¹.
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa kontekstu.
     * @throws PalioException
     */
    public void destroySubcontext(String connector, String contextName) throws PalioException  {
        ((LDAPConnector)instance.getConnector(connector)).destroySubcontext(contextName);
    }
    
    
    // DIR CONTEXT methods
    
    /**
     * Zwraca atrybuty obiektu o nazwie podanej parametrem contextName.
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa kontekstu.
     * @return Atrybuty obiektu.
     * @throws PalioException
     */
    public LinkedList getAttributes(String connector, String contextName) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).getAttributes(contextName);
    }

    
    /**
     * Zwraca atrybuty obiektu o nazwie podanej parametrem contextName, które nosz¹ nazwy podane parametrem attributesNames.
     *
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa kontekstu.
     * @param attributesNames Nazwy atrybutów do zwrócenia.
     * @return Atrybuty obiektu.
     * @throws PalioException
     */
    public LinkedList getAttributes(String connector, String contextName, Object[] attributesNames) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).getAttributes(contextName, attributesNames);
    }
    
    
    /**
     * Modyfikuje atrybut o nazwie attrName obiektu o nazwie podanej parametrem contextName.
     *
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa kontekstu.
     * @param ordType Typ operacji modyfikacji.
     * @param attrName Nazwa atrybutu do zmodyfikowania.
     * @param attrValue Wartoœæ atrybutu.
     * @throws PalioException
     */
    public void modifyAttribute(String connector, String contextName, Long ordType, String attrName, String attrValue) throws PalioException  {
        ((LDAPConnector)instance.getConnector(connector)).modifyAttribute(contextName, ordType, attrName, attrValue);
    }


    /**
     * Modyfikuje atrybuty obiektu o nazwie podanej parametrem contextName.
     * 
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Nazwa kontekstu.
     * @param ordType Typ operacji modyfikacji.
     * @param attributes Atrybuty do zmodyfikowania.
     * @throws PalioException
     */
    public void modifyAttributes(String connector, String contextName, Long ordType, Object[] attributes) throws PalioException  {
        ((LDAPConnector)instance.getConnector(connector)).modifyAttributes(contextName, ordType, attributes);
    }
    
    /**
     * Przeszukuje serwer LDAP z kontekstu podanego parametrem contextName.
     *  
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Kontekst do przeszukania.
     * @param attributesNames Nazwy atrybutów.
     * @param attributesValues Wartoœci atrybutów.
     * @return Lista atrybutów.
     * @throws PalioException
     */
    @Deprecated
    public LinkedList search(String connector, String contextName, Object[] attributesNames, Object[] attributesValues) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).search(contextName, attributesNames, attributesValues);
    }

    /**
     * Przeszukuje serwer LDAP z kontekstu podanego parametrem contextName.
     *  
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Kontekst do przeszukania.
     * @param attributesNamesAndValues Atrybuty wyszukiwania.
     * @return Lista atrybutów.
     * @throws PalioException
     */
    public LinkedList search(String connector, String contextName, Object[] attributesNamesAndValues) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).search(contextName, attributesNamesAndValues);
    }
    
    
    /**
     * Przeszukuje serwer LDAP.
     * 
     * @param connector Po³¹czenie z serwerem LDAP.
     * @param contextName Kontekst do przeszukania.
     * @param filter Filtr okreœlony wed³ug definicji RFC2254.
     * @param ordSearchScope Zakres przeszukiwania.
     * @param maxWyniki Maksymalna liczba wyników.
     * @param maxTime Maksymalny czas przeszukiwania.
     * @return Lista atrybutów.
     * @throws PalioException
     */
    public LinkedList search(String connector, String contextName, String filter, Long ordSearchScope, Long maxWyniki, Long maxTime) throws PalioException  {
        return ((LDAPConnector)instance.getConnector(connector)).search(contextName, filter, ordSearchScope, maxWyniki, maxTime);
    }
    
    
    // AUTHORIZATION
    
    /**
     * Sprawdza, czy poprawny zosta³ podany identyfikator/has³o u¿ytkownika dla podanego URL serwera LDAP.
     * 
     * @param url URL serwera LDAP.
     * @param principal Identyfikator u¿ytkownika.
     * @param password Has³o u¿ytkownika.
     * @return Wartoœæ true, je¿eli podany zosta³ poprawny u¿ytkownik/has³o.
     */
    public static Boolean checkAuthorization(String url, String principal, String password) {
        if (principal == null || "".equals(principal)) return Boolean.FALSE;
        if (password == null || "".equals(password)) return Boolean.FALSE;
        try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, url);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, password);
            InitialContext wynik = new InitialContext(env);
            try {
                wynik.close();
            } catch (NamingException nex) { }
            return Boolean.TRUE;
        } catch (NamingException nex) {
            return Boolean.FALSE;
        }
    }
    
    /**
     * Zwraca URL serwera LDAP.
     * 
     * @param connection Nazwa po³¹czenia.
     * @return URL serwera LDAP.
     */
    public String getUrl(String connection) {
        return instance.getConnector(connection).getUrl();
    }
}
