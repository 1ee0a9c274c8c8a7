/*
 * Keeps the running scene's shared state in static fields: object layers, per-frame update lists,
 * timed effect commands, a spatial grid, camera position and angles, and timing and speed values.
 * Objects enter through addObject and the addToLayer methods, which sync the transform, pick a
 * list from layerType and meshType, record the container and call onAdd; the removeFromLayer
 * methods reverse this. Each frame tick refreshes elapsedTime, fps and currentSpeed, updateCamera
 * moves cameraPos and cameraAngles by movementMode, and processEffects fires due commands. A touch
 * casts a pick ray through updateMouseRay and updateViewMatrix to choose the nearest object, and a
 * drag moves a picked MobileBody along that ray. The layer lists stay null until a World is
 * constructed.
 */
package com.solravel.engine;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Base;
import com.solravel.engine.scene.ObjectList;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.CachedTexture;
import com.solravel.render.GameApp;

import java.util.Hashtable;

/**
 * Almost every field is static, so all World instances share the same lists, camera and timing;
 * only screen size, projection, pick scratch and tick stamps belong to the instance.
 */
public class World
{
	/**
	 * Receives callbacks from checkInteractions, the touch handlers and processEffects, so it must
	 * be set before those run.
	 */
	public static GameApp renderer;
	/**
	 * The constructor creates each layer. addObject fills layerA, addToLayerB fills layerB,
	 * addToLayerC fills layerE, addToLayerD fills layerD, addToLayerE fills layerF, addToLayerF
	 * fills layerH and addTrigger fills triggers; layerType 1 objects go to layerC and attached
	 * ones to attachedList.
	 */
	public static ObjectList layerA;
	public static ObjectList layerB;
	public static ObjectList layerC;
	public static ObjectList layerD;
	public static ObjectList layerE;
	public static ObjectList layerF;
	public static ObjectList layerG;
	public static ObjectList triggers;
	public static ObjectList layerH;
	public static ObjectList layerI;
	public static ObjectList attachedList;
	public static World instance;
	static public int sceneState = 1;
	static public long lastAdd = System.currentTimeMillis();
	static public long nonEpochMillis = System.currentTimeMillis();
	/**
	 * Command entries that triggerEffect and setEffectText arm and that processEffects fires.
	 */
	static public SortableList effects = new SortableList();
	/**
	 * updateListA walks updateList calling step, updateListB calls lateUpdate, updateListC calls
	 * update and updateListD calls update2; findSprite searches lateUpdateList.
	 */
	static public SortableList updateListD = new SortableList();
	static public SortableList updateList = new SortableList();
	static public SortableList updateListC = new SortableList();
	static public SortableList updateListB = new SortableList();
	static public SortableList lateUpdateList = new SortableList();

	static public Vector32 viewExtent = new Vector32();
	/**
	 * Stored negated: a camera at world point p holds -p, which is why updateCamera eases toward
	 * -target.position and checkInteractions tests -cameraPos.
	 */
	private static Vector32 cameraPos = new Vector32();
	static public Vector32 nearLimit = new Vector32();
	static public Vector32 targetOffset = new Vector32();
	static public Vector32 gravityVec = new Vector32();
	static public Vector32 velocityVec = new Vector32();
	/**
	 * cameraOffset refers to this same vector object, so a change made through either name is seen
	 * through both.
	 */
	public static Vector32 homePos = new Vector32();
	/**
	 * baseSpeed, previousBaseSpeed, slowStartTime and slowEndTime form the timed speed change:
	 * setTimeScale sets them and tick restores previousBaseSpeed when the time runs out;
	 * slowEndTime 0 means none is active.
	 */
	private static float baseSpeed = 20;
	private static float targetFps = 20;
	private static float currentSpeed = 20;
	private static float lastCurrentSpeed = 20;
	private static float previousBaseSpeed = 20;
	private static long slowEndTime = 0;
	private static long slowStartTime = 0;
	/**
	 * Point the camera turns toward in modes 2 and 6.
	 */
	static public Vector32 aimVec = new Vector32();
	/**
	 * Shared scratch vectors; updateCamera and the pick code overwrite them on every call, so
	 * their values never survive a call.
	 */
	static public Vector32 tempVec = new Vector32();
	static public Vector32 tempVec2 = new Vector32();
	static public Vector32 scratchR = new Vector32();
	static public Vector32 scratchS = new Vector32();
	static public Vector32 scratchT = new Vector32();
	static public Vector32 scratchU = new Vector32();
	static public Matrix42 rotationMatrixA = new Matrix42();
	static public Matrix42 rotationMatrixB = new Matrix42();
	private static Vector32 cameraAngles = new Vector32();
	static public Vector32 targetAngles = new Vector32();
	// The level's camera point, negated like cameraPos: the home the camera returns to.
	static public Vector32 cameraOffset = homePos;
	/**
	 * While this or cutscene is set, setCameraPosition, setMovementMode, setTarget and
	 * setTargetAngles do nothing; the force and set-angle methods still act.
	 */
	private static boolean inputLocked = false;
	/**
	 * viewMatrix is written only by applyCameraRotation; updateViewMatrix overwrites projMatrix
	 * with viewMatrix's rigid inverse.
	 */
	static public Matrix42 targetMatrix = new Matrix42();
	static public Matrix42 viewMatrix = new Matrix42();
	static public Matrix42 projMatrix = new Matrix42();
	/**
	 * The transform the camera follows; modes 1, 6 and 7 and distanceToTarget read it without a
	 * null check, so they need it set.
	 */
	private static BaseTransform target = null;
	public static TreeNode activeAnimation = null;
	/**
	 * When set, mode 2 aims at the path node after the current one instead of at the target.
	 */
	public static boolean followingTarget = false;
	static Ray rayBuffer = new Ray();
	/**
	 * Current node index on activeAnimation, and the last index it may reach.
	 */
	public static int pathIndex = 0;
	public static int pathLength = 0;
	private static float aimSmoothing = 0.02f;

	static public int lastGridA = -1;
	static public int lastGridB = -1;
	static public int lastGridC = -1;
	static public int lastGridD = -1;

	static public int lastGridE = -1;
	/**
	 * Point that mode 7, and mode 6 without a path, ease cameraPos toward.
	 */
	public static final Vector32 identityVec = new Vector32();
	/**
	 * Chooses the branch in updateCamera; 1, 2, 5, 6 and 7 have branches, any other value leaves
	 * the camera where it is.
	 */
	private static int movementMode = 2;
	/**
	 * Built in camera space by updateMouseRay and carried into world space by updateViewMatrix or
	 * pickObject.
	 */
	public static Ray pickRay = new Ray();
	/**
	 * Nearest MobileBody and nearest pickable object found by beginFrame; both are cleared at the
	 * start of every pick.
	 */
	public static MobileBody pickedMovable = null;

	static public Vehicle pickedObject = null;
	
	/**
	 * Milliseconds since this World's sessionStart, refreshed by tick.
	 */
	static public long elapsedTime = 0;
	public static int frameCounter = 0;
	/**
	 * Grows by currentSpeed every tick; below 450, tick and computeSpeed ignore fps and use
	 * baseSpeed as is.
	 */
	static public long speedTimer = 0;
	/**
	 * objectsA and objectsB are searched by findEntity, objectsB also by checkInteractions;
	 * colliders feed raycastAny; pagesList holds TreeNode pages found by label.
	 */
	static public SortableList objectsA = new SortableList();
	static public SortableList objectsB = new SortableList();
	static public SortableList colliders = new SortableList();
	static public SortableList aiList = new SortableList();
	static public SortableList extraList = new SortableList();
	static public SortableList pagesList = new SortableList();
	static public int loadedCount = 0;
	/**
	 * Values are CachedTexture entries released by disposeTextures.
	 */
	static public Hashtable textureCache = new Hashtable();
	static public Vector32 tempVecR = new Vector32();
	static public boolean dirtyFlag = false;
	public static Vehicle lastSelected = null;

	public static int selectionIndex = 0;

