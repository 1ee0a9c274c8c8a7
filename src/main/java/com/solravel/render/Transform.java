/*
 * Holds the GameApp it belongs to and an x and y offset, both zero at construction.
 */
package com.solravel.render;

public class Transform {

    final GameApp owner;
    float offsetX;
    float offsetY;

    public Transform(GameApp instance) {
        this.owner = instance;
    }

}
