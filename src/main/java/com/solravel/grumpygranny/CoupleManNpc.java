/*
 * Sets up the man of the couple, who reacts the same way as the girl. He also hides the girl when
 * he is hit on level 1. While in stage 1 and standing still, update alternates him between two
 * path points. prepareRetry switches him to segment type 1 on level 4 unless flagged is set, and
 * on every level above 4.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

public class CoupleManNpc extends RouteRider{

 Vector32 localPosition = new Vector32();
 long startTime,lastSwitchTime;
 public int stage=1;
 public int pose=1;
 public int counter=0;
 public boolean flagged=false;
 Vehicle bush=null;

public CoupleManNpc(int id){
   super(id);
   initialize() ;
}
public void triggerReaction(MobileBody source,Vector32 worlPosition){
 //only reacts while standing at his mark
 if(stage==1 && lastMarkValue==currentMark){
   stage=2;
   maxSpeed=6.0f;

   super.onHitBy(GameWorld.player,mesh, GameWorld.player.position);
 }
}
@Override
public void onHitBy(MobileBody other, Mesh sourceMesh, Vector32 worlPosition) {
  maxSpeed=6.0f;
  stage=2;
   super.onHitBy(other,sourceMesh, worlPosition);
  if(GameWorld.levelNumber==1){
    // GameWorld.coupleGirl must be set on level 1, or this call fails.
    GameWorld.coupleGirl.hide();
  }
}

@Override
public void update(World parent){
 super.update(parent);
  switch(stage){
  case 1:
    //alternates between two poses every 200 ms while standing still
    if(!isMoving() && World.elapsedTime-startTime>200){
      switch(pose){
        case 1:
        onPathPoint(0,wanderDX + 0.0f,wanderDY + 0.0f);
        pose=2;
        break;
        case 2:
        onPathPoint(0,wanderDX + 0.234f,wanderDY +0.218f);
        pose=1;
        break;
      }
      startTime=World.elapsedTime;
    }

  break;
  }
}
@Override
public void prepareRetry(){
    super.prepareRetry();
  if(GameWorld.levelNumber==4 && !flagged){
    setSegmentType(1);
  }else
  if(GameWorld.levelNumber>4){
    setSegmentType(1);
  }
}
@Override
public void configureTarget(){
    super.configureTarget();
  // These are exact float matches. A speed3 of 1 gives 2500, 6 or 8 gives 3500, 10 gives 8000 and
  // 11 gives 20000.
  if(speed3==1.0f){
    timeLimit=2500;
  }
  if(speed3==6.0f){
    timeLimit=3500;
  }
  if(speed3==8.0f){
    timeLimit=3500;
  }
  if(speed3==10.0f){
    timeLimit=8000;
  }
  if(speed3==11.0f){
    timeLimit=20000;
  }
}

/**
 * Runs from the constructor. prepareNextPath later sets routePrefix, phase2 and lastMarkValue to
 * the same values again.
 */
public void initialize(){
   bush=World.findComponent("bush");

  startTime=World.elapsedTime;
  lastSwitchTime=World.elapsedTime;
   onReset();

   moveTargetX=0.2024f;
   moveTargetY=-0.1387f;
  lastMarkValue=5.0f;
  routePrefix="couplemanhidepath";
  phase2=1;
}

@Override
public void prepareNextPath(){
  routePrefix="couplemanhidepath";
  phase2=1;


  iconName="malepunch";
  idleAnim="couplemanpath";

  startAnimIndex=12;
  lift=0.2024f;
  drop=-0.1387f;
  knockX=0.234f;
  knockY=0.218f;
  // triggerReaction requires currentMark to equal this value of 5.
  lastMarkValue=5.0f;
    super.prepareNextPath();
    soundName="pain2";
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
