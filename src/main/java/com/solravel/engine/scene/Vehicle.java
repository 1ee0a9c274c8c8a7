/*
 * Holds a scene object that is read from a level stream or cloned from another, and that each tick
 * moves along a path of waypoints and plays keyframe animation tracks on its mesh. readFrom or the
 * cloning constructor fills the settings and queues animation name patterns. resolveAnimations
 * then sorts the matching model parts into a forward and a backward track. startLoop,
 * setSegmentType and resetPhase pick which track step plays and which frame group it uses. step
 * turns accumulated frame time into a track time with helpers that also store cycleLength and
 * matchCount for later calls, and ticking depends on membership in World.updateList. Ray tests
 * against a box built from the half extents record the hit distance for callers.
 */
package com.solravel.engine.scene;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.MathUtil;
import com.solravel.engine.Sample;
import com.solravel.engine.DataReader;
import com.solravel.engine.SortableList;
import com.solravel.engine.Command;
import com.solravel.engine.TreeNode;
import com.solravel.engine.World;
import com.solravel.engine.ModelPart;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.render.GameApp;

import java.util.Vector;

// Scene object that can follow a path and play keyframe animations
public class Vehicle extends Base {
  /**
   * Wall-clock time in milliseconds when the current wait began; step compares the time since then
   * against waitLimit.
   */
  public long lastTimeMs;
  /**
   * Value returned by normalizing stepDir towards the current waypoint; a waypoint's heightFactor
   * is scaled by it.
   */
  public float lengthRatio;
  public int drawMode = 1;
  /**
   * Which track step plays: 1 is set by startLoop, 2 by setSegmentType and 3 by resetPhase.
   */
  public int phase = 1;
  /**
   * Frame group that the timing helpers filter on; frames of other groups add no time and are
   * never picked.
   */
  public int segmentType = 0;
  /**
   * Summed duration of the current group's frames. frameOffset, frameIndexAt, startLoop,
   * setSegmentType, resetPhase and prepareNextPath rewrite it, and nextFrameIndex reads it without
   * recomputing it.
   */
  public long cycleLength = 0;
  /**
   * First and last list index of the current group. With no matching frame firstIndexOfGroup gives
   * the list size and lastIndexOfGroup gives 0.
   */
  public int firstIndex = 0;
  public int lastIndex = 0;
  /**
   * Number of frames in the current group, written by every groupDuration call.
   */
  public int matchCount = 0;
  public int spawnMode = 1;
  /**
   * Animation parts with slot 10 go here and parts with slot 11 go to backwardSegments; both are
   * sorted once resolveAnimations has drained its patterns.
   */
  public SortableList forwardSegments = new SortableList();
  public SortableList backwardSegments = new SortableList();
  /**
   * Regular expressions, matched with String.matches against animation part names;
   * resolveAnimations empties this list.
   */
  public Vector pendingSpecs = new Vector();
  /**
   * Time into the current frame, which step divides by the frame's duration to get a blend
   * fraction.
   */
  protected float progress = 0f;
  /**
   * Subtracted from walked to give elapsed animation time; step, startLoop, setSegmentType and
   * resetPhase set it to 0.
   */
  protected float baseProgress = 0f;
  /**
   * Frame time accumulated by step while not finished; it grows while forward is true and shrinks
   * otherwise.
   */
  protected float walked = 0f;
  /**
   * Frames and fraction of the last blend. toSegment.speed also scales the path step, and a
   * non-null fromSegment changes the first lap of phase 2.
   */
  public ModelPart fromSegment = null;
  public ModelPart toSegment = null;
  public float blendAmount = 0f;
  /**
   * Frame index step used this tick and the one before; indexChanged is set when they differ and
   * cleared at the start of every ticked step.
   */
  protected int segIndex = 0;
  public int prevSegIndex = 0;
  public boolean indexChanged = false;
  /**
   * True until phase 2 has handled its first frame; it then restarts time at firstIndex.
   */
  public boolean firstLap = true;
  /**
   * While set, walked stops advancing and the animation switch in step is skipped.
   */
  public boolean finished = false;
  public SortableList events = new SortableList();
  public String label = "";
  /**
   * Waypoints are looked up with findAtDepth(i, 1) for i from 1 to path.refCount.
   */
  public TreeNode path = null;
  /**
   * Path that reset copies back into path; prepareNextPath fills it.
   */
  public TreeNode nextPath = null;
  /**
   * Unit direction from the position to the current waypoint, rebuilt every moving tick.
   */
  public Vector32 stepDir = new Vector32();
  /**
   * Index of the waypoint being approached, starting at 1; pathStep is +1 or -1 and is added on
   * arrival.
   */
  public int pathPos = 1;
  public int pathStep = 1;
  /**
   * Waypoint index at which path following hands over to targetPos; -1 means none, which also lets
   * a non-bouncing path jump back to its start.
   */
  public int stopIndex = -1;
  public boolean reachedStop = false;
  public Vector32 targetPos = new Vector32();
  /**
   * After the stop waypoint, step moves towards targetPos only while this is false, and sets it to
   * true on arrival.
   */
  public boolean atPathStart = true;
  /**
   * stopAtEnd sets finished when the stop waypoint is reached; stopOnArrival sets it when
   * targetPos is reached.
   */
  public boolean stopAtEnd = false;
  public boolean stopOnArrival = false;
  /**
   * Wait state for path movement: waitLimit is in milliseconds, and waitTicks drops by one per
   * waypoint reached.
   */
  boolean waiting = false;
  int waitTicks = 0;
  int waitLimit = 0;
  /**
   * Direction walked moves in; ping-pong frames flip it to play time backwards.
   */
  boolean forward = true;
  /**
   * Frame being blended towards; phase 2 reuses it from an earlier tick when the index is past
   * lastIndex.
   */
  public ModelPart nextFrame = null;
  public boolean locked = false;
  public Vector32 offsetVec = new Vector32();
  public float offsetScale = 0f;
  public Vector32 alignVec = new Vector32();
  public Vector32 rotVec = new Vector32();
  public float minDist = 0f;
  public float maxDist = 0f;
  public Vector32 bounds = new Vector32();
  public int sequence = 0;
  public float speedMin = 0f;
  public float speedScale = 1.0f;
  public int kind = 0;
  public int rank = 0;
  /**
   * Closest world-space vertex found by findNearestVertex.
   */
  public Vector32 nearest = new Vector32();
  /**
   * Scratch vector shared by the path movement and the collision tests, so its value does not last
   * from one call to the next.
   */
  public Vector32 tempVec = new Vector32();
  public Vector32 transformedExtent = new Vector32();
  /**
   * Current waypoint position, with y replaced when the waypoint has a heightFactor.
   */
  public Vector32 waypoint = new Vector32();
  /**
   * Set once any pattern was processed, and hasFrameData once a matched part carries normal data.
   */
  public boolean hasAnimations = false;
  public boolean hasFrameData = false;
  /**
   * Animation parts with slot 1 and slot 2; a later match with the same slot replaces an earlier
   * one.
   */
  public ModelPart startSeg = null;
  public boolean highlighted = false;
  public ModelPart endSeg = null;
  public boolean selected = false;
  public boolean paused = false;
  /**
   * Stays -1 for objects read from a stream; spawned copies get their index, which is also
   * appended to their name.
   */
  public int cloneIndex = -1;
  protected boolean disabled = false;
  /**
   * Extra distance allowed when checking arrival at targetPos.
   */
  public float arrivalMargin = 0f;
  public float weight = 0f;
  /**
   * Set to the object's position on each successful ray test.
   */
  public Vector32 hitPoint = new Vector32();
  /**
   * Starts far beyond any hit. A successful collision test sets it to the ray's entry distance.
   */
  public float hitDistance = 300000000f;
  /**
   * Corners of the world-space collision box built by the last ray test.
   */
  protected Vector32 boxMax = new Vector32();
  protected Vector32 boxMin = new Vector32();
  /**
   * Frame updates reach the mesh only while this equals World.frameIndex.
   */
  protected int mode = 0;
  /**
   * When set, the x and y half extents shrink by 0.4 before scaling in the ray tests.
   */
  public boolean useMargin = false;
  // collision size override; x == -1 means the size argument is used
  public Vector32 axisLimit = new Vector32(-1f, 0f, 0f);
  public String iconName = null;
  public String soundName = null;
  public String modelName = null;
  public String skinName = null;
  public int groupId = 0;
  public boolean ghost = false;
  public String tagName = null;
  public float friction = 0.70f;
  /**
   * 1 scrolls the texture coordinates every tick by accelX and accelY; any nonzero value keeps the
   * object updating even when static.
   */
  public int hitType;
  public float accelX;
  public float accelY;
  /**
   * 1 makes path following bounce between the ends instead of jumping back to the first waypoint.
   */
  public int kindC;
  /**
   * Scales animation time, path step length and turning rate; baseSpeed keeps the loaded value so
   * reset can restore it.
   */
  public float maxSpeed;
  public float baseSpeed;
  /**
   * Durations summed over every frame of each track, whatever the group.
   */
  public long forwardLength;
  public long backwardLength;
  /**
   * Rows of four floats read as a color count; the first row becomes the object's color.
   */
  public float[][] vertices;
  /**
   * One entry per part; its normalData lists vertex indices that nearestPart checks.
   */
  public Sample[] parts;
  /** Half extents of the object's box around its position. */
  public float halfX;
  public float halfY;
  public float halfZ;
  /**
   * Offset from the position to the collision box center.
   */
  public Vector32 center = new Vector32();
  public int depthWrite;
  /**
   * 1 makes hitsSegment use collidesRotated, anything else collidesUnrotated.
   */
  public int rotatedCollision;
  public int castShadow;
  /**
   * 1 marks the object static: it is ticked only with a path or a hitType, and it never animates.
   */
  public int staticMode;
  public int receiveShadow;
  public int reflect;
  public int pickable;
  public int fog;
  /** One flag per vertex component that some animation moves. */
  public boolean[] vertexChanged;
  public boolean alive = true;
  public boolean solid = true;
  public String labelText = "";
  public float labelScale = 1f;
  public boolean labelVisible = false;
  /** 1: the texture is downloaded, with the placeholder shown until it arrives. */
  public int remoteTexture = 0;
  public boolean texturePending = true;
  public boolean loading = false;
  /**
   * Copies of position and rotation taken by saveState.
   */
  public Vector32 savedPosition = new Vector32();
  public Vector32 savedRotation = new Vector32();

