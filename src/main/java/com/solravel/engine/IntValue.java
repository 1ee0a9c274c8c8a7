/*
 * An Element holding one public int value.
 */
package com.solravel.engine;

public class IntValue extends Element
{
	public int value;
}
