/*
 * Provides a script-facing utility module of helpers for arrays, byte arrays, lists, maps,
 * tree-shaped row data, hex, Base64, URL and serialization conversions, Polish spelled-out money
 * amounts, placeholder text and JPEG thumbnails. Loading the class registers it with
 * ModuleManager, and each Util object is built on an Instance and Properties through Module. Many
 * helpers answer a null container with null, false or no action, while several read the current
 * Instance for its locale, writer, parameters or date format. The money-spelling path parses an
 * amount string into whole and fractional parts, splits the whole part into three-digit groups and
 * renders each group with append1000, which picks a declension form from the constant word tables
 * through pluralityMode. Older names marked deprecated forward to newer helpers here or to Time.
 */
package palio.modules;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import org.apache.commons.codec.binary.Base64;

import palio.Constants;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.modules.core.Module;
import palio.modules.util.RowsComparator;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Implements Constants, which supplies the LONG_THREE and LONG_ZERO values used by loremIpsum();
 * the class itself declares only static final tables, so it keeps no per-object data of its own.
 */
public class Util extends Module implements Constants {

    private static final String VERSION = "1.6.1";

    static {
        // Runs once when the class is loaded, so the module is known to ModuleManager under "util"
        // before any script can call it; the third argument is passed through as given.
        ModuleManager.registerModule( "util", Util.class , 2);
    }

