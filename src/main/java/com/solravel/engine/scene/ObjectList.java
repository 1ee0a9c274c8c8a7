/*
 * Holds one ordered list of Base objects and draws them by asking each to draw itself in turn.
 * Items is the Vector behind it, and it can reorder any slice of itself by squared distance to the
 * camera.
 */
package com.solravel.engine.scene;

import com.solravel.engine.World;
import com.solravel.render.GameApp;

import java.util.Vector;

/**
 * One drawing layer of World. items holds the objects in the order they are drawn; sort puts a
 * range of them back to front from the camera, so that blended objects cover what lies behind them.
 */
public class ObjectList {
  public final Items items = new Items();

  public void add(Base object) {
    items.add(object);
  }

  public void remove(Base object) {
    items.remove(object);
  }

  public Base get(int index) {
    return items.elementAt(index);
  }

  public int size() {
    return items.size();
  }

  /**
   * Each member draws itself, in list order.
   */
  public void draw(GameApp app) {
    for (int i = 0; i < items.size(); i++) {
      items.elementAt(i).draw(app);
    }
  }

  public static class Items extends Vector<Base> {

    /**
     * Orders the inclusive range [left, right] by distance from the camera, farthest first.
     * World keeps the camera position negated, so position plus camera is the offset to it.
     */
    public synchronized void sort(int left, int right) {
      // The subList is a view, so sorting it reorders the vector itself. right is inclusive:
      // sort(0, size() - 1) covers every item, and a right at or past size() throws.
      subList(left, right + 1).sort((a, b) -> Float.compare(cameraDistance(b), cameraDistance(a)));
    }

    static float cameraDistance(Base object) {
      float x = object.position.x + World.getCameraX();
      float y = object.position.y + World.getCameraY();
      float z = object.position.z + World.getCameraZ();
      // Squared distance, with no square root, which keeps the same order. For example, position
      // (1, 2, 0) with the stored camera (-1, 0, 0) gives 0 + 4 + 0 = 4.
      return x * x + y * y + z * z;
    }
  }
}
