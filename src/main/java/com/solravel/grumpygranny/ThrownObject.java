/*
 * Runs the game's thrown and breakable props as one body class whose behaviour switches on its
 * numeric type: knock-back when struck, scoring on the first hit, particle bursts, and scripted
 * flights toward a fixed point, the active rider or a random leaf of pointsTable. The constructors
 * and prepareNextPath set per-type flags, emitters and the straw trail. spinTowards, onHitBy,
 * addVelocity and setVelocity set velocity and the stuck/grounded flags, and update2 clears those
 * flags after a delay, stops spin at rotation limits and drives the active3 flights each frame.
 * Static templates, the shared command and pointsTable serve every instance until clearStatics
 * empties them.
 */
package com.solravel.grumpygranny;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.Command;
import com.solravel.engine.IndexListener;
import com.solravel.engine.MobileBody;
import com.solravel.engine.Mesh;
import com.solravel.engine.ParticleEmitter;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.MathUtil;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class ThrownObject extends MobileBody implements IndexListener {
   /**
    * Looked up by name on the first 3005 hit in onHitBy and then reused as the template for every
    * paper plane.
    */
   public static ThrownObject paperPlaneTemplate = null;
   public static Vehicle sharedMesh = null;
   /**
    * Marked dirty each time a 3005 object moves its camera.
    */
   public static Vehicle sharedBody = null;
   public static Vehicle cachedSprite = null;
   public static Vehicle cachedShape = null;
   /**
    * The one command queued by prepareNextPath for all instances; null means no command has been
    * queued since the last clearStatics.
    */
   private static Command registeredUpdater = null;
   // Running counter from which every new instance takes its id.
   private static int instanceCounter = 400000;
   /**
    * Filled by the kind-only constructor when null; prepareNextPath picks random 3008 targets from
    * it, so at least one such instance must be built before a 3008 is prepared.
    */
   public static TreeNode pointsTable = null;
   /**
    * Scratch vector for knock-back velocities built in spinTowards and onHitBy.
    */
   Vector32 offsetVec2 = new Vector32();
   Vector32 tempVec = new Vector32();
   /**
    * Time of the last knock or impulse; update2 clears grounded (and, in its default case, stuck)
    * once more than 100 units have passed since it.
    */
   long hitTime = 0L;
   /**
    * Set to the elapsed time whenever phase4 turns to 1.
    */
   public long stateTime = 0L;
   /**
    * Per-type particle emitter, created or looked up in prepareNextPath and fired in onHitBy;
    * types 81, 3000 and 3009 also step it in update2.
    */
   ParticleEmitter joint = null;
   /**
    * First body to hit this object; onHitBy does nothing while it is set, and spinTowards ignores
    * a hitter equal to it.
    */
   protected MobileBody attachedTo = null;
   /**
    * Flight progress from 0 to 1, clamped in update2 and reset to 0 by addVelocity, most
    * setVelocity calls and each stage change.
    */
   public float launchProgress = 0.0F;
   /**
    * Gates the scripted flights of types 81, 3000, 3005, 3007, 3008 and 3009 in update2.
    */
   public boolean active3 = false;
   /** The game; what this class reads of it is static. */
   protected GameWorld gameWorld = World.renderer instanceof GameWorld ? (GameWorld) World.renderer : null;
   boolean broken = false;
   /**
    * Stage flag for types 3007 and 3008: false while flying to the first aim point, true while
    * waiting near or homing onto the rider.
    */
   public boolean released = false;
   /**
    * The paper plane created on the first 3005 hit; later hits reposition and relaunch the same
    * plane.
    */
   public ThrownObject paperPlane = null;
   /**
    * Camera node moved by type 3005: it trails the flight in update2 and is pushed to (3e8, 3e8,
    * 3e8) on hit and on onUpdate.
    */
   public Vehicle camera = null;
   public Vehicle sceneNode = null;
   private int instanceId = -1;
   /**
    * 0 while type 3007 flies or waits, 1 once gravity has been set for its fall; update2 parks it
    * and sets it back to 0 after it drops below y = -10.
    */
   public int phase4 = 0;
   public String breakSound = null;
   public Vector32 targetPos2 = new Vector32();
   /**
    * Trail of 80 points for types 81, 3000 and 3009; null for every other type, which setStrawsTo
    * relies on.
    */
   public Vector32[] strawPoints = null;
   /**
    * Ring index into strawPoints, wrapping from 79 back to 0.
    */
   int strawIndex = 0;
   Vehicle strawMesh = null;
   /**
    * Counts qualifying 2014 hits; the knock-over only runs when it reaches 1, and restart sets it
    * back to 0.
    */
   int hitCount = 0;

   public ThrownObject(int kind) {
      super(kind);
      this.stopAll();
      // Ids count up from 400000 across all instances; clearStatics does not reset the counter.
      this.instanceId = instanceCounter;
      ++instanceCounter;
      // Only the first instance built while pointsTable is null does the lookup; later instances
      // reuse the result.
      if (pointsTable == null) {
         pointsTable = World.findPageByName("phonedronepoints");
      }

      // Type 3001 starts stuck and disabled, 64 and 85 keep the scale the superclass gave them,
      // and every other type is set to unit scale.
      switch(this.type) {
      case 64:
      case 85:
         break;
      case 3001:
         this.stuck = true;
         this.enabled = false;
         break;
      default:
         this.scaleX = 1.0F;
         this.scaleY = 1.0F;
      }

   }

   public ThrownObject(Vector32 origin, ThrownObject template, int kind) {
      super(origin, template, kind);
      this.instanceId = instanceCounter;
      ++instanceCounter;
      this.stopAll();
      // Only types 81, 3000 and 3009 get a straw trail and mesh; all other types build nothing
      // here.
      switch(this.type) {
      case 81:
      case 3000:
      case 3009:
         this.strawPoints = new Vector32[80];

         // Lays the points in a line from the spawn position, 4 up in y and 1 apart in z, so point
         // 79 starts at z + 79.
         for(int i = 0; i < 80; ++i) {
            this.strawPoints[i] = new Vector32();
            this.strawPoints[i].x = this.position.x;
            this.strawPoints[i].y = this.position.y + 4.0F;
            this.strawPoints[i].z = this.position.z + i;
         }

         this.strawMesh = new Vehicle(0);
         this.strawMesh.textureName = "straw";
         this.strawMesh.blendEnabled = 1;
         this.strawMesh.visible = true;
         // Positions and normals hold 3 floats per vertex and uvs hold 2, so all three arrays size
         // the mesh for 1422 vertices (4266 / 3 = 2844 / 2).
         this.strawMesh.positions = new float[4266];
         this.strawMesh.baseUvs = new float[2844];
         this.strawMesh.normals = new float[4266];
         this.strawMesh.name = "StrawMesh";
         this.strawMesh.blendMode = 2;
         // The mesh goes into both layer E and layerA.
         World.addToLayerE(this.strawMesh);
         World.layerA.add(this.strawMesh);
         break;
      default:
         break;
      }

   }

   public static void clearStatics() {
      pointsTable = null;
      registeredUpdater = null;
      cachedShape = null;
      cachedSprite = null;
      sharedBody = null;
      sharedMesh = null;
      paperPlaneTemplate = null;
   }

   public float computeSpeedFactor() {
      float speed = World.getBaseSpeed();
      return speed < 4.0F ? 0.3F : speed;
   }

   /**
    * Builds a copy of this object as template and places it by blend settings: blended with mode 2
    * or 3 goes to layer E, blended with any other mode goes to layer D, and unblended goes in as a
    * plain object.
    */
   public ThrownObject spawnThrown(Vector32 origin, int kind) {
      ThrownObject child = new ThrownObject(origin, this, kind);
      if (child.blendEnabled == 1) {
         if (child.blendMode != 2 && child.blendMode != 3) {
            World.addToLayerD(child);
         } else {
            World.addToLayerE(child);
         }
      } else {
         World.addObject(child);
      }

      return child;
   }

   @Override
   public void spinTowards(Vector32 point, MobileBody hitter) {
      // The hitter is always stored in hitInfo, and the type picks a knock-back. Most cases
      // flatten the hitter's initialVelocity to the ground plane, scale it to a fixed length and
      // set a fixed upward y. For example, (3, 5, 4) flattens to (3, 0, 4), normalizes to (0.6, 0,
      // 0.8) and scaled by 12 gives (7.2, 0, 9.6); with y set to 8 the velocity becomes (7.2, 8,
      // 9.6).
      if (this.attachedTo != hitter) {
         this.hitInfo = hitter;
         switch(this.type) {
         case 52:
            this.spinVelocity.x = 3.0F;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 12.0F);
            this.offsetVec2.y = 8.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
            GameApp.playHitEffect(this);
            // Only type 52 reports the kick to the game.
            this.gameWorld.onItemKicked();
            break;
         case 53:
            this.spinVelocity.x = 3.0F;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 12.0F);
            this.offsetVec2.y = 8.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
            GameApp.playHitEffect(this);
            break;
         case 64:
            this.spinVelocity.x = 3.0F;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 12.0F);
            this.offsetVec2.y = 8.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
            GameApp.playHitEffect(this);
            break;
         // Type 67 spins about z, and its x is forced to 8 after scaling, so only its z keeps the
         // hitter's heading.
         case 67:
            this.stuck = true;
            this.spinVelocity.z = 10.0F;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 8.0F);
            this.offsetVec2.y = 8.0F;
            this.offsetVec2.x = 8.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
            break;
         case 80:
            this.stuck = true;
            this.spinVelocity.x = 3.0F;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 12.0F);
            this.offsetVec2.y = 8.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
            break;
         case 82:
            this.spinVelocity.x = -3.0F;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 8.0F);
            this.offsetVec2.y = 10.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
            GameApp.playHitEffect(this);
            break;
         case 84:
            // hitTime is pushed 300 units ahead, so the 100-unit check in update2 frees this type
            // only 400 units after the hit.
            this.hitTime = World.elapsedTime + 300L;
            this.grounded = true;
            this.stuck = true;
            this.spinVelocity.x = -3.0F;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 18.0F);
            this.velocity.set(this.offsetVec2);
            this.onPause();
            // Time scale changes for 200 units on each type 84 knock.
            World.setTimeScale(1.0F, 200L);
            GameApp.playHitEffect(this);
            break;
         case 85:
            this.stuck = true;
            this.hitInfo = hitter;
            this.spinVelocity.x = 3.0F;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 8.0F);
            this.offsetVec2.y = 8.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
            GameApp.playHitEffect(this);
            break;
         case 100:
            this.grounded = true;
            this.stuck = true;
            this.spinVelocity.x = -3.0F;
            // Types 100 and 309 ignore the hitter's direction and always get velocity (0, 2, 8).
            this.velocity.set(0.0F, 2.0F, 8.0F);
            GameApp.playHitEffect(this);
            break;
         case 309:
            this.grounded = true;
            this.stuck = true;
            this.velocity.set(0.0F, 2.0F, 8.0F);
            this.onPause();
            GameApp.playHitEffect(this);
            break;
         case 390:
            this.stuck = true;
            // Friction halves on every knock and compounds: 1 becomes 0.5, then 0.25.
            this.friction *= 0.5F;
            this.spinVelocity.x = -3.0F;
            this.velocity.set(0.0F, 8.0F, 8.0F);
            this.hitInfo = hitter;
            this.onPause();
            GameApp.playHitEffect(this);
            break;
         // These types keep only the hitInfo set above; their reactions live in onHitBy.
         case 2011:
         case 2014:
         case 3004:
            break;
         case 3003:
            this.stuck = true;
            this.offsetVec2.set(hitter.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 12.0F);
            this.offsetVec2.y = 8.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
            break;
         default:
            // Scales the hitter's velocity by this object's friction, lifts y to at least 15 and
            // then adds 1, so y is never below 16. For example, friction 0.5 and hitter y 10 give
            // 5, raised to 15, then 16.
            this.hitTime = World.elapsedTime;
            this.grounded = true;
            this.stuck = true;
            this.spinVelocity.x = 3.0F;
            hitter.velocity.scaleInto(this.offsetVec2, this.friction);
            if (this.offsetVec2.y < 15.0F) {
               this.offsetVec2.y = 15.0F;
            }

            this.offsetVec2.y += 1.0F;
            this.velocity.set(this.offsetVec2);
            this.onPause();
         }

      }
   }

   @Override
   public void onHitBy(MobileBody other, Mesh contactMesh, Vector32 hitPoint) {
      // Reacts only while no body is attached (the hitter is never null). attachedTo is set before
      // the switch, so the cases that return early still record the hitter.
      if (this.attachedTo == null) {
         this.attachedTo = other;
         switch(this.type) {
         case 52:
            this.gameWorld.watcher.holdForBlocking(1000L);
            break;
         case 53:
            this.gameWorld.primaryTarget.checkNear(hitPoint);
            this.gameWorld.secondaryTarget.checkNear(hitPoint);
            break;
         case 64:
         case 82:
         case 84:
         case 390:
            break;
         case 80:
            GameApp.playHitEffect(this);
            break;
         case 81:
         case 3000:
            GameApp.playHitEffect(this);
            this.enabled = false;
            this.onReset();
            this.offsetVec2.set(other.initialVelocity);
            this.offsetVec2.y = 0.0F;
            this.offsetVec2.normalize();
            this.offsetVec2.scaleInto(this.offsetVec2, 1.0F);
            this.offsetVec2.y = 2.0F;
            // Rotation is in degrees.
            this.rotator.setRotationZXY(-this.rotation.x * MathUtils.degreesToRadians, -this.rotation.z * MathUtils.degreesToRadians, this.rotation.y * MathUtils.degreesToRadians);
            this.rotator.transformVector(this.tempVec, this.offsetVec2);
            // One particle for every 9 floats of positions, so 900 floats give 100 particles.
            this.joint.particleTotal = this.positions.length / 9;
            this.tempVec.set(this.gameWorld.activeRider.netVelocity);
            this.tempVec.scaleInto(this.tempVec, 0.1F);
            this.joint.emit(hitPoint, this.tempVec, this, false);
            break;
         case 85:
            this.hitInfo = other;
            break;
         case 100:
            this.moveBy(0.07F, 0.0025F);
            this.joint.emit(this.position, null, this, false);
            break;
         case 2011:
            if (this.gameWorld.levelNumber == 2) {
               // Scores only on level 2 when the rider's current mark equals the score target's
               // last mark and a route exists. If every point of the route is placed, the three
               // awards total 11500 before the weight-based score below; the sound plays even when
               // the route is incomplete.
               if (RouteRider.currentMark == this.gameWorld.scoreTarget.lastMarkValue && RouteRider.currentRoute != null) {
                  if (RouteRider.placedCount == RouteRider.currentRoute.refCount) {
                     this.gameWorld.addScore(10000);
                     this.gameWorld.eventTriggered = true;
                     this.spinVelocity.x = 1.0F;
                     this.onPause();
                     this.hitInfo = this.attachedTo;
                     this.locked2 = true;
                     this.gameWorld.addScore(1000);
                     this.gameWorld.trackPosition(hitPoint);
                     this.gameWorld.addScore(500);
                  }

                  if (this.gameWorld.soundEnabled) {
                     GameApp.playHitEffect(this);
                  }
               }
            }
            break;
         case 2014:
            // Each qualifying hit adds 5000; only the first one since restart shoves the object,
            // tips it and makes it non-collidable.
            if (this.gameWorld.levelNumber == 4 && RouteRider.activeInstance == this.gameWorld.primaryTarget) {
               this.gameWorld.addScore(5000);
               ++this.hitCount;
               if (this.hitCount == 1) {
                  this.moveBy(0.6484F, 0.0F);
                  this.spinVelocity.x = 1.0F;
                  this.velocity.set(0.0F, 8.0F, 8.0F);
                  this.onPause();
                  this.hitInfo = this.attachedTo;
                  this.locked2 = true;
                  this.collidable = false;
                  this.gameWorld.trackPosition(hitPoint);
                  this.gameWorld.addScore(1000);
               }

               if (this.gameWorld.soundEnabled) {
                  GameApp.playHitEffect(this);
               }
            }
            break;
         case 3001:
            this.gameWorld.watcher.holdFor(1000L);
            break;
         case 3004:
            // Both branches return, so a 3004 object never reaches the scoring below.
            if (other.type != 3005 && other.type == 3006) {
               return;
            }

            return;
         case 3005:
            if (other.type == 3004) {
               return;
            }

            // A hit from a 3004 is ignored. Any other hit fires the paper plane from this position
            // with the hitter's netVelocity, then calls onUpdate, whose 3005 branch takes 10000
            // from timeBudget and moves this object to (400, 400, 400).
            if (paperPlaneTemplate == null) {
               paperPlaneTemplate = (ThrownObject)World.findComponent("paperplanedef");
            }

            if (this.paperPlane == null) {
               this.paperPlane = paperPlaneTemplate.spawnThrown(this.position, 2);
               this.paperPlane.prepareNextPath();
               this.paperPlane.owner.children.add(this.paperPlane);
               listeners.add(this.paperPlane);
               listeners.add(this.paperPlane.owner);
            }

            this.paperPlane.position.set(this.position);
            this.paperPlane.refreshTransform();
            this.paperPlane.onStep();
            this.paperPlane.addVelocity(other.netVelocity);
            this.paperPlane.onPause();
            this.onUpdate();
            World.setTimeScale(2.0F, 6000L);
            this.camera.position.set(3.0E8F, 3.0E8F, 3.0E8F);
            this.camera.step(World.instance);
            this.camera.refreshTransform();
            sharedBody.dirty = true;
            break;
         case 3006:
            if (other.type == 3004) {
               return;
            }
            break;
         case 3009:
            GameApp.playHitEffect(this);
            this.enabled = false;
            this.onReset();
            // contactMesh.owner must be a MobileBody, or the cast throws.
            MobileBody owner = (MobileBody)contactMesh.owner;
            this.tmpA.set(owner.initialVelocity);
            this.tmpA.y = 0.0F;
            this.tmpA.normalize();
            this.tmpA.scaleInto(this.tmpA, 1.0F);
            this.tmpA.y = 2.0F;
            this.joint.emit(hitPoint, this.tmpA, this, false);
            World.setTimeScale(2.0F, 6000L);
            break;
         default:
            super.onHitBy(other, contactMesh, hitPoint);
            break;
         }

         // Every hit that reaches this point scores: weight 0 gives a flat 100, otherwise the
         // weight is rounded, so 37.6 gives 38.
         if (this.weight == 0.0F) {
            this.gameWorld.addScore(100);
         } else {
            this.gameWorld.addScore(Math.round(this.weight));
         }

         this.gameWorld.trackPosition(hitPoint);
      }

   }

   @Override
   public void update(World world) {
      super.update(world);
   }

   @Override
   public MobileBody spawnChild2(Vector32 origin, int kind) {
      return this.spawnThrown(origin, kind);
   }

   @Override
   public void prepareNextPath() {
      super.prepareNextPath();
      // One command serves all instances and targets the first object to get here. Its amount
      // and extraParam 77 match the message onMessage handles. clearStatics drops it, so the next
      // call here builds and adds another.
      if (registeredUpdater == null) {
         registeredUpdater = new Command();
         registeredUpdater.category = 2;
         registeredUpdater.type = 21;
         registeredUpdater.amount = 77;
         registeredUpdater.target = this;
         registeredUpdater.intParam = 2000;
         registeredUpdater.extraParam = 77;
         World.effects.add(registeredUpdater);
      }

      // Shared template slot for the emitter lookups below.
      ParticleEmitter template;
      switch(this.type) {
      case 52:
         this.iconName = "metalightshort";
         break;
      case 53:
         this.iconName = "metalightshort";
         break;
      case 64:
         this.iconName = "metalightshort";
         break;
      case 80:
         this.iconName = "plastic";
         break;
      case 81:
         this.collidable = false;
         this.locked2 = true;
         // Types 81 and 3000 build their own emitter from a named template, only once per object;
         // type 81 registers it with World.addTrigger, while 3000 only activates it.
         template = World.findTrigger("breakbottle");
         if (this.joint == null) {
            this.joint = new ParticleEmitter(this.position, template, 100);
            World.addTrigger(this.joint);
         }

         this.breakSound = "glassbroken";
         this.iconName = "glassbroken";
         break;
      case 82:
         this.iconName = "plastic";
         break;
      case 84:
         this.iconName = "nut";
         break;
      case 85:
         this.mesh.useAbsoluteScale = false;
         this.mesh.fallbackScale = 2.0F;
         this.iconName = "metalightshort";
         break;
      case 100:
         if (this.joint == null) {
            // Type 100 uses the found trigger itself instead of a copy.
            this.joint = World.findTrigger("breakchimney");
         }

         this.iconName = "tile";
         break;
      case 309:
         this.iconName = "nut";
         break;
      case 390:
         this.iconName = "tile";
         break;
      case 2011:
         // Type 2011 doubles damping, drag and friction on every call.
         this.damping *= 2.0F;
         this.drag *= 2.0F;
         this.friction *= 2.0F;
         this.iconName = "metalempty";
         this.soundName = "metaldrop";
         this.epsilon = 0.05F;
         break;
      case 2014:
         this.broken = true;
         this.iconName = "woodcrack";
         this.soundName = "woodfall";
         break;
      case 3000:
         this.collidable = false;
         this.locked2 = true;
         template = World.findTrigger("breakchoco");
         if (this.joint == null) {
            this.joint = new ParticleEmitter(this.position, template, 100);
            this.joint.setActive(true);
         }

         this.breakSound = "chocobreak";
         break;
      case 3006:
         this.group2 = 0;
         break;
      case 3007:
         this.continuous = true;
         this.phase4 = 0;
         this.collidable = false;
         this.locked2 = true;
         break;
      case 3008:
         this.ignoreSame = true;
         this.grounded = true;
         this.canClimb = true;
         this.group2 = 0;
         this.collidable = false;
         this.locked2 = true;
         // Requires pointsTable to be set; see the field.
         this.targetPos2.set(pointsTable.pickRandomLeaf());
         break;
      case 3009:
         this.collidable = false;
         this.locked2 = true;
         template = World.findTrigger("explodewineglass");
         if (this.joint == null) {
            // Type 3009 uses the template emitter itself, so it is shared with anything else that
            // finds it.
            this.joint = template;
            this.joint.setActive(true);
         }

         this.iconName = "glassbroken";
      }

      // Runs for every type on every call.
      listeners.add(this);
   }

   @Override
   public void addVelocity(Vector32 impulse) {
      // Progress is reset for every type, including the three that ignore the impulse.
      this.launchProgress = 0.0F;
      switch(this.type) {
      case 390:
      case 2011:
      case 2014:
         break;
      case 3000:
         this.grounded = true;
         this.velocity.set(impulse);
         this.onPause();
         break;
      case 3005:
         this.grounded = true;
         this.velocity.set(impulse);
         this.onPause();
         break;
      case 3007:
         this.hitTime = World.elapsedTime;
         this.grounded = true;
         this.stuck = true;
         this.spinVelocity.y = 3.0F;
         this.velocity.set(impulse);
         // Type 3007 also zeroes friction2, unlike the default branch.
         this.friction2.setZero();
         this.onPause();
         break;
      default:
         this.hitTime = World.elapsedTime;
         this.grounded = true;
         this.stuck = true;
         this.spinVelocity.y = 3.0F;
         this.velocity.set(impulse);
         this.onPause();
      }

   }

   @Override
   public void onSeparate(Mesh contactMesh, Vector32 point) {
      switch(this.type) {
      case 2011:
         // Type 2014 also marks the primary target as state 2 before resetting.
         this.onReset();
         break;
      case 2014:
         this.gameWorld.primaryTarget.state = 2;
         this.onReset();
         if (this.gameWorld.soundEnabled) {
            GameApp.playHitEffect(this);
         }
      default:
      }
   }

   @Override
   public void onUpdate() {
      super.onUpdate();
      // Clears stuck for every type before the per-type work.
      this.stuck = false;
      switch(this.type) {
      case 3004:
         if (this.gameWorld.activeRider.type == 2) {
            World.setTarget(this.gameWorld.activeRider);
         }
         break;
      case 3005:
         // Type 3005 costs 10000 of timeBudget each time it gets here, then goes to (400, 400,
         // 400) with its camera pushed far away.
         this.gameWorld.timeBudget -= 10000L;
         this.position.set(400.0F, 400.0F, 400.0F);
         this.refreshTransform();
         this.camera.position.set(3.0E8F, 3.0E8F, 3.0E8F);
         this.camera.step(World.instance);
         this.camera.refreshTransform();
         sharedBody.dirty = true;
         break;
      case 3006:
         World.removeFromGrid(this);
         World.layerH.items.remove(this);
         break;
      // Type 85 zeroes its rotation and then falls into the group below that stays enabled; any
      // type not listed is disabled.
      case 85:
         this.rotation.setZero();
      case 81:
      case 82:
      case 84:
      case 100:
      case 3000:
      case 3007:
      case 3008:
      case 3009:
         break;
      default:
         this.enabled = false;
      }

   }

   @Override
   public void restart() {
      // Flags are cleared before super.restart runs, and onStep runs after it.
      this.stuck = false;
      this.hitCount = 0;
      this.hitInfo = null;
      this.locked2 = false;
      this.collidable = true;
      super.restart();
      this.onStep();
   }

   @Override
   public void handleIndex(int message) {
      // Message 77 is the only one acted on; all others are ignored.
      switch(message) {
      case 77:
         this.gameWorld.resetCamera();
         break;
      default:
      }
   }

   @Override
   public void setVelocity(float x, float y, float z) {
      // Types 390, 2011 and 2014 ignore this call entirely, including the progress reset.
      switch(this.type) {
      case 390:
      case 2011:
      case 2014:
         break;
      default:
         this.launchProgress = 0.0F;
         this.hitTime = World.elapsedTime;
         this.grounded = true;
         this.stuck = true;
         this.spinVelocity.y = 3.0F;
         this.velocity.set(x, y, z);
         this.onPause();
      }

   }

   @Override
   public float frameTime() {
      // At a base speed of 4 or below, the speed comes from computeSpeed(20) instead.
      // computeSpeedFactor uses a strict < 4, so at exactly 4 the two methods disagree.
      float speed = World.getCurrentSpeed();
      float baseSpeed = World.getBaseSpeed();
      if (baseSpeed <= 4.0F) {
         speed = World.computeSpeed(20.0F);
      }

      return speed;
   }

   @Override
   public boolean update2(World world) {
      boolean updated = false;
      // Runs before super.update2 and whether or not it succeeds. Types 81, 3000 and 3009 step
      // their emitter and then fall through into the 2014 checks: spin stops past 89 degrees, and
      // dropping below y = 0.05 finishes the primary target and resets this object.
      switch(this.type) {
      case 81:
      case 3000:
      case 3009:
         this.joint.update2(world);
      case 2014:
         if (this.enabled) {
            if (this.rotation.x > 89.0F) {
               this.spinVelocity.x = 0.0F;
            }

            if (this.position.y < 0.05F) {
               this.gameWorld.primaryTarget.state = 2;
               this.gameWorld.primaryTarget.finished2 = true;
               this.gameWorld.primaryTarget.onFinish(this.gameWorld.primaryTarget.position);
               this.onReset();
               if (this.gameWorld.soundEnabled) {
                  GameApp.playEndEffect(this);
               }
            }
         }
      }

      // Everything below runs only when the superclass step succeeds and the object is still
      // enabled. The first switch stops spin at per-type rotation limits or on landing.
      if (super.update2(world) && this.enabled) {
         switch(this.type) {
         case 52:
         case 53:
         case 64:
            if (this.rotation.x > 180.0F) {
               this.spinVelocity.x = 0.0F;
            }

            if (this.landed) {
               this.spinVelocity.x = 0.0F;
            }
            break;
         case 67:
            if (this.landed) {
               this.spinVelocity.z = 0.0F;
            }
            break;
         case 80:
            if (this.rotation.x < -90.0F) {
               this.spinVelocity.x = 0.0F;
            }

            if (this.landed) {
               this.spinVelocity.x = 0.0F;
            }
            break;
         case 82:
            if (this.rotation.x > 90.0F) {
               this.spinVelocity.x = 0.0F;
            }

            if (this.landed) {
               this.spinVelocity.x = 0.0F;
            }
         // Type 82 has no break and also runs these checks; its default time-out also applies
         // below.
         case 84:
            if (this.rotation.x > 90.0F) {
               this.spinVelocity.x = 0.0F;
            }

            if (this.landed) {
               this.spinVelocity.x = 0.0F;
            }
            break;
         case 85:
            if (this.rotation.x > 180.0F) {
               this.spinVelocity.x = 0.0F;
            }

            if (this.landed) {
               this.spinVelocity.x = 0.0F;
            }
            break;
         case 100:
            if (this.rotation.x < -90.0F) {
               this.spinVelocity.x = 0.0F;
            }

            if (this.landed) {
               this.spinVelocity.x = 0.0F;
            }
            break;
         case 3001:
            // Type 3001 turns itself 2.5 degrees per step until z reaches -90.
            if (this.rotation.z > -90.0F) {
               this.rotation.z -= 2.5F;
            }
            break;
         case 3005:
            break;
         default:
            if (this.rotation.x < -180.0F) {
               this.spinVelocity.x = 0.0F;
            }

            if (this.landed) {
               this.spinVelocity.x = 0.0F;
            }
         }

         switch(this.type) {
         case 81:
         case 3000:
         case 3009:
            // Records the trail, then flies toward a fixed point. Progress grows by (20 /
            // distance) * 0.001 * speed factor * 0.05 per frame, so distance 10 with factor 4 adds
            // 0.0004. It grows faster as the object closes in, and a zero distance gives an
            // infinite step that the clamp turns into 1.
            if (this.active3) {
               this.strawPoints[this.strawIndex].set(this.position);
               if (this.strawIndex < 79) {
                  ++this.strawIndex;
               } else {
                  this.strawIndex = 0;
               }

               this.tmpA.set(15.658F, 8.432F, 17.335F);
               this.tmpA.subtractInto(this.tmpB, this.position);
               float distanceFactor = 20.0F / this.tmpB.length();
               this.launchProgress = distanceFactor * 0.001F * this.computeSpeedFactor() * 0.05F + this.launchProgress;
               if (this.launchProgress > 1.0F) {
                  this.launchProgress = 1.0F;
               }

               // Eases the progress along a quarter circle.
               float eased = 1.0F - (float)Math.sqrt(1.0F - this.launchProgress * this.launchProgress);
               this.tmpB.x = MathUtil.lerp(this.position.x, this.tmpA.x, eased);
               this.tmpB.y = MathUtil.lerp(this.position.y, this.tmpA.y, eased);
               this.tmpB.z = MathUtil.lerp(this.position.z, this.tmpA.z, eased);
               this.previousPosition.set(this.position);
               this.setPosition(this.tmpB);
               this.tmpA.subtractInto(this.tmpB, this.position);
               // On arrival the object resets and the game's tilt goes to zero; the spin and
               // onStep below still run on this frame.
               if (this.tmpB.length() < 0.01F) {
                  this.onReset();
                  this.gameWorld.setTiltX(0.0F);
                  this.gameWorld.setTiltY(0.0F);
                  this.gameWorld.setTiltZ(0.0F);
               }

               this.rotation.x += 1.0F;
               this.onStep();
            }
            break;
         case 82:
            // Type 82 only drops grounded after the delay; stuck stays set.
            if (World.elapsedTime - this.hitTime > 100L) {
               this.grounded = false;
            }
            break;
         case 2011:
            // Past 45 degrees the two targets are held, and past 89 the object resets.
            if (this.rotation.x > 45.0F) {
               this.gameWorld.scoreTarget.holdFor(1000L);
               this.gameWorld.sideTarget.holdFor(1000L);
            }

            if (this.rotation.x > 89.0F) {
               this.onReset();
               if (this.gameWorld.soundEnabled) {
                  GameApp.playEndEffect(this);
               }
            }
            break;
         case 3005:
            if (this.active3) {
               this.tmpA.set(15.658F, 8.432F, 17.335F);
               this.tmpA.subtractInto(this.tmpB, this.position);
               float distanceFactor = 20.0F / this.tmpB.length();
               // Same flight as the trail types, but it scales by World.getBaseSpeed directly
               // instead of computeSpeedFactor.
               this.launchProgress = distanceFactor * 0.001F * World.getBaseSpeed() * 0.05F + this.launchProgress;
               if (this.launchProgress > 1.0F) {
                  this.launchProgress = 1.0F;
               }

               float eased = 1.0F - (float)Math.sqrt(1.0F - this.launchProgress * this.launchProgress);
               this.tmpB.x = MathUtil.lerp(this.position.x, this.tmpA.x, eased);
               this.tmpB.y = MathUtil.lerp(this.position.y, this.tmpA.y, eased);
               this.tmpB.z = MathUtil.lerp(this.position.z, this.tmpA.z, eased);
               this.previousPosition.set(this.position);
               this.setPosition(this.tmpB);
               this.tmpA.subtractInto(this.tmpB, this.position);
               if (this.tmpB.length() < 0.01F) {
                  this.onReset();
                  // updated is still false here, so the arrival frame reports no update.
                  return updated;
               }

               this.tmpA.set(this.position);
               this.tmpA.subtractInto(this.tmpA, this.previousPosition);
               // Turns only for moves longer than 0.001, which avoids aiming along a zero vector.
               if (!this.tmpA.isNearZero(0.001F)) {
                  this.turnTowards(this.tmpA);
               }

               this.camera.position.set(this.position);
               this.camera.step(world);
               this.camera.refreshTransform();
               sharedBody.dirty = true;
               this.onStep();
            }
            break;
         case 3007:
            if (this.active3) {
               if (!this.released) {
                  // Without an active hero, the first pass sets gravity and starts the fall
                  // (phase4 1); both early returns report true.
                  if (!this.gameWorld.isHeroActive()) {
                     if (this.phase4 == 0) {
                        this.accumulatedOffset.set(0.0F, -9.8F, 0.0F);
                        this.phase4 = 1;
                        this.stateTime = World.elapsedTime;
                     }

                     return true;
                  }

                  if (!this.gameWorld.activeRider.armed) {
                     return true;
                  }

                  // Aims at a point built from the rider position and World.homePos and raised by
                  // 1 in y, moving linearly without easing until it is within 2 of that point.
                  this.tmpA.set(this.gameWorld.activeRider.position);
                  this.tmpB.set(World.homePos);
                  this.tmpB.add(this.tmpB, this.gameWorld.activeRider.position);
                  this.tmpB.scaleInto(this.tmpB, 6.0F);
                  this.tmpA.add(this.tmpA, this.tmpB);
                  this.tmpA.y += 1.0F;
                  this.tmpA.subtractInto(this.tmpB, this.position);
                  float distanceFactor = 20.0F / this.tmpB.length();
                  this.launchProgress = distanceFactor * 0.001F * World.getBaseSpeed() * 0.05F + this.launchProgress;
                  if (this.launchProgress > 1.0F) {
                     this.launchProgress = 1.0F;
                  }

                  float progress = this.launchProgress;
                  this.tmpB.x = MathUtil.lerp(this.position.x, this.tmpA.x, progress);
                  this.tmpB.y = MathUtil.lerp(this.position.y, this.tmpA.y, progress);
                  this.tmpB.z = MathUtil.lerp(this.position.z, this.tmpA.z, progress);
                  this.previousPosition.set(this.position);
                  this.setPosition(this.tmpB);
                  this.tmpA.subtractInto(this.tmpB, this.position);
                  if (this.tmpB.length() < 2.0F) {
                     this.released = true;
                     this.launchProgress = 0.0F;
                  }
               } else {
                  // Within 2 of the rider (or of fireworks[0] without a hero), it slows time and
                  // homes in with ten times the progress rate and easing. Farther away, or with no
                  // hero, it starts the fall.
                  if (this.gameWorld.isHeroActive()) {
                     this.position.subtractInto(this.tmpA, this.gameWorld.activeRider.position);
                  } else if (this.phase4 == 0) {
                     this.accumulatedOffset.set(0.0F, -9.8F, 0.0F);
                     this.phase4 = 1;
                     this.stateTime = World.elapsedTime;
                  }

                  if (this.tmpA.length() < 2.0F) {
                     World.setTimeScale(0.5F, 3000L);
                     if (this.gameWorld.isHeroActive()) {
                        this.tmpA.set(this.gameWorld.activeRider.position);
                     } else {
                        this.tmpA.set(this.gameWorld.fireworks[0].position);
                     }

                     this.tmpA.subtractInto(this.tmpB, this.position);
                     float distanceFactor = 20.0F / this.tmpB.length();
                     this.launchProgress = distanceFactor * 0.01F * World.getBaseSpeed() * 0.05F + this.launchProgress;
                     if (this.launchProgress > 1.0F) {
                        this.launchProgress = 1.0F;
                     }

                     float eased = 1.0F - (float)Math.sqrt(1.0F - this.launchProgress * this.launchProgress);
                     this.tmpB.x = MathUtil.lerp(this.position.x, this.tmpA.x, eased);
                     this.tmpB.y = MathUtil.lerp(this.position.y, this.tmpA.y, eased);
                     this.tmpB.z = MathUtil.lerp(this.position.z, this.tmpA.z, eased);
                     this.previousPosition.set(this.position);
                     this.setPosition(this.tmpB);
                     this.tmpA.subtractInto(this.tmpB, this.position);
                     if (this.tmpB.length() < 0.01F) {
                        World.setMovementMode(4);
                        this.active3 = false;
                        this.gameWorld.setTiltX(0.0F);
                        this.gameWorld.setTiltY(0.0F);
                        this.gameWorld.setTiltZ(0.0F);
                        this.accumulatedOffset.set(0.0F, -9.8F, 0.0F);
                        // On contact the rider, or fireworks[0] when no hero is active, is frozen
                        // and tossed with velocity (0, 5, -5), but only when fireworks[0] is not
                        // sleeping.
                        if (!this.gameWorld.fireworks[0].sleeping) {
                           if (this.gameWorld.isHeroActive()) {
                              this.gameWorld.activeRider.collidable = false;
                              this.gameWorld.activeRider.moving = false;
                              this.gameWorld.activeRider.sleeping = true;
                              this.gameWorld.activeRider.stopAll();
                              this.gameWorld.activeRider.setVelocity(0.0F, 5.0F, -5.0F);
                              this.gameWorld.activeRider.setPositionTo(this.gameWorld.activeRider.position);
                              this.gameWorld.eventTriggered = true;
                           } else {
                              this.gameWorld.fireworks[0].collidable = false;
                              this.gameWorld.fireworks[0].moving = false;
                              this.gameWorld.fireworks[0].sleeping = true;
                              this.gameWorld.fireworks[0].stopAll();
                              this.gameWorld.fireworks[0].setVelocity(0.0F, 5.0F, -5.0F);
                              this.gameWorld.fireworks[0].setPositionTo(this.gameWorld.fireworks[0].position);
                              this.gameWorld.eventTriggered = true;
                           }
                        }

                        World.triggerEffect(77, 1);
                        if (this.phase4 == 0) {
                           this.phase4 = 1;
                           this.stateTime = World.elapsedTime;
                        }
                     }
                  } else if (this.phase4 == 0) {
                     this.accumulatedOffset.set(0.0F, -9.8F, 0.0F);
                     this.phase4 = 1;
                     this.stateTime = World.elapsedTime;
                  }
               }

               this.rotation.x += 8.0F;
               this.refreshTransform();
               this.onStep();
            }

            // After falling below y = -10, the object is parked at (400, 400, 400) and stopped,
            // ready for another run.
            if (this.phase4 == 1 && this.position.y < -10.0F) {
               this.released = true;
               this.active3 = false;
               this.position.set(400.0F, 400.0F, 400.0F);
               this.refreshTransform();
               this.stopAll();
               this.phase4 = 0;
            }
            break;
         case 3008:
            if (this.active3) {
               if (!this.released) {
                  // Distance is measured before the move, so release happens on the step after the
                  // object is within 0.1 of targetPos2.
                  this.targetPos2.subtractInto(this.tmpB, this.position);
                  float distance = this.tmpB.length();
                  this.launchProgress = 20.0F / distance * 0.001F * World.getBaseSpeed() * 0.05F + this.launchProgress;
                  if (this.launchProgress > 1.0F) {
                     this.launchProgress = 1.0F;
                  }

                  float progress = this.launchProgress;
                  this.tmpB.x = MathUtil.lerp(this.position.x, this.targetPos2.x, progress);
                  this.tmpB.y = MathUtil.lerp(this.position.y, this.targetPos2.y, progress);
                  this.tmpB.z = MathUtil.lerp(this.position.z, this.targetPos2.z, progress);
                  this.previousPosition.set(this.position);
                  this.setPosition(this.tmpB);
                  if (distance < 0.1F) {
                     this.released = true;
                     this.launchProgress = 0.0F;
                  }
               } else if (this.gameWorld.isHeroActive()) {
                  this.position.subtractInto(this.tmpA, this.gameWorld.activeRider.position);
                  float distance = this.tmpA.length();
                  // Homes onto the rider only from within 2; farther away it waits in place while
                  // still spinning.
                  if (distance < 2.0F) {
                     World.setTimeScale(0.5F, 3000L);
                     this.launchProgress = 20.0F / distance * 0.01F * World.getBaseSpeed() * 0.05F + this.launchProgress;
                     if (this.launchProgress > 1.0F) {
                        this.launchProgress = 1.0F;
                     }

                     float eased = 1.0F - (float)Math.sqrt(1.0F - this.launchProgress * this.launchProgress);
                     this.tmpB.x = MathUtil.lerp(this.position.x, this.gameWorld.activeRider.position.x, eased);
                     this.tmpB.y = MathUtil.lerp(this.position.y, this.gameWorld.activeRider.position.y, eased);
                     this.tmpB.z = MathUtil.lerp(this.position.z, this.gameWorld.activeRider.position.z, eased);
                     this.previousPosition.set(this.position);
                     this.setPosition(this.tmpB);
                     this.gameWorld.activeRider.position.subtractInto(this.tmpB, this.position);
                     if (this.tmpB.length() < 0.01F) {
                        World.setMovementMode(4);
                        // Clearing released sends it back to seeking targetPos2 on the next active
                        // frame.
                        this.released = false;
                        this.launchProgress = 0.0F;
                        this.gameWorld.setTiltX(0.0F);
                        this.gameWorld.setTiltY(0.0F);
                        this.gameWorld.setTiltZ(0.0F);
                        this.gameWorld.activeRider.collidable = false;
                        this.gameWorld.activeRider.moving = false;
                        this.gameWorld.activeRider.sleeping = true;
                        this.gameWorld.activeRider.stopAll();
                        this.gameWorld.activeRider.setVelocity(0.0F, 5.0F, -5.0F);
                        this.gameWorld.activeRider.setPositionTo(this.gameWorld.activeRider.position);
                        this.gameWorld.eventTriggered = true;
                        World.triggerEffect(77, 1);
                        this.stateTime = World.elapsedTime;
                     }
                  }
               }

               // Spins 0.4 degrees in y every active frame, whatever the stage.
               this.rotation.y += 0.4F;
               this.refreshTransform();
               this.onStep();
            }
            break;
         default:
            // Default types drop grounded and stuck once more than 100 units have passed since the
            // last knock or impulse.
            if (World.elapsedTime - this.hitTime > 100L) {
               this.grounded = false;
               this.stuck = false;
            }
         }

         updated = true;
      }

      return updated;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Collapses the whole trail onto one point; objects without a trail are left as they are.
    */
   public void setStrawsTo(Vector32 target) {
      if (this.strawPoints != null) {
         for(int i = 0; i < 80; ++i) {
            this.strawPoints[i].x = target.x;
            this.strawPoints[i].y = target.y;
            this.strawPoints[i].z = target.z;
         }

      }
   }
}