	static Vehicle lastHovered = null;
	static float maxDistance = 300000000;
	/**
	 * Results of intersectsEntity and intersectsEntityWithin, together with hitPoint.
	 */
	static float nearestHit = 300000000;
	static boolean hitFound = false;
	static Vector32 boxMax = new Vector32();
	static Vector32 boxMin = new Vector32();
	static public Vector32 hitPoint = new Vector32();
	static Vector32 triangleA = new Vector32();
	static Vector32 triangleB = new Vector32();
	static Vector32 triangleC = new Vector32();
	private static float heightStep = 0.1f;
	private static int maxChunk = 24;

	private static boolean cutscene = false;
	public static long lastTickTime = 0;
	public static long lastFrameMillis = 0;
	public static long lastFpsTime = 0;
	public static float fps = 60;
	public static boolean debugMode = false;
	/**
	 * While set, amount-0 effects wait effectDelay milliseconds instead of their own intParam.
	 */
	private static boolean effectsBlocked = false;
	private static int effectDelay = 2000;

	/**
	 * Counts 0 to frameSlots - 1 and wraps, advancing once per tick.
	 */
	public static int frameIndex = 0;
	public static int frameSlots = 2;

	/**
	 * Maps a gridIndex key to the SortableList of entities touching that cell; each entity keeps
	 * the same lists in its children so it can be removed.
	 */
	static public Hashtable gridCells = new Hashtable();
	static Vector32 gridCell = new Vector32();
	
	public static boolean enabled = true;
	
	public static SortableList bufferA = new SortableList();
	public static  SortableList bufferB = new SortableList();
	/**
	 * updateMouseRay divides by these, so they must be set to non-zero sizes first.
	 */
	public float screenWidth;
	public float screenHeight;

	public String label;
	public long startMillis;
	public float nearestDistance;
	public double accumX = 0;
	public double accumY = 0;
	public double accumZ = 0;

	public float scaleX = 1f;
	public float scaleY = 1f;
	public float scaleZ = 1f;
	public float scaleW = 1f;

	/**
	 * Filled by setPerspective in OpenGL's column-major layout; updateMouseRay reads entries 0 and
	 * 5 back as the x and y scales.
	 */
	public float[] projectionMatrix = new float[16];
	public Matrix42 projectionMatrixObj = new Matrix42();

	public float fieldOfView = 0f;

	public Vector32 lastGridVec = new Vector32();
	
	public int lastScreenX = -1;
	public int lastScreenY = -1;
	public int prevScreenX = -1;
	public int prevScreenY = -1;
	
	Vector32 worldPosVec = new Vector32();
	Vector32 tempAuVec = new Vector32();
	Vector32 rayDirVec = new Vector32();
	
	public float speedMult = 0f;
	/**
	 * World hit point of the nearest object found by beginFrame.
	 */
	public Vector32 hitObjects = new Vector32();
	public long sessionStart = System.currentTimeMillis();
	public long tickStamp = -1;
	public long pendingTicks = 0;
	/**
	 * Scratch matrices that pickObject composes into the inverse camera rotation.
	 */
	private Matrix42 rotX = new Matrix42();
	private Matrix42 rotY = new Matrix42();
	private Matrix42 rotZ = new Matrix42();
	private Matrix42 rotTotal = new Matrix42();

	/**
	 * The stored degrees are converted to radians.
	 */
	public static void applyCameraRotation() {
	   // updateViewMatrix inverts the matrix written here to carry the pick ray into world space,
	   // so call this after cameraAngles changes and before picking.
	   viewMatrix.setRotationXYZ(
	      cameraAngles.z * MathUtils.degreesToRadians,  // X → Z
	      cameraAngles.y * MathUtils.degreesToRadians,  // Y → Y
	      cameraAngles.x * MathUtils.degreesToRadians   // Z → X
	   );
	}

	public static void applyTargetRotation() {
	   // Uses the same swapped component order as applyCameraRotation, reading targetAngles into
	   // targetMatrix.
	   targetMatrix.setRotationXYZ(
	      targetAngles.z * MathUtils.degreesToRadians,  // X → Z
	      targetAngles.y * MathUtils.degreesToRadians,  // Y → Y
	      targetAngles.x * MathUtils.degreesToRadians   // Z → X
	   );
	}

	// Index of the 5-unit grid cell containing the point; -1 outside +/-500
	static public int gridIndex(Vector32 a) {
		if (Math.abs(a.x) > 500 || Math.abs(a.y) > 500 || Math.abs(a.z) > 500) return -1;
		// Cells are 5 units, 200 per axis before the edge. Example (3, -2, 7): x gives
		// floor(100.6) = 100, y gives floor(99.6) = 99 times 200 = 19800, z gives floor(101.4) =
		// 101 times 40000 = 4040000, so the key is 4059900. The largest sum, 8040200, is below
		// 2^24, so the float sum is exact.
		return (int)((float)Math.floor((a.x + 500) * 0.2f) + (float)Math.floor((a.y + 500) * 0.2f) * 200 + (float)Math.floor((a.z + 500) * 0.2f) * 200 * 200);
	}

	/**
	 * Searches the layers for a component with the given name.
	 * Checks layerA through layerH plus attachedList, then layerC.
	 */
	public static Vehicle findComponent(String name) {
	   // Order is layerA, layerB, layerD, layerE, layerF, layerG, triggers, layerH, attachedList,
	   // layerC; the first match wins, so a name in two layers resolves to the earlier one. layerI
	   // is not searched, and null comes back when nothing matches.
	   Vehicle c = (Vehicle) DataReader.find(layerA, name);
	   if (c == null) {
	      c = (Vehicle) DataReader.find(layerB, name);
	      if (c == null) {
	         c = (Vehicle) DataReader.find(layerD, name);
	         if (c == null) {
	            c = (Vehicle) DataReader.find(layerE, name);
	            if (c == null) {
	               c = (Vehicle) DataReader.find(layerF, name);
	               if (c == null) {
	                  c = (Vehicle) DataReader.find(layerG, name);
	                  if (c == null) {
	                     c = (Vehicle) DataReader.find(triggers, name);
	                     if (c == null) {
	                        c = (Vehicle) DataReader.find(layerH, name);
	                        if (c == null) {
	                           c = (Vehicle) DataReader.find(attachedList, name);
	                           if (c == null) {
	                              c = (Vehicle) DataReader.find(layerC, name);
	                           }
	                        }
	                     }
	                  }
	               }
	            }
	         }
	      }
	   }
	   return c;
	}

	/**
	 * Replaces every layer list with a new empty one, dropping whatever the old lists held, and
	 * makes this the shared instance; the static update lists, grid and effects are left as they
	 * are.
	 */
	public World() {
		layerA = new ObjectList();
		layerB = new ObjectList();
		layerD = new ObjectList();
		layerE = new ObjectList();
		layerF = new ObjectList();
		layerG = new ObjectList();
		triggers = new ObjectList();
		layerH = new ObjectList();
		layerI = new ObjectList();
		attachedList = new ObjectList();
		layerC = new ObjectList();
		instance = this;
	
		activeAnimation = null;
	}

	/**
	 * Looks up the node only; activeAnimation and the path index are not changed.
	 */
	public static TreeNode playAnimation(int idx, String name) {
	   for (int i = 0; i < pagesList.size(); i++) {
	      TreeNode page = (TreeNode) pagesList.elementAt(i);
	      // String.matches treats name as a regular expression that must match the whole label;
	      // the first matching page in list order is used.
	      if (page.label.matches(name)) {
	         return page.findAtDepth(idx, 1);
	      }
	   }
	   return null;
	}

	/**
	 * Ignores cutscene and the input lock; since cameraPos is negated, a positive delta moves the
	 * camera toward lower world x.
	 */
	public static void nudgeCameraX(float delta) {
		cameraPos.x += delta;
	}

	/**
	 * Values are stored as given, so callers pass negated world coordinates, as processEffects
	 * does for type 5.
	 */
	public static void setCameraPosition(float x, float y, float z) {
		if (!cutscene && !inputLocked) {
			cameraPos.x=(x);
			cameraPos.y=(y);
			cameraPos.z=(z);
		}
	}

