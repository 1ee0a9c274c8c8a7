/*
 * Sets up a route rider with fixed old-man path names, speeds and offsets, and uses the
 * "oldmanbottle" component as its effect factory. These defaults are applied again in the
 * constructor, before each new path and after each restart, and escaping is marked 2 once the
 * rider is hit.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.MobileBody;
import com.solravel.engine.Mesh;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

public class OldMan extends RouteRider {
	Vector32 movement = new Vector32();
	/** 1 until the old man is hit, 2 once he has been hit; set back to 1 on restart. */
	public int escaping = 1;
    private long startTime = World.elapsedTime;
    int index2 = -1;
	ThrownObject primaryEffect = null, secondaryEffect = null;
	public OldMan(int spwnType) {
		super(spwnType);
		resetDefaults(); 
	}

	@Override
	public void onHitBy(MobileBody body, Mesh mesh, Vector32 position) {
		escaping = 2;
		// The hit is always passed on as coming from the active rider at its position, whatever
		// body actually struck.
		super.onHitBy(GameWorld.activeRider, mesh, GameWorld.activeRider.position);
 	}
	@Override
	public void update(World setup) {
		super.update(setup);
	}

	@Override
	public void configureTarget() {
		// A speed3 of 8 gives a time limit of 2500 and a speed3 of 10 gives 4000; any other speed
		// keeps the base value.
		super.configureTarget();if (speed3 == 8f) {
			timeLimit = (1500f + 1000f);
		}if (speed3 == 10f) {
			timeLimit = 4000f;
		}
	}

	public void resetDefaults() {
		onReset();
		spareAnim = "oldmanpath2";
		spareAnimB = "oldmanpath3";
		spareAnimC = "oldmanpath4";
	
		maxSpeed = 6f;
		triggerIndex = 1;
		idleAnim = "oldmanpath";
	 	startAnimIndex = 5;
		lift = .0471f;
        drop = .1126f; 
		knockX = -.0742f;
		knockY = .2010f;
		spareIndex = -1;
		effectFactory = (ThrownObject) World.findComponent("oldmanbottle");
		attachBoneA = 5;
	   	attachOffset.y = 0f; attachOffset.x = 0f; attachOffset.z = 0f;
		turnRate =.7f;
		mode3 = 1;
		jumping2 = true;
		 
		routePrefix = "oldmanhidepath"; 
		phase2 = 1;
		lastMarkValue = 10f; 
		
	}
	
	

	public void prepareNextPath() { 
		// The defaults are applied again before the base prepares the path, and the rider is put
		// into the grid afterwards.
		resetDefaults();
		super.prepareNextPath();
		World.insertIntoGrid(this);
	}

	@Override
	public void step(World setup) {
	 	
		super.step(setup);
	}
	public void restart() {
		super.restart();
		escaping = 1;
		resetDefaults();
	}
	public boolean update2(World setup) { 
		return false;
	}
}
