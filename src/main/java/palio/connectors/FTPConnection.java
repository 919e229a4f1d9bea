/*
 * Pooled connection wrapping a commons-net FTPClient; init(client) resets pooled state through
 * PooledConnection.init and stores the client. Closing logs out, then disconnects if still
 * connected, ignoring any error, either inline or on a background thread.
 */
package palio.connectors;

import org.apache.commons.net.ftp.FTPClient;

import palio.PalioException;

class FTPConnection extends PooledConnection {
	
	FTPClient client;
	
	FTPConnection(final FTPConnector conn) {
		super(conn);
	}
	
	FTPConnection init(FTPClient client) {
		super.init();
		this.client = client;
		return this;
	}
	
	FTPClient getClient() {
		return this.client;
	}
	
	protected void setDedicated() throws PalioException {
		this.dedicated = true;
	}
	
	protected void unsetDedicated() {
		this.dedicated = false;
	}
	
	private void close(FTPClient c) {
		try {
			c.logout();
		} catch (Throwable err) {
			// disconnect below regardless of the logout result
		}
        if (c.isConnected()) {
            try {
                c.disconnect();
            } catch(Throwable e) {
            }
        }
	}
	
	protected void closeNormal() {
		close(client);
	}
	
	protected void closeParaller() {
		Thread task = new Thread(closingString) {
			// Captures the client now, so the thread closes this one even if init later stores
			// another; as a daemon thread it does not keep the JVM running.
			private final FTPClient c = client;
			public void run() {
				close(c);				
			}
		};
		task.setDaemon(true);
		task.start();
	}

	protected void resetExtend() {
		
	}
	
}