	/**
	 * duration is in elapsedTime milliseconds. Example: baseSpeed 20, setTimeScale(5, 1000) at
	 * elapsed 3000; the first tick that sees elapsed above 4000 restores 20. A second call with a
	 * new speed before that overwrites previousBaseSpeed, so 5 would be restored instead.
	 */
	public static void setTimeScale(float a, long duration) {
		if (a != baseSpeed) {
			previousBaseSpeed = baseSpeed;
		}
		// A duration of 0 leaves the new speed in place for good, because tick treats slowEndTime
		// 0 as no timed change.
		slowEndTime = duration;
		slowStartTime = elapsedTime;
		baseSpeed = a;
	}

	public static void setMovementMode(int a) {
		if (!cutscene && !inputLocked) movementMode = a;
	}

	/**
	 * Arms every effect whose amount equals x; timeout -1 makes a non-zero-amount effect record
	 * its start time on the next processEffects pass.
	 */
	public static void triggerEffect(int x, int y) {
	   for (int i = 0; i < effects.size(); i++) {
	      Command element = (Command) effects.elementAt(i);
	      if (element.amount == x) {
	         element.flagValue = y;
	         element.timeout = -1;
	      }
	   }
	}

	/**
	 * layerType 1 objects go to layerC without onAdd. Objects with meshType 2 are attached and go to
	 * attachedList. The transform is synced before the object is listed.
	 */
	public static void addObject(Base a) {
		// The transform is synced before onAdd so the object is listed with its current placement.
		a.syncTransform();
		if (a.layerType == 1) {
			layerC.add(a);
			a.container = layerC;
		} else {
			if (a.meshType != 2) {
				layerA.add(a);
				a.container = layerA;
			} else {
				attachedList.add(a);
				a.container = attachedList;
			}
			// onAdd runs after container is set, so it can see which list holds the object.
			a.onAdd();
		}
	}

	/**
	 * Marks a as attached to b and takes it out of layerA and layerF through their item vectors;
	 * each of the two objects is added to its own listeners list.
	 */
	public static void attachToParent(Vehicle a, Vehicle b) {
		a.meshType = 2;
		a.owner = b;
		b.children.add(a);
		layerA.items.remove(a);
		layerF.items.remove(a);
		a.listeners.add(a);
		b.listeners.add(b);
	}

	public static void setTarget(BaseTransform i) {
		if (!cutscene && !inputLocked) {
			target = i;
		}
	}

	/**
	 * Here onAdd runs before container is set, unlike addObject, so onAdd still sees the previous
	 * container.
	 */
	public static void addTrigger(ParticleEmitter trigger) {
	   triggers.add(trigger);
	   trigger.onAdd();
	   trigger.container = triggers;
	}

	// Registers the entity in every grid cell its padded bounds overlap
	public static void insertIntoGrid(Entity entity) {

	   // The sampling step on each axis is the 5-unit cell size, or the entity's full extent when
	   // that is smaller.
	   float stepX=5;
	   float stepY=5;
	   float stepZ=5;

	   if (entity.halfX * 2 < 5) {
	      stepX = entity.halfX * 2;
	   }
	   if (entity.halfY * 2 < 5) {
	      stepY = entity.halfY * 2;
	   }
	   if (entity.halfZ * 2 < 5) {
	      stepZ = entity.halfZ * 2;
	   }

	   // A zero step would never advance the loops below, so an entity with any zero half-extent
	   // is put in no cell.
	   if(stepX==0||stepY==0||stepZ==0){
	      return;
	   }

	   // Bounds are padded by 0.4 on each side. Example: halfX 1 at x 0 gives stepX 2 and
	   // samples -1.4, 0.6 and 1.4.
	   float startX = entity.position.x - (entity.halfX + 0.4f);
	   float endX = entity.position.x + entity.halfX + 0.4f;
	   float startY = entity.position.y - (entity.halfY + 0.4f);
	   float endY = entity.position.y + entity.halfY + 0.4f;
	   float startZ = entity.position.z - (entity.halfZ + 0.4f);
	   float endZ = entity.position.z + entity.halfZ + 0.4f;

	   // Walks sample points from start to end on each axis; each axis ends with one sample
	   // exactly on its end, and steps of at most 5 cannot jump over a 5-unit cell. Points beyond
	   // +/-500 are skipped.
	   for (gridCell.z = startZ; gridCell.z <= endZ; ) {
	      for (gridCell.y = startY; gridCell.y <= endY; ) {
	         for (gridCell.x = startX; gridCell.x <= endX; ) {
	            int gridIndex_ = gridIndex(gridCell);

	            if (gridIndex_ != -1) {
	               // The contains check stops a cell, and the entity's children, from listing the
	               // entity twice when two samples fall in one cell.
	               SortableList grid = (SortableList)gridCells.get(gridIndex_);

	               if (grid == null) {
	                  SortableList newGrid = new SortableList();
	                  gridCells.put(gridIndex_, newGrid);
	                  newGrid.add(entity);
	                  // The cell list records its own key in cursor.
	                  newGrid.cursor = gridIndex_;

	                  entity.children.add(newGrid);
	               }
	               else if (!grid.contains(entity)) {
	                  grid.add(entity);
	                  grid.cursor = gridIndex_;
	                  entity.children.add(grid);
	               }
	            }

	            // Step forward, landing exactly on the end before leaving the range
	            if (gridCell.x == endX) {
	               // endX + 1 exceeds endX, ending the x loop after the sample taken on the end
	               // itself.
	               gridCell.x=(endX + 1);
	            }
	            else if ((gridCell.x + stepX) > endX) {
	               gridCell.x = endX;
	            }
	            else {
	               gridCell.x+= stepX;
	            }
	         }

	         // Same stepping for y after a full x sweep; x restarts at startX through the for
	         // initializer.
	         if (gridCell.y == endY) {
	            gridCell.y=(endY + 1);
	         }
	         else if ((gridCell.y + stepY) > endY) {
	            gridCell.y = endY;
	         }
	         else {
	            gridCell.y+= stepY;
	         }
	      }

	      // Same stepping for z, closing the walk once the last layer at endZ is done.
	      if (gridCell.z == endZ) {
	         gridCell.z=(endZ + 1);
	      }
	      else if ((gridCell.z + stepZ) > endZ) {
	         gridCell.z = endZ;
	      }
	      else {
	         gridCell.z+= stepZ;
	      }
	   }

	}

	/**
	 * Same arming as triggerEffect, also storing the text that a type 16 command passes to
	 * GameApp.playSoundOnce.
	 */
	public static void setEffectText(String a, int x, int y) {
	   for (int i = 0; i < effects.size(); i++) {
	      Command element = (Command) effects.elementAt(i);
	      if (element.amount == x) {
	         element.flagValue = y;
	         element.timeout = -1;
	         element.targetName = a;
	      }
	   }
	}

	public static void setInputLocked(boolean a) {
		inputLocked = a;
	}

	/**
	 * Stops at the first collider that is hit and whose ray.hitDistance lies strictly between 0
	 * and 1; colliders must hold Mesh objects.
	 */
	public static boolean raycastAny(Ray ray) {
	   boolean didIntersectAnyChild = false;

	   for (int i = 0; i < colliders.size(); i++) {
	      // The distance checked is the one ray holds after intersectsEntity's last triangle test,
	      // not nearestHit.
	      if (intersectsEntity((Mesh)colliders.elementAt(i), ray) && (ray.hitDistance < 1 && ray.hitDistance > 0)) {
	         didIntersectAnyChild = true;
	         break;
	      }
	   }

	   return didIntersectAnyChild;
	}

