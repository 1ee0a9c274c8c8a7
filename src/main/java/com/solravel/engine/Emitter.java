/*
 * A MobileBody that, in prepareNextPath, looks up a ParticleEmitter prototype by templateName,
 * registers its own copy, and fills layerA with Projectile children parked far off-screen. When
 * onHitBy runs, it disables itself, moves away and makes that emitter emit at the given offset.
 * spawnAndRegister creates copies and puts each into the world layer its blend settings choose.
 * The static instances counter grows with every constructor call and is passed as the index of
 * each new ParticleEmitter.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;

public class Emitter extends MobileBody
{
	public static int instances = 0;



	protected Projectile[] children2;

	
	public Emitter(Vector32 position, Emitter prototype, int index)
	{
		super(position, prototype, index);
		templateName = prototype.templateName;
		
		instances++;
	}

	
	public Emitter(int index)
	{
		super(index);
		instances++;
	}

	
	public Projectile spawnChild(Vector32 position, int index1, int index2) 
	{
		Projectile projectile = new Projectile(position, this, index2);
		projectile.syncTransform();
		return projectile;
	}

	
	public Emitter spawnAndRegister(Vector32 position, int index)
	{
		Emitter child = null;

			child = new Emitter(position, this, index);
			
			// Blended copies with mode 2 or 3 go to layer E, other blended copies go to layer D,
			// and unblended ones go through World.addObject.
			if (child.blendEnabled == 1)
			{
				if (child.blendMode == 2 || child.blendMode == 3)  World.addToLayerE(child);
				else World.addToLayerD(child);
			}
			else World.addObject(child);
		
		return child;
	}

	
	@Override
	public void readFrom(DataReader stream)
	{
		super.readFrom(stream);
		templateName = stream.readString();
		syncTransform();
	}

	
	@Override
	public void addVelocity(Vector32 force)
	{
	}
	
	@Override
	public void onEnter()
	{
	}
	
	
	@Override
	public void prepareNextPath()
	{
		ParticleEmitter emitterPrototype = World.findTrigger(templateName);
		
		if (emitterPrototype != null)
		{
			animation = new ParticleEmitter(position, emitterPrototype, instances);
			World.addTrigger(animation);
		}

		children2 = new Projectile[animation.particleTotal];
		
		
		for (int i = 0; i < parts.length; i++) 
		{
			children2[i] = spawnChild(position, i, i);
			
			children2[i].position.x = 3e8f; // start with extreme positions (out of viewport)
			children2[i].syncTransform();
			
			World.layerA.add(children2[i]);
		}
	}

	
	@Override
	public void onHitBy(MobileBody part, Mesh mesh, Vector32 offset4)
	{	
		enabled = false;
		position.x = 3e8f; // move away
		animation.emit(offset4, null, this, false);
	}

	
	/**
	 * Routes the generic spawn hook through spawnAndRegister, so copies made this way are also
	 * registered in a layer.
	 */
	@Override
	public MobileBody spawnChild2(Vector32 position, int index) 
	{
		return spawnAndRegister(position, index);
	}
	
	String templateName;
	Vector32 offset4 = new Vector32();
	protected ParticleEmitter animation = null;

	
	@Override
	public void onUpdate()
	{
		super.onUpdate();
	}
}
