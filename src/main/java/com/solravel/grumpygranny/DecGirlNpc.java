/*
 * Sets up a girl whose reaction is delayed. Other code sets pendingAction and actionTime. More
 * than 300 ms later, update moves her to stage 2, awards 3000 points, forwards a hit from the
 * player and shifts her by 0.5 on both axes. Level 8 is handled differently in three places:
 * configureTarget selects her and turns the door, setHighlighted ignores changes, and onFinish
 * sets movement mode 5 instead of starting a timed boost. On level 8, prepareNextPath must run
 * before configureTarget, because it looks up the door.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

public class DecGirlNpc extends RouteRider{

 Vector32 localPosition = new Vector32();
 public boolean pendingAction=false;
 public long actionTime=0;
 boolean ready=false;
 boolean armed=false;
 boolean done=false;
 boolean locked3=false;
 int doorIndex=-1;
 Entity door=null;
 public int stage=1;

public DecGirlNpc(int id){
   super(id);
   initialize() ;
}

@Override
public void onHitBy(MobileBody other, Mesh sourceMesh, Vector32 worlPosition) {
  maxSpeed=6.0f;
  stage=2;
 super.onHitBy(other,sourceMesh, worlPosition);
}
@Override
public void update(World parent){
 super.update(parent);
  //a pending action fires 300 ms after it was requested
  if(pendingAction && ( World.elapsedTime-actionTime>300 )){
      pendingAction=false;

      maxSpeed=6.0f;
      stage=2;
      if(GameWorld.callbacks!=null)
      GameWorld.callbacks.setScore(6000);

      GameWorld.addScore(3000);


      super.onHitBy(GameWorld.player,mesh, GameWorld.player.position);
      wanderDX=0.5f;
      wanderDY=0.5f;
       // Moves her by the wander offset, then sets path point 0 to lift/drop plus that same
       // offset.
       if(airborne2){
         moveBy(wanderDX , wanderDY);
         onPathPoint(0, lift + wanderDX, drop + wanderDY);
       }else{
         moveBy(wanderDX , wanderDY);
        onPathPoint(0, lift + wanderDX, drop + wanderDY);
       }

  }
}
@Override
public void configureTarget(){
    super.configureTarget();
  // levelNumber is widened to float for this comparison, so it matches level 8 exactly.
  if(GameWorld.levelNumber==8.0f){
    setSelected(true);
    door.setRotation(0.0f,-90.0f,0.0f);
  }else{
    setSelected(false);
  }
  if(speed3==10.0f){
    timeLimit=4000;
  }
  // Checked after the speed3 test, so on level 9 the limit of 3051 wins.
  if(GameWorld.levelNumber==9.0f){
    timeLimit=3051;
  }
}

public void initialize(){
     onReset();
}

@Override
public void prepareNextPath(){
  mode=1;
  routePrefix="decgirlhidepath";
  phase2=1;

 super.prepareNextPath();

  triggerIndex=1;
  idleAnim="decgirlpath3";

  startAnimIndex=6;

  knockX=0.0f;
  knockY=0.25f;
  spareIndex=-1;
  effectFactory=(ThrownObject)World.findComponent("cookerknife");
  door=(Entity)World.findComponent("decgirldoor");

  attachBoneA=4;
  attachOffset.y+=0.2f;
  attachOffset.x+=0.02f;
  attachOffset.z-=0.01f;
  turnRate=0.9f;

  // segment type 0, maxSpeed 1.2 and lastMarkValue 3 make up her starting state; restart restores
  // the first two.
  disabled=true;
  iconName="femalescream";
  mode3=0;
  this.setSegmentType(0);
  lastMarkValue=3.0f;
  maxSpeed=1.2f;
  world.insertIntoGrid(this);

 }


@Override
public void step(World parent) {
        super.step(parent);
}

  @Override
  public void setHighlighted(boolean status) {
    // During stage 8 activation changes are ignored, including restart's setHighlighted(false).
    if(GameWorld.levelNumber!=8){
         // The key frame is applied only when the status actually changes.
         if(this.highlighted!=status){
           this.highlighted=status;
           model.applyKeyFrame(status, this);
       }
    }
  }
@Override
public void restart(){
  super.restart();
  this.setSegmentType(0);
  maxSpeed=1.2f;
  setSelected(false);
  setHighlighted(false);
}
 @Override
 public boolean update2(World world){
   return false;
 }

  @Override
  public void onFinish(Vector32 worlPosition) {
      // Each finish raises speed3 by one, which changes the match the next configureTarget call
      // makes.
      speed3+=1;
     finished2=true;

  notifyEnd();
  if(this.state==1){
    state=2;
  }
  if(GameWorld.levelNumber==8){
    World.setMovementMode(5);
  }else{
    startTimedBoost(2000,3.0f);
  }
  // airborne2 selects the knock offsets instead of the lift/drop offsets for path point 0.
  if(airborne2){
    onPathPoint(0, knockX + wanderDX, knockY + wanderDY);
  }else{
    onPathPoint(0, lift + wanderDX, drop + wanderDY);
  }
  }

}