	/**
	 * Uses shared static scratch vectors and results, so calls must not overlap. The result is
	 * left in nearestHit and hitPoint.
	 */
	public static boolean intersectsEntity(Mesh entity, Ray ray) {
	   // Resetting here discards the previous call's result; it is 300000000 again when nothing is
	   // hit.
	   nearestHit = 300000000;	  
	   hitFound = false;
	   
	   // The box is centred on offset plus position with half-extents maxX, maxY and maxZ; a miss
	   // skips all triangle tests.
	   boxMax.set(entity.offset.x + entity.position.x+ entity.maxX, entity.offset.y + entity.position.y+ entity.maxY, entity.offset.z + entity.position.z+ entity.maxZ);
	   boxMin.set(entity.offset.x + entity.position.x - entity.maxX, entity.offset.y + entity.position.y - entity.maxY, entity.offset.z + entity.position.z - entity.maxZ);

	   if (ray.intersectsSlab(boxMin, boxMax, 0, 300000000)) {
	      // vertices is a flat array of 9 floats per triangle, three corners of x, y and z, so its
	      // length must be a multiple of 9.
	      for (int i = 0; i < entity.vertices.length; i += 9) {

	         triangleA.set(entity.vertices[i + 0], entity.vertices[i + 1], entity.vertices[i + 2]);
	         triangleB.set(entity.vertices[i + 3], entity.vertices[i + 4], entity.vertices[i + 5]);
	         triangleC.set(entity.vertices[i + 6], entity.vertices[i + 7], entity.vertices[i + 8]);

	         // Corners are moved by position only; offset shifts the test box but not the
	         // triangles.
	         triangleA.add(triangleA, entity.position);
	         triangleB.add(triangleB, entity.position);
	         triangleC.add(triangleC, entity.position);

	         if (ray.intersectTriangle(triangleA, triangleB, triangleC, false)
	               && ray.hitDistance < nearestHit) {
	            hitFound = true;
	            nearestHit = ray.hitDistance;
	        	hitPoint.set(ray.hitPoint);
	         }
	      }
	   }

	   return hitFound;
	}

	   /**
	    * Accepts every triangle hit nearer than limit. nearestHit and hitPoint end with the last
	    * accepted hit in vertex order.
	    */
	   public static boolean intersectsEntityWithin(Mesh entity, Ray ray, float limit) {
		   nearestHit = 300000000;	  
		   hitFound = false;
		   
		   boxMax.set(entity.offset.x + entity.position.x+ entity.maxX, entity.offset.y + entity.position.y+ entity.maxY, entity.offset.z + entity.position.z+ entity.maxZ);
		   boxMin.set(entity.offset.x + entity.position.x - entity.maxX, entity.offset.y + entity.position.y - entity.maxY, entity.offset.z + entity.position.z - entity.maxZ);

		   if (ray.intersectsSlab(boxMin, boxMax, 0, 300000000)) {
		      for (int i = 0; i < entity.vertices.length; i += 9) {

		         triangleA.set(entity.vertices[i + 0], entity.vertices[i + 1], entity.vertices[i + 2]);
		         triangleB.set(entity.vertices[i + 3], entity.vertices[i + 4], entity.vertices[i + 5]);
		         triangleC.set(entity.vertices[i + 6], entity.vertices[i + 7], entity.vertices[i + 8]);

		         triangleA.add(triangleA, entity.position);
		         triangleB.add(triangleB, entity.position);
		         triangleC.add(triangleC, entity.position);

		         // limit stays fixed after a hit, unlike nearestHit in intersectsEntity, so a
		         // farther hit later in the array can replace a nearer one.
		         if (ray.intersectTriangle(triangleA, triangleB, triangleC, false)
		               && ray.hitDistance < limit) {
		            hitFound = true;
		            nearestHit = ray.hitDistance;
		        	hitPoint.set(ray.hitPoint);
		         }
		      }
		   }

		   return hitFound;
		}
	   
	/**
	 * Tints every object in layers A, G, D, F, E and B to 0.2 grey at full alpha; layerC, layerH,
	 * layerI, triggers and attachedList keep their colours.
	 */
	public static void darkenLayers() {
        for( int i = 0; i < layerA.size(); i++) {
           Vehicle element = (Vehicle)layerA.items.elementAt(i);
           element.setColor(0.2f, 0.2f, 0.2f, 1);
        }
        for( int i = 0; i < layerG.size(); i++) {
            Vehicle element = (Vehicle)layerG.items.elementAt(i);
            element.setColor(0.2f, 0.2f, 0.2f, 1);
         }
        for( int i = 0; i < layerD.size(); i++) {
            Vehicle element = (Vehicle)layerD.items.elementAt(i);
            element.setColor(0.2f, 0.2f, 0.2f, 1);
         }
        for( int i = 0; i < layerF.size(); i++) {
            Vehicle element = (Vehicle)layerF.items.elementAt(i);
            element.setColor(0.2f, 0.2f, 0.2f, 1);
         }
        for( int i = 0; i < layerE.size(); i++) {
            Vehicle element = (Vehicle)layerE.items.elementAt(i);
            element.setColor(0.2f, 0.2f, 0.2f, 1);
         }
        for( int i = 0; i < layerB.size(); i++) {
           Vehicle element = (Vehicle)layerB.items.elementAt(i);
           element.setColor(0.2f, 0.2f, 0.2f, 1);
		}
	}

	/**
	 * objectsA is searched first, so a name in both lists resolves to its objectsA entry; null
	 * when neither holds it.
	 */
	public static Mesh findEntity(String name) {
	   Mesh c = (Mesh)DataReader.find(objectsA, name);
	   if (c == null) {
	      c = (Mesh)DataReader.find(objectsB, name);
	   }
	   return c;
	}
	/**
	 * Clears the effect, grid, object and page lists and the follow, selection and timing state;
	 * the other layers, update lists, camera position and angles, speed values, speedTimer,
	 * inputLocked and textureCache are kept.
	 */
	public static void reset() {
		bufferA.clear();
		bufferB.clear();
		effects.clear();
		gridCells.clear();
		objectsB.clear();
		objectsA.clear();
		colliders.clear();
		// layerC is null until a World has been constructed, so it is checked before clearing.
		if(layerC!=null)layerC.items.clear();
		aiList.clear();
		extraList.clear();
		pagesList.clear();
		loadedCount = 0;
		target = null;
		activeAnimation = null;
		followingTarget = false;
		pickedMovable = null;
		pickedObject=null;
		lastSelected = null;
		lastHovered = null;
		selectionIndex = 0;
		cutscene = false;
		debugMode = false;
		effectsBlocked = false;
		effectDelay = 2000;
		frameCounter = 0;
		elapsedTime = 0;
		bufferA.clear();
	}

	/**
	 * Like nudgeCameraX, this ignores cutscene and the input lock.
	 */
	public static void addCameraY(float a) {
		cameraPos.y+= a;
	}

	/**
	 * Same as setCameraPosition but applied even during a cutscene or input lock.
	 */
	public static void forceCameraPosition(float a, float b, float c) {
		cameraPos.x=(a);
		cameraPos.y=(b);
		cameraPos.z=(c);
	}

	public static void forceMovementMode(int a) {
		movementMode = a;
	}

	/**
	 * Writes cameraAngles, not targetAngles, and only when neither cutscene nor the input lock is
	 * set.
	 */
	public static void setTargetAngles(Vector32 a) {
		if(!cutscene&&!inputLocked) {
			cameraAngles.set(a);
		}
	}

	/**
	 * Has no layerType 1 case, so every object here reaches onAdd.
	 */
	public static void addToLayerB(Base a) {
		a.syncTransform();
		if (a.meshType != 2) {
			layerB.add(a);
			a.container = layerB;
		} else {
			attachedList.add(a);
			a.container = attachedList;
		}
		a.onAdd();
	}

	/**
	 * Cell lists left empty stay in gridCells.
	 */
	static public void removeFromGrid(Entity a) {
		for (int i = 0; i < a.children.size(); i++)
			{SortableList element = (SortableList)a.children.elementAt(i);
			element.remove(a);}
		a.children.clear();

	}


	public static void setCutscene(boolean a) {
		cutscene = a;
	}

	public static ParticleEmitter findTrigger(String name) {
	   return (ParticleEmitter) DataReader.find(triggers, name);
	}


	/**
	 * Scales the mode-2 path step: at speed 20 the default 0.02 gives 0.4, and the product is
	 * capped at 1.
	 */
	public static void setAimSmoothing(float a) {
		aimSmoothing = a;
	}

	/**
	 * Puts the camera on path from node index on. It moves on node by node up to the last one,
	 * pathLength; a missing path leaves the camera to ease home.
	 */
	public static void setCameraPath(TreeNode path, int index) {
		activeAnimation = path;
		pathIndex = index;
		// refCount - 1 is the last node index: a path with refCount 5 gives pathLength 4, and
		// pathIndex stops at 4.
		pathLength = path == null ? 0 : path.refCount - 1;
	}

