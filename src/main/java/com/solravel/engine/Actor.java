/*
 * Actor is a body that follows a path and also runs short-lived overlay sprites. Each constructor
 * and restart adds it once to World.updateListC. update() shows, places or parks the emote, alert,
 * surprise, exclamation, punch and stun sprites by comparing World.elapsedTime with start or end
 * times, then sends timed move and wander offsets through onPathPoint. step() keeps an attached
 * entity at a model vertex, walks the TreeNode path chosen by playAnimation or playAnimationAt,
 * and starts a pending animation once a stop is reached. The surprise and exclamation flags and
 * start times, and the emote and alert end times, are static, so every Actor shares them.
 */
package com.solravel.engine;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.grumpygranny.Firework;

public class Actor extends MobileBody {
  /**
   * triggerSurprise sets this, and every Actor sees it; the first actor whose surprise runs past
   * 6000 clears it for all.
   */
  private static boolean surpriseQueued = false;
  private static boolean exclaQueued = false;

  private static long exclaStartTime;
  private static long surpriseStartTime;
  /**
   * startEmote or startAlert on any actor moves this shared deadline for every actor whose emote
   * or alert is active.
   */
  private static long emoteEndTime;
  private static long alertEndTime;

  public static void triggerSurprise() {
    surpriseQueued = true;
    surpriseStartTime = World.elapsedTime;
  }

  protected Vehicle punchSprite = null;
  protected boolean punchActive = false;
  private boolean punchShowing = false;
  private long punchStartTime;
  protected Vector32 punchStart = new Vector32();
  protected Vector32 punchEnd = new Vector32();

  public Actor(int type) {
    super(type);

    // The contains check keeps the actor from being registered twice in the update list.
    if (!World.updateListC.contains(this))
      World.updateListC.add(this);
  }

  public Actor(Vector32 position, MobileBody owner, int type) {
    super(position, owner, type);

    if (!World.updateListC.contains(this))
      World.updateListC.add(this);
  }

  /**
   * Adds the child to a layer chosen by its blend settings: blendEnabled 1 with blendMode 2 or 3
   * goes to layer E, blendEnabled 1 with any other mode goes to layer D, and anything else goes
   * through addObject. Example: blendEnabled 1 and blendMode 4 lands in layer D.
   */
  public Actor spawnChild3(Vector32 spawnPosition, int type) {
    Actor spawned = new Actor(spawnPosition, this, type);

    if (spawned.blendEnabled == 1) {
      if (spawned.blendMode == 2 || spawned.blendMode == 3) {
        World.addToLayerE(spawned);
      } else
        World.addToLayerD(spawned);
    } else
      World.addObject(spawned);

    return spawned;
  }

  @Override
  public MobileBody spawnChild2(Vector32 spawnPosition, int type) {
    return spawnChild3(spawnPosition, type);
  }

  /**
   * Expects punchSprite to be set, which prepareNextPath does only when a "punchlogo" component
   * exists; update then shows the sprite for 2000 from now.
   */
  public void startPunch(Vector32 point) {
    punchActive = true;
    punchStartTime = World.elapsedTime;
    punchStart.set(point);

    punchSprite.position.set(punchStart);
  }

  @Override
  public void onHitBy(MobileBody entity, Mesh part, Vector32 position) {
  }

  private Ray spawnProbe = new Ray();

  @Override
  public void prepareNextPath() {
    super.prepareNextPath();

    // Each overlay sprite is spawned from a named component and parked hidden at x = 3.0E8 until
    // update shows it; when a component is not found, that sprite field is left as it was.
    Vehicle surprised = World.findComponent("surprised");

    if (surprised != null) {
      surpriseSprite = surprised.spawn(position, 2);

      surpriseSprite.position.x = 3.0E8F;
      surpriseSprite.visible = false;
    }

    Vehicle punchtile = World.findComponent("punchlogo");

    if (punchtile != null) {
      punchSprite = punchtile.spawn(position, 2);

      punchSprite.position.x = 3.0E8F;
      punchSprite.visible = false;
    }

    Vehicle excla = World.findComponent("excla");

    if (excla != null) {
      exclaSprite = excla.spawn(position, 2);

      exclaSprite.position.x = 3.0E8F;
      exclaSprite.visible = false;
    }

    visibleFlag = true;
    epsilon = 0.02f;
  }

