/*
 * Implements a news module that reads published news items and dictionaries from SQL connectors
 * and edits news, users and roles. Read methods come in pairs: one uses the connector named by the
 * "connector" config parameter, the other takes a connector name, and both delegate to a private
 * method that takes the resolved SQLConnectable. List queries are assembled in a StringBuilder by
 * one of the beginQuery variants, which leave an open FROM or WHERE clause that the caller must
 * complete. Write methods always use the instance's Palio connector and share transactions through
 * maybeStartTransaction. Multi-page bodies are split on a fixed HTML comment marker.
 */
package palio.modules;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * Newser. Moduł realizujący system newsowy.
 * <BR>Zawiera:<br>
 * <ul>
 *  <li>adresy grafik i multimediów</li>
 *  <li>odczyt list newsów i pojedynczych newsów</li>
 *  <li>bezpośrednia obsługa kilkustronicowych newsów - zwraca kolejne strony, ich ilość, listę stron</li>
 *  <li>modyfikacje i dodawanie newsów</li>
 *  <li>obsługa użytkowników i ich ról</li>
 * </ul>
 */
public final class Newser extends Module implements Constants 
{
    /**
     * Runs when the class is initialised and registers the module with ModuleManager under the
     * name "newser".
     */
    static
    { 
    	ModuleManager.registerModule("newser", Newser.class, 2);
    }

    @Override
    public final String getVersion() { return VERSION; }
    private static final String VERSION = "1.1.2";
    
    
    /**
     * Reads the "connector" config parameter once, after the Module superclass constructor, so
     * every overload without a connector name uses the same connector for the life of the
     * instance.
     */
    public Newser(Instance instance, Properties params)
    { 
        super(instance, params);
        String connectorParam = (getConfigParam("connector"));
        // When the parameter is missing, the connector named "data" is used.
        defaultConector = (connectorParam != null) ? connectorParam : "data";
    }
   
    /**
     * Connector name used by every overload that takes no connector argument.
     */
    private final String defaultConector;
    public String getDefaultConnector() { return defaultConector; }

    // --------------------------------------------------------------------
    // grafika
    // --------------------------------------------------------------------

    public final String imageURL(Object ID) throws PalioException
    {
    	// Passes the media kind "NewserImage" and a null attachment flag to Page._mediaURL, so
    	// this form leaves the attachment choice to that method's default.
    	return Page._mediaURL(defaultConector, "NewserImage", ID, null); 
    }

    /**
     * Same as the single-argument form, but the caller's attachment flag is forwarded unchanged,
     * and it may be null.
     */
    public final String imageURL(Object ID, Boolean asAttachment) throws PalioException 
    {
        return Page._mediaURL(defaultConector, "NewserImage", ID, asAttachment);
    }

