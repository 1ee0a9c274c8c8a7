/*
 * Base type for list entries, with an empty handleIndex hook.
 */
package com.solravel.engine;

public class Element
{
	public void handleIndex(int i)
	{
	}
}
