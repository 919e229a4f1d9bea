/*
 * Keeps a pool of database connections for one connector in three places: a free list, a busy map
 * from each lent connection to its borrowing thread, and a dedicated map from a thread to the
 * connection pinned to it. Borrowers pass through getConnection or setDedicated, which wait on the
 * busy, dedicated and free monitors until the limits allow, then take the last free connection or
 * reserve a slot in allConnections and open a new one through the subclass's newConnection.
 * putConnection, unsetDedicated and clearThreadResources hand connections back to the free list
 * and wake waiters. Timers set up in init run DedicateChecker, BusyChecker and FreeChecker every
 * minute to reclaim connections of dead threads, close idle or expired free ones and top the pool
 * up to minConnections. When opening fails and a cluster is set, the other connectors of the
 * cluster are tried in turn.
 */
package palio.connectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import palio.Logger;
import palio.PalioException;
import palio.PalioServer;

public abstract class PooledConnector extends Connector {

	/**
	 * Also the monitor for threads waiting on a free connection; getConnection takes from the end,
	 * so the most recently returned connection is reused first.
	 */
	protected final ArrayList<PooledConnection> freeList = new ArrayList<PooledConnection>(64);	// wolne polaczenia
	/**
	 * Connection to the thread that borrowed it; also the monitor that threads wait on when
	 * maxBusy is reached.
	 */
	private final Map<PooledConnection,Thread> busyMap;                                          // zajete polaczenia
	/**
	 * At most one connection per thread; also the monitor that threads wait on when the dedicated
	 * limit is reached.
	 */
	private final Map<Thread,PooledConnection> dedicatedMap;                                     // dedykowane watkom polaczenia

	// algorytmy laczenia
	protected int maxConnections;			// ile maksymalnie PolaczenIeI uzyc normalnie
	/**
	 * Integer.MAX_VALUE means no limit; the constructor turns zero or negative settings into
	 * Integer.MAX_VALUE.
	 */
	private int maxDedicated;
	private int maxBusy;
	private int minConnections;

	/**
	 * Held in milliseconds after conversion from minutes; 0 turns the idle check in FreeChecker
	 * off.
	 */
	protected long maxInactivity;			// dopuszczalny czas nieaktywnosci
	protected long maxLifeTime;				// maksymalny czas zycia
	protected int maxUseCount;				// maksymalna liczba uzyc

	/**
	 * Counts connections open or being opened: a slot is reserved before newConnection is called
	 * and given back when opening fails or a connection is dropped from the free list.
	 */
	protected AtomicInteger allConnections = new AtomicInteger();	// - liczba wszystkich PolaczenI
	/**
	 * Threads that have passed the maxBusy gate but are not yet in busyMap; counted with
	 * busyMap.size() so concurrent requesters cannot overshoot the limit.
	 */
	protected AtomicInteger askingBusy = new AtomicInteger();
	protected AtomicInteger askingDedicated = new AtomicInteger();

	protected boolean debug = false;

	/**
	 * A value that is not an integer throws NumberFormatException out of the constructor.
	 */
	protected int getIntParam(String param, int defaultValue) {
		String tmp = properties.getProperty(param);
		if (tmp != null) {
			return Integer.parseInt(tmp);
		} else {
			return defaultValue;
		}
	}

	private void logTest(String point) {
		if (debug) {
			StringBuilder s = new StringBuilder(256);
			s
				.append(point)
				.append(' ')
				.append(Thread.currentThread().getName())
				.append(", Dedicated: ")
				.append(dedicatedMap.size())
				.append(", Busy: ")
				.append(busyMap.size())
				.append(", Free: ")
				.append(freeList.size())
				.append(", All: ")
				.append(allConnections.get());
			Logger.getLogger(instance,"testCon_"+name).info(s.toString());
		}
	}

