package palio.modules;

import html.run;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.text.CharacterIterator;
import java.text.NumberFormat;
import java.text.StringCharacterIterator;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.config.PalioConfig;
import palio.modules.core.Module;
import palio.modules.html.FilterUtil;
import palio.modules.html.FormBuilder;
import palio.modules.html.MenuBuilder;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;

/** 
* Moduł odpowiedzialny za generowanie kodu HTML, obsługę formularzy, etc.
* Zachowania i parametry konfiguracyjne opisane są bardziej szczegółowo w opracowaniu o module <i>html</i>.
*/
public final class HTML
   extends Module
   implements Constants
{   
   private static final String VERSION = "1.9.0";


   // rejestrowanie modułu
   static
   {
      ModuleManager.registerModule("html",HTML.class,2);
   }


   @Override
   public final String getVersion()
   {
      return VERSION;
   }


   /**
   * Konstruktor na potrzeby rejestracji.
   */
   public HTML(Instance instance,Properties parameters)
   {
      super(instance,parameters);
   }
   
   // #########################################################################
   // przydatne metody wrappujące
   
   /**
   * Metoda zwraca kod meta tagu definiującego typ kodowania.
   */
   public String contentMeta()
   {
      return "<meta http-equiv=\"content-type\" content=\"text/html; charset=" +
         PalioConfig.getCharset() + "\">";
   }
   
   /**
   * Metoda zwraca stringa DOCTYPE z deklarowanym DTD.
   */
   @PalioMethod(predictable = true)
   public String doctype() {
     return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \n" +
"\"http://www.w3.org/TR/html4/strict.dtd\">";
   }
   
   /**
   * Metoda zwraca kod styli sortowania z domyślnymi kolorami i opcjonalnie
   * czcionką (fontSize może być parametrem pustym lub null)
   */
   public String sortTableCSS(String font, String fontSize) throws IOException {
	  
	  return sortTableCSS("black", "white", "white", "#eeeeee", "#666666", "#eeeeee", "#cccccc",
			  "#333333", "#333399", "white", font, fontSize);
  }
   
   /**
   * Metoda zwraca kod styli sortowania z dowolnymi kolorami i opcjonalnie
   * czcionką (fontSize może być parametrem pustym lub null)
   */
   public String sortTableCSS(String textColor, String headTextColor, String normalBackground, String alternateBackground,
		  String headBackground, String sortedBackground, String sortedAlternateBackground, String sortedHeadBackground,
		  String font, String fontSize) throws IOException {
	  
	  return sortTableCSS(textColor, headTextColor, normalBackground, alternateBackground, headBackground, 
			  sortedBackground, sortedAlternateBackground, sortedHeadBackground, "#333399", "white", font, fontSize);
   }
   
   /**
   * Metoda zwraca kod styli sortowania
   */
   public String sortTableCSS(String textColor, String headTextColor, String normalBackground, String alternateBackground,
		  String headBackground, String sortedBackground, String sortedAlternateBackground, String sortedHeadBackground,
		  String highColor, String highTextColor, String font, String fontSize) throws IOException {
	  
	  InputStream in = run.class.getResourceAsStream("resources/css/sortTable.css");
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      StringBuffer strBuffer = new StringBuffer();

      String str;
      while ((str = br.readLine()) != null)
      {
         strBuffer.append(str).append("\n");
      }
      str = strBuffer.toString();
      br.close();

      str = str.replaceAll("\\{TEXTCOLOR\\}", textColor);
      str = str.replaceAll("\\{HEADTEXTCOLOR\\}", headTextColor);
      str = str.replaceAll("\\{NORMALBACK\\}", normalBackground);
      str = str.replaceAll("\\{ALTERNATEBACK\\}", alternateBackground);
      str = str.replaceAll("\\{HEADBACK\\}", headBackground);
      str = str.replaceAll("\\{SORTEDBACK\\}", sortedBackground);

      str = str.replaceAll("\\{ALTERNATESORTEDBACK\\}", sortedAlternateBackground);
      str = str.replaceAll("\\{SORTEDHEADBACK\\}", sortedHeadBackground);
      str = str.replaceAll("\\{FONTSIZE\\}", (fontSize != null ? fontSize : ""));
      str = str.replaceAll("\\{FONT\\}", (font != null ? font : ""));
      str = str.replaceAll("\\{HIGHCOLOR\\}", highColor);
      str = str.replaceAll("\\{HIGHTEXTCOLOR\\}", highTextColor);

      return str;
  }
   
   
   // sorttable
   
   public void sortTable(String id, String width, Boolean numbered,
      Object[] colDef, Object[] data)
   {
      LinkedList<Object[]> list = new LinkedList<Object[]>();
      for (Object aData : data) list.add((Object[]) aData);
      sortTable(id,width,numbered,colDef,list);
   }
   
   public void sortTable(String id, String width, Boolean numbered,
      Object[] colDef, Object[] data, Boolean highlighted)
   {
      LinkedList<Object[]> list = new LinkedList<Object[]>();
      for (Object aData : data) list.add((Object[]) aData);
      sortTable(id,width,numbered,colDef,list,highlighted);
   }
   
   public void sortTable(String id,String width,Boolean numbered,
      Object[] colDef,List data)
   {
      sortTable(id,width,numbered,colDef,data,Boolean.FALSE);
   }

   public void sortTable(String id, String width, Boolean numbered,
      Object[] colDef, List data,PalioCode elseCode)
      throws PalioException
   {
      if(data.isEmpty()) PalioCompiler.execute(elseCode.code);
      else this.sortTable(id,width,numbered,colDef,data,Boolean.FALSE);
   }
   
   public void sortTable(String id,String width,Boolean numbered,
      Object[] colDef,List data,Boolean highlighted)
   {
      // dla pewności
      getForm().getScript("sorttable.js"); 
      getForm().getScript("date.js"); 
      
      PrintWriter out = Instance.getCurrent().getWriter();
      
      out.write(sortTableHeader(id,width,numbered.booleanValue(),true,colDef,false));
      out.write("\n</tr></thead>");
      out.write("\n<tbody  class=\"sort\" id=\"");
      out.write(id);
      out.write("\">");
      Iterator it = data.iterator();
      
      boolean alternate=false;
      int lp=1; // nr porządkowy      
      while(it.hasNext()) {
         if(alternate) { 
            out.write("\n<tr class=\"alternateRow\">");
            alternate=false;
         } else { 
            out.write("\n<tr class=\"normalRow\">");
            alternate=true;
         };
         if(numbered) {
            out.write("\n<td class=\"sort numeric\">");
            out.write(String.valueOf(lp));
            out.write("</td>");      
            lp++;
         };
         Object[] dataRow = (Object[]) it.next();
         for (int i = 1; i < dataRow.length; i++) {   
            Object[] row = (Object[]) colDef[i - 1];
            out.write("\n<td class=\"sort");
            if (((String) row[5]).charAt(0) != 'T') out.write(" numeric");
            out.write("\">");
            if(row[3]!=null) {
               String link;
               if(row.length>=7) {
                  String idName="_RowID";
                  int indexID=0;
                  if(row[6]!=null) idName=(String) row[6];
                  if(row.length==8 && row[7]!=null) indexID=((Long) row[7]).intValue();
                  String idValue=dataRow[indexID].toString();
                  int len=2+idName.length()+idValue.length();
                  if(row[4]!=null) len+=((String)row[4]).length();
                  StringBuilder addParams=new StringBuilder(len)
                     .append('&').append(idName).append('=').append(idValue);
                  if(row[4]!=null) addParams.append(row[4]);
                  link=Page.pageURL(row[3],Palio.getParam("_RowID"),addParams.toString()); 
               } else link=Page.pageURL(row[3],dataRow[0],(String)row[4]);
               if(highlighted) {
                 out.write("<a href=\"\" onclick=\"return highlight(event,'");
                 out.write(link);
                 out.write("')\">");
               } else {
                 out.write("<a href=\""); out.write(link); out.write("\">");
               }
            }
            if (dataRow[i] == null) out.write("&nbsp;");
            else {
              switch (((String) row[5]).charAt(0)) {
                 case 'F': out.write(Palio.toString((BigDecimal) dataRow[i])); break;
                 case 'I': out.write(Palio.toString((Long) dataRow[i])); break;
                 case 'D': out.write(Palio.toString((Date) dataRow[i])); break;
                 case 'C': out.write(Palio.toCurrency((BigDecimal) dataRow[i])); break;
                 default : out.write(dataRow[i].toString());
              }
            }
            if(row[3]!=null) out.write("</a>");
            out.write("</td>");
         }
         out.write("\n</tr>");
      }  
      out.write("\n</tbody>");
      out.write("\n</table>");
   }
   
   public void sortTable(String id, String width, Boolean numbered,
      Object[] colDef, List data, Boolean highlighted, PalioCode elseCode)
      throws PalioException
   {
      if(data.isEmpty()) PalioCompiler.execute(elseCode.code);
      else this.sortTable(id,width,numbered,colDef,data,highlighted);
   }
   
   public void sortTable(String id, String width, Boolean numbered, Boolean colored, 
      Object[] colDef, PalioCode tableCode)
      throws PalioException
   {
      // dla pewności
      getForm().getScript("sorttable.js"); 
      getForm().getScript("date.js"); 
      
      PrintWriter out = Instance.getCurrent().getWriter();
      
      out.write(sortTableHeader(id,width,numbered.booleanValue(),colored.booleanValue(),colDef,true));
      out.write("\n</tr></thead>");
      out.write("\n<tbody class=\"sort\" id=\"");
      out.write(id);
      out.write("\">");
      
      PalioCompiler.execute(tableCode.code);  
      
      out.write("\n</tbody>");
      out.write("\n</table>");
      
   }
   
   private String sortTableHeader(String id,String width,boolean numbered,
      boolean colored,Object[] colDef,boolean shortV) 
   {
      StringBuffer str = new StringBuffer(4096);
 
      str.append("\n<table class=\"sort\" width=\"").append(width).append("\">");
      
      str.append("\n<thead class=\"sort\">\n<tr>");
      String mode;
      if(numbered) {
         mode="L";
         str.append("\n<th>");
         str.append(getModuleTranslation("Table.OrderNumberHeader"));
         str.append("</th>");
      } else mode="N";
      for(int i=0;i<colDef.length;i++) {
         Object[] row = (Object[]) colDef[i];
         str.append("\n<th>");
         if(((Boolean)row[1]).booleanValue()) {
            String dataFormat=Time.defaultFormat();
            str.append("<a href=\"\" onclick=\"this.blur();");
            str.append(" return sortTable('").append(id).append("',").append(numbered ? i + 1 : i);
            if(shortV) str.append(",'").append(mode).append("',").append(row[2]).append(",'").append(row[3]);
            else str.append(",'").append(mode).append("',").append(row[2]).append(",'").append(row[5]);
            str.append("','").append(dataFormat).append("',").append(colored).append(")\" title=\"").append(row[0]).append("\">");
            str.append("\n").append(row[0]);
            str.append("</a>");
         } else str.append("\n").append(row[0]);
         str.append("\n</th>");
      } 
      return str.toString();
   }
   
   // tabbedPane
   
   public String tabCSS(String width, String fontSize) throws IOException {
	   return tabCSS("#cccccc", "black", "#333333", "#999999", "black", "white", "black", null, fontSize, width);
   }
   
   public String tabCSS(String bgColor, String textColor, String borderColor, String dBgColor, String dTextColor, 
		   String aBgColor, String aTextColor, String bodyBgColor, String fontSize, String width) throws IOException {
		   
	  InputStream in = run.class.getResourceAsStream("resources/css/tabbedPane.css");
      BufferedReader br = new BufferedReader(new InputStreamReader(in));
      StringBuffer strBuffer = new StringBuffer();
      
      String str;
      while ((str = br.readLine()) != null)
      {
         strBuffer.append(str).append("\n");
      }
      str = strBuffer.toString();
      br.close();
      
      str = str.replaceAll("\\{BGCOLOR\\}", bgColor);
      str = str.replaceAll("\\{TEXTCOLOR\\}", textColor);
      str = str.replaceAll("\\{BORDERCOLOR\\}", borderColor);
      str = str.replaceAll("\\{DBGCOLOR\\}", dBgColor);
      str = str.replaceAll("\\{DTEXTCOLOR\\}", dTextColor);
      str = str.replaceAll("\\{ABGCOLOR\\}", aBgColor);
      str = str.replaceAll("\\{ATEXTCOLOR\\}", aTextColor);
      str = str.replaceAll("\\{WIDTH\\}", width);
      str = str.replaceAll("\\{FONTSIZE\\}", fontSize);
      if (bodyBgColor != null) {
    	  str = str.replaceAll("\\{BODYBGCOLOR\\}", "background-color: " + bodyBgColor + ";");
      } else {
    	  str = str.replaceAll("\\{BODYBGCOLOR\\}", "");
      }

      return str;
  }
   

   public @Deprecated void createTabs(Long current,PalioCode code)
      throws PalioException
   {
      getForm().makeTabs(current.intValue(),code);
   }
   
   public void createTabs(String currentLabel,PalioCode code)
      throws PalioException
   {
      getForm().makeTabs(currentLabel,code);
   }
   
   public void addTab(String label,String link,Boolean active)
   {
      getForm().addTab(label,link,active);
   }
   
   public void createTabBody(@PalioParam(language=PalioParamLanguage.HTML)
         PalioCode code)
      throws PalioException
   {
      PrintWriter out = Instance.getCurrent().getWriter();
      out.write("<div class=\"page-content\">\n");
      PalioCompiler.execute(code.code);
      out.write("\n</div>"); 
   }
   
   // obsługa formularzy
   
   /**
   * Metoda otwiera formularz i rejestruje akcję na zakończenie strony.
   */
   public void createForm(String formName,String formID, String URL,
         String defaultInputClass,String defaultButtonClass,
         @PalioParam(language=PalioParamLanguage.HTML)PalioCode formCode,
         @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)PalioCode validationCode)
      throws IOException, PalioException
   {
      getForm().createForm(formName,formID,URL,defaultInputClass,defaultButtonClass,
         null,formCode,validationCode,null,false,false,true);
   }
   
   /**
   * Metoda otwiera formularz i rejestruje akcję na zakończenie strony.
   */
   public void createForm(String formName,String formID,String URL,
      String defaultInputClass,String defaultButtonClass,
      @PalioParam(language=PalioParamLanguage.HTML)String additionalCode,
      @PalioParam(language=PalioParamLanguage.HTML)PalioCode formCode,
      @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)PalioCode validationCode,
      @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)PalioCode postValidationCode)
      throws IOException, PalioException
   {
      getForm().createForm(formName,formID,URL,defaultInputClass,defaultButtonClass,
         additionalCode,formCode,validationCode,postValidationCode,false,false,true);
   }
      
   /**
   * Metoda otwiera formularz z "formenctype" i rejestruje akcję na zakończenie strony.
   * Treść formularza trzeba wykonać od razu.
   */
   public void createUploadForm(String formName,String formID,String URL,
         String defaultInputClass,String defaultButtonClass,
         @PalioParam(language=PalioParamLanguage.HTML)PalioCode formCode,
         @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)PalioCode validationCode)
      throws IOException, PalioException
   {
      getForm().createForm(formName,formID,URL,defaultInputClass,defaultButtonClass,
         null,formCode,validationCode,null,false,true,false);
   }
   
   /**
   * Metoda "otwiera" formularz wyszukiwania i rejestruje akcję na zakończenie strony.
   * Treść formularza trzeba wykonać od razu. Formularz wyszukiwania może nie posiadać
   * żadnych wymaganych pól oraz wymuszać uwzględnienie warunków wybranych jako "not_null".
   */
   public void createSearchForm(String formName,String formID,String URL,
      String defaultInputClass,String defaultButtonClass,
      @PalioParam(language=PalioParamLanguage.HTML)PalioCode formCode,
      @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)PalioCode validationCode)
      throws IOException, PalioException
   {
      getForm().createForm(formName,formID,URL,defaultInputClass,defaultButtonClass,
         null,formCode,validationCode,null,true,false,true);
   }
   
   /**
   * Metoda "otwiera" formularz wyszukiwania i rejestruje akcję na zakończenie strony.
   * Treść formularza trzeba wykonać od razu. Parametr allowEmpty ma wartość <code>true</code>
   * jeżeli wysłanie formularza bez żadnych kryteriów ma być możliwe.
   */
   public void createSearchForm(String formName,String formID,String URL,
         String defaultInputClass,String defaultButtonClass,
         @PalioParam(language=PalioParamLanguage.HTML)PalioCode formCode,
         @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)PalioCode validationCode,
         Boolean allowEmpty)
      throws IOException, PalioException
   {
      getForm().createForm(formName,formID,URL,defaultInputClass,defaultButtonClass,
         null,formCode,validationCode,null,true,false,allowEmpty);
   }
   
   /**
   * Metoda umieszcza w formularzu pole ze zdeklarowanym typem danych wejściowych
   * (tzn. "enctype="multipart-formdata"") zgodnym z wymaganiami protokołu.
   */
   public void uploadField()
      throws IOException, PalioException
   {
      getForm().uploadField("File",null,null,null,false,null,null,null,null);
   }

   /**
   * Metoda umieszcza w formularzu pole ze zdeklarowanym typem danych wejściowych
   * (tzn. "enctype="multipart-formdata"") zgodnym z wymaganiami protokołu.
   */
   public void uploadField(Boolean notNull,String label)
      throws IOException, PalioException
   {
      getForm().uploadField("File",null,null,null,(notNull!=null && notNull.booleanValue()),
         null,null,(label!=null ? label : "File"),null);
   }
   
   /**
   * Metoda umieszcza w formularzu pole ze zdeklarowanym typem danych wejściowych
   * (tzn. "enctype="multipart-formdata"") zgodnym z wymaganiami protokołu.
   */
   public void uploadField(String name,Boolean notNull,String label)
      throws IOException, PalioException
   {
      if(name==null) throw(new NullPointerException("name"));
      getForm().uploadField(name,null,null,null,(notNull!=null && notNull.booleanValue()),
         null,null,(label!=null ? label : "File"),null);
   }

   
   /**
   * Metoda umieszcza w formularzu pole ze zdeklarowanym typem danych wejściowych
   * (tzn. "enctype="multipart-formdata"") zgodnym z wymaganiami protokołu.
   */
   public void uploadField(String name,Boolean notNull,String label,Long size)
      throws IOException, PalioException
   {
      if(name==null) throw(new NullPointerException("name"));
      getForm().uploadField(name,null,null,null,notNull!=null && notNull.booleanValue(),
         null,null,(label!=null ? label : "File"),(size!=null ? "size=\"" + size + "\"" : null));
   }   
   
    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value)
      throws IOException, PalioException
   {
      getForm().textField(name,value,null,null,false,null,null,null,null,null,null,null);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Long maxLength)
      throws IOException, PalioException
   {
      getForm().textField(name,value,null,null,false,null,null,null,maxLength,null,null,null);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Long maxLength,Boolean notNull,String label)
      throws IOException, PalioException
   {
      getForm().textField(name,value,null,null,notNull,null,null,label,maxLength,null,null,null);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Boolean notNull,String label)
      throws IOException, PalioException
   {
      getForm().textField(name,value,null,null,notNull,null,null,label,null,null,null,null);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Long maxLength,Boolean notNull,String label,String regexp)
      throws IOException, PalioException
   {
      getForm().textField(name,value,null,null,notNull,null,null,label,maxLength,regexp,null,null);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Long maxLength,Boolean notNull,String label,String regexp,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().textField(name,value,null,null,notNull,null,null,label,maxLength,regexp,additionalCode,null);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Long maxLength,Boolean notNull,String label,String regexp,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode,
         @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)PalioCode validationCode)
      throws IOException, PalioException
   {
      getForm().textField(name,value,null,null,notNull,null,null,label,maxLength,regexp,additionalCode,validationCode);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void emailField(String name,String value,Long maxLength,Boolean notNull,String label)
         throws IOException, PalioException
   {
      String regexp = "/^[\\w-_\\.]+@([\\w-_]+\\.)+[\\w-_]{2,4}$/";
      getForm().textField(name, value, null, null, notNull, null, null, label, maxLength, regexp, null, null);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void postCodeField(String name,String value,Boolean notNull,String label)
         throws IOException, PalioException
   {
      String regexp = "/^[0-9]{2}-[0-9]{3}$/";
      getForm().textField(name, value, null, null, notNull, null, null, label, 6L, regexp, null, null);
   }
   
    /**
    * Metoda umieszcza w formularzu parametr typu <i>PESEL</i>.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void peselField(String name,String value,Boolean notNull,String label,String id,String cssClass,String onBlur,String onFocus,String additionalCode)
      throws IOException, PalioException
   {
      getForm().peselField(name, value, id, cssClass, notNull, onBlur, onFocus, label, additionalCode);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Map params)
      throws IOException, PalioException
   {
      Long maxLength      = (Long)   params.get("max_length");
      Boolean notNull     = (Boolean)params.get("not_null");
      String label        = (String) params.get("label");
      String regexp       = (String) params.get("regexp");
      String id           = (String) params.get("id");
      String cssClass     = (String) params.get("css_class");
      String onBlur       = (String) params.get("on_blur");
      String onFocus      = (String) params.get("on_focus");
      String additionalCode = (String) params.get("additional_code");
      PalioCode validationCode = (PalioCode) params.get("validation_code");
      getForm().textField(name,value,id,cssClass,notNull,onBlur,onFocus,label,maxLength,regexp,additionalCode,validationCode);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Long maxLength,Boolean notNull,String label,String regexp,
         String id,String cssClass,
         String onBlur,String onFocus,@PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().textField(name,value,id,cssClass,notNull,onBlur,onFocus,label,maxLength,regexp,additionalCode,null);
   }

    /**
    * Metoda umieszcza w formularzu standardowe <i>pole tekstowe</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void textField(String name,String value,Long maxLength,Boolean notNull,String label,String regexp,
         String id,String cssClass,String onBlur,String onFocus,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode,PalioCode validationCode)
      throws IOException, PalioException
   {
      getForm().textField(name,value,id,cssClass,notNull,onBlur,onFocus,label,maxLength,regexp,additionalCode,validationCode);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole logowania</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void loginField(String value,Long maxLength,String label)
      throws IOException, PalioException
   {
      getForm().passwordField("_UserName",value,null,null,label,maxLength,false,null,false);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole logowania</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void loginField(String value,Long maxLength,String label,Boolean autocomplete)
      throws IOException, PalioException
   {
      getForm().passwordField("_UserName",value,null,null,label,maxLength,false,null,autocomplete);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole logowania</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void loginField(String value,Long maxLength,String label,String id,String cssClass,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().passwordField("_UserName",value,id,cssClass,label,maxLength,false,additionalCode,false);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole logowania</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void loginField(String value,Long maxLength,String label,String id,String cssClass,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode,Boolean autocomplete)
      throws IOException, PalioException
   {
      getForm().passwordField("_UserName",value,id,cssClass,label,maxLength,false,additionalCode,autocomplete);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole hasła</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void passwordField(Long maxLength,String label)
      throws IOException, PalioException
   {
      getForm().passwordField("_Password",null,null,null,label,maxLength,true,null,false);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole hasła</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void passwordField(Long maxLength,String label,Boolean autocomplete)
      throws IOException, PalioException
   {
      getForm().passwordField("_Password",null,null,null,label,maxLength,true,null,autocomplete);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole hasła</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void passwordField(Long maxLength,String label,String name)
      throws IOException, PalioException
   {
      getForm().passwordField(name,null,null,null,label,maxLength,true,null,false);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole hasła</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void passwordField(Long maxLength,String label,String name,Boolean autocomplete)
      throws IOException, PalioException
   {
      getForm().passwordField(name,null,null,null,label,maxLength,true,null,autocomplete);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole hasła</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void passwordField(Long maxLength,String label,String id,String cssClass,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().passwordField("_Password",null,id,cssClass,label,maxLength,true,additionalCode,false);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole hasła</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void passwordField(Long maxLength,String label,String id,String cssClass,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode,Boolean autocomplete)
      throws IOException, PalioException
   {
      getForm().passwordField("_Password",null,id,cssClass,label,maxLength,true,additionalCode,autocomplete);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dateField(String name,Date value, String label)
         throws IOException, PalioException
   {
      getForm().dateField(name,value,null,null,null,null,false,null,null,label,instance.getStringDateFormat(),null); 
   }

    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dateField(String name,Date value,Boolean notNull, String label)
         throws IOException, PalioException
   {
      getForm().dateField(name,value,null,null,null,null,notNull,null,null,label,instance.getStringDateFormat(),null); 
   }

    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dateField(String name,Date value,Boolean notNull, String label,Date after,Date before)
         throws IOException, PalioException
   {
      getForm().dateField(name,value,after,before,null,null,notNull,null,null,label,instance.getStringDateFormat(),null); 
   }

    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionymi parametrami.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dateField(String name,Date value,Boolean notNull, String label,Date after,Date before,String dateFormat,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
         throws IOException, PalioException
   {
      getForm().dateField(name,value,after,before,null,null,notNull,null,null,label,dateFormat,additionalCode);
   }
   
    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionym kalendarzem.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void calendarField(String name,Date value, String label)
         throws IOException, PalioException
   {
      getForm().calendarField(name,value,null,null,null,null,false,null,null,label,instance.getStringDateFormat(),null); 
   }

    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionym kalendarzem.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void calendarField(String name,Date value,Boolean notNull, String label)
         throws IOException, PalioException
   {
      getForm().calendarField(name,value,null,null,null,null,notNull,null,null,label,instance.getStringDateFormat(),null); 
   }

    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionym kalendarzem.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void calendarField(String name,Date value,Boolean notNull, String label,Date after,Date before)
         throws IOException, PalioException
   {
      getForm().calendarField(name,value,after,before,null,null,notNull,null,null,label,instance.getStringDateFormat(),null); 
   }

    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionym kalendarzem.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void calendarField(String name,Date value,Boolean notNull, String label,Date after,Date before,String dateFormat,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
         throws IOException, PalioException
   {
      getForm().calendarField(name,value,after,before,null,null,notNull,null,null,label,dateFormat,additionalCode);
   }
   
    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionym kalendarzem.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void calendarField(String name,Date value,Map params)
      throws IOException, PalioException
   {
      Boolean notNull        = (Boolean)params.get("not_null");
      String  label          = (String) params.get("label");
      Date    after          = (Date)   params.get("after");
      Date    before         = (Date)   params.get("before");
      String dateFormat      = (params.get("date_format") != null ? (String) params.get("date_format") : instance.getStringDateFormat());
      String id              = (String) params.get("id");
      String cssClass        = (String) params.get("css_class");
      String onBlur          = (String) params.get("on_blur");
      String onFocus         = (String) params.get("on_focus");
      String additionalCode  = (String) params.get("additional_code");
      getForm().calendarField(name,value,after,before,id,cssClass,notNull,onBlur,onFocus,label,dateFormat,additionalCode);
   }

    /**
    * Metoda umieszcza w formularzu <i>pole daty</i> ze wstępnie ustawionym kalendarzem.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Formatowanie wartości określone jest przez ustawienia
    * lokalne bieżącej instancji. W treści wynikowej imiona atrybutów są odpowiednio zmodyfikowane 
    * na podstawie wartości podanych w opcjonalnym parametrze <code>name</code>.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void calendarField(String name,Date value,Boolean notNull,String label,Date after,Date before,String dateFormat,
         String id,String cssClass,String onBlur,String onFocus,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().calendarField(name,value,after,before,id,cssClass,notNull,onBlur,onFocus,label,dateFormat,additionalCode);
   }
      
    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dropList(String name,Object value,Collection options)
         throws IOException, PalioException
   {
      getForm().dropList(name,value,null,null,false,null,null,options,null);
   }

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dropList(String name,Object value,Collection options,Boolean notNull, String label)
         throws IOException, PalioException
   {
      getForm().dropList(name,value,null,null,notNull.booleanValue(),null,label,options,null);
   }

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dropList(String name,Object value,Collection options,Boolean notNull, String label,
         String id,String cssClass,String onChange,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
         throws IOException, PalioException
   {
      getForm().dropList(name,value,id,cssClass,notNull.booleanValue(),onChange,label,options,additionalCode);
   }
   
   /**
   * Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
   * para argumentów używana jest para wartości danych i tekstu elementu.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
  public void dropList(String name,Object value,Object[] options)
        throws IOException, PalioException
  {
     getForm().dropList(name,value,null,null,false,null,null,options,null);
  }

	/**
	* Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
	* para argumentów używana jest para wartości danych i tekstu elementu.
	* Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
	* z największą możliwą liczbą argumentów.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	*/
	public void dropList(String name,Object value,Object[] options,Boolean notNull, String label)
	      throws IOException, PalioException
	{
	   getForm().dropList(name,value,null,null,notNull.booleanValue(),null,label,options,null);
	}
	
	/**
	* Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
	* para argumentów używana jest para wartości danych i tekstu elementu.
	* Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
	* z największą możliwą liczbą argumentów.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	*/
	public void dropList(String name,Object value,Object[] options,Boolean notNull, String label,
	      String id,String cssClass,String onChange,
	      @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
	      throws IOException, PalioException
	{
	  getForm().dropList(name,value,id,cssClass,notNull.booleanValue(),onChange,label,options,additionalCode);
	}

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dropList(String name,Object value,Collection options,String firstObjectName,Object firstObjectValue)
         throws IOException, PalioException
   {
      getForm().dropList(name,value,null,null,false,null,null,options,null,firstObjectName,firstObjectValue);
   }

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dropList(String name,Object value,Collection options,Boolean notNull,String label,
         String firstObjectName,Object firstObjectValue)
         throws IOException, PalioException
   {
      getForm().dropList(name,value,null,null,notNull.booleanValue(),null,label,options,null,firstObjectName,firstObjectValue);
   }

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dropList(String name,Object value,Collection options,Map params)
         throws IOException, PalioException
   {
      Boolean notNull             = (Boolean)params.get("not_null");
      String  label               = (String) params.get("label");
      String  id                  = (String) params.get("id");
      String  cssClass            = (String) params.get("css_class");
      String  onChange            = (String) params.get("on_change");
      String  additionalCode      = (String) params.get("additional_code");
      String  firstObjectName     = (String) params.get("first_object_name");
      Object  firstObjectValue    = params.get("first_object_value");
      getForm().dropList(name,value,id,cssClass,(notNull!=null && notNull.booleanValue()),onChange,label,options,additionalCode,
         firstObjectName,firstObjectValue);
   }

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void dropList(String name,Object value,Collection options,Boolean notNull, String label,
         String id,String cssClass,String onChange,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode,
         String firstObjectName,Object firstObjectValue)
         throws IOException, PalioException
   {
      getForm().dropList(name,value,id,cssClass,notNull.booleanValue(),onChange,label,options,additionalCode,
         firstObjectName,firstObjectValue);
   }

	/**
	* Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
	* para argumentów używana jest para wartości danych i tekstu elementu.
	* Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
	* z największą możliwą liczbą argumentów.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	*/
	public void dropList(String name,Object value,Object[] options,String firstObjectName,Object firstObjectValue)
	      throws IOException, PalioException
	{
	   getForm().dropList(name,value,null,null,false,null,null,options,null,firstObjectName,firstObjectValue);
	}

	/**
	* Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
	* para argumentów używana jest para wartości danych i tekstu elementu.
	* Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
	* z największą możliwą liczbą argumentów.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	*/
	public void dropList(String name,Object value,Object[] options,Boolean notNull,String label,
	      String firstObjectName,Object firstObjectValue)
	      throws IOException, PalioException
	{
	   getForm().dropList(name,value,null,null,notNull.booleanValue(),null,label,options,null,firstObjectName,firstObjectValue);
	}

	/**
	* Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
	* para argumentów używana jest para wartości danych i tekstu elementu.
	* Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
	* z największą możliwą liczbą argumentów.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	*/
	public void dropList(String name,Object value,Object[] options,Map params)
	      throws IOException, PalioException
	{
	   Boolean notNull             = (Boolean)params.get("not_null");
	   String  label               = (String) params.get("label");
	   String  id                  = (String) params.get("id");
	   String  cssClass            = (String) params.get("css_class");
	   String  onChange            = (String) params.get("on_change");
	   String  additionalCode      = (String) params.get("additional_code");
	   String  firstObjectName     = (String) params.get("first_object_name");
	   Object  firstObjectValue    = params.get("first_object_value");
	   getForm().dropList(name,value,id,cssClass,(notNull!=null && notNull.booleanValue()),onChange,label,options,additionalCode,
	      firstObjectName,firstObjectValue);
	}

	/**
	* Metoda dodaje do formularza zestaw elementów typu <i>lista wyboru</i>. Jako pierwsza
	* para argumentów używana jest para wartości danych i tekstu elementu.
	* Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
	* z największą możliwą liczbą argumentów.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	*/
	public void dropList(String name,Object value,Object[] options,Boolean notNull, String label,
	      String id,String cssClass,String onChange,
	      @PalioParam(language=PalioParamLanguage.HTML)String additionalCode,
	      String firstObjectName,Object firstObjectValue)
	      throws IOException, PalioException
	{
	   getForm().dropList(name,value,id,cssClass,notNull.booleanValue(),onChange,label,options,additionalCode,
	      firstObjectName,firstObjectValue);
	}


    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wielokrotnego wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void multipleDropList(String name,Object[] selected,Collection options,Long rows)
      throws IOException, PalioException
   {
      if(rows==null) rows=5L;
      getForm().multipleDropList(name,selected,rows,null,null,false,null,null,options,null);
   }

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wielokrotnego wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void multipleDropList(String name,Object[] selected,Collection options,Long rows,Boolean notNull,String label)
      throws IOException, PalioException
   {
      if(rows==null) rows=5L;
      getForm().multipleDropList(name,selected,rows,null,null,notNull.booleanValue(),null,label,options,null);
   }

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wielokrotnego wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void multipleDropList(String name,Object[] selected,Collection options,Long rows,Boolean notNull,String label,
         String id,String cssClass,String onChange,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
         throws IOException, PalioException
   {
      if(rows==null) rows=5L;
      getForm().multipleDropList(name,selected,rows,id,cssClass,notNull.booleanValue(),onChange,label,options,additionalCode);
   }
   
   /**
   * Metoda dodaje do formularza zestaw elementów typu <i>lista wielokrotnego wyboru</i>. Jako pierwsza
   * para argumentów używana jest para wartości danych i tekstu elementu.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
  public void dropList(String name,Object[] selected,Object[] options,Long rows)
     throws IOException, PalioException
  {
     if(rows==null) rows=5L;
     getForm().multipleDropList(name,selected,rows,null,null,false,null,null,options,null);
  }

   /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wielokrotnego wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void multipleDropList(String name,Object[] selected,Object[] options,Long rows,Boolean notNull,String label)
      throws IOException, PalioException
   {
      if(rows==null) rows=5L;
      getForm().multipleDropList(name,selected,rows,null,null,notNull.booleanValue(),null,label,options,null);
   }

    /**
    * Metoda dodaje do formularza zestaw elementów typu <i>lista wielokrotnego wyboru</i>. Jako pierwsza
    * para argumentów używana jest para wartości danych i tekstu elementu.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void multipleDropList(String name,Object[] selected,Object[] options,Long rows,Boolean notNull,String label,
         String id,String cssClass,String onChange,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
         throws IOException, PalioException
   {
      if(rows==null) rows=5L;
      getForm().multipleDropList(name,selected,rows,id,cssClass,notNull.booleanValue(),onChange,label,options,additionalCode);
   } 
  
    /**
    * Metoda umieszcza w formularzu <i>opcję zaznaczającą</i>, tzn elementy formularza które mogą
    * przyjąć wartość "zaznaczony"/"odznaczony" (np. UserActive). Zaznaczone/niezaznaczone ustawiają 
    * parametr "name" jako odpowiednio ustawiony na "true"/"false".
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void checkBox(String name,Object value,Boolean checked)
         throws IOException, PalioException
   {
      getForm().CheckBox(name,value,null,checked,null);
   }
   
    /**
    * Metoda umieszcza w formularzu <i>opcję zaznaczającą</i>, tzn elementy formularza które mogą
    * przyjąć wartość "zaznaczony"/"odznaczony" (np. UserActive). Zaznaczone/niezaznaczone ustawiają 
    * parametr "name" jako odpowiednio ustawiony na "true"/"false".
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
    public void checkBox(String name,Object value,Boolean checked, String id,
          @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
          throws IOException, PalioException
    {
       getForm().CheckBox(name,value,id,checked,additionalCode);
    }

    /**
    * Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw <i>opcji zaznaczających</i>, 
    * tzn elementów formularza które mogą przyjąć wartość "zaznaczony"/"odznaczony" (np. UserClasses). 
    * Zaznaczone/niezaznaczone ustawiają parametr "name" jako odpowiednio ustawiony na "ID" elementu/null.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>. Przekazana kolekcja powinna być
    * kolekcją tablic w których pierwszym elementem jest wartość przekazywana a drugim (indeksem 1), etykieta.
    * @param selected wskazuje zaznaczone elementy (każdy należy umieścić także w options)
    * @param template "0" oznacza rozmieszczenie elementów w n-tablicowej obwódce w ilości 
    * np. "3" w poziomie.
    */
   public void checkBoxes(String name,Object[] selected,Collection options,String template)
      throws IOException, PalioException
   {
      getForm().CheckBoxes(name,selected,null,template,false,null,null,options,null);
   }
   
    /**
    * Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw <i>opcji zaznaczających</i>, 
    * tzn elementów formularza które mogą przyjąć wartość "zaznaczony"/"odznaczony" (np. UserClasses). 
    * Zaznaczone/niezaznaczone ustawiają parametr "name" jako odpowiednio ustawiony na "ID" elementu/null.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>. Przekazana kolekcja powinna być
    * kolekcją tablic w których pierwszym elementem jest wartość przekazywana a drugim (indeksem 1), etykieta.
    * @param selected wskazuje zaznaczone elementy (każdy należy umieścić także w options)
    * @param template "0" oznacza rozmieszczenie elementów w n-tablicowej obwódce w ilości 
    * np. "3" w poziomie.
    */
   public void checkBoxes(String name,Object[] selected,Collection options,String template,String id,
         @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)String onClick,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
         throws IOException, PalioException
   {
      getForm().CheckBoxes(name,selected,id,template,false,onClick,null,options,additionalCode);
   }
   
  /**
   * Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw <i>opcji zaznaczających</i>, 
   * tzn elementów formularza które mogą przyjąć wartość "zaznaczony"/"odznaczony" (np. UserClasses). 
   * Zaznaczone/niezaznaczone ustawiają parametr "name" jako odpowiednio ustawiony na "ID" elementu/null.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>. Przekazana kolekcja powinna być
   * kolekcją tablic w których pierwszym elementem jest wartość przekazywana a drugim (indeksem 1), etykieta.
   * @param selected wskazuje zaznaczone elementy (każdy należy umieścić także w options)
   * @param template "0" oznacza rozmieszczenie elementów w n-tablicowej obwódce w ilości 
   * np. "3" w poziomie.
   */
  public void checkBoxes(String name,Object[] selected,Object[] options,String template)
     throws IOException, PalioException
  {
     getForm().CheckBoxes(name,selected,null,template,false,null,null,options,null);
  }
  
   /**
   * Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw <i>opcji zaznaczających</i>, 
   * tzn elementów formularza które mogą przyjąć wartość "zaznaczony"/"odznaczony" (np. UserClasses). 
   * Zaznaczone/niezaznaczone ustawiają parametr "name" jako odpowiednio ustawiony na "ID" elementu/null.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>. Przekazana kolekcja powinna być
   * kolekcją tablic w których pierwszym elementem jest wartość przekazywana a drugim (indeksem 1), etykieta.
   * @param selected wskazuje zaznaczone elementy (każdy należy umieścić także w options)
   * @param template "0" oznacza rozmieszczenie elementów w n-tablicowej obwódce w ilości 
   * np. "3" w poziomie.
   */
  public void checkBoxes(String name,Object[] selected,Object[] options,String template,String id,
        @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)String onClick,
        @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
        throws IOException, PalioException
  {
     getForm().CheckBoxes(name,selected,id,template,false,onClick,null,options,additionalCode);
  }
  
   /**
   * Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw <i>opcji zaznaczających</i>, 
   * tzn elementów formularza które mogą przyjąć wartość "zaznaczony"/"odznaczony" (np. UserClasses). 
   * Zaznaczone/niezaznaczone ustawiają parametr "name" jako odpowiednio ustawiony na "ID" elementu/null.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>. Przekazana kolekcja powinna być
   * kolekcją tablic w których pierwszym elementem jest wartość przekazywana a drugim (indeksem 1), etykieta.
   * @param selected wskazuje zaznaczone elementy (każdy należy umieścić także w options)
   * @param template "0" oznacza rozmieszczenie elementów w n-tablicowej obwódce w ilości 
   * np. "3" w poziomie.
   */
  public void checkBoxes(String name,Object[] selected,Collection options,String template,Boolean notNull,String label)
     throws IOException, PalioException
  {
     getForm().CheckBoxes(name,selected,null,template,notNull.booleanValue(),null,label,options,null);
  }

	/**
	* Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw <i>opcji zaznaczających</i>, 
	* tzn elementów formularza które mogą przyjąć wartość "zaznaczony"/"odznaczony" (np. UserClasses). 
	* Zaznaczone/niezaznaczone ustawiają parametr "name" jako odpowiednio ustawiony na "ID" elementu/null.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>. Przekazana kolekcja powinna być
	* kolekcją tablic w których pierwszym elementem jest wartość przekazywana a drugim (indeksem 1), etykieta.
	* @param selected wskazuje zaznaczone elementy (każdy należy umieścić także w options)
	* @param template "0" oznacza rozmieszczenie elementów w n-tablicowej obwódce w ilości 
	* np. "3" w poziomie.
	*/
	public void checkBoxes(String name,Object[] selected,Collection options,String template,Boolean notNull,String label,
	      String id,
	      @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)String onClick,
	      @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
	      throws IOException, PalioException
	{
	   getForm().CheckBoxes(name,selected,id,template,notNull.booleanValue(),onClick,label,options,additionalCode);
	}
  
	/**
	* Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw <i>opcji zaznaczających</i>, 
	* tzn elementów formularza które mogą przyjąć wartość "zaznaczony"/"odznaczony" (np. UserClasses). 
	* Zaznaczone/niezaznaczone ustawiają parametr "name" jako odpowiednio ustawiony na "ID" elementu/null.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>. Przekazana kolekcja powinna być
	* kolekcją tablic w których pierwszym elementem jest wartość przekazywana a drugim (indeksem 1), etykieta.
	* @param selected wskazuje zaznaczone elementy (każdy należy umieścić także w options)
	* @param template "0" oznacza rozmieszczenie elementów w n-tablicowej obwódce w ilości 
	* np. "3" w poziomie.
	*/
	public void checkBoxes(String name,Object[] selected,Object[] options,String template,Boolean notNull,String label)
	   throws IOException, PalioException
	{
		getForm().CheckBoxes(name,selected,null,template,notNull.booleanValue(),null,label,options,null);
	}

	/**
	* Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw <i>opcji zaznaczających</i>, 
	* tzn elementów formularza które mogą przyjąć wartość "zaznaczony"/"odznaczony" (np. UserClasses). 
	* Zaznaczone/niezaznaczone ustawiają parametr "name" jako odpowiednio ustawiony na "ID" elementu/null.
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>. Przekazana kolekcja powinna być
	* kolekcją tablic w których pierwszym elementem jest wartość przekazywana a drugim (indeksem 1), etykieta.
	* @param selected wskazuje zaznaczone elementy (każdy należy umieścić także w options)
	* @param template "0" oznacza rozmieszczenie elementów w n-tablicowej obwódce w ilości 
	* np. "3" w poziomie.
	*/
	public void checkBoxes(String name,Object[] selected,Object[] options,String template,Boolean notNull,String label,
	      String id,
	      @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)String onClick,
	      @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
	      throws IOException, PalioException
	{
	   getForm().CheckBoxes(name,selected,id,template,notNull.booleanValue(),onClick,label,options,additionalCode);
	}
   
   /**
   * Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw 
   * <i>przycisków z listą wyboru</i>, tzn elementów formularza które mogą 
   * przyjąć wartość "zaznaczony" (np. UserClass). Zaznaczony ustawia 
   * parametr "name" jako "ID" elementu. 
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   * @param template "0" oznacza rozmieszczenie elementów w n-tablicowej 
   * obwódce w ilości np. "3" w poziomie.
   **/
   public void radioButtons(String name,Object value,Collection options,String template)
      throws IOException, PalioException
   {
      getForm().RadioButtons(name,value,null,template,false,null,null,options,null);
   }
   
   /**
   * Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw 
   * <i>przycisków z listą wyboru</i>, tzn elementów formularza które mogą 
   * przyjąć wartość "zaznaczony" (np. UserClass). Zaznaczony ustawia 
   * parametr "name" jako "ID" elementu. 
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   * @param template "0" oznacza rozmieszczenie elementów w n-tablicowej 
   * obwódce w ilości np. "3" w poziomie.
   **/
   public void radioButtons(String name,Object value,Collection options,String template,Boolean notNull,String label)
      throws IOException, PalioException
   {
      getForm().RadioButtons(name,value,null,template,notNull.booleanValue(),null,label,options,null);
   }
   
   /**
   * Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw 
   * <i>przycisków z listą wyboru</i>, tzn elementów formularza które mogą 
   * przyjąć wartość "zaznaczony" (np. UserClass). Zaznaczony ustawia 
   * parametr "name" jako "ID" elementu. 
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   * @param template "0" oznacza rozmieszczenie elementów w n-tablicowej 
   * obwódce w ilości np. "3" w poziomie.
   **/
   public void radioButtons(String name,Object value,Collection options,String template,Boolean notNull,String label,
         String id,
         @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)String onClick,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().RadioButtons(name,value,id,template,notNull.booleanValue(),onClick,label,options,additionalCode);
   }

	/**
	* Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw 
	* <i>przycisków z listą wyboru</i>, tzn elementów formularza które mogą 
	* przyjąć wartość "zaznaczony" (np. UserClass). Zaznaczony ustawia 
	* parametr "name" jako "ID" elementu. 
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	* @param template "0" oznacza rozmieszczenie elementów w n-tablicowej 
	* obwódce w ilości np. "3" w poziomie.
	**/
	public void radioButtons(String name,Object value,Object[] options,String template)
	   throws IOException, PalioException
	{
	   getForm().RadioButtons(name,value,null,template,false,null,null,options,null);
	}

	/**
	* Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw 
	* <i>przycisków z listą wyboru</i>, tzn elementów formularza które mogą 
	* przyjąć wartość "zaznaczony" (np. UserClass). Zaznaczony ustawia 
	* parametr "name" jako "ID" elementu. 
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	* @param template "0" oznacza rozmieszczenie elementów w n-tablicowej 
	* obwódce w ilości np. "3" w poziomie.
	**/
	public void radioButtons(String name,Object value,Object[] options,String template,Boolean notNull,String label)
	   throws IOException, PalioException
	{
	   getForm().RadioButtons(name,value,null,template,notNull.booleanValue(),null,label,options,null);
	}
		
	/**
	* Metoda umieszcza w formularzu, na podstawie podanej kolekcji, zestaw 
	* <i>przycisków z listą wyboru</i>, tzn elementów formularza które mogą 
	* przyjąć wartość "zaznaczony" (np. UserClass). Zaznaczony ustawia 
	* parametr "name" jako "ID" elementu. 
	* Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
	* @param template "0" oznacza rozmieszczenie elementów w n-tablicowej 
	* obwódce w ilości np. "3" w poziomie.
	**/
	public void radioButtons(String name,Object value,Object[] options,String template,Boolean notNull,String label,
	      String id,
	      @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)String onClick,
	      @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
	   throws IOException, PalioException
	{
	   getForm().RadioButtons(name,value,id,template,notNull.booleanValue(),onClick,label,options,additionalCode);
	}


   /**
   * Metoda umieszcza w formularzu obszar <i>pola tekstowego</i>.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void textArea(String name,String value)
      throws IOException, PalioException
   {
      getForm().textArea(name,value,null,null,false,null,null,8L,30L,null);
   }

   /**
   * Metoda umieszcza w formularzu obszar <i>pola tekstowego</i>.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void textArea(String name,String value,Long maxLength,Long rows,Long cols)
      throws IOException, PalioException
   {
      getForm().textArea(name,value,null,null,false,null,maxLength,rows,cols,null);
   }

   /**
   * Metoda umieszcza w formularzu obszar <i>pola tekstowego</i>.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void textArea(String name,String value,Long maxLength,Long rows,Long cols,
         String id,String cssClass,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().textArea(name,value,id,cssClass,false,null,maxLength,rows,cols,additionalCode);
   }

   /**
   * Metoda umieszcza w formularzu standardowe <i>pole numeryczne</i> ze wstępnie ustawionymi parametrami.
   * Formatowanie wartości określone jest przez ustawienia lokalne bieżącej instancji.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void numericField(String name,BigDecimal value, String label)
         throws IOException, PalioException
   {
     NumberFormat format = NumberFormat.getNumberInstance(instance.getLocale());
     getForm().numericField(name,value,null,null,false,null,null,label,null,format,null,null,null); 
   }

   /**
   * Metoda umieszcza w formularzu standardowy <i>przycisk wysyłający</i>.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void submitButton(String name,String value)
      throws IOException, PalioException
   {
      getForm().submitButton(name,value,null,null,null);
   }
   
	/**
	* Method inserts into the form an additional submit button - button transform 
	* into "dead button" after form submittion. Additional code - 
	* event onClick with command this.disabled=true;
	*
	*/
	public void submitButtonAutoHide(String name,String value)
	   throws IOException, PalioException
	{
	   getForm().submitButton(name,value,null,null,"onclick=\"this.disabled=true;\"");
	}


   /**
   * Metoda umieszcza w formularzu standardowy <i>przycisk wysyłający</i>.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void submitButton(String name,String value,String id,String cssClass,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().submitButton(name,value,id,cssClass,additionalCode);
   }

   /**
   * Metoda umieszcza w formularzu standardowy <i>przycisk procedury resetującej</i>.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void resetButton(String name,String value)
      throws IOException, PalioException
   {
      getForm().resetButton(name,value,null,null,null);
   }

   /**
   * Metoda umieszcza w formularzu standardowy <i>przycisk procedury resetującej</i>.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void resetButton(String name,String value,String id,String cssClass,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().resetButton(name,value,id,cssClass,additionalCode);
   }

   /**
   * Metoda umieszcza w formularzu <i>prosty przycisk akcji</i>.
   * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
   * z największą możliwą liczbą argumentów.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public void simpleButton(String name,String value,
         @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)String onClick)
      throws IOException, PalioException
   {
      getForm().simpleButton(name,value,null,null,onClick,null);
   }

    /**
    * Metoda umieszcza w formularzu <i>prosty przycisk akcji</i>.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów.
    * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
    */
   public void simpleButton(String name,String value,
         @PalioParam(language=PalioParamLanguage.JAVA_SCRIPT)String onClick,
         String id,String cssClass,
         @PalioParam(language=PalioParamLanguage.HTML)String additionalCode)
      throws IOException, PalioException
   {
      getForm().simpleButton(name,value,id,cssClass,onClick,additionalCode);
   }

    /**
    * Metoda zwraca datę na podstawie parametrów z rozdzielonymi elementami
    * na potrzeby <i>pola daty</i>.
    */
   public Date toDate(String fieldName)
   {
      StringBuffer buf=new StringBuffer(512);
      buf.append(Palio.getParam(fieldName+"_day")).append('-').append(Palio.getParam(fieldName+"_mon"))
         .append('-').append(Palio.getParam(fieldName+"_year"));
      return(Palio.toDate(buf.toString()));
   }

    /**
    * Metoda zwraca datę na podstawie parametrów z rozdzielonymi elementami
    * na potrzeby <i>pola daty</i>.
    */
   public Date toDate(String fieldName,String dateFormat)
   {
      StringBuffer buf=new StringBuffer(512);
      char temp=' ';
      CharacterIterator it=new StringCharacterIterator(dateFormat);
      char ch=it.first();
      while(ch!=CharacterIterator.DONE) {
         if(temp!=ch) {
            temp=ch;
            switch(temp) {
               case 'M':
                  buf.append(Palio.getParam(fieldName+"_mon"));
                  break;
               case 'y':
                  buf.append(Palio.getParam(fieldName+"_year"));
                  break;
               case 'd':
                  buf.append(Palio.getParam(fieldName+"_day"));
                  break;
               case 'h':
                  buf.append(Palio.getParam(fieldName+"_hour"));
                  break;
               case 'm':
                  buf.append(Palio.getParam(fieldName+"_minutes"));
                  break;
               case 's':
                  buf.append(Palio.getParam(fieldName+"_secs"));
                  break;
               case 'b':
                  break;
               default:
                  buf.append(temp);
                  break;
            }
         }
         ch=it.next();
      }
      return(Palio.toDate(buf.toString(),dateFormat));
   }

   // #########################################################################
   // obsługa drzew

    /**
    * Metoda umieszcza w treści wynikowej strony drzewo o zadanych parametrach.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Szczegółowy opis znajduje się w opracowaniu 
    * o module <i>html</i>.
    */
   public static void simpleTree(String paramName,List list,Object[] icons,Long iconWidth,PalioCode code)
      throws PalioException
   {
      simpleTree(paramName,list,null,icons,iconWidth,null,code);
   }

    /**
    * Metoda umieszcza w treści wynikowej strony drzewo o zadanych parametrach.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Szczegółowy opis znajduje się w opracowaniu 
    * o module <i>html</i>.
    */
   public static void simpleTree(String paramName,List list,Long firstElementID,Object[] icons,Long iconWidth,PalioCode code)
      throws PalioException
   {
      simpleTree(paramName,list,firstElementID,icons,iconWidth,null,code);
   }

    /**
    * Metoda umieszcza w treści wynikowej strony drzewo o zadanych parametrach.
    * Definicje metod o mniejszej liczbie argumentów przekazują wartości domyślne do metody wywoływanej 
    * z największą możliwą liczbą argumentów. Szczegółowy opis znajduje się w opracowaniu 
    * o module <i>html</i>. Jeżeli parametr <i>hasChildrenParamName</i> ma wartość <code>null</code> wówczas
    * informacja o istnieniu elementów podrzędnych nie jest ustawiana jako parametr.
    */
   public static void simpleTree(String paramName,List list,Long firstElementID,Object[] icons,
         Long iconWidth,String hasChildrenParamName,PalioCode code)
      throws PalioException
   {
      if(list==null || list.size()==0) return;

      LinkedList data=new LinkedList(list);
      Object[] firstElement;
      PrintWriter out=Instance.getCurrent().getWriter();
      
      if(icons==null) icons=simpleTreeDefaultIcons();
      if(iconWidth==null) iconWidth=22L;

      out.print("<table width=\"100%\" border=0 cellspacing=0 cellpadding=0>");
      if(firstElementID!=null) {
         firstElement=treeFindElement(data,firstElementID);
         if(firstElement!=null)
            treePrintRows(paramName,data,firstElement,new LinkedList(),out,icons,iconWidth,code,hasChildrenParamName);
      } else {
         treePrintRows(paramName,data,null,new LinkedList(),out,icons,iconWidth,code,hasChildrenParamName);
      }
      out.print("</table>");
   }

   @PalioMethod(predictable = true)
   public static Object[] simpleTreeDefaultIcons()
    {
       return(new Object[]{
          Page.resourceURL("smedia/tree-beam.gif","image/gif"),
          Page.resourceURL("smedia/tree-corner.gif","image/gif"),
          Page.resourceURL("smedia/tree-expand.gif","image/gif"),
          Page.resourceURL("smedia/tree-empty.gif","image/gif")
       });
    }
    
   private static Object[] treeFindElement(LinkedList elements,Object elementID)
   {
      if(elementID==null || elements==null) return(null);
      Iterator it=elements.iterator();
      Object[] e;
      while(it.hasNext()) {
         e=(Object[])it.next();
         if(elementID.equals(e[0])) return(e);
      }
      return(null);
   }
   
   private static void treePrintRows(String paramName,LinkedList data,
         Object[] parent,LinkedList depth,PrintWriter out,Object[] icons,Long iconWidth,
         PalioCode code,String hasChildrenParamName)
      throws PalioException
   {
      Iterator children=treeGetChildren(data,(parent!=null ? parent[0] : null)).iterator();
      if(parent!=null) {
         out.print("<tr><td><table width=\"100%\" border=0 cellspacing=0 cellpadding=0><tr>");
         treePutIcons(out,depth,icons,iconWidth);
         out.print("<td>");
         Current current=Instance.getCurrent();
         current.setUniversalParam(paramName,parent);
         if (hasChildrenParamName != null)
         {
         	current.setUniversalParam(hasChildrenParamName,(children.hasNext() ? Boolean.TRUE : Boolean.FALSE));
         }
         PalioCompiler.execute(code.code);
         out.print("</td>");
         out.print("</tr></table></td></tr>");
      }
      while(children.hasNext()) {
         Object[] child=(Object[])children.next();
         depth.add((children.hasNext() ? Boolean.TRUE : Boolean.FALSE));
         treePrintRows(paramName,data,child,depth,out,icons,iconWidth,code,hasChildrenParamName);
         depth.removeLast();
      }
   }
   
   private static void treePutIcons(PrintWriter out,LinkedList depth,Object[] icons,Long iconWidth)
   {
      Iterator i=depth.iterator();
      Boolean b;
      while(i.hasNext()) {
         b=(Boolean)i.next();
         out.write("<td width=" + iconWidth.toString() +
                   "><table border=0 cellspacing=0 cellpadding=0><tr><td>");
         out.write("<img border=0 hspace=0 vspace=0 src=\"");
         if(i.hasNext()) out.write((b.booleanValue() ? (String) icons[0] : (String) icons[3]));
         else out.write((b.booleanValue() ? (String) icons[2] : (String) icons[1]));
         out.write("\">");
         out.write("</td></tr></table></td>");
      }
   }
   
   private static LinkedList treeGetChildren(LinkedList list,Object parentId)
   {
      LinkedList newList=new LinkedList();
      Iterator i=list.iterator();
      Object[] row;
      while(i.hasNext()) {
         row=(Object[])i.next();
         if(
            (parentId==null && row[1]==null) ||
            (parentId!=null && parentId.equals(row[1])) ) { 
            newList.add(row);
            i.remove();
         }
      }
      return(newList);
   }

   /**
   * Metoda wykonuje zadany kod dla każdego elementu drzewa o zadanych parametrach.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public static void freeTree(LinkedList data,Object rootId,Boolean displayRoot,Object[] icons,
      String codeParamName,PalioCode code)
      throws PalioException
   {
      if(data==null || data.size()==0) return;
      
      data=new LinkedList(data);
      Object[] userData=new Object[4];
      Instance.getCurrent().setUniversalParam(codeParamName,userData);
      LinkedList elements;
      
      if(rootId!=null && displayRoot.booleanValue()) {
         elements=new LinkedList();
         elements.add(treeFindElement(data,rootId));
      } else elements=treeGetChildren(data,rootId);
      userData[1]=new LinkedList();
      freeTreeRows(userData,data,elements,icons,code);
   }
   
   private static void freeTreeRows(Object[] userData,LinkedList data,LinkedList elements,
         Object[] icons,PalioCode code)
      throws PalioException
   {
      Iterator i=elements.iterator();
      Object[] row;
      LinkedList children,currIcons=(LinkedList)userData[1];
      while(i.hasNext()) {
         row=(Object[])i.next();
         userData[0]=row;
         children=treeGetChildren(data,row[0]);
         userData[3]=(children.isEmpty() ? Boolean.FALSE : Boolean.TRUE);
         currIcons.add(i.hasNext() ? icons[2] : icons[1]);
         userData[2]=new Long(currIcons.size());
         PalioCompiler.execute(code.code);
         currIcons.removeLast();
         if(((Boolean)userData[3]).booleanValue()) {
            currIcons.add(i.hasNext() ? icons[0] : icons[3]);
            freeTreeRows(userData,data,children,icons,code);
            currIcons.removeLast();
         }
      }
   }

   // #########################################################################
   // tekstowe drzewa

   private static Object[] simpleTextTreeStrings=new Object[] {
      "|&nbsp;","'-","|-","&nbsp;&nbsp;"
   };
   
    /**
    * Metoda zwraca tekstową listę rozgałęziającą z wszystkimi danymi.
    * W linii wynikowej umieszczany jest kolejno ID, nazwa elementu oraz
    * ID elementu nadrzędnego.
    */
   public final LinkedList simpleTextTree(Collection data)
   {
      return(simpleTextTree(data,null,null,Boolean.TRUE,simpleTextTreeStrings));
   }
   
    /**
    * Metoda zwraca tekstową listę rozgałęziającą z wszystkimi danymi.
    * W linii wynikowej umieszczany jest kolejno ID, nazwa elementu oraz
    * ID elementu nadrzędnego.
    */
   public final LinkedList simpleTextTree(Collection data,Object rootId,Boolean displayRoot)
   {
      return(simpleTextTree(data,rootId,null,displayRoot,simpleTextTreeStrings));
   }
   
    /**
    * Metoda zwraca tekstową listę rozgałęziającą z wszystkimi danymi.
    * W linii wynikowej umieszczany jest kolejno ID, nazwa elementu oraz
    * ID elementu nadrzędnego.
    */
   public final LinkedList simpleTextTree(Collection data,Object[] strings)
   {
      return(simpleTextTree(data,null,null,Boolean.TRUE,strings));
   }
   
    /**
    * Metoda zwraca tekstową listę rozgałęziającą z wszystkimi danymi.
    * W linii wynikowej umieszczany jest kolejno ID, nazwa elementu oraz
    * ID elementu nadrzędnego.
    */
   public final LinkedList simpleTextTree(Collection data,Object rootId,Boolean displayRoot,Object[] strings)
   {
      return(simpleTextTree(data,rootId,null,displayRoot,strings));
   }
   
    /**
    * Metoda zwraca tekstową listę rozgałęziającą z wszystkimi danymi.
    * W linii wynikowej umieszczany jest kolejno ID, nazwa elementu oraz
    * ID elementu nadrzędnego.
    */
   public final LinkedList simpleTextTree(Collection data,Object rootId,Object notToDisplayId,Boolean displayRoot,Object[] strings)
   {
      if(data==null) return(null);
      LinkedList output=new LinkedList();
      if(data.size()==0) return(output);
      if(strings==null) strings=simpleTextTreeStrings;
      LinkedList list=new LinkedList(data);
      if(notToDisplayId!=null) {
         Iterator i=list.iterator();
         Object[] row;
         while(i.hasNext()) {
            row=(Object[])i.next();
            if(row!=null && notToDisplayId.equals(row[0])) i.remove();
         }
      }
      if(rootId!=null) {
         Object[] parent=textTreeFindRow(data,rootId);
         if(parent!=null) 
            textTreeAddRow(list,parent,new LinkedList(),strings,output,new StringBuffer(),displayRoot);
      } else 
         textTreeAddRow(list,null,new LinkedList(),strings,output,new StringBuffer(),displayRoot);
      return(output);
   }
      
   private Object[] textTreeFindRow(Collection data,Object id)
   {
      Object[] row;
      Iterator i=data.iterator();
      while(i.hasNext()) {
         row=(Object[])i.next();
         if(id.equals(row[0])) return(row);
      }
      return(null);
   }
   
   private void textTreeAddRow(LinkedList data,Object[] parent,LinkedList depth,
         Object[] roots,LinkedList output,StringBuffer buffer,Boolean displayRoot)
   {
      if(parent!=null && displayRoot.booleanValue()) {
         buffer.setLength(0);
         Iterator i=depth.iterator();
         Boolean b;
         while(i.hasNext()) {
            b=(Boolean)i.next();
            if(i.hasNext()) {
               buffer.append(b.booleanValue() ? roots[0] : roots[3]);
            } else {
               buffer.append(b.booleanValue() ? roots[2] : roots[1]);
            }
         }
         buffer.append(parent[1]);
         output.add(new Object[] { parent[0],buffer.toString(),parent[2] });
      }
      Iterator children=textTreeGetChildren(data,parent).iterator();
      Object[] child;
      while(children.hasNext()) {
         child=(Object[])children.next();
         depth.add((children.hasNext() ? Boolean.TRUE : Boolean.FALSE));
         textTreeAddRow(data,child,depth,roots,output,buffer,Boolean.TRUE);
         depth.removeLast();
      }
   }
   
   private LinkedList textTreeGetChildren(LinkedList list,Object[] parent)
   {
      LinkedList children=new LinkedList();
      Iterator i=list.iterator();
      Object[] row;
      while(i.hasNext()) {
         row=(Object[])i.next();
         if(
            (parent==null && row[2]==null) ||
            (parent!=null && parent[0].equals(row[2])) ) { 
            children.add(row);
            i.remove();
         }
      }
      return(children);
   }
   
   // #########################################################################   
   // kalendarz JSCal
  public final void calendarInit()
  {
    calendarInit("PL","win2k-1");
  }
  
  public final void calendarInit(String langCode)
  {
    calendarInit(langCode,"win2k-1");
  }
  
  public final void calendarInit(String langCode,String styleName)
  {
    if(langCode==null) langCode="PL";
    PrintWriter out=Instance.getCurrent().getWriter();
    out.write("<script type=\"text/javascript\" src=\"");
    out.write(Page.jsURL("calendar2/calendar.js"));
    out.write("\"></script>\n");
    out.write("<script type=\"text/javascript\" src=\"");
    out.write(Page.jsURL("calendar2/calendar-" + langCode + ".js"));
    out.write("\"></script>\n");
    if(styleName!=null) {
      out.write("<link rel=\"StyleSheet\" href=\"");
      out.write(Page.resourceURL("css/calendar2/calendar-" + styleName + ".css","text/css"));
      out.write("\" type=\"text/css\">\n");
    }
  }

  public final String calendarShow(String id,String format)
  {
    return calendarShow(id,id,format,"Bl",Boolean.TRUE);
  }
  
  public final String calendarShow(String id,String positionID,String format)
  {
     return calendarShow(id,positionID,format,"Bl",Boolean.TRUE);
  }
  
  public final String calendarShow(String id,String positionID,String format,String align)
  {
     return calendarShow(id,positionID,format,align,Boolean.TRUE);
  }
  
  public final String calendarShow(String id,String format,Boolean use24hTime)
  {
     return calendarShow(id,id,format,"Bl",use24hTime);
  }
  
  public final String calendarShow(String id,String positionID,String format,String align,Boolean use24hTime)
  {
      StringBuffer buf=new StringBuffer(128);
      buf.append("showCalendar('").append(id);
      buf.append("','").append((positionID!=null ? positionID : id));
      buf.append("','").append(format);
      if(use24hTime!=null) buf.append("','").append((use24hTime.booleanValue() ? "24" : "12")).append("',true,'");
      else buf.append("',null,true,'");
      buf.append((align!=null ? align : "Bl")).append("');");
      return(buf.toString());
  }
  
  public final String calendarShowInline(String id,String containerID,String format,Boolean use24hTime) {
    StringBuffer buf=new StringBuffer();
    buf.append("showFlatCalendar('").append(id).append("','");
    buf.append(containerID!=null ? containerID : "screen");
    buf.append("','").append(format).append("',");
    if (use24hTime != null) {
		buf.append("'")
				.append((use24hTime.booleanValue() ? "24" : "12"))
				.append("'");
	} else {
		buf.append("null"); 
	}
    buf.append(",true);");
    return buf.toString();
  }
  
  // #########################################################################
  // obsługa menu

  // domyślne wartości stylu menu
  private static String M_FONT_FAMILY = "Verdana, arial, helvetica, sans-serif";
  private static String M_FONT_SIZE = "11";
  private static String M_MENU_BACKGROUND_COLOR = "#e9e9e9";
  private static String M_MENU_ITEM_BACKGROUND_COLOR = "transparent";
  private static String M_MENU_ITEM_FONT_COLOR = "#000000";
  private static String M_MENU_ITEM_BACKGROUND_COLOR_OVER = "#C1D2EE";
  private static String M_MENU_ITEM_FONT_COLOR_OVER = "#000000";
  private static String M_MENU_ITEM_BORDER_COLOR_OVER = "#316AC5";
  private static String M_MENUBAR_BACKGROUND_COLOR = "#e9e9e9";
  private static String M_MENUBAR_ITEM_BACKGROUND_COLOR = "#e9e9e9";
  private static String M_MENUBAR_ITEM_FONT_COLOR = "#000000";
  private static String M_MENUBAR_ITEM_BACKGROUND_COLOR_OVER = "#e9e9e9";
  private static String M_MENUBAR_ITEM_FONT_COLOR_OVER = "#000000";
  private static String M_MENUBAR_ITEM_BACKGROUND_COLOR_CLICK = "#C1D2EE";
  private static String M_MENUBAR_ITEM_FONT_COLOR_CLICK = "#000000";
  private static String M_MENUBAR_ITEM_BORDER_COLOR_CLICK = "#778db4";

	@PalioMethod(predictable = true)
  private static Object[] menuDefautlIcons()
  {
     return(new Object[] {
        Page.resourceURL("smedia/menu-arrow.gif","image/gif"),
        Page.resourceURL("smedia/menu-arrow.gif","image/gif")
     });
  }
  
   public final void initMenu() throws PalioException
   {
      initMenu(menuDefautlIcons());
   }

   public final void initMenu(Object[] images) throws PalioException {
	  initMenu(null, null, null, null, null, null, null, null, null, null, 
		    null, null, null, null, null, null, images);
   }
   
   public final void initMenu(String fontFamily, String fontSize, Object[] images) throws PalioException {
	  initMenu(fontFamily, fontSize, null, null, null, null, null, null, null, null, 
	    null, null, null, null, null, null, images);
   }
  
   public final void initMenu(String fontFamily,String fontSize,String menuBackgroundColor,
         String menuItemBackgroundColor,String menuItemFontColor,String menuItemBackgroundColorOver,
         String menuItemFontColorOver,String menuItemBorderColorOver,
         String menuBarBackgroundColor,String menuBarItemBackgroundColor,
         String menuBarItemFontColor,String menuBarItemBackgroundColorOver,
         String menuBarItemFontColorOver,String menuBarItemBackgroundColorClick,
         String menuBarItemFontColorClick,String menuBarItemBorderColorClick,Object[] images)
         throws PalioException
   {
      if(images==null) images=menuDefautlIcons();
      
      getForm().getScript("menu/jsdomenu.js");
      getForm().getScript("menu/jsdomenubar.js");
      
      try {
         InputStream in = run.class.getResourceAsStream("resources/css/menu-default.css");
         BufferedReader br = new BufferedReader(new InputStreamReader(in));
         StringBuffer strBuffer = new StringBuffer();
   
         String str;
         while ((str = br.readLine()) != null)
         {
            strBuffer.append(str).append("\n");
         }
         str = strBuffer.toString();
         br.close();
              
         PrintWriter out=Instance.getCurrent().getWriter();
         out.println("<style type=\"text/css\">");
   
         str=str.replaceAll("\\{FONT_FAMILY\\}",
            (fontFamily==null ? M_FONT_FAMILY : fontFamily));
         str=str.replaceAll("\\{FONT_SIZE\\}",
            (fontSize==null ? M_FONT_SIZE : fontSize));
         str = str.replaceAll("\\{MENU_BACKGROUND_COLOR\\}",
            (menuBackgroundColor==null ? M_MENU_BACKGROUND_COLOR : menuBackgroundColor));
         str = str.replaceAll("\\{MENU_ITEM_BACKGROUND_COLOR\\}",
            (menuItemBackgroundColor==null ? M_MENU_ITEM_BACKGROUND_COLOR : menuItemBackgroundColor));
         str = str.replaceAll("\\{MENU_ITEM_FONT_COLOR\\}",
            (menuItemFontColor==null ? M_MENU_ITEM_FONT_COLOR : menuItemFontColor));
         str = str.replaceAll("\\{MENU_ITEM_BACKGROUND_COLOR_OVER\\}",
            (menuItemBackgroundColorOver==null ? M_MENU_ITEM_BACKGROUND_COLOR_OVER : menuItemBackgroundColorOver));
         str = str.replaceAll("\\{MENU_ITEM_FONT_COLOR_OVER\\}",
            (menuItemFontColorOver==null ? M_MENU_ITEM_FONT_COLOR_OVER : menuItemFontColorOver));
         str = str.replaceAll("\\{MENU_ITEM_BORDER_COLOR_OVER\\}",
            (menuItemBorderColorOver==null ? M_MENU_ITEM_BORDER_COLOR_OVER : menuItemBorderColorOver));
         str = str.replaceAll("\\{MENUBAR_BACKGROUND_COLOR\\}",
            (menuBarBackgroundColor==null ? M_MENUBAR_BACKGROUND_COLOR : menuBarBackgroundColor));
         str = str.replaceAll("\\{MENUBAR_ITEM_BACKGROUND_COLOR\\}",
            (menuBarItemBackgroundColor==null ? M_MENUBAR_ITEM_BACKGROUND_COLOR : menuBarItemBackgroundColor));
         str = str.replaceAll("\\{MENUBAR_ITEM_FONT_COLOR\\}",
            (menuBarItemFontColor==null ? M_MENUBAR_ITEM_FONT_COLOR : menuBarItemFontColor));
         str = str.replaceAll("\\{MENUBAR_ITEM_BACKGROUND_COLOR_OVER\\}",
            (menuBarItemBackgroundColorOver==null ? M_MENUBAR_ITEM_BACKGROUND_COLOR_OVER : menuBarItemBackgroundColorOver));
         str = str.replaceAll("\\{MENUBAR_ITEM_FONT_COLOR_OVER\\}",
            (menuBarItemFontColorOver==null ? M_MENUBAR_ITEM_FONT_COLOR_OVER : menuBarItemFontColorOver));
         str = str.replaceAll("\\{MENUBAR_ITEM_BACKGROUND_COLOR_CLICK\\}",
            (menuBarItemBackgroundColorClick==null ? M_MENUBAR_ITEM_BACKGROUND_COLOR_CLICK : menuBarItemBackgroundColorClick));
         str = str.replaceAll("\\{MENUBAR_ITEM_FONT_COLOR_CLICK\\}",
            (menuBarItemFontColorClick==null ? M_MENUBAR_ITEM_FONT_COLOR_CLICK : menuBarItemFontColorClick));
         str = str.replaceAll("\\{MENUBAR_ITEM_BORDER_COLOR_CLICK\\}",
            (menuBarItemBorderColorClick==null ? M_MENUBAR_ITEM_BORDER_COLOR_CLICK : menuBarItemBorderColorClick));
         str = str.replaceAll("\\{ARROW_IMG\\}",(String)images[0]);
         str = str.replaceAll("\\{ARROW_IMG_OVER\\}",(String)images[1]);
         
         out.println(str);
         out.println("</style>");
      } catch (IOException ex) {
         throw(new PalioException(ex));
      }
   }
   
   /**
   * Metoda kreuje menu typu <i>popup menu</i>.
   * Szczegółowy opis znajduje się w opracowaniu o module <i>html</i>.
   */
   public final void createPopupMenu(String name,Long width,Long showValue,Long hideValue,PalioCode code)
    throws PalioException
   {
     getMenu().createPopupMenu(name,width,showValue,hideValue,code);
   }
   
   public final void createMenu(String name,Long width,Long x,Long y,
        PalioCode code)
      throws PalioException
   {
      getMenu().createMenu(name,width,x,y,code);
   }
   
   public final void createMenuBar(String name,Long x,Long y,
         PalioCode code)
       throws PalioException
    {
       getMenu().createMenuBar(name,x,y,Boolean.valueOf(false),code);
    }
    
    public final void createMenuBar(String name,Long x,Long y,Boolean keyboardSupport,
          PalioCode code)
        throws PalioException
     {
        getMenu().createMenuBar(name,x,y,keyboardSupport,code);
     }
    
    public final void createMenuBar(String name,String staticId,PalioCode code)
       throws PalioException
    {
       getMenu().createMenuBar(name,staticId,Boolean.valueOf(false),code);
    }
    
    public final void createMenuBar(String name,String staticId,Boolean keyboardSupport,PalioCode code)
       throws PalioException
    {
       getMenu().createMenuBar(name,staticId,keyboardSupport,code);
    }
    
    public final void addMenuBarItem(String name,String label,Long width,
          Boolean active,PalioCode code)
       throws PalioException
    {
       getMenu().addMenuBarItem(name,label,width,active,null,code);
    }
    
    public final void addMenuBarItem(String name,String label,Long width,
          Boolean active,Long keyCode,PalioCode code)
       throws PalioException
    {
       getMenu().addMenuBarItem(name,label,width,active,keyCode,code);
    }
    
    public final void addMenuItem(String label,String url,Boolean active)
    {
      getMenu().addMenuItem(label,url,active);
    }
    
    public final void addMenuSeparator()
    {
       getMenu().addMenuSeparator();
    }
    
    public final void addSubMenu(String name,String label,Long width,Boolean active,
          PalioCode code)
       throws PalioException
    {
       getMenu().addSubMenu(name,label,width,active,code);
    }
  
    public final String showMenu()
    {
      return "createMenu()";
    }
    
    public final String showMenuBar()
    {
      return "createMenuBar();";
    }
    
    public final String menuBarKeyboardListener(String name,String event)
    {
       return(name + ".keyboardListener(" + event + ")");
    }
    
  // #########################################################################
  // obsługa tooltips

  // domyślne wartości stylu podpowiedzi
  private static String T_FONT_FAMILY = "Verdana, arial, helvetica, sans-serif";
  private static String T_FONT_SIZE = "11";
  private static String T_FONT_COLOR = "#000000";
  private static String T_BACKGROUND_COLOR = "#FFFF99";
  private static String T_BORDER_COLOR = "#000000";

	public final void initTooltips(String fontFamily,String fontSize,
			String fontColor, String backgroundColor, String borderColor)
			throws PalioException {

		getForm().getScript("tooltip/tooltip.js");

		try {
			InputStream in = run.class.getResourceAsStream("resources/css/tooltip-default.css");
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			StringBuffer strBuffer = new StringBuffer();

			String str;
			while ((str = br.readLine()) != null) {
				strBuffer.append(str).append("\n");
			}
			str = strBuffer.toString();
			br.close();

			PrintWriter out = Instance.getCurrent().getWriter();
			out.println("<style type=\"text/css\">");

			str = str.replaceAll("\\{FONT_FAMILY\\}",
					(fontFamily == null ? T_FONT_FAMILY : fontFamily));
			str = str.replaceAll("\\{FONT_SIZE\\}",
					(fontSize == null ? T_FONT_SIZE : fontSize));
			str = str.replaceAll("\\{FONT_COLOR\\}",
					(fontColor == null ? T_FONT_COLOR : fontColor));
			str = str.replaceAll("\\{BACKGROUND_COLOR\\}",
					(backgroundColor == null ? T_BACKGROUND_COLOR
							: backgroundColor));
			str = str.replaceAll("\\{BORDER_COLOR\\}",
					(borderColor == null ? T_BORDER_COLOR : borderColor));

			out.println(str);
			out.println("</style>");
			out.println("<div id=\"tooltip\" class=tooltip></div>");
		} catch (IOException ex) {
			throw (new PalioException(ex));
		}
	}
  
  public void initTooltips() throws PalioException {
      initTooltips(null, null, null, null, null);
   }
  
   public void addTooltip(String elementId, String tooltipContent, Long tooltipDelay) {
	  if (tooltipContent == null || "".equals(tooltipContent)) {
		  return;
	  }
	  PrintWriter out = Instance.getCurrent().getWriter();
      out.print("<script language=javascript>");
      out.print("addTooltip(\"" + elementId + "\", \"" + Text.escapeJavaScript(tooltipContent) + "\", " + tooltipDelay + ");");
      out.print("</script>");
   }
   
   public void addTooltip(String elementId, String tooltipContent) {
	  addTooltip(elementId, tooltipContent, LONG_ZERO);
   }
   
   public void addTooltipToBuffer(String elementId, String tooltipContent) {
	   addTooltipToBuffer(elementId, tooltipContent, LONG_ZERO);
   }
   
   public void addTooltipToBuffer(String elementId, String tooltipContent, Long tooltipDelay) {
	   getTooltipBuffer().append("addTooltip(\"").append(elementId)
	   		.append("\", \"").append(Text.escapeJavaScript(tooltipContent)).append("\", ").append(tooltipDelay).append(");");
   }

   public void flushTooltipsBuffer() {
	   StringBuffer buff = getTooltipBuffer();
	   
	   buff.insert(0, "<script language=javascript>");
	   buff.append("</script>");
	   
	   Instance.getCurrent().getWriter().write(buff.toString());
	   
	   Instance.getCurrent().setModuleData("html.TooltipsBuffer", null);
   }
   
   private StringBuffer getTooltipBuffer() {
	   StringBuffer buff = (StringBuffer) Instance.getCurrent().getModuleData("html.TooltipsBuffer");
	   
	   if (buff == null) {
		   buff = new StringBuffer();
		   Instance.getCurrent().setModuleData("html.TooltipsBuffer", buff);
	   }
	   
	   return buff;
   }

  
  // #########################################################################
  // inne
  
  public String stripTags(String txt)
  {
    return(txt.replaceAll(">","&gt;").replaceAll("<","&lt;"));
  }
  
	public static String textToHTML(String text) {
		return textToHTML(text, Boolean.FALSE);
	}

	public static String textToHTML(String text, Boolean convertLineBreaks) {
		if (text == null) {
			return null;
		}

		if (text.length() == 0) {
			return "";
		}

		char c;
		StringBuffer b = new StringBuffer((int) (text.length() * 1.1));
		for (int i = 0, l = text.length(); i < l; i++) {
			c = text.charAt(i);
			switch (c) {
			case '\n':
				b.append((convertLineBreaks.booleanValue() ? "<BR>" : "\n"));
				break;
			case '\r':
				if(!convertLineBreaks)
					b.append("\r");
				break;
			case '"':
				b.append("&quot;");
				break;
			case '&':
				b.append("&amp;");
				break;
			case '<':
				b.append("&lt;");
				break;
			case '>':
				b.append("&gt;");
				break;
			default:
				b.append(c);
			}
		}
		return b.toString();
	}

   public static void setParam(Object key, Object value)
   {
      getForm().setParam(key, value);
   }
   
   public String whiteList(String text, Map permits) throws Exception {
       FilterUtil fUtil = new FilterUtil();
       return fUtil.filterList(text, permits, true);
   }
   
   public String blackList(String text, Map restrictions) throws Exception {
       FilterUtil fUtil = new FilterUtil();
       return fUtil.filterList(text, restrictions, false);
   }
  
   private static FormBuilder getForm() {
      Current c = Instance.getCurrent();
      FormBuilder builder = (FormBuilder) c.getModuleData("html.FormBuilder");
      if (builder == null) {
         builder = new FormBuilder(c);
         c.setModuleData("html.FormBuilder", builder);
      }
      return builder;
   }

   private static MenuBuilder getMenu() {
      Current c = Instance.getCurrent();
      MenuBuilder builder = (MenuBuilder) c.getModuleData("html.MenuBuilder");
      if (builder == null) {
         builder = new MenuBuilder(c);
         c.setModuleData("html.MenuBuilder", builder);
      }
      return builder;
   }
  
   public static boolean isFormSubmitted()
   {
	   return "yes".equals(Palio.getParam("_formSubmitted"));
   }

   @Override
   protected void initModuleTranslations() throws PalioException 
   {
	      setModuleTranslation("Table.OrderNumberHeader","pl","Lp.");
	      setModuleTranslation("Table.OrderNumberHeader","en","No.");

	      setModuleTranslation("JSV.FormErrors","pl","Błędy w formularzu");
	      setModuleTranslation("JSV.FormErrors","en","Errors in form");

	      setModuleTranslation("JSV.Field","pl","pole");
	      setModuleTranslation("JSV.Field","en","field");

	      setModuleTranslation("JSV.BadDate","pl","nieprawidłowa data w polu");
	      setModuleTranslation("JSV.BadDate","en","invalid date in field");

	      setModuleTranslation("JSV.TooBigDate","pl","zbyt późna data w polu");
	      setModuleTranslation("JSV.TooBigDate","en","to big date in field");

	      setModuleTranslation("JSV.TooSmallDate","pl","zbyt wczesna data w polu");
	      setModuleTranslation("JSV.TooSmallDate","en","to small date in field");

	      setModuleTranslation("JSV.BadFormat","pl","nieprawidłowy format danych w polu");
	      setModuleTranslation("JSV.BadFormat","en","invalid data format in field");

	      setModuleTranslation("JSV.BadData","pl","nieprawidłowe dane w polu");
	      setModuleTranslation("JSV.BadData","en","invalid data in field");

	      setModuleTranslation("JSV.TooShort","pl","zbyt mało znaków/cyfr w polu");
	      setModuleTranslation("JSV.TooShort","en","to low characters/digits in field");

	      setModuleTranslation("JSV.NotNull","pl","nie może być puste");
	      setModuleTranslation("JSV.NotNull","en","cannot be empty");
	      
	      setModuleTranslation("JSV.NotNullSel","pl","nie wybrano wartości w polu");
	      setModuleTranslation("JSV.NotNullSel","en","no value chosen in field");

	      setModuleTranslation("JSV.LongRes","pl","Nie wybrano żadnych kryteriów. Wynik zapytania może być bardzo duży. Czy kontynuować?");
	      setModuleTranslation("JSV.LongRes","en","No criteria selected. Search result might be very large. Continue?");

	      setModuleTranslation("JSV.EmptyFormNotAllowed","pl","Nie wybrano żadnych kryteriów!");
	      setModuleTranslation("JSV.EmptyFormNotAllowed","en","No criteria selected!");


   }

}
