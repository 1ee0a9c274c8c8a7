/*
 * Holds a count, default zero, and an int array, default null.
 */
package com.solravel.engine;

public class Sample {
  public int count = 0;
  public int[] normalData = null;
}
