// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.net;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.net.GenericClient;

/** A context served remotely by an OmeaServiceAgent. */
public class OmeaServiceClient implements OmeaContext
{
	private static final String NOT_YET = " not yet implemented: issue 'Remote calls' (#8)";

	private final GenericClient client;
	private final String service;
	private final ContextMetaData metaData;

	public OmeaServiceClient(GenericClient client, String service, ContextMetaData metaData)
	{
		this.client = client;
		this.service = service;
		this.metaData = metaData;
	}

	public ContextMetaData getMetaData()
	{
		return metaData;
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		throw new UnsupportedOperationException("OmeaServiceClient.get" + NOT_YET);
	}

	public QueryResult select(Query query)
	{
		throw new UnsupportedOperationException("OmeaServiceClient.select" + NOT_YET);
	}
}
