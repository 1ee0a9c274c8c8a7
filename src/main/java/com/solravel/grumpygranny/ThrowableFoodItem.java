/*
 * Handles items that can be thrown at or hit on the level. onHitBy accepts a hit only from a new
 * hitter, and only if there was no previous hitter or it was a Firework. For each type it nudges
 * the item on the first accepted hit, plays an effect and triggers game events, then adds score
 * for every accepted hit. spawnChild creates a copy that shares the template's speed and mesh and
 * adds it to a world list chosen by its blend settings. restart clears the hit state.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.render.GameApp;

public class ThrowableFoodItem extends Entity{

  Vector32 hitBox1=new Vector32();
  Vector32 hitBox2=new Vector32();
  boolean hasHit=false;
  protected MobileBody lastHitter=null;

public ThrowableFoodItem(int id){
  super(id);
}
public ThrowableFoodItem(Vector32 pos,ThrowableFoodItem aMeal,int id){
  super(pos,aMeal,id);
  this.speed=aMeal.speed;
  this.mesh=aMeal.mesh;
}
@Override
public void onHitBy(MobileBody other, Mesh sourceMesh, Vector32 worlPosition) {
  // For example, the first hit by A is accepted because lastHitter is null. A second hit by A is
  // ignored. A later hit by B is ignored unless A was a Firework.
  if(lastHitter!=other && (lastHitter instanceof Firework || lastHitter==null)){
    lastHitter=other;

  switch(type){
  case 68:
    // Hits from a mesh whose owner has type 3 skip the nudge and the notifications inside this
    // inner switch.
    switch(sourceMesh.owner.type){
    case 3:
    break;
    default:
      if(!hasHit){
      hasHit=true;
      moveBy(-0.45f,0);
      GameApp.playStartEffect(this);
      }
      GameWorld.coupleMan.triggerReaction(other,worlPosition);
      GameWorld.coupleGirl.triggerReaction(other,worlPosition);
    }
  break;
  case 69:
    switch(sourceMesh.owner.type){
    case 3:
    break;
    default:
      if(!hasHit){
      hasHit=true;
      moveBy(0.28f,0);
      }
      GameWorld.onPlateBroken();
    }
  break;
  case 72:
    switch(sourceMesh.owner.type){
    case 3:
    break;
    default:
      if(!hasHit){
      hasHit=true;
      moveBy(0.26f,0);
        GameApp.playStartEffect(this);
      }

    }
    // These calls sit outside the inner switch, so they also run for hits from a type 3 owner.
    GameWorld.businessMan.beginChase();
    GameWorld.advanceStage();
  break;
  case 73:
    switch(sourceMesh.owner.type){
    case 3:
    break;
    default:
      if(!hasHit){
      hasHit=true;
      moveBy(0.17f,0);
        GameApp.playStartEffect(this);
      }

    }
    GameWorld.advanceStage();
  break;
  case 74:
    switch(sourceMesh.owner.type){
    case 3:
    break;
    default:
      if(!hasHit){
      hasHit=true;
      moveBy(0.19f,0);
        GameApp.playStartEffect(this);
      }

    }
  break;
  case 312:
    switch(sourceMesh.owner.type){
    case 3:
    break;
    default:
      if(!hasHit){
      hasHit=true;
      moveBy(0.19f,-0.81f);
        GameApp.playStartEffect(this);
      }

    }
  break;
  }
// The cast applies only to scaleX. For example, scaleX 2.7 with weight 150 gives 2 * round(1.5) =
// 4. A weight below 50 rounds the factor to 0, so the hit scores 0.
if(weight==0) GameWorld.addScore((int)other.scaleX);

else
GameWorld.addScore((int)other.scaleX * Math.round(0.01f*weight)) ;

GameWorld.trackPosition(worlPosition);
  }
}
@Override
public void prepareNextPath(){

  super.prepareNextPath();

   switch(type){
   case 68:
     iconName="tomatosound";
    break;
    case 69:
     iconName="tomatosound";

    break;

    case 72:
      iconName="tomatosound";
    break;

    case 73:
      iconName="metal";

    break;

    case 74:
      iconName="metal";

    break;

    case 312:
    iconName="tvbroken";

    break;
  }
world.insertIntoGrid(this);
}
@Override
public Entity spawnChild(Vector32 pos,int id){
  ThrowableFoodItem me=new ThrowableFoodItem(pos,this,id);
  // A copy with blend enabled goes to layer D, or to layer E when its blend mode is 2 or 3. A copy
  // without blend goes to the main object list.
  if(me.blendEnabled==1){
    if(me.blendMode!=2 && me.blendMode!=3)
      World.addToLayerD(me);
    else
      World.addToLayerE(me);
  }else{
    World.addObject(me);
  }

  return  me;
}
  @Override
  public void restart(){
    // Clearing these lets the first hit after a restart nudge the item again and be accepted from
    // any hitter.
    hasHit=false;
    lastHitter=null;
    super.restart();
  }
/**
 * These empty overrides make onResume and onEnter do nothing for these items.
 */
@Override
public void onResume(){}
@Override
public void onEnter(){}

}
