/*
 * Public data fields for an offset, step count, value range, weight and bias.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;

public class Segment {
  public static float defaultWeight = 1;

  public Vector32 offset;
  public int steps;
  public float minValue;
  public float maxValue;

  public float weight;
  public float bias;
}
