/*
 * Decides whether a scanned table or sequence name is kept, by checking whether any of the given
 * schemas already holds that name; when no schemas are given, every name is kept.
 */
package palio.connectors.schema.generators;

import palio.connectors.schema.DatabaseSchema;

/**
 * Standard implementation of filter. Can filter tables and sequences present in
 * some set of schemas, or include them by default.
 */
public class DefaultScannerFilter  implements SQLScannerFilter{

    private final DatabaseSchema[] anyOfThemInterested;

    public DefaultScannerFilter(DatabaseSchema... anyOfThemInterested) {
        this.anyOfThemInterested = anyOfThemInterested;
    }

    public boolean includeTable(String tableName) {
        // A null or empty array means no restriction, so the name is accepted without a lookup.
        if (null == anyOfThemInterested || 0 == anyOfThemInterested.length) {
            return true;
        }
        boolean interesting = false;
        for (DatabaseSchema schema: anyOfThemInterested) {
            // With |=, a match in any one schema is enough, and later schemas cannot clear it.
            interesting |= schema.getTables().containsKey(tableName);
        }
        return interesting;
    }

    public boolean includeSequence(String sequenceName) {
        if (null == anyOfThemInterested || 0 == anyOfThemInterested.length) {
            return true;
        }
        boolean interesting = false;
        for (DatabaseSchema schema: anyOfThemInterested) {
            interesting |= schema.getSequences().contains(sequenceName);
        }
        return interesting;
    }

}