	/**
	 * Like setCameraAnglesFrom, this ignores cutscene and the input lock.
	 */
	public static void setAngles(float a, float b, float c) {
		cameraAngles.x=(a);
    	cameraAngles.y=(b);
    	cameraAngles.z=(c);
	}

	public static void setMaxChunk(int a) {
		maxChunk = a;
	}
	
	public static void setCameraAnglesFrom(Vector32 v) {
		cameraAngles.set(v);
	}

	/**
	 * Despite its name this fills layerE; removeFromLayerC is its match.
	 */
	public static void addToLayerC(Base a) {
		a.syncTransform();
		if (a.layerType == 1) {
			layerC.add(a);
			a.container = layerC;
		} else {
			if (a.meshType != 2) {
				layerE.add(a);
				a.container = layerE;
			} else {
				attachedList.add(a);
				a.container = attachedList;
			}
			a.onAdd();
		}
	}

	/**
	 * Removing before inserting keeps an entity that moved or resized out of cells it no longer
	 * touches.
	 */
	public static void updateGridEntries(Entity a) {
		for (int i = 0; i < a.children.size(); i++)
			{SortableList element = (SortableList)a.children.elementAt(i);
			element.remove(a);}
		a.children.clear();

		insertIntoGrid(a);
	}

	/**
	 * Searches lateUpdateList and casts the match to PointSpawner; null when no name matches.
	 */
	public static PointSpawner findSprite(String name) {
   		return (PointSpawner)DataReader.find(lateUpdateList,name);
	}

	public static void setHeightStep(float a) {
		heightStep = a;
	}

	/**
	 * Fills layerD, or attachedList for meshType 2, and removeFromLayerD is its match.
	 */
	public static void addToLayerD(Base a) {
		a.syncTransform();
		if (a.layerType == 1) {
			layerC.add(a);
			a.container = layerC;
		} else {
			if (a.meshType != 2) {
				layerD.add(a);
				a.container = layerD;
			} else {
				attachedList.add(a);
				a.container = attachedList;
			}
			// A flag-1 object is also added to layerI, and container ends as layerI although the
			// object stays in the list chosen above.
			if(a.flag==1) {
				layerI.add(a);
				a.container = layerI;
			}
			a.onAdd();
		}
	}
	
	public static boolean isInputLocked() {
		return inputLocked;
	}
	
	/**
	 * Returns 1 to refCount, the page's node count, and -1 when no label matches.
	 */
	public static int randomPageIndex(String name) {
	   for (int i = 0; i < pagesList.size(); i++) {
	      TreeNode page = (TreeNode) pagesList.elementAt(i);
	      if (page.label.matches(name)) {
	         // Math.random is in [0, 1), so refCount 4 gives int values 0 to 3 and results 1 to 4;
	         // refCount 0 always gives 1.
	         return (int)(Math.random() * (page.refCount)) + 1;
	      }
	   }
	   return -1;
	}

	/**
	 * Does nothing while a setTimeScale change is running, and sets no end time, so the new speed
	 * stays until changed again.
	 */
	public static void setBaseSpeedIfIdle(float a) {
		if(slowEndTime==0) {previousBaseSpeed = baseSpeed;
		baseSpeed = a;}
	}

	public static void addToLayerE(Base a) {
		a.syncTransform();
		if (a.layerType == 1) {
			layerC.add(a);
			a.container = layerC;
		} else {
			if (a.meshType != 2) {
				layerF.add(a);
				a.container = layerF;
			} else {
				attachedList.add(a);
				a.container = attachedList;
			}
			a.onAdd();
		}
	}

	public static float getCameraX() {
		return cameraPos.x;
	}

	/**
	 * Before warm-up ends this returns baseSpeed and ignores delta; afterwards baseSpeed is not
	 * used.
	 */
	public static float computeSpeed(float delta) {
		if (speedTimer < 450) {
			return baseSpeed;
		}
		if (fps <= 12) {
			fps = 12;
		}
		// Example: fps 30 and delta 2 give 60 / 30 * 2 = 4. The clamp above also writes fps, so
		// speed never scales past 5 times.
		return 60f / (fps) * delta;
	}

	public static TreeNode findPageByName(String name) {
	   for (int i = 0; i < pagesList.size(); i++) {
		   TreeNode page = (TreeNode) pagesList.elementAt(i);
	      if (page.label.matches(name)) {
	          return page;
	      }
	   }
	   return null;
	}

	
	/**
	 * layerH has no attached case; onAdd runs before container is set here.
	 */
	public static void addToLayerF(Base a) {
		a.syncTransform();
		if (a.layerType == 1) {
			layerC.add(a);
			a.container = layerC;
		} else {
			layerH.add(a);
			a.onAdd();
			a.container = layerH;
		}
	}

	public static float getCameraY() {
		return cameraPos.y;
	}

	/**
	 * Attached objects need an owner. They are unlinked from it, and the parent is queued
	 * in its own listeners.
	 */
	public static void removeFromLayerA(Base a) {
		// Each removeFromLayer method takes a non-attached object out of the list its addToLayer
		// match fills; objects that went to layerC are not taken out of it.
		if (a.meshType != 2) {
			layerA.remove(a);
		} else {
			attachedList.remove(a);
			a.owner.children.remove(a);
			a.owner.listeners.add(a.owner);
		}
		a.onRemove();
	}

	public static float getCameraZ() {
		return cameraPos.z;
	}

	public static void removeFromLayerB(Base a) {
		if (a.meshType != 2) {
			layerB.remove(a);
		} else {
			attachedList.remove(a);
			a.owner.children.remove(a);
			a.owner.listeners.add(a.owner);
		}
		a.onRemove();
	}

	/**
	 * Matches addToLayerC, so the object leaves layerE.
	 */
	public static void removeFromLayerC(Base a) {
		if (a.meshType != 2) {
			layerE.remove(a);
		} else {
			attachedList.remove(a);
			a.owner.children.remove(a);
			a.owner.listeners.add(a.owner);
		}
		a.onRemove();
	}

	public static boolean isCutscene() {
		return cutscene;
	}

	/**
	 * Returns the live vector, so changes made by the caller move the camera's angles directly.
	 */
	public static Vector32 getCameraAngles() {
		return cameraAngles;
	}

	public static void removeFromLayerD(Base a) {
		if (a.meshType != 2) {
			layerD.remove(a);
		} else {
			attachedList.remove(a);
			a.owner.children.remove(a);
			a.owner.listeners.add(a.owner);
		}
		a.onRemove();
	}

	public static float getCameraAngleX() {
		return cameraAngles.x;
	}

	/**
	 * Matches addToLayerE, so the object leaves layerF.
	 */
	public static void removeFromLayerE(Base a) {
		if (a.meshType != 2) {
			layerF.remove(a);
		} else {
			attachedList.remove(a);
			a.owner.children.remove(a);
			a.owner.listeners.add(a.owner);
		}
		a.onRemove();
	}

	public static float getCameraAngleY() {
		return cameraAngles.y;
	}

	/**
	 * layerH has no attached case, so owner is not touched.
	 */
	public static void removeFromLayerF(Base a) {
		layerH.remove(a);
		a.onRemove();
	}

	public static float getCameraAngleZ() {
		return cameraAngles.z;
	}

	public static int getMovementMode() {
		return movementMode;
	}

	public static BaseTransform getTarget() {
		return target;
	}

	static public float getHeightStep() {
		return heightStep;
	}

	public static int getMaxChunk() {
		return maxChunk;
	}

	public static float getCurrentSpeed() {
		return currentSpeed;
	}

	public static float getBaseSpeed() {
		return baseSpeed;
	}

	/**
	 * Sum of the axis distances between the target and the world point that the negated
	 * cameraOffset marks. Example: target (3, 0, 4) and cameraOffset (-1, 0, 0) give 2 + 0 + 4 =
	 * 6.
	 */
	public static float distanceToTarget() {
		return Math.abs(target.position.x + cameraOffset.x) + Math.abs(target.position.y + cameraOffset.y) + Math.abs(target.position.z + cameraOffset.z);
	}

