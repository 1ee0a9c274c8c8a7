package com.solravel.engine;

public class MathUtil
{

  /**
   * No clamping: lerp(2, 4, 0.5) is 3, and a value outside 0..1 extrapolates past the ends.
   */
  public static float lerp(float from, float to, float value)
  {
    return (to - from) * value + from;
  }

  // pick one int out of two
  public static int randomPick(int one, int two)
  {
    if ((float) Math.random() < 0.5f)
      return one;

    return two;
  }

  public static int randomBelow(int max)
  {
    // return the floor of a double between zero and max
    return (int) Math.floor(Math.random() * max);
  }

}
