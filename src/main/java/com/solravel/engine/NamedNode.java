/*
 * An Element that carries one public text string, null until set.
 */
package com.solravel.engine;

public class NamedNode extends Element {
  public String text;
}