	/**
	 * Reads the limits and sizes the two maps from them.
	 */
	public PooledConnector(String url, Properties properties) {
		super(url, properties);

		// turn off checks (set values to Integer.MAX_VALUE)
		int busyCapacity = 65;
		int dedicatedCapacity = 65;
		maxConnections = this.getIntParam("maxConnections", Integer.MAX_VALUE);
		if (maxConnections != Integer.MAX_VALUE) {
			if (maxConnections <= 0)   // for 0 & negative values
				maxConnections = Integer.MAX_VALUE;
			else
				busyCapacity = dedicatedCapacity = (int)(maxConnections / 0.75) + 1;
		}
		// A dedicated or busy limit overrides the capacity derived from maxConnections for its own
		// map.
		maxDedicated = this.getIntParam("maxDecicated", Integer.MAX_VALUE);
		if (maxDedicated != Integer.MAX_VALUE) {
			if (maxDedicated <= 0)   // for 0 & negative values
				maxDedicated = Integer.MAX_VALUE;
			else
				dedicatedCapacity = (int)(maxDedicated / 0.75) + 1;
		}
		maxBusy = this.getIntParam("maxBusy", Integer.MAX_VALUE);
		if (maxBusy != Integer.MAX_VALUE)  {
			if (maxBusy <= 0)   // for 0 & negative values
				maxBusy = Integer.MAX_VALUE;
			else
				busyCapacity =  (int)(maxBusy / 0.75) + 1;
		}
		busyMap = new HashMap<PooledConnection,Thread>(busyCapacity);
		dedicatedMap = new HashMap<Thread,PooledConnection>(dedicatedCapacity);

		minConnections = getIntParam("minConnections", 0);

		// minutes to milliseconds
		maxInactivity = getIntParam("maxInactivity", 0) * 60000L;
		maxLifeTime = getIntParam("maxLifeTime", 0) * 60000L;
		maxUseCount = getIntParam("maxUseCount", 0);

		debug = Boolean.parseBoolean(properties.getProperty("debug"));
	}

	//MUST be overrided (and call super.init())
	public void init() throws PalioException {
		super.init();

		// Registered by method name, so these strings must match the public checker methods below.
		PalioServer.registerMethod(this,"DedicateChecker",instance,60 * 1000); 				// co 60 sec sprawdz zamkniecia
		PalioServer.registerMethod(this,"BusyChecker",instance,60 * 1000); 						// co 60 sec sprawdz zamkniecia
		PalioServer.registerMethod(this,"FreeChecker",instance,60 * 1000); 						// co 60 sec sprawdz wolne, liczbe, max invalid, max czas
	}

	/**
	 * Receives the previous connection being replaced, or null for a first open; the caller has
	 * already counted it in allConnections.
	 */
	protected abstract PooledConnection newConnection(PooledConnection tmp) throws Exception;
	/**
	* method called when timeouted connection exists
	* this method MUST NOT change state of the database connection !!!
	*/
	abstract void refreshConnection(PooledConnection conn) throws Exception;

	/**
	* method searches available connectors and gets connection from them
	*/
	private PooledConnection getClusterConnection(Throwable e) throws PalioException {
		PooledConnector tmp = (PooledConnector)cluster.nextConnector(this);
		while (tmp != this) {
			try {
				return tmp.getConnection();
			} catch (Throwable ee) {
				tmp = (PooledConnector)cluster.nextConnector(tmp);
			}
		}
		// no other connector in the cluster gave a connection
		throw getLogConfiguration().createException(e);
	}

	// PolaczenIE ////////////////////////////////////////////////////////////////////////////
	protected final PooledConnection reconnect(PooledConnection dconn, Throwable tmp) throws PalioException {
		if (dconn != null) {
			try {
				dconn.refresh();
				return dconn;
			} catch(Throwable ex) {
				close();
				dconn.close();
				if (dconn.isDedicated()) {
					if (cluster != null) {
						dconn = getClusterConnection(tmp);
						putConnection(dconn);
					}
					ConnectorLogConfiguration configuration = getLogConfiguration();
					throw new PalioException(1,configuration.getNameForLog(),tmp);
				} else {
					try {
						allConnections.getAndIncrement();
						return newConnection(dconn);
					} catch (Throwable e) {
						allConnections.getAndDecrement();
						if (cluster != null)
							return getClusterConnection(tmp);
						else
							throw getLogConfiguration().createException(e);
					}
				}
			}
		} else {
			// Reserves the slot here; connect gives it back if opening fails.
			allConnections.getAndIncrement();
			return connect();
		}
	}