  protected int depth;
  protected Entity attachedEntity;
  int lane;
  int index;
  private String pendingName;
  private boolean pendingLoop;

  protected int frame = -1;

  @Override
  public void onIndexChanged(int index) {

  }

  private int queuedFrame = -1;

  /**
   * Setting frame to -1 makes the next step see a frame change even if pathPos has not moved.
   */
  public void queueFrame(int index) {
    queuedFrame = index;
    frame = -1; // force it to re-trigger
  }

  @Override
  public void update(World world) {
    super.update(world);

    // autoStep starts true, so onRelease runs on every update unless it is switched off.
    if (autoStep)
      onRelease();

    // end a timed hold
    if (isHighlighted() && holdActive) {
      // Example: holdFor(300) at 1000 clears the highlight on the first update after 1300.
      if ((World.elapsedTime - holdStartTime) > holdDuration) {
        setHighlighted(false);
        holdActive = false;
      }
    }

    // Emote takes priority over alert, and surprise and exclamation run only while neither is
    // active. A negative difference means the end time is still ahead: startEmote(1500) at 10000
    // shows the bubble through 11499 and hides it at 11500.
    if (emoteActive) {
      if ((World.elapsedTime - emoteEndTime) < 0) {
        emoteSprite.visible = true;
        emoteSprite.position.set(position);
        emoteSprite.position.add(emoteSprite.position, bubbleOffset);
      } else {
        emoteSprite.visible = false;
        // Parking at x = 3.0E8 moves the sprite far away as well as hiding it; every overlay here
        // ends this way.
        emoteSprite.position.x = 3.0E8F;
        emoteActive = false;
      }
    } else if (alertActive) {
      if ((World.elapsedTime - alertEndTime) < 0) {
        alertSprite.visible = true;
        alertSprite.position.set(position);
        alertSprite.position.add(alertSprite.position, alertOffset);
      } else {
        alertSprite.visible = false;
        alertSprite.position.x = 3.0E8F;
        alertActive = false;
      }
    } else {
      // A queued surprise is copied into this actor's own surpriseActive, so the actor finishes
      // its 6000 run even if another actor clears the shared flag first.
      if (surpriseQueued || surpriseActive) {
        surpriseActive = true;
        if ((World.elapsedTime - surpriseStartTime) < 6000) {
          surpriseSprite.visible = true;
          surpriseSprite.position.set(position);
          surpriseSprite.position.add(surpriseSprite.position, surpriseOffset);
        } else {
          surpriseSprite.visible = false;
          surpriseSprite.position.x = 3.0E8F;
          surpriseQueued = false;
          surpriseActive = false;
        }
      }

      if (exclaQueued || exclaActive) {
        exclaActive = true;
        if ((World.elapsedTime - exclaStartTime) < 2000) {
          exclaSprite.visible = true;
          exclaSprite.position.set(position);
          exclaSprite.position.add(exclaSprite.position, exclaOffset);
        } else {
          exclaSprite.visible = false;
          exclaSprite.position.x = 3.0E8F;
          exclaQueued = false;
          exclaActive = false;
        }
      }
    }

    // punchEnd is added to punchStart as an offset, not used as a destination; the sprite stays at
    // that sum for 2000 after startPunch.
    if (punchActive || punchShowing) {
      punchShowing = true;
      if ((World.elapsedTime - punchStartTime) < 2000) {
        punchSprite.visible = true;
        punchSprite.position.set(punchStart);
        punchSprite.position.add(punchSprite.position, punchEnd);
      } else {
        punchSprite.visible = false;
        punchSprite.position.x = 3.0E8F;
        punchActive = false;
        punchShowing = false;
      }
    }

    // blink the stun sprite: shown for stunDuration, hidden for stunRecovery
    if (stunActive) {
      // With the defaults 2000 and 2000, the sprite is shown for elapsed 0 to 1999 and parked for
      // 2000 to 3999; at 4000 stunStartTime resets and the cycle repeats.
      if ((World.elapsedTime - stunStartTime) < stunDuration) {
        stunSprite.visible = true;
        stunSprite.position.set(position);

        // The offset is turned by the actor's rotation, so the stun sprite keeps its place
        // relative to the body as it turns.
        tmpA.set(stunOffset);

        // Rotation is held in degrees. The axes are passed as x, z, -y.
        rotator.setRotationZXY(rotation.x * MathUtils.degreesToRadians, rotation.z * MathUtils.degreesToRadians,
            -rotation.y * MathUtils.degreesToRadians);

        rotator.transformVector(tmpA, tmpA);

        stunSprite.position.add(stunSprite.position, tmpA);
      } else if ((World.elapsedTime - stunStartTime) < stunRecovery + stunDuration) {
        stunSprite.visible = false;
        stunSprite.position.x = 3.0E8F;
      } else
        stunStartTime = World.elapsedTime;
    }

    if (moveActive) {
      // While the move lasts the target is sent on every update; when it ends, the wander deltas
      // saved by startMove are sent once to restore them.
      if (World.elapsedTime - moveStartTime < moveDuration) {
        onPathPoint(moveSlot, moveTargetX, moveTargetY);
      } else {
        moveActive = false;
        onPathPoint(moveSlot, moveStartX, moveStartY);
      }
    }

    // Wander pauses while a move runs. wanderState makes each phase call onPathPoint only once, on
    // entry: with periods 1000 and 500, it targets base plus delta for 0 to 999, the base for 1000
    // to 1499, and then restarts.
    if (wanderEnabled && !moveActive) {
      if (!randomPhase) {
        if ((World.elapsedTime - wanderStartTime) < wanderPeriodA) {
          if (wanderState != 1) {
            wanderState = 1;
            onPathPoint(0, wanderBaseX + wanderDX, wanderBaseY + wanderDY);
          }
        } else if ((World.elapsedTime - wanderStartTime) < wanderPeriodA + wanderPeriodB) {
          if (wanderState != 2) {
            wanderState = 2;
            onPathPoint(0, wanderBaseX + 0, wanderBaseY + 0);
          }
        } else
          wanderStartTime = World.elapsedTime;
      } else {
        if ((World.elapsedTime - wanderStartTime) < wanderPeriodA) {
          if (wanderState != 1) {
            // Each entry to a phase redraws its random offset as a random fraction of the period
            // plus the fixed offset; for example, period 1000 and offset 200 give 200 to 1199.
            phaseOffsetA = ((long) (Math.random() * wanderPeriodA)) + wanderOffsetA;

            wanderState = 1;
            onPathPoint(0, wanderBaseX + wanderDX, wanderBaseY + wanderDY);
          }
        } else if ((World.elapsedTime - wanderStartTime) < wanderPeriodA + wanderPeriodB) {
          if (wanderState != 2) {
            phaseOffsetB = ((long) (Math.random() * wanderPeriodB)) + wanderOffsetB;
            wanderState = 2;

            onPathPoint(0, wanderDX + 0, wanderDY + 0);
          }
        } else
          wanderStartTime = World.elapsedTime;
      }
    }
  }

