package palio.api.elements;

/** 
 *  Interfejs elementu struktury grafu instancji.
 *
 */

public interface IInstanceTreeElement {
  public String getCode();
  public String getName();
}
