/*
 * Declares a class with no state and only a no-argument constructor.
 */
package com.solravel.render;

public class EmptyMarker {
    public EmptyMarker() {
    }
}