    /**
     * Hands the instance and its parameters to Module; instance methods such as
     * createThumbnail(String,...) and isConnectorExist read the instance field this provides.
     */
    public Util(Instance instance, Properties params) {
        super(instance, params);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    // zamiana tablicy na List
    @PalioMethod(predictable = true)
    public static List asList(Object[] table) {
        // Arrays.asList gives a fixed-size view backed by the array, so set writes through to
        // table while add or remove on the list throws UnsupportedOperationException; a null table
        // throws NullPointerException.
        return Arrays.asList(table);
    }

    @PalioMethod(predictable = true)
    public static LinkedList asList(Collection collection) {
        // Copies into a new LinkedList, so later changes to either collection do not affect the
        // other; a null collection throws NullPointerException.
        return new LinkedList(collection);
    }

    // Zwraca zadany element tablicy
    @PalioMethod(predictable = true)
    public static Object get(Object[] table, Long index) {
        // Returns null for a null table or an index at or past the end instead of throwing, e.g. a
        // table of length 3 with index 3 gives null and index 2 gives the last element.
        int intNr = index.intValue();
        return table==null || table.length <= intNr ? null : table[intNr];
    }

    // ustawia wartosc elementu tablicy
    public static void set(Object[] table, Long index, Object value) {
        // Silently ignores a null table or an index at or past the end, matching the bounds
        // handling of get(Object[],Long).
        int intNr = index.intValue();
        if(table!=null && table.length > intNr)
            table[intNr] = value;
    }

    // zwraca dlugosc tablicy
    @PalioMethod(predictable = true)
    public static Long length(Object[] table) {
        return table==null ? null : Long.valueOf(table.length);
    }
    // zwraca indeks zadanego obiektu
    @PalioMethod(predictable = true)
    public static Long find(Object[] table, Object object) {
        // Compares with object.equals, so object must be non-null whenever the table has elements;
        // returns the first matching index, or null when nothing matches or the table is null.
        if(table!=null)
            for(int i=0; i<table.length; i++)
                if(object.equals(table[i]))
                    return Long.valueOf(i);
        return null;
    }
    // zwraca indeks zadanego obiektu (wersja dla listy)
    @PalioMethod(predictable = true)
    public static Long find(List list, Object object) {
        // counter tracks the position because the enhanced for loop hides the index; unlike
        // indexOf below, a miss gives null rather than -1.
        long counter=0;
        if(list!=null)
            for (Object val : list)
                if(object.equals(val))
                    return Long.valueOf(counter);
                else
                    counter++;
        return null;
    }
    // zwraca indeks zadanego obiektu (wersja dla listy)
    @PalioMethod(predictable = true)
    public static Long indexOf(List list, Object object) {
        // Delegates to List.indexOf, so a miss yields -1 rather than null.
        return list!=null ? Long.valueOf(list.indexOf(object)) : null;
    }
    // sortuje tablice
    public static void sort(Object[] table) {
        // The comparator is chosen from the first element only: if it is a String the whole array
        // is sorted with a Collator for the current instance's locale, otherwise by natural
        // ordering, so all elements must be comparable in the same way as the first. An empty
        // array skips the check and nothing is sorted.
        if (table.length > 0 && table[0] instanceof String)
            Arrays.sort(table, Collator.getInstance( Instance.getCurrent().getInstance().getLocale() ));
        else
            Arrays.sort(table);
    }

    public static void sort(Object[] table, String lang) {
        // Same choice as above, but the Collator comes from new Locale(lang), so string order
        // follows the collation rules of that language code.
        if (table.length > 0 && table[0] instanceof String)
            Arrays.sort(table, Collator.getInstance( new Locale(lang) ));
        else
            Arrays.sort(table);
    }
    // zwaraca tablice w odwrotnej kolejnosci
    @PalioMethod(predictable = true)
    public static Object[] reverse(Object[] table) {
        // Builds a new array and leaves table unchanged; len is pre-decremented so rev[0] takes
        // table[len-1]. Example: [a,b,c] fills c (len 2), b (len 1), a (len 0).
        int len = table.length;
        Object[] rev = new Object[len];
        for (int i=0 ; i<rev.length ; i++)
            rev[i]=table[--len];
        return rev;
    }
    @PalioMethod(predictable = true)
    public static Long get(byte[] table, Long index) {
        int intIndex = index.intValue();
        // Bytes are signed, so a stored 0xFF comes back as -1, not 255; negative indices are
        // rejected here too, unlike the Object[] overload.
        return table==null || intIndex >= table.length || intIndex < 0 ? null : new Long(table[intIndex]);
    }
    // ustawia wartosc elementu tablicy
    public static void set(byte[] table, Long index, Long value) {
        int intIndex = index.intValue();
        if(table==null || intIndex >= table.length || intIndex < 0)
            return;
        // byteValue keeps only the low 8 bits, e.g. 300 stores 44 and 255 stores -1.
        table[intIndex] = value.byteValue();
    }
    // zwraca dlugosc tablicey
    @PalioMethod(predictable = true)
    public static Long length(byte[] value) {
        return value==null ? null : Long.valueOf(value.length);
    }
    // zwraca pustą tablicę o podanej długości
    @PalioMethod(predictable = true)
    public static byte[] emptyByteTable(Long length) {
        // A null or negative length yields an empty array rather than throwing.
        if(length==null || length<0)
            return new byte[0];
        return new byte[length.intValue()];
    }
    // zwraca pustą tablicę o podanej długości + domyślna wartc
    @PalioMethod(predictable = true)
    public static byte[] emptyByteTable(Long length, Long initValue) {
        if(length==null || length<0)
            return new byte[0];
        // The fill value is truncated to a byte once, e.g. initValue 256 fills with 0; a null
        // initValue with a valid length throws NullPointerException.
        byte initValueByte = initValue.byteValue();
        byte[] table = new byte[length.intValue()];
        for(int i=0;i<length.intValue(); i++)
            table[i] = initValueByte;
        return table;
    }

    // zamienia tablice bajtow na tablice wartosci Long
    @PalioMethod(predictable = true)
    public static Object[] toLongTable(byte[] byteTable) {
        if(byteTable==null)
            return null;
        // Each byte is widened to a signed Long, e.g. -128 stays -128; the result is an Object[]
        // so scripts can treat it like any other table.
        Object[] longTable = new Object[byteTable.length];
        for(int i=0;i<byteTable.length; i++)
            longTable[i] = Long.valueOf(byteTable[i]);
        return longTable;

    }

    // Rzutowanie na tablice Long[]
    @PalioMethod(predictable = true)
    public static Object[] toLongTable(Object[] table) {
        if(table==null) return null;
        Object[] retval = new Object[table.length];
        for(int i=0; i<table.length; i++)
            retval[i] = table[i]==null ? null : Long.valueOf(table[i].toString());
        return retval;
    }

    // zamienia tablice wartosci Long na tablice bajtow
    @PalioMethod(predictable = true)
    public static byte[] toByteTable(Object[] longTable) {
        if(longTable==null)
            return null;
        byte[] byteTable = new byte[longTable.length];
        for(int i=0;i<longTable.length; i++)
            byteTable[i] = ((Long)longTable[i]).byteValue();
        return byteTable;
    }

    // evvotix common list functions
    @PalioMethod(predictable = true)
    public static LinkedList emptyList() {
        return new LinkedList();
    }

    @PalioMethod(predictable = true)
    public static Long length(Collection list) {
        return list==null ? null : Long.valueOf(list.size());
    }

    public static void add(Collection list1, Collection list2) {
        // Appends every element of list2 to list1; both must be non-null, and list1 must accept
        // additions, which a list from asList(Object[]) does not.
        list1.addAll(list2);
    }

    public static void add(Collection list, Object object) {
        list.add(object);
    }

    @PalioMethod(predictable = true)
    public static void remove(Collection list, Object object) {
        // Removes only the first element equal to object, as Collection.remove does; removeAll
        // drops every occurrence.
        list.remove(object);
    }

    @PalioMethod(predictable = true)
    public static void removeIndex(List list, Long index) {
        // intValue makes this call List.remove(int), removing by position; passing the Long itself
        // would select remove(Object) and search for that value instead. An index outside the list
        // throws IndexOutOfBoundsException.
        list.remove(index.intValue());
    }
    // Usuwa wszystkie wysapienia obiektu z listy
    @PalioMethod(predictable = true)
    public static void removeAll(Collection list, Object object) {
        // A null object returns at once, which also keeps object.equals below from being called on
        // null.
        if(object==null) return;
        // Removing through the iterator avoids the ConcurrentModificationException that
        // list.remove inside the loop would raise, and drops every equal element, e.g. [a,b,a]
        // without a leaves [b].
        Iterator it = list.iterator();
        while(it.hasNext())
            if(object.equals(it.next())) it.remove();
    }

    @PalioMethod(predictable = true)
    public static List subList(List list, Long from, Long to) {
        // The result is a view backed by list, so changes through either show in the other; from
        // defaults to 0, to defaults to list.size() and is exclusive, e.g. [a,b,c,d] with 1 and
        // null gives [b,c,d].
        return list==null ? null : list.subList(
                from!=null ? from.intValue() : 0,
                to!=null ? to.intValue() : list.size()
        );
    }
    // zamiana kolekcji na tablice
    @PalioMethod(predictable = true)
    public static Object[] asArray(Collection list) {
        return list.toArray();
    }

    @PalioMethod(predictable = true)
    public static void reverse(List list) {
        Collections.reverse(list);
    }

    // zwraca zadana kolumne z kolekcji wierszy
    @PalioMethod(predictable = true)
    public static LinkedList getColumn(Collection list, Long columnNumber) {
        // A null or empty input gives null, not an empty list; every element must be an Object[]
        // row long enough for columnNumber, otherwise ClassCastException or
        // ArrayIndexOutOfBoundsException escapes.
        if (list == null || list.isEmpty())
            return null;
        LinkedList result = new LinkedList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object[] obj = (Object[]) it.next();
            result.add(obj[columnNumber.intValue()]);
        }
        return result;
    }
    // sortowanie tablic 2-wymiarowych
    @PalioMethod(predictable = true)
    public List sort(List list, Long columnNumber, Boolean ascentSort, Boolean nullsLast, Boolean caseSensitive) {
        // Sorts list in place with RowsComparator and returns the same list object, so the
        // caller's list is reordered too; Collections.sort is stable, so rows that compare equal
        // keep their relative order.
        RowsComparator comparator = new RowsComparator(columnNumber, ascentSort, nullsLast, caseSensitive);
        Collections.sort(list, comparator);
        return list;
    }

    @PalioMethod(predictable = true)
    public List sort(List list, Long columnNumber) {
        // Passes true for ascentSort and null for the two remaining flags; RowsComparator decides
        // how those nulls are treated.
        RowsComparator comparator = new RowsComparator(columnNumber, true, null,null);
        Collections.sort(list, comparator);
        return list;
    }

    // Czy lista jest pusta?
    @PalioMethod(predictable = true)
    public static Boolean isEmpty(Collection list) {
        // A null collection counts as empty, so isEmpty(null) is true.
        return list==null || list.isEmpty() ? true : false;
    }
    // Czy lista ma jakieś elementy?
    @PalioMethod(predictable = true)
    public static Boolean isNotEmpty(Collection list) {
        // Negates isEmpty through Logic.not, so a null collection gives false.
        return Logic.not(isEmpty(list));
    }

    @PalioMethod(predictable = true)
    public static Boolean isEmpty(Map map) {
        return map==null || map.isEmpty();
    }

