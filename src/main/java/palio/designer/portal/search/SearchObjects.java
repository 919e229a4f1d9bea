/*
 * Finds the IDs of objects whose TAG contains a given text, reading the P_OBJECTS table through
 * the instance's SQL connector. A case-sensitive search uses LIKE on the raw tag. A
 * case-insensitive search applies lower() in SQL, except on DB2, where every ID and tag is read
 * and matched in Java. No match gives null, not an empty array.
 */
package palio.designer.portal.search;

import java.util.ArrayList;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLPalioConnector;

public class SearchObjects {



    /**
     * The pattern is wrapped in % wildcards after its quotes are doubled. For example, ab'c
     * becomes '%ab''c%'. The connector must be an SQLPalioConnector for the cast to succeed.
     */
    public static Long[] searchObjects(Instance instance, final String pattern, boolean caseSensitive) throws PalioException{
        final ArrayList<Long> result = new ArrayList<Long>();
        SQLPalioConnector connector = (SQLPalioConnector)instance.getPalioConnector();
        if(caseSensitive) {
            connector.fastRead(new SQLConnectable.QueryReader(){
                public void read(Object[] row) throws PalioException {
                    result.add((Long)row[0]);
                }
            }, "select ID from P_OBJECTS where TAG like '%" + escapeSqlLiteral(pattern) + "%'");
        } else {
            // Both the column and the pattern are lowercased, so the case of neither side affects
            // the match.
            if(connector.getType() != SQLConnectable.DB2) {
                connector.fastRead(new SQLConnectable.QueryReader(){
                    public void read(Object[] row) throws PalioException {
                        result.add((Long)row[0]);
                    }
                }, "select ID from P_OBJECTS where lower(TAG) like '%" + escapeSqlLiteral(pattern.toLowerCase()) + "%'");
            } else {
                // on DB2 the tags are matched in memory
                connector.fastRead(new SQLConnectable.QueryReader() {

                    public void read(Object[] row) throws PalioException {
                        // Rows whose tag is null are skipped and never match.
                        if(row[1] == null)
                            return;
                        if (((String)row[1]).toLowerCase().contains(pattern.toLowerCase()))
                            result.add((Long)row[0]);
                    }
                }, "select ID, TAG from P_OBJECTS");
            }
        }
        
        // Callers must handle null when nothing matched.
        if (result.isEmpty())
            return null;
        else
            return result.toArray(new Long[result.size()]);
    }

    // doubles single quotes so the value stays inside the SQL string literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
