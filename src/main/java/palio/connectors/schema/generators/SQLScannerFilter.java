/*
 * Contract for deciding which tables and sequences a SQL schema scan includes.
 */
package palio.connectors.schema.generators;

public interface SQLScannerFilter {
	boolean includeTable(String tableName);
	boolean includeSequence(String sequenceName);
}
