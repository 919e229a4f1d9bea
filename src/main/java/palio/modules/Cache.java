package palio.modules;

import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.cache.FastCache;
import palio.modules.cache.SynchronizedSimpleCache;
import palio.modules.cache.SynchronizedVolumeCache;
import palio.modules.core.Module;

/**
 * Moduł umożliwiający przechowywanie w pamięci podręcznej globalnej, jak i
 * użytkownika obiektów. <br/> <br/>
 * Szczegółowy opis typów cache znajduje się w dokumentacji metody createCache().
 */
public class Cache extends Module {
    
    /** numer wersji modułu */
    private static final String VERSION = "1.3.1";
    
    /** pamięć podręczna globalna */
    private final palio.modules.cache.Cache generalCache = new SynchronizedSimpleCache();
    
    /** prywatne pamięci podręczne użytkowników */
    private final palio.modules.cache.Cache userCaches = new SynchronizedSimpleCache();
    
    /** rejestracja modułu */
    static {
        ModuleManager.registerModule("cache", Cache.class, 2);
    }

    /**
     * Konstruktor modułu Cache.
     * @param instance obiekt instancji PALIO
     * @param parameters parametry inicjalizacyjne modułu
     */
    public Cache(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * Metoda tworzy nową pamięć podręczną o podanej nazwie.
     * @param cacheName nazwa pamięci podręcznej
     * @param type typ pamięci podręcznej (wrażliwy na wielkość liter):
     *             <ul>
     *             <li>SIMPLE - bezpieczna wątkowo (synchronized)
     *             <li>FAST - szybka, nie synchornizowana
     *             <li>VOLUME - bezpieczna wątkowo, o ograniczonej pojemności
     *             </ul>
     * @param cacheParams parametry dla podanego rodzaju pamięci podręcznej:
     *            <ul>
     *            <li>VOLUME - typ 1: Number - maksymalny rozmiar pamięci 
     *            podręcznej ustawiony w elementach
     *            </ul>
     * @exception NullPointerException podano parametr nullowy
     * @exception PalioException pamięć o podanej nazwie już istnieje
     * @exception IllegalArgumentException brak implementacji podanego typu pamięci
     */    
    public void createCache(String cacheName, String type, 
            Object[] cacheParams) throws PalioException {
        if(cacheName == null) throw new NullPointerException("cacheName");
        if(type == null) throw new NullPointerException("type");
        if(userCaches.get(cacheName) != null) 
            throw new PalioException("cache exists");
        
        palio.modules.cache.Cache cache;
        if("SIMPLE".equals(type))
            cache = new SynchronizedSimpleCache();
        else if("FAST".equals(type))
            cache = new FastCache();
        else if("VOLUME".equals(type)) {
            int maxCapacity = Integer.MAX_VALUE;
            if(cacheParams != null && cacheParams.length >= 1 && cacheParams[0] != null)
                maxCapacity = ((Number)cacheParams[0]).intValue();
            cache = new SynchronizedVolumeCache(maxCapacity);
        } else 
            throw new IllegalArgumentException(type);
        
        userCaches.put(cacheName, cache);
    }

    /**
     * Tworzy prywatną pamięć podręczną typu SIMPLE (przydatna wielowątkowo).
     * Jeżeli pamięć o podanej nazwie już istnieje, metoda nie ma efektu.
     * 
     * @param cacheName nazwa pamięci podręcznej
     * @exception NullPointerException podano parametr nullowy
     */
    public void createSimpleCache(String cacheName) {
        if(cacheName == null) throw new NullPointerException("cacheName");
        if(userCaches.get(cacheName) != null) return;
        userCaches.put(cacheName, new SynchronizedSimpleCache());
    }

    /**
     * Tworzy prywatną pamięć podręczną typu FAST (nie używać wielowątkowo).
     * Jeżeli pamięć o podanej nazwie już istnieje, metoda nie ma efektu.
     * 
     * @param cacheName nazwa pamięci podręcznej
     * @exception NullPointerException podano parametr nullowy
     */
    public void createFastCache(String cacheName) {
        if(cacheName == null) throw new NullPointerException("cacheName");
        if(userCaches.get(cacheName) != null) return;
        userCaches.put(cacheName, new FastCache());
    }
    
    /**
     * Tworzy prywatną pamięć podręczną typu VOLUME (przydatna wielowątkowo).
     * Jeżeli pamięć o podanej nazwie już istnieje, metoda nie ma efektu.
     * 
     * @param cacheName nazwa pamięci podręcznej
     * @param capacity maksymalna pojemnosć pamięci podręcznej
     * @exception NullPointerException podano parametr nullowy
     * @exception IllegalArgumentException podano nieprawidłową wartość 
     *            parametru
     */
    public void createVolumeCache(String cacheName, Long capacity) {
        if(cacheName == null) throw new NullPointerException("cacheName");
        if(capacity == null || capacity < 1) 
            throw new IllegalArgumentException("capacity");
        if(userCaches.get(cacheName) != null) return;
        userCaches.put(cacheName, new SynchronizedVolumeCache(capacity.intValue()));
    }

    /**
     * Metoda zwraca obiekt pamięci podręcznej
     *
     * @return pamięć podręczna dla bieżącego obiektu aplikacji PALIO
     */
    public palio.modules.cache.Cache getCache() {
        return generalCache;
    }
    
    
    /**
     * Metoda zwraca obiekt pamięci podręcznej dla pamięci prywatnej
     * 
     * @param cacheName nazwa pamięci
     * @return pamięć podreczna o podanej nazwie lub null, jeśli nie istnieje
     */
    public palio.modules.cache.Cache getCache(String cacheName) {
        return (palio.modules.cache.Cache)userCaches.get(cacheName);
    }

    /**
     * Metoda usuwa prywatną pamięć podręczną.
     * Dla parametrów obiektów nie istniejących metoda nie ma żadnego efektu.
     * 
     * @param cacheName nazwa pamięci
     */
    public void deleteCache(String cacheName) { 
        userCaches.remove(cacheName);
    }
    
    /**
     * Metoda w zależności od stanu zwraca wartość true albo false,
     * w zależności od tego, czy dla podanego klucza utworzono pamięć podręczną
     * 
     * @param cacheName nazwa pamięci
     * @return true albo false
     */    
    public Boolean isCacheCreated(String cacheName) {
        if(cacheName == null) throw new NullPointerException("cacheName");
        return userCaches.containsKey(cacheName);
    }

    /**
     * Metoda dodaje element do podręcznej pamięci obiektu administracyjnego.
     *
     * @param key klucz zbioru
     * @param value wartość dodawana do zbioru
     */
    public void put(Object key, Object value) {
        generalCache.put(key, value);
    }

    /**
     * Metoda dodaje element do prywatnej podręcznej pamięci użytkownika.
     *
     * @param cacheName nazwa pamięci
     * @param key klucz zbioru
     * @param value wartość dodawana do zbioru
     */
    public void put(String cacheName, Object key, Object value) {
        palio.modules.cache.Cache cache = 
                (palio.modules.cache.Cache)userCaches.get(cacheName);
        if(cache == null) return;
        cache.put(key, value);
    }

    /**
     * Wstawia bezpośrednio całą mapę do pamięci podręcznej.
     * @param mapa mapa wartości
     */
    public void putAll(Map mapa) {
        if(mapa == null) return;
        generalCache.putAll(mapa);
    }
    
    /**
     * Wstawia bezpośrednio całą mapę do pamięci podręcznej.
     * 
     * @param cacheName nazwa pamięci
     * @param mapa mapa wartości
     */
    public void putAll(String cacheName, Map<Object,Object> mapa) {
        if(mapa == null) return;
        palio.modules.cache.Cache cache = 
                (palio.modules.cache.Cache)userCaches.get(cacheName);
        if(cache == null) return;
        cache.putAll(mapa);
    }
    
    /**
     * Zwraca element podręcznej pamięci obiektu administracyjnego.
     *
     * @param key klucz zbioru
     * @return zwraca element o podanym kluczu
     */
    public Object get(Object key) {
        return generalCache.get(key);
    }

    /**
     * Zwraca element z prywatnej pamięci.
     *
     * @param cacheName nazwa pamięci
     * @param key klucz zbioru
     * @return zwraca element o podanym kluczu
     */
    public Object get(String cacheName, Object key) {
        palio.modules.cache.Cache cache = 
                (palio.modules.cache.Cache)userCaches.get(cacheName);
        if(cache == null) return null;
        return cache.get(key);
    }

    /**
     * Usuwa element o podanym kluczu z pamięci podręcznej.
     *
     * @param key klucz elementu do usunięcia
     */
    public void remove(Object key) {
        generalCache.remove(key);
    }

    /**
     * Usuwa element o podanym kluczu z prywatnej pamięci.
     *
     * @param cacheName nazwa pamięci podręcznej
     * @param key klucz elementu do usunięcia
     */
    public void remove(String cacheName, Object key) {
        palio.modules.cache.Cache cache = 
                (palio.modules.cache.Cache)userCaches.get(cacheName);
        if(cache == null) return;
        cache.remove(key);
    }

    /**
     * Czyści podręczną pamięć obiektu administracyjnego.
     */
    public void clear() {
        generalCache.clear();
    }
    
    /**
     * Czyści prywatną pamięć.
     * @param cacheName nazwa pamięci
     */
    public void clear(String cacheName) {
        palio.modules.cache.Cache cache = 
                (palio.modules.cache.Cache)userCaches.get(cacheName);
        if(cache == null) return;
        cache.clear();
    }
    
    /**
     * Czyści podręczną pamięc obiektu oraz wszystkie prywatne pamięci
     */
    public void clearAll() {
        generalCache.clear();
        userCaches.clear();
    }
    
    /**
     * Czyści w obiekcie administracyjnym tylko pamięć prywatną, pamięć 
     * globalna nie jest naruszona.
     */
    public void clearUserCaches() {
        for(Object cacheName : userCaches.keys())
            ((palio.modules.cache.Cache)userCaches.get(cacheName)).clear();
    }
        
    /**
     * Sprawdza czy w podręcznej pamięci znajduje się element o kluczu key
     * @param key klucz
     * @return true jeżeli pamięć zawiera element o kluczu key,
     *         w przeciwnym wypadku false
     */
    public Boolean containsKey(Object key) {
        return generalCache.containsKey(key);
    }
    
    /**
     * Sprawdza czy w prywatnej pamięci znajduje się element o kluczu key
     * 
     * @param cacheName nazwa pamięci
     * @param key klucz
     * @return true jeżeli pamięć zawiera element o kluczu key,
     *         w przeciwnym wypadku false
     */
    public Boolean containsKey(String cacheName, Object key) {
        palio.modules.cache.Cache cache = 
                (palio.modules.cache.Cache)userCaches.get(cacheName);
        if(cache == null) return null;
        return cache.containsKey(key);
    }
    
    /**
     * Metoda zwraca liczbę elementów w pamięci.
     *
     * @return liczba elementów w pamięci
     */
    public Long getElementCount() {
        return (long)generalCache.size();
    }
    
    
    /**
     * Metoda zwraca liczbę elementów w pamięci prywatnej.
     *
     * @param cacheName nazwa pamięci
     * @return liczba elementów w pamięci
     */
    public Long getElementCount(String cacheName) {
        palio.modules.cache.Cache cache = 
                (palio.modules.cache.Cache)userCaches.get(cacheName);
        if(cache == null) return null;
        return (long)cache.size();
    }
    
    /**
     * Metoda zwraca liczbę prywatnych pamięci
     *
     * @return liczba prywatnych pamięci
     */
    public Long getUserCacheCount() {
        return (long)userCaches.size();
    }
    
    /**
     * Metoda zwraca nazwy wszystkich prywatnych pamięci
     *
     * @return nazwy pamięci
     */
    public Object[] getUserCacheNames() {
        return userCaches.keys().toArray();
    }
    
    /**
     * Metoda zwraca klucze zbioru danych przechowywanych w cache.
     *
     * @return klucze
     */
    public Object[] getCacheKeys() {
        return generalCache.keys().toArray();
    }
    
    /**
     * Metoda zwraca klucze zbioru danych przechowywanych w cache.
     * 
     * @param cacheName nazwa pamięci
     * @return klucze
     */
    public Object[] getCacheKeys(String cacheName) {
        palio.modules.cache.Cache cache = 
                (palio.modules.cache.Cache)userCaches.get(cacheName);
        if(cache == null) return null;
        return cache.keys().toArray();
    }    
}
