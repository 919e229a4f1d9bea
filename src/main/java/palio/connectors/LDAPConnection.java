/*
 * Wraps the JNDI context pair of one pooled LDAP connection. init first resets the pooled state,
 * then stores both contexts, and returns this for chaining. Both close paths end in the static
 * close, which closes each context on its own.
 */
package palio.connectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import palio.PalioException;

class LDAPConnection extends PooledConnection {

	private Context context;
	private DirContext dirContext;

	LDAPConnection(LDAPConnector connector) {
		super(connector);
	}

	LDAPConnection init(Context context, DirContext dirContext) {
		super.init();
		this.context = context;
		this.dirContext = dirContext;
		return this;
	}

	Context getContext() {
		return context;
	}

	DirContext getDirContext() {
		return dirContext;
	}

	protected void setDedicated() throws PalioException {
		this.dedicated = true;
	}

	protected void unsetDedicated() {
		this.dedicated = false;
	}

	protected void resetExtend() {
	}

	private static void close(Context ctx, DirContext dirCtx) {
		try {
			if (ctx != null)
				ctx.close();
		} catch (NamingException e) {
			// close the directory context below regardless
		}
		try {
			if (dirCtx != null)
				dirCtx.close();
		} catch (NamingException e) {
		}
	}

	protected void closeNormal() {
		close(context, dirContext);
	}

	protected void closeParaller() {
		// The thread keeps its own copies of both contexts, taken when it is created. A later init
		// on this object therefore cannot change which contexts it closes.
		Thread task = new Thread(closingString) {
			private final Context c = context;
			private final DirContext d = dirContext;

			public void run() {
				close(c, d);
			}
		};
		// As a daemon, a close that hangs does not keep the JVM from exiting.
		task.setDaemon(true);
		task.start();
	}

}
