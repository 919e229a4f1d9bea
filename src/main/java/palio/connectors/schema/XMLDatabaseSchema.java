/*
 * Builds a database schema from XML text. Tables with virtual="Y" only record the name of their
 * single primary-key field, so that foreign keys in real tables can name the referenced column.
 * Tables with virtual="N" become real tables with primary, parent, foreign and plain columns. The
 * constructor makes two passes over the table elements: the first fills the virtual key map, the
 * second reads it. It then creates each listed sequence and finally resolves references.
 */
package palio.connectors.schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import palio.PalioException;
import palio.config.ConfigurationUtils;

public class XMLDatabaseSchema extends DatabaseSchema {

    /**
     * Parser, I/O and parser-configuration failures are wrapped in PalioException, and
     * updateReferences runs only after the whole document has been read without such an error.
     */
    public XMLDatabaseSchema(final String schemaXML) throws PalioException {
        try {
            Element database = ConfigurationUtils.loadDocumentFromText(schemaXML).getDocumentElement();

            // Maps a virtual table name to the name of its only primary-key field, and is filled
            // completely before any real table is built.
            Map<String, String> virtualTablesPrimaryKeys = new HashMap<String, String>();

            for (Element table : ConfigurationUtils.getElements(database, "table")) {
                // DOM getAttribute gives an empty string for an absent attribute, so a table that
                // is neither virtual="Y" nor virtual="N" is taken by neither pass.
                if (!"Y".equals(table.getAttribute("virtual"))) continue;

                String tableName = table.getAttribute("name");
                Element primaryKey = ConfigurationUtils.getElement(table, "primaryKey");
                List<String> primaryKeyFields = new ArrayList<String>(3);
                for (Element fieldName : ConfigurationUtils.getElements(primaryKey, "fieldName")) {
                    primaryKeyFields.add(fieldName.getTextContent());
                }

                // A virtual table without key fields stays out of the map, and a foreign key
                // pointing at it then gets a null referenced column.
                if (primaryKeyFields.isEmpty()) continue;

                if (primaryKeyFields.size() == 1) {
                    virtualTablesPrimaryKeys.put(tableName, primaryKeyFields.get(0));
                } else {
                    // A composite key cannot be reduced to one referenced column, so it stops the
                    // whole build.
                    throw new UnsupportedOperationException();
                }
            }

            for (Element table : ConfigurationUtils.getElements(database, "table")) {
                if (!"N".equals(table.getAttribute("virtual"))) continue;

                Table _table = createTable(table.getAttribute("name"));

                Element primaryKey = ConfigurationUtils.getElement(table, "primaryKey");
                String primaryKeyConstraint = primaryKey.getAttribute("constraint");

                List<String> primaryKeyFields = new ArrayList<String>(3);
                for (Element fieldName : ConfigurationUtils.getElements(primaryKey, "fieldName")) {
                    primaryKeyFields.add(fieldName.getTextContent());
                }

                // Holds each column already created for this table, keyed by field name, so later
                // steps neither add a field twice nor miss it when building a composite key.
                Map<String, TableColumn> definedColumns = new TreeMap<String, TableColumn>();

                // A single key field becomes the first column; with two or more, the key is set
                // only after all columns exist.
                if (primaryKeyFields.size() == 1) {
                    Element primaryKeyField = getField(table, primaryKeyFields.get(0));
                    TableColumnDataType columnShade = spiralTypeToJavaType(primaryKeyField);
                    String name = primaryKeyField.getAttribute("name");
                    definedColumns.put(name, _table.addPrimaryColumn(name, columnShade, primaryKeyConstraint));
                }

                for (Element foreignKey : ConfigurationUtils.getElements(table, "foreignKey")) {
                    Element foreignKeyField = getField(table, ConfigurationUtils.getElement(foreignKey, "fieldName").getTextContent());
                    TableColumnDataType columnShade = spiralTypeToJavaType(foreignKeyField);
                    TableColumn definedColumn;
                    String foreignKeyTableName = foreignKey.getAttribute("tableName");
                    // A foreign key whose tableName is the table's own name, e.g. table "T"
                    // pointing at "T", becomes a parent link.
                    if (table.getAttribute("name").equals(foreignKeyTableName)) { //parent
                        definedColumn = _table.addParentColumn(foreignKeyField.getAttribute("name"), columnShade, foreignKey.getAttribute("constraint"));
                    } else { // foreign
                        // The referenced column comes from the virtual key map; the flags are the
                        // field's notNull and the key's deleteCascade, each true only for "Y".
                        definedColumn = _table.addForeignColumn(foreignKeyField.getAttribute("name"), columnShade, foreignKey.getAttribute("constraint")
                                , foreignKeyTableName, foreignKeyTableName != null ? virtualTablesPrimaryKeys.get(foreignKeyTableName) : null, "Y".equals(foreignKeyField.getAttribute("notNull")), "Y".equals(foreignKey.getAttribute("deleteCascade")));
                    }
                    definedColumns.put(foreignKeyField.getAttribute("name"), definedColumn);
                }

                for (Element field : ConfigurationUtils.getElements(table, "field")) {
                    // Skips fields already created as primary or foreign key columns.
                    if (definedColumns.containsKey(field.getAttribute("name"))) continue;
                    definedColumns.put(field.getAttribute("name"), _table.addColumn(field.getAttribute("name"), spiralTypeToJavaType(field), "Y".equals(field.getAttribute("notNull")), null));
                }

                // For fieldName entries A and B, the columns go into the key in that listed order,
                // looked up among all columns defined above.
                if (primaryKeyFields.size() > 1) {
                    ArrayList<TableColumn> primaryKeyColumns = new ArrayList<TableColumn>(primaryKeyFields.size());
                    for (String primaryKeyField : primaryKeyFields) {
                        primaryKeyColumns.add(definedColumns.get(primaryKeyField));
                    }
                    _table.setPrimaryMultiKey(primaryKeyConstraint, primaryKeyColumns.toArray(new TableColumn[primaryKeyFields.size()]));
                }
            }

            for (Element sequence : ConfigurationUtils.getElements(database, "sequence")) {
                createSequence(sequence.getAttribute("name"));
            }

        } catch (SAXException e) {
            throw new PalioException(e);
        } catch (IOException e) {
            throw new PalioException(e);
        } catch (ParserConfigurationException e) {
            throw new PalioException(e);
        }
        updateReferences();
    }

