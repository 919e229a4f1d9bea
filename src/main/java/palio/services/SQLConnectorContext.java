package palio.services;

import java.util.Set;

import palio.PalioException;
import palio.connectors.SQLConnector;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.server.ServerContext;

/**
 * Server context of the objects that a SQLConnectorDatabase maps to the tables of its connector.
 */
public class SQLConnectorContext extends ServerContext {

	/** Connector holding the tables of the database. */
	protected final SQLConnector connector;

	public SQLConnectorContext(SQLConnectorDatabase database) {
		super(database.metadata);
		this.connector = database.connector;
	}

	/**
	 * Called just before a transaction commits its changes into the database, while the changed and deleted
	 * objects can still be read. Does nothing by default.
	 */
	protected void priorTransactionAction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed,
			Set<OmeaObjectId> deleted) throws PalioException {
	}

	/**
	 * Called just after a transaction has committed its changes into the database. Does nothing by default.
	 */
	protected void postTransactionAction(Set<OmeaObjectId> created, Set<OmeaObjectId> changed,
			Set<OmeaObjectId> deleted) throws PalioException {
	}
}
