/*
 * Moves clouds along one of five named paths, chosen at random. The path nodes are looked up once
 * and cached in static fields shared by all clouds; resetPaths clears them along with the turn
 * counters. prepareNextPath gives each cloud a sequential instanceIndex. step then lets only the
 * cloud whose index matches the shared turnIndex advance, so with N clouds each one moves once
 * every N steps.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.scene.Vehicle;

public class CloudSwitcher extends Vehicle{

static TreeNode cloudPath1=null;
static TreeNode cloudPath2=null;
static TreeNode cloudPath3=null;
static TreeNode cloudPath4=null;
static TreeNode cloudPath5=null;
/**
 * Kept in the range 0 to spawnCount-1 by the modulo in step.
 */
private static int turnIndex=0;
private static int spawnCount=0;
private int instanceIndex=0;

public static void resetPaths(){
  cloudPath1=null;
  cloudPath2=null;
  cloudPath3=null;
  cloudPath4=null;
  cloudPath5=null;
  turnIndex=0;
  spawnCount=0;
}
public CloudSwitcher(int type){
  super(type);
}
@Override
public void onPathRestart(){
  pickRandomPath();
}
@Override
public void prepareNextPath(){

  super.prepareNextPath();

  if(cloudPath1==null){
    cloudPath1=World.findPageByName("cloudpath1");
  }
  if(cloudPath2==null){
    cloudPath2=World.findPageByName("cloudpath2");
  }
  if(cloudPath3==null){
    cloudPath3=World.findPageByName("cloudpath3");
  }
  if(cloudPath4==null){
    cloudPath4=World.findPageByName("cloudpath4");
  }
  if(cloudPath5==null){
    cloudPath5=World.findPageByName("cloudpath5");
  }
  pickRandomPath();

  // Math.random() is in [0,1), so this yields 1 to 3, and 0 only when random returns exactly 0.
  // Note that pickRandomPath, just above, placed the cloud using the previous pathPos; these lines
  // then reposition it with the new value.
  pathPos=(int)Math.ceil(Math.random()*3);
  TreeNode pg=path.findAtDepth(pathPos,1);
  position.set(pg.position);
  if(owner!=null){
    owner.dirty=true;
  }
  finished=true;
  // Indices follow the order in which clouds were prepared; the first one prepared gets 0 and
  // drives the turn counter.
  instanceIndex=spawnCount;
  spawnCount++;

}
@Override
public void step(World parent){
    //the clouds take turns: only one of them advances per step; the first cloud moves the turn on
    if(instanceIndex==0)
    turnIndex=(turnIndex+1)%spawnCount;
    if(instanceIndex==turnIndex)
  super.step(parent);
}
@Override
public void restart(){
  super.restart();
}
public void pickRandomPath(){
  // Yields 0 to 4. For example, random 0.53 gives ceil(2.65) = 3, minus 1 is 2, which selects
  // cloudPath3. An exact 0 from random gives -1, which falls to default and keeps the current
  // path.
  switch((int)Math.ceil(Math.random()*5)-1){
  case 0:
  path=cloudPath1;
  TreeNode pg=path.findAtDepth(pathPos,1);
  position.set(pg.position);

  break;
  case 1:

  path=cloudPath2;

  pg=path.findAtDepth(pathPos,1);
  position.set(pg.position);
  break;
  case 2:

  path=cloudPath3;
  pg=path.findAtDepth(pathPos,1);
  position.set(pg.position);
  break;
  case 3:

  path=cloudPath4;
  pg=path.findAtDepth(pathPos,1);
  position.set(pg.position);
  break;
  case 4:

  path=cloudPath5;
  pg=path.findAtDepth(pathPos,1);
  position.set(pg.position);
  break;
  default:
  break;
  }
}

}
