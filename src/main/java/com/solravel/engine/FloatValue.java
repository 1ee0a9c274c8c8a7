/*
 * An Element holding one public float value.
 */
package com.solravel.engine;

public class FloatValue extends Element
{
	public float value;
}
