/*
 * Combines SQLConnectable and DedicatedConnectionSupport into one type without adding members.
 */
package palio.connectors;

public interface SQLConnectableExt extends SQLConnectable, DedicatedConnectionSupport {
}
