/*
 * Instance-tree element that yields its content as a string.
 */
package palio.api.elements;

import palio.PalioException;

/**
 *  Interfejs obiektu.
 *
 */

public interface IObject extends IInstanceTreeElement {
  public String getContent() throws PalioException;
}