	/**
	 * Precondition: the caller has already incremented allConnections for this connection.
	 */
	protected final PooledConnection connect() throws PalioException {
		try {
			logTest("connect");
			return newConnection(null);
		} catch (Throwable ex) {
			allConnections.getAndDecrement();
			if (cluster != null)
				return getClusterConnection(ex);
			else
				throw getLogConfiguration().createException(ex);
		}
	}

	/**
	 * The thread's dedicated connection wins over borrowing a new one; makeUse is recorded on
	 * either path.
	 */
	protected final PooledConnection getConnection() throws PalioException {
		PooledConnection conn;
		synchronized (dedicatedMap) {
			conn = dedicatedMap.get(Thread.currentThread());
		}
		if (conn == null)
			conn = getConnection(busyMap);
		conn.makeUse();
		return conn;
	}

	/**
	 * Ignores any dedicated connection and always borrows a separate one through busyMap.
	 */
	protected final PooledConnection getFreeConnection() throws PalioException {
		PooledConnection conn = getConnection(busyMap);
		conn.makeUse();
		return conn;
	}

	protected final PooledConnection getDedicatedConnection() {
		synchronized (dedicatedMap) {
			return dedicatedMap.get(Thread.currentThread());
		}
	}

	/**
	 * Three phases: pass the maxBusy or maxDedicated gate, then under the freeList lock take a
	 * free connection or reserve a slot, then open outside the lock and register the connection.
	 * Interrupts are swallowed and waiting goes on.
	 */
	private PooledConnection getConnection(Map usingMap) throws PalioException {
		PooledConnection conn = null;
		if (usingMap == busyMap && maxBusy != Integer.MAX_VALUE) {
			synchronized (busyMap) {
				// E.g. maxBusy 10 with 8 lent and 2 already asking gives 10 >= 10, so this thread
				// waits for a return or a checker to notify.
				while (askingBusy.get() + busyMap.size() >= maxBusy) {
					try {
						busyMap.wait();
					} catch (InterruptedException e) {
					}
				}
				askingBusy.incrementAndGet();
			}
		} else if (usingMap == dedicatedMap && maxDedicated != Integer.MAX_VALUE) {
			synchronized (dedicatedMap) {
				while (askingDedicated.get() + dedicatedMap.size() >= maxDedicated) {
					try {
						dedicatedMap.wait();
					} catch (InterruptedException e) {
					}
				}
				askingDedicated.incrementAndGet();
			}
		}
		synchronized (freeList) {
			logTest("getConnection1");
			while (true) {
				if (freeList.size() > 0) {
					logTest("getConnection2");
					conn = freeList.remove(freeList.size()-1);
					break;
				} else if (allConnections.get() >= maxConnections) {
					try {
						logTest("getConnection3");
						freeList.wait();
					} catch (InterruptedException e) {
					}
					continue;
				} else {
					logTest("getConnection4");
					// Reserving under the lock keeps two threads from both passing the limit; the
					// slow open happens later outside the lock.
					allConnections.getAndIncrement();
					break;
				}
			}
		}
		// connect has already given back the reserved slot on failure; only the gate count is
		// undone here.
		if (conn == null) {
			try {
				conn = connect();
			} catch (Exception e) {
				releaseAsking(usingMap);
				throw getLogConfiguration().createException(e);
			}
		}
		// A connection lent by a cluster peer is already held in that peer's busyMap, so here only
		// the asking count is released.
		if(conn.getConnector() == this){
			synchronized(usingMap) {
				if(usingMap == busyMap){
					busyMap.put(conn,Thread.currentThread());
					if (maxBusy != Integer.MAX_VALUE) {
						askingBusy.decrementAndGet();
					}
					logTest("getConnection5");
				}
				else{
					dedicatedMap.put(Thread.currentThread(),conn);
					if (maxDedicated != Integer.MAX_VALUE) {
						askingDedicated.decrementAndGet();
					}
					logTest("getConnection6");
				}
			}
		} else {
			releaseAsking(usingMap);
		}
		return conn;
	}

