package palio.modules;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;
import palio.pelements.PSession;

/**
 * Modu³ do obs³ugi wielojêzykowoœci aplikacji.
 */

public class Language extends Module {

	static {
		// Registers this class under the name "language" with ModuleManager when the class is
		// first loaded, so the module can be looked up by that name.
		ModuleManager.registerModule("language", Language.class, 2);
	}
	
	private static String DEF_LANG_PARAM_NAME="DEFAULT_LANGUAGE";
	
	private static String TEXTS_DISPLAY_TYPE_NAME="TEXTS_DISPLAY_TYPE";
	
	private static String TEXTS_DEBUG="debug";
	
  public Language(Instance instance, Properties parameters) {
    super(instance,parameters);
  }
	
  public String getVersion() {
    return "0.1";
  }
  
  /**
   * Metoda dodaje nowy jêzyk.
   * @param name Nazwa jêzyka.
   */
  public void addLanguage(String name) throws PalioException {
  	String query = "insert into LANGUAGES (ID,NAME) values (LANGUAGES_S.NEXTVAL,'"+escape(name)+"')";
  	instance.getDataConnector().write(query);
  }
  
  /**
   * Metoda usuwa jêzyk.
   * Wszystkie teksty wykorzystuj¹ce ten jêzyk zostan¹ równie¿ usuniête.
   * @param name Nazwa jêzyka.
   */
  public void removeLanguage(String name) throws PalioException {
  	// An unknown name makes getLanguageId return null, and string concatenation then puts the text
  	// null into both delete statements.
  	removeLanguage(getLanguageId(name));
  }
  
  /**
   * Metoda usuwa jêzyk.
   * Wszystkie teksty wykorzystuj¹ce ten jêzyk zostan¹ równie¿ usuniête.
   * @param lang_id Identyfikator jêzyka.
   */
  public void removeLanguage(Long lang_id) throws PalioException {
  	// Texts are deleted before their language, so no TEXTS row is left holding the id of a removed
  	// language.
  	String query = "delete from TEXTS where LANGUAGE_ID='"+lang_id+"'";
  	instance.getDataConnector().write(query);
  	
  	query = "delete from LANGUAGES where ID='"+lang_id+"'";
  	instance.getDataConnector().write(query);
  }
  
  /**
   * Metoda zwraca nazwê jêzyka.
   * @param lang_id Identyfikator jêzyka.
   * @return Nazwa jêzyka.
   */
  public String getLanguageName(Long lang_id) throws PalioException {
  	String nazwa = null;
    String query = "select NAME from LANGUAGES where ID='"+lang_id+"'";
    LinkedList result = instance.getDataConnector().read(query);
    // If several rows match, the last one read wins. If none match, null is returned.
    for(Iterator i = result.iterator(); i.hasNext();) {
      Object[] row = (Object[])i.next();
      nazwa = (String)row[0];
    }
    return nazwa;
  }
  
  /**
   * Metoda zwraca identyfikator jêzyka.
   * @param name Nazwa jêzyka.
   * @return Identyfikator jêzyka.
   */
  public Long getLanguageId(String name) throws PalioException {
  	String query = "select ID from LANGUAGES where NAME='"+escape(name)+"'";
  	Long id = null;
    LinkedList result = instance.getDataConnector().read(query);
    // Language names are not required to be unique here. With duplicates, the id of the last row
    // read is returned, and with no match the result is null.
    for(Iterator i = result.iterator(); i.hasNext();) {
      Object[] row = (Object[])i.next();
      id = (Long)row[0];
    }
    return id;
  }

  /**
   * Metoda zwraca listê dostêpnych jêzyków.<br>
   * Elementami listy s¹ tablice o dwóch wartoœciach nastêpuj¹cego typu:<br>
   * Long: Identyfikator jêzyka<br>
   * String: Nazwa jêzyka
   * @return Lista dostêpnych jêzyków.
   */
  public LinkedList getLanguagesList() throws PalioException {
  	String query = "select ID,NAME from LANGUAGES order by NAME";
    return instance.getDataConnector().read(query);
  }
  
