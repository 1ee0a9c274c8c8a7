/*
 * Turns an intact item into its broken copy when it is hit. prepareNextPath spawns the broken copy
 * from a template chosen by the item's type and parks it far away. onHitBy later moves that copy
 * onto the item's spot and sends the item to the same far-off coordinate. It then plays an effect
 * for most types, adds score based on weight and records where the hit landed. prepareNextPath
 * must run before onHitBy or restart, because both use brokenItem.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Entity;
import com.solravel.engine.MobileBody;
import com.solravel.engine.Mesh;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class BreakableItem extends Entity{

/**
 * Static, so it is shared by every BreakableItem. It counts hits on type 200 items and is cleared
 * by resetHitCount and by any instance's restart.
 */
public static int hitCount=0;
/**
 * Passed as the layer argument to every spawn call in prepareNextPath.
 */
static int layer3=0;
public static void resetHitCount() {
  hitCount=0;
}

  /**
   * Looked up by name on the first prepareNextPath and reused on later calls.
   */
  Vehicle brokenTemplate = null;
  Vehicle brokenItem = null;
public BreakableItem(int id){
  super(id);
}
@Override
public void onHitBy(MobileBody other, Mesh sourceMesh, Vector32 worlPosition) {
  int entityType = sourceMesh.owner.type;
  //the broken version takes the place of the item, which is moved out of sight
  brokenItem.setPosition(position);
  // 300000000 on all three axes is the same far-off coordinate used to park the broken copies.
  setPositionIfMoving(300000000f, 300000000f, 300000000f);
  // The switch uses this item's own type, not the type of the mesh owner that caused the hit. Type
  // 88 plays its effect without checking the sound setting; the other listed types check it first.
  switch(type) {
  case 70://menu card
  if(GameWorld.soundEnabled){
  GameApp.playStartEffect(this);
  }
    break;
  case 71://napkin
  if(GameWorld.soundEnabled){
  GameApp.playStartEffect(this);
  }
    break;
  case 86://parasol
  if(GameWorld.soundEnabled){
    GameApp.playStartEffect(this);
  }
    break;
  case 88://air plate
    GameApp.playStartEffect(this);
    break;
  case 200://main shoe
    RouteRider.incrementBonusCount();
    hitCount++;
    // The bonus is granted on the third hit and on every later one. For example, hits 1 and 2 give
    // nothing, while hits 3 and 4 each add 3000 and report 6004 when callbacks are set.
    if(hitCount>=3){
      if(GameWorld.callbacks!=null)
      GameWorld.callbacks.setScore(6004);

      GameWorld.addScore(3000);
    }

    if(GameWorld.soundEnabled){
    GameApp.playStartEffect(this);
    }
    break;

  case 201:
  case 202:
  case 203:
  case 204:
  case 205:
  case 206:
  if(GameWorld.soundEnabled){
    GameApp.playStartEffect(this);
  }
    break;
  }
  // A zero weight scores a flat 100; otherwise the weight is rounded, so a weight of 42.6 adds 43.
  if(weight==0)
  GameWorld.addScore(100);
  else
  GameWorld.addScore(Math.round(weight));
  GameWorld.trackPosition(worlPosition);
}
@Override
public void prepareNextPath(){
  super.prepareNextPath();
  // Types 70, 200, 71 and 201–206 only shift the spawned copy's x coordinate away, keeping its y
  // and z. Types 88, 83 and 86 also attach the copy to the owner's children, add the copy and its
  // owner to their worlds, and move it on all three axes. Any other type leaves brokenItem unset.
  switch(type) {

  case 70:

    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("menucardbroken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);

    brokenItem.position.x=300000000f;
    iconName="paper";

    break;

  case 200:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("mainshoebroken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);

    brokenItem.position.x=300000000f;
    iconName="paper";
    break;
  case 71:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("napkinbroken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);

    brokenItem.position.x=300000000f;

    iconName="paper";
    break;
  case 88:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("airplatebroken");
    }

    brokenItem=brokenTemplate.spawn(position,layer3);

    owner.children.add(brokenItem);
    brokenItem.world.addObject(brokenItem);
    brokenItem.owner.world.addObject(brokenItem.owner);
    brokenItem.setPositionIfMoving(300000000f,300000000f,300000000f);
    iconName="metal";
    break;
  case 83:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("toiletpaperbroken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);

    owner.children.add(brokenItem);
    brokenItem.world.addObject(brokenItem);
    brokenItem.owner.world.addObject(brokenItem.owner);
    brokenItem.setPositionIfMoving(300000000f,300000000f,300000000f);
    iconName="metal";
    break;
  case 86:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("parasolbroken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);

    owner.children.add(brokenItem);
    brokenItem.world.addObject(brokenItem);
    brokenItem.owner.world.addObject(brokenItem.owner);
    brokenItem.setPositionIfMoving(300000000f,300000000f,300000000f);
    iconName="parasol";

    break;

  case 201:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("shoe1broken");
    }

    brokenItem=brokenTemplate.spawn(position,layer3);


    brokenItem.position.x=300000000f;
    iconName="paper";

    break;

  case 202:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("shoe2broken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);


    brokenItem.position.x=300000000f;

    iconName="paper";

    break;

  case 203:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("shoe3broken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);


    brokenItem.position.x=300000000f;

    iconName="paper";

    break;

  case 204:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("shoe4broken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);


    brokenItem.position.x=300000000f;

    iconName="paper";

    break;

  case 205:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("shoe5broken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);


    brokenItem.position.x=300000000f;

    iconName="paper";

    break;

  case 206:
    if(brokenTemplate==null){
      brokenTemplate=World.findComponent("shoe6broken");
    }
    brokenItem=brokenTemplate.spawn(position,layer3);


    brokenItem.position.x=300000000f;

    iconName="paper";

    break;
  }

  // Runs for every type, including types with no case above.
  world.insertIntoGrid(this);
}


@Override
public void restart(){
  super.restart();
    // Parks the broken copy on the x axis again, so it is out of view until the next hit swaps it
    // in.
    brokenItem.position.x=300000000f;
    // Because hitCount is static, restarting any one item clears the count for all of them.
    hitCount=0;
}
}