	/**
	 * Fires onMeshCreated on every call while the camera stays strictly inside a level-1 mesh box,
	 * not only on entry.
	 */
	public void checkInteractions() {
	   for (int i = 0; i < objectsB.size(); i++) {
	      Mesh cell = (Mesh)objectsB.elementAt(i);
	      if(cell.level==1) {
		      // Compares the camera's world point, -cameraPos, with a box centred on position plus
		      // offset; the strict < means a camera exactly on a face does not count.
		      if(Math.abs(-cameraPos.x -(cell.position.x+cell.offset.x))<cell.maxX&&Math.abs(-cameraPos.y -(cell.position.y+cell.offset.y))<cell.maxY&&Math.abs(-cameraPos.z -(cell.position.z+cell.offset.z))<cell.maxZ) {
		    	  renderer.onMeshCreated(cell);
		      }
	      }
	   }
	}

	public void updateCamera() {
		float stepSize;
		// Runs before any movement, so the renderer sees the camera's position from the previous
		// call.
		checkInteractions();
		// Mode 1 eases only the position, with factor 0.005 * currentSpeed (0.1 at speed 20); the
		// factor is not capped here as in mode 2.
		if (movementMode == 1) {
			cameraPos.x=(MathUtil.lerp(cameraPos.x, -target.position.x - targetOffset.x, 0.1f * currentSpeed * 0.05f));
			cameraPos.y=(MathUtil.lerp(cameraPos.y, -target.position.y - targetOffset.y, 0.1f * currentSpeed * 0.05f));
			cameraPos.z=(MathUtil.lerp(cameraPos.z, -target.position.z - targetOffset.z, 0.1f * currentSpeed * 0.05f));
			
		} else if (movementMode == 5) {

			// Mode 5 turns toward the target without moving: first from the full direction from
			// camera to target, then from its horizontal part with z negated.
			if (target != null) {
				tempVec.set(cameraPos);
				tempVec.negate();
				target.position.subtractInto(tempVec, tempVec);
				tempVec.normalize();
				AngleUtil.rotateTowardX(tempVec, cameraAngles);
				tempVec.set(cameraPos);
				tempVec.negate();
				target.position.subtractInto(tempVec, tempVec);
				tempVec.y = 0;
				tempVec.z = -tempVec.z;
				tempVec.normalize();
				AngleUtil.rotateTowardY(tempVec, cameraAngles);
			}
		} else if (movementMode == 2) {

			if(target!=null) {
			aimVec.set(target.position);

			// With a path the camera eases toward the negated current node and moves on to the
			// next one once it is within 0.6; without one it eases toward homePos.
			if (activeAnimation != null) {
				// Move along the animation path, advancing once close to the current node
				stepSize = currentSpeed * aimSmoothing;
				// The cap keeps the lerp factor from going past 1 at high speed or large
				// aimSmoothing.
				if (stepSize > 1) {
					stepSize = 1;
				}
				TreeNode first = activeAnimation.findAtDepth(pathIndex, 0);
				cameraPos.x = MathUtil.lerp(cameraPos.x, -first.position.x, stepSize);
				cameraPos.y = MathUtil.lerp(cameraPos.y, -first.position.y, stepSize);
				cameraPos.z = MathUtil.lerp(cameraPos.z, -first.position.z, stepSize);

				first.position.add(tempVec, cameraPos);
				tempVec.negate();
				// tempVec holds the camera-to-node offset here, so its length is the distance left
				// to the node.
				if (tempVec.length() < 0.6f) {
					if (pathIndex < pathLength) {
						pathIndex++;
					}
				}
				TreeNode next = activeAnimation.findAtDepth(pathIndex + 1, 0);
				if (next != null) {
					aimVec.set(next.position);
				}

				// Both branches below set aimVec, so the value just taken from the next node only
				// survives through the followingTarget branch.
				if (!followingTarget) {
					aimVec.set(target.position);
				} else {

					// past the end findAtDepth gives null: there the target is aimed at
					TreeNode aimNode = activeAnimation.findAtDepth(pathIndex + 1, 0);
					// Past the last node findAtDepth returns null and the target is aimed at.
					if (aimNode != null) {
						aimVec.set(aimNode.position);
					} else {
						aimVec.set(target.position);
					}
				}
			} else {
				// At the default speed 20 the factor is exactly 1, so the camera lands on homePos
				// in a single call.
				stepSize = currentSpeed * 0.05f;
				if (stepSize > 1) {
					stepSize = 1;
				}
				cameraPos.x = MathUtil.lerp(cameraPos.x, homePos.x, stepSize);
				cameraPos.y = MathUtil.lerp(cameraPos.y, homePos.y, stepSize);
				cameraPos.z = MathUtil.lerp(cameraPos.z, homePos.z, stepSize);
					aimVec.set(target.position);
			}

			// Direction from the camera's world point to aimVec, used for the turn about x.
			tempVec.set(cameraPos);
			tempVec.negate();
			aimVec.subtractInto(tempVec, tempVec);
			tempVec.normalize();

			// Equals 0.04 during warm-up, when currentSpeed is baseSpeed; afterwards currentSpeed
			// is baseSpeed * 60 / fps, so at 30 fps it is 0.08.
			stepSize = currentSpeed * 0.01f * (4.0f / baseSpeed);
			if (stepSize > 1) {
				stepSize = 1;
			}
			AngleUtil.rotateTowardXBy(tempVec, cameraAngles, stepSize);

			tempVec.set(cameraPos);
			tempVec.negate();
			aimVec.subtractInto(tempVec, tempVec);
			tempVec.y = 0;
			tempVec.z = -tempVec.z;
			tempVec.normalize();

			// Skip the Y rotation when looking nearly straight up or down
			if (!(Math.abs(Math.abs(cameraAngles.x) - 90) < 10)) {
				// Skipped for 80 < |cameraAngles.x| < 100.
				AngleUtil.rotateTowardYBy(tempVec, cameraAngles, stepSize);
			}

		}
		} else if (movementMode == 6) {
			// Mode 6 eases toward the negation of the point that the path's intersectRay writes
			// into tempVec2, or toward identityVec when there is no path, then turns fully toward
			// the target.
			aimVec.set(identityVec);
			if (activeAnimation != null) {
				aimVec.negate();
				activeAnimation.intersectRay(tempVec2, rayBuffer, aimVec);
				aimVec.set(tempVec2);
				aimVec.negate();
				cameraPos.x=(MathUtil.lerp(cameraPos.x, aimVec.x, currentSpeed * 0.01f));
				cameraPos.y=(MathUtil.lerp(cameraPos.y, aimVec.y, currentSpeed * 0.01f));
				cameraPos.z=(MathUtil.lerp(cameraPos.z, aimVec.z, currentSpeed * 0.01f));
			} else {
				cameraPos.x=(MathUtil.lerp(cameraPos.x, aimVec.x, currentSpeed * 0.01f));
				cameraPos.y=(MathUtil.lerp(cameraPos.y, aimVec.y, currentSpeed * 0.01f));
				cameraPos.z=(MathUtil.lerp(cameraPos.z, aimVec.z, currentSpeed * 0.01f));
			}
			
			// Needs target set; the turn uses the unscaled rotateToward calls.
			aimVec.set(target.position);
			tempVec.set(cameraPos);
			tempVec.negate();
			aimVec.subtractInto(tempVec, tempVec);
			tempVec.normalize();
			AngleUtil.rotateTowardX(tempVec, cameraAngles);
			tempVec.set(cameraPos);
			tempVec.negate();
			aimVec.subtractInto(tempVec, tempVec);
			tempVec.y = 0;
			tempVec.z = -tempVec.z;
			tempVec.normalize();
			AngleUtil.rotateTowardY(tempVec, cameraAngles);
		} else if (movementMode == 7) {

			// Mode 7 turns fully toward the target first and then eases toward identityVec at
			// 0.005 * currentSpeed.
			tempVec.set(cameraPos);
			tempVec.negate();
			target.position.subtractInto(tempVec, tempVec);
			tempVec.normalize();
			AngleUtil.rotateTowardX(tempVec, cameraAngles);
			tempVec.set(cameraPos);
			tempVec.negate();
			target.position.subtractInto(tempVec, tempVec);
			tempVec.y = 0;
			tempVec.z = -tempVec.z;
			tempVec.normalize();
			AngleUtil.rotateTowardY(tempVec, cameraAngles);
			aimVec.set(identityVec);
			cameraPos.x=(MathUtil.lerp(cameraPos.x, aimVec.x, currentSpeed * 0.005f));
			cameraPos.y=(MathUtil.lerp(cameraPos.y, aimVec.y, currentSpeed * 0.005f));
			cameraPos.z=(MathUtil.lerp(cameraPos.z, aimVec.z, currentSpeed * 0.005f));
			
		}
	}