    @PalioMethod(predictable = true)
    public static Boolean isNotEmpty(Map map) {
        return map!=null && !map.isEmpty();
    }
    // Zwraca zadany element listy
    @PalioMethod(predictable = true)
    public static Object get(List list, Long index) {
        // Unlike the array overload there is no null or range guard: a null list throws
        // NullPointerException and a bad index IndexOutOfBoundsException.
        return list.get(index.intValue());
    }
    // ustawia wartosc elementu listy
    public static void set(List list, Long index, Object value) {
        list.set(index.intValue(), value);
    }
    // przeszukiwanie struktur drzewiastych
    @PalioMethod(predictable = true)
    public static Object deepFind(Object in, Object object) {
        // Returns the container that directly holds an element equal to object, not the element
        // itself, searching nested collections and Object[] arrays depth first; any other kind of
        // value, or a null argument, gives null. Example: deepFind([[1,2],[3]], 3) returns the
        // inner [3].
        if(in==null || object==null)
            return null;
        if(in instanceof Collection)
            return _deepFind((Collection)in,object);
        if(in instanceof Object[])
            return _deepFind((Object[])in,object);
        return null;
    }

    private static Object _deepFind(Object[] in, Object obj) {
        if(in==null) return null;
        // Arrays are scanned from the last index down, so when several nested arrays hold a match
        // the one nearest the end wins; each element is compared first, then searched into through
        // deepFind.
        for(int i=in.length-1; i>=0; i--) {
            if(obj.equals(in[i])) return in;
            Object retval = deepFind(in[i],obj);
            if(retval!=null) return retval;
        }
        return null;
    }

    private static Object _deepFind(Collection in, Object obj) {
        if(in==null) return null;
        Iterator i = in.iterator();
        while(i.hasNext()) {
			Object next = i.next();
            // Collections follow their iteration order, unlike the reversed array scan; the first
            // container found on any branch ends the whole search.
            if(obj.equals(next)) return in;
            Object retval = deepFind(next,obj);
            if(retval!=null) return retval;
        }
        return null;
    }

    // Rozmiar slownika
    @PalioMethod(predictable = true)
    public static Long size(Map map) {
        return map==null ? null : Long.valueOf(map.size());
    }
    // Wpisuje jeden slownik do drugiego
    public static void add(Map map1, Map map2) {
        // Entries of map2 overwrite same-key entries in map1; a null on either side does nothing.
        if(map1==null || map2==null) return;
        map1.putAll(map2);
    }

    public static void add(Map map, Object key, Object value) {
        if(map==null) return;
        map.put(key,value);
    }
    // zawiera obiekt?
    @PalioMethod(predictable = true)
    public static Boolean contains(List list, Object obj) {
        // A null list answers false instead of throwing; containsKey and containsValue below
        // follow the same rule.
        if(list==null) return Boolean.valueOf(false);
        return Boolean.valueOf(list.contains(obj));
    }

    @PalioMethod(predictable = true)
    public static Boolean containsKey(Map map, Object key) {
        if(map==null) return Boolean.valueOf(false);
        return Boolean.valueOf(map.containsKey(key));
    }

    @PalioMethod(predictable = true)
    public static Boolean containsValue(Map map, Object value) {
        if(map==null) return Boolean.valueOf(false);
        return Boolean.valueOf(map.containsValue(value));
    }
    // zwraca liste wartosci slownika
    @PalioMethod(predictable = true)
    public static Collection mapValues(Map map) {
        // Returns the live values view, so removing from it removes the matching entries from map;
        // mapKeys, by contrast, returns a copied array.
        if(map==null) return null;
        return map.values();
    }
    // zwraca liste kluczy slownika
    @PalioMethod(predictable = true)
    public static Object[] mapKeys(Map map) {
        if(map==null) return null;
        // toArray copies the keys, so later changes to map do not show in the array; order follows
        // the map's own iteration order.
        return map.keySet().toArray();
    }

    public static void put(Map map, Object key, Object value) {
        if(map==null) return;
        map.put(key,value);
    }

    @PalioMethod(predictable = true)
    public static Object get(Map map, Object key) {
        if(map==null) return null;
        return map.get(key);
    }

    public static void remove(Map map, Object key) {
        if(map==null) return;
        map.remove(key);
    }
    // Tworzy slownik na podstawie dwoch tablic
    @PalioMethod(predictable = true)
    public static HashMap createMap(Object[] keys, Object[] values) throws PalioException {
        HashMap map;
        // Null arrays count as length 0, so createMap(null, null) gives an empty map, while
        // differing lengths throw PalioException.
        int key_count = keys!=null ? keys.length : 0;
        int value_count = values!=null ? values.length : 0;
        if(key_count != value_count)
            throw new PalioException(Messages.getLabel("Error.WrongArgumentType"));
        if(key_count==0)
            return new HashMap();
        // Sizes the map so key_count entries fit under the 0.75 load factor without a resize, e.g.
        // 6 keys request capacity 6*4/3+1 = 9; a repeated key keeps the value paired with its last
        // occurrence.
        map = new HashMap(key_count*4/3+1, 0.75f);
        for(int i=0; i<key_count; i++)
            map.put(keys[i],values[i]);
        return map;
    }
    // Tworzy slownik na podstawie podanych nazw zmiennych
    @PalioMethod(predictable=true)
    public static HashMap createMap(String[] paramNames) {
        if(paramNames==null)
            return new HashMap();
        String paramName;
        Object value;
        int size = paramNames.length;
        // Each name becomes a key holding whatever Palio.getParam returns for it when this runs.
        HashMap map = new HashMap(size*4/3+1, 0.75f);
        for(int i=0; i<size; i++) {
            paramName = paramNames[i];
            value = Palio.getParam(paramName);
            map.put(paramName,value);
        }
        return map;
    }

    @PalioMethod(predictable = true)
    public static HashMap emptyMap() {
        return new HashMap();
    }

    @PalioMethod(predictable = true)
    public static TreeMap emptySortedMap() {
        // Keys are ordered by a Collator for the current instance's locale; Collator compares
        // Strings, so a non-String key throws ClassCastException on insertion.
        return new TreeMap( Collator.getInstance( Instance.getCurrent().getInstance().getLocale() ));
    }

    @PalioMethod(predictable = true)
    public static TreeMap emptySortedMap(String lang) {
        return new TreeMap( Collator.getInstance( new Locale(lang) ));
    }

    // tworzy pusta tablicę o zadanej ilości elementów
    @PalioMethod(predictable = true)
    public static Object[] emptyTable(Long tableLength) {
        // A null or negative length returns an empty array instead of throwing.
        if(tableLength==null || tableLength<0)
            return new Object[0];
        return new Object[tableLength.intValue()];
    }
    
