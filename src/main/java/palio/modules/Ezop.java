package palio.modules;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.pelements.PSession;
import palio.pelements.PUser;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Moduł Palio do obsługi ezopa.
 */
public final class Ezop extends Module implements Constants {
    static {
        ModuleManager.registerModule("ezop", Ezop.class, 3);
    }

    @Override
    public final String getVersion() {
        return VERSION;
    }

    private static final String VERSION = "0.9.1"; // wersja modułu

    /**
     * Konstruktor modułu Ezop.
     *
     * @param instance instancja Palio, do której dowiązany jest moduł
     * @param config   parametry konfiguracyjne modułu
     */
    public Ezop(Instance instance, Properties config) {
        super(instance, config);
        EXC_CONN = getConfigParam("client_conn");
        EXC_TABLE = getConfigParam("client_table");
        EXC_SEQUENCE = getConfigParam("client_sequence");
        EXC_ID = getConfigParam("client_id");
        EXC_FIRST_NAME = getConfigParam("client_first_name");
        EXC_LAST_NAME = getConfigParam("client_last_name");
        EXC_COUNTRY = getConfigParam("client_country");
        EXC_POSTAL_CODE = getConfigParam("client_postal_code");
        EXC_CITY = getConfigParam("client_city");
        EXC_STREET = getConfigParam("client_street");
        EXC_FLAT = getConfigParam("client_flat");
        EXC_HOME = getConfigParam("client_home");
        EXC_REGION = getConfigParam("client_region");
        EXC_PHONE_PREFIX = getConfigParam("client_phone_prefix");
        EXC_PHONE_1 = getConfigParam("client_phone1");
        EXC_PHONE_2 = getConfigParam("client_phone2");
        EXC_FAX = getConfigParam("client_fax");
        EXC_REGON = getConfigParam("client_regon");
        EXC_NIP = getConfigParam("client_nip");
        EXC_COMPANY = getConfigParam("client_company");
        EXC_JOB_TITLE = getConfigParam("client_job_title");
        EXC_DATE_CREATED = getConfigParam("client_date_created");
        EXC_DATE_MODIFIED = getConfigParam("client_date_modified");
        EXP_CONN = getConfigParam("product_conn");
        EXP_TABLE = getConfigParam("product_table");
        EXP_ID = getConfigParam("product_id");
        EXP_CATALOG_NO = getConfigParam("product_catalog_no");
        EXP_NAME = getConfigParam("product_name");
        EXP_SMALL_DESC = getConfigParam("product_small_desc");
        EXP_FULL_DESC = getConfigParam("product_full_desc");
        EXP_SMALL_IMAGE = getConfigParam("product_small_image");
        EXP_LARGE_IMAGE = getConfigParam("product_large_image");
        EXP_WARRANTY = getConfigParam("product_warranty");
        DEFAULT_PRICE_MEAN = getConfigParam("default_price_mean") != null ?
                Long.valueOf(getConfigParam("default_price_mean")) : LONG_ONE;
    }

    private final String EXC_CONN;
    private final String EXC_TABLE;
    private final String EXC_SEQUENCE;
    private final String EXC_ID;
    private final String EXC_FIRST_NAME;
    private final String EXC_LAST_NAME;
    private final String EXC_COUNTRY;
    private final String EXC_POSTAL_CODE;
    private final String EXC_CITY;
    private final String EXC_STREET;
    private final String EXC_FLAT;
    private final String EXC_HOME;
    private final String EXC_REGION;
    private final String EXC_PHONE_PREFIX;
    private final String EXC_PHONE_1;
    private final String EXC_PHONE_2;
    private final String EXC_FAX;
    private final String EXC_REGON;
    private final String EXC_NIP;
    private final String EXC_COMPANY;
    private final String EXC_JOB_TITLE;
    private final String EXC_DATE_CREATED;
    private final String EXC_DATE_MODIFIED;
    private final String EXP_CONN;
    private final String EXP_TABLE;
    private final String EXP_ID;
    private final String EXP_CATALOG_NO;
    private final String EXP_NAME;
    private final String EXP_SMALL_DESC;
    private final String EXP_FULL_DESC;
    private final String EXP_SMALL_IMAGE;
    private final String EXP_LARGE_IMAGE;
    private final String EXP_WARRANTY;

    /**
     * Domyślny id cennika używany w przypadku braku znajomości klienta.
     */
    private final Long DEFAULT_PRICE_MEAN;

    /*****************************************************************************************************************
     *
     *  DEBUG AND LITTLE HELPERS
     *
     ****************************************************************************************************************/
    /**
     * Włączenie, wyłaczenie obsługi debug.
     */
    private boolean debug = false;

    /**
     * Włączenie, wyłaczenie obsługi debug.
     *
     * @param mode true, gdy obsługa debug powinna być włączona.
     */
    public void debug(Boolean mode) {
        debug = mode.booleanValue();
    }