    public final String imageURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object ID) throws PalioException
    {
    	return Page._mediaURL(connector, "NewserImage", ID, null); 
    }

    public final String imageURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object ID, Boolean asAttachment) throws PalioException 
    {
        return Page._mediaURL(connector, "NewserImage", ID, asAttachment);
    }

    // --------------------------------------------------------------------
    // odczyt informacji wielomedialnych
    // --------------------------------------------------------------------

    public final String mediaURL(Object ID) throws PalioException
    {
    	// Same delegation as imageURL, but with the media kind "NewserMedia", so image and
    	// multimedia identifiers are resolved separately.
    	return Page._mediaURL(defaultConector, "NewserMedia", ID, null); 
    }

    public final String mediaURL(Object ID, Boolean asAttachment) throws PalioException 
    {
        return Page._mediaURL(defaultConector, "NewserMedia", ID, asAttachment);
    }

    public final String mediaURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object ID) throws PalioException
    {
    	return Page._mediaURL(connector, "NewserMedia", ID, null); 
    }

    public final String mediaURL(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object ID, Boolean asAttachment) throws PalioException 
    {
        return Page._mediaURL(connector, "NewserMedia", ID, asAttachment);
    }

    // --------------------------------------------------------------------
    // odczyt listy newsów
    // --------------------------------------------------------------------

    private void beginQuery(StringBuilder buf, boolean distinct, boolean withContent) // (N_NEWS)
    {
        // Writes the shared SELECT list for news queries, optionally with DISTINCT. The rows are
        // 16 columns indexed 0–15: id, parent, icon, section id and name, matter id and name,
        // user, publication and expiry dates, title, uptitle, lead, HTML body, WAP title and WAP
        // body.
        buf.append("select ");
        if(distinct)
            buf.append("distinct ");
        // The section and matter names come from the aliases s and m, so every caller must join
        // n.Section_ID to s.ID and n.Matter_ID to m.ID.
        buf.append("n.Id, n.Parent_ID, n.Icon_Id, n.Section_ID, s.Name, n.Matter_ID, m.Name, n.User_ID, n.Pub_Date, n.Expire_Date, n.Title, n.Uptitle, n.Lead, ");
        if(withContent)
        {
            buf.append("n.Content_HTML");
        }
        else
        {
            // zamiast treści tylko jej długość
            buf.append("coalesce(length(n.content_HTML),0)");
        }
        // When withContent is false, the two body columns hold their lengths instead of the text,
        // and a null body gives 0 through coalesce. Header lists stay small and still show whether
        // a body exists.
        buf.append(", n.Title_WAP, ");
        if(withContent)
        {
            buf.append("n.Content_WAP");
        }
        else
        {
            buf.append("coalesce(length(n.content_wap), 0)");
        }
        // The FROM clause ends with a trailing comma, so the caller must append at least the
        // "n_news n" table and a WHERE clause, or the SQL is invalid.
        buf.append(" from n_matters m, n_sections s, ");
    }

    /**
     * Each dictionary reader has this shape: a private method that runs a fixed query on an
     * already resolved connector, and two public overloads that resolve either the default or a
     * named connector.
     */
    private List allCategories(SQLConnectable connector) throws PalioException
    {
        return connector.read("select id, name from n_categories order by name");
    }
   
    /**
     * Lista kategorii.
     * SQL: select id, name from n_categories order by name
     */
    public final List allCategories() throws PalioException
    {
        // The connector is cast to SQLConnectable, so a configured connector of another type fails
        // here with a ClassCastException.
        return allCategories((SQLConnectable)instance.getConnector(defaultConector));
    }

    public final List allCategories(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector)  throws PalioException
    {
        return allCategories((SQLConnectable)instance.getConnector(connector));
    }

    private List allMatters(SQLConnectable connector) throws PalioException
    {
        return connector.read("select id, name from n_matters order by name");
    }

    /**
     * Lista spraw.
     * SQL: select id, name from n_matters order by name
     */
    public final List allMatters() throws PalioException
    {
        return allMatters((SQLConnectable)instance.getConnector(defaultConector));
    }

    public final List allMatters(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector)  throws PalioException
    {
        return allMatters((SQLConnectable)instance.getConnector(connector));
    }

    private List allSections(SQLConnectable connector) throws PalioException
    {
        return connector.read("select id, name from n_sections order by name");
    }

    /**
     * Lista sekcji.
     * SQL: select id, name from n_sections order by name
     */
    public final List allSections() throws PalioException
    {
        return allSections((SQLConnectable)instance.getConnector(defaultConector));
    }

    public final List allSections(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector) throws PalioException
    {
        return allSections((SQLConnectable)instance.getConnector(connector));
    }

    private List allRegions(SQLConnectable connector) throws PalioException
    {
        return connector.read("select id, name from n_regions order by name");
    }
    /**
     * Lista regionów, w których odbywają się zdarzenia newsowe.
     * SQL: select id, name from n_regions order by name
     */
    public final List allRegions() throws PalioException
    {
        return allRegions((SQLConnectable)instance.getConnector(defaultConector));
    }

    public final List allRegions(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector) throws PalioException
    {
        return allRegions((SQLConnectable)instance.getConnector(connector));
    }

    private Object[] getNews(SQLConnectable connector, Object newsID, boolean withContent) throws PalioException
    {
        StringBuilder buf = new StringBuilder(512);
        // Uses the plain column list without DISTINCT, because a single news id joined to exactly
        // one matter and one section gives at most one row.
        beginQuery(buf, false, withContent);
        buf.append("n_news n where n.id=? ")
           .append(" and n.matter_ID=m.ID and n.section_ID=s.ID");
        // readLine returns the single matching row as an array in beginQuery's column order, with
        // the id bound as a parameter.
        return connector.readLine(buf.toString(), new Object[]{newsID});
    }

    /**
     * Ogłoszenie.
     * SQL: select ...
     */
    public final Object[] getNews(Object ID) throws PalioException
    {
        return getNews((SQLConnectable)instance.getConnector(defaultConector), ID, true);
    }

    public final Object[] getNews(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object ID) throws PalioException
    {
        return getNews((SQLConnectable)instance.getConnector(connector), ID, true);
    }

    /**
     * Ogłoszenie bez treści (nagłówek).
     * SQL: select ...
     */
    public final Object[] getNewsHeader(Object ID) throws PalioException
    {
        return getNews((SQLConnectable)instance.getConnector(defaultConector), ID, false);
    }

    public final Object[] getNewsHeader(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object ID) throws PalioException
    {
        return getNews((SQLConnectable)instance.getConnector(connector), ID, false);
    }

    private Object[] getNewsBody(SQLConnectable connector, Object newsID) throws PalioException
    {
        StringBuilder buf = new StringBuilder(512);
        // Reads only the two body columns, without the dictionary joins used by getNews.
        buf.append("select content_html, content_wml from n_news where id=?");
        return connector.readLine(buf.toString(), new Object[]{newsID});
    }

    /**
     * Treść ogłoszenia.
     * SQL: select content_html, content_wml from n_news where id=?
     */
    public final Object[] getNewsBody(Object ID) throws PalioException
    {
        return getNewsBody((SQLConnectable)instance.getConnector(defaultConector), ID);
    }

    public final Object[] getNewsBody(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object ID) throws PalioException
    {
        return getNewsBody((SQLConnectable)instance.getConnector(connector), ID);
    }

    /**
     * Ilość stron.
     * @return Ilość stron treści.
     */
    public final Long getNewsPageCount(final Long newsID) throws PalioException
    {
        // The count comes from the CONTENT column, not from CONTENT_HTML, which getNewsPage cuts
        // pages from.
        return getNewsPageCount((SQLConnectable)instance.getConnector(defaultConector), newsID);
    }

    
    /**
     * Ilość stron.
     * @return Ilość stron treści.
     */
    public final Long getNewsPageCount(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, final Long newsID) throws PalioException
    {
        return getNewsPageCount((SQLConnectable)instance.getConnector(connector), newsID);
    }

    /**
     * Returns null when the news row is missing or its CONTENT is null. Otherwise the count is at
     * least 1, because text with no marker is one page.
     */
    private Long getNewsPageCount(final SQLConnectable connector, final Long newsID) throws PalioException
    {
        // pobranie treści
        final Object[] content = connector.readLine("select CONTENT from N_NEWS where ID=?", new Object[]{newsID});
        // Checking the row first and then its first column keeps the String cast below from
        // running on a missing value.
        if((content == null) || (content[0] == null)) return null;
        // przeliczenie
        return new Long(getNewsPageCount((String)content[0]));
    }

    /**
     * Counts pages as one plus the markers found at position 1 or later. For example,
     * "A<!--NEWSER:NOWA_STRONA-->B<!--NEWSER:NOWA_STRONA-->C" gives 3, and an empty string gives
     * 1.
     */
    private int getNewsPageCount(String newsContent)
    {
        int count = 0;
        // The first pass always runs because pos starts at 0. Later passes search from one
        // character past the last match, so the loop moves forward and ends when indexOf returns
        // -1. A marker at index 0 is never counted.
        for(int pos=0; pos>=0; pos=newsContent.indexOf(NEWS_NEW_PAGE_IDENTIFIER, pos))
        {
            ++pos;
            ++count;
        }
        return count;
    }
    /**
     * Page separator embedded in a news body. getNewsPageCount, getNewsPage and getNewsPages all
     * split on this exact, case-sensitive text.
     */
    private static final String NEWS_NEW_PAGE_IDENTIFIER = "<!--NEWSER:NOWA_STRONA-->";
    

    /**
     * Strona newsa.
     * @param newsID Id newsa.
     * @param pageNumber Numer strony.
     * @return Wybrana strona newsa.
     */
    public final String getNewsPage(final Long newsID, final Long pageNumber) throws PalioException
    {
        return getNewsPage((SQLConnectable)instance.getConnector(defaultConector), newsID, pageNumber);
    }

    /**
     * Strona newsa.
     * @param newsID Id newsa.
     * @param pageNumber Numer strony.
     * @return Wybrana strona newsa.
     */
    public final String getNewsPage(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, final Long newsID, final Long pageNumber) throws PalioException
    {
        return getNewsPage((SQLConnectable)instance.getConnector(connector), newsID, pageNumber);
    }

    private String getNewsPage(final SQLConnectable connector, final Long newsID, final Long pageNumber) throws PalioException
    {
        // Zero or negative page numbers become page 1, so a request for page 0 returns the first
        // page instead of null.
        int page=pageNumber.intValue();
        // poprawność parametru
        if(page<1) page = 1;
        // pobranie treści
        final Object[] line = connector.readLine("select CONTENT_HTML from N_NEWS where ID=?", new Object[]{newsID});
        // A missing row or a null CONTENT_HTML gives null, the same result as a page number beyond
        // the last page.
        if((line == null) || (line[0] == null)) return null;
        final String content = (String) line[0];
        // ilość stron
        final int count = getNewsPageCount(content);
        // poprawność numeru strony
        if(page>count) return null;
        // adresy początku i końca strony
        int begin=0;
        // Page 1 runs from the start to the first marker, or to the end when there is no marker.
        int end=content.indexOf(NEWS_NEW_PAGE_IDENTIFIER, begin);
        if(end==-1) end=content.length();
        // wybór strony
        if(page==1) return content.substring(begin, end);
        // Each pass moves begin past the previous marker and finds the next one. Tracing "A|B|C"
        // with | as the marker and page 3: after the first pass the range covers B, and after the
        // second it covers C, so "C" is returned.
        for( ; (page>1); --page)
        {
            begin = end+NEWS_NEW_PAGE_IDENTIFIER.length();
            // When a marker is the last text in the body, the next begin reaches the end of the
            // string. The loop then stops with page still above 1, and the method returns null
            // instead of an empty page.
            if(begin>=content.length()) break;
            end=content.indexOf(NEWS_NEW_PAGE_IDENTIFIER, begin);
            if(end==-1) end=content.length();
        }
        // Only a loop that ran all the way down to page 1 gives a substring. An early break means
        // the page has no text after its marker.
        return page==1 ? content.substring(begin,end) : null;
    }

    
    /**
     * Tablica stron.
     * @param newsID Id newsa.
     * @return Tablica stron newsa.
     */
	public final Object[] getNewsPages(final Long newsID) throws PalioException
    {
        return getNewsPages((SQLConnectable)instance.getConnector(defaultConector), newsID);
    }      
    
    /**
     * Tablica stron.
     * @param newsID Id newsa.
     * @return Tablica stron newsa.
     */
    public final Object[] getNewsPages(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, final Long newsID) throws PalioException
    {
        return getNewsPages((SQLConnectable)instance.getConnector(connector), newsID);
    }      

    /**
     * Like getNewsPageCount, this reads the CONTENT column and returns null when the row or its
     * content is missing.
     */
    private Object[] getNewsPages(final SQLConnectable connector, final Long newsID) throws PalioException
    {
        // pobranie treści
        final Object[] line = connector.readLine("select CONTENT from N_NEWS where ID=?", new Object[]{newsID});
        if((line == null) || (line[0] == null)) return null;
        final String content = (String) line[0];
        // ilość stron
        int pageCount = getNewsPageCount(content);
        // tablica stron
        Object[] pages = new Object[pageCount];
        // Starting end one marker length before 0 makes the first begin equal 0, so the first page
        // needs no special case.
        int end=0-NEWS_NEW_PAGE_IDENTIFIER.length();
        int currPage=0;
        while(currPage<pageCount)
        {
            // Unlike getNewsPage, no bounds check is made here. A trailing marker gives an empty
            // last page, because indexOf from the end returns -1 and the substring from the end to
            // the end is "".
            int begin=end+NEWS_NEW_PAGE_IDENTIFIER.length();
            end=content.indexOf(NEWS_NEW_PAGE_IDENTIFIER, begin);
            // The last page has no closing marker, so it runs to the end of the content.
            if(end==-1) end=content.length();
            pages[currPage]=content.substring(begin, end);
            ++currPage;
        }
        return pages;
    }      
        
    
    /**
     * Lists news whose column (id or parent_id) matches any given value, sorted by title. The
     * column name is pasted into the SQL as given, and the values are written as quoted literals
     * by appendObjectsToQuery, not bound as parameters.
     */
    private List listNews(SQLConnectable connector, String column, Object[] IDs) throws PalioException
    {
        StringBuilder buf = new StringBuilder(512);
        beginQuery(buf, false, false);
        // IDs must be non-null and non-empty, because appendObjectsToQuery reads the last element
        // directly.
        buf.append("n_news n where n.").append(column).append(" in(");
        appendObjectsToQuery(buf, IDs);
        buf.append(") and n.matter_ID=m.ID and n.section_ID=s.ID order by title asc");
        return connector.read(buf.toString());
    }
    
    /**
     * Matches the news ids themselves.
     */
    public final List listNewsID(Object[] newsIDs) throws PalioException 
    {
    	return listNews((SQLConnectable)instance.getConnector(defaultConector), "id", newsIDs);
    }

    public final List listNewsID(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object[] newsIDs) throws PalioException 
    {
    	return listNews((SQLConnectable)instance.getConnector(connector), "id", newsIDs);
    }
    
    /**
     * Matches the parent_id column, so the result is the children of the given news items, not the
     * items.
     */
    public final List listNewsParent(Object[] newsParentIDs) throws PalioException 
    {
        return listNews((SQLConnectable)instance.getConnector(defaultConector), "parent_id", newsParentIDs);
    }

    public final List listNewsParent(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object[] newsParentIDs) throws PalioException 
    {
        return listNews((SQLConnectable)instance.getConnector(connector), "parent_id", newsParentIDs);
    }

   
    private List getNewsCategories(SQLConnectable connector, Object newsID) throws PalioException
    {
        StringBuilder buff = new StringBuilder(512);
        // Category names come from a join through the n_news_categories link table and are sorted
        // by name.
        buff.append("select Id, Name from n_categories c, n_news_categories n where n.News_Id=?");
        buff.append(" and n.Category_Id=c.Id order by name");
        // The start row LONG_ONE and the limit Integer.MAX_VALUE ask for the whole result without
        // a practical cap. A null row-count parameter name is passed through to read.
        return connector.read(buff.toString(), new Object[]{newsID}, LONG_ONE, new Integer(Integer.MAX_VALUE), (String) null);
    }

    public final List getNewsCategories(Object newsID) throws PalioException
    {
        return getNewsCategories((SQLConnectable)instance.getConnector(defaultConector), newsID);
    }

    public final List getNewsCategories(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object newsID) throws PalioException
    {
        return getNewsCategories((SQLConnectable)instance.getConnector(connector), newsID);
    }

    private List getNewsRegions(SQLConnectable connector, Object newsID) throws PalioException
    {
        StringBuilder buff = new StringBuilder(512);
        buff.append("select r.Id, r.Name from n_regions r, n_news_regions n where n.News_Id=?");
        buff.append(" and n.Region_Id=r.Id order by name");
        return connector.read(buff.toString(), new Object[]{newsID}, LONG_ONE, new Integer(Integer.MAX_VALUE), (String) null);
    }

    public final List getNewsRegions(Object newsID) throws PalioException
    {
        return getNewsRegions((SQLConnectable)instance.getConnector(defaultConector), newsID);
    }
    
    public final List getNewsRegions(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Object newsID) throws PalioException
    {
        return getNewsRegions((SQLConnectable)instance.getConnector(connector), newsID);
    }


    private List latestNews(SQLConnectable connector, Long count) throws PalioException
    {
        StringBuilder buf = new StringBuilder(512);
        beginQuery(buf, false, false);
        // Only items with status 3 whose publication date has passed and which have not expired
        // are returned. A null expire_date becomes the same "now" through coalesce, so an item
        // without an expiry date always passes the check.
        buf.append(" n_news n where n.status=3 and n.pub_date<=? and coalesce(expire_date, ?)>=?")
           .append(" and n.matter_ID=m.ID and n.section_ID=s.ID")
           .append(" order by n.pub_date desc, title asc");
        // One Date instance is bound to all three placeholders, so the publication and expiry
        // checks use the same moment.
        Date now = new Date();
        // A null count means Integer.MAX_VALUE, that is, every current item ordered from newest.
        return connector.read(buf.toString(), new Object[]{now, now, now},
            LONG_ONE, new Integer(count != null ? count.intValue() : Integer.MAX_VALUE), (String) null);
    }

    public final List latestNews(Long count) throws PalioException
    {
        return latestNews((SQLConnectable)instance.getConnector(defaultConector), count);
    }

    public final List latestNews(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, Long count) throws PalioException
    {
        return latestNews((SQLConnectable)instance.getConnector(connector), count);
    }
    
    private void appendDictionaryToQuery(StringBuilder buf, String dicName,
    								  	 boolean isNames, Object[] values)
    {
        // With isNames true, this emits a subquery that turns names into ids, for example "select
        // id from n_regions where name in ('North')". Otherwise the values are written as an id
        // list. Either way the caller supplies the surrounding "in (...)".
        if(isNames)
        {
            buf.append("select id from ");
            buf.append(dicName);
            buf.append(" where name in (");
            appendObjectsToQuery(buf, values);
            buf.append(")");
        }
        else
        {
            appendObjectsToQuery(buf, values);
        }
    }

    private void appendObjectsToQuery(StringBuilder buf, Object[] objects) 
    {
        // Writes the values as comma-separated quoted literals, for example {5, "O'Neil"} becomes
        // '5', 'O''Neil'. An empty array throws ArrayIndexOutOfBoundsException, because last is -1
        // and the final element is read unconditionally. A null array throws NullPointerException.
        int last = objects.length -1;
        // wszystkie oprócz ostatniego
        for(int i=0; i<last; i++) 
            buf.append('\'').append(escapeSql(objects[i])).append("', ");
        // ostatni    
        buf.append('\'').append(escapeSql(objects[last])).append('\'');	
    }

    // podwaja apostrofy, by wartość nie mogła wyjść poza literał SQL
    private static String escapeSql(Object value)
    {
        return String.valueOf(value).replace("'", "''");
    }

    private void beginQuery //(N_NEWS)
    (
        StringBuilder buf,
        
        boolean sectionsNames,
        Object[] sections,
        
        boolean mattersNames,
        Object[] matters,
        
        boolean regionsNames,
        Object[] regions,
        
        boolean categoriesNames,
        Object[] categories
    )
    {
    
        // A filter is on only when its array is non-null and its first element is neither null nor
        // "". Later elements are not checked, so {"", "Sport"} turns the section filter off
        // completely.
        boolean secEnable = ((sections   != null) && (sections  [0] != null) && (!sections  [0].equals("")));
        boolean matEnable = ((matters    != null) && (matters   [0] != null) && (!matters   [0].equals("")));
        boolean regEnable = ((regions    != null) && (regions   [0] != null) && (!regions   [0].equals("")));
        boolean catEnable = ((categories != null) && (categories[0] != null) && (!categories[0].equals("")));
    
        // gdy będą regiony lub kategorie to bierzemy "distinct", w przeciwnym wypadku
        // duplikatów nie będzie
        if(catEnable || regEnable)
            beginQuery(buf, true, false);
        else
            beginQuery(buf, false, false);
    
        // The link tables join in only when region or category filters are on. Because one news
        // item can match several links, DISTINCT is then chosen above so the item appears once.
        if(regEnable)
            buf.append("n_news_regions nr, ");
        if(catEnable)
            buf.append("n_news_categories nc, ");
            
        // The WHERE clause always ends with a dangling "and ", so every caller must append another
        // condition.
        buf.append("n_news n where n.matter_ID=m.id and n.section_ID=s.id and ");
    
        if(secEnable)
        {
            // Sections and matters can be matched by the dictionary name through the joined
            // aliases or by the foreign key in n_news, depending on the flag.
            if(sectionsNames)
                buf.append("s.name in (");
            else
                buf.append("n.section_ID in (");
            appendObjectsToQuery(buf, sections);
            buf.append(") and ");
        }
    
        if(matEnable)
        {
            if(mattersNames)
                buf.append("m.name in (");
            else
                buf.append("n.matter_ID in (");
            appendObjectsToQuery(buf, matters);
            buf.append(") and ");
        }
    
        if(regEnable)
        {
            buf.append("nr.region_ID in (");
        
            // Regions and categories are matched through their link tables, and the news is tied
            // back to them by news_id.
            appendDictionaryToQuery(buf, "n_regions", regionsNames, regions);
        
            buf.append(") and nr.news_id=n.id and ");
        }
            
        if(catEnable)
        {
            buf.append("nc.category_ID in (");
        
            appendDictionaryToQuery(buf, "n_categories", categoriesNames, categories);
        
            buf.append(") and nc.news_id=n.id and ");
        }
    }

    /**
     * Always treats sections, matters, regions and categories as names, because it passes true for
     * every names flag. Callers that hold ids must use findNews with the flags set to false.
     */
    private List latestNews(SQLConnectable connector, Object[] sections, Object[] matters, Object[] regions,
        Object[] categories, Long start, Long count, String paramNameRowCount) throws PalioException
    {
        StringBuilder buf = new StringBuilder(2*1024);
        beginQuery(buf, true, sections, true, matters, true, regions, true, categories);
        // Completes the dangling "and " from beginQuery with the same status and date window as
        // the simpler latestNews. The order is by publication date only.
        buf.append(" n.status=3 and n.pub_date<=? and coalesce(n.expire_date, ?)>=? order by n.pub_date desc");

        Date now = new Date();

        // A null start falls back to LONG_ONE. Start, count and paramNameRowCount are passed to
        // the connector's paged read as given.
        Long begin = start != null ? start : LONG_ONE;
        return connector.read(buf.toString(),
                             new Object[]{now, now, now},
                             begin, new Integer(count != null ? count.intValue() : Integer.MAX_VALUE),
                             paramNameRowCount);
    }
    
    public final List latestNews(Object[] sections, Object[] matters, Object[] regions,
        Object[] categories, Long start, Long count, String paramNameRowCount) throws PalioException
    {
        return latestNews((SQLConnectable)instance.getConnector(defaultConector), sections, matters, regions,
                          categories, start, count, paramNameRowCount);
    }
    
    public final List latestNews(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector,
    	Object[] sections, Object[] matters, Object[] regions, Object[] categories, Long start, Long count, String paramNameRowCount) throws PalioException
    {
        return latestNews((SQLConnectable)instance.getConnector(connector), sections, matters, regions,
                          categories, start, count, paramNameRowCount);
    }

    /**
     * Shorter overloads pass null for start and for the row-count parameter name. Passing null for
     * count as well, as the four-filter forms do, returns every matching current item.
     */
    public final List latestNews(Object[] sections, Object[] matters, Object[] regions,
            Object[] categories, Long count) throws PalioException
        {
            return latestNews((SQLConnectable)instance.getConnector(defaultConector), sections, matters, regions,
                              categories, null, count, null);
        }
        
    public final List latestNews(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector,
        Object[] sections, Object[] matters, Object[] regions, Object[] categories, Long count) throws PalioException
    {
        return latestNews((SQLConnectable)instance.getConnector(connector), sections, matters, regions,
                          categories, null, count, null);
    }

    public final List latestNews(Object[] sections, Object[] matters, Object[] regions, Object[] categories) throws PalioException
    {
        return latestNews((SQLConnectable)instance.getConnector(defaultConector), sections, matters, regions, categories, null, null, null);
    }

    public final List latestNews(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector,
    	Object[] sections, Object[] matters, Object[] regions, Object[] categories) throws PalioException
    {
        return latestNews((SQLConnectable)instance.getConnector(connector), sections, matters, regions, categories, null, null, null);
    }

    private List findNews //(N_NEWS)
    (
        SQLConnectable connector,

        Object[] parentIDs,

        boolean sectionsNames,
        Object[] sections,
        
        boolean mattersNames,
        Object[] matters,
        
        boolean regionsNames,
        Object[] regions,
        
        boolean categoriesNames,
        Object[] categories,
        
        Date dateFrom, 
        Date dateTo,
        
        String title,
        String uptitle,
        String lead,
        
        String content,
        
        String title_WAP,
        
        String content_WAP,
        
        Long start, 
        Long count,
        String paramNameRowCount, 
        boolean titleOrdering) throws PalioException
    {
        StringBuilder buf = new StringBuilder(2*1024);
    
        // The names flags are passed through here, so unlike the filtered latestNews, each filter
        // can be matched by name or by id.
        beginQuery(buf, sectionsNames, sections, mattersNames, matters, regionsNames, regions, categoriesNames, categories);

        // The parent filter directly follows beginQuery's trailing "and ". Its own "and" is then
        // followed by the status condition appended next, so the spacing joins up.
        if (parentIDs != null) 
        {
            buf.append(" n.parent_id in (");
            appendObjectsToQuery(buf, parentIDs);
            buf.append(") and");
        }

        // The first placeholder is always "now" for pub_date, so future items are excluded even
        // when a date range is given.
        buf.append(" n.status=3 and pub_date<=?");

        if(dateFrom != null)
        {
            buf.append(" and pub_date>=?");
        }
        if(dateTo != null)
        {
            // Adds 86,399,000 ms, which is 23 h 59 min 59 s, so a dateTo at midnight covers the
            // whole day. For example, 00:00:00 becomes 23:59:59 on the same date. dateTo bounds
            // expire_date, not pub_date.
            dateTo = new Date(dateTo.getTime()+86399000L); // 24h-1s
            buf.append(" and expire_date<=?");
        }

        boolean wasUsed=false;
        StringBuilder intBuf = new StringBuilder(256); // warunki tekstowe łączone przez "or"
        if((title!=null) && (!title.equals("")))
        {
            // Each text term becomes a case-insensitive substring match. Apostrophes are doubled
            // by escapeSql before the term is placed inside the literal.
            intBuf.append(" upper(title) like upper('%").append(escapeSql(title)).append("%')");
            wasUsed=true;
        }

        if((uptitle!=null) && (!uptitle.equals("")))
        {
            if(wasUsed) intBuf.append(" or ");
            else wasUsed=true;
            intBuf.append("upper(uptitle) like upper('%").append(escapeSql(uptitle)).append("%')");
        }

        if((lead!=null) && (!lead.equals("")))
        {
            if(wasUsed) intBuf.append(" or ");
            else wasUsed=true;
            intBuf.append("upper(lead) like upper('%").append(escapeSql(lead)).append("%')");
        }

        if((content!=null) && (!content.equals("")))
        {
            if(wasUsed) intBuf.append(" or ");
            else wasUsed=true;
            intBuf.append("upper(content) like upper('%").append(escapeSql(content)).append("%')");
        }

        if((title_WAP)!=null && (!title_WAP.equals("")))
        {
            if(wasUsed) intBuf.append(" or ");
            else wasUsed=true;
            intBuf.append("upper(title_WAP) like upper('%").append(escapeSql(title_WAP)).append("%')");
        }

        if((content_WAP)!=null && (!content_WAP.equals("")))
        {
            if(wasUsed) intBuf.append(" or ");
            else wasUsed=true;
            intBuf.append(" upper(content_WAP) like upper('%").append(escapeSql(content_WAP)).append("%')");
        }

        // warunki tekstowe w nawiasie, inaczej "or" omijałby warunek statusu
        // i wynikiem byłyby także newsy o innym statusie
        if(wasUsed) buf.append(" and (").append(intBuf).append(")");

        // Title ordering sorts alphabetically and uses the newest items to break ties. The default
        // reverses these priorities.
        buf.append(" order by ");
        if(titleOrdering) buf.append("title asc, pub_date desc");
        else              buf.append("pub_date desc, title asc");

        Long begin = start != null ? start : LONG_ONE;
        Integer _count = new Integer(count != null ? count.intValue() : Integer.MAX_VALUE);

        // The number and order of bound values must match the placeholders appended above: now,
        // then dateFrom if present, then the adjusted dateTo if present. These four branches cover
        // each combination.
        if(dateFrom==null && dateTo==null)
            return connector.read(buf.toString(), new Object[]{new Date()}, begin, _count, paramNameRowCount);
        if(dateFrom!=null && dateTo!=null)
            return connector.read(buf.toString(), new Object[]{new Date(), dateFrom, dateTo}, begin, _count, paramNameRowCount);
        if(dateFrom!=null)
            return connector.read(buf.toString(), new Object[]{new Date(), dateFrom}, begin, _count, paramNameRowCount);
        return connector.read(buf.toString(), new Object[]{new Date(), dateTo}, begin, _count, paramNameRowCount);
    }    
    
    public final List findNews(Object[] parentIDs, 
                               Boolean sectionsNames,
                               Object[] sections,
                              
                               Boolean mattersNames,
                               Object[] matters,
                              
                               Boolean regionsNames,
                               Object[] regions,
                              
                               Boolean categoriesNames,
                               Object[] categories,
                              
                               Date dateFrom, 
                               Date dateTo,
                              
                               String title,
                               String uptitle,
                               String lead,
                              
                               String content,
                              
                               String title_WAP,
                              
                               String content_WAP,
                              
                               Long start, 
                               Long count, 
                               String paramNameRowCount,
                               Boolean titleOrdering) throws PalioException
    {
        // A null names flag means "match by name", and a null titleOrdering means publication-date
        // ordering.
        return findNews((SQLConnectable)instance.getConnector(defaultConector), parentIDs,
                        sectionsNames   == null || sectionsNames.booleanValue(),   sections,
                        mattersNames    == null || mattersNames.booleanValue(),    matters,
                        regionsNames    == null || regionsNames.booleanValue(),    regions,
                        categoriesNames == null || categoriesNames.booleanValue(), categories,
                        
                        dateFrom, dateTo,
                        
                        title, uptitle, lead, content, title_WAP, content_WAP,
                        
                        start, count, paramNameRowCount, titleOrdering != null && titleOrdering.booleanValue());
    } 
     
    public final List findNews(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector,
    	                       Object[] parentIDs, 
                               Boolean sectionsNames,
                               Object[] sections,
                              
                               Boolean mattersNames,
                               Object[] matters,
                              
                               Boolean regionsNames,
                               Object[] regions,
                              
                               Boolean categoriesNames,
                               Object[] categories,
                              
                               Date dateFrom, 
                               Date dateTo,
                              
                               String title,
                               String uptitle,
                               String lead,
                              
                               String content,
                              
                               String title_WAP,
                              
                               String content_WAP,
                              
                               Long start, 
                               Long count, 
                               String paramNameRowCount,
                               Boolean titleOrdering) throws PalioException
    {
        return findNews((SQLConnectable)instance.getConnector(connector),
                        parentIDs,
                        sectionsNames   == null || sectionsNames.booleanValue(), sections,
                        mattersNames    == null || mattersNames.booleanValue(), matters,
                        regionsNames    == null || regionsNames.booleanValue(), regions,
                        categoriesNames == null || categoriesNames.booleanValue(), categories,
                        dateFrom, dateTo,
                        title, uptitle, lead, content, title_WAP, content_WAP,
                        start, count, paramNameRowCount, titleOrdering != null && titleOrdering.booleanValue());
    } 
    
    /**
     * Overloads without titleOrdering always sort by publication date first.
     */
    public final List findNews(Object[] parentIDs, 
                               Boolean sectionsNames,
                               Object[] sections,
                              
                               Boolean mattersNames,
                               Object[] matters,
                              
                               Boolean regionsNames,
                               Object[] regions,
                              
                               Boolean categoriesNames,
                               Object[] categories,
                              
                               Date dateFrom, 
                               Date dateTo,
                              
                               String title,
                               String uptitle,
                               String lead,
                              
                               String content,
                              
                               String title_WAP,
                              
                               String content_WAP,
                              
                               Long start, 
                               Long count, 
                               String paramNameRowCount) throws PalioException
    {
        return findNews((SQLConnectable)instance.getConnector(defaultConector), parentIDs,
                        sectionsNames   == null || sectionsNames.booleanValue(), sections,
                        mattersNames    == null || mattersNames.booleanValue(), matters,
                        regionsNames    == null || regionsNames.booleanValue(), regions,
                        categoriesNames == null || categoriesNames.booleanValue(), categories,
                        
                        dateFrom, dateTo,
                        title, uptitle, lead, content, title_WAP, content_WAP,
                        
                        start, count, paramNameRowCount, false);
    } 
    
    
    public final List findNews(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector,
    	                       Object[] parentIDs, 
                               Boolean sectionsNames,
                               Object[] sections,
                              
                               Boolean mattersNames,
                               Object[] matters,
                              
                               Boolean regionsNames,
                               Object[] regions,
                              
                               Boolean categoriesNames,
                               Object[] categories,
                              
                               Date dateFrom, 
                               Date dateTo,
                              
                               String title,
                               String uptitle,
                               String lead,
                              
                               String content,
                              
                               String title_WAP,
                              
                               String content_WAP,
                              
                               Long start, 
                               Long count, 
                               String paramNameRowCount) throws PalioException
    {
        return findNews((SQLConnectable)instance.getConnector(connector),
                        parentIDs,
                        sectionsNames   == null || sectionsNames.booleanValue(), sections,
                        mattersNames    == null || mattersNames.booleanValue(), matters,
                        regionsNames    == null || regionsNames.booleanValue(), regions,
                        categoriesNames == null || categoriesNames.booleanValue(), categories,
                        dateFrom, dateTo,
                        title, uptitle, lead, content, title_WAP, content_WAP,
                        start, count, paramNameRowCount, false);
    } 
    
    // --------------------------------------------------------------------
    // operacje modyfikujące/pobierające dane
    // --------------------------------------------------------------------

    // Zakłada użytkownika bazy z podanym loginem i hasłem, po czym dodaje go do N_USERS.

    public final Long addUser(String login, String password) throws PalioException
    {
        // The two-argument form fills first and last name with "anonim" and leaves the nickname,
        // phones and e-mail null.
        return addUser(login, password,"anonim", "anonim", null, null, null, null);
    }
    
    /**
     * A null or empty login returns null. A login that already exists in N_USERS also returns null
     * before any transaction starts, so nothing is written.
     */
    public final Long addUser(String login, String password,
                          String firstName, String lastName, String nickName,
                          String phoneNumber, String mobileNumber, String eMail) throws PalioException
    {
        // kontrola poprawności parametrów
        if((login==null) || (login.length()==0/*trim?*/)) return null;
        
        Object[] loginArray = new Object[]{login};
        SQLConnectable conn = instance.getPalioConnector();
        
        // kontrola czy login wolny
        if(conn.readLine("select id from N_USERS where LOGIN=?", loginArray)!=null) return null;
        
        // Only the call that actually opened the transaction commits, rolls back or stops it. When
        // a caller already holds a transaction, these steps are left to that caller.
        boolean transactionOwner = maybeStartTransaction(conn);
        try {
        // The database account is created, given the 'newser' role and optionally given a password
        // through stored procedures. On connectors other than Oracle and PostgreSQL these steps
        // are skipped, and only the N_USERS row is written.
        if(SQLConnectable.ORACLE==conn.getType())
        {
            conn.executePL_SQL("begin NEWSER_ADMIN.Create_User(?); end;", loginArray, null);
            conn.executePL_SQL("begin NEWSER_ADMIN.Grant_Role(?,'newser'); end;", loginArray, null);
            if(password != null)
                conn.executePL_SQL("begin NEWSER_ADMIN.Change_Password(?,?); end;", new Object[]{login, password}, null);
        }
        else if(SQLConnectable.POSTGRESQL==conn.getType())
        {
            conn.executeProcedure("newser_admin.Create_User(?)", loginArray, null);
            conn.executeProcedure("newser_admin.Grant_Role(?,'newser')", loginArray, null);
            if(password != null)
                conn.executeProcedure("newser_admin.Change_Password(?,?)", new Object[] { login, password }, null);
        }

        // The new id comes from the N_USE_S sequence. It is returned only after the insert and a
        // successful commit, when this call owns the transaction.
        final Long ID = conn.getSequence("N_USE_S");
        conn.write("insert into N_USERS(ID,STATUS,LOGIN,CRE_DATE,FIRSTNAME,LASTNAME,NICKNAME,PHONE_1,PHONE_2,E_MAIL)"+
                   "values(?,1,?,?,?,?,?,?,?,?)",
                   new Object[]{ID, login, new Date(), firstName, lastName, nickName, phoneNumber, mobileNumber, eMail});

        if(transactionOwner) conn.commit();
        return ID;
        } catch(PalioException e) {
            // On failure, the account creation and the insert are undone together only when this
            // call owns the transaction. The exception is always rethrown.
            if(transactionOwner) conn.rollback();
            throw e;
        } finally {
            // The finally block releases the transaction on both the success and the failure path,
            // and only for its owner.
            if(transactionOwner) conn.transactionStop();
        }
    }
   
    public final void disableUser(Long userID) throws PalioException
    {
        if(userID==null) return;
        SQLConnectable conn = instance.getPalioConnector();
        // Looks up the login for the id and delegates to the two-argument form. A missing user or
        // a null login, for example one already disabled, ends the call without changes.
        Object[] login = conn.readLine("select LOGIN from N_USERS where ID="+userID.toString());
        if(login==null || login[0]==null) return;
        disableUser(userID, (String)login[0]);
    }
    
    public final void disableUser(String login) throws PalioException
    {
        // kontrola poprawności parametrów
        if((login==null) || (login.length()==0/*trim?*/)) return;
        SQLConnectable conn = instance.getPalioConnector();
        // The id column is cast to Long, so the connector must return that column as a Long.
        Object[] userID = conn.readLine("select ID from N_USERS where LOGIN=?", new Object[]{login});
        if(userID==null || userID[0]==null) return;
        disableUser((Long)userID[0], login);
    }
    
    /**
     * Returns silently when the login is null or empty or the id is null. Otherwise it drops the
     * database account and then soft-deletes the N_USERS row in one transaction.
     */
    public final void disableUser(Long userID, String login) throws PalioException
    {
        // kontrola poprawności parametrów
        if((login==null) || (login.length()==0/*trim?*/) || userID==null) return;
        final Object[] loginArray = new Object[]{login};
        SQLConnectable conn = instance.getPalioConnector();
        boolean transactionOwner = maybeStartTransaction(conn);
        try {
        if(SQLConnectable.ORACLE==conn.getType())
        {
            conn.executePL_SQL("begin NEWSER_ADMIN.Delete_User(?); end;", loginArray, null);
        }
        else if(SQLConnectable.POSTGRESQL==conn.getType())
        {
            conn.executeProcedure("newser_admin.Delete_User(?)", loginArray, null);
        }
        // Clearing LOGIN frees the name for addUser and enableUser, whose uniqueness check looks
        // only at N_USERS.LOGIN. The row is kept with STATUS 0 so enableUser can reuse the id.
        conn.write("update N_USERS set LOGIN=null,STATUS=0 where ID=?", new Object[]{userID});
        if(transactionOwner) conn.commit();
        } catch(PalioException e) {
            if(transactionOwner) conn.rollback();
            throw e;
        } finally {
            if(transactionOwner) conn.transactionStop();
        }
    }
    
    // reaktywuje użytkownika
    public final Long enableUser(Long userID, String newLogin, String password) throws PalioException
    {
        // kontrola poprawności parametrów
        if((newLogin==null) || (newLogin.length()==0/*trim?*/)) return null;
        // Like addUser, it returns null for an empty login or one already present in N_USERS. It
        // creates the database account under the new login but updates the existing row instead of
        // inserting one.
        final Object[] loginArray = new Object[]{newLogin};
        SQLConnectable conn = instance.getPalioConnector();
        

        // kontrola unikalności loginu w bazie
        if(conn.readLine("select ID from N_USERS where LOGIN=?", loginArray)!=null) return null;
        
        // rejestracja użytkownika
        boolean transactionOwner = maybeStartTransaction(conn);
        try {
        if(SQLConnectable.ORACLE==conn.getType())
        {
            conn.executePL_SQL("begin NEWSER_ADMIN.Create_User(?); end;", loginArray, null);
            conn.executePL_SQL("begin NEWSER_ADMIN.Grant_Role(?,'newser'); end;", loginArray, null);
            if(password != null)
                conn.executePL_SQL("begin NEWSER_ADMIN.Change_Password(?,?); end;", new Object[]{newLogin, password}, null);
        }
        else if(SQLConnectable.POSTGRESQL==conn.getType())
        {
            conn.executeProcedure("newser_admin.Create_User(?)", loginArray, null);
            conn.executeProcedure("newser_admin.Grant_Role(?,'newser')", loginArray, null);
            if(password != null)
                conn.executeProcedure("newser_admin.Change_Password(?,?)", new Object[] { newLogin, password }, null);
        }

        // rejestracja w modelu
        conn.write("update N_USERS set STATUS=1,LOGIN=? where ID=?", new Object[]{newLogin, userID});            
        if(transactionOwner) conn.commit();
        // Returns the userID that was passed in, whether or not the update matched a row.
        return userID;
        } catch(PalioException e) {
            if(transactionOwner) conn.rollback();
            throw e;
        } finally {
            if(transactionOwner) conn.transactionStop();
        }
    }

    /**
     * Role methods always use the Palio connector, not the module's default connector.
     */
    public final List getRoles() throws PalioException 
    {
        final SQLConnectable conn = instance.getPalioConnector();
        return conn.read("select ID,NAME from N_ROLES order by NAME");
    }

    public final String getRoleName(Long roleID) throws PalioException 
    {
        final SQLConnectable conn = instance.getPalioConnector();
        // The id is concatenated into the SQL, so a null roleID produces "ID=null" and returns
        // null because no row matches.
        Object[] role = conn.readLine("select NAME from N_ROLES where ID="+roleID);
        return role!=null ? (String)role[0] : null;
    }

    public final Long getRoleID(String roleName) throws PalioException 
    {
        final SQLConnectable conn = instance.getPalioConnector();
        // Returns null when the name has no row. The id column is cast to Long.
        Object[] role = conn.readLine("select ID from N_ROLES where NAME=?", new Object[]{roleName});
        return role!=null ? (Long)role[0] : null;
    }
    
    public final void addUserRole(Long userID, Long roleID) throws PalioException
    {
        // Missing link rows are inserted with STATUS 1, and rows with STATUS LONG_ZERO are
        // switched back to 1. Any other existing status is left as it is, so repeated calls change
        // nothing.
        final Object[] params = new Object[]{userID, roleID};
        final Object[] data = instance.getPalioConnector().readLine("select STATUS from N_USERS_ROLES where USER_ID=? and ROLE_ID=?", params);
        if(data==null)
            instance.getPalioConnector().write("insert into N_USERS_ROLES (USER_ID,ROLE_ID,STATUS)values(?,?,1)", params);
        else if(LONG_ZERO.equals(data[0]))
            instance.getPalioConnector().write("update N_USERS_ROLES set STATUS=1 where USER_ID=? and ROLE_ID=?", params);
    }
    
    public final void removeUserRole(Long userID, Long roleID) throws PalioException
    {
        // Removing a role only sets STATUS to 0, keeping the row so addUserRole can reactivate it.
        // When no link exists, nothing changes.
        instance.getPalioConnector().write("update N_USERS_ROLES set STATUS=0 where USER_ID=? and ROLE_ID=?", new Object[]{userID, roleID});
    }
    
        
    /**
     * Zmiana loginu użytkownika.
     */
    public final void changeUserLogin(final Long userID, final String login) throws PalioException 
    {
        // Only the N_USERS row changes. No uniqueness check is made and no database-account
        // procedure runs, unlike addUser and enableUser.
        instance.getPalioConnector().write("update N_USERS set LOGIN=? where ID=?", new Object[]{login, userID});
    }
            
    
    /**
     * Blokowanie użytkownika.
     */
    @Deprecated
    public final void lockUser(final Long userID) throws PalioException 
    {
        final SQLConnectable conn = instance.getPalioConnector();
        // Only N_USERS.STATUS changes here; the database account and its role are left as they
        // are.
        conn.write("update N_USERS set STATUS=0 where ID=" + userID);
    }


    /**
     * Odblokowywanie użytkownika.
     */
    @Deprecated
    public final void unlockUser(final Long userID) throws PalioException 
    {
        final SQLConnectable conn = instance.getPalioConnector();
        conn.write("update N_USERS set STATUS=1 where ID=" + userID);
    }


    /**
     * Blokowanie użytkownika.
     */
    @Deprecated
    public final void lockUser(final String userLogin) throws PalioException 
    {
        // Login-based variant of the status change. A login that matches no row updates nothing.
        instance.getPalioConnector().write("update N_USERS set STATUS=0 where LOGIN=?", new Object[]{userLogin});
    }


    /**
     * Odblokowywanie użytkownika.
     */
    @Deprecated
    public final void unlockUser(final String userLogin) throws PalioException 
    {
    	instance.getPalioConnector().write("update N_USERS set STATUS=1 where LOGIN=?", new Object[]{userLogin});
    }

    public final Long createNews(
        Long status,
        Long matterID,
        Long sectionID,
        Long userID,
        String title,
        String content
    ) throws PalioException
    {
        // Uses the current time as the publication date and leaves the expiry date, icon, group,
        // parent, uptitle and lead null.
        return createNews(status, matterID, sectionID, userID, null, null, null, title, null, null, content, new Date(), null);
    }
    
    public final Long createNews(
        Long status,
        Long matterID,
        Long sectionID,
        Long userID,
        String title,
        String uptitle,
        String lead,
        String content
    ) throws PalioException
    {
        // Like the shortest form, but it also stores the uptitle and lead.
        return createNews(status, matterID, sectionID, userID, null, null, null, title, uptitle, lead, content, new Date(), null);
    }
    
    public final Long createNews(
        Long status,
        Long matterID,
        Long sectionID,
        Long userID,
        String title,
        String uptitle,
        String lead,
        String content,
        Date expirationDate
    ) throws PalioException
    {
        // Adds an expiry date. A null expiry date keeps the item current indefinitely in the
        // latestNews queries.
        return createNews(status, matterID, sectionID, userID, null, null, null, title, uptitle, lead, content, new Date(), expirationDate);
    }
    
    public final Long createNews(
        Long status,
        Long matterID,
        Long sectionID,
        Long userID,
        Long iconID,
        Long groupID,
        Long parentID,
        String title,
        String uptitle,
        String lead,
        String content,
        Date publicationDate,
        Date expirationDate
    ) throws PalioException
    {
        // Status must be non-null, because it is unboxed here, and must lie between 1 and 4. The
        // listing queries show only status 3.
        if((status<1L) || (status>4L)) throw new PalioException("status");
        if(matterID==null) throw new PalioException("null matterID");
        if(sectionID==null) throw new PalioException("null sectionID");
        if(userID==null) throw new PalioException("null userID");

        // Both the raw CONTENT and the compiled CONTENT_HTML are stored. When compileNewsBody
        // returns null because a tag is not closed, CONTENT_HTML is stored as null while CONTENT
        // keeps the text.
        final String contentHTML = compileNewsBody(content);
        final Long ID = instance.getPalioConnector().getSequence("N_News_S");
        // The id comes from the N_News_S sequence, and CRE_DATE is always set to the current time,
        // separately from the publication date.
        instance.getPalioConnector().write(
    		"insert into N_NEWS (" +
    		"ID,PARENT_ID,STATUS,ICON_ID,USER_ID,MATTER_ID,SECTION_ID,CRE_DATE,PUB_DATE,EXPIRE_DATE," +
    		"TITLE,UPTITLE,LEAD,CONTENT,CONTENT_HTML,GROUP_ID)" +
    		"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
        	new Object[]{ID, parentID, status, iconID, userID, matterID, sectionID, new Date(), publicationDate,
        					expirationDate, title, uptitle, lead, content, contentHTML, groupID}
        );
        return ID;
    }

    /** Tworzy 'ciało' newsa na podstawie zawartości, podmieniając tagi
     * zdefiniowane w N_TAGS na kody html (otwierający i zamykający).
     * Jeżeli tag nie jest zdefiniowany lub nie jest oznaczony do
     * zastąpienia, to pozostaje bez zmian. Wielkość liter w nazwie
     * tagu ma znaczenie.
     * @param content Tekst-ciało newsa
     * @return String z tekstem lub null, gdy tag nie jest zamknięty znakiem '>'
     * @throws PalioException jeśli błąd
     */
    private String compileNewsBody(String content) throws PalioException
    {
        // N_TAGS is read again on every call, so tag changes apply to the next compile without any
        // cache.
        if(content==null) return null;

        // pobranie i konwersja tabeli tagów
        // kluczem jest pierwsza kolumna (identyfikator tagu)
        final HashMap tags = Sql.toMap(instance.getPalioConnector().read(
            "select IDENTIFIER,IS_REPLACE,BEGIN_HTML,END_HTML from N_TAGS"), LONG_ZERO);

        // treść wynikowa
        final StringBuilder html = new StringBuilder();

        // gdzie jest tag, gdzie zakończyła się konwersja
        int tagBegin=-1, contentDone=0;
        // Scans from one character after the previous '<'. Text between tags is copied from
        // contentDone, the first character not yet written to the output.
        while((tagBegin=content.indexOf('<', tagBegin+1))!=-1)
        {
            int tagEnd=content.indexOf('>', tagBegin+1);
            // One '<' without a later '>' makes the whole result null, and no partial HTML is
            // returned.
            if(tagEnd==-1) return null;
            // Copies the plain text before this tag and then moves contentDone past the closing
            // '>'.
            html.append(content.substring(contentDone, tagBegin));
            contentDone = tagEnd+1;
            
            // zastąpić
            final boolean isOpeningTag = content.charAt(tagBegin+1)!='/';
            // The identifier is everything between "<" or "</" and ">", attributes included.
            // "<bold x=1>" is therefore looked up as "bold x=1" and does not match an entry named
            // "bold".
            final String identifier = content.substring(tagBegin+(isOpeningTag ? 1 : 2), tagEnd);
            // Tags missing from N_TAGS are copied unchanged, so ordinary HTML passes through.
            final Object[] tag = (Object[]) tags.get(identifier);
            if(tag==null) // brak konwersji - poprostu skopiować
            {
                html.append(content.substring(tagBegin, tagEnd+1));
            }
            else // jest konwersja
            {
                // IS_REPLACE values 1 and 2 both replace the tag. Opening tags take BEGIN_HTML and
                // closing tags END_HTML. For example, the row ("bold",1,"<b>","</b>") turns
                // "x<bold>y</bold>" into "x<b>y</b>".
                final int replace=((Long)tag[1]).intValue(); 
                if(replace==1 || replace==2) // zastąpić
                    html.append(isOpeningTag ? tag[2] : tag[3]);
                else // skopiować
                    html.append(content.substring(tagBegin, tagEnd+1));
            }
        }
        // Appends the text after the last tag. When there are no tags, this copies the whole
        // content.
        html.append(content.substring(contentDone, content.length()));
        return html.toString();
    }

    public final void setNewsStatus(Long newsID, Long status) throws PalioException 
    {
    	if(newsID == null) return;
    	// Applies the same 1–4 range as createNews. A null newsID is ignored silently, but a null
    	// status throws on unboxing.
    	if((status<1L) || (status>4L)) 
    		throw new PalioException("status");
    	// Each setter updates one column. Since the id is bound, an unknown newsID updates nothing
    	// and raises no error.
    	instance.getPalioConnector().write("update N_NEWS set STATUS=? where ID=?", new Object[]{status, newsID}); 
    }

    public final void setNewsMatter(Long newsID, Long matterID) throws PalioException 
    {
        if(newsID == null) return;
        // Matter, section and user are required columns: a null value throws, while icon, parent
        // and group may be set to null.
        if(matterID == null) throw new PalioException("null matterID");
        instance.getPalioConnector().write("update N_NEWS set MATTER_ID=? where ID=?", new Object[]{matterID, newsID});
    }
    
    public final void setNewsSection(Long newsID, Long sectionID) throws PalioException 
    {
        if(newsID == null) return;
        if(sectionID == null) throw new PalioException("null sectionID");
        instance.getPalioConnector().write("update N_NEWS set SECTION_ID=? where ID=?", new Object[]{sectionID, newsID});        
    }

    public final void setNewsUser(Long newsID, Long userID) throws PalioException 
    {
        if(newsID == null) return;
        if(userID == null) throw new PalioException("null userID");
    	instance.getPalioConnector().write("update N_NEWS set USER_ID=? where ID=?", new Object[]{userID, newsID});
    }

    public final void setNewsIcon(Long newsID, Long iconID) throws PalioException 
    {
        if(newsID == null) return;
    	instance.getPalioConnector().write("update N_NEWS set ICON_ID=? where ID=?", new Object[]{iconID, newsID});
    }

    public final void setNewsParent(Long newsID, Long parentID) throws PalioException 
    {
        if(newsID == null) return;
        instance.getPalioConnector().write("update N_NEWS set PARENT_ID=? where ID=?", new Object[]{parentID, newsID});
    }

    public final void setNewsGroup(Long newsID, Long groupID) throws PalioException 
    {
        if(newsID == null) return;
        instance.getPalioConnector().write("update N_NEWS set GROUP_ID=? where ID=?", new Object[]{groupID, newsID});
    }

    public final void setNewsTitle(Long newsID, String title) throws PalioException 
    {
        if(newsID == null) return;
        instance.getPalioConnector().write("update N_NEWS set TITLE=? where ID=?", new Object[]{title, newsID});
    }

    public final void setNewsUptitle(Long newsID, String uptitle) throws PalioException 
    {
        if(newsID == null) return;
        instance.getPalioConnector().write("update N_NEWS set UPTITLE=? where ID=?", new Object[]{uptitle, newsID});
    }

    public final void setNewsLead(Long newsID, String lead) throws PalioException 
    {
        if(newsID == null) return;
        instance.getPalioConnector().write("update N_NEWS set LEAD=? where ID=?", new Object[]{lead, newsID});
    }

    public final void setNewsBody(Long newsID, String content) throws PalioException 
    {
        if(newsID == null) return;
        // Recompiles the HTML from the new content, so CONTENT and CONTENT_HTML stay consistent,
        // as they are after createNews.
        final String contentHTML = compileNewsBody(content);
        instance.getPalioConnector().write("update N_NEWS set CONTENT=?,CONTENT_HTML=? where ID=?", new Object[]{content, contentHTML, newsID});
    }
    
    public final void setNewsDates(Long newsID, Date publicationDate, Date expirationDate) throws PalioException
    {
    	if(newsID == null) return;
        // Both dates are always written together, so passing null for either one clears that
        // column.
        instance.getPalioConnector().write("update N_NEWS set PUB_DATE=?,EXPIRE_DATE=? where ID=?",
                                            new Object[]{publicationDate, expirationDate, newsID});
    }

    public final void setNewsRegions(Long newsID, Object[] regionIDs) throws PalioException 
    {
        if(newsID == null) return;
        // One parameter array is reused for every insert. Slot 0 is overwritten with each region
        // id, and slot 1 keeps the news id.
        final Object tmp[] = new Object[]{null, newsID};
        SQLConnectable conn = instance.getPalioConnector();
        // Calls transactionStart directly instead of maybeStartTransaction, so it does not
        // tolerate an already open transaction as addUser does. It always commits or rolls back
        // and then stops itself.
        conn.transactionStart();
        try {
            // Replaces the whole set: every link is deleted first, so a null or empty array leaves
            // the news with no regions.
            conn.write("delete from N_NEWS_REGIONS where NEWS_ID="+newsID);
            // Null entries are skipped and the others are inserted in reverse array order.
            // Duplicate ids in the array produce one insert each.
            if(regionIDs!=null && regionIDs.length>0)
            	for(int i=regionIDs.length-1; (i>=0); --i)
                    if(regionIDs[i]!=null)
                    {
                        tmp[0]=regionIDs[i];
                        conn.write("insert into N_NEWS_REGIONS (REGION_ID,NEWS_ID,STATUS)values(?,?,1)", tmp);
                    }
            conn.commit();
        } catch(PalioException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.transactionStop();
        }
    }

    public final void setNewsCategories(Long newsID, Object[] categoryIDs) throws PalioException 
    {
        if(newsID == null) return;
        // Works like setNewsRegions but on N_NEWS_CATEGORIES: it deletes all links, then inserts
        // each non-null category id in one self-managed transaction.
        final Object tmp[] = new Object[]{null, newsID};
        SQLConnectable conn = instance.getPalioConnector();
        conn.transactionStart();
        try {
            conn.write("delete from N_NEWS_CATEGORIES where NEWS_ID="+newsID);
            if(categoryIDs!=null && categoryIDs.length>0)
            	for(int i=categoryIDs.length-1; (i>=0); --i)
                    if(categoryIDs[i]!=null)
                    {
                        tmp[0]=categoryIDs[i];
                        conn.write("insert into N_NEWS_CATEGORIES (CATEGORY_ID,NEWS_ID,STATUS)values(?,?,1)", tmp);
                    }
            conn.commit();
        } catch(PalioException e) {
            conn.rollback();
            throw e;
        } finally {
            conn.transactionStop();
        }
    }
    
    
    private boolean maybeStartTransaction(SQLConnectable conn) throws PalioException
    {
        // Returns true when this call opened the transaction and the caller now owns it. It
        // returns false when one was already open, so the caller must not commit, roll back or
        // stop it.
        try
        {
            conn.transactionStart();
            return true;
        }
        catch(PalioException e)
        {
            // The "already started" case is recognised by comparing the exception's core message
            // with the Connector.TransactionAlreadyStarted label. Any other failure is rethrown.
            if (Messages.getLabel("Connector.TransactionAlreadyStarted").equals(e.getCore()))
                return false;
            throw e;
        }
    }
}