    // tworzy tablicę o zadanej ilości elementów o zadanym znaczeniu
    @PalioMethod(predictable = true)
    public static Object[] emptyTable(Long tableLength, Object initValue) {
        if(tableLength==null || tableLength<0)
            return new Object[0];
        Object[] table = new Object[tableLength.intValue()];
        // Every slot receives the same initValue reference, so a mutable value such as a list is
        // shared by all slots.
        for(int i=0;i<tableLength.intValue(); i++)
            table[i] = initValue;
        return table;
    }

    @PalioMethod(predictable = true)
    public static String base64(byte[] bytes) {
        // Encodes with commons-codec Base64; a null array gives null.
        return bytes==null ? null : Base64.encodeBase64String(bytes);
    }

    /** Convert search string to SQL format
     * (where '*' and '?' are replaced by '%' and '_' chars)
     * @param str search string
     * @return converted string
     **/

    @PalioMethod(predictable=true)
    public static String convertSearchStr(String str) {
        // replaceAll takes regular expressions, so * and ? are escaped; existing % or _ characters
        // pass through unchanged, and a null str throws NullPointerException.
        return str.replaceAll("\\*","%").replaceAll("\\?","_");
    }
    // uzyskiwanie nazwy pliku bez sciezki
    @PalioMethod(predictable=true)
    public static String removePath(String fileName) {
        if(fileName==null)
            return null;
        // position ends at the last separator of either kind, so a mixed path such as "a\\b/c.txt"
        // still yields "c.txt".
        int position = fileName.lastIndexOf('\\');
        if(fileName.lastIndexOf('/')>position)
            position = fileName.lastIndexOf('/');
        // After the increment, 0 means no separator was found and the name is returned whole, e.g.
        // "a.txt"; for "C:\\dir\\a.txt" position becomes 7 and "a.txt" is returned.
        if(++position==0)
            return fileName;
        // A path ending in a separator, such as "dir/", has no file name and yields null.
        if(position==fileName.length())
            return null;
        return fileName.substring(position);
    }

    // zwraca liczbe slowami zlotowki wartosci liczby
    public static String formatMoneyAmountUsingWords_PL(BigDecimal amount) throws PalioException {
        try {
            // setScale(2) pads to two decimals, e.g. 12.5 becomes "12.50"; an amount that would
            // need rounding throws ArithmeticException, which is wrapped in PalioException like
            // any other failure, including a null amount.
            return Util.formatMoneyAmountUsingWords_PL( amount.setScale(2).toString() );
        }
        catch(Throwable e) {
            throw PalioException.putException(e);
        }
    }
    // zamiana na slowa zloty i grosze
    public static String formatMoneyAmountUsingWords_PL(String number) {
        StringBuilder buf = new StringBuilder(512);
        int dot, dollars, dollarsCopy, dollars_1000, dollars_1000000, dollars_1000000000, dollars_1000000000000, cents;
        try {
            if( (dot=number.indexOf('.'))!=-1 ) {
                // Both parts are parsed as int, so values outside the int range or non-digit text
                // give "Incorrect amount" instead of an exception.
                dollars=dollarsCopy=Integer.parseInt(number.substring(0,dot));
                // A single fractional digit counts as tenths: "12.5" has length minus dot equal to
                // 2, so cents become 5*10 = 50, while "12.05" gives 5.
                cents=Integer.parseInt(number.substring(dot+1,number.length()))*(number.length()-dot==2 ? 10 : 1);
            }
            else {
                dollars=dollarsCopy=Integer.parseInt(number);
                cents=0;
            }
        }
        catch(NumberFormatException ex) {
            return "Incorrect amount";
        }
        if(dollars==0)
            buf.append("zero z\u0142otych");
        else {
            // Splits the whole part into three-digit groups: dollars_1000 holds units,
            // dollars_1000000 the thousands group, dollars_1000000000 millions and
            // dollars_1000000000000 billions. Example: 1234567 gives 567, 234, 1 and 0.
            dollars_1000 = dollars%1000;
            dollars_1000000 = (dollars/=1000)%1000;
            dollars_1000000000 = (dollars/=1000)%1000;
            dollars_1000000000000 = (dollars/=1000)%1000;
            // Higher groups pass descrAlways false, so a zero group adds nothing, and appendSpace
            // true to separate them from the next group.
            append1000(buf,dollars_1000000000000,numbers_1000000000,false,true,false);
            append1000(buf,dollars_1000000000,numbers_1000000,false,true,false);
            append1000(buf,dollars_1000000,numbers_1000,false,true,false);
            // From 1000 upward the final currency word is forced to its third form through
            // otherCurrency, e.g. 1002 ends with money_dollars[2] rather than the form
            // pluralityMode(2) would pick; below 1000 the form follows the last group.
            if(dollarsCopy<1000)
                append1000(buf,dollars_1000,money_dollars,true,false,false);
            else
                append1000(buf,dollars_1000,money_dollars,true,false,true);
        }
        buf.append(", ");
        if(cents==0)
            buf.append("zero groszy");
        else
            append1000(buf,cents,money_cents,true,false,false);
        return buf.toString();
    }