    /**
     * Wypisanie do writera bieżącej instancji, gdy debug jest włączony, i zwrócenie textu.
     */
    private String write(String text) {
        if (debug) {
            Instance.getCurrent().getWriter().println(text);
        }
        return text;
    }


    /**
     * Zwrócenie connectora zewnętrznej bazy danych klientów.
     */
    private SQLConnectable getPrimaryClientsConnector() {
        return (SQLConnectable) instance.getConnector(EXC_CONN);
    }

    /**
     * Zwrócenie connectora zewnętrznej bazy danych produktów.
     */
    private SQLConnectable getPrimaryProductsConnector() {
        return (SQLConnectable) instance.getConnector(EXP_CONN);
    }

    /**
     * Zwrócenie connectora podanej bazy danych.
     */
    private SQLConnectable getCustomConnector(String connector) {
        return (SQLConnectable) instance.getConnector(connector);
    }

    /*****************************************************************************************************************
     *
     *  FUNKCJE POMOCNICZE
     *
     ****************************************************************************************************************/

    /**
     * Pobiera id cennika dla aktualnie zalogowanego klienta.
     */
    private Long getClientPriceMean() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session == null) return DEFAULT_PRICE_MEAN;
        Long palio_user_id = session.getUserID();
        if (palio_user_id == null) return DEFAULT_PRICE_MEAN;
        return (Long) instance.getDataConnector().readLine(
                "select price_mean_id from clients where palio_user_id = " + palio_user_id)[0];
    }

    /**
     * Zwraca daną kolumnę jako tablicę elementów z listy krotek.
     */
    private Object[] getColumnFromObjectTableList(LinkedList list, int columnNo) {
        int len = list.size();
        Object[] result = new Object[len];
        Iterator i = list.iterator();
        for (int n = 0; n < len; n++) result[n] = ((Object[]) i.next())[columnNo];
        return result;
    }

    /*****************************************************************************************************************
     *
     *  GETTERY NA ŚCIEŻKI URLOWE
     *
     ****************************************************************************************************************/

    /**
     * Zwraca ścieżkę do małego obrazka do podanego produktu.
     */
    public final String smallImageURL(
            @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Object ID) {
        return Page.mediaURL(EXP_CONN, EXP_TABLE, EXP_ID, null, null, null, null, EXP_SMALL_IMAGE, ID);
    }

    /**
     * Zwraca ścieżkę do dużego obrazka do podanego produktu.
     */
    public final String largeImageURL(
            @PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Object ID) {
        return Page.mediaURL(EXP_CONN, EXP_TABLE, EXP_ID, null, null, null, null, EXP_LARGE_IMAGE, ID);
    }

    /*****************************************************************************************************************
     *
     *  OGÓLNE
     *
     ****************************************************************************************************************/

    /**
     * Zaokrąglenie podanej wartości
     *
     * @param value wartość do zaokrąglenia
     * @param left  jeśli wartość do zaokrąglenia jest mniejsza od tej wartości, to jest nią podmieniana
     * @param right jeśli wartość do zaokrąglenia jest większa od tej wartości, to jest nią podmieniana
     */
    @PalioMethod(predictable = true)
    public Long roundToBracket(Long value, Long left, Long right) {
        if (value == null) return null;
        if (value.longValue() <= left.longValue()) return left;
        if (value.longValue() >= right.longValue()) return right;
        return value;
    }

    /**
     * Odczytanie liczby w standardzie BigDecimal.
     *
     * @throws palio.PalioException
     */
    @PalioMethod(predictable = true)
    public BigDecimal readBigDecimal(Object object) throws PalioException {
        if (object == null) return null;
        if (object instanceof String) return Palio.toBigDecimal((String) object, ",", ".");
        if (object instanceof BigDecimal) return (BigDecimal) object;
        if (object instanceof Number) return new BigDecimal(((Number) object).doubleValue());
        return null;
    }

    /**
     * Odczytanie liczby w standardzie Long.
     */
    @PalioMethod(predictable = true)
    public Long readLong(Object object) {
        if (object == null) return null;
        if (object instanceof String) return Palio.toLong((String) object);
        if (object instanceof Long) return (Long) object;
        if (object instanceof Number) return new Long(((Number) object).longValue());
        return null;
    }

    /**
     * Odczytanie liczby w standardzie BigDecimal, a następnie poprawienie jej, tak by nie miała więcej,
     * jak dwa miejsca po przecinku.
     *
     * @throws palio.PalioException
     */
    @PalioMethod(predictable = true)
    public BigDecimal readPrice(Object object) throws PalioException {
        BigDecimal price = readBigDecimal(object);
        return price != null ? price.setScale(2, BigDecimal.ROUND_HALF_EVEN) : null;
    }

    /**
     * Formatuje cenę z dwoma miejscami po przecinku.
     */
    @PalioMethod(predictable = true)
    public String formatPrice(BigDecimal price) {
        return Palio.toString(price.setScale(2, BigDecimal.ROUND_HALF_EVEN), ",", ".");
    }

    /**
     * Zwraca wartość z tablicy 'returns' index'em pod którego indeksem w tablicy cases wystąpiła
     * wartość danego parametru w Palio.
     *
     * @param param   nazwa parametru
     * @param cases   tablica wartości
     * @param returns tablica zwracanych wartości
     */
    public Object caseValue(String param, Object[] cases, Object[] returns) {
        Object value = Palio.getParam(param);
        if (value == null) return null;
        for (int i = cases.length - 1; i >= 0; i--) {
            if (value.equals(cases[i])) return returns[i];
        }
        return null;
    }

    /**
     * Na podstawie indeksu pierwszego elementu na stronie i ilości elementów na stronie
     * zwraca numer strony, na której znajduje się ten element.
     */
    public Long getPageNo(Long index, Long perPage) {
        return new Long((index.longValue() - 1L) / perPage.longValue() + 1L);
    }

    /*****************************************************************************************************************
     *
     *  PRODUKTY
     *
     ****************************************************************************************************************/

    /**
     * Zlicza ilość wszystkich produktów.
     *
     * @throws palio.PalioException
     */
    public Long getProductCount() throws PalioException {
        return (Long) instance.getDataConnector().readLine("select count(*) from products where is_visible='Y'")[0];
    }

    /**
     * Zlicza ilość produktów we wszystkich kategoriach z podanej listy i które cena należy do
     * przedziału (priceFrom,priceTo) (wartości graniczne włącznie). Przeszukuje wszystkie
     * produkty zewnetrzne w poszukiwaniu tych, których nazwa lub... Tak, samo z opisem
     *
     * @throws palio.PalioException
     */
    public Long getProductCount(Object[] categories, BigDecimal priceFrom, BigDecimal priceTo, String name) throws PalioException {
        if (name != null) name = "%" + name.toUpperCase() + "%";
        LinkedList result = getPrimaryProductsConnector().read(write(
                "select id from " + EXP_TABLE +
                        (name != null ?
                                " where (upper(" + EXP_NAME + ") like ?) or (upper("
                                        + EXP_SMALL_DESC + ") like ?)" : "")),
                name != null ? new Object[]{name, name} : null);
        Long[] ex_rows = new Long[result.size()];
        int i = 0;
        for (Iterator iterator = result.iterator(); iterator.hasNext();) {
            ex_rows[i++] = (Long) ((Object[]) iterator.next())[0];
        }

        boolean prices = priceFrom != null || priceTo != null;
        long price_mean_id = prices ? getClientPriceMean().longValue() : DEFAULT_PRICE_MEAN.longValue();
        return (Long) instance.getDataConnector().readLine(write(
                "select count(*) from products" + (prices ? ", prices" : "") +
                        " where (is_visible='Y') and (row_id in " +
                        Sql.toInQuery(ex_rows) + ")" +
                        (categories != null && categories.length > 0 ? " and (product_category_id in " + Sql.toInQuery(categories) + ')' : "") +
                        (prices ? " and (price_mean_id =" + price_mean_id + ") and (product_id = products.id) and (active = 'Y')" : "") +
                        (priceFrom != null ? " and (value >= " + priceFrom + ')' : "") +
                        (priceTo != null ? " and (value <= " + priceTo + ')' : "")))[0];
    }

    /**
     * Pobiera ID produktów ze wszystkich kategoriach z podanej listy i które cena należy do
     * przedziału (priceFrom,priceTo) (wartości graniczne włącznie). Przeszukuje wszystkie
     * produkty zewnetrzne w poszukiwaniu tych, których nazwa lub... Tak samo z opisem
     *
     * @throws palio.PalioException
     */
    public Long[] getProductPage(Object[] categories, BigDecimal priceFrom, BigDecimal priceTo,
                                 String name, Long pageNo, Long perPage) throws PalioException {
        if (name != null) name = "%" + name.toUpperCase() + "%";
        LinkedList result = getPrimaryProductsConnector().read(
                "select id from " + EXP_TABLE +
                        (name != null ?
                                " where (upper(" + EXP_NAME + ") like ?) or (upper("
                                        + EXP_SMALL_DESC + ") like ?)" : ""),
                name != null ? new Object[]{name, name} : null);
        Long[] rows = new Long[result.size()];
        int i = 0;
        for (Iterator iterator = result.iterator(); iterator.hasNext();) {
            rows[i++] = (Long) ((Object[]) iterator.next())[0];
        }
        long _pageNo = pageNo.longValue();
        if (_pageNo < 1) _pageNo = 1;
        int _perPage = perPage.intValue();
        if (_perPage < 1) _perPage = 1;

        boolean prices = priceFrom != null || priceTo != null;
        long price_mean_id = prices ? getClientPriceMean().longValue() : DEFAULT_PRICE_MEAN.longValue();
        result = instance.getDataConnector().read(
                write("select id from products" + (prices ? ", prices" : "") +
                        " where (is_visible='Y') and (row_id in " +
                        Sql.toInQuery(rows) + ")" +
                        (categories != null && categories.length > 0 ? " and (product_category_id in " + Sql.toInQuery(categories) + ')' : "")
                        + (prices ? " and (price_mean_id =" + price_mean_id + ") and (product_id = products.id) and (active = 'Y')" : "") +
                        (priceFrom != null ? " and (value >= " + priceFrom + ')' : "") +
                        (priceTo != null ? " and (value <= " + priceTo + ')' : "")),
                null, null, (_pageNo - 1) * _perPage + 1, _perPage, "_productPageCount");
        rows = new Long[result.size()];
        i = 0;
        for (Iterator iterator = result.iterator(); iterator.hasNext();) {
            rows[i++] = (Long) ((Object[]) iterator.next())[0];
        }
        return rows;
    }

    /**
     * Pobiera podstawowe informacje o produktach: id, (pusta kolumna), cena z domyślnego cennika,
     * cena z cennika klienta, catalog_no, name, small_desc, warranty. Pobiera je we wskazanej kolejności,
     * gwarantuje, że zostaną pobrane wszystkie.
     *
     * @throws palio.PalioException
     */
    public LinkedList getShortProductsInfo(Object[] ID) throws PalioException {
        LinkedList result = instance.getDataConnector().read(write(
                "select id,row_id,(select value from prices where active='Y' and price_mean_id=? and product_id=p.id),(select value from prices where active='Y' and price_mean_id=? and product_id=p.id),4,5,6,7 from products p where is_visible='Y' and id in " +
                        Sql.toInQuery(ID)),
                new Object[]{DEFAULT_PRICE_MEAN, getClientPriceMean()},
                new Object[]{null, null, "BigDecimal", "BigDecimal", null, null, null, null});
        LinkedList results = new LinkedList();

        // przyporanie identyfikatorów produktów wewnetrznych do zewnetrznych
        Object[] row_ids = new Object[result.size()];
        int j = 0;
        for (int i = 0, size = ID.length; i < size; i++) {
            long id = ((Long) ID[i]).longValue();
            boolean was = false;

            // przeszukanie rezultatów przerzuconych do u
            for (Iterator iterator = result.iterator(); iterator.hasNext();) {
                Object[] objects = (Object[]) iterator.next();

                if (id != ((Long) objects[0]).longValue()) continue;
                results.addLast(objects);
                row_ids[j] = objects[1];
                iterator.remove();
                j++;
                was = true;
                break;
            }
            if (!was) throw new PalioException("Brak produktu w wewnętrznej tabeli produktów: " + id);
        }

        // operacje na rezultatach z tabeli zewnętrznej
        result = getPrimaryProductsConnector().read(
                "select " + EXP_ID + ", " + EXP_CATALOG_NO + ", " + EXP_NAME + ", " + EXP_SMALL_DESC + ", " +
                        EXP_WARRANTY + " from " + EXP_TABLE + " " + "where " + EXP_ID + " in " + Sql.toInQuery(row_ids));
        // przyporządkowanie ww. wartości do wyjściowej tabeli produktów
        for (Iterator i = results.iterator(); i.hasNext();) {
            Object[] objects = (Object[]) i.next();
            long id = ((Long) objects[1]).longValue();
            boolean was = false;

            objects[1] = null;

            // przeszukanie rezultatów przerzuconych do u
            for (Iterator iterator = result.iterator(); iterator.hasNext();) {
                Object[] objects2 = (Object[]) iterator.next();
                if (id != ((Long) objects2[0]).longValue()) continue;

                System.arraycopy(objects2, 1, objects, 4, 4);
                iterator.remove();
                was = true;
                break;
            }
            if (!was) throw new PalioException("Brak produktu w zewnętrznej tabeli produktów: " + id);
        }
        return results;
    }

    /**
     * Pobiera pełne informacje o produktach: id, (pusta kolumna), price, catalog_no, name, small_desc,
     * full_desc, warranty, price_with_tax, tax_name. Pobiera je we wskazanej kolejności,
     * gwarantuje, że zostaną pobrane wszystkie. Tak samo, jak shortProductsInfo
     *
     * @throws palio.PalioException
     * @see #getShortProductsInfo
     */
    public LinkedList getFullProductsInfo(Object[] ID) throws PalioException {
        LinkedList result = instance.getDataConnector().read(
                "select products.id, row_id, prices.value, 4, 5, 6, 7, 8, prices.value*(1.00+tax_rates.value), tax_rates.name from products, prices, tax_rates " +
                        "where price_mean_id = " + getClientPriceMean() + " and product_id = products.id and tax_rate_id = tax_rates.id " +
                        "and prices.active = 'Y' and is_visible = 'Y' and products.id in " +
                        Sql.toInQuery(ID),
                null, new Object[]{null, null, null, null, null, null, null, null, "BigDecimal", null}
        );
        LinkedList results = new LinkedList();

        // przyporanie identyfikatorów produktów wewnetrznych do zewnetrznych
        Object[] row_ids = new Object[result.size()];
        int j = 0;
        for (int i = 0, size = ID.length; i < size; i++) {
            long id = ((Long) ID[i]).longValue();
            boolean was = false;

            // przeszukanie rezultatów przerzuconych do u
            for (Iterator iterator = result.iterator(); iterator.hasNext();) {
                Object[] objects = (Object[]) iterator.next();

                if (id != ((Long) objects[0]).longValue()) continue;
                results.addLast(objects);
                row_ids[j] = objects[1];
                iterator.remove();
                j++;
                was = true;
                break;
            }
            if (!was) throw new PalioException("Brak produktu w wewnętrznej tabeli produktów: " + id);
        }

        // operacje na rezultatach z tabeli zewnętrznej
        result = getPrimaryProductsConnector().read(
                "select " + EXP_ID + ',' + EXP_CATALOG_NO + ',' + EXP_NAME + ',' + EXP_SMALL_DESC + ',' +
                        EXP_FULL_DESC + ',' + EXP_WARRANTY + " from " + EXP_TABLE + " where " + EXP_ID + " in " +
                        Sql.toInQuery(row_ids));
        // przyporządkowanie ww. wartości do wyjściowej tabeli produktów
        for (Iterator i = results.iterator(); i.hasNext();) {
            Object[] objects = (Object[]) i.next();
            long id = ((Long) objects[1]).longValue();
            boolean was = false;

            objects[1] = null;

            // przeszukanie rezultatów przerzuconych do u
            for (Iterator iterator = result.iterator(); iterator.hasNext();) {
                Object[] objects2 = (Object[]) iterator.next();
                if (id != ((Long) objects2[0]).longValue()) continue;

                System.arraycopy(objects2, 1, objects, 3, 5);
                iterator.remove();
                was = true;
                break;
            }
            if (!was) throw new PalioException("Brak produktu w zewnętrznej tabeli produktów: " + id);
        }
        return results;
    }

    /*****************************************************************************************************************
     *
     *  CLIENT
     *
     ****************************************************************************************************************/

    /**
     * Zwraca true, jeśli aktualnie zalogowany użytkownik jest zarejestrowanym klientem Ezopa.
     *
     * @throws palio.PalioException
     */
    public Boolean isClientRegistered() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session == null) return Boolean.FALSE;
        Long userID = session.getUserID();
        if (userID == null) return Boolean.FALSE;
        Object[] result = instance.getDataConnector().readLine(
                write("select count(*) from clients where palio_user_id = " + userID));
        return ((Long) result[0]).longValue() > 0;
    }

    /**
     * Próbuje zarejestrować użytkownika jako klienta Ezopa. Zwraca id utworzonego użytkownika Palio
     * lub null, jeśli nie udało się go utworzyć.
     *
     * @throws palio.PalioException
     */
    public Long registerClient(
            //login
            String login,
            //hasło
            String password,
            //imię
            String first_name,
            //nazwisko
            String last_name,
            //kod pocztowy
            String postal_code,
            //ulica
            String street,
            //mieszkanie
            String flat,
            //dom
            String home,
            //miasto
            String city,
            //kraj
            String country,
            //województwo
            String region,
            //numer kierunkowy
            String phone_prefix,
            //telefon 1
            String phone1,
            //telefon 2
            String phone2,
            //fax
            String fax,
            //regon
            String regon,
            //nip
            String nip,
            //nazwa firmy
            String company,
            //stanowisko
            String job_title) throws PalioException {
        // rejestrowanie użytkownika w Palio
        PUser palio_user;
        try {
            palio_user = new PUser(instance, login, password, "N");
            palio_user.addRole("CLIENT", "POLAND");
        }
        catch (PalioException e) {
            Logger.info(instance, e.toString());
            return null;
        }
        // rejestrowanie w bazie zewnętrznej
        long row_id = ((Long) getPrimaryClientsConnector().readLine("select " + EXC_SEQUENCE + ".nextval from dual")[0]).longValue();
        getPrimaryClientsConnector().write(write(
                //insert into clients(row_id,fist_name,...) values ('...',...)
                "insert into " + EXC_TABLE + '(' + EXC_ID + ',' + EXC_FIRST_NAME + ',' + EXC_LAST_NAME + ',' +
                        EXC_POSTAL_CODE + ',' + EXC_STREET + ',' + EXC_FLAT + ',' + EXC_HOME + ',' + EXC_CITY + ',' +
                        EXC_COUNTRY + ',' + EXC_REGION + ',' + EXC_PHONE_PREFIX + ',' + EXC_PHONE_1 + ',' + EXC_PHONE_2 + ',' +
                        EXC_FAX + ',' + EXC_DATE_CREATED + ',' + EXC_DATE_MODIFIED + ',' + EXC_REGON + ',' +
                        EXC_NIP + ',' + EXC_COMPANY + ',' + EXC_JOB_TITLE + ") values (" +
                        row_id + ",?,?,?,?,?,?,?,?,?,?,?,?,?,SYSDATE,SYSDATE,?,?,?,?)"),
                new Object[]{first_name, last_name, postal_code, street, flat, home, city, country, region,
                        phone_prefix, phone1, phone2, fax, regon, nip, company, job_title});
        // i wewnętrznym
        instance.getDataConnector().write(write(
                "insert into clients(id,palio_user_id,connector, table_name,row_id, price_mean_id) values " +
                        "(clients_s.nextval," + palio_user.getID().longValue() + ",'" + EXC_CONN + "','" + EXC_TABLE + "'," + row_id +
                        ',' + DEFAULT_PRICE_MEAN.longValue() + ')'));
        return palio_user.getID();
    }

    /**
     * Aktualizuje dane aktualnie zalogowanego klienta Ezopa. Zwraca id użytkownika lub null,
     * gdy nikt nie jest zalogowany albo podany login nie zgadza się z loginem użytkownika.
     *
     * @throws palio.PalioException
     */
    public Long updateClient(
            //login
            String login,
            //hasło
            String password,
            //imię
            String first_name,
            //nazwisko
            String last_name,
            //kod pocztowy
            String postal_code,
            //ulica
            String street,
            //mieszkanie
            String flat,
            //dom
            String home,
            //miasto
            String city,
            //kraj
            String country,
            //województwo
            String region,
            //numer kierunkowy
            String phone_prefix,
            //telefon 1
            String phone1,
            //telefon 2
            String phone2,
            //fax
            String fax,
            //regon
            String regon,
            //nip
            String nip,
            //nazwa firmy
            String company,
            //stanowisko
            String job_title) throws PalioException {
        // pobranie usera
        PSession session = Instance.getCurrent().getSession();
        if (session == null) return null;
        Long userID = session.getUserID();
        if (userID == null) return null;
        PUser user = instance.getUser(userID);
        // sprawdzanie, czy nowy login się zgadza z starym
        if (!user.getName().equals(login)) return null;
        // zmiana hasła
        if (password != null) user.changePassword(password);
        // zmiana danych
        Object target[] = instance.getDataConnector().readLine(
                write("select connector, table_name, row_id from clients where palio_user_id = " +
                        user.getID().longValue()));
        getCustomConnector((String) target[0]).write(
                "update " + target[1] + " set " + EXC_FIRST_NAME + "=?, " + EXC_LAST_NAME + "=?, " + EXC_POSTAL_CODE + "=?, " +
                        EXC_STREET + "=?, " + EXC_FLAT + "=?, " + EXC_HOME + "=?, " + EXC_CITY + "=?, " + EXC_COUNTRY + "=?, " + EXC_REGION + "=?, " +
                        EXC_PHONE_PREFIX + "=?, " + EXC_PHONE_1 + "=?, " + EXC_PHONE_2 + "=?, " + EXC_FAX + "=?, " + EXC_REGON + "=?, " +
                        EXC_NIP + "=?, " + EXC_COMPANY + "=?, " + EXC_JOB_TITLE + "=? where " + EXC_ID + "=?",
                new Object[]{first_name, last_name, postal_code, street, flat, home, city, country, region, phone_prefix, phone1,
                        phone2, fax, regon, nip, company, job_title, target[2]});
        return user.getID();
    }

    /**
     * Zwraca informację o clientach. W tablicy zwracanej kolejno sa wartosci:
     * .user_name
     * .first_name
     * .last_name
     * .postal_code
     * .street
     * .city
     * .flat
     * .home
     * .country
     * .region
     * .phone_prefix
     * .phone1
     * .phone2
     * .fax
     * .regon
     * .nip
     * .company
     * .job_title
     *
     * @throws palio.PalioException
     */
    public Object[] getClientData() throws PalioException {
        PSession session = Instance.getCurrent().getSession();
        if (session == null) return null;
        Long userID = session.getUserID();
        if (userID == null) return null;
        Object target[] = instance.getDataConnector().readLine(
                write("select connector,table_name,row_id from clients where palio_user_id = " + userID));
        Object[] data = getCustomConnector((String) target[0]).readLine(
                write("select 0," + EXC_FIRST_NAME + ',' + EXC_LAST_NAME + ',' + EXC_POSTAL_CODE + ',' +
                        EXC_STREET + ',' + EXC_CITY + ',' + EXC_FLAT + ',' + EXC_HOME + ',' + EXC_COUNTRY + ',' +
                        EXC_REGION + ',' + EXC_PHONE_PREFIX + ',' + EXC_PHONE_1 + ',' + EXC_PHONE_2 + ',' + EXC_FAX + ',' +
                        EXC_REGON + ',' + EXC_NIP + ',' + EXC_COMPANY + ',' + EXC_JOB_TITLE +
                        " from " + target[1] + " where " + EXC_ID + " = " + ((Long) target[2]).longValue()));
        data[0] = session.getUserName();
        return data;
    }

    /*****************************************************************************************************************
     *
     *  KOSZYK
     *
     ****************************************************************************************************************/

    /**
     * Klasa koszyka przechowywana w sesji.
     */
    private final static class Basket {
        private HashMap map = null;

        /**
         * Ustawia podany produkt o podanej ilości.
         */
        public void setProduct(Long productID, Long quantity) {
            if (map == null) map = new HashMap(4);
            if (quantity > 0) map.put(productID, quantity);
            else {
                map.remove(productID);
                if (map.isEmpty()) map = null;
            }
        }

        /**
         * Dodaje do istniejącej ilości podanego produktu.
         */
        public void insertProduct(Long productID, Long quantity) {
            if (quantity <= 0) return;
            if (map == null) map = new HashMap(4);
            Long current = (Long) map.get(productID);
            map.put(productID, current != null ? new Long(quantity + current.longValue()) : quantity);
        }

        /**
         * Usuwa z koszyka dany produkt.
         */
        public void removeProduct(Long productID) {
            if (map == null) return;
            map.remove(productID);
            if (map.isEmpty()) map = null;
        }

        /**
         * Odejmuje z podanego produktu podaną ilość.
         */
        public void removeProduct(Long productID, Long quantity) {
            if (map == null) return;
            Long current = (Long) map.get(productID);
            if (current == null) return;
            long _new = current.longValue() - quantity.longValue();
            if (_new > 0) map.put(productID, new Long(_new));
            else {
                map.remove(productID);
                if (map.isEmpty()) map = null;
            }
        }

        /**
         * Zwraca true w przyapdku, gdy koszyk jest pusty.
         */
        public boolean isEmpty() {
            return map == null;
        }

        /**
         * Zwraca tablicę dwuwierszową. Pierwszy wiersz tablicy przechowuje id
         * produktu, drugi jego ilość.
         */
        public Object[][] getContent() {
            if (map == null) return null;
            Set set = map.entrySet();
            int len = set.size();
            Object[][] result = new Object[2][len];
            Iterator i = set.iterator();
            for (int n = 0; n < len; n++) {
                Map.Entry entry = (Map.Entry) i.next();
                result[0][n] = entry.getKey();
                result[1][n] = entry.getValue();
            }
            return result;
        }

        public Long getProduct(Long productID) {
            if (map == null) return LONG_ZERO;
            Long value = (Long) map.get(productID);
            return value != null ? value : LONG_ZERO;
        }
    }

    /**
     * Wstawia do koszyka podany produkt i podaną ilość. Koszyk sam jest tworzony, jeśli
     * nie istniał wcześniej.
     *
     * @throws palio.PalioException
     */
    public void setBasketProduct(Long productID, Long quantity) throws PalioException {
        User user = (User) instance.getModule("user");
        Basket basket = (Basket) User.getSessionParam("_basket");
        if (basket == null) {
            basket = new Basket();
            User.setSessionParam("_basket", basket);
        }
        basket.setProduct(productID, quantity);
    }

    /**
     * Zwraca ilość podanego produktu w koszyku.
     *
     * @throws palio.PalioException
     */
    public Long getBasketProduct(Long productID) throws PalioException {
        User user = (User) instance.getModule("user");
        Basket basket = (Basket) User.getSessionParam("_basket");
        return basket != null ? basket.getProduct(productID) : LONG_ZERO;
    }

    /**
     * Dodaje do koszyka podaną ilość podanego produktu. Koszyk sam jest tworzony, jeśli
     * nie istniał wcześniej.
     *
     * @throws palio.PalioException
     */
    public void insertIntoBasket(Long productID, Long quantity) throws PalioException {
        User user = (User) instance.getModule("user");
        Basket basket = (Basket) User.getSessionParam("_basket");
        if (basket == null) {
            basket = new Basket();
            User.setSessionParam("_basket", basket);
        }
        basket.insertProduct(productID, quantity);
    }

    /**
     * Usuwa z koszyka daną ilość podanego produktu.
     *
     * @throws palio.PalioException
     */
    public void removeFromBasket(Long productID, Long quantity) throws PalioException {
        User user = (User) instance.getModule("user");
        Basket basket = (Basket) User.getSessionParam("_basket");
        if (basket == null) return;
        basket.removeProduct(productID, quantity);
        if (basket.isEmpty()) User.setSessionParam("_basket", null);
    }

    /**
     * Usuwa z koszyka podany produkt.
     *
     * @throws palio.PalioException
     */
    public void removeFromBasket(Long productID) throws PalioException {
        User user = (User) instance.getModule("user");
        Basket basket = (Basket) User.getSessionParam("_basket");
        if (basket == null) return;
        basket.removeProduct(productID);
        if (basket.isEmpty()) User.setSessionParam("_basket", null);
    }

    /**
     * Usuwa wszystkie dane z koszyka.
     *
     * @throws palio.PalioException
     */
    public void clearBasket() throws PalioException {
        User user = (User) instance.getModule("user");
        User.setSessionParam("_basket", null);
    }

    /**
     * Zwraca zawartość koszyka w postaci tabeli:
     * id quantity storeCount availableDate price price_with_tax name
     *
     * @throws palio.PalioException
     */
    public LinkedList getBasketContent() throws PalioException {
        User user = (User) instance.getModule("user");
        Basket basket = (Basket) User.getSessionParam("_basket");
        if (basket == null) return new LinkedList();
        Object products[][] = basket.getContent();
        if (products == null || products[0].length == 0) return new LinkedList();
        LinkedList result = instance.getDataConnector().read(
                "select products.id, row_id, store_count, available_date, prices.value, prices.value*(1+tax_rates.value),7 from products, prices, tax_rates " +
                        "where is_visible='Y' and prices.active='Y' and tax_rates.active='Y' and product_id = products.id and price_mean_id = " +
                        getClientPriceMean() + " and tax_rate_id = tax_rates.id and products.id in " + Sql.toInQuery(products[0]) + " order by products.id", null,
                new Object[]{null, null, null, null, null, "BigDecimal", null});
        if (result.size() == 0) return result;
        Object[] row_ids = getColumnFromObjectTableList(result, 1);
        LinkedList temp = getPrimaryProductsConnector().read(write(
                "select " + EXP_ID + ',' + EXP_NAME +
                        " from " + EXP_TABLE + " where " + EXP_ID + " in " +
                        Sql.toInQuery(row_ids)));
        // przyporządkowanie ww. wartości do wyjściowej tabeli produktów
        for (Iterator i = temp.iterator(); i.hasNext();) {
            Object[] value = (Object[]) i.next();
            Long row_id = (Long) value[0];
            int j;
            for (j = row_ids.length - 1; j >= 0; j--) if (row_id.equals(row_ids[j])) {
                ((Object[]) result.get(j))[6] = value[1]; //name
                break;
            }
            if (j < 0)
                throw new PalioException("Brak produktu w zewnętrznej tabeli produktów: " + row_id);
        }

        // policzenie ilości i dostepności
        BigDecimal basketPrice = null;
        long availability = 0;
        // &availability
        for (Iterator i = result.iterator(); i.hasNext();) {
            Object[] value = (Object[]) i.next();
            Long id = (Long) value[0];
            for (int n = products[0].length - 1; n >= 0; n--) if (id.equals(products[0][n])) {
                value[1] = products[1][n]; //quantity
                break;
            }
            if (((Long) value[1]).compareTo((Long) value[2]) > 0) { //if quantity > storeCount
                long x = ((Long) value[3]).longValue();
                if (x > availability) availability = x;
            }
            // &basketPrice
            if (basketPrice == null) basketPrice = ((BigDecimal) value[5]).multiply(BigDecimal.valueOf(((Long) value[1]).longValue()));
            else basketPrice = basketPrice.add(((BigDecimal) value[5]).multiply(BigDecimal.valueOf(((Long) value[1]).longValue())));
        }
        Instance.getCurrent().setGlobalParam("_availability", new Long(availability + 4));
        Instance.getCurrent().setGlobalParam("_basketPrice", new Object[]{basketPrice});
        return result;
    }

    /**
     * Sprawdza, czy koszyk jest pusty, c.to.d.
     *
     * @throws palio.PalioException
     */
    public Boolean isBasketEmpty() throws PalioException {
        User user = (User) instance.getModule("user");
        Basket basket = (Basket) User.getSessionParam("_basket");
        return basket != null ? Boolean.valueOf(basket.isEmpty()) : Boolean.TRUE;
    }

    public String getPolishDeclination(Long value, Object[] declinations) {
        long x = value.longValue();
        if (x == 1) return (String) declinations[0];
        //x%1000000=x%100
        if ((x %= 100) > 4 && x < 22) return (String) declinations[2];
        //x%1000=x%100
        if ((x %= 10) >= 2 && x <= 4) return (String) declinations[1];
        return (String) declinations[2];
    }
}
