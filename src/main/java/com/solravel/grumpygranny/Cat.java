/*
 * Runs a cat that turns any hit into a bonus: an effect, scaleX points (200 once prepareNextPath
 * has run), a punch from the hit point, and the bonus and total hit counters each raised by one.
 * It also drops its speed to 1, disables itself and starts a timed boost.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.render.GameApp;

public class Cat extends RouteRider {

	public Cat(int id) {
		super(id);
		initialize();
	}

	@Override
	public void onHitBy(MobileBody obj, Mesh loc, Vector32 trace) {
		GameApp.playStartEffect(this);
		
		incrementBonusCount();
		GameWorld.addScore((int)scaleX);
		startPunch(trace);
		  
		   GameWorld.trackPosition(trace);
		  maxSpeed=1;
		  setSegmentType(0);
		  enabled=false;
		  startTimedBoost(2000f,16f);
		  ++GameWorld.bonusHits;
		  ++GameWorld.totalHits;


	}

   @Override
   public  void update(World world) {
	   
	  super.update(world); 
		
	}

	public void initialize(){
      onReset();
      
		
	}
	

	@Override
	public void prepareNextPath() {
		
		phase2=2;
	finished=true;	
		
		super.prepareNextPath();
	   // scaleX is also the score each hit awards.
	   scaleX=200f;
	   scaleY=200f;
		
	  	iconName="catmow";
		  	
	 
	 World.insertIntoGrid(this);
	}
	
	 
	@Override
	public void onSeparate(Mesh loc, Vector32 point) {
		
	}
	
    
    @Override
    public void step(World wnd) {
		
		super.step(wnd);
			
	}
	

    
    @Override
	public void restart() {
		
		super.restart();
	}
	
    
    @Override
    public boolean update2(World wnd) {
   	
    	return false;
    	
    }


    
    
	
}
