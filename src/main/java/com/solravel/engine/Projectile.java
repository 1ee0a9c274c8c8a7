/*
 * A MobileBody copied from a prototype that ignores added velocity, counts its instances, and sets
 * type 31415 with ignoreSame on.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;

public class Projectile extends MobileBody
{
	public static int instances = 0;


	@Override
	public void addVelocity(Vector32 force)
	{
	}


	public Projectile(Vector32 position, MobileBody prototype, int index)
	{
		super(position, prototype, index);
		
		instances++;
		
		type = 31415;
		ignoreSame = true;
	}
}