	/**
	 * Undoes the gate increment of getConnection and wakes every waiter so they recheck the limit.
	 */
	private void releaseAsking(Map usingMap) {
		if (usingMap == busyMap && maxBusy != Integer.MAX_VALUE) {
			synchronized (busyMap) {
				askingBusy.decrementAndGet();
				busyMap.notifyAll();
			}
		} else if (usingMap == dedicatedMap && maxDedicated != Integer.MAX_VALUE) {
			synchronized (dedicatedMap) {
				askingDedicated.decrementAndGet();
				dedicatedMap.notifyAll();
			}
		}
	}

	/**
	 * Dedicated connections are skipped; they go back only through unsetDedicated or
	 * clearThreadResources. Connections of a cluster peer are handed to their owner.
	 */
	protected final void putConnection(PooledConnection connection) {
		if (connection != null) {
			if (connection.isDedicated())
				return;
			if (connection.getConnector() != this)
				connection.getConnector().putConnection(connection);
			else {
				synchronized (busyMap) {
					logTest("putConnection1");
					busyMap.remove(connection);
					if (maxBusy != Integer.MAX_VALUE) {
						busyMap.notify();
					}
				}
				if (connection.isOpen()) {
					// Expired connections are closed instead of reused; the notify lets a waiting
					// borrower recheck allConnections and open a replacement.
					if (connection.shouldClose(System.currentTimeMillis())) {
						connection.close();
						// A borrower can only be waiting when a limit is set and nothing is free.
						if (maxConnections != Integer.MAX_VALUE && freeList.isEmpty()) {
							synchronized (freeList) {
								logTest("putConnection2");
								freeList.notify();
							}
						}
					} else {
						synchronized (freeList) {
							freeList.add(connection);
							logTest("putConnection3");
							freeList.notify();
						}
					}
				} else if (maxConnections != Integer.MAX_VALUE && freeList.isEmpty()) {
					synchronized (freeList) {
						logTest("putConnection4");
						freeList.notify();
					}
				}
			}
		}
	}

	// TRYB DEDYKOWANY ////////////////////////////////////////////////////////////////////////
	protected final void setDedicated(String log) throws PalioException {
		PooledConnection conn;
		synchronized (dedicatedMap) {
			conn = dedicatedMap.get(Thread.currentThread());
		}
		if (conn == null) {
			conn = getConnection(dedicatedMap);
			conn.setDedicated();
			if (getLogConfiguration().isTraceWrite())
				log(log);
		}
	}

	/**
	 * An open connection is moved to the free list; a closed one is only dropped from the map.
	 * Both paths wake one waiter for a dedicated slot.
	 */
	protected final void unsetDedicated(String log) {
		PooledConnection connection;
		synchronized (dedicatedMap) {
			connection = dedicatedMap.get(Thread.currentThread());
		}
		if (connection != null) {
			if (connection.isOpen()) {
				connection.unsetDedicated();
				synchronized (dedicatedMap) {
					dedicatedMap.remove(Thread.currentThread());
					if (maxDedicated != Integer.MAX_VALUE) {
						dedicatedMap.notify();
					}
				}
				synchronized (freeList) {
					freeList.add(connection);
					logTest("unsetDedicated1");
					freeList.notify();
				}
				if (getLogConfiguration().isTraceWrite())
					log(log);
			} else {
				synchronized (dedicatedMap) {
					dedicatedMap.remove(Thread.currentThread());
					if (maxDedicated != Integer.MAX_VALUE) {
						dedicatedMap.notify();
					}
					logTest("unsetDedicated2");
				}
			}
		}
	}

