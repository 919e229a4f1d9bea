/*
 * Builds XBRL instance documents in database tables and renders them back as one XML string.
 * createInstanceDocument returns the id that scopes every later call. addNamespace, addUnit and
 * addContext store the parts that elements refer to. addElement resolves a context, unit and
 * prefix by their text ids into row ids, so those parts must be added first. getInstanceDocument
 * reads everything back by that id and writes the root element, units, contexts and data in that
 * order. Every method reaches the database through the lazily fetched sql module.
 */
package palio.modules;

import java.util.LinkedList;
import java.util.Properties;

import evvotix.modules.PalioMethod;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamLanguage;

public class XBRL 
extends Module {
    /**
     * Returned unchanged by getVersion.
     */
    private static final String VERSION = "1.0.1";

    static {
        // Runs once, when the class is loaded, so the module is known under the name "xbrl" before
        // any instance is built.
        ModuleManager.registerModule("xbrl",XBRL.class,2);
    }

    /**
     * Passes the instance and properties straight to Module; the sql field stays null until getSQL
     * first runs.
     */
    public XBRL(Instance inst,Properties p){
	super(inst,p);
    }

    @Override
    public String getVersion() {
	return VERSION;
    }
    
    public String test(){
	return "Hello world";
    }
    
    /**
     * <p/>
     * XBRL methods section
     * <p/>
     */
    
    public Long createInstanceDocument(String encoding, String name) throws PalioException {

	// The id comes from a sequence, not from the insert, so the caller gets it back for every
	// later call on this document.
	Long instanceDocumentId = getSQL().getSequence("P_XBRL_INSTANCE_DOCUMENTS_S");
	getSQL().write(INSERT_INSTANCE_DOCUMENT_SQL,new Object[]{instanceDocumentId, name, encoding});

	return instanceDocumentId;
    }
    
    /**
     * The period values are stored as given, and their meaning depends on the period type.
     * getInstanceDocument writes value 1 as instant, startDate or duration, and value 2 as
     * duration or endDate.
     */
    public Long addContext(Long instanceDocumentId, String contextId, String entityIdentifierSchema, String entityIdentifierValue, String periodTypeCode, String periodValue_1, String periodValue_2, String namespacePrefix) throws PalioException {

	// The sequence value is taken before the checks below, so a call that throws still uses up one
	// id.
	Long cId = getSQL().getSequence("P_XBRL_CONTEXTS_S");
	// The code is mapped to the period type's ID, and that ID is stored. getInstanceDocument
	// switches on this stored ID (1 to 5), not on the code.
	Object[] row = getSQL().readLine("palio",SELECT_PERIOD_TYPE_BY_CODE_SQL,new Object[]{periodTypeCode});
	if (row != null) {
	    Long periodTypeId = (Long) row[0];
	    Long namespaceId = null;
	    // A null prefix leaves NAMESPACE_ID null, so the context is rendered without a prefix. A
	    // prefix that is given must already have been added with addNamespace for this same
	    // document.
	    if(namespacePrefix != null){
		row = getSQL().readLine("palio",SELECT_NAMESPACE_BY_PREFIX_SQL,new Object[]{instanceDocumentId, namespacePrefix});
		if(row == null)
		    throw new PalioException("namespace prefix" + namespacePrefix + " for instance document doesn't exist");
		namespaceId = (Long) row[0];
	    }
	    getSQL().write(INSERT_CONTEXT_SQL,new Object[]{cId,instanceDocumentId,contextId,entityIdentifierSchema,entityIdentifierValue,periodTypeId,periodValue_1,periodValue_2,namespaceId});
	    return cId;
	}
	else
	    throw new PalioException("period type doesn't exist");
    }
    
    /**
     * Follows the same steps as addContext: take a sequence id, map the type code to its ID,
     * optionally resolve the prefix, then insert.
     */
    public Long addUnit(Long instanceDocumentId, String unitId, String unitTypeCode, String measure, String namespacePrefix) throws PalioException {
	
	Long uId = getSQL().getSequence("P_XBRL_UNITS_S");
	Object[] row = getSQL().readLine("palio",SELECT_UNIT_TYPE_BY_CODE_SQL,new Object[]{unitTypeCode});
	if (row != null) {
	    // getInstanceDocument writes a measure child only when this stored type ID equals 1; a
	    // unit of any other type is written with an empty body.
	    Long unitTypeId = (Long) row[0];
	    Long namespaceId = null;
	    if(namespacePrefix != null){
		row = getSQL().readLine("palio",SELECT_NAMESPACE_BY_PREFIX_SQL,new Object[]{instanceDocumentId, namespacePrefix});
		if(row == null)
		    throw new PalioException("namespace prefix" + namespacePrefix + " for instance document doesn't exist");
		namespaceId = (Long) row[0];
	    }
	    getSQL().write(INSERT_UNIT_SQL,new Object[]{uId,instanceDocumentId,unitId,unitTypeId,measure,namespaceId});
	    return uId;
	}
	else
	    throw new PalioException("unit type doesn't exist");
    }

    /**
     * Prefixes are unique per document. A second call with the same document id and prefix throws,
     * and no row is inserted.
     */
    public Long addNamespace(Long instanceDocumentId, String prefix, String name) throws PalioException{
	
	Long namespaceId = getSQL().getSequence("P_XBRL_NAMESPACES_S");
	// A null prefix is passed to the lookup as given. getInstanceDocument writes a stored null
	// prefix as the default xmlns attribute.
	Object[] row = getSQL().readLine("palio",SELECT_NAMESPACE_BY_PREFIX_SQL,new Object[]{instanceDocumentId, prefix});
	if(row != null)
	    throw new PalioException("namespace prefix" + prefix + " for instance document already exists");
	else
	    getSQL().write(INSERT_NAMESPACE_SQL,new Object[]{namespaceId,instanceDocumentId,prefix,name});
	return namespaceId;
    }
    
    /**
     * contextRef and unitRef are the text ids given to addContext and addUnit, not the returned
     * row ids. Each null reference is stored as null, and each non-null one must already exist in
     * this document or the call throws before anything is written.
     */
    public Long addElement(Long instanceDocumentId, Long taxonomyId, String name, String contextRef, String unitRef, Long decimals, String value, String namespacePrefix) throws PalioException{
	
	Long instanceDocumentDataId = getSQL().getSequence("P_XBRL_DATA_S");
	Long contextRefId = null;
	if (contextRef != null){
	    Object[] row = getSQL().readLine("palio",SELECT_CONTEXT_BY_CONTEXT_ID_SQL,new Object[]{instanceDocumentId, contextRef});
	    if (row == null)
		throw new PalioException("context " + contextRef + " doesn't exist for instance document " + instanceDocumentId);
	    else
		contextRefId = (Long) row[0];
	}
	Long unitRefId = null;
	if (unitRef != null){
	    Object[] row = getSQL().readLine("palio",SELECT_UNIT_BY_UNIT_ID_SQL,new Object[]{instanceDocumentId, unitRef});
	    if (row == null)
		throw new PalioException("unit " + unitRef + " doesn't exist for instance document " + instanceDocumentId);
	    else
		unitRefId = (Long) row[0];
	}
	Long namespaceId = null;
	if(namespacePrefix != null){
	    Object[] row = getSQL().readLine("palio",SELECT_NAMESPACE_BY_PREFIX_SQL,new Object[]{instanceDocumentId, namespacePrefix});
	    if(row == null)
		throw new PalioException("namespace prefix" + namespacePrefix + " for instance document doesn't exist");
	    namespaceId = (Long) row[0];
	}
	// The stored row keeps the resolved row ids. getInstanceDocument maps them back to their text
	// ids when it writes the contextRef and unitRef attributes.
	getSQL().write(INSERT_INSTANCE_DOCUMENT_DATA_SQL,new Object[]{instanceDocumentDataId,instanceDocumentId,taxonomyId,name,contextRefId,unitRefId,decimals,value,namespaceId});
	return instanceDocumentDataId;
    }
    
    /**
     * Builds the text by string concatenation. The result has no line breaks or indentation, and
     * the rows in each section come in whatever order the database returns them.
     */
    public String getInstanceDocument(Long instanceDocumentId) throws PalioException {

	String instanceDocumentContent = new String();
	
	// Read instance document encoding
	Object[] row = getSQL().readLine("palio",SELECT_INSTANCE_DOCUMENT_ENCODING_SQL,new Object[]{instanceDocumentId});
	// A missing document row throws at the end instead of returning an empty string.
	if(row != null){
	    String encoding = (String) row[0];
	    
	    //adding ?xml
	    instanceDocumentContent += "<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>";
	    
	    //adding namespaces
	    LinkedList<Object[]> namespaces = getSQL().read("palio",SELECT_INSTANCE_DOCUMENT_NAMESPACES_SQL,new Object[]{instanceDocumentId});
	    // Each namespace row becomes an attribute on the root element. For example, prefix p and
	    // name N give xmlns:p="N", and a null prefix gives xmlns="N".
	    instanceDocumentContent += "<xbrl ";
	    for(Object[] namespace : namespaces){
		instanceDocumentContent += "xmlns";
		if(namespace[0] != null)
		    instanceDocumentContent += ":" + namespace[0];
		instanceDocumentContent += "=\"" + Text.escapeXml((String) namespace[1]) + "\" ";
	    }
	    instanceDocumentContent += ">";
	    
	    // adding units
	    LinkedList<Object[]> units = getSQL().read("palio",SELECT_INSTANCE_DOCUMENT_UNITS_SQL,new Object[]{instanceDocumentId});
	    // Unit columns by index: 0 ID, 1 UNIT_ID, 2 TYPE, 3 MEASURE, 4 NAMESPACE_ID.
	    for(Object[] unit : units){
		String unitNamespace = null;
		instanceDocumentContent += "<";
		// The namespace id is turned back into its prefix (column 0 of the lookup). The prefix is
		// kept so that the closing tag matches the opening tag; the inner measure element never
		// gets a prefix.
		if(unit[4] != null){
		    row = getSQL().readLine("palio",SELECT_NAMESPACE_BY_ID_SQL,new Object[]{unit[4]});
		    if(row == null)
			throw new PalioException("Namespace with id = " + unit[4] + " doesn't exist");
		    instanceDocumentContent += ((String) row[0]) + ":unit";
		    unitNamespace = (String) row[0];
		}
		else
		     instanceDocumentContent += "unit";
		
		if(unit[1] != null)
		    instanceDocumentContent += " id=\"" + Text.escapeXml((String) unit[1]) + "\"";
		
		instanceDocumentContent += ">";
		
		Long type = (Long) unit[2];
		// A type 1 unit with UNIT_ID u and measure m, and no namespace, renders as <unit
		// id="u"><measure>m</measure></unit>.
		if(type==1){
		    instanceDocumentContent += "<measure>";
		    if(unit[3] == null)
			throw new PalioException("Measure of unit with id " + unit[0] + " is null");
		    else
			instanceDocumentContent += Text.escapeXml((String) unit[3]) + "</measure>";
		}
		
		if(unitNamespace != null)
		    instanceDocumentContent += "</" + unitNamespace + ":unit>";
		else
		    instanceDocumentContent += "</unit>";
		
	    }
	    
	    // adding contexts
	    LinkedList<Object[]> contexts = getSQL().read("palio",SELECT_INSTANCE_DOCUMENT_CONTEXTS_SQL,new Object[]{instanceDocumentId});
	    // Context columns by index: 0 ID, 1 CONTEXT_ID, 2 scheme, 3 identifier value, 4
	    // PERIOD_TYPE, 5 and 6 period values, 7 NAMESPACE_ID.
	    for(Object[] context : contexts){
		String contextNamespace = null;
		instanceDocumentContent += "<";
		if(context[7] != null){
		    row = getSQL().readLine("palio",SELECT_NAMESPACE_BY_ID_SQL,new Object[]{context[7]});
		    if(row == null)
			throw new PalioException("Namespace with id = " + context[7] + " doesn't exist");
		    instanceDocumentContent += ((String) row[0]) +  ":context";
		    contextNamespace = (String) row[0];
		}
		else
		    instanceDocumentContent += "context";
		
		if(context[1] != null)
		    instanceDocumentContent += " id=\"" + Text.escapeXml((String) context[1]) + "\"";
		
		instanceDocumentContent += ">";
		
		// The entity block is written only when a scheme is stored. The identifier value is then
		// escaped and placed inside it, and every child tag carries the context's prefix.
		if(context[2] != null){
		    instanceDocumentContent += "<";
		    if(contextNamespace != null)
			instanceDocumentContent += contextNamespace + ":";
		    instanceDocumentContent += "entity>";
		    instanceDocumentContent += "<";
		    if(contextNamespace != null)
			instanceDocumentContent += contextNamespace + ":";
		    instanceDocumentContent += "identifier scheme=\"" + Text.escapeXml((String) context[2]) + "\">" + Text.escapeXml((String) context[3]);
		    if(contextNamespace != null)
			instanceDocumentContent += "</" + contextNamespace + ":identifier>";
		    else
			instanceDocumentContent += "</identifier>";
		    if(contextNamespace != null)
			instanceDocumentContent += "</" + contextNamespace + ":entity>";
		    else
			instanceDocumentContent += "</entity>";
		}
		
		// With prefix x, period type 1 and value v, this gives
		// <x:period><x:instant>v</x:instant></x:period>.
		if(context[4] != null){
		    instanceDocumentContent += "<";
		    if(contextNamespace != null)
			instanceDocumentContent += contextNamespace + ":";
		    instanceDocumentContent += "period>";
		    instanceDocumentContent += "<";
		    Long contextType = (Long) context[4];
		    // each period type adds its own elements; the period is closed after the switch
		    switch(contextType.intValue()){
		    // Type 1 writes only value 1, as instant.
		    case 1: 
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "instant>" + Text.escapeXml((String) context[5]) + "</";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "instant>";
			break;
		    // Type 2 writes value 1 as startDate and value 2 as duration.
		    case 2:
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "startDate>" + Text.escapeXml((String) context[5]) + "</";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "startDate><";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "duration>" + Text.escapeXml((String) context[6]) + "</";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "duration>";
			break;
		    // Type 3 writes value 1 as duration and value 2 as endDate.
		    case 3:
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "duration>" + Text.escapeXml((String) context[5]) + "</";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "duration><";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "endDate>" + Text.escapeXml((String) context[6]) + "</";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "endDate>";
			break;
		    // Type 4 writes value 1 as startDate and value 2 as endDate.
		    case 4:
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "startDate>" + Text.escapeXml((String) context[5]) + "</";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "startDate><";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "endDate>" + Text.escapeXml((String) context[6]) + "</";
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "endDate>";
			break;
		    // Type 5 writes a self-closing forever element and uses neither period value.
		    case 5:
			if(contextNamespace != null)
			    instanceDocumentContent += contextNamespace + ":";
			instanceDocumentContent += "forever/>";
		    }
		    instanceDocumentContent += "</";
		    if(contextNamespace != null)
			instanceDocumentContent += contextNamespace + ":";
		    instanceDocumentContent += "period>";
		}
		
		
		
		if(contextNamespace != null)
		    instanceDocumentContent += "</" + contextNamespace + ":context>";
		else
		    instanceDocumentContent += "</context>";
	    }
	    
	    //adding data
	    LinkedList<Object[]> dataRows = getSQL().read("palio",SELECT_INSTANCE_DOCUMENT_DATA_SQL,new Object[]{instanceDocumentId});
	    // Data columns by index: 0 ID, 1 TAXONOMY_ID, 2 NAME, 3 CONTEXT_REF_ID, 4 UNIT_REF_ID, 5
	    // DECIMALS, 6 NAMESPACE_ID, 7 VALUE. This order differs from the column order in the
	    // insert.
	    for(Object[] data : dataRows){
		String dataNamespace = null;
		instanceDocumentContent += "<";
		if(data[6] != null){
		    row = getSQL().readLine("palio",SELECT_NAMESPACE_BY_ID_SQL,new Object[]{data[6]});
		    if(row == null)
			throw new PalioException("Namespace with id = " + data[6] + " doesn't exist");
		    dataNamespace = (String) row[0];
		}
		if(dataNamespace != null)
		    instanceDocumentContent += dataNamespace + ":";
		    
		// The stored element name is written as is, both here and in the closing tag; only
		// attribute values and the element value go through escapeXml.
		instanceDocumentContent += data[2];
		// The context lookup runs only when a context is referenced. The check below lets a row
		// through when it has no context, or when its context was found, and throws when a
		// referenced context no longer exists.
		row = data[3] != null ? getSQL().readLine("palio",SELECT_CONTEXT_ID_BY_ID_SQL,new Object[]{data[3]}) : null;
		if(data[3] == null || row != null){
		    if(row != null)
			instanceDocumentContent += " contextRef=\"" + Text.escapeXml((String) row[0]) + "\"";
		    
		    // Decimals is written as a number, unescaped, and is left out when null.
		    if(data[5] != null)
			instanceDocumentContent += " decimals=\"" + data[5] +"\"";
		    
		    if(data[4] != null){
		    row = getSQL().readLine("palio",SELECT_UNIT_ID_BY_ID_SQL,new Object[]{data[4]});
		    if(row != null)
			instanceDocumentContent += " unitRef=\"" + Text.escapeXml((String) row[0]) + "\"";
		    else
			throw new PalioException("Unit with id = " + data[4] + " doesn't exist");
		    }
		    
		    // The value is escaped before it goes between the tags. For example, prefix p, name
		    // Cash and value 5 give <p:Cash ...>5</p:Cash>.
		    instanceDocumentContent += ">" + Text.escapeXml((String) data[7]) + "</";
		    if(dataNamespace != null)
			instanceDocumentContent += dataNamespace + ":";
		    instanceDocumentContent += data[2] +  ">";
		}
		else
		    throw new PalioException("Context with id = " + data[3] + " doesn't exist");
		
	    }
	    
	    // Closes the root element opened with the namespace attributes.
	    instanceDocumentContent += "</xbrl>";
	    return instanceDocumentContent;
	}
	else
	    throw new PalioException("Instance document with id = " + instanceDocumentId + " doesn't exist");
	    
    }
    
    /**
     * <p/>
     * Instance document SQL definitions
     * <p/>
     */

    private static final String INSERT_INSTANCE_DOCUMENT_SQL = "insert into " + 
								"P_XBRL_INSTANCE_DOCUMENTS " + 
								"(ID, NAME, ENCODING) " +
								"values (?, ?, ?)";
    /**
     * The column order here must match the argument array built in addContext.
     */
    private static final String INSERT_CONTEXT_SQL = "insert into " +
	    					"P_XBRL_CONTEXTS " +
	    					"(ID, INSTANCE_DOCUMENT_ID, CONTEXT_ID, ENTITY_IDENTIFIER_SCHEMA, ENTITY_IDENTIFIER_VALUE, PERIOD_TYPE, PERIOD_VALUE_1, PERIOD_VALUE_2, NAMESPACE_ID) " +
	    					"values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_UNIT_SQL = "insert into " +
	    						 "P_XBRL_UNITS " +
	    						 "(ID, INSTANCE_DOCUMENT_ID, UNIT_ID, TYPE, MEASURE, NAMESPACE_ID) " +
	    						 "values (?, ?, ?, ?, ?, ?)";
    private static final String INSERT_NAMESPACE_SQL = "insert into " +
	    						   "P_XBRL_NAMESPACES " +
	    						   "(ID, INSTANCE_DOCUMENT_ID, PREFIX, NAME) " +
	    						   "values (?, ?, ?, ?)";
    /**
     * In this insert VALUE comes before NAMESPACE_ID, which matches the argument array in
     * addElement.
     */
    private static final String INSERT_INSTANCE_DOCUMENT_DATA_SQL = "insert into " + 
								"P_XBRL_DATA " + 
								"(ID, INSTANCE_DOCUMENT_ID, TAXONOMY_ID, NAME, CONTEXT_REF_ID, UNIT_REF_ID, DECIMALS, VALUE, NAMESPACE_ID) " +
								"values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Used by addContext to turn a period type code into the ID stored on the context.
     */
    private static final String SELECT_PERIOD_TYPE_BY_CODE_SQL = "select " +
	    							 "ID " +
	    							 "from " +
	    							 "P_XBRL_PERIOD_TYPES " +
	    							 "where " +
	    							 "CODE=?";
    private static final String SELECT_PERIOD_TYPE_BY_ID_SQL = "select " +
	    							 "CsODE " +
	    							 "from " +
	    							 "P_XBRL_PERIOD_TYPES " +
	    							 "where " +
	    							 "ID=?";
    private static final String SELECT_UNIT_TYPE_BY_CODE_SQL = "select " +
	    							 "ID " +
	    							 "from " +
	    							 "P_XBRL_UNIT_TYPES " +
	    							 "where " +
	    							 "CODE=?";
    private static final String SELECT_UNIT_TYPE_BY_ID_SQL = "select " +
	    							 "CODE " +
	    							 "from " +
	    							 "P_XBRL_UNIT_TYPES " +
	    							 "where " +
	    							 "ID=?";
    /**
     * Used by addElement; the lookup is scoped to one document, so the same context text id can
     * exist in several documents.
     */
    private static final String SELECT_CONTEXT_BY_CONTEXT_ID_SQL = "select " +
	    								 "ID " +
	    								 "from " +
	    								 "P_XBRL_CONTEXTS " +
	    								 "where " +
	    								 "INSTANCE_DOCUMENT_ID=? and CONTEXT_ID=?";
    private static final String SELECT_UNIT_BY_UNIT_ID_SQL = "select " +
	    							  "ID " +
	    							  "from " +
	    							  "P_XBRL_UNITS " +
	    							  "where " +
	    							  "INSTANCE_DOCUMENT_ID=? and UNIT_ID=?";
    /**
     * Its result doubles as the existence check for the whole document in getInstanceDocument.
     */
    private static final String SELECT_INSTANCE_DOCUMENT_ENCODING_SQL = "select " +
									"ENCODING "+
									"from " +
									"P_XBRL_INSTANCE_DOCUMENTS " +
									"where " +
									"ID=?";
    private static final String SELECT_INSTANCE_DOCUMENT_NAMESPACES_SQL = "select " + 
									 "PREFIX, NAME " +
									 "from " +
									 "P_XBRL_NAMESPACES " +
									 "where INSTANCE_DOCUMENT_ID=?";
    /**
     * Shared by the add methods, both to resolve a prefix and, in addNamespace, to reject a
     * duplicate one.
     */
    private static final String SELECT_NAMESPACE_BY_PREFIX_SQL = "select " +
								 "ID "+
								 "from " +
								 "P_XBRL_NAMESPACES " +
								 "where " +
								 "INSTANCE_DOCUMENT_ID=? and PREFIX=?";
    /**
     * getInstanceDocument reads these columns by position, so reordering them changes the indexes
     * used there.
     */
    private static final String SELECT_INSTANCE_DOCUMENT_UNITS_SQL = "select " +
								     "ID, UNIT_ID, TYPE, MEASURE, NAMESPACE_ID " +
								     "from " +
								     "P_XBRL_UNITS " +
								     "where " +
								     "INSTANCE_DOCUMENT_ID=?";
    /**
     * The eight columns are read by position 0 to 7 in the context loop of getInstanceDocument.
     */
    private static final String SELECT_INSTANCE_DOCUMENT_CONTEXTS_SQL = "select " +
									"ID, CONTEXT_ID, ENTITY_IDENTIFIER_SCHEMA, ENTITY_IDENTIFIER_VALUE, " +
									"PERIOD_TYPE, PERIOD_VALUE_1, PERIOD_VALUE_2, NAMESPACE_ID " +
									"from " +
									"P_XBRL_CONTEXTS " +
									"where " +
									"INSTANCE_DOCUMENT_ID=?";
    /**
     * NAMESPACE_ID is column 6 and VALUE is column 7, the positions the data loop reads.
     */
    private static final String SELECT_INSTANCE_DOCUMENT_DATA_SQL = "select " +
								    "ID, TAXONOMY_ID, NAME, CONTEXT_REF_ID, UNIT_REF_ID, DECIMALS, NAMESPACE_ID, VALUE " +
								    "from " +
								    "P_XBRL_DATA " +
								    "where " +
								    "INSTANCE_DOCUMENT_ID=?";
    /**
     * Returns PREFIX first; getInstanceDocument uses only that column.
     */
    private static final String SELECT_NAMESPACE_BY_ID_SQL = "select " +
							     "PREFIX, NAME " +
							     "from " +
							     "P_XBRL_NAMESPACES " +
							     "where " +
							     "id=?";
    private static final String SELECT_CONTEXT_ID_BY_ID_SQL = "select " +
							     "CONTEXT_ID " +
							     "from " +
							     "P_XBRL_CONTEXTS " +
							     "where " +
							     "id=?";
    private static final String SELECT_UNIT_ID_BY_ID_SQL = "select " +
							     "UNIT_ID " +
							     "from " +
							     "P_XBRL_UNITS " +
							     "where " +
							     "id=?";

    /**
     * Fetches the sql module from the instance on the first call and keeps it in the field, so
     * every later call returns the same object.
     */
    @PalioMethod(language = PalioParamLanguage.SQL)
    private Sql getSQL() throws PalioException {
	if (sql==null) {
	    sql = (Sql) instance.getModule("sql");
	}
	return sql;
    }
    
    /**
     * Null until getSQL first runs; all database access in this class goes through it.
     */
    private Sql sql;
}
