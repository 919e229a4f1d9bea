/*
 * Declares an abstract subtype of AbstractSQLGenerator that adds no members and must be subclassed
 * before use.
 */
package palio.connectors.schema.generators;

public abstract class MySQLGenerator extends AbstractSQLGenerator {
}