    public static String formatMoneyAmountUsingWords_PL(BigDecimal amount, String type) throws PalioException {
        try {
            return Util.formatMoneyAmountUsingWords_PL( amount.setScale(2).toString(), type);
        }
        catch(Throwable e) {
            throw PalioException.putException(e);
        }

    }
    // zamiana na slowa kwoty w zadanej walucie
    public static String formatMoneyAmountUsingWords_PL(String number, String type) {
        StringBuilder buf = new StringBuilder(512);
        int dot, dollars, dollarsCopy, dollars_1000, dollars_1000000, dollars_1000000000, dollars_1000000000000, cents;
        boolean is_money_type;

        // A null type defaults to PLN; a code not in money_type returns "Invalid currency type",
        // but only after the amount parsed, so a bad amount is reported first.
        if(type==null) type="PLN";

        try {
            if( (dot=number.indexOf('.'))!=-1 ) {
                // Parsed twice because dollars is divided down while splitting groups, while
                // dollarsCopy keeps the whole value for the PLN thousand check.
                dollars=Integer.parseInt(number.substring(0,dot));
                dollarsCopy=Integer.parseInt(number.substring(0,dot));
                cents=Integer.parseInt(number.substring(dot+1,number.length()))*(number.length()-dot==2 ? 10 : 1);
            }
            else {
                dollars=Integer.parseInt(number);
                dollarsCopy=Integer.parseInt(number);
                cents=0;
            }
        }
        catch(NumberFormatException ex) {
            return "incorrect amount";
        }

        is_money_type = false;
        // Linear scan of the four accepted codes; the match is exact, so case variants such as
        // "pln" are rejected.
        for (String element : money_type)
            if ( element.equals(type) )
                is_money_type = true;

        if (!is_money_type)
            return "Invalid currency type";

        if(dollars==0) {
            if(type.equals("PLN"))
                buf.append("zero z\u0142otych");
            else if(type.equals("EUR"))
                buf.append("zero euro");
            else if(type.equals("USD"))
                buf.append("zero dolar\u00f3w");
            else if(type.equals("GBP"))
                buf.append("zero funt\u00f3w");
        }
        else {
            dollars_1000 = dollars%1000;
            dollars_1000000 = (dollars/=1000)%1000;
            dollars_1000000000 = (dollars/=1000)%1000;
            dollars_1000000000000 = (dollars/=1000)%1000;
            append1000(buf,dollars_1000000000000,numbers_1000000000,false,true,false);
            append1000(buf,dollars_1000000000,numbers_1000000,false,true,false);
            append1000(buf,dollars_1000000,numbers_1000,false,true,false);
            // Only PLN applies the third-form rule from 1000 upward; EUR, USD and GBP always take
            // the form from the last group.
            if (type.equals("PLN")) {
                if(dollarsCopy<1000)
                    append1000(buf,dollars_1000,money_dollars,true,false,false);
                else
                    append1000(buf,dollars_1000,money_dollars,true,false,true);
            }
            else if(type.equals("EUR")) {
                append1000(buf,dollars_1000,money_dollars_EUR,true,false,false);
            }
            else if(type.equals("USD")) {
                append1000(buf,dollars_1000,money_dollars_USD,true,false,false);
            }
            else if(type.equals("GBP")) {
                append1000(buf,dollars_1000,money_dollars_GBP,true,false,false);
            }
        }
        buf.append(", ");
        if(cents==0) {
            if(type.equals("PLN"))
                buf.append("zero groszy");
            else if(type.equals("EUR"))
                buf.append("zero euro cent\u00f3w");
            else if(type.equals("USD"))
                buf.append("zero cent\u00f3w");
            else if(type.equals("GBP"))
                buf.append("zero pens\u00f3w");
        }
        else {
            if (type.equals("PLN"))
                append1000(buf,cents,money_cents,true,false,false);
            else if(type.equals("EUR")) {
                append1000(buf,cents,money_cents_EUR,true,false,false);
            }
            else if(type.equals("USD")) {
                append1000(buf,cents,money_cents_USD,true,false,false);
            }
            else if(type.equals("GBP")) {
                append1000(buf,cents,money_cents_GBP,true,false,false);
            }
        }
        return buf.toString();
    }

    /**
     * Writes one group of 0 to 999 as words, then the group's descr form; theAmount keeps the full
     * group for pluralityMode while amount shrinks to the remainder. Example: 245 writes
     * hundreds[2], tens[4], units[5], then descr[pluralityMode(245)], which is descr[2].
     */
    private static void append1000(StringBuilder buf, int theAmount, String[] descr, boolean descrAlways, boolean appendSpace, boolean otherCurrency) {
        int amount = theAmount;
        // A zero group writes nothing unless descrAlways is set, in which case only
        // descr[pluralityMode(0)], that is descr[2], is written; this is how 1000 still ends with
        // the currency word.
        if(amount==0) {
            if(descrAlways) {
                buf.append(descr[pluralityMode(theAmount)]);
                if(appendSpace) buf.append(' ');
            }
            return;
        }
        if(amount>=100) {
            buf.append(numbers_100_multiplies[amount/100]).append(' ');
            amount%=100;
        }
        // 1 to 19 take a single word; 20 and up combine a tens word and an optional unit word, and
        // a remainder of 0, as in 300, writes no further number words.
        if(amount>0 && amount<20)
        buf.append(numbers_0_19[amount]).append(' ');
        else {
            if(amount/10!=0)
            buf.append(numbers_10_multiplies[amount/10]).append(' ');
            if(amount%10!=0)
            buf.append(numbers_0_19[amount%10]).append(' ');
        }
        // otherCurrency forces descr[2] regardless of the group's value.
        if(!otherCurrency)
            buf.append(descr[pluralityMode(theAmount)]);
        else
        buf.append(descr[2]);
        if(appendSpace)
            buf.append(' ');
    }
    // Deklinacja
    private static int pluralityMode(int amount) {
        if(amount==1)
            return 0;
        if(amount%10>=2 && amount%10<=4)
            if(amount%100>10 && amount%100<20)
                return 2;
            else
                return 1;
        else
            return 2;
    }

    /**
     * Word tables indexed by the units, tens and hundreds digit; index 0 of these three is never
     * read because append1000 guards each lookup against a zero digit.
     */
    private static final String[] numbers_0_19 = {"zero", "jeden", "dwa", "trzy", "cztery", "pi\u0119\u0107", "sze\u015b\u0107", "siedem", "osiem", "dziewi\u0119\u0107", "dziesi\u0119\u0107", "jedena\u015bcie", "dwana\u015bcie", "trzyna\u015bcie", "czterna\u015bcie", "pi\u0119tna\u015bcie", "szesna\u015bcie", "siedemna\u015bcie", "osiemna\u015bcie", "dziewi\u0119tna\u015bcie"};
    private static final String[] numbers_10_multiplies = {"zero", "dziesi\u0119\u0107", "dwadzie\u015bcia", "trzydzie\u015bci", "czterdzie\u015bci", "pi\u0119\u0107dziesi\u0105t", "sze\u015b\u0107dziesi\u0105t", "siedemdziesi\u0105t", "osiemdziesi\u0105t", "dziewi\u0119\u0107dziesi\u0105t"};
    private static final String[] numbers_100_multiplies = {"zero", "sto", "dwie\u015bcie", "trzysta", "czterysta", "pi\u0119\u0107set", "sze\u015b\u0107set", "siedemset", "osiemset", "dziewi\u0119\u0107set"};
    /**
     * Each magnitude and currency table lists three forms in the order pluralityMode returns:
     * index 0 for one, 1 for counts ending in 2 to 4, 2 for the rest.
     */
    private static final String[] numbers_1000 = {"tysi\u0105c", "tysi\u0105ce", "tysi\u0119cy"};
    private static final String[] numbers_1000000 = {"milion", "miliony", "milion\u00f3w"};
    private static final String[] numbers_1000000000 = {"miliard", "miliardy", "miliard\u00f3w"};

    /**
     * The currency codes accepted by the two-argument formatter; each has its own whole and
     * fractional word tables below.
     */
    private static final String[] money_type = {"PLN", "EUR", "USD", "GBP"};
    private static final String[] money_dollars = {"z\u0142oty", "z\u0142ote", "z\u0142otych"};
    private static final String[] money_cents = {"grosz", "grosze", "groszy"};

