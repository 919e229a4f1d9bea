package palio.modules;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.modules.cms.CMSExporter;
import palio.modules.cms.CMSUtil;
import palio.modules.core.Module;
import palio.resources.PResources;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * <h3>Moduł CMS</h3>
 * <p>
 * Moduł CMS dostarcza metody wspomagające zarządzenie treścią
 * (Content Management System).
 * </p>
 * <h3>Sekcja <code>module</code> w konfiguracji</h3>
 * Moduł jest rejestrowany pod kodem <em>cms</em>.
 * <pre>
 * &lt;module code='cms'>
 *  ...
 * &lt;/module&gt;
 * </pre>
 * Moduł ma także parametr connector, który podaje nazwę konektora do bazy
 * danych. Jeżeli parametr nie zostanie podany, używany jest konektor
 * o nazwie {@link #DEFAULT_CONNECTOR_NAME}.
 * <pre>
 * &lt;module code='cms' connector="data2"&gt;
 * </pre>
 */
public class CMS extends Module
{
  private static final String VERSION = "0.6.1";

  //statusy elementow CMSa
  public static String STATUS_ACTIVE;
  public static String STATUS_NOT_ACTIVE;
  public static String STATUS_REMOVED;

  /**
   * Sekcja module instancji mususi obowiązkowo posiadać atrybut <em>code
   * </em> który przyjmuje wartość <em>cms</em>
   */
  static {
    // Registration under the code cms happens when the class is loaded, before the status
    // constants are assigned.
    ModuleManager.registerModule("cms", CMS.class, 3);

     STATUS_ACTIVE     = "A";
     STATUS_NOT_ACTIVE = "N";
     STATUS_REMOVED    = "R";
  }

  /**
   * Nazwa domyślnego konektora wykorzystywanego przez moduł
   *
   */
  public static final String DEFAULT_CONNECTOR_NAME = "data";

  /**
     * Konektor do bazy danych używany przez moduł. Jego nazwa pochodzi z parametru connector; jeżeli parametr nie zostanie podany, używany jest {@link #DEFAULT_CONNECTOR_NAME}.
     */
    private final SQLConnector connector;

  private final CMSExporter exporter;

  /**
   *  Tworzy moduł, ustawia konektor do bazy danych i eksporter newsów.
   *
   *  @param  inst referencja do instance, której jest częścią moduł
   *  @param  params  parametry modułu ze sekcji ''module'' w definicji instancji
   */
  public CMS(Instance inst, Properties params)
  {
    super(inst, params);

    // spradzamy, czy jest zdefiniowany connector albo konfigurujemy domyślny
    String connectorName = getConfigParam("connector") != null
        ? getConfigParam("connector") : DEFAULT_CONNECTOR_NAME;
    // The connector name comes from the connector parameter, falling back to
    // DEFAULT_CONNECTOR_NAME. The cast requires that connector to be an SQLConnector.
    connector = (SQLConnector)inst.getConnector(connectorName);

    exporter = new CMSExporter(inst);
  }

  public String getVersion()
  {
    return VERSION;
  }

  /**
   * Zwraca domyślny konektor
   */
  private SQLConnector getConnector()
  {
  	return this.connector;
  }

  /**
   * Zwraca nazwę domyślnego konektora
   */
  public String getConnectorName()
  {
    return getConnector().getName();
  }

  private SQLConnectable getConnector(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName)
  {
    // A null name selects the module connector.
    if ( connectorName == null ) {
      return this.connector;
    } else {
      return (SQLConnectable) instance.getConnector(connectorName);
    }
  }

  /**
   * Metoda buduje cache z category code i category id.
   */
  private void buildCategoryCode2categoryIdCache() throws PalioException
  {
  	synchronized (this.categoryCode2categoryIdCache) {
  		//Build cache with categories
      LinkedList<Object[]> rslt =
        getConnector().read("select ID, CODE from W_CATEGORIES where STATUS='A'");
      if( !rslt.isEmpty() ) {
        Iterator<Object[]> it = rslt.iterator();
        while(it.hasNext()) {
          Object[] r = it.next();
          this.categoryCode2categoryIdCache.put((String)r[1], (Long)r[0]);
        }
      }
    }
  }

  /**
   * Zwraca cache z category code i category id, budując go, jeżeli jest pusty.
   */
  private HashMap<String,Long> getCategoryCode2categoryIdCache() throws PalioException
  {
  	synchronized (this.categoryCode2categoryIdCache) {
  		// The code-to-id cache is filled only when it is empty. A category added later is not
  		// found until clearCache is called. If there are no active categories, every call queries
  		// the database again.
  		if ( this.categoryCode2categoryIdCache.isEmpty() ) {
  			this.buildCategoryCode2categoryIdCache();
  		}
  		return this.categoryCode2categoryIdCache;
  	}
  }

  public void clearCache() {
  	this.clearCategoryCache();
    // Both caches are cleared, each under its own lock, so the next lookups rebuild them from the
    // database.
    synchronized (this.categoryCode2categoryIdCache) {
      this.categoryCode2categoryIdCache.clear();
    }
  }

  private final HashMap<String, Long> categoryCode2categoryIdCache = new HashMap<String,Long>();

	public Long getCategoryIdByCode(String code) throws PalioException
	{
		Long id;
    synchronized (this.categoryCode2categoryIdCache) {
      id = this.getCategoryCode2categoryIdCache().get(code);
    }
		// The cache holds every active category, so a code that is missing here is treated as an
		// invalid code rather than triggering a database lookup.
		if( id == null ) {
			//This cache should contain all existing categorties. So if we can't find ID, category code is invalid.
			throw new PalioException(PResources.get("Module.CMS.Error.WrongCategoryCode"));
		}
		return id;
	}

	public Object[] getCategoryIdsByCodes(Object[] codes) throws PalioException {
		Object[] ids = new Object[codes.length];
    // The lock is held across the whole loop so that all codes resolve against the same cache
    // contents. The nested calls take the same lock again, which Java's reentrant monitors allow.
    synchronized (this.categoryCode2categoryIdCache) {
	    for(int i=0; i<codes.length; i++) {
	    	ids[i] = this.getCategoryIdByCode( (String)codes[i] );
	    }
    }
		return ids;
	}

	public Long getCategoryIdByCode(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName, String code) throws PalioException {
		// A connector other than the module's own is queried directly on every call and never
		// cached. A null name, or the module's own name, goes through the shared cache.
		if( connectorName != null && !(this.connector.getName().equals(connectorName)) ) { //Check if the section appeares in an connector different from basic
      SQLConnectable connector = (SQLConnectable) instance.getConnector(connectorName);
    	Object rslt[] = connector.readLine("select ID from W_CATEGORIES where STATUS='A' and CODE=?", new Object[]{code});
    	if( rslt == null ) {
    		throw new PalioException(PResources.get("Module.CMS.Error.WrongCategoryCode"));
    	}
    	return (Long) rslt[0];
    } else {
    	return this.getCategoryIdByCode(code);
    }
	}

	public Long getCategoryIdByName(String name, Long parentId) throws PalioException
	{
		String query = "select ID from W_CATEGORIES where STATUS='A' and upper(NAME) = ? ";
		Object rstl[]=null;
		// Names are compared in upper case on the database side. A null parentId restricts the
		// search to top-level categories.
		if(parentId != null)
		{
			query += " and PARENT_ID = ?";
			rstl = this.connector.readLine(query, new Object[]{name.toUpperCase(), parentId});
		}
		else
		{
			query += " and PARENT_ID is null";
			rstl = this.connector.readLine(query, new Object[]{name.toUpperCase()});
		}
		// Unlike the code lookups, a name that is not found gives null rather than an exception.
		return (rstl==null)?null:(Long) rstl[0];
	}

  public String getCategoryName(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName, Long id) throws PalioException {
    Object rslt[] = getConnector(connectorName).readLine("select NAME from W_CATEGORIES where STATUS='A' and ID=?", new Object[]{id});
    if (rslt == null) {
      throw new PalioException("Module.CMS.Error.WrongCategoryId");
    }
    return (String) rslt[0];
  }

  public String getCategoryName(Long id) throws PalioException {
    return getCategoryName(null, id);
  }

	public String getCategoryName(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName, String code) throws PalioException {
    Object rslt[] = getConnector(connectorName).readLine("select NAME from W_CATEGORIES where STATUS='A' and CODE=?", new Object[]{code});
    if (rslt == null) {
      throw new PalioException("Module.CMS.Error.WrongCategoryCode");
    }
    return (String) rslt[0];
	}

	public String getCategoryName(String code) throws PalioException {
	  return getCategoryName(null, code);
	 }
	
	public final String getSubCategoryIdsAsText(Long categoryId) throws PalioException {
	  return getSubCategoryIdsAsText(null, categoryId);
	}

  public final String getSubCategoryIdsAsText(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName, Long categoryId) throws PalioException {
    return getSubCategoryIdsAsText(connectorName, new Object[] {categoryId});
  }

  public final String getSubCategoryIdsAsText(Object[] categoryIds) throws PalioException {
    return getSubCategoryIdsAsText(null, categoryIds);
  }

  public final String getSubCategoryIdsAsText(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName, Object[] categoryIds) throws PalioException
  {
    // The whole lookup runs under the cache lock so that a concurrent clear or rebuild cannot
    // leave it half-filled while ids are being read.
    synchronized (categoryCache)
    {
      String cacheConnectorName = connectorName != null ? connectorName : this.connector.getName();
      // The cache holds one connector's categories at a time. A call with a different connector
      // name clears the cache and rebuilds it, and the name is recorded only after the rebuild
      // succeeds. If the build throws, the old name stays and the next call rebuilds again.
      if (categoryCache.isEmpty() || !cacheConnectorName.equals(categoryCacheConnectorName)) {
        categoryCache.clear();
        buildCategoryCache(getConnector(connectorName));
        categoryCacheConnectorName = cacheConnectorName;
      }
  
      StringBuilder buf = new StringBuilder(128);
      // Ids are appended from last to first, joined by commas. For example, if the cache maps 5 to
      // "6,8" and 7 to "9", then the input {5, 7} gives "9,6,8".
      for (int i = categoryIds.length - 1; i >= 0; i--)
      {
        buf.append(categoryCache.get(categoryIds[i]));
        if (i > 0)
          buf.append(",");
      }
      return buf.toString();
    }
  }

	public void clearCategoryCache() {
    synchronized (this.categoryCache) {
      this.categoryCache.clear();
    }
	}

	private final HashMap<Long,String> categoryCache = new HashMap<Long,String>();

	private String categoryCacheConnectorName;

	private void buildCategoryCache(SQLConnectable connection) throws PalioException
	{
	 synchronized (categoryCache)
	 {
	     // All category rows are read regardless of STATUS. This differs from the code-to-id
	     // cache, which holds only active categories.
	     final LinkedList<Object[]> data = connection.read("select ID, PARENT_ID from W_CATEGORIES");
	     final Iterator<Object[]> i = data.iterator();
	     Iterator<Object[]> children;
	     final StringBuffer buf = new StringBuffer(64);
	     Object[] row;
	
	     while(i.hasNext()) {
	       row = i.next();
	       children = Util.getChildren(data, row[0], Boolean.TRUE).iterator();
	       buf.setLength(0);
	       while(children.hasNext()) {
	         buf.append(children.next()[0]);
	         if( children.hasNext() ) {
	           buf.append(",");
	         }
	       }
	       // Each category id maps to the comma-separated first column of the rows returned by
	       // Util.getChildren for that id. The result is an empty string when there are none.
	       this.categoryCache.put((Long)row[0], buf.toString());
	     }
	 }
	}

	private static final String ITEM_TYPE_TEXT = "T";
  private static final String ITEM_TYPE_DATE = "D";
  private static final String ITEM_TYPE_NUMBER = "N";
  private static final String ITEM_TYPE_MEDIA = "M";
  
  private static final String getNewsItem_SQL =
      "select nit.TYPE, ni.DATE_ITEM, ni.NUMERIC_ITEM, ni.TEXT_ITEM, ni.MEDIA_ITEM_ID" +
          " from W_NEWS_ITEMS ni, W_NEWS n, W_NEWS_ITEM_TYPES nit" +
          " where n.ID=ni.NEWS_ID and nit.TYPE_ID=n.TYPE_ID and nit.ID=ni.TYPE_ID" +
          " and n.ID=? and ni.LANGUAGE_ID=? and nit.NAME=?";

  public Object getNewsItem(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName, Long newsId, Long languageId, String itemName) throws PalioException {
    Object[] rslt = getConnector(connectorName).readLine(getNewsItem_SQL, new Object[] {newsId, languageId, itemName});
    if (rslt == null) {
      return null;
    } else if (ITEM_TYPE_DATE.equals(rslt[0])) {
      return rslt[1];
    } else if (ITEM_TYPE_NUMBER.equals(rslt[0])) {
      return rslt[2];
    } else if (ITEM_TYPE_TEXT.equals(rslt[0])) {
      return rslt[3];
    } else if (ITEM_TYPE_MEDIA.equals(rslt[0])) {
      return rslt[4];
    } else {
      // An unrecognised type returns null, the same result as a missing item, so callers cannot
      // tell the two apart.
      return null;
    }
  }

  public Object getNewsItem(Long newsId, Long languageId, String itemName) throws PalioException {
    // The module connector is passed by name, so it is resolved through the instance rather than
    // taken from the field.
    return getNewsItem(getConnector().getName(), newsId, languageId, itemName);
  }

  private static final String getNewsTypeIdByCode_SQL = "select ID from W_NEWS_TYPES where CODE=?";

  public Long getNewsTypeIdByCode(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName, String newsTypeCode) throws PalioException {
    Object[] rslt = getConnector(connectorName).readLine(getNewsTypeIdByCode_SQL, new Object[] {newsTypeCode});
    if (rslt == null) {
      throw new PalioException("Module.CMS.Error.WrongNewsTypeCode");
    }
    return (Long) rslt[0];
  }

  public Long getNewsTypeIdByCode(String newsTypeCode) throws PalioException {
    return getNewsTypeIdByCode(null, newsTypeCode);
  }

  private static final String getLanguageIdByCode_SQL = "select ID from W_LANGUAGES where CODE=?";

  public Long getLanguageIdByCode(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connectorName, String languageCode) throws PalioException {
    Object rslt[] = getConnector(connectorName).readLine(getLanguageIdByCode_SQL, new Object[] {languageCode});
    if (rslt == null) {
      throw new PalioException("Module.CMS.Error.WrongLanguageCode");
    }
    return (Long) rslt[0];
  }

  public Long getLanguageIdByCode(String languageCode) throws PalioException {
    return getLanguageIdByCode(null, languageCode);
  }

  
  /**
   * Zwraca @URL z modułu wmedia. Metoda nie zakłada, że jest
   * wykonywana w pętli dla listy obiektów:
   *  <ul>
   *    <li> tworzy nowy bufor,
   *    <li> pobiera bieżący obiekt request,
   *    <li> pobiera bieżącą instancję Palio.
   *  </ul>
   *
   * @param ID id obiektu w bazie
   *
   * @param longVersion true - użyty zostanie host bieżącego zapytania,
   *        false - host mediów instancji
   *
   * @return @URL wmedia lub null jeżeli klient nie jest HTMLem
   */
  @Deprecated
  public static String mediaURL( @PalioParam(meaning = PalioParamMeaning.OBJECT_ID)
                                 Object ID ,Boolean longVersion)
  { return mediaURL(null, ID, longVersion); }  
  
  /**
   * Zwraca @URL z modułu wmedia. Metoda nie zakłada, że jest
   * wykonywana w pętli dla listy obiektów:
   *  <ul>
   *    <li> tworzy nowy bufor,
   *    <li> pobiera bieżący obiekt request,
   *    <li> pobiera bieżącą instancję Palio.
   *  </ul>
   *
   * @param connector nazwa konectora zdefiniowana w Palio
   *
   * @param ID id obiektu w bazie
   *
   * @param longVersion true - użyty zostanie host bieżącego zapytania,
   *        false - host mediów instancji
   *
   * @return @URL wmedia lub null jeżeli klient nie jest HTMLem
   */
  
  @Deprecated
  public static String mediaURL( @PalioParam (meaning = PalioParamMeaning.CONNECTOR_NAME)
                                 String connector,
                                 @PalioParam(meaning = PalioParamMeaning.OBJECT_ID)
                                 Object ID, Boolean longVersion )
  {
    Current    current  = Instance.getCurrent();
  	Instance   instance = current.getInstance();
    StringBuilder   buf      = new StringBuilder(512);

    // Clients that are not html get null instead of a URL.
    if( !current.getClientType().equals("html") )
      return null;

    // longVersion is unboxed and must not be null. True uses the host of the current query, and
    // false uses the instance media host.
    Page._hostURL( buf, current, instance.mediaSecure()
            , longVersion.booleanValue() ?
                current.getQueryHost() :
                instance.mediaHost(), null);


    buf.append("html.wmedia?");

    // The offset marks where the query string starts, so the checksum covers only the parameters
    // after "html.wmedia?".
    int offset = buf.length();

    buf.append("_Instance=").append( instance.getName() );
    // The connector parameter is added only when a name is given. The separators are written as
    // &amp; for embedding in HTML.
    if (connector != null) {
      buf.append("&amp;_Connector=");
      buf.append(connector);
    }
    buf.append("&amp;_ID=");
    buf.append( ID );

    return Utils.HTTPaddCheckSum( instance.getSID(), buf, offset );
  }
  
  public static String clearContent(String content){
    String clear = content.replaceAll("<P [^(</P>).]*>", "");
    clear = clear.replaceAll("</P>", "\n");
    return clear;
  }
  

  /** Wyszukuje linki WWW w tekście i tworzy z nich linki HTML. */
  public static String createUrlLinks(String text) {
    return createUrlLinks(text, null);
  }

  /** Wyszukuje linki WWW w tekście i tworzy z nich linki HTML.
   * @param maxLinkLength maksymalana długość linka WWW, która może zostać
   *        skrócona do niej (patrz {@link CMSUtil#createUrlLinks(String, Long)});
   *        może być <code>null</code>. */
  public static String createUrlLinks(String text, Long maxLinkLength) {
    return CMSUtil.createUrlLinks(text, maxLinkLength);
  }

  /** Wyszukuje adresy e-mail w tekście i tworzy z nich linki HTML. */
  public static String createEmailLinks(String text) {
    return CMSUtil.createEmailLinks(text);
  }

  private static final String GET_NEWS_SQL =
      "select n.ID, n.PUBLICATION_DATE, std.TITLE, std.LEAD, std.CONTENT" +
      " from W_NEWS n, W_NEWS_STD_ITEMS std" +
      " where n.ID=std.NEWS_ID and n.ID=? and std.LANGUAGE_ID=(select ID from W_LANGUAGES where CODE=?)";

  /**
   * Wyszukuje pozycję o danym identyfikatorze i zwraca
   * pola: ID, Data publikacji, Tytuł, Lead, Treść.
   *
   * @param language Kod języka
   * @return obiekt Object[]
   */
  public Object[] getNews(Long newsId, String language) throws PalioException {
    // The language is given as a code and resolved by a subquery. The readLine result is returned
    // as is, so a missing news item is not turned into an exception.
    return getConnector().readLine(GET_NEWS_SQL, new Object[] {newsId, language});
  }


/**
   * Buduje i wykonuje zapytanie o najnowsze newsy.
   */
  private LinkedList<Object[]> getLatestNews(String           newsType
                      , Object[]        categories
                      , Boolean         includeSubcategories
                      , String          language
                      , Long            urgency
                      , Boolean         firstPageInPortal
                      , Boolean         firstPageInCategory
                      , Boolean         mainInCategory
                      , Long            limit
  ) throws PalioException
  {
    StringBuilder query = new StringBuilder();
    // Parameters are added in the same order as their placeholders appear in the query. Moving an
    // append without moving the matching add binds values to the wrong placeholders.
    LinkedList<Object> queryParams = new LinkedList<Object>();

    if ( categories == null) {
      query.append("select n.ID, n.PUBLICATION_DATE");
      query.append(" as publication_date, std.TITLE, std.LEAD from W_NEWS n, W_NEWS_STD_ITEMS std where n.ID=std.NEWS_ID ");

      query.append("and n.PUBLICATION_DATE<=? ");

      query.append("and (n.EXPIRE_DATE is null");
      query.append(" or n.EXPIRE_DATE>=?) ");

      // One Date instance is used for both placeholders, so the publication and expiry checks
      // compare against the same instant.
      Date now = new Date();
      queryParams.add(now);
      queryParams.add(now);
    } else  if ( categories.length == 1 && ( ( includeSubcategories == null ) || (includeSubcategories.booleanValue() == false) ) ) {
      query.append("select n.ID, nc.PUBLICATION_DATE");
      query.append(" as publication_date, std.TITLE, std.LEAD from W_NEWS n, W_NEWS_STD_ITEMS std, ");
      query.append("W_NEWS_CATEGORIES nc where n.ID=std.NEWS_ID and nc.NEWS_ID=n.ID ");

      query.append("and nc.CATEGORY_ID=(select ID from W_CATEGORIES where CODE=?) ");
      queryParams.add(categories[0]);

      query.append("and nc.PUBLICATION_DATE<=? ");
      query.append("and (nc.EXPIRE_DATE is null");
      query.append(" or nc.EXPIRE_DATE>=?) ");
      Date now = new Date();
      queryParams.add(now);
      queryParams.add(now);

      if (firstPageInCategory != null) {
        // Only the literals Y or N are ever inlined here, so no bound parameter is needed.
        query.append("and nc.FIRST_PAGE='");
        query.append(firstPageInCategory.booleanValue() ? "Y" : "N");
        query.append("' ");
      }
      if (mainInCategory != null) {
        query.append("and nc.IS_MAIN='");
        query.append(mainInCategory.booleanValue() ? "Y" : "N");
        query.append("' ");
      }
    } else {
      // Several categories, or any request with subcategories, filter on the news item's own dates
      // and require a link to at least one of the resolved category ids.
      query.append("select n.ID, n.PUBLICATION_DATE");
      query.append(" as publication_date, std.TITLE, std.LEAD from W_NEWS n, W_NEWS_STD_ITEMS std where n.ID=std.NEWS_ID ");

      query.append("and n.PUBLICATION_DATE<=? ");

      query.append("and (n.EXPIRE_DATE is null");
      query.append(" or n.EXPIRE_DATE>=?) ");
      Date now = new Date();
      queryParams.add(now);
      queryParams.add(now);
      StringBuilder cats = new StringBuilder();

      // Codes are resolved through the active-category cache, so an unknown code throws before any
      // query runs. With includeSubcategories, each code expands to its cached list of related
      // ids.
      for (int i=0; i<categories.length; i++) {
        if ( i>0 ) cats.append(",");
        if ( includeSubcategories != null && includeSubcategories.booleanValue() ) {
          cats.append(getSubCategoryIdsAsText(getCategoryIdByCode(categories[i].toString())));
        } else {
          cats.append(getCategoryIdByCode(categories[i].toString()));
        }
      }
      query.append("and exists (select CATEGORY_ID from W_NEWS_CATEGORIES where NEWS_ID=");
      query.append("n.ID");
      query.append(" and CATEGORY_ID in(").append(cats.toString()).append(")) ");
    }

    if (urgency != null) {
      query.append("and n.URGENCY<=? ");
      queryParams.add(urgency);
    }

    if (firstPageInPortal != null) {
      query.append("and n.FIRST_PAGE='");
      query.append(firstPageInPortal.booleanValue() ? "Y" : "N");
      query.append("' ");
    }

    if( language != null )
    {
    	query.append("and std.LANGUAGE_ID=(select ID from W_LANGUAGES where CODE=?) ");
      queryParams.add(language);
    }

    if (newsType != null) {
      query.append("and n.TYPE_ID=(select ID from W_NEWS_TYPES where CODE=?) ");
      queryParams.add(newsType);
    }

    // Only news with status A is returned. Ordering uses the publication_date alias, which is the
    // per-category date in the single-category branch and the news item's date otherwise.
    query.append("and n.STATUS='A' ");
    query.append("order by publication_date desc");

    return getConnector().read(query.toString(), queryParams.toArray(),
    		              null, Long.valueOf(1L), limit, (String)null);
  }

  /**
   * Wyszukuje na wszystkich kategoriach, niezależnie czy serwis lub newsy
   * stronicowane na pierwszej stronie są wybrane (parametry firstPageInCategory i mainInCategory).
   *
   * @param newsType Typ newsa
   * @param language Kod języka newsa
   * @param urgency Urgency
   * @param firstPageInPortal czy news ma być na pierwszej stronie w portalu
   * @param limit Maksymalna ilość newsów
   * @return LinkedList obiektów Object[] z polami: ID, Data publikacji, Tytuł, Lead
   */
  public LinkedList getLatestNews(String newsType, String language, Long urgency, Boolean firstPageInPortal, Long limit)
      throws PalioException {
    // A null category array selects the branch that filters on the news item's own dates and
    // ignores categories.
    return getLatestNews(newsType, null, null, language, urgency, firstPageInPortal, null, null, limit);
  }

  /**
   * @param newsType Typ newsa
   * @param category Kod kategorii
   * @param language Kod języka newsa
   * @param urgency Urgency
   * @param firstPageInPortal Czy news ma być widoczny na pierwszej stronie w portalu
   * @param firstPageInCategory Czy news ma być widoczny na pierwszej stronie w danej kategorii
   * @param mainInCategory Czy news główny dla danej kategorii
   * @param limit Maksymalna ilość newsów do pobrania
   * @return lista newsów z polami: [ID], [PUBLICATION_DATE], [TITLE], [LEAD]
   */
  public LinkedList getLatestNews(String newsType, String category, String language, Long urgency,
      Boolean firstPageInPortal, Boolean firstPageInCategory, Boolean mainInCategory, Long limit)
      throws PalioException {
    // Even a null category is wrapped in a one-element array, so this overload always takes the
    // single-category branch.
    return getLatestNews(newsType, new Object[] {category}, Boolean.valueOf(false),
        language, urgency, firstPageInPortal, firstPageInCategory, mainInCategory, limit);
  }

  /**
   * @param newsType Typ newsa
   * @param categories Kody kategorii (String)
   * @param includeSubcategories Czy uwzględniać także poniższe kategorie
   * @param language Kod języka newsa
   * @param urgency Urgency
   * @param firstPageInPortal Czy news ma być widoczny na pierwszej stronie w portalu
   * @param limit Maksymalna ilość newsów do pobrania
   * @return lista newsów z polami: [ID], [PUBLICATION_DATE], [TITLE], [LEAD]
   */
  public LinkedList getLatestNews(String newsType, Object[] categories, Boolean includeSubcategories,
      String language, Long urgency, Boolean firstPageInPortal, Long limit)
      throws PalioException {
    return getLatestNews(newsType, categories, includeSubcategories,
        language, urgency, firstPageInPortal, null, null, limit);
  }

  private String getMediaUrl(Long id, Boolean thumbnail) {
    Current current = Instance.getCurrent();
    Instance instance = current.getInstance();
    StringBuilder buf = new StringBuilder(512);

    if( !current.getClientType().equals("html") )
      return null;

    Page._hostURL( buf, current, instance.mediaSecure(), instance.mediaHost(), null );
    buf.append("html.wmedia?");

    int offset = buf.length();

    buf.append("_Instance=").append(instance.getName());
    // The URL always names the module connector, never one chosen by the caller.
    if (this.connector != null) {
      buf.append("&amp;_Connector=");
      buf.append(getConnector().getName());
    }
    // thumbnail is unboxed and must not be null.
    if (thumbnail) {
      buf.append("&amp;_Thumb=true");
    }
    buf.append("&amp;_ID=");
    buf.append(id);

    return Utils.HTTPaddCheckSum(instance.getSID(), buf, offset);

  }

  private static final String GET_MAIN_IMAGE_ID_SQL =
      "select MEDIA_ID from W_NEWS_MEDIA where NEWS_ID=? and IS_MAIN='Y'";

  private static final String GET_IMAGE_THUMBNAIL_SQL =
      "select ID, WIDTH, HEIGHT from W_MEDIA_THUMBNAILS where MEDIA_ID=? and THUMBNAIL_TYPE_ID=(select ID from W_THUMBNAIL_TYPES where CODE=? and STATUS='A')";

  private static final String GET_IMAGE_SQL =
      "select ID, WIDTH, HEIGHT from W_MEDIA where ID=?";

  /**
   *
   * @param newsId id newsa
   * @param thumbnailTypeCode Kod miniaturki
   * @return tablica z elementami: 1. URL, 2. szerokość, 3. wysokość
   */
  public Object[] getMainImage(Long newsId, String thumbnailTypeCode) throws PalioException {
    // Null is returned when the news has no media marked IS_MAIN='Y'.
    Object[] rslt = getConnector().readLine(GET_MAIN_IMAGE_ID_SQL, new Object[] {newsId});
    if (rslt != null) {
      return getImage((Long) rslt[0], thumbnailTypeCode);
    } else {
      return null;
    }
  }

  public Object[] getImage(Long mediaId, String thumbnailTypeCode) throws PalioException {
    // With a thumbnail type code, the URL, width and height belong to the active thumbnail of that
    // type, and the URL carries _Thumb. Without a code, they come from the media row itself. A
    // missing row gives null in both cases.
    if (thumbnailTypeCode != null) {
      Object[] rslt = getConnector().readLine(GET_IMAGE_THUMBNAIL_SQL, new Object[] {mediaId, thumbnailTypeCode});
      if (rslt != null) {
        return new Object[] {getMediaUrl((Long) rslt[0], Boolean.valueOf(true)), rslt[1], rslt[2]};
      } else {
        return null;
      }
    } else {
      Object[] rslt = getConnector().readLine(GET_IMAGE_SQL, new Object[] {mediaId});
      if (rslt != null) {
        return new Object[] {getMediaUrl((Long) rslt[0], Boolean.valueOf(false)), rslt[1], rslt[2]};
      } else {
        return null;
      }
    }
  }
  
  public String getMediaUrl(@PalioParam(meaning = PalioParamMeaning.MEDIA_ID) Long mediaId) {
    return getMediaUrl(mediaId, Boolean.valueOf(false));
  }

  public final String exportNewsML( @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector
                                  , Long       newsID
                                  , Long       langID
                                  , Map        parameters )
                                  throws PalioException {
    return exportNewsML( connector
                       , newsID
                       , langID                     
                       , parameters
                       , null );
  }

  /**
   * Zwraca News, opcjonalnie poddany przekształceniu przez stylesheet XSLT
   * @param connector Nazwa konektora z którego plik zasobu ma zostać pobrany
   * @param newsID newsID
   * @param langID langID
   * @param parameters parametry do konwersji XSLT jeśli plik XSLT będzie podany
   * @param xslt ścieżka do pliku XSLT względem instancji, jeśli null to plik nie będzie przetwarzany
   * @return News
   */
  public final String exportNewsML( @PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector
                                  , Long    newsID
                                  , Long    langID
                                  , Map     parameters
                                  , String  xslt)
                                  throws PalioException {
    return exporter.exportNewsML( connector
                                , newsID
                                , langID                     
                                , parameters
                                , xslt );

  }
  
  /**
   * Eksport newsa do pliku.
   * @param connector Nazwa konektora ze źródłowej bazy danych
   * @param newsID Identyfikator newsa
   * @param langID Identyfikator języka
   * @param parameters Parametry
   * @param xslt Stylesheet XSLT do konwersji
   * @param serverDir Katalog docelowy na serwerze
   * @param compress Czy ma być utworzony plik skompresowany
   */
  public final void exportNewsML( @PalioParam (meaning = PalioParamMeaning.CONNECTOR_NAME) String connector
                                , Long   newsID
                                , Long   langID
                                , Map    parameters
                                , String xslt
                                , String serverDir
                                , Boolean compress
                                ) throws IOException, PalioException {
    exporter.exportNewsML( connector
                         , newsID
                         , langID
                         , parameters
                         , xslt
                         , serverDir
                         , compress );
  }
  
  /**
   * Wyeksportuj newsa do plików
   * @param connector Connector
   * @param newsId ID newsa
   * @param languageId ID języka
   * @param includeCategories Czy dołączyć kategorie
   * @param includeMedia Czy dołączyć media
   * @param xslt Ścieżka do pliku z przekształceniem XSLT
   * @param filename Ścieżka docelowa na serwerze
   * @param compress Czy wynik ma być skompresowany
   * @throws IOException
   * @throws PalioException
   */
  public final void exportNews( @PalioParam (meaning = PalioParamMeaning.CONNECTOR_NAME) String connector
                              , Long newsId
                              , Long languageId
                              , Boolean includeCategories
                              , Boolean includeMedia
                              , String xslt
                              , String filename
                              , Boolean compress
                              ) throws IOException, PalioException {
    exporter.exportNews( connector
                       , newsId
                       , languageId
                       , includeCategories
                       , includeMedia
                       , xslt
                       , filename 
                       , compress );
  }

  /**
   * Wyeksportuj newsa do stringu
   * @param connector Connector
   * @param newsId ID newsa
   * @param languageId ID języka
   * @param outputEncoding Kodowanie wyniku
   * @param includeCategories Czy dołączyć kategorie
   * @param xslt Ścieżka do pliku z przekształceniem XSLT
   * @return Wyeksportowany news
   * @throws IOException
   * @throws PalioException
   */
  public final String exportNews( @PalioParam (meaning = PalioParamMeaning.CONNECTOR_NAME) String connector
                                , Long newsId
                                , Long languageId
                                , String outputEncoding
                                , Boolean includeCategories
                                , String xslt
                                ) throws IOException, PalioException {
    return exporter.exportNews( connector
                              , newsId
                              , languageId
                              , outputEncoding
                              , includeCategories
                              , xslt );
  }
  
  /**
   * Wyeksportuj newsa do stringu
   * @param connector Connector
   * @param newsId ID newsa
   * @param languageId ID języka
   * @param outputEncoding Kodowanie wyniku
   * @param includeCategories Czy dołączyć kategorie
   * @return Wyeksportowany news
   * @throws IOException
   * @throws PalioException
   */
  public final String exportNews( @PalioParam (meaning = PalioParamMeaning.CONNECTOR_NAME) String connector
                                , Long newsId
                                , Long languageId
                                , String outputEncoding
                                , Boolean includeCategories
                                ) throws IOException, PalioException {
    return exportNews( connector
                     , newsId
                     , languageId
                     , outputEncoding
                     , includeCategories
                     , null
                     );
  }
  
  /**
   * Wyeksportuj newsa do stringu
   * @param newsId ID newsa
   * @param languageId ID języka
   * @param outputEncoding Kodowanie wyniku
   * @param includeCategories Czy dołączyć kategorie
   * @return Wyeksportowany news
   * @throws IOException
   * @throws PalioException
   */
  public final String exportNews( Long newsId
                                , Long languageId
                                , String outputEncoding
                                , Boolean includeCategories
                                ) throws IOException, PalioException {
    // Uses the module connector and no XSLT.
    return exportNews( getConnectorName()
                     , newsId
                     , languageId
                     , outputEncoding
                     , includeCategories
                     , null
                     );
  }
  
  /**
   * Wyeksportuj newsa do stringu
   * @param newsId ID newsa
   * @param outputEncoding Kodowanie wyniku
   * @param includeCategories Czy dołączyć kategorie
   * @return Wyeksportowany news
   * @throws IOException
   * @throws PalioException
   */
  public final String exportNews( Long newsId
                                , String outputEncoding
                                , Boolean includeCategories
                                ) throws IOException, PalioException {
    // Uses the module connector with no language id and no XSLT.
    return exportNews( getConnectorName()
                     , newsId
                     , null
                     , outputEncoding
                     , includeCategories
                     , null
                     );
  }

  /**
   * Wyeksportuj newsa do stringu
   * @param newsId ID newsa
   * @param includeCategories Czy dołączyć kategorie
   * @return Wyeksportowany news
   * @throws IOException
   * @throws PalioException
   */
  public final String exportNews( Long newsId
                                , Boolean includeCategories
                                ) throws IOException, PalioException {
    // Uses the module connector, no language id, utf-8 output and no XSLT.
    return exportNews( getConnectorName()
                     , newsId
                     , null
                     , "utf-8"
                     , includeCategories
                     , null
                     );
  }
  
  /**
   * Wyeksportuj newsa do stringu
   * @param newsId ID newsa
   * @return Wyeksportowany news
   * @throws IOException
   * @throws PalioException
   */
  public final String exportNews( Long newsId ) throws IOException, PalioException {
    // The defaults are the module connector, no language id, utf-8 output, categories included and
    // no XSLT.
    return exportNews( getConnectorName()
                     , newsId
                     , null
                     , "utf-8"
                     , Boolean.TRUE
                     , null
                     );    
  }
  
}
