/*
 * Routes work to one connector at a time out of a pool named by the space-separated "pool"
 * property. getConnector lazily selects pool[index], and nextConnector fails over in round-robin
 * order when a caller reports the connector it was using, closing that one first. init marks every
 * pool member as part of this cluster, and close closes them all. When the selected connector is a
 * LinkConnector, callers get what its getConnector returns instead.
 */
package palio.connectors;

import java.util.Properties;

import palio.Logger;
import palio.PalioException;

public class ClusterConnector extends Connector implements LinkConnectable {
	
	protected static boolean acceptsURL(String url) {
		return url.startsWith("cluster");
	}
	
    protected String[] pool;
    protected int index = 0;
    protected Connector current;
    
    public ClusterConnector(String url, Properties properties) throws PalioException {
        super(url, properties);
        String names = properties.getProperty("pool");
        if (names != null) {
            // Names are split on single spaces, so "a  b" gives an empty name between a and b.
            pool = names.split(" ");
            index = 0;
        } else {
        	ConnectorLogConfiguration conf = getLogConfiguration();
        	throw new PalioException(conf.getNameForLog() + ' ' + "No pool defined", conf.getFileErrorLog());
        }
    }
    
    public void init() {
    	for (int i = 0; i < pool.length; i++) {
            // setCluster throws if a member already belongs to a cluster.
            instance.getConnector(pool[i]).setCluster(this);
		}
    }
    
    public void close() {
    	for (int i = 0; i < pool.length; i++) {
            instance.getConnector(pool[i]).close();
		}
    }
    
    public void refresh() throws PalioException {
    	if (current != null) {
    		current.refresh();
    	}
    }
    
    Connector nextConnector(Connector actual) {
    	synchronized (this) {
			// Only the caller still holding the current connector switches; a caller arriving with
			// the old one just gets the new one. With three names, index 2 increments to 3, which
			// is not below 3, so it wraps to 0.
			if (actual == current) {
	            current.close();
	            index = ++index < pool.length ? index : 0;
	    		Connector next = instance.getConnector(pool[index]);
	    		Logger.getLogger(instance, getLogConfiguration().getFileLog() + ".warn").warn("Change cluster connector: " +
	    				name + " from " + current.getName() + " to " + next.getName());
	    		current = next;
			}
		}
    	return current instanceof LinkConnector ? ((LinkConnectable)current).getConnector() : current;
    }
    
    //use in connector call
    public Connector getConnector() {
    	if(current == null) {
    		synchronized (this) {
    			current = instance.getConnector(pool[index]);
			}
    	}
    	return current instanceof LinkConnector ? ((LinkConnectable)current).getConnector() : current;
    }

    public Object[] getInfo() {
        Object[] o = super.getInfo();
        o[2] = pool;
        o[3] = pool[index];
        return o;
    }
    
    public String info() {
    	StringBuilder s = new StringBuilder(128);
    	info(s);
    	return s.toString();
    }
    	
    protected void info(StringBuilder s) {
    	super.info(s);
        s.append("<td>&nbsp;Pool: ");
        for (Object val : pool) {
        	s.append(val).append(", ");
		}
        s.append("&nbsp;</td>");
        s.append("<td>&nbsp;Current: ").append(pool[index]).append("&nbsp;</td>");
    }


}
