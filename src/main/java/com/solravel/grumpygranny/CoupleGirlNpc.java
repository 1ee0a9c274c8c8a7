/*
 * Sets up the girl of the couple, who is idle in stage 1 and reacting in stage 2. She moves to
 * stage 2 with speed 6 either when hit directly or through triggerReaction, which
 * ThrowableFoodItem calls for its type 68 item. hide, which CoupleManNpc calls on level 1, moves
 * her to a fixed path point, plays a sound and records the time, but only while she is still in
 * stage 1.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class CoupleGirlNpc extends RouteRider{

 Vector32 localPosition = new Vector32();
 long startTime,hideTime;
 boolean hidden=false;
 public int stage=1;
 public int counter=0;
 Vehicle bush=null;

public CoupleGirlNpc(int id){
   super(id);
   initialize() ;
}
public void triggerReaction(MobileBody source,Vector32 worlPosition){
 //only reacts while standing at her mark
 if(stage==1 && lastMarkValue==currentMark){
   stage=2;
   maxSpeed=6.0f;
    // The hit is forwarded with the player as the hitter and the player's position, not with the
    // source and position that were passed in.
    super.onHitBy(GameWorld.player,mesh, GameWorld.player.position);
 }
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
  switch(stage){
  default:
    return;
  }
}

@Override
public void configureTarget(){
    super.configureTarget();
  // These are exact float matches. A speed3 of 2 or 5 gives 3000, 8 gives 2300, 10 gives 8000 and
  // 11 gives 24000; other values keep the superclass limit.
  if(speed3==2.0f){
    timeLimit=3000;
  }
  if(speed3==5.0f){
    timeLimit=3000;
  }
  if(speed3==8.0f){
    timeLimit=2300;
  }
  if(speed3==10.0f){
    timeLimit=8000;
  }
  if(speed3==11.0f){
    timeLimit=24000;
  }
}

public void initialize(){
   onReset();
  startTime=World.elapsedTime;
  surpriseOffset.y=3.0f;

  moveTargetX=0.00f;
   moveTargetY=0.351f;


}

public void hide(){

  // The stage check means a girl who has already reacted is not moved or given the sound again.
  if(stage==1){
    onPathPoint(0, 0.2496f, 0.0f);

    if(GameWorld.soundEnabled){
        GameApp.playUnitEffect(this);
    }
         hidden=true;
    hideTime=World.elapsedTime;

  }

}
@Override
public void prepareNextPath(){
  routePrefix="couplegirlhidepath";

  phase2=1;
  idleAnim="couplegirlpath";

  startAnimIndex=12;
lift=0.0f;
  drop=0.3511f;
  knockX=0.0f;
  knockY=0.2511f;
  bush=World.findComponent("bush");

  stunSprite=World.findComponent("boredthink");
  stunOffset.y=1.2f;
  stunOffset.z=-0.3f;
  setStun(true,4000,9000);
  // triggerReaction compares this value against currentMark, so she reacts only when currentMark
  // equals 6.
  lastMarkValue=6.0f;

  super.prepareNextPath();
  // Set after the superclass call, so these values replace any it assigned.
  iconName="femaleafraid";
  modelName="femalelaugh";

  world.insertIntoGrid(this);
 }


  @Override
  public void step(World parent) {
        super.step(parent);
  }
  @Override
 public boolean update2(World world){
   return false;
 }
}