	public void onFrameEnd() {
	}

	/**
	 * Unlike reset this also clears inputLocked, but keeps the lists, picks and camera path.
	 */
	public void resetInput() {
		bufferA.clear();
		bufferB.clear();
		cutscene = false;
		inputLocked = false;
		frameCounter = 0;
		elapsedTime = 0;
	}

	// Builds a symmetric perspective projection matrix
	public void setPerspective(float fov, float aspect, float near, float far, float zoom) {
		// far must differ from near, since deltaZ divides entries 10 and 14.
		float top = (float)Math.tan(0.008726646f*fov)*near;
		float deltaZ=far-near;
		// top - -top is 2 * top, so entry 5 is near / top * zoom and entry 0 is that value divided
		// by aspect.
		projectionMatrix[0]=(2*near/(top - -top)/aspect*zoom);
		projectionMatrix[1]=(0);
		projectionMatrix[2]=(0);
		projectionMatrix[3]=(0);
		projectionMatrix[4]=(0);
		projectionMatrix[5]=(2*near/(top - -top)*zoom);
		projectionMatrix[6]=(0);
		projectionMatrix[7]=(0);
		projectionMatrix[8]=(0);
		projectionMatrix[9]=(0);
		// Entries 10, 11 and 14 map depth between near and far; the -1 at 11 puts -z into w.
		projectionMatrix[10]=(-(far+near)/deltaZ);
		projectionMatrix[11]=(-1);
		projectionMatrix[12]=(0);
		projectionMatrix[13]=(0);
		projectionMatrix[14]=(-2*(far*near)/deltaZ);
		projectionMatrix[15]=(0);
		projectionMatrixObj.setValues(projectionMatrix);
	}

	// Casts the pick ray through the screen point and keeps the nearest hit
	public void beginFrame(int x, int y, float delta) {
		// Screen x and y also go into lastGridB and lastGridC.
		startMillis = System.currentTimeMillis();

		lastGridB = x;
		lastGridC= y;
		lastScreenX = x;
		lastScreenY = y;
		prevScreenX = x;
		prevScreenY = y;

		// Each call starts over, so picks from an earlier touch never carry over.
		nearestDistance=300000000;

		pickedMovable = null;
		pickedObject=null;
		updateViewMatrix(x, y);
		
		 
		for (int i = 0; i < layerA.size(); i++) {
	           Vehicle c = (Vehicle) layerA.get(i);

	         
	         // Layers A, D, G and F are tested for both MobileBody and pickable objects; layerH
	         // below only for pickable ones, and layers B, C, E, I, attachedList and triggers are
	         // never picked.
	         if (c instanceof MobileBody) {
	            if (c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
	               hitObjects.set(c.hitPoint);
	               nearestDistance = pickRay.hitDistance;
	               pickedMovable = (MobileBody) c;
	               pickedMovable.forceB.set(pickedMovable.lastPosition);
	            }
	         }
	         
	         // The strict < means a MobileBody just picked is not also taken as pickedObject when
	         // its second test returns the same distance.
	         if (c.pickable==1&&c.solid&&c.alive&&c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
			    hitObjects.set(c.hitPoint);
			    nearestDistance = pickRay.hitDistance;
				pickedObject = c;
			}
	         
	         }
	      for (int i = 0; i < layerD.size(); i++) {
	           Vehicle c = (Vehicle) layerD.get(i);

	         
	         if (c instanceof MobileBody) {
	            if (c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
	               hitObjects.set(c.hitPoint);
	               nearestDistance = pickRay.hitDistance;
	               pickedMovable = (MobileBody) c;
	               pickedMovable.forceB.set(pickedMovable.lastPosition);
	            }
	         }
	         
	         if (c.pickable==1&&c.solid&&c.alive&&c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
			    hitObjects.set(c.hitPoint);
			    nearestDistance = pickRay.hitDistance;
				pickedObject = c;
			}
	         
		}
	      for (int i = 0; i < layerG.size(); i++) {
	           Vehicle c = (Vehicle) layerG.get(i);

	         
	         if (c instanceof MobileBody) {
	            if (c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
	               hitObjects.set(c.hitPoint);
	               nearestDistance = pickRay.hitDistance;
	               pickedMovable = (MobileBody) c;
	               pickedMovable.forceB.set(pickedMovable.lastPosition);
	            }
	         }
	         
	         if (c.pickable==1&&c.solid&&c.alive&&c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
			    hitObjects.set(c.hitPoint);
			    nearestDistance = pickRay.hitDistance;
				pickedObject = c;
			}
	         
		}
	      for (int i = 0; i < layerF.size(); i++) {
	           Vehicle c = (Vehicle) layerF.get(i);

	         
	         if (c instanceof MobileBody) {
	            if (c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
	               hitObjects.set(c.hitPoint);
	               nearestDistance = pickRay.hitDistance;
	               pickedMovable = (MobileBody) c;
	               pickedMovable.forceB.set(pickedMovable.lastPosition);
	            }
	         }
	         
	         if (c.pickable==1&&c.solid&&c.alive&&c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
			    hitObjects.set(c.hitPoint);
			    nearestDistance = pickRay.hitDistance;
				pickedObject = c;
			}
	         
		}
	    // pickable must be 1 and the object solid and alive before its ray test runs.
	    for (int i = 0; i < layerH.size(); i++) {
	           Vehicle c = (Vehicle) layerH.get(i);
	         
	         if (c.pickable==1&&c.solid&&c.alive&&c.hitsSegment(pickRay, delta) && pickRay.hitDistance < nearestDistance) {
			    hitObjects.set(c.hitPoint);
			    nearestDistance = pickRay.hitDistance;
				pickedObject = c;
			}
	         
		}

	}

	public void updateMouseRay(int x, int y) {
		// Maps pixels to -1..1 and divides by the projection scale. Example: width 800 and x 600
		// give 600 * 2 / 800 - 1 = 0.5, and with entry 0 equal to 2 the direction x is 0.25; y is
		// flipped because screen y grows downward.
		rayDirVec.x = (x * 2.0f / screenWidth - 1.0f) / projectionMatrix[0];
		rayDirVec.y = -(y * 2.0f / screenHeight - 1.0f) / projectionMatrix[5];
		rayDirVec.z = -1.0f;
		
		// Ray origin at the camera, direction in camera space
		pickRay.origin.setZero();
		// The direction is not normalised, so hit distances are in units of its length.
		pickRay.direction.set(rayDirVec);
		
	}

	/**
	 * Copies the values to an array first so the cache can be cleared after every texture is
	 * disposed; entries without a texture are skipped.
	 */
	public void disposeTextures() {
		Object[] values = textureCache.values().toArray();
		for (int i = 0; i < values.length; i++)
			{CachedTexture cached = (CachedTexture)values[i];
			if (cached.texture != null) cached.texture.dispose();}
		textureCache.clear();
	}

	public void updateViewMatrix(int x, int y) {
		// Rebuilds the camera-space ray first, so the world transform below always starts from a
		// fresh origin and direction.
		updateMouseRay(x, y);
		
		// Bring the pick ray from camera space into world space
	   viewMatrix.invertRigidInto(projMatrix);
	   // Uses viewMatrix as last written by applyCameraRotation.
	   projMatrix.transformVector(pickRay.direction, pickRay.direction);
	   projMatrix.transformVector(pickRay.origin, pickRay.origin);
	   
	   // cameraPos is negated, so subtracting it adds the camera's world point to the origin.
	   pickRay.origin.subtractInto(pickRay.origin, cameraPos);
	}

	/**
	 * Casts the pick ray first, so the renderer's hook finds pickedObject and pickedMovable set.
	 */
	public void onTouchDown(int x, int y) {
		// Delta 1.0 is handed to every hitsSegment test of this pick.
		beginFrame(x, y, 1.0f);
		 renderer.onPress(x, y);
	}