	// MISC ////////////////////////////////////////////////////////////////////////////////
	public final void close() {
		if (!freeList.isEmpty()) {
			ArrayList<PooledConnection> newList;
			synchronized (freeList) {
				logTest("close1 - closing " + -freeList.size());
				newList = new ArrayList<PooledConnection>(freeList);
				allConnections.addAndGet(-freeList.size());
				freeList.clear();
				freeList.notifyAll();
				logTest("close2");
			}
			final Iterator iter = newList.iterator();
			new Thread("evvoTix - " + instance.getName() + " - Connector " + name + " - PooledConnector closing") {
				public void run() {
					while (iter.hasNext()) {
						PooledConnection conn = (PooledConnection)iter.next();
						conn.massClose();
					}
				}
			}.start();
		}
	}

	/**
	 * Holds the freeList lock for the whole pass, so borrowers wait meanwhile; a connection whose
	 * refresh throws is closed and taken out of the list.
	 */
	public final void refresh() {
		PooledConnection conn = null;
		synchronized(freeList){
			for(Iterator iter = freeList.iterator();iter.hasNext();) {
				try{
					conn = (PooledConnection)iter.next();
					conn.refresh();
					Logger.getLogger(instance,getLogConfiguration().getFileLog()).info("Connection refreshed.");
				}catch(Throwable e){
					logError("Can't refresh.", e);
					try{
						conn.close();
					}catch(Throwable ee){
					}
					iter.remove();  //usuwamy zepsute PolaczenIE
				}
			}
		}
	}

	/**
	 * key true means the map goes from Thread to connection, false from connection to Thread.
	 * Entries of threads that have ended are removed under the map lock; notifyAll then wakes the
	 * gate waiters.
	 */
	private void check(Map map, String name, boolean key) {
		ArrayList<PooledConnection> deadThreads = new ArrayList<PooledConnection>(64);
		Iterator iter;
		synchronized(map) {
			for (iter = map.entrySet().iterator(); iter.hasNext();) {
				Map.Entry client = (Map.Entry)iter.next();
				Thread thread = key ? (Thread)client.getKey() : (Thread)client.getValue();
				if (!thread.isAlive()) {
					PooledConnection conn = key ? (PooledConnection)client.getValue() : (PooledConnection)client.getKey();
					iter.remove();
					if (conn.isOpen())
						deadThreads.add(conn);
		        }
			}
			map.notifyAll();
		}
		long now = System.currentTimeMillis ();
		// Closing and resetting happen outside the map lock; expired connections are closed, the
		// rest reset and added to the free list.
		for(iter = deadThreads.iterator(); iter.hasNext();) {
			PooledConnection conn = (PooledConnection)iter.next();
			if (conn.shouldClose(now)) {
	    		conn.close();   // no autocommit/cursor check
	            iter.remove();
	        } else {
	        	conn.reset();
	            if (getLogConfiguration().isTraceWrite())
	            	log("RESET " + name);
	        }
		}
		synchronized(freeList) {
			freeList.addAll(deadThreads);
			freeList.notifyAll();
		}
	}

	public void DedicateChecker() {
		check(dedicatedMap, "dedicated connection", true);
	}

	public void BusyChecker() {
		check(busyMap, "busy connection", false);
	}

