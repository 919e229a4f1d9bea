/*
 * Keeps a set of reserved keys shared between threads: reserve claims a key only when no one holds
 * it, and free releases it. Every method synchronizes on the instance, so reserve's check and its
 * put cannot interleave with another thread's calls.
 */
package palio.modules.report;

import java.util.HashMap;

public class ReservationMap
{
  protected HashMap reservations = new HashMap();
  
  public ReservationMap()
  {
    clear();
  }
  
  public synchronized void clear()
  {
    reservations.clear();
  }
  
  public synchronized boolean reserve(Object key)
  {
    if (reservations.containsKey(key)) {
      return false;
    }
    // The stored "Y" is only a marker; only whether the key is present matters.
    reservations.put(key, "Y");
    return true;
  }
  
  public synchronized void free(Object key)
  {
    reservations.remove(key);
  }
  
  public synchronized boolean isReserved(Object key)
  {
    if (reservations.containsKey(key)) {
      return true;
    }
    return false;
  }
}