  protected Vector32 offset3 = new Vector32();

  /**
   * Places target at a model vertex: vertex (lane, index) plus offset3, turned by the actor's
   * rotation (degrees converted to radians), then moved by position. step repeats this on every
   * step while attached and also copies the rotation.
   */
  public void attach(Entity target, int lane, int index) {
    attachedEntity = target;

    this.lane = lane;
    this.index = index;

    attached = true;

    tmpA.set(model.getVertex(lane, index, this));
    tmpA.add(tmpA, offset3);

    rotator.setRotationZXY(rotation.x * MathUtils.degreesToRadians, rotation.z * MathUtils.degreesToRadians,
        -rotation.y * MathUtils.degreesToRadians);

    rotator.transformVector(tmpA, tmpA);

    tmpA.add(tmpA, position);

    target.position.set(tmpA);
  }

  /**
   * Acts only while attached: the entity gets paused3 and onPause before the link is dropped.
   */
  public void detach() {
    if (attached) {
      // While attached, attachedEntity must be a Firework, or this cast throws ClassCastException.
      Firework firework = (Firework) attachedEntity;
      firework.paused3 = true;

      attached = false;
      attachedEntity.onPause();

      attachedEntity = null;
    }
  }

  protected boolean attached = false;

  protected float speed3 = 0;

