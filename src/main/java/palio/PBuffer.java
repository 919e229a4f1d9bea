/*
 * Holds buffered resources under generated string ids so each can be fetched once. put stores the
 * object with its insertion time and returns the id, and get removes it and returns it. purge,
 * which the constructor schedules through PalioServer, drops entries older than decayTime.
 */
package palio;

import java.util.Date;
import java.util.HashMap;

import palio.modules.Page;
import palio.pelements.buffered.PBufferedResource;

public class PBuffer {

  /**
   * Five minutes, 5*60*1000 = 300000 ms; an entry added at time t survives each purge until now-t
   * exceeds this.
   */
  private static final long decayTime = 5*60*1000; //ms

  public PBuffer() {
    // purge runs on a 60000 ms interval, so an expired entry is removed at the first run after it
    // passes decayTime.
    PalioServer.registerMethod(this, "purge", null, 60000);
  }

  public synchronized String put(PBufferedResource obj) {
    // obiekt jest usuwany przy get() albo po kilku minutach przez purge()
    String id = String.valueOf(this.counter++);
    this.buffer.put(id, new POWrapper(obj));
    return id;
  }

  public int size() {
    return this.buffer.size();
  }

  public synchronized Object get(String key) {
    // Removing instead of reading makes each id single-use: a second get, or a get after purge,
    // returns null.
    POWrapper wrapper = (POWrapper)this.buffer.remove(key);
    return wrapper != null ? wrapper.getObj() : null;
  }

  public synchronized void remove(String key) {
    this.buffer.remove(key);
  }

  public synchronized void clear() {
    this.buffer.clear();
  }

  public String isEmpty() {
    if(this.buffer.isEmpty())
      return "Is empty";
    else
      return "Is not empty";
  }

  /////////////////////////////////////////////////////////////////////////

  private HashMap buffer = new HashMap();

  private int counter = 0;

  public synchronized void purge() {
    long now = System.currentTimeMillis();
    // Keys are copied to an array first so that entries can be removed from the map while looping
    // over them.
    Object[] keys = this.buffer.keySet().toArray();
    for(int i=0; i<keys.length; i++) {
      Object key = keys[i];
      POWrapper po = (POWrapper)this.buffer.get(key);
      if((po != null) && 
         (now-po.getAddTime().getTime() > decayTime)) {
        this.buffer.remove(key);
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////

  static public String bufURL(String rowID) {
    return Page.bufURL(rowID);
  }

  static public String bufURL(String rowID, boolean forceAbsoluteURL) {
    return Page.bufURL(rowID,forceAbsoluteURL);
  }

  /////////////////////////////////////////////////////////////////////////

  class POWrapper {

    Date addTime = new Date();
    Object obj;

    public POWrapper(Object obj) {
      this.obj = obj;
    }

    public Date getAddTime() {
      return this.addTime;
    }

    public Object getObj() {
      return this.obj;
    }

  }

}
