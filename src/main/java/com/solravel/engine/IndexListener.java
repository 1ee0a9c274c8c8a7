package com.solravel.engine;

/**
 * Callback taking an index. Element has a method of the same name but does not implement this.
 */
public abstract interface IndexListener
{
	public abstract void handleIndex(int i);
}
