/*
 * Pairs a minimum and a maximum corner vector with the reader it was built from.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;

class SpatialPair
{
	public Vector32 minCorner;
	public Vector32 maxCorner;
    final DataReader reader;
	
	
	SpatialPair(DataReader r)
	{
		reader = r;
		
		minCorner = new Vector32();
		maxCorner = new Vector32();
	}
}
