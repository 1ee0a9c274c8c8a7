/*
 * Sets up the cook character on top of RouteRider. prepareNextPath sets the route prefix and
 * phase, calls the superclass, and then overrides animation, knock-back, the thrown-object factory
 * and the attachment settings before inserting the cook into the grid. configureTarget maps a few
 * exact speed3 values to time limits.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

public class CookerNpc extends RouteRider{

 Vector32 localPosition = new Vector32();

 public int stage=1;

public CookerNpc(int id){
   super(id);
   initialize() ;
}
@Override
public void onHitBy(MobileBody other, Mesh sourceMesh, Vector32 worlPosition) {
 super.onHitBy(other,sourceMesh, worlPosition);
}
@Override
public void update(World parent){
 super.update(parent);
}

@Override
public void configureTarget(){
    super.configureTarget();
  // These are exact float matches. A speed3 of 4 or 10 gives 4000, 8 gives 2000 and 11 gives
  // 22000; any other value keeps what super.configureTarget left.
  if(speed3==4.0f){
    timeLimit=4000;
  }
  if(speed3==8.0f){
    timeLimit=2000;
  }
  if(speed3==10.0f){
    timeLimit=4000;
  }
  if(speed3==11.0f){
    timeLimit=22000;
  }
}

public void initialize(){
   onReset();
}

@Override
public void prepareNextPath(){
  routePrefix="cookhidepath";
  phase2=1;

 super.prepareNextPath();

  // Assigned after the superclass call, so any values it set for these fields are replaced.
  triggerIndex=5;
  idleAnim="cookerpath";
  startAnimIndex=5;

  knockX=0.0f;
  knockY=0.25f;
  spareIndex=-1;
  effectFactory=(ThrownObject)World.findComponent("cookerknife");

  attachBoneA=4;
  // These use += and -=, so each call to prepareNextPath adds these amounts to the current
  // attachOffset rather than setting fixed values.
  attachOffset.y+=0.2f;
  attachOffset.x+=0.02f;
  attachOffset.z-=0.01f;
  turnRate=0.9f;
  mode3=3;
  lastMarkValue=0.0f;
  world.insertIntoGrid(this);
 }
 @Override
   public boolean update2(World parent){
     return false;
   }


  @Override
  public void step(World parent) {
        super.step(parent);
  }
@Override
public void restart(){
super.restart();
stage=1;
}
}