	/**
	 * Collects expired or idle free connections under the lock, closes them outside it, then opens
	 * new ones until allConnections reaches minConnections; a failed open throws out of the
	 * checker.
	 */
	public void FreeChecker() throws PalioException {
		LinkedList<PooledConnection> toClose = new LinkedList<PooledConnection>();
		long now = System.currentTimeMillis ();
		long maxTime = now - maxInactivity;
		synchronized (freeList) {
			for(Iterator<PooledConnection> iter = freeList.iterator(); iter.hasNext(); ) {
				PooledConnection conn = iter.next();
				// && binds tighter than ||, so idleness counts only when maxInactivity > 0 while
				// shouldClose is always checked; e.g. maxInactivity 10 minutes and last use 15
				// minutes ago closes the connection.
				if (maxInactivity > 0L && conn.lastUsed() < maxTime || conn.shouldClose(now)) {
					toClose.add(conn);
					allConnections.getAndDecrement();
					iter.remove();
				}
			}
		}
		for (PooledConnection conn1 : toClose) {
			conn1.massClose();
		}

		// Each round reserves one slot under the lock and adds one newly opened connection to the
		// free list.
		while (minConnections - allConnections.get() > 0) {
			synchronized(freeList) {
				if (minConnections - allConnections.get() > 0)
					allConnections.getAndIncrement();
			}
			PooledConnection conn = connect();
			synchronized(freeList) {
			    freeList.add(conn);
			    freeList.notify();
			}
		}
	}

	/**
	 * Resets an open connection and returns it to the free list; a null or closed connection is
	 * dropped.
	 */
	private void freeConnection(PooledConnection connection, String log) {
		if (connection != null && connection.isOpen()) {
			connection.reset();
			synchronized(freeList){
				freeList.add(connection);
				logTest("freeConnection");
				freeList.notify();
			}
			if (getLogConfiguration().isTraceWrite())
				log("RESET " + log);
		}
	}

	/**
	 * Takes this thread's dedicated connection and every busy one it holds out of the maps, wakes
	 * waiters, then resets and frees them outside the locks; without a dedicated connection a null
	 * key is stored, which freeConnection skips.
	 */
	public final void clearThreadResources() {
		final Thread currentThread = Thread.currentThread();

		HashMap<PooledConnection, String> connections = new HashMap<PooledConnection,String>(21);
		synchronized (dedicatedMap) {
			connections.put(dedicatedMap.remove(currentThread), "dedicated connection");
			dedicatedMap.notifyAll();
		}
		synchronized (busyMap) {
			for (Iterator<Map.Entry<PooledConnection,Thread>> iterator = busyMap.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<PooledConnection,Thread> busyConn = iterator.next();
				if (busyConn.getValue() == currentThread) {
					connections.put(busyConn.getKey(), "busy connection");
					iterator.remove();
				}
			}
			busyMap.notifyAll();
		}

		for (Map.Entry<PooledConnection, String> conn : connections.entrySet()) {
			freeConnection(conn.getKey(), conn.getValue());
		}

	}

	/**
	 * Fills slots 2 to 5 of the base array; the total is the sum of the three collections, not
	 * allConnections, so connections still being opened are left out.
	 */
	public Object[] getInfo() {
		Object[] info = super.getInfo();
		info[2] = (long)dedicatedMap.size();
		info[3] = (long)busyMap.size();
		info[4] = (long)freeList.size();
		info[5] = (long)freeList.size()+busyMap.size()+dedicatedMap.size();
		return info;
	}

	public String info() {
		StringBuilder s = new StringBuilder(128);
		this.info(s);
		return s.toString();
	}

	/**
	 * Appends one HTML table cell; limits are shown only when set, with times converted back to
	 * minutes.
	 */
	protected void info(StringBuilder s) {
		super.info(s);
		s
			.append("<td>&nbsp;dedicated: <b>")
			.append(dedicatedMap.size())
			.append("</b>, busy: <b>")
			.append(busyMap.size())
			.append("</b>, free: <b>")
			.append(freeList.size())
			.append("</b>, all: <b>")
			.append(allConnections.get())
			.append("</b><br>");
		if (maxConnections != Integer.MAX_VALUE)
			s.append(" maxConnections=").append(maxConnections);
		if (minConnections > 0)
			s.append(" minConnections=").append(minConnections);
		if (maxInactivity > 0L)
			s.append(" maxInactivity=").append((int) (maxInactivity / 60000L));
		if (maxLifeTime > 0L)
			s.append(" maxLifeTime=").append((int) (maxLifeTime / 60000L));
		if (maxUseCount > 0)
			s.append(" maxUseCount=").append(maxUseCount);
		s.append("&nbsp;</td>");
	}

}