	public void onTouchUp(int x, int y) {
		renderer.onTap(x, y);
	}

	public void onTouchDragged(int x, int y) {
		// Dragging moves a body only when the touch-down pick found a MobileBody.
		if (pickedMovable != null) pickObject(x, y);
		renderer.onDrag(x, y);
	}

	// Drags the picked body along the current pick ray
	public void pickObject(int x, int y) {
	    updateMouseRay(x, y);

	    // Rotations are composed in Z, Y, X order from cameraAngles in degrees, unlike the XYZ
	    // call in applyCameraRotation.
	    rotX.setRotationX(cameraAngles.x * MathUtils.degreesToRadians);
	    // The radians come straight from cameraAngles, so viewMatrix need not be current for a
	    // drag.
	    rotY.setRotationY(cameraAngles.y * MathUtils.degreesToRadians);
	    rotZ.setRotationZ(cameraAngles.z * MathUtils.degreesToRadians);
	    rotTotal.setIdentity();
	    rotTotal.multiply(rotTotal,rotZ);
	    rotTotal.multiply(rotTotal,rotY);
	    rotTotal.multiply(rotTotal,rotX);

	    // A new vector is made on every drag event.
	    Vector32 cam = new Vector32(cameraPos.x, cameraPos.y, cameraPos.z);
	    rotTotal.invertRigid();

	    rotTotal.transformVector(pickRay.direction,pickRay.direction);
	    rotTotal.transformVector(pickRay.origin,pickRay.origin);

	    // Both direction and origin are shifted by cam, the negated camera position.
	    pickRay.direction.subtractInto(pickRay.direction, cam);
	    pickRay.origin.subtractInto(pickRay.origin, cam);
	    // worldPosVec is how far the point at the grab distance lies from the body's hit point;
	    // adding it to forceB, the position saved at pick time, gives the position set on the
	    // body.
	    pickRay.pointAlong(pickedMovable.hitDistance).subtractInto(worldPosVec, pickedMovable.hitPoint);

	    pickedMovable.forceB.add(pickedMovable.bounceBase, worldPosVec);
		pickedMovable.setPositionFrom(pickedMovable.bounceBase);
	}

	public void tick() {
	   // Uses elapsedTime from the previous tick, so a timed speed change ends up to one tick
	   // late.
	   if (slowEndTime != 0) {
	      if (elapsedTime - slowStartTime > slowEndTime) {
	         slowEndTime = 0;
	         baseSpeed = previousBaseSpeed;
	      }
	   }
	   // Example: with frameSlots 2 the index runs 0, 1, 0, 1.
	   frameIndex = (frameIndex + 1) % frameSlots;

	   // elapsedTime and lastFrameMillis still hold the two previous tick times here, so the frame
	   // time lags one tick; a zero gap becomes 18 ms to avoid dividing by zero.
	   long deltaMs = elapsedTime - lastFrameMillis;
	   if (deltaMs == 0) {
	      deltaMs = 18;
	   }

	   // Eases fps toward 1000 / deltaMs; a 20 ms gap aims it at 50.
	   fps = MathUtil.lerp(fps, 1000.0f / deltaMs, 0.05f);
	   lastFrameMillis = elapsedTime;
	   pendingTicks = 0;

	      if ((elapsedTime - lastFpsTime) > 1000) {
	         lastCurrentSpeed = currentSpeed;
	         lastFpsTime = elapsedTime;
	      }

	      // elapsedTime is only refreshed after the measurements above, which is why they see the
	      // previous tick.
	      tickStamp = System.currentTimeMillis();
	      elapsedTime = tickStamp - sessionStart;

	      // Whole seconds: gaps under 1000 ms add nothing, 2500 ms adds 2, and anything over 5
	      // seconds adds only 1.
	      int dt = (int)(deltaMs * 0.001f);
	      frameCounter += dt > 5 ? 1 : dt;

	      // At baseSpeed 20, speedTimer is below 450 on the first 23 ticks, so fps scaling starts
	      // on the 24th; reset does not clear speedTimer.
	      if (speedTimer < 450) {
	         // Until speedTimer reaches 450, run at base speed
	         currentSpeed = baseSpeed;
	         targetFps = 20f;
	      } else {
	         if (fps <= 12) {
	            fps = 12;
	         }
	         // Example: fps 30 doubles the speed and gives targetFps 40; the 12 fps floor caps the
	         // factor at 5.
	         currentSpeed = baseSpeed * (60f / fps);
	         targetFps = 60f / fps * 20f;
	      }

	      speedTimer += currentSpeed;
	   }

	public void processEffects() {
	   // effects is set at class load, so this only returns if the field was set to null.
	   if (effects == null) {
	      return;
	   }

	   for (int i = 0; i < effects.size(); i++) {
	      Command element = (Command) effects.elementAt(i);

	      // amount-0 effects count their delay from timeout without recording it here, so an armed
	      // timeout of -1 makes them due as soon as elapsedTime + 1 exceeds the delay.
	      if (element.amount == 0) {
	         if (element.flagValue == 1) {
	            long delay = element.intParam;

	            if (effectsBlocked)
	            {
	               delay = effectDelay;
	            }

	            
	            // Only category 2 commands fire, and raising flagValue past 1 keeps each one from
	            // firing again; any other category stays pending.
	            if ((elapsedTime - element.timeout) > delay) {
	               switch (element.category)
	               {
	                  case 2:
	                     switch (element.type)
	                     {
	                        case 21:
	                           ((Actor) element.target).startMove(element.intParam);
	                           break;
	                           
	                     }
	                     element.flagValue+=1;
	                     break;
	                  
	               }

	            }
	         }
	      } else {
	          // Non-zero amounts take two passes: the first with timeout -1 records the start
	          // time, and a later one fires once intParam milliseconds have passed. An intParam of
	          // 0 skips recording and fires at once.
	          if (element.flagValue == 1) {
	            if (element.timeout == -1&&element.intParam!=0) {
	               element.timeout = elapsedTime;
	            } else if ((elapsedTime - element.timeout) > element.intParam) {
	               // Only category 2 fires; onKeyFrame and the flagValue step happen after any
	               // type, even one without a case.
	               switch (element.category) {
	                  case 2:
	                     switch (element.type)
	                     {
	                        // Types 5 and 9 go through the locked setters, so they change nothing
	                        // during a cutscene or input lock; type 15 does nothing while a timed
	                        // speed change runs.
	                        case 5:
	                           setCameraPosition(-element.position.x, -element.position.y, -element.position.z);
	                           renderer.onShow();
	                           break;
	                        case 6:
	                        	((Vehicle) element.target).setSegmentType(element.groupId);
	                           break;
	                        case 9:
	                           setMovementMode(element.extraParam);
	                           renderer.onPause();
	                           break;
	                        case 15: 
	                        	setBaseSpeedIfIdle(element.extraParam);
	                           break;
	                        case 16:
	                        	 GameApp.playSoundOnce(element.targetName);
	                           break;
	                        case 19:
	                           cameraAngles.set(element.position.x, element.position.y, element.position.z);
	                           break;
	                        case 20:
	                           renderer.setZoom(element.floatParam);
	                           break;
	                        case 21:
	                           ((IndexListener) element.target).handleIndex(element.extraParam);
	                           break;
	                        
	                     }
	                     renderer.onKeyFrame(element.amount);
	                     

	                     element.flagValue+=1;
	                     break;
	                  
	               }

	            }
	         }
	      }

	   }
	}
	public void updateListA() {
	   // size() is read again on each pass, so items added during the loop are stepped in the same
	   // pass.
	   for (int i = 0; i < updateList.size(); i++) {
	      ((Vehicle) updateList.elementAt(i)).step(this);
	   }
	}
	public void updateListB() {
	   for (int i = 0; i < updateListB.size(); i++) {
	      ((Base) updateListB.elementAt(i)).lateUpdate(this);
	   }
	}
	public void updateListC() {
	   for (int i = 0; i < updateListC.size(); i++) {
	      ((Vehicle) updateListC.elementAt(i)).update(this); 
	   }
	}
	public void updateListD() {
	   for (int i = 0; i < updateListD.size(); i++) {
	      ((Vehicle) updateListD.elementAt(i)).update2(this);
	   }
	}
}
