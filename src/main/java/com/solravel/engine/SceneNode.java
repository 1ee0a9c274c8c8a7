package com.solravel.engine;

public class SceneNode extends Element {
  public final SortableList childList = new SortableList();
  // for quick access to the children.

  public SceneNode parent = null;

  public int refCount = 1;

  /**
   * Adds one to refCount on this node and on every ancestor, then adopts the child; the child's
   * own count is left as it is.
   */
  public boolean linkChild(SceneNode child) {
    refCount++;
    SceneNode node = parent;
    while (node != null) {
      // every ancestor counts the new child too
      node.refCount++;
      node = node.parent;
    }
    child.parent = this;
    childList.add(child);
    return true;
  }
}
