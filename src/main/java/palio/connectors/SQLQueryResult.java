/*
 * Serializable, field-only holder of column names, column types, Object[] rows and a long
 * allCount.
 */
package palio.connectors;

import java.io.Serializable;
import java.util.ArrayList;

public class SQLQueryResult implements Serializable {

    static final long serialVersionUID = -3974043163948739326L;
    
    public String[] columnNames;
    public String[] columnTypes;
    public ArrayList<Object[]> data;
    public long allCount;
}