  public float getSpeed() {
    return speed3;
  }

  protected MobileBody parentEntity = null;

  @Override
  public void restart() {
    // After the parent reset, this clears speed, the wander deltas and the parent link, then
    // registers the actor in the update list if it is not already there.
    super.restart();

    speed3 = 0;

    wanderDX = 0;
    wanderDY = 0;

    parentEntity = null;

    if (!World.updateListC.contains(this))
      World.updateListC.add(this);
  }

  /**
   * Marks the route finished and drops the path.
   */
  public void clearRoute() {
    finished = true;
    path = null;
  }

  public float wanderDX = 0;
  public float wanderDY = 0;

  protected float moveStartX = 0;
  protected float moveStartY = 0;
  private boolean moveActive = false;
  private long moveStartTime = 0;
  private long moveDuration = 0;
  public int moveSlot = 0;
  public float moveTargetX = 0;
  public float moveTargetY = 0;

  protected float auxX1 = 0;
  protected float auxY1 = 0;
  protected float auxX2 = 0;
  protected float auxY2 = 0;
  protected float auxX3 = 0;
  protected float auxY3 = 0;

  /**
   * Saves the current wander deltas as the point to return to when the move ends; update sends
   * moveTargetX and moveTargetY until duration has passed.
   */
  public void startMove(long duration) {
    moveActive = true;
    moveDuration = duration;
    moveStartTime = World.elapsedTime;

    moveStartX = wanderDX;
    moveStartY = wanderDY;
  }

  public boolean isMoving() {
    return moveActive;
  }

  protected float wanderBaseX = 0;
  protected float wanderBaseY = 0;
  private boolean wanderEnabled = false;
  private long wanderPeriodA = 0;
  private long wanderPeriodB = 0;
  private int wanderState = 0;
  private long wanderStartTime = 0;

  /**
   * The wander cycle restarts from now in state 0, so the first update sends the first phase
   * target.
   */
  public void setWander(boolean enable, long durationA, long durationB, long offsetA,
      long offsetB, float baseX, float baseY, boolean randomize) {

    wanderEnabled = enable;
    wanderPeriodA = durationA;
    wanderPeriodB = durationB;

    wanderOffsetA = offsetA;
    wanderOffsetB = offsetB;

    wanderBaseX = baseX;
    wanderBaseY = baseY;

    randomPhase = randomize;

    wanderStartTime = World.elapsedTime;
    wanderState = 0;

    if (randomize) {
      phaseOffsetA = ((long) (Math.random() * wanderPeriodA)) + wanderOffsetA;
      phaseOffsetB = ((long) (Math.random() * wanderPeriodB)) + wanderOffsetB;
    }
  }

  private boolean randomPhase = false;
  private long phaseOffsetA = 0;
  private long phaseOffsetB = 0;

  private long wanderOffsetA = 0;
  private long wanderOffsetB = 0;

  /**
   * Chooses a path and a start point. With useIndex, the path is the tree that holds the requested
   * page. The start is the page itself when smartRoute is set and a ray toward it hits nothing;
   * otherwise it is the node nearest position. pathStep is +1 when isAncestorOf(best, page) holds
   * and -1 otherwise, and stopIndex is the page's depth. Without useIndex, the named page's tree
   * is walked forward from its nearest node with stopIndex -1. Resetting the pending fields
   * cancels any delayed animation.
   */
  public void playAnimation(int fileIndex, boolean useIndex, String sheetName,
      boolean smartRoute, boolean hasStop) {

    routeMode = smartRoute;
    finished = false;

    stopAtEnd = hasStop;

    pendingDelay = -1;
    pendingStartTime = -1;

    reachedStop = false;
    atPathStart = true;

    if (useIndex) {
      TreeNode page = World.playAnimation(fileIndex, sheetName);
      TreeNode root = page.getRoot();
      TreeNode best = null;

      if (smartRoute) {
        page.position.subtractInto(tmpA, position);

        spawnProbe.origin.set(position);
        spawnProbe.direction.set(tmpA);

        // start on the page itself when it can be reached directly
        if (!World.raycastAny(spawnProbe))
          best = page;

        if (best == null)
          best = root.findNearest(position);
      } else
        best = root.findNearest(position);

      // A queued frame belongs to the old path, so it is dropped when the path changes.
      if (path != root)
        queuedFrame = -1;

      path = root;

      pathPos = best.getDepth();

      if (best.isAncestorOf(best, page))
        pathStep = 1;
      else
        pathStep = -1;

      stopIndex = page.getDepth();
    } else {
      TreeNode data = World.findPageByName(sheetName);
      TreeNode bestBackup = data.findNearest(position);

      if (path != data)
        queuedFrame = -1;

      path = data;
      pathPos = bestBackup.getDepth();
      pathStep = 1;
      stopIndex = -1;
    }
  }

