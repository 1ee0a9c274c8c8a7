/*
 * Holds one static reference to a GameApp, null until assigned.
 */
package com.solravel.render;

public class Actor {

    public static GameApp instance = null;

}
