/*
 * Adapts a netobjects Connection to the pool: init stores it, and closing runs either inline or on
 * a daemon thread, while the dedication and reset hooks do nothing.
 */
package palio.connectors;

import palio.PalioException;

import torn.netobjects.Connection;

class NetobjectsConnection extends PooledConnection {
    
    private Connection connection;        

    NetobjectsConnection(RemoteConnector connector){
        super(connector);
    }

    NetobjectsConnection init(Connection connection) {
    	super.init();
        this.connection = connection;
        return this;
    }
    
    Connection getConnection() {
        return connection;
    }
    
    protected void setDedicated() throws PalioException{};
    
    protected void unsetDedicated(){};
    
    protected void resetExtend(){};
    
    private void close(Connection c){
		c.close();
	}
	
	protected void closeNormal(){
		close(connection);
	}
	
	protected void closeParaller(){
		Thread task = new Thread(closingString){
			// Captured at creation, so a later init on this object cannot change which connection
			// the thread closes.
			private final Connection c = connection;
			
			public void run(){
				close(c);		
			}
		};
		// Daemon, so a slow close never keeps the JVM running.
		task.setDaemon(true);
		task.start();
	}
}