    /**
     * Maps the type and option attributes to a data type. For "number", option "10,2" gives n(10,
     * 2) and "8" gives n(8); "variable-length text" with " 50 " gives v(50). A non-numeric option
     * makes parseInt throw NumberFormatException, and an unknown type throws
     * IllegalArgumentException.
     */
    private static TableColumnDataType spiralTypeToJavaType(Element field) {
        String type = field.getAttribute("type");
        String option = field.getAttribute("option");
        if ("variable-length text".equals(type)) {
            return TableColumnDataType.v(Integer.parseInt(option.trim()));
        } else if ("fixed-length text".equals(type)) {
            return TableColumnDataType.c(Integer.parseInt(option.trim()));
        } else if ("number".equals(type)) {
            int comma = option.indexOf(',');
            if (comma == -1)
                return TableColumnDataType.n(Integer.parseInt(option));
            return TableColumnDataType.n(Integer.parseInt(option.substring(0, comma).trim()), Integer.parseInt(option.substring(comma + 1).trim()));
        } else if ("date".equals(type)) {
            return TableColumnDataType.d();
        } else if ("boolean".equals(type)) {
            return TableColumnDataType.b();
        } else if ("large text".equals(type)) {
            return TableColumnDataType.clob();
        } else if ("large binary".equals(type)) {
            return TableColumnDataType.blob();
        } else if ("variable-length binary".equals(type)) {
            return TableColumnDataType.r(Integer.parseInt(option.trim()));
        }
        throw new IllegalArgumentException("Illegal combination of type: " + type + " and option: " + option);
    }

    /**
     * getElementsByTagName searches all descendants in document order, so the first field element
     * with a matching name wins; null is returned when none matches.
     */
    private static Element getField(final Element table, final String fieldName) {
        NodeList fieldNodes = table.getElementsByTagName("field");
        for (int i = 0, len = fieldNodes.getLength(); i < len; i++) {
            Node tmp;
            if ((tmp = fieldNodes.item(i)) instanceof Element && "field".equals(tmp.getNodeName()) && ((Element) tmp).getAttribute("name").equals(fieldName)) return (Element) tmp;
        }
        return null;
    }

}