  /**
   * Metoda zmienia nazwê jêzyka.
   * @param language_id Identyfikator jêzyka.
   * @param name Nowa nazwa jêzyka.
   */
  public void changeLanguageName(Long language_id, String name) throws PalioException {
  	String query = "update LANGUAGES set NAME='"+escape(name)+"' where ID='"+language_id+"'";
  	instance.getDataConnector().write(query);
  }
  
  /**
   * Metoda dodaje nowy obszar tematyczny.
   * @param name Nazwa nowego obszaru tematycznego.
   * @param parent_id Identyfikator obszaru, licz¹c od którego,
   * tworzony ma byæ nowy obszar tematyczny. Jeœli ma to byæ g³ówny
   * obszar tematyczny, parametr nale¿y ustawiæ na null.
   */
  public void addTextCategory(String name, Long parent_id) throws PalioException {
  	String query;
  	if (parent_id==null) {
	    // A top-level category is inserted without PARENT_ID, so that column is left to its table
	    // default.
	    query = "insert into TEXTS_CATEGORIES (ID,NAME) values (TEXTS_CATEGORIES_S.NEXTVAL,'"+escape(name)+"')";
  	}
  	else {
	    query = "insert into TEXTS_CATEGORIES (ID,NAME,PARENT_ID) values (TEXTS_CATEGORIES_S.NEXTVAL,'"+escape(name)+"','"+parent_id+"')";
  	}
  	instance.getDataConnector().write(query);
  }
  
  /**
   * Metoda zwraca identyfikator podanego obszaru tematycznego.
   * @param name Nazwa obszaru tematycznego.
   * @return Identyfikator obszaru.
   */
  public Long getTextCategoryId(String name) throws PalioException {
  	String query = "select ID from TEXTS_CATEGORIES where NAME='"+escape(name)+"'";
  	Long id = null;
    LinkedList result = instance.getDataConnector().read(query);
    // Same rule as for languages: the last matching row wins, and no match gives null.
    for(Iterator i = result.iterator(); i.hasNext();) {
      Object[] row = (Object[])i.next();
      id = (Long)row[0];
    }
    return id;  	
  }
  
  /**
   * Metoda usuwa obszar tematyczny.
   * @param category_id Identyfikator obszaru tematycznego do usuniêcia.
   */
  public void removeTextCategory(Long category_id) throws PalioException {
  	String query = "delete from TEXTS_CATEGORIES where ID='"+category_id+"' ";
    instance.getDataConnector().write(query);
  }
  
  /**
   * Metoda przenosi podrzêdny obszar tematyczny do innego obszaru tematycznego.
   * @param category_id Identyfikator obszaru przenoszonego
   * @param new_parent_id Id obszaru tematycznego, do którego ma byæ przeniesiony obszar pierwszy argument.
   */
  public void moveTextCategory(Long category_id, Long new_parent_id) throws PalioException {
  	String query="update TEXTS_CATEGORIES set PARENT_ID='"+new_parent_id+"' where ID='"+category_id+"'";
  	instance.getDataConnector().write(query);
  }
  
  /**
   * Metoda zwraca listê wszystkich obszarów tematycznych.
   * Elementami listy s¹ tablice nastêpuj¹cego typu:<br><br>
   * Long: Identyfikator obszaru<br>
   * Long: Identyfikator nadrzêdnego obszaru<br>
   * String: Nazwa obszaru tematycznego.
   * @return Lista obszarów tematycznych.
   */
  public LinkedList getTextCategoriesList() throws PalioException {
  	// Ordered by ID, not by name, so the order follows the sequence that created the categories.
  	String query = "select ID,PARENT_ID,NAME from TEXTS_CATEGORIES order by ID";
    return instance.getDataConnector().read(query);
  }
  
  /**
   * Metoda zwraca listê podrzêdnych obszarów tematycznych dla obszaru podanego
   * w parametrze.<br><br>
   * Elementami listy s¹ tablice nastêpuj¹cego typu:<br><br>
   * Long: Identyfikator obszaru<br>
   * Long: Identyfikator nadrzêdnego obszaru<br>
   * String: Nazwa obszaru tematycznego.<br><br>
   * @param parent_id Identyfikator obszaru nadrzêdnego.
   * @return Lista obszarów tematycznych.
   */
  public LinkedList getTextCategoriesList(Long parent_id) throws PalioException {
  	String query = "select ID,PARENT_ID,NAME from TEXTS_CATEGORIES where PARENT_ID='"+parent_id+"' order by NAME";
    return instance.getDataConnector().read(query);
  }
	