  /**
   * Works like playAnimation but records stopPos as targetPos and clears atPathStart, so step can
   * set reachedStop once the stop depth is reached and a ray to stopPos is clear.
   */
  public void playAnimationAt(int fileIndex, boolean useIndex, String sheetName,
      boolean smartRoute, boolean hasStop, Vector32 stopPos) {

    routeMode = smartRoute;
    finished = false;

    targetPos = stopPos;
    stopAtEnd = false;
    stopOnArrival = hasStop;

    pendingDelay = -1;
    pendingStartTime = -1;

    reachedStop = false;
    atPathStart = false;

    if (useIndex) {
      TreeNode page = World.playAnimation(fileIndex, sheetName);
      TreeNode root = page.getRoot();
      TreeNode best = null;

      if (smartRoute) {
        page.position.subtractInto(tmpA, position);

        spawnProbe.origin.set(position);
        spawnProbe.direction.set(tmpA);

        if (!World.raycastAny(spawnProbe))
          best = page;

        if (best == null)
          best = root.findNearest(position);
      } else
        best = root.findNearest(position);

      if (path != root)
        queuedFrame = -1;

      path = root;
      pathPos = best.getDepth();

      if (best.isAncestorOf(best, page))
        pathStep = 1;
      else
        pathStep = -1;

      stopIndex = page.getDepth();
    } else {
      TreeNode data = World.findPageByName(sheetName);
      TreeNode bestBackup = data.findNearest(position);

      path = data;
      pathPos = bestBackup.getDepth();
      pathStep = 1;
      stopIndex = -1;
    }
  }

  /**
   * Walks the named page forward with no stop.
   */
  public void playOnce(String sheetName) {
    playAnimation(-1, false, sheetName, false, false);
  }

  public void playNamed(String sheetName) {
    // Picks a random page of the sheet and sets stopAtEnd.
    playAnimation(World.randomPageIndex(sheetName), true, sheetName, false, true);
  }

  private long pendingStartTime = -1;
  private long pendingDelay = -1;

  Ray moveProbe = new Ray();
  protected boolean autoStep = true;

  private int pendingArg;
  private boolean pendingMirror;

  /**
   * Stores an animation to start later. frame is the delay, in World.elapsedTime units, counted
   * from when reachedStop becomes true; it is not a frame number.
   */
  public void setPendingAnimation(int frame, int file, boolean useIndex,
      String sheetName, boolean smartRoute) {

    pendingDelay = frame;
    pendingStartTime = -1;

    pendingArg = file;
    pendingLoop = useIndex;
    pendingName = sheetName;
    pendingMirror = smartRoute;
  }