  /**
   * Leaves lists and flags at their field defaults; readFrom or the caller fills the rest.
   */
  public Vehicle(int objectType) {
    super(objectType);
    baseProgress = 0f;
    walked = 0f;
  }

  /**
   * Builds a copy at origin that takes settings and list entries from source. The pattern, track
   * and event lists are new lists holding the same elements, and color rows are copied row by row.
   * Mesh arrays such as parts, positions, vertexChanged, normals and indices are shared with the
   * source. The name gets cloneIndex appended, so a source named crate with index 3 gives crate3.
   */
  public Vehicle(Vector32 origin, Vehicle source, int cloneIndex) {
    super(source.type);
    owner = source.owner;
    halfX = source.halfX;
    halfY = source.halfY;
    halfZ = source.halfZ;
    meshType = source.meshType;
    this.cloneIndex = cloneIndex;
    name = source.name + cloneIndex;
    position.x = origin.x;
    position.y = origin.y;
    position.z = origin.z;
    scale.x = source.scale.x;
    scale.y = source.scale.y;
    scale.z = source.scale.z;
    rotation.x = source.rotation.x;
    rotation.y = source.rotation.y;
    rotation.z = source.rotation.z;
    blendEnabled = source.blendEnabled;
    depthWrite = source.depthWrite;
    overlay = source.overlay;
    noDepth = source.noDepth;
    blendMode = source.blendMode;
    hitType = source.hitType;
    accelX = source.accelX;
    accelY = source.accelY;
    drawMode = source.drawMode;
    rotatedCollision = source.rotatedCollision;
    cameraRelative = source.cameraRelative;
    label = source.label;
    kindC = source.kindC;
    maxSpeed = source.maxSpeed;
    // reset restores maxSpeed from this value.
    baseSpeed = maxSpeed;
    sequence = source.sequence;
    speedMin = source.speedMin;
    speedScale = source.speedScale;
    layerType = source.layerType;
    weight = source.weight;
    castShadow = source.castShadow;
    staticMode = source.staticMode;
    receiveShadow = source.receiveShadow;
    reflect = source.reflect;
    pickable = source.pickable;
    groupId = source.groupId;
    fog = source.fog;
    lighting = source.lighting;
    // New lists with the same element references, so adding to or removing from the copy's lists
    // leaves the source's lists as they are.
    for (int i = 0; i < source.pendingSpecs.size(); i++) {
      pendingSpecs.add((String) source.pendingSpecs.get(i));
    }
    for (int i = 0; i < source.forwardSegments.size(); i++) {
      forwardSegments.add(source.forwardSegments.elementAt(i));
    }
    forwardLength = source.forwardLength;
    for (int i = 0; i < source.backwardSegments.size(); i++) {
      backwardSegments.add(source.backwardSegments.elementAt(i));
    }
    backwardLength = source.backwardLength;
    for (int i = 0; i < source.events.size(); i++) {
      events.add(source.events.elementAt(i));
    }
    textureName = source.textureName;
    secondTextureName = source.secondTextureName;
    // drawn with its source's texture until its own late update loads it by name
    textures[textureIndex] = source.textures[source.textureIndex];
    // Both branches copy the color rows and set the color from the first one; they differ only in
    // the textured flag.
    if (textureName.equals("NONE")) {
      int count = source.vertices.length;
      vertices = new float[count][4];
      for (int row = 0; row < count; row++) {
        vertices[row][0] = source.vertices[row][0];
        vertices[row][1] = source.vertices[row][1];
        vertices[row][2] = source.vertices[row][2];
        vertices[row][3] = source.vertices[row][3];
      }
      if (count >= 1) {
        setColor(vertices[0][0], vertices[0][1], vertices[0][2], vertices[0][3]);
      }
      textured = false;
    } else {
      int count = source.vertices.length;
      vertices = new float[count][4];
      for (int row = 0; row < count; row++) {
        vertices[row][0] = source.vertices[row][0];
        vertices[row][1] = source.vertices[row][1];
        vertices[row][2] = source.vertices[row][2];
        vertices[row][3] = source.vertices[row][3];
      }
      if (count >= 1) {
        setColor(vertices[0][0], vertices[0][1], vertices[0][2], vertices[0][3]);
      }
      textured = true;
    }
    lightmapped = source.lightmapped;
    // A near-white color snaps to opaque white: red 0.85, green 0.9, blue 0.8 and alpha 0.5 become
    // 1, 1, 1, 1.
    if (getRed() >= 0.8F && getGreen() >= 0.8F && getBlue() >= 0.8F && getBlue() >= 0.8F) {
      setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    // Plain reference assignments, so changes made through these arrays show in both the copy and
    // the source.
    parts = source.parts;
    positions = source.positions;
    vertexChanged = source.vertexChanged;
    if (textured) {
      baseUvs = source.baseUvs;
    }
    normals = source.normals;
    indices = source.indices;
    indexCount = source.indexCount;
    // Runs last because it compares animations against positions, which is assigned just above.
    resolveAnimations();
  }

  /**
   * Uses the same condition as step: an object is updated only if it is non-static, follows a path
   * or has a hitType. Children of a static parent are left out, because the parent's step already
   * ticks its children. The contains checks keep the object from being added twice.
   */
  public void registerForUpdate() {
    // Static children of a non-static owner are registered here too, since only the owner's
    // staticMode decides.
    if (staticMode != 1 || path != null || hitType != 0) {
      if (owner != null) {
        if (owner.staticMode != 1 && !World.updateList.contains(this)) {
          World.updateList.add(this);
        }
      } else if (!World.updateList.contains(this)) {
        World.updateList.add(this);
      }
    }
  }

  /**
   * Puts the object in exactly one layer, checking in order lightmapped, overlay, cameraRelative
   * and blending, where blend mode 2 or 3 goes to layer E and other modes to layer D. Anything
   * else is a plain world object.
   */
  public void addToWorld() {
    if (lightmapped == 1) {
      World.addToLayerB(this);
    } else if (overlay == 1) {
      World.addToLayerF(this);
    } else if (cameraRelative == 1) {
      World.addToLayerC(this);
    } else if (blendEnabled == 1) {
      if (blendMode != 2 && blendMode != 3) {
        World.addToLayerD(this);
      } else {
        World.addToLayerE(this);
      }
    } else {
      World.addObject(this);
    }
  }

  // Looks up the animations named by the pending patterns and sorts them into the two tracks
  public void resolveAnimations() {
    // Objects with meshType 1 never resolve animations. For the others the loop drains
    // pendingSpecs, so a second call does nothing until new patterns are added.
    if (meshType != 1 && pendingSpecs.size() != 0) {
      while (pendingSpecs.size() > 0) {
        hasAnimations = true;
        String spec = (String) pendingSpecs.get(0);
        // Every part in World.extraList is tested against the pattern, so one pattern can pull in
        // several parts.
        for (int i = 0; i < World.extraList.size(); i++) {
          ModelPart part = (ModelPart) World.extraList.elementAt(i);
          if (part.name.matches(spec)) {
            // Needs positions and vertexChanged to have at least as many entries as the part's
            // vertexData.
            for (int j = 0; j < part.vertexData.length; j++) {
              // A component is marked unchanged when isWithin accepts its difference from the rest
              // position with tolerance 0.01. A later matching part overwrites the flags of
              // earlier ones.
              if (AngleUtil.isWithin(part.vertexData[j] - positions[j], 0.01F)) {
                vertexChanged[j] = false;
              } else {
                vertexChanged[j] = true;
              }
            }
            if (part.normalData != null) {
              hasFrameData = true;
            }
            // Slot 1 and 2 name single start and end parts, slots 10 and 11 add to a track, and
            // other slots are left out.
            switch (part.slot) {
              case 1:
                startSeg = part;
                break;
              case 2:
                endSeg = part;
                break;
              case 10:
                forwardSegments.add(part);
                break;
              case 11:
                backwardSegments.add(part);
                break;
              default:
                break;
            }
          }
        }
        // each pattern is consumed once, whether it matched no, one or several animations
        pendingSpecs.remove(0);
      }
      // Sorting after all patterns are drained puts the tracks in the list's sort order rather
      // than the order in which they were matched.
      forwardSegments.quickSort(0, forwardSegments.size() - 1);
      backwardSegments.quickSort(0, backwardSegments.size() - 1);
      forwardLength = totalDuration(forwardSegments);
      backwardLength = totalDuration(backwardSegments);
    }
  }

  public void onPathRestart() {}

  /**
   * Called when a level starts again; subclasses put back what prepareNextPath saved.
   */
  public void restart() {}

  public boolean isHighlighted() {
    return highlighted;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Sets up phase 1 on group 0 of the backward track and makes sure step runs, with time restarted
   * from zero.
   */
  public void startLoop() {
    finished = false;
    phase = 1;
    firstLap = true;
    baseProgress = 0f;
    walked = 0f;
    segmentType = 0;
    cycleLength = groupDuration(backwardSegments, segmentType);
    lastIndex = lastIndexOfGroup(backwardSegments);
    firstIndex = firstIndexOfGroup(backwardSegments);
    forward = true;
    if (!World.updateList.contains(this)) {
      World.updateList.add(this);
    }
  }

  public void stopAnimation() {
    finished = true;
  }

  protected void onTargetReached() {}

  /**
   * resetPhase leaves the update list and setSegmentType adds the object back. Setting finished
   * afterwards keeps walked from advancing, so the first frame stays shown.
   */
  public void resetToFirstFrame() {
    // resetPhase sets the backward-track indices first; setSegmentType then replaces them with the
    // forward track's.
    resetPhase();
    setSegmentType(0);
    // At time 0 this gives the first group 0 frame, which is blended with itself to show its rest
    // pose.
    int index = frameIndexAt(forwardSegments, 0.0F);
    ModelPart frame = (ModelPart) forwardSegments.elementAt(index);
    blendActionFrames(0.0F, frame, frame);
    finished = true;
  }

  // Time within the frame at index, measured from the start of that frame
  public float frameOffset(SortableList list, int index, float time) {
    // Side effect: stores cycleLength, and groupDuration stores matchCount. step and
    // nextFrameIndex read both values after this call.
    this.cycleLength = groupDuration(list, segmentType);
    // Worked example with group frames of 100, 200 and 300: time 250 at index 1 gives 250 - 100 =
    // 150.
    long elapsed = 0L;
    // The extra 0.01 keeps a time equal to cycleLength from wrapping to 0; values in the small gap
    // above it are clamped to 0. A negative time stays negative, because Java's % keeps the sign.
    float wrapped = time % (cycleLength + 0.01F);
    float clamped = wrapped > cycleLength ? 0.0F : wrapped;
    for (int i = 0; i < index; i++) {
      ModelPart frame = (ModelPart) list.elementAt(i);
      if (frame.group == segmentType) {
        elapsed += frame.duration;
      }
    }
    return clamped - elapsed;
  }

  /**
   * Returns the index of the first group frame whose running end time passes the wrapped time.
   * With durations 100, 200 and 300, time 250 gives 1, and time 700 wraps to about 99.99 and gives
   * 0. A negative time gives the first group frame, and a group with no frames gives list.size().
   */
  public int frameIndexAt(SortableList list, float time) {
    this.cycleLength = groupDuration(list, segmentType);
    float wrapped = time % (cycleLength + 0.01F);
    int i;
    long elapsed;
    if (wrapped > cycleLength) {
      wrapped = 0.0F;
      i = 0;
      elapsed = 0L;
    } else {
      i = 0;
      elapsed = 0L;
    }
    for (; i < list.size(); i++) {
      ModelPart frame = (ModelPart) list.elementAt(i);
      if (frame.group == segmentType) {
        elapsed += frame.duration;
        if (elapsed > wrapped) {
          return i;
        }
      }
    }
    return i;
  }

  /**
   * Sums every frame regardless of group; an empty list gives 0.
   */
  public long totalDuration(SortableList list) {
    long total = 0L;
    for (int i = 0; i < list.size(); i++) {
      total += ((ModelPart) list.elementAt(i)).duration;
    }
    return total;
  }

  /**
   * Counts and sums only frames whose group equals segmentType. The count is kept in matchCount,
   * which the phase 2 branch of step checks.
   */
  public long groupDuration(SortableList list, int group) {
    int count = 0;
    long total = 0L;
    for (int i = 0; i < list.size(); i++) {
      ModelPart frame = (ModelPart) list.elementAt(i);
      if (frame.group == segmentType) {
        total += frame.duration;
        count++;
      }
    }
    matchCount = count;
    return total;
  }

  /**
   * Children with meshType 2 change the parent's mesh, which holds their geometry.
   */
  public void moveBy(float u, float v) {
    if (meshType == 2) {
      owner.model.translateUvs(u, v, this);
    } else {
      model.translateUvs(u, v, this);
    }
  }

  public void onFrame(float amount, ModelPart frame) {}

  public void onBlend(float amount, ModelPart target, ModelPart frame) {}

  public void onIndexChanged(int event) {}

  /**
   * Moves the texture coordinates of one face layer of this object's mesh.
   */
  public void onPathPoint(int layer, float u, float v) {
    model.translateFaceUvs(layer, u, v, this);
  }

  /**
   * Marks waypoints from to to, both inclusive and counted from 1, as raised and gives them new
   * heights. A to of 0 means the last waypoint, so from 2 and to 0 on a 5-point path covers 2 to
   * 5.
   */
  public void setPathParams(int from, int to, float raisedHeight, float loweredHeight, float heightFactor) {
    if (to == 0) {
      to = path.refCount;
    }
    for (; from <= to; from++) {
      TreeNode point = path.findAtDepth(from, 1);
      point.raisedHeight = raisedHeight;
      point.loweredHeight = loweredHeight;
      point.heightFactor = heightFactor;
      point.raised = true;
    }
  }

  /**
   * Reads fields in a fixed order that must match the stream writer; reordering, adding or
   * dropping a read shifts every later value.
   */
  @Override
  public void readFrom(DataReader reader) {
    super.readFrom(reader);
    halfX = reader.readFloat();
    halfY = reader.readFloat();
    halfZ = reader.readFloat();
    meshType = reader.readInt();
    // meshType 2 attaches this object as a child of the most recent meshType 1 object read, so
    // such a parent must come first in the stream.
    if (meshType == 2) {
      owner = DataReader.currentParent;
      owner.children.add(this);
    }
    if (meshType == 1) {
      DataReader.currentParent = this;
    }
    blendEnabled = reader.readInt();
    depthWrite = reader.readInt();
    overlay = reader.readInt();
    noDepth = reader.readInt();
    blendMode = reader.readInt();
    hitType = reader.readInt();
    accelX = reader.readFloat();
    accelY = reader.readFloat();
    drawMode = reader.readInt();
    rotatedCollision = reader.readInt();
    cameraRelative = reader.readInt();
    // Camera-relative objects get the camera offset added and are then transformed in place by
    // World.targetMatrix.
    if (cameraRelative == 1) {
      position.x = position.x + World.cameraOffset.x;
      position.y = position.y + World.cameraOffset.y;
      position.z = position.z + World.cameraOffset.z;
      World.targetMatrix.transformVector(position, position);
    }
    // The label string starts the second block of settings, which runs through lighting.
    label = reader.readString();
    kindC = reader.readInt();
    maxSpeed = reader.readFloat();
    baseSpeed = maxSpeed;
    sequence = reader.readInt();
    speedMin = reader.readFloat();
    speedScale = reader.readFloat();
    kind = reader.readInt();
    layerType = reader.readInt();
    weight = reader.readFloat();
    castShadow = reader.readInt();
    staticMode = reader.readInt();
    receiveShadow = reader.readInt();
    reflect = reader.readInt();
    pickable = reader.readInt();
    groupId = reader.readInt();
    fog = reader.readInt();
    lighting = reader.readInt();
    // A count followed by that many pattern strings, resolved later by resolveAnimations.
    int specCount = reader.readInt();
    for (int i = 0; i < specCount; i++) {
      pendingSpecs.add(reader.readString());
    }
    // A count followed by that many commands, each reading its own fields.
    int eventCount = reader.readInt();
    for (int i = 0; i < eventCount; i++) {
      Command command = new Command();
      command.read(reader);
      events.add(command);
    }
    // The texture name NONE means an untextured object. Both cases read color rows and the
    // lightmapped flag, and a second texture name follows only for a textured, lightmapped object.
    textureName = reader.readString();
    if (textureName.equals("NONE")) {
      int colorCount = reader.readInt();
      vertices = new float[colorCount][4];
      for (int i = 0; i < colorCount; i++) {
        vertices[i][0] = reader.readFloat();
        vertices[i][1] = reader.readFloat();
        vertices[i][2] = reader.readFloat();
        vertices[i][3] = reader.readFloat();
      }
      if (colorCount >= 1) {
        setColor(vertices[0][0], vertices[0][1], vertices[0][2], vertices[0][3]);
      }
      lightmapped = reader.readInt();
      textured = false;
    } else {
      int colorCount = reader.readInt();
      vertices = new float[colorCount][4];
      for (int i = 0; i < colorCount; i++) {
        vertices[i][0] = reader.readFloat();
        vertices[i][1] = reader.readFloat();
        vertices[i][2] = reader.readFloat();
        vertices[i][3] = reader.readFloat();
      }
      if (colorCount >= 1) {
        setColor(vertices[0][0], vertices[0][1], vertices[0][2], vertices[0][3]);
      }
      lightmapped = reader.readInt();
      if (lightmapped == 1) {
        secondTextureName = reader.readString();
      }
      textured = true;
    }
    // Same near-white snap as in the cloning constructor.
    if (getRed() >= 0.8F && getGreen() >= 0.8F && getBlue() >= 0.8F && getBlue() >= 0.8F) {
      setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    // Both counts come before the part data, and the vertex data follows all parts.
    int vertexCount = reader.readInt();
    int partCount = reader.readInt();
    // parts is allocated even when the stream lists no parts, as nearestPart walks it.
    parts = new Sample[partCount];
    if (partCount != 0) {
      for (int i = 0; i < partCount; i++) {
        parts[i] = new Sample();
        // Each part holds one int, stored in count, and then a length-prefixed int array of vertex
        // indices.
        int partId = reader.readInt();
        parts[i].count = partId;
        int indexTotal = reader.readInt();
        parts[i].normalData = reader.readInts(indexTotal);
      }
    }
    // vertexChanged starts all false and gets one flag per entry of positions.
    positions = reader.readVec3s(vertexCount);
    vertexChanged = new boolean[positions.length];
    // Texture coordinates are present only for textured objects, and lightmap coordinates only
    // when they are lightmapped as well.
    if (textured) {
      baseUvs = reader.readVec2s(vertexCount);
      if (lightmapped == 1) {
        lightmapCoords = reader.readVec2s(vertexCount);
      }
    }
    normals = reader.readNormals(vertexCount);
  }

  /**
   * Only commands of category 4 and type 10 act here; every other event is passed over.
   */
  @Override
  public void processEvents(World world) {
    int count = events.size();
    for (int i = 0; i < count; i++) {
      Command command = (Command) events.elementAt(i);
      if (command.category == 4) {
        switch (command.type) {
          case 10:
            // A wait starts only when none is running and waitTicks has run down (a vehicle passes
            // a waypoint on its first step, so it is below 0 by then), and it is ended in step.
            if (isInside(command.position, command.offsetVector) && !waiting && waitTicks <= 0) {
              waiting = true;
              waitLimit = command.intParam;
              lastTimeMs = System.currentTimeMillis();
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /** Holds the path step for delay milliseconds, as a wait event does. */
  public void addDelay(float delay) {
    // Replaces any wait already running and, unlike a wait event, does not look at waitTicks.
    waiting = true;
    waitLimit = (int) delay;
    lastTimeMs = System.currentTimeMillis();
  }

  /**
   * Skips objects that are hidden or whose distance from the negated camera position on some axis
   * exceeds the view extent plus the half extent. With viewExtent.x 50, halfX 2 and a sum of 53 on
   * x, nothing is drawn.
   */
  @Override
  public void draw(GameApp app) {
    if (!(Math.abs(position.x + World.getCameraX()) > World.viewExtent.x + halfX) && !(Math.abs(position.y + World.getCameraY()) > World.viewExtent.y + halfY)
        && !(Math.abs(position.z + World.getCameraZ()) > World.viewExtent.z + halfZ) && visible) {
      // Children stepped by a parent set dirty, so the combined positions and normals are uploaded
      // once before drawing.
      if (dirty) {
        model.uploadData(this, model.positions);
        model.setNormals(model.normals);
        dirty = false;
      }
      app.useProgram(this, blendMode);
      app.drawUnit(this);
    }
  }

  /**
   * rotatedCollision picks between the two box tests; both record hitDistance and hitPoint on a
   * hit.
   */
  public boolean hitsSegment(Ray ray, float size) {
    return rotatedCollision == 1 ? collidesRotated(ray, size) : collidesUnrotated(ray, size);
  }

  public boolean isInside(Vector32 center, Vector32 extent) {
    return Math.abs(position.x - center.x) < extent.x && Math.abs(position.y - center.y) < extent.y && Math.abs(position.z - center.z) < -extent.z;
  }

  /**
   * Index of the last frame in the current group, or 0 when the group has none.
   */
  public int lastIndexOfGroup(SortableList list) {
    int result = 0;
    for (int i = 0; i < list.size(); i++) {
      result = ((ModelPart) list.elementAt(i)).group == segmentType ? i : result;
    }
    return result;
  }

  // Index of the frame following the one that is active at the given time
  public int nextFrameIndex(SortableList list, float time) {
    // Relies on cycleLength and matchCount from an earlier frameIndexAt or frameOffset call on the
    // same list.
    float wrapped = time % (cycleLength + 0.01F);
    int i;
    int candidate;
    int first;
    long elapsed;
    if (wrapped > cycleLength) {
      i = 0;
      candidate = 0;
      wrapped = 0.0F;
      elapsed = 0L;
      first = 1;
    } else {
      i = 0;
      candidate = 0;
      elapsed = 0L;
      first = 1;
    }
    for (; i < list.size(); i++) {
      ModelPart frame = (ModelPart) list.elementAt(i);
      if (frame.group == segmentType) {
        elapsed += frame.duration;
        if (elapsed > wrapped) {
          if (first == 0) {
            return i;
          }
          first = 0;
          candidate = i;
        }
      }
    }
    // Returns the second frame whose end passes the time, so with durations 100, 200 and 300 time
    // 250 gives 2. Time 550 finds no later frame: the loop ends at 3, which is not below
    // matchCount 3, so the active frame 2 itself is returned.
    i = i < matchCount ? i : candidate;
    return i;
  }

  /**
   * Keeps the current path so reset can restore it, and puts the object on the update list when
   * registerForUpdate allows it.
   */
  public void prepareNextPath() {
    nextPath = path;
    cycleLength = groupDuration(backwardSegments, segmentType);
    registerForUpdate();
  }

  /**
   * Frame updates only reach the mesh when mode matches the world's frame slot, World.frameIndex.
   */
  public void applyLoopFrame(float amount, ModelPart frame) {
    if (mode == World.frameIndex) {
      model.lerpToFrame(amount, frame, this);
    }
  }

  /**
   * Unlike blendActionFrames, nothing is stored or applied when mode does not match
   * World.frameIndex.
   */
  public void blendLoopFrames(float blendAmount, ModelPart fromSegment, ModelPart toSegment) {
    if (mode == World.frameIndex) {
      this.blendAmount = blendAmount;
      this.fromSegment = fromSegment;
      this.toSegment = toSegment;
      model.lerpFrames(blendAmount, fromSegment, toSegment, this);
    }
  }

  // Moves along the path and advances the keyframe animation
  @Override
  public void step(World world) {
    // Children are ticked and re-transformed first, and dirty then makes draw upload the
    // combined mesh again.
    if (meshType == 1) {
      for (int i = 0; i < children.size(); i++) {
        Vehicle child = (Vehicle) children.elementAt(i);
        child.step(world);
        child.refreshTransform();
      }
      dirty = true;
    }
    // Same condition as registerForUpdate, so a static child without a path or hitType does
    // nothing beyond stepping its own children.
    if (staticMode != 1 || path != null || hitType != 0) {
      // Cleared on every ticked step, so indexChanged reports only a change made during this step.
      indexChanged = false;
      // Off-view objects neither move nor animate, and walked does not advance while they are out
      // of view.
      if (!(Math.abs(position.x + World.getCameraX()) > World.viewExtent.x + halfX) && !(Math.abs(position.y + World.getCameraY()) > World.viewExtent.y + halfY)
          && !(Math.abs(position.z + World.getCameraZ()) > World.viewExtent.z + halfZ)) {
        // All per-tick movement and animation time in this step comes from this one value.
        float delta = frameTime();
        if (!finished) {
          if (forward) {
            walked += delta;
          } else {
            walked -= delta;
          }
        }
        // Track time used for frame lookup: maxSpeed 2 with walked 150 and baseProgress 0 gives
        // 300.
        float elapsed = walked - baseProgress;
        float scaledTime = maxSpeed * elapsed;
        if (path != null) {
          // After the stop waypoint the object heads straight for targetPos instead of the path.
          if (reachedStop) {
            if (!atPathStart) {
              // Per-tick distance. With toSegment.speed 10, speed 2 and delta 16 this is 0.0007 *
              // 10 * 2 * 16 * 0.05 = 0.0112; without a segment, as on the path below, the factor
              // is ten times larger.
              float step = toSegment != null ? 0.0007F * toSegment.speed * maxSpeed * delta * 0.05F
                  : 0.007F * maxSpeed * delta * 0.05F;
              targetPos.subtractInto(tempVec, position);
              tempVec.normalize();
              position.add(position, tempVec.scaleInto(tempVec, step));
              if (path.orientToPath == 1) {
                turnTowards(tempVec);
              }
              if (position.nearlyEquals(targetPos, step + arrivalMargin)) {
                if (stopOnArrival) {
                  finished = true;
                }
                atPathStart = true;
                onTargetReached();
              }
            }
          } else if (waiting) {
            // After the wait, waitTicks 2 means two more waypoints must be reached before a wait
            // event can start another wait.
            if (System.currentTimeMillis() - lastTimeMs > waitLimit) {
              waiting = false;
              waitTicks = 2;
            }
          } else {
            int pointCount = path.refCount;
            // A pathPos outside 1 to refCount moves nothing, which is how a path that has run past
            // its end stops.
            if (pathPos <= pointCount && pathPos >= 1) {
              TreeNode point = path.findAtDepth(pathPos, 1);
              waypoint.set(point.position);
              // Waypoints with a heightFactor aim at the raised or lowered height chosen by their
              // raised flag, instead of their stored y.
              if (point.heightFactor != 0.0F) {
                if (point.raised) {
                  waypoint.y = point.raisedHeight;
                } else {
                  waypoint.y = point.loweredHeight;
                }
                waypoint.subtractInto(stepDir, position);
              } else {
                waypoint.subtractInto(stepDir, position);
              }
              lengthRatio = stepDir.normalize();
              if (point.heightFactor != 0.0F) {
                // The vertical part grows to stepDir.y times 1 plus heightFactor times
                // lengthRatio, and the arrival check below is widened by the same factor.
                stepDir.y = stepDir.y + point.heightFactor * stepDir.y * lengthRatio;
              }
              if (toSegment != null) {
                float step = 0.0007F * toSegment.speed * maxSpeed * delta * 0.05F;
                stepDir.scaleInto(tempVec, step);
                position.add(position, tempVec);
                if (path.orientToPath == 1) {
                  turnTowards(stepDir);
                }
                float reach = point.heightFactor != 0.0F ? step + point.heightFactor * step * lengthRatio : step;
                // Arrival counts when the position is within one step of the waypoint, so a step
                // cannot overshoot it without being noticed.
                if (position.nearlyEquals(waypoint, reach)) {
                  if (stopIndex == pathPos) {
                    reachedStop = true;
                    if (stopAtEnd) {
                      finished = true;
                    }
                  }
                  // waitTicks goes down by one per waypoint reached, and processEvents only starts
                  // a new wait once it is 0 or below.
                  waitTicks--;
                  pathPos += pathStep;
                  // Reaching an end toggles direction when kindC is 1, so on a 5-point path the
                  // object reverses at 5 and again at 1. Otherwise, with no stop index, pathPos 5
                  // after reaching waypoint 4 sends it straight back to waypoint 1.
                  if (pathPos == pointCount || pathPos == 1) {
                    if (kindC == 1) {
                      pathStep = -pathStep;
                    } else if (stopIndex == -1) {
                      pathPos = 1;
                      TreeNode first = path.findAtDepth(pathPos, 1);
                      position.set(first.position);
                      onPathRestart();
                    }
                  }
                }
              } else {
                float step = 0.007F * maxSpeed * delta * 0.05F;
                stepDir.scaleInto(tempVec, step);
                position.add(position, tempVec);
                if (path.orientToPath == 1) {
                  turnTowards(stepDir);
                }
                float reach = point.heightFactor != 0.0F ? step + point.heightFactor * step * lengthRatio : step;
                if (position.nearlyEquals(waypoint, reach)) {
                  if (stopIndex == pathPos) {
                    reachedStop = true;
                    if (stopAtEnd) {
                      finished = true;
                    }
                  }
                  waitTicks--;
                  pathPos += pathStep;
                  if (pathPos == pointCount || pathPos == 1) {
                    if (kindC == 1) {
                      pathStep = -pathStep;
                    } else if (stopIndex == -1) {
                      pathPos = 1;
                      TreeNode first = path.findAtDepth(pathPos, 1);
                      position.set(first.position);
                      onPathRestart();
                    }
                  }
                }
              }
            }
          }
        }
        if (hitType == 1) {
          // texture coordinates are stored as u, v pairs
          for (int i = 0; i < baseUvs.length; i++) {
            // With accelX 0.001 and delta 16 each u grows by 0.016 per tick; the array needs an
            // even length.
            baseUvs[i] = baseUvs[i] + accelX * delta;
            i++;
            baseUvs[i] = baseUvs[i] + accelY * delta;
          }
          model.setUvs(baseUvs, this);
        }
        // Static objects with a path still move above, but they never animate.
        if (staticMode != 1 && !finished) {
          // Phase 1 (startLoop, resetPhase) plays backwardSegments. Phase 2 (setSegmentType) plays
          // forwardSegments. Phase 3, set by resetPhase, plays nothing.
          switch (phase) {
            case 1:
              prevSegIndex = segIndex;
              segIndex = frameIndexAt(backwardSegments, scaledTime);
              if (prevSegIndex != segIndex) {
                indexChanged = true;
              }
              progress = frameOffset(backwardSegments, segIndex, scaledTime);
              if (segIndex < backwardSegments.size() && backwardSegments.size() > 0) {
                // A lone backward frame plays straight through the group duration, or forwards and
                // back over twice that with pingPong. With duration 500 and time 700 a pingPong
                // frame gets 700 / 500 = 1.4, applied as 0.6.
                if (backwardSegments.size() == 1) {
                  ModelPart frame = (ModelPart) backwardSegments.elementAt(segIndex);
                  if (frame.pingPong == 1) {
                    progress = scaledTime % (groupDuration(backwardSegments, segmentType) * 2L);
                    progress /= frame.duration;
                    if (progress > 1.0F) {
                      applyLoopFrame(2.0F - progress, frame);
                      break;
                    }
                    applyLoopFrame(progress, frame);
                    break;
                  }
                  progress = scaledTime % groupDuration(backwardSegments, segmentType);
                  progress /= frame.duration;
                  applyLoopFrame(progress, frame);
                  break;
                }
                // The last frame blends towards the group's first frame, so the loop closes
                // without a jump.
                if (segIndex == backwardSegments.size() - 1) {
                  ModelPart frame = (ModelPart) backwardSegments.elementAt(segIndex);
                  nextFrame = (ModelPart) backwardSegments.elementAt(frameIndexAt(backwardSegments, 0.0F));
                  progress /= frame.duration;
                  // With pingPong the fraction is doubled, so 0.75 becomes 1.5 and turns into 0.5
                  // with forward cleared; walked then runs backwards.
                  if (nextFrame.pingPong == 1) {
                    progress *= 2.0F;
                    if (progress > 1.0F) {
                      forward = false;
                      progress = 2.0F - progress;
                    } else {
                      forward = true;
                    }
                  }
                  blendLoopFrames(progress, nextFrame, frame);
                  break;
                }
                // A middle frame blends towards the next list index; onBlend fires only in this
                // case.
                ModelPart frame = (ModelPart) backwardSegments.elementAt(segIndex);
                nextFrame = (ModelPart) backwardSegments.elementAt(segIndex + 1);
                progress /= frame.duration;
                blendLoopFrames(progress, nextFrame, frame);
                onBlend(progress, nextFrame, frame);
              }
              break;
            case 2:
              prevSegIndex = segIndex;
              segIndex = frameIndexAt(forwardSegments, scaledTime);
              if (prevSegIndex != segIndex) {
                indexChanged = true;
              }
              progress = frameOffset(forwardSegments, segIndex, scaledTime);
              // Group with one frame: it is applied from its rest pose, and at either time bound
              // it reverses direction or finishes instead of being applied for that tick.
              if (matchCount == 1) {
                if (segIndex <= lastIndex && matchCount > 0) {
                  nextFrame = (ModelPart) forwardSegments.elementAt(segIndex);
                  // A play-once frame finishes once time passes its duration. With pingPong it
                  // reverses there and finishes when time drops below 0.
                  if (nextFrame.playOnce == 1) {
                    if (nextFrame.pingPong == 1) {
                      if (scaledTime > nextFrame.duration) {
                        if (nextFrame.pingPong == 1) {
                          if (forward) {
                            forward = false;
                            break;
                          }
                          forward = true;
                        }
                        break;
                      }
                      if (scaledTime < 0.0F) {
                        finished = true;
                        break;
                      }
                    } else if (scaledTime > nextFrame.duration) {
                      finished = true;
                      break;
                    }
                  } else if (scaledTime > nextFrame.duration || scaledTime < 0.0F) {
                    if (nextFrame.pingPong == 1) {
                      if (forward) {
                        forward = false;
                        break;
                      }
                      forward = true;
                    }
                    break;
                  }
                  progress /= nextFrame.duration;
                  applyActionFrame(progress, nextFrame);
                  onFrame(progress, nextFrame);
                  break;
                }
                // Index past lastIndex: no frame is applied, and the nextFrame kept from an
                // earlier tick decides whether to reverse or finish.
                if (nextFrame.pingPong == 1) {
                  if (scaledTime > nextFrame.duration) {
                    if (nextFrame.pingPong == 1) {
                      if (forward) {
                        forward = false;
                        break;
                      }
                      forward = true;
                    }
                    break;
                  }
                  if (scaledTime < 0.0F) {
                    finished = true;
                  }
                  break;
                }
                if (scaledTime > nextFrame.duration) {
                  finished = true;
                }
                break;
              }
              if (segIndex <= lastIndex && matchCount > 0) {
                // Right after an earlier blend, the first frame of a new group is played from its
                // rest pose until its time runs out; clearing fromSegment then ends this special
                // case.
                if (firstLap && segIndex == firstIndex && fromSegment != null) {
                  nextFrame = (ModelPart) forwardSegments.elementAt(segIndex);
                  progress /= nextFrame.duration;
                  applyActionFrame(progress, nextFrame);
                  onFrame(progress, nextFrame);
                  if (!(scaledTime > nextFrame.duration) && !(scaledTime < 0.0F)) {
                    break;
                  }
                  fromSegment = null;
                  break;
                }
                // The first lap restarts time so playback starts at the group's first frame,
                // whatever time had built up.
                if (firstLap) {
                  baseProgress = 0.0F;
                  walked = 0.0F;
                  segIndex = firstIndex;
                }
                // The last frame either stops playback (play-once, via resetPhase) or blends back into
                // the first frame to loop.
                if (segIndex == lastIndex && matchCount > 1) {
                  ModelPart frame = (ModelPart) forwardSegments.elementAt(segIndex);
                  if (frame.playOnce == 1) {
                    resetPhase();
                  } else {
                    nextFrame = (ModelPart) forwardSegments.elementAt(firstIndex);
                    progress /= frame.duration;
                    blendLoopFrames(progress, nextFrame, frame);
                    onBlend(progress, nextFrame, frame);
                  }
                } else {
                  ModelPart frame = (ModelPart) forwardSegments.elementAt(segIndex);
                  // Needs cycleLength and matchCount to hold this track's values, which the
                  // frameIndexAt and frameOffset calls above have just written.
                  int nextIndex = nextFrameIndex(forwardSegments, scaledTime);
                  nextFrame = (ModelPart) forwardSegments.elementAt(nextIndex);
                  progress /= frame.duration;
                  blendLoopFrames(progress, nextFrame, frame);
                  onBlend(progress, nextFrame, frame);
                }
                if (firstLap) {
                  firstLap = false;
                }
              }
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * The model is touched only when the value actually changes; forceHighlighted sets the flag
   * without touching it.
   */
  public void setHighlighted(boolean highlighted) {
    if (this.highlighted != highlighted) {
      this.highlighted = highlighted;
      model.applyKeyFrame(highlighted, this);
    }
  }

  /**
   * When axisLimit.x is not -1, axisLimit x, y and z replace the x factor, y factor and z size.
   * Otherwise size scales all three half extents: size 2 with halfX 3 gives 6, or 5.2 with
   * useMargin. The extent is turned by World.viewMatrix and centred on center plus position. The
   * ray is tested from 0 to 3E08, and a miss leaves hitDistance and hitPoint as they were.
   */
  public boolean collidesRotated(Ray ray, float size) {
    float factorX;
    float factorY;
    if (axisLimit.x != -1.0F) {
      factorX = axisLimit.x;
      factorY = axisLimit.y;
      size = axisLimit.z;
    } else {
      factorY = size;
      factorX = size;
    }
    if (useMargin) {
      tempVec.set(factorX * (halfX - 0.4F), factorY * (halfY - 0.4F), halfZ * size);
    } else {
      tempVec.set(factorX * halfX, factorY * halfY, halfZ * size);
    }
    World.viewMatrix.transformVector(transformedExtent, tempVec);
    boxMax.set(center.x + position.x + transformedExtent.x, center.y + position.y + transformedExtent.y, center.z + position.z + transformedExtent.z);
    boxMin.set(center.x + position.x - transformedExtent.x, center.y + position.y - transformedExtent.y, center.z + position.z - transformedExtent.z);
    boolean hit;
    if (ray.intersectsSlab(boxMin, boxMax, 0.0F, 3E08F)) {
      hitDistance = ray.hitDistance;
      hitPoint.set(position);
      hit = true;
    } else {
      hit = false;
    }
    return hit;
  }

  /**
   * Index of the first frame in the current group, or the list size when the group has none.
   */
  public int firstIndexOfGroup(SortableList list) {
    int i;
    for (i = 0; i < list.size() && ((ModelPart) list.elementAt(i)).group != segmentType; i++) {}
    return i;
  }

  /**
   * Puts path following back at waypoint 1 going forward with no stop, restores the path saved by
   * prepareNextPath and the loaded speed, and clears selection flags without calling the model.
   */
  @Override
  public void reset() {
    path = nextPath;
    pathPos = 1;
    pathStep = 1;
    stopIndex = -1;
    reachedStop = false;
    atPathStart = true;
    maxSpeed = baseSpeed;
    nextFrame = null;
    selected = false;
    highlighted = false;
    registerForUpdate();
    super.reset();
  }

  /**
   * Applies a fraction of one frame to the mesh, but only while mode matches World.frameIndex.
   */
  public void applyActionFrame(float amount, ModelPart frame) {
    if (mode == World.frameIndex) {
      model.lerpFromFrame(amount, frame, this);
    }
  }

  /**
   * Stores and applies the blend whatever mode is.
   */
  public void blendActionFrames(float blendAmount, ModelPart fromSegment, ModelPart toSegment) {
    this.blendAmount = blendAmount;
    this.fromSegment = fromSegment;
    this.toSegment = toSegment;
    model.lerpFrames(blendAmount, fromSegment, toSegment, this);
  }

  /**
   * The model is touched only when the value actually changes; forceSelected sets the flag without
   * touching it.
   */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      model.applyEndKeyFrame(selected, this);
    }
  }

  /**
   * Works like collidesRotated, but the extent is turned by a copy of World.viewMatrix made into
   * World.rotationMatrixA, which this call overwrites.
   */
  public boolean collidesUnrotated(Ray ray, float size) {
    float factorX;
    float factorY;
    if (axisLimit.x != -1.0F) {
      factorX = axisLimit.x;
      factorY = axisLimit.y;
      size = axisLimit.z;
    } else {
      factorY = size;
      factorX = size;
    }
    if (useMargin) {
      tempVec.set(factorX * (halfX - 0.4F), factorY * (halfY - 0.4F), halfZ * size);
    } else {
      tempVec.set(factorX * halfX, factorY * halfY, halfZ * size);
    }
    World.viewMatrix.copyTo(World.rotationMatrixA);
    World.rotationMatrixA.transformVector(transformedExtent, tempVec);
    boxMax.set(center.x + position.x + transformedExtent.x, center.y + position.y + transformedExtent.y, center.z + position.z + transformedExtent.z);
    boxMin.set(center.x + position.x - transformedExtent.x, center.y + position.y - transformedExtent.y, center.z + position.z - transformedExtent.z);
    boolean hit;
    if (ray.intersectsSlab(boxMin, boxMax, 0.0F, 3E08F)) {
      hitDistance = ray.hitDistance;
      hitPoint.set(position);
      hit = true;
    } else {
      hit = false;
    }
    return hit;
  }

  /**
   * Clones the object at origin and registers it: blending copies go to layer E for blend mode 2
   * or 3 and to layer D otherwise, and all others become plain objects. Lightmapped, overlay and
   * camera-relative layers are not checked here.
   */
  public Vehicle spawn(Vector32 origin, int index) {
    Vehicle copy = new Vehicle(origin, this, index);
    if (copy.blendEnabled == 1) {
      if (copy.blendMode != 2 && copy.blendMode != 3) {
        World.addToLayerD(copy);
      } else {
        World.addToLayerE(copy);
      }
    } else {
      World.addObject(copy);
    }
    return copy;
  }

  public void forceHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  /**
   * Phase 3 matches no case in step, so nothing plays. The backward track's group 0 timing is
   * restored for a later startLoop.
   */
  public void resetPhase() {
    phase = 3;
    firstLap = true;
    baseProgress = 0f;
    walked = 0f;
    segmentType = 0;
    cycleLength = groupDuration(backwardSegments, segmentType);
    lastIndex = lastIndexOfGroup(backwardSegments);
    firstIndex = firstIndexOfGroup(backwardSegments);
    // step is not called again until startLoop, setSegmentType or registerForUpdate adds the
    // object back.
    World.updateList.remove(this);
  }

  /**
   * Per-tick time that step adds to walked and uses for movement.
   */
  public float frameTime() {
    return World.getCurrentSpeed();
  }

  /**
   * Chooses a part with nearestPart and sets that part's atlas frame.
   */
  public void setNearestPartValue(Vector32 point, int value) {
    int part = nearestPart(point);
    model.setFaceAtlasFrame(part, value, this);
  }

  public void forceSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Children with meshType 2 pass the alpha to their owner, whose mesh holds their geometry.
   */
  public void setAlpha(float alpha) {
    if (meshType == 2) {
      owner.setAlpha(alpha);
    } else {
      super.setAlpha(alpha);
    }
  }

  /**
   * Reverses travel only while pathPos lies above 2 and below refCount - 1, so with 10 waypoints
   * that is 3 to 8. Stepping pathPos with the new direction makes the object head back to the
   * waypoint it last reached.
   */
  public void setDirection(boolean ahead) {
    if (path != null && pathPos < path.refCount - 1 && pathPos > 2) {
      if (pathStep < 0) {
        if (ahead) {
          pathStep = 1;
          pathPos += pathStep;
        }
      } else if (!ahead) {
        pathStep = -1;
        pathPos += pathStep;
      }
    }
  }

  /**
   * Sets raised on every waypoint, which makes step use raisedHeight or loweredHeight wherever
   * heightFactor is nonzero.
   */
  public void setPathFlags(boolean raised) {
    for (int i = 1; i <= path.refCount; i++) {
      path.findAtDepth(i, 1).raised = raised;
    }
  }

  @Override
  public void saveState() {
    super.saveState();
    savedRotation.set(rotation);
    savedPosition.set(position);
  }

  /**
   * Enters phase 2 on the forward track with the given group, restarting time and direction, and
   * makes sure step runs.
   */
  public void setSegmentType(int segmentType) {
    this.segmentType = segmentType;
    cycleLength = groupDuration(forwardSegments, this.segmentType);
    lastIndex = lastIndexOfGroup(forwardSegments);
    firstIndex = firstIndexOfGroup(forwardSegments);
    phase = 2;
    segIndex = 0;
    baseProgress = 0f;
    walked = 0f;
    firstLap = true;
    finished = false;
    forward = true;
    if (!World.updateList.contains(this)) {
      World.updateList.add(this);
    }
  }

  public void setColorIndex(int index) {
    if (meshType == 2) {
      model.setAtlasFrame(index, this);
    } else {
      model.setAtlasFrame(index, this);
    }
  }

  // Turns the heading gradually towards the direction, limited by the speed
  public void turnTowards(Vector32 direction) {
    // Heading in degrees comes from acos of z with the sign of x. The heading is then unwrapped so
    // the turn takes the short way. With speed 4 each call covers 0.2 of the gap, and from 170
    // towards -170 it unwraps to 190 and reaches 174.
    float maxStep = 1.0F;
    Vector32 dir = new Vector32();
    dir.set(direction.x, direction.y, direction.z);
    dir.normalize();
    float angle = (float) Math.acos(dir.z);
    // Heading is 0 for +z and takes the sign of x, so direction 1, 0, 0 gives 90 and -1, 0, 0
    // gives -90.
    float heading = ((float) Math.asin(dir.x) < 0.0F ? -angle : angle) / MathUtils.degreesToRadians;
    float diff = heading - rotation.y;
    if (diff > 180.0F) {
      heading -= 360.0F;
    } else if (diff < -180.0F) {
      heading += 360.0F;
    }
    // With maxSpeed 30 the fraction would be 1.5, so it is capped at maxStep and the heading is
    // reached in one call.
    float turn = 0.05F * maxSpeed;
    float amount = !(turn > 1.0F) ? turn : maxStep;
    rotation.y = MathUtil.lerp(rotation.y, heading, amount);
    if (rotation.y >= 180.0F) {
      rotation.y = rotation.y - 360.0F;
    }
    if (rotation.y <= -180.0F) {
      rotation.y = rotation.y + 360.0F;
    }
  }

  /**
   * Same heading and unwrapping as turnTowards, but with fraction 1, so the heading is set in one
   * call and then wrapped.
   */
  public void snapTowards(Vector32 direction) {
    Vector32 dir = new Vector32();
    dir.set(direction.x, direction.y, direction.z);
    dir.normalize();
    float angle = (float) Math.acos(dir.z);
    float heading = ((float) Math.asin(dir.x) < 0.0F ? -angle : angle) / MathUtils.degreesToRadians;
    float diff = heading - rotation.y;
    if (diff > 180.0F) {
      heading -= 360.0F;
    } else if (diff < -180.0F) {
      heading += 360.0F;
    }
    rotation.y = MathUtil.lerp(rotation.y, heading, 1.0F);
    if (rotation.y >= 180.0F) {
      rotation.y = rotation.y - 360.0F;
    }
    if (rotation.y <= -180.0F) {
      rotation.y = rotation.y + 360.0F;
    }
  }

  /**
   * Pitch comes from acos of z with the sign of y and is stored negated, so direction 0, 1, 0
   * gives rotation.x -90.
   */
  public void pitchTowards(Vector32 direction) {
    Vector32 dir = new Vector32();
    dir.set(direction.x, direction.y, direction.z);
    dir.normalize();
    float angle = (float) Math.acos(dir.z);
    float pitch = ((float) Math.asin(dir.y) < 0.0F ? -angle : angle) / MathUtils.degreesToRadians;
    float diff = pitch - rotation.x;
    if (diff > 180.0F) {
      pitch -= 360.0F;
    } else if (diff < -180.0F) {
      pitch += 360.0F;
    }
    rotation.x = -pitch;
    if (rotation.x >= 180.0F) {
      rotation.x = rotation.x - 360.0F;
    }
    if (rotation.x <= -180.0F) {
      rotation.x = rotation.x + 360.0F;
    }
  }

  /**
   * Sets the heading outright, with the same angle and wrapping as turnTowards.
   */
  public void setHeading(Vector32 direction) {
    Vector32 dir = new Vector32();
    dir.set(direction.x, direction.y, direction.z);
    dir.normalize();
    float angle = (float) Math.acos(dir.z);
    float heading = ((float) Math.asin(dir.x) < 0.0F ? -angle : angle) / MathUtils.degreesToRadians;
    float diff = heading - rotation.y;
    if (diff > 180.0F) {
      heading -= 360.0F;
    } else if (diff < -180.0F) {
      heading += 360.0F;
    }
    rotation.y = heading;
    if (rotation.y >= 180.0F) {
      rotation.y = rotation.y - 360.0F;
    }
    if (rotation.y <= -180.0F) {
      rotation.y = rotation.y + 360.0F;
    }
  }

  // Index of the part owning the vertex closest to the point
  public int nearestPart(Vector32 point) {
    // Each listed vertex is turned by the object's rotation, with y negated here, and moved by the
    // position before its distance to the point is measured.
    rotator.setRotationZXY(rotation.x * MathUtils.degreesToRadians, rotation.z * MathUtils.degreesToRadians, -rotation.y * MathUtils.degreesToRadians);
    Vector32 vertex = new Vector32();
    Vector32 offset = new Vector32();
    float best = 3E08F;
    int result = 0;
    for (int i = 0; i < parts.length; i++) {
      int j = 0;
      while (j < parts[i].normalData.length) {
        // A vertex index selects the x, y and z values at index*3 in the model's position data.
        vertex.set(model.getPosition(parts[i].normalData[j] * 3), model.getPosition(parts[i].normalData[j] * 3 + 1), model.getPosition(parts[i].normalData[j] * 3 + 2));
        rotator.transformVector(vertex, vertex);
        vertex.add(vertex, position);
        vertex.subtractInto(offset, point);
        float distance = offset.length();
        if (distance < best) {
          result = i;
        } else {
          distance = best;
        }
        j++;
        best = distance;
      }
    }
    return result;
  }

  /**
   * Walks every vertex of the model's positions, turned by the rotation and moved by the position,
   * and stores the closest one in nearest. If no vertex is within 3E08, nearest keeps its old
   * value.
   */
  public void findNearestVertex(Vector32 point) {
    rotator.setRotationZXY(rotation.x * MathUtils.degreesToRadians, rotation.z * MathUtils.degreesToRadians, rotation.y * MathUtils.degreesToRadians);
    Vector32 vertex = new Vector32();
    Vector32 offset = new Vector32();
    float best = 3E08F;
    for (int i = 0; i < model.getPositionCount(); i += 3) {
      vertex.set(model.getPosition(i), model.getPosition(i + 1), model.getPosition(i + 2));
      rotator.transformVector(vertex, vertex);
      vertex.add(vertex, position);
      vertex.subtractInto(offset, point);
      float distance = offset.length();
      if (distance < best) {
        nearest.set(vertex);
        best = distance;
      }
    }
  }

  public void dispose() {}

  /**
   * Textures and effect sounds are loaded on the first late update, once loading or spawning has
   * settled their names.
   */
  @Override
  public void lateUpdate(World world) {
    super.lateUpdate(world);
    // While texturePending stays true the object is handed to World.renderer on each late update,
    // and sound loading waits.
    if (texturePending) {
      World.renderer.add(this);
    } else if (iconName != null && model.primarySound == null) {
      // the game's objects name their sounds in prepareNextPath, after their texture has come
      model.loadSounds(this);
    }
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void onRelease() {}

}