	/**
	 * Metoda dodaje nowy tekst.
	 * @param message Tekst wiadomoœci.
	 * @param text_id Identyfikator wiadomoœci.
	 */
	public void addText(String message, Long text_id) throws PalioException {
	  PSession session = Instance.getCurrent().getSession();
	  
	  Long def_lang_id;
    if (session!=null) {
      // The session parameter must hold a Long, or this cast throws ClassCastException. Without a
      // session the text is stored with no language.
      def_lang_id = (Long)session.getParam(DEF_LANG_PARAM_NAME);
    }
    else {
    	def_lang_id = null;
    }
    
    addText(message, text_id, def_lang_id);
	}
	
	/**
	 * Metoda dodaje nowy tekst.
	 * @param message Tekst wiadomoœci.
	 * @param text_id Identyfikator wiadomoœci.
	 * @param language_id Identyfikator jêzyka.
	 */
	public void addText(String message, Long text_id, Long language_id) throws PalioException {
		String query = "insert into TEXTS(ID,TEXT_ID, LANGUAGE_ID, MESSAGE)"+
			" values (TEXTS_S.NEXTVAL,'"+text_id+"',"+(language_id==null ? "NULL" : "'"+language_id+"'")+",'"+escape(message)+"')";
    instance.getDataConnector().write(query);
	}

	/**
	 * Metoda dodaje nowy tekst.
	 * @param message Tekst wiadomoœci.
	 * @param text_id Identyfikator wiadomoœci.
	 * @param language_id Identyfikator jêzyka.
	 * @param category_id Identyfikator kategorii tekstów.
	 */
	public void addText(String message, Long text_id, Long language_id, Long category_id) throws PalioException {
		// Null language or category ids become SQL NULL. For example, category_id=null gives
		// "...,'msg',NULL)".
		String query = "insert into TEXTS(ID,TEXT_ID, LANGUAGE_ID, MESSAGE, CATEGORY_ID)"
		  +" values (TEXTS_S.NEXTVAL,'"+text_id+"',"+(language_id==null ? "NULL" : "'"+language_id+"'")+",'"+escape(message)+"',"+(category_id==null ? "NULL" : "'"+category_id+"'")+")";
    instance.getDataConnector().write(query);
	}
	
	/**
	 * Metoda usuwa wszystkie wersje jêzykowe tekstu.
	 * @param text_id Identyfikator wiadomoœci.
	 */
	public void removeText(Long text_id) throws PalioException {
		String query = "delete from TEXTS where TEXT_ID='"+text_id+"'";
		instance.getDataConnector().write(query);
	}
	
	/**
	 * Metoda przypisuje tekst do innej kategorii
	 * @param text_id Identyfikator wiadomoœci.
	 * @param category_id Id nowej kategorii tekstu.
	 */
	public void changeTextCategory(Long text_id, Long category_id) throws PalioException {
		String query="update TEXTS set CATEGORY_ID='"+category_id+"' where TEXT_ID='"+text_id+"'";
		instance.getDataConnector().write(query);
	}
	
	/**
	 * Metoda zwraca wiadomoœæ w domyœlny jezyku u¿ywanym przez u¿ytkownika
	 * pobranym z sesji.
	 * @param text_id Identyfikator wiadomoœci.
	 * @return Wiadomoœæ.
	 */
	public String getText(Long text_id) throws PalioException {
		return getText(text_id,null);
	}
	