  @Override
  public void step(World world) {
    super.step(world);

    // keep the attached entity at the attach point, turned with this actor
    if (attached) {
      tmpA.set(model.getVertex(lane, index, this));
      tmpA.add(tmpA, offset3);

      rotator.setRotationZXY(rotation.x * MathUtils.degreesToRadians, rotation.z * MathUtils.degreesToRadians,
          -rotation.y * MathUtils.degreesToRadians);

      rotator.transformVector(tmpA, tmpA);

      tmpA.add(tmpA, position);

      attachedEntity.position.set(tmpA);
      attachedEntity.rotation.set(rotation);
    }

    // This block runs before the route block and also brings frame up to pathPos. onIndexChanged
    // is called with the frame being left when that frame equals queuedFrame; it does nothing in
    // this class.
    if (queuedFrame != -1) {
      if (frame != pathPos) {
        if (frame == queuedFrame)
          onIndexChanged(frame);

        frame = pathPos;
      }
    }

    // start the pending animation once the delay after reaching the stop has passed
    if (pendingStartTime != -1) {
      // Example: with delay 500 and the stop reached at 2000, the animation starts at the first
      // step after 2500. playAnimation resets both pending fields to -1, so it fires only once.
      if ((World.elapsedTime - pendingStartTime) > pendingDelay) {
        playAnimation(pendingArg, pendingLoop, pendingName,
            pendingMirror, stopAtEnd);

        finished = false;
      }
    } else if (reachedStop && pendingStartTime == -1) {
      if (pendingDelay != -1)
        pendingStartTime = World.elapsedTime;
    }

    // advance along the path only while the next point can be reached
    if (routeMode) {
      // An advance leaves frame behind pathPos, so the next step tries the following point. A
      // blocked ray leaves them equal, and the walk waits until one of them changes.
      if (frame != pathPos) {
        frame = pathPos;

        // At the stop depth the actor is done once a ray to targetPos is clear; playAnimation sets
        // atPathStart true, which sends it to the else branch instead.
        if (stopIndex == pathPos && !atPathStart) {
          targetPos.subtractInto(tmpA, position);

          moveProbe.origin.set(position);
          moveProbe.direction.set(tmpA);

          if (!World.raycastAny(moveProbe))
            reachedStop = true;
        } else {
          // Looks up the neighbour in pathStep's direction; a null result leaves pathPos
          // unchanged.
          TreeNode nextPath = path.findAtDepth(pathPos + pathStep, 1);

          if (nextPath != null) {
            nextPath.position.subtractInto(tmpA, position);

            moveProbe.origin.set(position);
            moveProbe.direction.set(tmpA);

            if (!World.raycastAny(moveProbe))
              pathPos += pathStep;
          }
        }
      }
    }
  }

  protected Vehicle emoteSprite = null;
  private boolean emoteActive = false;

  protected Vector32 bubbleOffset = new Vector32();
  protected Vehicle alertSprite = null;
  private boolean alertActive = false;

  protected Vector32 alertOffset = new Vector32();

  protected Vehicle surpriseSprite = null;
  private boolean surpriseActive = false;
  protected Vector32 surpriseOffset = new Vector32();

  protected Vehicle exclaSprite = null;
  private boolean exclaActive = false;
  protected Vector32 exclaOffset = new Vector32();

  protected Vehicle stunSprite = null;
  private boolean stunActive = false;
  private long stunStartTime;
  /**
   * Default blink is 2000 shown and 2000 hidden; setStun replaces both values.
   */
  private long stunDuration = 2000;
  private long stunRecovery = 2000;

  protected Vector32 stunOffset = new Vector32();

  public void startEmote(long duration) {
    emoteActive = true;
    emoteEndTime = World.elapsedTime + duration;
  }

  public void startAlert(long duration) {
    alertActive = true;
    alertEndTime = World.elapsedTime + duration;
  }

  /**
   * Does nothing when stunSprite is null. Disabling parks the sprite, and in either case the blink
   * cycle restarts from now.
   */
  public void setStun(boolean enabled, long duration, long recovery) {
    if (stunSprite != null) {
      stunDuration = duration;
      stunRecovery = recovery;

      if (!enabled)
        stunSprite.position.x = 3.0E8F;

      stunActive = enabled;
      stunStartTime = World.elapsedTime;
    }
  }

  private long holdStartTime = 0;
  private long holdDuration = 0;
  private boolean holdActive = false;

  /**
   * Highlights the actor until update sees that holdDuration has passed.
   */
  public void holdFor(long duration) {
    holdDuration = duration;
    holdStartTime = World.elapsedTime;
    holdActive = true;

    setHighlighted(true);
  }

  public void holdForBlocking(long duration) {
    holdDuration = duration;
    holdStartTime = World.elapsedTime;
    holdActive = true;

    setSelected(true);
  }

  private boolean routeMode = false;
}
