/*
 * Callback taking one int index, with the same signature as Element.handleIndex.
 */
package com.solravel.engine;

public interface IndexListener
{
	void handleIndex(int i);
}