	/**
	 * Metoda zwraca wiadomoœæ.
	 * Jeœli parametr sesji TEXTS_DISPLAY_TYPE ma wartoœæ debug,
	 * zwracany jest identyfikator wiadomoœci zamiast jej treœci.
	 * @param text_id Identyfikator wiadomoœci.
	 * @param language_id Indentyfikator jêzyka wiadomoœci.
	 * @return Wiadomoœæ.
	 */
  public String getText(Long text_id, Long language_id) throws PalioException {
  	String show=null;
  	boolean debug = false;
  	
  	User user = (User)instance.getModule("user");
  	
  	String param;
  	// The display type is compared ignoring case, so "DEBUG" and "Debug" also turn on debug mode.
  	if ((param=(String)user.getSessionParam(TEXTS_DISPLAY_TYPE_NAME))!=null && param.equalsIgnoreCase(TEXTS_DEBUG)) {
  		debug=true;
  	}
    if (language_id==null) {
      // Without an explicit language, the default comes from the user module's session parameters.
      // The session value must be a Long.
      language_id = (Long)user.getSessionParam(DEF_LANG_PARAM_NAME);
    }
    if (debug) {
    	// In debug mode the id is returned only when a row exists for that language. A missing
    	// translation still yields null, as in normal mode.
    	String query = "select TEXT_ID from TEXTS where TEXT_ID='"+text_id+"' and LANGUAGE_ID='"+language_id+"'";
      LinkedList result = instance.getDataConnector().read(query);
      for(Iterator i = result.iterator(); i.hasNext();) {
        Object[] row = (Object[])i.next();
        // The column is converted with toString, so any numeric type the connector returns for
        // TEXT_ID works here.
        show = row[0].toString();
      }
    }
    else {
    	String query = "select MESSAGE from TEXTS where TEXT_ID='"+text_id+"' and LANGUAGE_ID='"+language_id+"'";
      LinkedList result = instance.getDataConnector().read(query);
      for(Iterator i = result.iterator(); i.hasNext();) {
        Object[] row = (Object[])i.next();
        // With duplicate rows for the same text and language, the last message read is returned.
        show = (String)row[0];
      }
    }
  	return show;
  }
  
  /**
   * Metoda zwraca listê tekstów nale¿¹cych do podanej kategorii.
   * Elementami listy s¹ tablice o dwóch wartoœciach nastêpuj¹cego typu:<br>
   * String: Treœæ tekstu<br>
   * Long: Identyfikator.
   * @param category_id Identyfikator kategorii tekstu.
   * @param language_id Identyfikator wybranego jêzyka; null oznacza wszystkie jêzyki.
   * @return Lista tekstów.
   */
  public LinkedList getTextsList(Long category_id, Long language_id) throws PalioException {
  	String query; 
  	if (language_id==null) {
  		// Without a language filter each TEXT_ID can appear once per language. Ordering by TEXT_ID
  		// then LANGUAGE_ID keeps all versions of one text next to each other.
  		query = "select MESSAGE,TEXT_ID from TEXTS where category_id='"+category_id+"' order by TEXT_ID,LANGUAGE_ID ";
  	}
  	else {
  		query = "select MESSAGE,TEXT_ID from TEXTS where category_id='"+category_id+"' and LANGUAGE_ID='"+language_id+"' order by TEXT_ID";
  	}
    return instance.getDataConnector().read(query);  	
  }  

  /**
   * Metoda zwraca tablicê tekstów nale¿¹cych do podanej kategorii.
   * Elementami s¹ tablice o dwóch wartoœciach nastêpuj¹cego typu:<br>
   * String: Treœæ tekstu<br>
   * Long: Identyfikator tekstu
   * @param category_id Identyfikator kategorii.
   * @param language_id Identyfikator wybranego jêzyka; null oznacza wszystkie jêzyki.
   * @return Tablica obiektów dwuwartoœciowa: String, Long
   */
  public Object[] getTextsArray(Long category_id, Long language_id) throws PalioException {
  	// Each element is still the Object[] row from the connector, holding the message and TEXT_ID
  	// in that order.
  	return getTextsList(category_id, language_id).toArray();
  }

  /**
   * Podwaja apostrofy, aby wartoœæ mog³a byæ bezpiecznie wstawiona do zapytania SQL.
   */
  private static String escape(String value) {
  	// Each apostrophe is doubled so it stays inside a quoted SQL literal. For example, it's
  	// becomes it''s. A null value stays null, and concatenating it yields the text 'null'.
  	return value == null ? null : value.replace("'", "''");
  }
}
