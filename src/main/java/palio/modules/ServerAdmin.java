package palio.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioServer;
import palio.Version;
import palio.connectors.Connector;
import palio.modules.core.Module;

/**
 * Modu³ umo¿liwia administrowania serwerem
 */
public class ServerAdmin extends Module
{	
	private static final String VERSION = "1.0.0";
	
	static
	{
		ModuleManager.registerModule( "serverAdmin", ServerAdmin.class, 3, Instance.InstanceType.MASTER );
	}
	
	/**
	 * Konstruktor
	 * @param instance Instancja magazynu
	 * @param parameters parametry modu³u
	 */
	public ServerAdmin( Instance instance, Properties parameters )
	{
		super( instance, parameters );
	}
	
	/**
	  * Zwraca aktualn± wersjê modu³u ServerAdmin
	  * @return Wersja modu³u
	  */
	public String getVersion()
	{
		return VERSION;
	}
	
	/**
	 * Zwraca wersjê specyfikacji serwera.
	 */
	public String getServerSpecificationVersion()
	{
		return Version.getSpecificationVersion();
	}
	
	/**
	 * Zwraca wersjê implementacji serwera.
	 */
	public String getServerImplementationVersion()
	{
		return Version.getImplementationVersion();
	}
	
	/**
	 * Zwraca zbiór nazw zdefiniowanych instancji.
	 */
	public List<String> getInstanceNames()
	{
		return new ArrayList<String>( PalioServer.getInstanceNames( false ) );
	}
	
	/**
	 * Zwraca listê informacji o konektorach instancji <tt>instanceName</tt>.
	 */
	public List<Object[]> getConnectorsInfo( String instanceName )
	{
		Instance target = PalioServer.getInstance( instanceName );
		ArrayList<Object[]> connectors = new ArrayList<Object[]>( target.getConnectors().size() );
		
		for( Connector connector: target.getConnectors().values() )
		{
			connectors.add( connector.getInfo() );
		}
		
		return connectors;
	}
	
}
