/*
 * Holds one node of a parent-child tree by IDs: its own ID, its parent's ID, a name and a
 * description, plus a set of child IDs filled in through addChild after construction.
 */
package palio;

import java.util.HashSet;

/**
 * features relating to an element without accessing a database,
 * but only using local cache data.
 */
public final class TypeElement {

  public TypeElement(Long ID, Long parentID, String name, String description) {
    this.ID = ID;
    this.parentID = parentID;
    this.name = name;
    this.description = description;
  }

  public final String getName() {
    return this.name;
  }

  public final String getDescription() {
    return this.description;
  }

  /**
   * Returns the live set, so changes made through it alter this element's children.
   */
  public final HashSet getChildren() {
      return this.children;
  }

  public final Long getParent() {
    return this.parentID;
  }

  public final void addChild(Long ID) {
    this.children.add(ID);
  }

  ///////////////////////////////////////////////////////////////

  private final HashSet children = new HashSet();
  private final Long ID;
  private Long parentID;
  private String name;
  private String description;

}