    private static final String[] money_dollars_EUR = {"euro", "euro", "euro"};
    private static final String[] money_cents_EUR = {"euro cent", "euro centy", "euro cent\u00f3w"};

    private static final String[] money_dollars_USD = {"dolar", "dolary", "dolar\u00f3w"};
    private static final String[] money_cents_USD = {"cent", "centy", "cent\u00f3w"};

    private static final String[] money_dollars_GBP = {"funt", "funty", "funt\u00f3w"};
    private static final String[] money_cents_GBP = {"pens", "pensy", "pens\u00f3w"};

    /**
     * Sentences printed by loremIpsum; a seed is taken modulo this array's length, 13, and
     * printing wraps past the end.
     */
    private static final String[] loremIpsum = {
            "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua.",
            "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
            "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.",
            "Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.",
            "Hanc ego cum teneam sententiam, quid est cur verear, ne ad eam non possim accommodare Torquatos nostros?",
            "Sed de clarorum hominum factis illustribus et gloriosis satis hoc loco dictum sit.",
            "Eademque ratione ne temperantiam quidem propter se expetendam esse dicemus, sed quia pacem animis afferat et eos quasi concordia quadam placet ac leniat.",
            "Temperantia est enim, quae in rebus aut expetendis aut fugiendis ut rationem sequamur monet.",
            "Nec enim satis est iudicare quid faciendum non faciendumve sit, sed stare etiam oportet in eo, quod sit iudicatum.",
            "Quae enim cupiditates a natura proficiscuntur, facile explentur sine ulla iniuria, quae autem inanes sunt, iis parendum non est.",
            "Nihil enim desiderabile concupiscunt, plusque in ipsa iniuria detrimenti est quam in iis rebus emolumenti, quae pariuntur iniuria.",
            "Itaque ne iustitiam quidem recte quis dixerit per se ipsam optabilem, sed quia iucunditatis vel plurimum afferat.",
            "Nam diligi et carum esse iucundum est propterea, quia tutiorem vitam et voluptatem pleniorem efficit."};

    /**
     * Returns the simple class name, e.g. a Long gives "Long"; every reference array reports
     * "Object[]" whatever its element type, and other primitive arrays such as int[] keep their
     * JVM name "[I" because it contains no dot.
     */
    public static String getParamType(Object param) {
        if(param==null)
            return null;
        if(param instanceof byte[])
            return "byte[]";
        if(param instanceof Object[])
            return "Object[]";
        String className = param.getClass().getName();
        int dotPos = className.lastIndexOf('.');
        return dotPos<0 ? className : className.substring(dotPos+1);
    }

    public static String getParamType(Object param, Boolean returnFullTypeName) {
        // A null returnFullTypeName throws NullPointerException on unboxing; when true, arrays get
        // the literal labels below and other objects their fully qualified class name.
        if(!returnFullTypeName.booleanValue())
            return getParamType(param);
        if(param==null)
            return null;
        if(param instanceof byte[])
            return "java.lang.byte[]";
        if(param instanceof Object[])
            return "java.lang.Object[]";
        return param.getClass().getName();
    }

    public byte[] createThumbnail(String tableName, String columnName, Long id, Long width, Long height, Long quality, Long interpolationType) throws PalioException {
        try {
            // Reads one row through the instance's data connector, takes its first value as the
            // image bytes and resizes them with the static overload; any failure, such as a value
            // that is not a byte[], is wrapped in PalioException.
            return createThumbnail((byte[])instance.getDataConnector().readLine("select "+columnName+" from "+tableName+" where id = "+id)[0], width, height, quality, interpolationType);
        } catch (Exception e) {
            throw new PalioException(e);
        }
    }

    public boolean isConnectorExist(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName) {
        return instance.isConnectorExist(connectorName);
    }

