package palio.modules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellRangeAddress;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.modules.xls.XLSDocument;

/**
 * Moduł odpowiedzialny za interakcję ze skoroszytami w formacie programu
 * Microsoft Excel w wersji 97-2003 (rozszerzenie .xls).<br/>
 * Instrukcje modułu pozwalają na:<br/>
 * - tworzenie skoroszytów z danych, formatowania oraz formuł<br/>
 * - odczytywanie wartości z już istniejących skoroszytów<br/>
 * <br/>
 * Po zakończeniu pracy z skoroszytem, należy wywołać instrukcję:<br/>
 * <code style="word-wrap: break-word;">
 * (xls.saveWorkbook &lt;ścieżka do pliku&gt;)
 * </code><br/>
 * lub wysłać dane do przeglądarki (np. jako załącznik, tworzony na bieżąco
 * plik, patrz instrukcja
 * <a href="#computeMIME">computeMIME</a>)
 * <code style="word-wrap: break-word;">
 * (xls.getWorkbookBytes)
 * </code><br/>
 * Modułu nie wymaga konfiguracji.
 * 
 */
public class XLS extends Module {
  
  // <editor-fold defaultstate="collapsed" desc="Booting">
  private static final String VERSION = "1.7.1";
  
  static {
    ModuleManager.registerModule("xls", XLS.class, 2);
  }

  public XLS(Instance instance, Properties parameters) {
    super(instance, parameters);
  }

  //</editor-fold>

  /** Wersja modułu.
   * Wersja zawiera kolejno: numer wersji, dodatkowe informacje.
   */
  public String getVersion() {
    return VERSION;
  }

  /** Inicjalizuje obsługę czytania i zapisu danych do skoroszytu Excel.
   * @param file tablica bajtów reprezentująca zawartość skoroszytu. W szczególności
   * metoda obsługuje <a href="#_File">obiekt <i>file</i></a> załadowany za pomocą metody
   * @throws palio.PalioException błąd zapisu lub odczytu
   * @palio.function
   */
  public void setWorkbook(byte[] file) throws PalioException {
    try {
      POIFSFileSystem fs = new POIFSFileSystem(new ByteArrayInputStream(file));
      Instance.getCurrent().setModuleData("xls.XLSDocument",
              new XLSDocument(new HSSFWorkbook(fs)));
    } catch (IOException e) {
      throw new PalioException(e);
    }

  }

