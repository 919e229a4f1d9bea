package palio.api.elements;

import palio.PalioException;

/**
 *  Właściwosć charakteryzująca obiekty mające drzewiastą strukturę,
 * tzn. tworzące hierarchię <em>poddrzew</em>. Jest to korzeń drzewa.

 */

public interface IInstanceTree {
  /**
   * Zwraca obiekt leżący w danym podrzewie, identyfikowany poprzez kod
   */  
  public IObject getObject(String objectCode) throws PalioException;  
}
