/*
 * Keeps per-name skip flags for tables and sequences during script generation. Names are
 * uppercased on both store and lookup, so "orders" and "ORDERS" share one flag, and a name never
 * set counts as not skipped.
 */
package palio.connectors.schema;

import java.util.Map;
import java.util.TreeMap;

public class ScriptGenerationConfiguration {
    
    private final Map<String, Boolean> skipTables = new TreeMap<String, Boolean>();
    private final Map<String, Boolean> skipSequences = new TreeMap<String, Boolean>();

    public ScriptGenerationConfiguration() {
    }

    public void setTableSkipped(String tableName, boolean skip) {
        // A null name throws here through toUpperCase.
        skipTables.put(tableName.toUpperCase(), skip);
    }
    
    public boolean isTableSkipped(String tableName) {
        final Boolean result = skipTables.get(tableName.toUpperCase());
        return result != null && result;
    }

    public void setSequenceSkipped(String sequenceName, boolean skip) {
        skipSequences.put(sequenceName.toUpperCase(), skip);
    }

    public boolean isSequenceSkipped(String sequenceName) {
        final Boolean result = skipSequences.get(sequenceName.toUpperCase());
        return result != null && result;
    }

}