  /** Inicjalizuje obsługę czytania i zapisu danych do skoroszytu Excel.
   * @param file ścieżka dostępu do pliku.
   * @throws palio.PalioException błąd zapisu lub odczytu
   * @palio.function
   */
  public void setWorkbook(String file) throws PalioException {
    try {
      POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(file));
      Instance.getCurrent().setModuleData("xls.XLSDocument",
              new XLSDocument(new HSSFWorkbook(fs)));
    } catch (IOException e) {
      throw new PalioException(e);
    }
  }

  /** Tworzy nowy skoroszyt do zapisu danych.
   * @palio.function
   */
  public void setWorkbook() {
    Instance.getCurrent().setModuleData("xls.XLSDocument",
            new XLSDocument(new HSSFWorkbook()));
  }

  /** Zwraca załadowany skoroszyt
   * @throws NullPointerException jeżeli nie załadowano żadnego
   * @return JavaObject obiekt załadowanego skoroszytu
   */
  private static HSSFWorkbook getWorkbook() {
    HSSFWorkbook wb = getXLSDocument().getWorkbook();
    if (wb == null)
      throw new NullPointerException("Workbook is not set. You must invoke 'setWorkbook' method first");
    return wb;
  }

  // <editor-fold defaultstate="collapsed" desc="Get cell value">
  /** Zwraca wartość pola jako ciąg znaków.
   * @param sheetIndex indeks arkusza zaczynając od 0
   * @param rowNum numer wiersza zaczynając od 0
   * @param cellNum numer komórki w wierszu zaczynając od 0
   * @palio.function getStringCellValue
   * @throws NullPointerException komórka, wiersz lub arkusz nie istnieją
   * @throws IndexOutOfBoundsException skrajnie zła sprawa :P
   * @return wartość pola
   */
  public String getStringCellValue(Long sheetIndex, Long rowNum, Long cellNum) {
    return getWorkbook().getSheetAt(sheetIndex.intValue()).
            getRow(rowNum.intValue()).
            getCell(cellNum.intValue()).
            getRichStringCellValue().
            getString();
  }

  /** Zwraca wartość pola jako wartość logiczną.
   * @palio.function getBooleanCellValue
   * @param sheetIndex @see getStringCellValue(Long, Long, Long)
   * @param rowNum @see getStringCellValue(Long, Long, Long)
   * @param cellNum @see getStringCellValue(Long, Long, Long)
   * @throws NullPointerException  @see getStringCellValue(Long, Long, Long)
   * @throws IndexOutOfBoundsException @see getStringCellValue(Long, Long, Long)
   * @return wartość pola
   */
  public Boolean getBooleanCellValue(Long sheetIndex, Long rowNum, Long cellNum) {
    return getWorkbook().getSheetAt(sheetIndex.intValue()).
            getRow(rowNum.intValue()).
            getCell(cellNum.intValue()).
            getBooleanCellValue() ? Boolean.TRUE : Boolean.FALSE;
  }

  /** Zwraca wartość pola jako liczbę.
   * @palio.function getNumericCellValue
   * @param sheetIndex @see getStringCellValue(Long, Long, Long)
   * @param rowNum @see getStringCellValue(Long, Long, Long)
   * @param cellNum @see getStringCellValue(Long, Long, Long)
   * @throws NullPointerException  @see getStringCellValue(Long, Long, Long)
   * @throws IndexOutOfBoundsException @see getStringCellValue(Long, Long, Long)
   * @return wartość pola
   */
  public BigDecimal getNumericCellValue(Long sheetIndex, Long rowNum, Long cellNum) {
    return BigDecimal.valueOf(getWorkbook().getSheetAt(sheetIndex.intValue()).
            getRow(rowNum.intValue()).
            getCell(cellNum.intValue()).
            getNumericCellValue());
  }

  /** Zwraca wartość pola jako datę.
   * @palio.function getDateCellValue
   * @param sheetIndex @see getStringCellValue(Long, Long, Long)
   * @param rowNum @see getStringCellValue(Long, Long, Long)
   * @param cellNum @see getStringCellValue(Long, Long, Long)
   * @throws NullPointerException  @see getStringCellValue(Long, Long, Long)
   * @throws IndexOutOfBoundsException @see getStringCellValue(Long, Long, Long)
   * @return wartość pola
   */
  public Date getDateCellValue(Long sheetIndex, Long rowNum, Long cellNum) {
    return getWorkbook().getSheetAt(sheetIndex.intValue()).
            getRow(rowNum.intValue()).
            getCell(cellNum.intValue()).
            getDateCellValue();
  }

  /** Zwraca wartość pola jako obiekt Java korzystając ze zdefiniowanego typu
   * (string / numeric / date / boolean
   * @param sheetIndex indeks arkusza zaczynając od 0
   * @param rowNum numer wiersza zaczynając od 0
   * @param cellNum numer komórki w wierszu zaczynając od 0
   * @palio.function getCellValue
   * @throws NullPointerException komórka, wiersz lub arkusz nie istnieją
   * @throws IndexOutOfBoundsException skrajnie zła sprawa :P
   * @return wartość pola
   */
  public Object getCellValue(Long sheetIndex, Long rowNum, Long cellNum) {
    HSSFCell c = getWorkbook().getSheetAt(sheetIndex.intValue()).
            getRow(rowNum.intValue()).
            getCell(cellNum.intValue());
    if (c == null) return null;
    return getCellValue(c);
  }

  /** Zwraca zawartość podanego wiersza. Elementami tablicy będą obiekty
   * odpowiednie dla danego typu pola - ciąg znaków, wartość logiczna lub liczba
   * w formacie BigDecimal.
   * @param sheetIndex indeks arkusza zaczynając od 0
   * @param rowNum numer wiersza zaczynając od 0
   * @palio.function getRow
   * @throws NullPointerException arkusz nie istnieje
   * @throws IndexOutOfBoundsException skrajnie zła sprawa :P
   * @return zawartość wiersza
   */
  public Object[] getRow(Long sheetIndex, Long rowNum) {
    HSSFRow r = getWorkbook().getSheetAt(sheetIndex.intValue()).getRow(rowNum.intValue());
    if (r == null) return null;
    return rowToArray(r);
  }

  /** Zwraca zawartość podanego wiersza. Elementami tablicy będą obiekty
   * odpowiednie dla danego typu pola - ciąg znaków, wartość logiczna lub liczba
   * w formacie BigDecimal.
   * @param sheet nazwa arkusza
   * @param rowNum numer wiersza zaczynając od 0
   * @palio.function getRow
   * @throws NullPointerException arkusz nie istnieje
   * @throws IndexOutOfBoundsException skrajnie zła sprawa :P
   * @return zawartość wiersza
   */
  public Object[] getRow(String sheet, Long rowNum) {
    return getRow(new Long(getWorkbook().getSheetIndex(sheet)), rowNum);
  }

  /** Zwraca zawartość wszystkich wierszy podanego arkusza. Każdy wiersz jest
   * reprezentowany jako tablica, patrz getRow, metoda : <a href="#XLS.getRow">getRow</a>.
   * @param sheetIndex indeks arkusza zaczynając od 0
   * @return skompilowana lista z zawartościami wierszy: LinkedList&lt;Object[]&gt;.
   */
  public LinkedList<Object[]> getAllRows(Long sheetIndex) {
    return getRows(sheetIndex, null, null);
  }

  /** Zwraca zawartość wierszy podanego arkusza, zaczynając od podanego wiersza.
   * Każdy wiersz jest reprezentowany jako tablica, patrz getRow,
   * metoda : <a href="#XLS.getRow">getRow</a>.
   * @param sheetIndex indeks arkusza zaczynając od 0
   * @param from pierwszy wiersz, wliczony do wyniku
   * @return skompilowana lista z zawartościami wierszy: LinkedList&lt;Object[]&gt;.
   */
  public LinkedList<Object[]> getRows(Long sheetIndex, Long from) {
    return getRows(sheetIndex, from, null);
  }

  /** Zwraca zawartość wierszy podanego arkusza, zaczynając od podanego wiersza,
   * a kończąc przed podanym.
   * Każdy wiersz jest reprezentowany jako tablica, patrz getRow,
   * metoda : <a href="#XLS.getRow">getRow</a>.
   * @param sheetIndex indeks arkusza zaczynając od 0
   * @param from pierwszy wiersz, wliczony do wyniku
   * @param to wiersz kończący zakres, niewliczony do wyniku
   * @return skompilowana lista z zawartościami wierszy: LinkedList&lt;Object[]&gt;.
   */
  public LinkedList<Object[]> getRows(Long sheetIndex, Long from, Long to) {
    HSSFSheet s = getWorkbook().getSheetAt(sheetIndex.intValue());
    int _from = from == null ? 0 : from.intValue();
    int _to = to == null ? s.getLastRowNum() + 1 : to.intValue();
    LinkedList<Object[]> rslt = new LinkedList<Object[]>();
    for (int i = _from; i < _to; i++) {
      rslt.add(getRow(sheetIndex, new Long(i)));
    }
    return rslt;
  }

  /** Zwraca zawartość wierszy arkusza o podanej nazwie, zaczynając od podanego
   * wiersza, a kończąc przed podanym.
   * Każdy wiersz jest reprezentowany jako tablica, patrz getRow,
   * metoda : <a href="#XLS.getRow">getRow</a>.
   * @param sheet nazwa arkusza
   * @param from pierwszy wiersz, wliczony do wyniku
   * @param to wiersz kończący zakres, niewliczony do wyniku
   * @return skompilowana lista z zawartościami wierszy: LinkedList&lt;Object[]&gt;.
   */
  public LinkedList<Object[]> getRows(String sheet, Long from, Long to) {
    return getRows(new Long(getWorkbook().getSheetIndex(sheet)), from, to);
  }

  /** Zwraca zawartość wierszy arkusza o podanej nazwie, zaczynając od podanego
   * wiersza. Każdy wiersz jest reprezentowany jako tablica, patrz getRow,
   * metoda : <a href="#XLS.getRow">getRow</a>.
   * @param sheet nazwa arkusza
   * @param from pierwszy wiersz, wliczony do wyniku
   * @return skompilowana lista z zawartościami wierszy: LinkedList&lt;Object[]&gt;.
   */
  public LinkedList<Object[]> getRows(String sheet, Long from) {
    return getRows(new Long(getWorkbook().getSheetIndex(sheet)), from, null);
  }

  /** Zwraca zawartość wierszy arkusza o podanej nazwie. Każdy wiersz jest
   * reprezentowany jako tablica, patrz getRow,
   * metoda : <a href="#XLS.getRow">getRow</a>.
   * @param sheet nazwa arkusza
   * @return skompilowana lista z zawartościami wierszy: LinkedList&lt;Object[]&gt;.
   */
  public LinkedList<Object[]> getAllRows(String sheet) {
    return getRows(new Long(getWorkbook().getSheetIndex(sheet)), null, null);
  }
  // </editor-fold>

  /** Zwraca nazwy wszystkich arkuszy w skoroszycie.
   * @palio.function getSheetNames
   * @throws NullPointerException skoroszyt nie istnieje
   * @return nazwy arkuszy
   */
  public Object[] getSheetNames() {
    HSSFWorkbook wb = getWorkbook();
    Object[] rslt = new Object[wb.getNumberOfSheets()];
    for (int i = 0; i < rslt.length;) {
      rslt[i] = wb.getSheetName(i++);
    }
    return rslt;
  }

  /** Zwraca liczbę arkuszy w skoroszycie.
   * @palio.function getNumberOfSheets
   * @throws NullPointerException skoroszyt nie istnieje
   * @return liczba arkuszy
   */
  public Long getNumberOfSheets() {
    return (long) (getWorkbook().getNumberOfSheets());
  }

  /** Zwraca liczbę wierszy w arkuszu.
   * @palio.function getNumberOfRows
   * @param sheetIndex indeks arkusza zaczynając od 0
   * @throws NullPointerException skoroszyt nie istnieje
   * @return liczba wierszy
   */
  public Long getNumberOfRows(Long sheetIndex) {
    HSSFSheet s = getWorkbook().getSheetAt(sheetIndex.intValue());
    return (long) (s.getLastRowNum() + 1);
  }

  /** Wykonuje przekazany kod PALIO, dodając przy każdorazowej iteracji do
   * zmiennej <i>row</i> wiersz z arkusza.
   * @param rowParam parametr, do którego mają być przypisywane kolejne wiersze
   * @param sheetIndex indeks arkusza zaczynając od zera
   * @param code kod PALIO do wykonania
   * @palio.function forEachRow
   * @throws NullPointerException arkusz nie istnieje
   * @throws IndexOutOfBoundsException skrajnie zła sprawa :P
   * @throws palio.PalioException brak lub uszkodzona instrukcja w kodzie
   */
  public void forEachRow(String rowParam, Long sheetIndex, PalioCode code) throws PalioException {
    HSSFSheet s = getWorkbook().getSheetAt(sheetIndex.intValue());
    Current current = Instance.getCurrent();

    for (Iterator it = s.rowIterator(); it.hasNext();) {
      HSSFRow r = (HSSFRow) it.next();
      // WARNING: we always rem new row -> performance loss
      current.setDynamicParam(rowParam, rowToArray(r));
      PalioCompiler.execute(code.code);
    }
  }

  private static Object[] rowToArray(HSSFRow r) {
    int size = r.getLastCellNum() + 1; // +1!!!
    Object[] row = new Object[size];
    for (int i = 0; i < row.length; i++) {
      HSSFCell cell = r.getCell(i);
      if (cell == null)
        row[i] = null;
      else
        row[i] = getCellValue(cell);
    }
    return row;
  }

  private static Object getCellValue(HSSFCell c) {
    switch (c.getCellType() == HSSFCell.CELL_TYPE_FORMULA ? c.getCachedFormulaResultType() : c.getCellType()) {
      case HSSFCell.CELL_TYPE_STRING:
        return c.getRichStringCellValue().getString();
      case HSSFCell.CELL_TYPE_NUMERIC:
        if (HSSFDateUtil.isCellDateFormatted(c))
          return c.getDateCellValue();
        else
          return BigDecimal.valueOf(c.getNumericCellValue());
      case HSSFCell.CELL_TYPE_BOOLEAN:
        return c.getBooleanCellValue();
    }
    return null;
  }

  // <editor-fold defaultstate="collapsed" desc="Setters">
  /** Ustawia wartość komórki za pomocą obiektu Java. Wartość zostanie
   *  skonwertowana do typu zdefiniowanego w Excel (string, numeric,
   *  logical, date). Zalecane jest wywoływanie funkcji z wartościami
   *  w formatach java.math.BigDecimal, java.lang.Long, java.lang.Boolean.
   *
   * @param sheetNum indeks arkusza zaczynając od zera
   * @param row numer wiersza zaczynając od zera
   * @param col numer komórki zaczynając od zera
   * @param value obiekt do ustawienia
   * @palio.function setCellValue
   * @throws NullPointerException skoroszyt nie istnieje
   */
  public void setCellValue(Long sheetNum, Long row, Long col, Object value) {
    if(value == null)
      return;
    
    _setCellValue(_getCell(sheetNum, row, col), value);
  }

  /** Ustawia wartość komórki za pomocą obiektu Java. Wartość zostanie
   *  skonwertowana do typu zdefiniowanego w Excel (string, numeric,
   *  logical, date). Zalecane jest wywoływanie funkcji z wartościami
   *  w formatach java.math.BigDecimal, java.lang.Long, java.lang.Boolean.
   *
   * @param sheetNum indeks arkusza zaczynając od zera
   * @param row numer wiersza zaczynając od zera
   * @param col numer komórki zaczynając od zera
   * @param value obiekt do ustawienia
   * @param binder do ustawienia
   * @palio.function setCellValue
   * @throws NullPointerException skoroszyt nie istnieje
   */
  public void setCellValue(Long sheetNum, Long row, Long col, Object value, String binder) {
    setCellValue(sheetNum, row, col, value);
    setCellStyle(sheetNum, row, col, binder);
  }

  /** Ustawia wszystkie komórki wiersza na podane wartości. Typy ustawione do
   *  komórek dobierane są na podstawie obiektów (patrz opis
   *  do funkcji <a href="#XLS.setCellValue">setCellValue</a>).
   *
   * null == pomiń
   *
   * @param sheetNum indeks arkusza zaczynając od zera
   * @param row numer wiersza zaczynając od zera
   * @param values tablica wartości
   * @param binder opcjonalny binder do ustawienia wszystkim komórkom
   * @palio.function setRowValues
   * @throws NullPointerException skoroszyt nie istnieje
   */
  public void setRowValues(Long sheetNum, Long row, Object[] values, String binder) {
    HSSFRow _row = _getRow(sheetNum, row);
    for (int i = 0; i < values.length; i++) {
      if (values[i] != null) {
        Long cell = Long.valueOf(i);
        _setCellValue(_getCell(_row, cell), values[i]);
        if (binder != null)
          setCellStyle(sheetNum, row, cell, binder);
      }
    }
  }

  /** Ustawia wszystkie komórki wiersza na podane wartości. Typy ustawione do
   *  komórek dobierane są na podstawie obiektów (patrz opis
   *  do funkcji <a href="#XLS.setCellValue">setCellValue</a>).
   * 
   * null == pomiń
   * 
   * @param sheetNum indeks arkusza zaczynając od zera
   * @param row numer wiersza zaczynając od zera
   * @param values tablica wartości
   * @palio.function setRowValues
   * @throws NullPointerException skoroszyt nie istnieje
   */
  public void setRowValues(Long sheetNum, Long row, Object[] values) {
    setRowValues(sheetNum, row, values, null);
  }

  /** Ustawia wszystkie wiersze skoroszytu na podane wartości.
   * @param sheetNum indeks arkusza zaczynając od zera
   * @param rows listy wartości (wiersz ma typ java.lang.Object[] )
   * @palio.function setSheetValues
   * @throws NullPointerException skoroszyt nie istnieje
   */
  public void setSheetValues(Long sheetNum, Collection rows) {
    int i = 0;
    for (Iterator it = rows.iterator(); it.hasNext();) {
      Object[] row = (Object[]) it.next();
      setRowValues(sheetNum, new Long(i++), row);
    }
  }

  /** Ustala scalenie komórek gdzie pola <i>from</i> oraz <i>to</i> podawane
   * są jako komórka w lewym górnym oraz prawym dolnym rogu zakresu komórek
   * (<i>range</i>).
   * @param sheetNum numer arkusza
   * @param rowFrom indeks wiersza komórki lewy górny róg
   * @param colFrom indeks kolumny komórki lewy górny róg
   * @param rowTo indeks wiersza komórki prawy dolny róg
   * @param colTo indeks kolumny komórki prawy dolny róg
   */
  public void mergeCells(Long sheetNum, Long rowFrom, Long colFrom, Long rowTo, Long colTo) {
    getWorkbook().getSheetAt(sheetNum.shortValue()).addMergedRegion(
            new CellRangeAddress(rowFrom.intValue(),
            rowTo.intValue(),
            colFrom.intValue(),
            colTo.intValue()));
  }

  /** Ustawia nazwę arkusza.
   * @param sheetNum numer modyfikowanego arkusza
   * @param name nazwa do ustawienia
   * @palio.function setSheetName
   */
  public void setSheetName(Long sheetNum, String name) {
    _getSheet(sheetNum);
    getWorkbook().setSheetName(sheetNum.intValue(), name);
  }

  /** Ustawia formułę.
   * @param sheetNum numer arkusza gdzie znajduje się modyfikowane pole
   * @param row numer wiersza pola
   * @param col numer kolumny pola (zaczynając od zera!)
   * @param formula formuła do ustawienia
   * @palio.function setCellFormula
   */
  public void setCellFormula(Long sheetNum, Long row, Long col, String formula) {
    _getCell(sheetNum, row, col).setCellFormula(formula);
  }

  /** Tworzy styl oraz przypisuje mu podaną nazwę. Styl nie zostanie ustawiony
   * żadnej komórce (patrz funkcja <a href="#XLS.setCellStyle">setCellStyle</a>).
   * Do stylu zostaną zastosowane domyślne ustawienia (takie jak przy tworzeniu nowego).
   * @param name nazwa stylu
   * @param function funkcja (patrz opis: <a href="#compiling">kompilacje</a>),
   * w której zachodzi ustawianie stylu
   * @palio.function createStyle
   * @throws palio.PalioException arkusz nie istnieje
   */
  public void createStyle(String name, PalioCode function) throws PalioException {
    getXLSDocument().createStyle(name, function);
  }

  /** Ustawia 'poziomy' sposób wyrównywania komórki.
   * @param alignment "none" | "center" | "fill" | "general" | "justify" |
   * "left" | "right"
   * @palio.function setAlign
   * @throws palio.PalioException podano nieznaną wartość parametru <i>align</i>
   */
  public void setAlign(String alignment) throws PalioException {
    getXLSDocument().setAlign(alignment);
  }

  /** Ustawia stan zawijania tekstu - czy tekst zawijać w komórkach.
   * @param wrapped <b>true</b> do zawinięcia, <b>false</b> w przeciwnym wypadku
   * @palio.function setWrapText
   */
  public void setWrapText(Boolean wrapped) {
    getXLSDocument().setWrapText(wrapped);
  }

  /** Ustawia styl obramowywania dolnej krawędzi komórki.
   * @param border
   <pre>
   "none" | "dashed" | "dash_dot" | "dash_dot_dot" | "dotted" | "double" |
   "hair" | "medium" | "medium_dashed" | "medium_dash_dot" |
   "medium_dash_dot_dot" | "slanted_dash_dot" | "thick" | "thin"
   </pre>
   * @palio.function setBorderBottom
   * @throws palio.PalioException podano nieznaną wartość parametru <i>border</i>
   */
  public void setBorderBottom(String border) throws PalioException {
    getXLSDocument().setBorderBottom(border);
  }

  /** Ustawia styl obramowywania górnej krawędzi komórki.
   * @param border @see
   * <a href="#XLS.setBorderBottom">setBorderBottom</a>
   * @palio.function setBorderTop
   * @throws palio.PalioException podano nieznaną wartość parametru <i>border</i>
   */
  public void setBorderTop(String border) throws PalioException {
    getXLSDocument().setBorderTop(border);
  }

  /** Ustawia styl obramowywania lewej krawędzi komórki.
   * @param border @see
   * <a href="#XLS.setBorderBottom">setBorderBottom</a>
   * @palio.function setBorderLeft
   * @throws palio.PalioException podano nieznaną wartość parametru <i>border</i>
   */
  public void setBorderLeft(String border) throws PalioException {
    getXLSDocument().setBorderLeft(border);
  }

  /** Ustawia styl obramowywania prawej krawędzi komórki.
   * @param border @see
   * <a href="#XLS.setBorderBottom">setBorderBottom</a>
   * @palio.function setBorderRight
   * @throws palio.PalioException podano nieznaną wartość parametru <i>border</i>
   */
  public void setBorderRight(String border) throws PalioException {
    getXLSDocument().setBorderRight(border);
  }

  /** Ustawia parametry czcionki.
   * @palio.function setFont
   * @param name nazwa czcionki
   * @param size wielkość
   * @param color kolor
   <pre>
   "black" | "blue" | "brown" | "gold" | "green" | "grey25" | "grey40" |
   "grey50" | "grey80" | "indigo" | "lavender" | "lightblue" | "lightyellow" |
   "lime" | "olive_green" | "orange" | "pink" | "plum" | "red" | "rose" |
   "seagreen" | "skyblue" | "tan" | "teal" | "turquoise" | "violet" | "white" |
   "yellow"
   </pre>
   * @param bold true | false
   * @param italic true | false
   * @param underline true | false
   */
  public void setFont(String name, Long size, String color, Boolean bold, Boolean italic, Boolean underline) {
    getXLSDocument().setFont(name, size, color, bold, italic, underline);
  }

  /** Ustawia podany kolor wypełnienia tła.
   * @param color @see
   * <a href="#XLS.setFont">setFont</a>
   * @palio.function setBackgroundColor
   */
  public void setBackgroundColor(String color) {
    getXLSDocument().setBackgroundColor(color);
  }

  /** Ustawia binder komórki.
   * @param sheetNum indeks arkusza zaczynając od zera
   * @param row numer wiersza zaczynając od zera
   * @param col numer komórki zaczynając od zera
   * @param name nazwa binder'a do przypisania
   * @palio.function setCellStyle
   * @see XLSDocument
   * @see #createStyle(String, PalioCode)
   */
  public void setCellStyle(Long sheetNum, Long row, Long col, String name) {
    _getCell(sheetNum, row, col).setCellStyle(getXLSDocument().getStyle(name));
  }

  /** Ustawia binder do komórek. Każda tablica {sheetNum, row, col} powinna zawierać
   * obiekty o typach java.lang.Long.
   * @param array tablica trójek (tablic) {{sheetNum, row, col}, ...}
   * @param name nazwa binder'a do przypisania
   * @palio.function setCellsStyle
   * @see #setCellStyle(Long, Long, Long, String)
   * @see XLSDocument
   * @see #createStyle(String, PalioCode) 
   */
  public void setCellsStyle(Object[] array, String name) {
    if (array == null)
      return;
    for (int i = 0; i < array.length; i++) {
      Object[] cell = (Object[]) array[i];
      _getCell((Long) cell[0], (Long) cell[1], (Long) cell[2]).
              setCellStyle(getXLSDocument().getStyle(name));
    }
  }

  /** Ustawia wysokość wiersza.
   * @param sheetNum indeks arkusza zaczynając od zera
   * @param row numer wiersza zaczynając od zera
   * @param height wysokość w 1/20 punktu
   * @palio.function setRowHeight
   */
  public void setRowHeight(Long sheetNum, Long row, Long height) {
    HSSFRow _row = _getRow(sheetNum, row);
    _row.setHeight(height.shortValue());
  }

  /** Ustawia szerokość kolumny.
   * @param sheetNum indeks arkusza zaczynając od zera
   * @param col numer kolumny zaczynając od zera
   * @param width szerokość (1/256 znaku domyślnego typu czcionki)
   * @palio.function setColumnWidth
   */
  public void setColumnWidth(Long sheetNum, Long col, Long width) {
    HSSFSheet _sheet = _getSheet(sheetNum);
    _sheet.setColumnWidth(col.intValue(), width.intValue());
  }

  public static Date toDate(BigDecimal cellNumericValue) {
    return HSSFDateUtil.getJavaDate(cellNumericValue.doubleValue());
  }
  // </editor-fold>

  /** Zwraca bajty załadowanego skoroszytu, np. do wysłania klientowi.
   * @return skoroszyt w postaci tablicy bajtów
   * @palio.function getWorkbookBytes
   * @palio.see <a href="#saveWorkbook">saveWorkbook</a>
   */
  public byte[] getWorkbookBytes() throws PalioException {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    try {
      getWorkbook().write(byteOut);
    } catch (IOException e) {
      throw new PalioException(e);
    } finally {
      try {
        byteOut.close();
      } catch (IOException ex) {
      }
    }
    return byteOut.toByteArray();
  }

     /**
      * Zwraca wartości arkusza w formacie CSV (Character Separated Values).
      * Wartości rozdzielone podanym znakiem, bez cudzysłowów!!!
      * Wartości nie zawierają formatowania.
      * @param sheet Nr arkusza
      * @param separator Znak do seperacji wartości
      * @return String CSV
      * @palio.function getWorkbookCSV
      */
     public String getWorkbookCSV(Long sheet, String separator) {

          StringBuffer strb= new StringBuffer();

          HSSFWorkbook workbook = getWorkbook();    
          HSSFSheet    sheet1   = workbook.getSheetAt(sheet.intValue());
          HSSFRow      row      = null;
          HSSFCell     cell     = null;

          int rowCount = sheet1.getLastRowNum()+1;
          int colCount = sheet1.getRow(1).getLastCellNum()+1;

          for ( int rowIndex = 0; rowIndex < rowCount; rowIndex++ ) {

               row = sheet1.getRow(rowIndex);
  
               for ( int colIndex = 0; colIndex < colCount; colIndex++ ) {
                    
                    if(colIndex==0) 
                    {
                         if(rowIndex>0) strb.append('\n');
                    }
                    else
                    {
                         strb.append(separator);
                    }  

                    // missing rows are written as empty cells
                    cell = row == null ? null : row.getCell(colIndex);

                    if (cell == null)
                    {
                         strb.append("");
                         continue;
                    }

                    switch (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
                    case HSSFCell.CELL_TYPE_BOOLEAN:
                         strb.append(cell.getBooleanCellValue());
                         break;
                    case HSSFCell.CELL_TYPE_NUMERIC:
                         strb.append(cell.getNumericCellValue());
                         break;
                    case HSSFCell.CELL_TYPE_STRING:
                         strb.append(cell.getRichStringCellValue());
                         break;
                    case HSSFCell.CELL_TYPE_BLANK:
                         strb.append("");
                         break;
                    default:
                         strb.append("");
                    }

               }

          }

          return strb.toString();

     }

     /** Zapisuje skoroszyt do pliku.
      * @param path ścieżka zapisu do pliku
      * @palio.function saveWorkbook
      * @palio.see <a href="#getWorkbookBytes">getWorkbookBytes</a>
      * @throws palio.PalioException niemożność zapisu do pliku
      */
   public void saveWorkbook(String path) throws PalioException {
     FileOutputStream fileOut = null;
     try {
       fileOut = new FileOutputStream(path);
       getWorkbook().write(fileOut);
     } catch (IOException e) {
       throw new PalioException(e);
     } finally {
       try {
         if (fileOut != null)
           fileOut.close();
       } catch (IOException ex) {}
     }
   }

  /** Zwraca nazwę kolumny (na podstawie jej numeru) w układzie Excela.
   * @param column numer kolumny zaczynając od 0
   * @palio.return nazwa kolumny ( z zakresu A do XFD )
   * @palio.function getColumnName
   * @throws IndexOutOfBoundsException column większy od 16383
   */
  public static String getColumnName(Long column) throws IndexOutOfBoundsException {
    if (column > 16383L)
      throw new IndexOutOfBoundsException("column must be between 0 and 16383");
    char[] chars = {'@', '@', '@', '@'};
    for (int i = 0; i < column + 1; i++) {
      chars[3]++;
      if (chars[3] > 'Z') {
        chars[2]++;
        chars[3] = 'A';
      }
      if (chars[2] > 'Z') {
        chars[1]++;
        chars[2] = 'A';
        if (chars[1] > 'Z') {
          chars[0]++;
          chars[1] = 'A';
        }
      }
    }
    if (chars[2] == '@')
      return Character.toString(chars[3]);
    else if (chars[1] == '@')
      return Character.toString(chars[2]) + Character.toString(chars[3]);
    else if (chars[0] == '@')
      return Character.toString(chars[1]) + Character.toString(chars[2]) + Character.toString(chars[3]);
    else
      return new String(chars);
  }

  private HSSFCell _getCell(Long sheetNum, Long row, Long cell) {
    HSSFRow _row = _getRow(sheetNum, row);
    return _getCell(_row, cell);
  }

  private static HSSFCell _getCell(HSSFRow row, Long cell) {
    HSSFCell _cell = row.getCell(cell.intValue());
    if (_cell == null) {
      _cell = row.createCell(cell.intValue());
    }
    return _cell;
  }

  private static void _setCellValue(HSSFCell cell, Object value) {
    if(value == null)
      return;
    
    if (value instanceof Long) {
      cell.setCellValue(((Long) value).doubleValue());
    } else if (value instanceof BigDecimal) {
      cell.setCellValue(((BigDecimal) value).doubleValue());
    } else if (value instanceof Date) {
      HSSFCellStyle cellStyle = cell.getCellStyle();
      if (getXLSDocument().isStyleDefined(cellStyle)) {
        cellStyle = getXLSDocument().cloneStyle(cellStyle);
        cellStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy"));
        cell.setCellStyle(cellStyle);
      } else {
        cell.setCellStyle(getXLSDocument().getDefaultDateCellStyle());
      }
      cell.setCellValue((Date) value);
    } else if (value instanceof Boolean) {
      cell.setCellValue(((Boolean) value).booleanValue());
    } else {
      cell.setCellValue(new HSSFRichTextString(value.toString()));
    }
  }

  private HSSFRow _getRow(Long sheetNum, Long row) {
    HSSFSheet _sheet = _getSheet(sheetNum);
    HSSFRow _row = _sheet.getRow(row.intValue());
    if (_row == null) {
      _row = _sheet.createRow(row.intValue());
    }
    return _row;
  }

  private HSSFSheet _getSheet(Long sheetNum) {
    int numberOfSheets = getWorkbook().getNumberOfSheets();
    if (sheetNum.intValue() >= numberOfSheets) {
      for (int i = numberOfSheets; i <= sheetNum.intValue(); i++) {
        getWorkbook().createSheet();
      }
    }
    return getWorkbook().getSheetAt(sheetNum.intValue());
  }

  private static XLSDocument getXLSDocument() {
    return (XLSDocument) Instance.getCurrent().getModuleData("xls.XLSDocument");
  }
}