    /**creates thumbnail image
     */
    public static byte[] createThumbnail(byte[] imageBytes, Long width, Long height, Long quality, Long interpolationType) throws PalioException {
        try {
            Object valueInterpolation;
            // 1 picks bilinear, 2 bicubic, and any other number nearest-neighbour interpolation; a
            // null type throws inside the try and surfaces as PalioException.
            switch(interpolationType.intValue()) {
                case 1: valueInterpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR; break;
                case 2: valueInterpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC; break;
                default: valueInterpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            }
            Image image = Toolkit.getDefaultToolkit().createImage(imageBytes);
            // Blocks until the toolkit has finished loading the image, since createImage loads
            // asynchronously and the width and height are not known until then.
            MediaTracker mediaTracker = new MediaTracker(new Container());
            mediaTracker.addImage(image, 0);
            mediaTracker.waitForID(0);
            //picks the lesser scale
            int thumbWidth = width.intValue();
            int thumbHeight = height.intValue();
            double thumbRatio = (double)thumbWidth / (double)thumbHeight;
            int imageWidth = image.getWidth(null);
            int imageHeight = image.getHeight(null);
            double imageRatio = (double)imageWidth / (double)imageHeight;
            // Fits the image inside the width by height box while keeping its aspect ratio: for a
            // 100x100 box, a 400x200 image has ratio 2, so height becomes 100/2 = 50 and the
            // thumbnail is 100x50; a 200x400 image keeps height 100 and gets width 50.
            if (thumbRatio < imageRatio) {
                thumbHeight = (int)(thumbWidth / imageRatio);
            } else {
                thumbWidth = (int)(thumbHeight * imageRatio);
            }
            //draws at new scale
            BufferedImage thumbImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics2D = thumbImage.createGraphics();
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, valueInterpolation);
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics2D.drawImage(image, 0, 0, thumbWidth, thumbHeight, null);
            //writes as jpg byte array with given compression quality
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageWriter writer = javax.imageio.ImageIO.getImageWritersBySuffix("jpg").next();
            ImageWriteParam params = writer.getDefaultWriteParam();
            params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality is clamped to 0..100 and then scaled, e.g. 85 gives 0.85 and 150 gives 1.0.
            int qualityInt = Math.max(0,Math.min(quality.intValue(),100));
            params.setCompressionQuality((float)qualityInt/100);
            MemoryCacheImageOutputStream memOut = new MemoryCacheImageOutputStream(out);
            writer.setOutput(memOut);
            writer.write(thumbImage);
            //closes
            memOut.close();
            out.close();
            thumbImage.getGraphics().dispose();
            return out.toByteArray();
        } catch (Exception e) {
            throw new PalioException(e);
        }
    }

    // Wypisuje zadana liczbe zdan "lacinskich", zaczynajac od zdania wskazanego przez seed
    @PalioMethod(predictable = true)
    public static void loremIpsum(Long count,Long seed) {
        if(count==null) return;
        // Output goes to the current instance's writer; nothing is returned.
        PrintWriter out=Instance.getCurrent().getWriter();

        int index = 0;
        if(seed!=null)
            index = Math.abs(seed.intValue()) % loremIpsum.length;
        // Counting i down tells the loop when it prints the last sentence, which gets no trailing
        // space; the index wraps to 0 past the end, so seed 12 with count 2 prints sentences 12
        // and 0. A count of 0 or less prints nothing.
        for(int i=count.intValue()-1; i>=0; i--) {
            out.print(loremIpsum[index]);
            if(++index==loremIpsum.length)
                index=0;
            if(i>0)
                out.print(" ");
        }
    }

    @PalioMethod(predictable = true)
    public static void loremIpsum(Long count) {
        if(count==null) return;
        int l = loremIpsum.length;
        // A fresh Random per call picks each sentence independently, so sentences can repeat and
        // output differs between calls.
        Random r = new Random();
        PrintWriter out=Instance.getCurrent().getWriter();
        for(int i=count.intValue()-1; i>=0; i--) {
            out.print(loremIpsum[r.nextInt(l)]);
            if(i>0)
                out.print(" ");
        }
    }

    @PalioMethod(predictable = true)
    public static void loremIpsum() {
        loremIpsum(LONG_THREE ,LONG_ZERO);
    }

    /**Selects all children from rows collection of given rootId
     *
     * @param rows [id,parent_id,...]
     * @param rootId root id
     * @return children rows
     */
    @PalioMethod(predictable=true)
    public static LinkedList getChildren(Collection rows, Object rootId) {
        // Copies rows into a LinkedList and collects, depth first, every row that descends from
        // rootId; null or empty rows or a null rootId give null rather than an empty list.
        if(rows==null || rows.size()==0 || rootId==null)
            return null;
        return getChildren(new LinkedList(rows),new LinkedList(),rootId, false);
    }

    /**Selects all children from rows collection of given rootId
     *
     * @param rows [id,parent_id,...]
     * @param rootId root id
     * @param includeRoot includes also root row
     * @return children rows
     */
    @PalioMethod(predictable=true)
    public static LinkedList getChildren(Collection rows, Object rootId, Boolean includeRoot) {
        if(rows==null || rows.size()==0 || rootId==null)
            return null;
        // includeRoot is unboxed on this call, so a null value throws NullPointerException; when
        // true, rows whose id equals rootId are added as well.
        return getChildren(new LinkedList(rows),new LinkedList(),rootId, includeRoot);
    }

    @PalioMethod(predictable=true)
    private static LinkedList getChildren(LinkedList in, LinkedList out, Object parentId, boolean includeRoot) {
        // Each recursive call walks the same in list with its own iterator, which works because
        // nothing is removed; e[0] is read as the row id and e[1] as its parent id.
        Iterator i = in.iterator();
        while(i.hasNext()) {
            Object[] e = (Object[]) i.next();
            // includeRoot is true only on the first level, since recursion passes false, so only
            // rows carrying the root's own id are added this way.
            if(includeRoot && parentId.equals(e[0]))
                out.add(e);
            // Example: rows (1,null), (2,1), (3,2) with root 1 add row 2, recurse on id 2 and add
            // row 3, giving [row 2, row 3].
            if(parentId.equals(e[1])) {
                out.add(e);
                getChildren(in,out,e[0],false);
            }
        }
        return out;
    }

    /** koduje ciag znakow do formatu x-www-form-urlencoded
     *
     * @param s ciag znakow
     * @return s po zakodowaniu
     */

    @Deprecated
    @PalioMethod(predictable=true)
    public static String urlEncode(String s) {
        if(s==null) return null;
        // The buffer is sized at three output characters per input character before
        // Utils.urlEncode appends into it.
        StringBuilder buf = new StringBuilder(3*s.length());
        Utils.urlEncode(s,buf,0);
        return buf.toString();
    }

    /** dekoduje ciag znakow w formacie x-www-form-urlencoded
     *
     * @param s ciag znakow URL-owych
     * @return s po dekodowaniu spec ciagow
     */

    @PalioMethod(predictable=true)
    public static String urlDecode(String s) {
        if(s==null) return null;
        return Utils.urlDecode(s);
    }

    @PalioMethod(predictable=true)
    public static String urlEncodeAll(String s) {
        if(s==null) return null;
        // Uses the one-argument Utils.urlEncode, not the buffer form used by urlEncode above.
        return Utils.urlEncode(s);
    }



    @Deprecated
    @PalioMethod(predictable=true)
    public static Long listLen(Collection list) {
        // Same result as length(Collection), kept under its older name.
        return list==null ? null : new Long(list.size());
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static Long mapSize(Map map) {
        return map==null ? null : new Long(map.size());
    }



    @Deprecated
    @PalioMethod(predictable=true) public static Long dateToMillis(java.util.Date date) {
        // Returns the date's epoch milliseconds, or null for a null date; the no-argument form
        // below gives the current time.
        if(date==null) return null;
        return new Long(date.getTime());
    }

    @Deprecated
    @PalioMethod(predictable=true) public static Long dateToMillis() {
        return new Long( System.currentTimeMillis() );
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static Object tableGet(Object[] values, Long nr) {
        int intNr = nr.intValue();
        // Same bounds handling as get(Object[],Long); tableSet and tableLen below mirror set and
        // length.
        return values==null || values.length <= intNr ? null : values[intNr];
    }

    @Deprecated
    public static void tableSet(Object[] values, Long nr, Object value) {
        int intNr = nr.intValue();
        if(values!=null && values.length > intNr)
            values[intNr] = value;
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static Long tableLen(Object[] values) {
        return values==null ? null : new Long(values.length);
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static Long binaryLen(byte[] value) {
        return value==null ? null : new Long(value.length);
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static String getDateFormat() {
        // Reads the date format string from the current instance; defaultDateFormat below returns
        // the same value.
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static String defaultDateFormat() {
        return Instance.getCurrent().getInstance().getStringDateFormat();
    }

    @Deprecated
    public static java.util.Date sysDate() {
        return new java.util.Date();
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static Boolean mapContains(Map map, Object key) { // czy klucz znajduje sie w slowniku ?
        // Unlike containsKey, a null map here throws NullPointerException instead of answering
        // false; the other old map helpers below behave the same way.
        return map.containsKey(key);
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static Object mapGet(Map map, Object key) { // zwracamy obiekt ze slownika o kluczu key
        return map.get(key);
    }

    @Deprecated
    public static void putIntoMap(Map map, Object key, Object value) { // wpisuje obiekt do slownika
        map.put(key,value);
    }
    @Deprecated
    public static void removeFromMap(Map map, Object key) { // usuwa obiekt ze slownika
        map.remove(key);
    }
    @Deprecated
    @PalioMethod(predictable=true)
    public static Object getFromMap(Map map, Object key) { // zwraca obiekt ze slownika
        return map.get(key);
    }



    // manipulacje datami

    // dodaje jeden dzien
    @Deprecated
    @PalioMethod(predictable=true)
    public static java.util.Date addDay(java.util.Date date) throws PalioException {
        // Each date helper in this group forwards unchanged to the matching Time method,
        // exceptions included.
        return Time.addDay(date);
    }
    //dodaje podana liczbe dni
    @Deprecated
    @PalioMethod(predictable=true)
    public static java.util.Date addDays(java.util.Date date, Long days) throws PalioException {
        return Time.addDays(date,days);
    }

    // dodanie jednego tygodnia
    @Deprecated
    @PalioMethod(predictable=true)
    public static java.util.Date addWeek(java.util.Date date) throws PalioException {
        return Time.addWeek(date);
    }
    // dodanie zadnej liczby tygodni
    @Deprecated
    @PalioMethod(predictable=true)
    public static java.util.Date addWeeks(java.util.Date date, Long weeks) throws PalioException {
        return Time.addWeeks(date,weeks);
    }
    // przesuniecie biezacej daty o zadana liczbe jednostek czasu
    @Deprecated
    @PalioMethod(predictable=true)
    public static java.util.Date shiftCurrentDate(String unit, Long amount) throws PalioException {
        return Time.shift(unit,amount);
    }
    // zmiana jednostek czasu = przekazana data
    @Deprecated
    @PalioMethod(predictable=true)
    public static java.util.Date shiftDate(java.util.Date date,String unit, Long amount) throws PalioException {
        return Time.shift(date,unit,amount);
    }

    // zwraca dzien tygodnia dla biezacej daty
    @Deprecated
    @PalioMethod(predictable=true)
    public static Long getDayOfWeek() {
        return Time.dayOfWeek();
    }
    // zwraca dzien tygodnia dla przekazanej daty
    @Deprecated
    @PalioMethod(predictable=true)
    public static Long getDayOfWeek(java.util.Date date) {
        return Time.dayOfWeek(date);
    }
    // zwraca nazwe dnia dla przekazanej daty
    @Deprecated
    @PalioMethod(predictable=true)
    public static Object getNameOfDay(java.util.Date date, Object[] names) {
        return Time.nameOfDay(date,names);
    }
    // zwraca nazwe dnia dla przekazanej daty (po polsku)
    @Deprecated
    @PalioMethod(predictable=true)
    public static String getNameOfDayPL(java.util.Date date) {
        return Time.nameOfDayPL(date);
    }
    // pozwala manipulowac data wewn ustalonych jednostek
    @Deprecated
    @PalioMethod(predictable=true)
    public static java.util.Date rollDate(java.util.Date date, String unit, Long number) throws PalioException {
        return Time.roll(date,unit,number);
    }
    // zwraca daty tygodnia dla przekazanej daty
    @Deprecated
    @PalioMethod(predictable=true)
    public static Object[] getWeekDates(java.util.Date date) {
        return Time.weekDates(date);
    }

    @Deprecated
    @PalioMethod(predictable=true) // zwraca indeks pierwszego wystapienia podanego obiektu w tablicy
    public static Long tableFind(Object[] table, Object object) {
        // Same search as find(Object[],Object), including the need for a non-null object.
        if(table!=null)
            for(int i=0; i<table.length; i++)
                if(object.equals(table[i]))
                    return Long.valueOf(i);
        return null;
    }


    @PalioMethod(predictable = true)
    public static String toHexString(byte[] bytes)  {
        // Each byte is mapped to 0..255 by adding 256 to negatives and padded to two hex digits:
        // -1 becomes 255, written "ff", and 10 becomes "0a". A null array throws
        // NullPointerException.
        StringBuffer buf = new StringBuffer(bytes.length*2);
        int b;
        for(byte c : bytes) {
            b = c<0 ? 256+c : (int)c;
            if(b<16) buf.append('0');
            buf.append(Integer.toHexString(b));
        }
        return buf.toString();
    }

    @PalioMethod(predictable = true)
    public static String toHexString(byte[] bytes, String delim)  {
        StringBuffer buf = new StringBuffer(bytes.length*(2+delim.length()));
        int b;
        for(int i=0; i<bytes.length; i++) {
            b = bytes[i]<0 ? 256+bytes[i] : (int)bytes[i];
            // The delimiter goes only between bytes, e.g. {1,-1} with ":" gives "01:ff".
            if(i>0)
                buf.append(delim);
            if(b<16) buf.append('0');
            buf.append(Integer.toHexString(b));
        }
        return buf.toString();
    }

    @Deprecated
    @PalioMethod(predictable=true)
    public static byte[] serialize(Object object) throws IOException {
        return serializeWrite(object);
    }

    @PalioMethod(predictable = true)
    public static byte[] serializeWrite(Object object) throws IOException {
        // Writes one object graph with Java serialization; the object and everything it references
        // must be Serializable, otherwise NotSerializableException is thrown.
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(4096);
        ObjectOutputStream os = new ObjectOutputStream(byteOut);
        os.writeObject(object);
        byte[] result = byteOut.toByteArray();
        os.close();
        return result;
    }

    @PalioMethod(predictable = true)
    public static Object serializeRead(byte[] array) throws IOException, ClassNotFoundException {
        // Reads exactly one object; a class absent from the classpath raises
        // ClassNotFoundException, and bytes not in serialization format raise an IOException such
        // as StreamCorruptedException.
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(array));
        Object result = is.readObject();
        is.close();
        return result;
    }

    @PalioMethod(predictable = true)
    public static byte[] writeObject(Object object) throws PalioException
    {
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            // Unlike serializeWrite, any Throwable, including NotSerializableException, is wrapped
            // in PalioException with a "Can't write Object: " prefix.
            new ObjectOutputStream(out).writeObject(object);
            return out.toByteArray();
        } catch(Throwable e) {
            throw PalioException.putException("Can't write Object: ",e);
        }
    }

    @PalioMethod(predictable=true)
    public String globalParamsAsString() {
        // Reads the parameters of Instance.getCurrent() rather than this module's own instance
        // field.
        return Instance.getCurrent().getParamsAsString();
    }
}
