/*
 * Declares a single contract: implementing types supply a Connector when asked.
 */
package palio.connectors;

public interface LinkConnectable {
  Connector getConnector();
}
