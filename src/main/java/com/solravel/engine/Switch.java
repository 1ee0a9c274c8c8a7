/*
 * A MobileBody that reads three ints, an offset vector and two health values after the base
 * fields, then syncs its transform. step adds 1 to velocity.y on each call while mode2 is 1, and
 * update does nothing for any kind4.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;

public class Switch extends MobileBody
{
	public int mode2 = 0;
	public int kind4;
	public int priority = 0;
	public Vector32 offset5 = new Vector32();
	

	
	@Override
	public void update(World world)
	{
		switch (kind4)
		{
		}
	}
	
	
	@Override
	public void step(World world)
	{
		if (mode2 == 1) velocity.y += 1.0f;
	}
	
	
	public Switch(int idx)
	{
		super(idx);
	}
	
	
	@Override
	public void readFrom(DataReader stream)
	{
		super.readFrom(stream);
		mode2 = stream.readInt();
		kind4 = stream.readInt();
		priority = stream.readInt();
		offset5.x = stream.readFloat();
		offset5.y = stream.readFloat();
		offset5.z = stream.readFloat();
		
		health = stream.readFloat();
		maxHealth = stream.readFloat();

		syncTransform();
	}
	
	
	@Override
	public void syncTransform()
	{
		super.syncTransform();
	}
}
