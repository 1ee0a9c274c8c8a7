/*
 * Turns one level's byte array into a populated World through a resumable state machine: advance
 * runs the stage selected by state, moves state on and returns, so the caller must keep calling it
 * until the static done flag turns true. Early stages read the header and every object record
 * through the little-endian read helpers and register each object in two static Hashtables. Later
 * stages walk the World's lists and use those tables to link objects that refer to each other by
 * name or label. Between stages, tick advances a loading counter on a two-second clock, moves the
 * camera and decides whether a timed load may finish. reset or resetDone must run before a new
 * load so that state returns to 0.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.ObjectList;
import com.solravel.engine.scene.Vehicle;
import com.solravel.grumpygranny.GameWorld;
import com.solravel.render.Actor;
import com.solravel.render.GameApp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads binary level data and builds the scene from it in stages, one stage per call of
 * {@link #advance}, so that loading can be spread over several frames.
 */
public class DataReader
{
    /**
     * Objects from the current load, keyed by their name. The table is shared by every DataReader
     * and rebuilt empty in stage 0, so it is null until the first load starts. Hashtable.put
     * replaces the entry for a repeated name, so the last record wins, and a null key or value
     * throws NullPointerException.
     */
    static Hashtable objectsByName = null;
    /**
     * Vehicle records and emitters keyed by label; stage 15 uses it to attach each path to the
     * object whose label equals the path's name. It has the same lifetime and duplicate rule as
     * objectsByName.
     */
    static Hashtable objectsByLabel = null;
    public static boolean busy = false;
    /**
     * Set once stage 24 finishes the load; only resetDone clears it, and reset leaves it as it is.
     */
    public static boolean done = false;
    public static Vehicle currentParent = null;
    /**
     * Header camera angles in degrees with the sign flipped, kept together with rotX so stage 24
     * can reapply them.
     */
    float rotY;
    float rotZ;
    /**
     * Whole level file loaded in stage 0; every read helper indexes it through readPos, and stage
     * 24 drops it once the scene is built.
     */
    byte[] data;
    /**
     * Count read from the current path record; endIndex is twice this value and bounds the number
     * of floats the pair loop consumes.
     */
    int count;
    int endIndex;
    Float leadFloat;
    int itemType;
    int dataLength;
    /**
     * Camera position from the header with X negated, kept so stage 24 can force the camera back
     * to it after loading has moved it.
     */
    float posX;
    float posY;
    float posZ;
    float rotX;
    /**
     * Name read from the prefix of a type 9 record; it becomes the label of every node built for
     * that path.
     */
    String currentName = "";
    /**
     * Added to every coordinate of a type 9 path, so the stored points are the record's values
     * shifted by this origin.
     */
    Vector32 origin = new Vector32();
    Vector32 offsetVec = new Vector32();
    Vector32 rotation = new Vector32();
    String prevName = "";
    String lastName = "";
    String nameKey = "";
    Vector32 tmpA = new Vector32();
    Vector32 tmpB = new Vector32();
    Vector32 tmpC = new Vector32();
    Vector32 tmpD = new Vector32();
    Vector32 tmpE = new Vector32();
    Vector32 tmpF = new Vector32();
    /**
     * Byte offset of the next unread value; every read helper advances it by the bytes it
     * consumed, and stage 1 sets it back to 0 before reading the header.
     */
    int readPos = 0;
    int objectId = 0;
    /**
     * Set in stage 0; tick lets a timed load finish only more than 24 seconds after this moment.
     */
    long startTime = 0L;
    /**
     * Time of the last counter step; tick advances tickCount only when more than 2000 ms have
     * passed since it, or 6000 ms before the first step in intro mode.
     */
    long lastTick = 0L;
    /**
     * When false, tick always reports that the load may finish, so stage 24 completes on its first
     * call.
     */
    boolean timed = false;
    /**
     * Makes the first counter step skip its usual side effect: in intro mode it gates the single
     * onSuspend call, and otherwise it keeps the first step from shifting the camera.
     */
    boolean firstTick = true;
    /**
     * Number of counter steps so far; it jumps from 8 to 10. Stages 18 to 23 compare it before and
     * after tick to learn that a step has happened, and then return.
     */
    int tickCount = 0;
    InputStream stream = null;
    FileInputStream fileStream = null;
    /**
     * Set in stage 0 and used only in stage 24 for updateListB; the other stages use the world
     * passed to each call.
     */
    World world = null;
    /**
     * Stage that the next advance call runs, from 0 to 24; only reset and resetDone set it back to
     * 0.
     */
    private int state = 0;
    private int phase = 0;
    private int extra = 0;
    int extraIndex = 0;
    /**
     * Position inside the list being walked; stages 18 to 23 keep it across calls, so a list
     * resumes where the previous call stopped.
     */
    int listIndex = 0;
    int objIndex = 0;
    /**
     * When set, tick reports that a timed load may finish without waiting for its time and step
     * count.
     */
    public boolean aborted = false;
    
    /**
     * Looks the name up in objectsByName only. The list argument is not consulted, so the object
     * registered under that name by the latest load is returned, or null if there is none. Before
     * stage 0 has ever run, the table is null and this throws NullPointerException.
     */
    public static BaseTransform find(final ObjectList list, final String s) {
        return (BaseTransform)DataReader.objectsByName.get(s);
    }
    
    /**
     * Same name lookup as the ObjectList overload, for callers that hold a SortableList.
     */
    public static BaseTransform find(final SortableList list, final String s) {
        return (BaseTransform)DataReader.objectsByName.get(s);
    }
    
    /**
     * Empties both shared tables and drops currentParent. A load must already have started, since
     * the tables are null before stage 0.
     */
    public static void clearAll() {
        DataReader.objectsByName.clear();
        DataReader.objectsByLabel.clear();
        DataReader.currentParent = null;
    }
    
    /**
     * Prepares for a new load: state 0 then re-reads the file and rebuilds the tables, and the
     * tick clock restarts. It clears the held world but not done, unlike resetDone.
     */
    public void reset() {
        this.firstTick = true;
        this.tickCount = 0;
        this.startTime = 0L;
        this.lastTick = 0L;
        this.aborted = false;
        this.state = 0;
        this.phase = 0;
        this.extra = 0;
        this.world = null;
    }
    
    /**
     * Runs one stage and returns. Each stage that completes sets state to the next value, and most
     * also call tick so the loading counter keeps moving. Stages 18 to 23 may return part-way
     * through a list and resume it on the next call. The world argument must be the same object on
     * every call of one load, because lists filled in early stages are read in later ones.
     */
    public void advance(final int index, final Actor actor, final World world, final boolean timed, final int level) {
        try {
            switch (this.state) {
                case 0: {
                    // Fresh tables for each load, so lookups in this level cannot match names left
                    // over from a previous one.
                    DataReader.objectsByName = new Hashtable();
                    DataReader.objectsByLabel = new Hashtable();
                    this.world = world;
                    this.timed = timed;
                    this.startTime = System.currentTimeMillis();
                    this.lastTick = System.currentTimeMillis();
                    // The whole level is read into memory at once; every later stage parses this
                    // array or uses objects built from it, so stage 0 must run before any other.
                    this.data = GameApp.readLevelData(timed, level);
                    this.dataLength = this.data.length;
                    this.state = 1;
                    this.tick(world);
                    break;
                }
                case 1: {
                    // The header begins at byte 0; resetting here keeps the parse aligned wherever
                    // readPos was left.
                    this.readPos = 0;
                    this.leadFloat = this.readFloat();
                    world.sceneState = this.readInt();
                    // Number of effect commands that follow. Each Command consumes its own bytes
                    // from this reader, so the camera values below start right after the last one.
                    final int effectCount = this.readInt();
                    int effectIndex = 0;
                    while (effectIndex < effectCount) {
                        final Command effect = new Command();
                        effect.read(this);
                        world.effects.add(effect);
                        ++effectIndex;
                    }
                    // The stored X is negated when read while Y and Z are kept; the result goes to
                    // cameraOffset and also stays in posX to posZ for stage 24.
                    this.posX = -this.readFloat();
                    this.posY = this.readFloat();
                    this.posZ = this.readFloat();
                    world.cameraOffset.set(this.posX, this.posY, this.posZ);
                    // angles are stored in radians
                    this.rotX = -this.readFloat() * 57.29578f;
                    this.rotY = -this.readFloat() * 57.29578f;
                    this.rotZ = -this.readFloat() * 57.29578f;
                    world.targetAngles.set(this.rotX, this.rotY, this.rotZ);
                    world.applyTargetRotation();
                    world.viewExtent.x = this.readFloat();
                    world.viewExtent.y = this.readFloat();
                    world.viewExtent.z = this.readFloat();
                    // Zero-terminated name of the object the camera should follow; stage 17 skips
                    // the lookup when it is empty.
                    world.label = this.readString();
                    // Last header value; the object records start right after it.
                    world.setMovementMode(this.readInt());
                    this.state = 2;
                    this.tick(world);
                    break;
                }
                case 2: {
                    // Each pass reads one record: an int type, an int id, then a body consumed by
                    // the created object's readFrom or, for type 9, by the code below. The loop
                    // ends when readPos reaches the array length.
                    while (this.readPos < this.dataLength) {
                        // objectId is handed to the renderer factory or constructor for the
                        // record's type.
                        this.itemType = this.readInt();
                        this.objectId = this.readInt();
                        // Path records carry an extra prefix before their body: a name and nine
                        // floats. The last three are turned into degrees without the sign flip
                        // used for the header angles.
                        if (this.itemType == 9) {
                            this.currentName = this.readString();
                            this.origin.x = this.readFloat();
                            this.origin.y = this.readFloat();
                            this.origin.z = this.readFloat();
                            this.offsetVec.x = this.readFloat();
                            this.offsetVec.y = this.readFloat();
                            this.offsetVec.z = this.readFloat();
                            this.rotation.x = this.readFloat() * 57.29578f;
                            this.rotation.y = this.readFloat() * 57.29578f;
                            this.rotation.z = this.readFloat() * 57.29578f;
                        }
                        // Cases 1, 3, 4, 7, 10 and 12 create Vehicle objects that go into one of
                        // several layers; 2 makes a Mesh, 5 a ModelPart, 8 a ParticleEmitter, 9 a
                        // path and 11 a PointSpawner. A type without a case adds nothing.
                        switch (this.itemType) {
                            // Sprite records test cameraRelative before overlay and lightmapped,
                            // while the other vehicle cases test lightmapped first. An object with
                            // several flags at 1 goes only to the first layer that matches.
                            case 1: {
                                final Vehicle vehicle = world.renderer.createSprite(this.objectId);
                                vehicle.readFrom(this);
                                DataReader.objectsByName.put(vehicle.name, vehicle);
                                DataReader.objectsByLabel.put(vehicle.label, vehicle);
                                if (vehicle.cameraRelative == 1) {
                                    world.addToLayerC(vehicle);
                                    continue;
                                }
                                if (vehicle.overlay == 1) {
                                    world.addToLayerF(vehicle);
                                    continue;
                                }
                                if (vehicle.lightmapped == 1) {
                                    world.addToLayerB(vehicle);
                                    continue;
                                }
                                // Blended vehicles split by mode: 2 or 3 goes to layer E and any
                                // other mode to layer D. With no flag set, the object goes through
                                // addObject.
                                if (vehicle.blendEnabled == 1) {
                                    if (vehicle.blendMode == 2 || vehicle.blendMode == 3) {
                                        world.addToLayerE(vehicle);
                                        continue;
                                    }
                                    world.addToLayerD(vehicle);
                                    continue;
                                }
                                else {
                                    world.addObject(vehicle);
                                    continue;
                                }
                            }
                            case 2: {
                                final Mesh mesh = world.renderer.createTile(this.objectId);
                                mesh.readFrom(this);
                                // Meshes are registered by name only, so objectsByLabel never
                                // finds them.
                                DataReader.objectsByName.put(mesh.name, mesh);
                                // kind 1 marks a collider and takes precedence over state. Other
                                // meshes go to objectsA when state is 0 and to objectsB otherwise,
                                // and stages 9 to 13 handle the three lists separately.
                                if (mesh.kind == 1) {
                                    world.colliders.add(mesh);
                                    continue;
                                }
                                if (mesh.state == 0) {
                                    world.objectsA.add(mesh);
                                    continue;
                                }
                                world.objectsB.add(mesh);
                                continue;
                            }
                            // Sequence players use the same routing as sprites, except that
                            // lightmapped is checked first.
                            case 3: {
                                final Vehicle vehicle2 = new SequencePlayer(this.objectId);
                                vehicle2.readFrom(this);
                                DataReader.objectsByName.put(vehicle2.name, vehicle2);
                                DataReader.objectsByLabel.put(vehicle2.label, vehicle2);
                                if (vehicle2.lightmapped == 1) {
                                    world.addToLayerB(vehicle2);
                                    continue;
                                }
                                if (vehicle2.cameraRelative == 1) {
                                    world.addToLayerC(vehicle2);
                                    continue;
                                }
                                if (vehicle2.overlay == 1) {
                                    world.addToLayerF(vehicle2);
                                    continue;
                                }
                                if (vehicle2.blendEnabled == 1) {
                                    if (vehicle2.blendMode == 2 || vehicle2.blendMode == 3) {
                                        world.addToLayerE(vehicle2);
                                        continue;
                                    }
                                    world.addToLayerD(vehicle2);
                                    continue;
                                }
                                else {
                                    world.addObject(vehicle2);
                                    continue;
                                }
                            }
                            case 4: {
                                final Vehicle vehicle3 = world.renderer.createUnit(this.objectId);
                                vehicle3.readFrom(this);
                                DataReader.objectsByName.put(vehicle3.name, vehicle3);
                                DataReader.objectsByLabel.put(vehicle3.label, vehicle3);
                                if (vehicle3.lightmapped == 1) {
                                    world.addToLayerB(vehicle3);
                                    continue;
                                }
                                if (vehicle3.cameraRelative == 1) {
                                    world.addToLayerC(vehicle3);
                                    continue;
                                }
                                if (vehicle3.overlay == 1) {
                                    world.addToLayerF(vehicle3);
                                    continue;
                                }
                                if (vehicle3.blendEnabled == 1) {
                                    if (vehicle3.blendMode == 2 || vehicle3.blendMode == 3) {
                                        world.addToLayerE(vehicle3);
                                        continue;
                                    }
                                    world.addToLayerD(vehicle3);
                                    continue;
                                }
                                else {
                                    world.addObject(vehicle3);
                                    continue;
                                }
                            }
                            // Model parts are only listed here; stage 4 links each one to the Mesh
                            // whose name equals the part's label.
                            case 5: {
                                final ModelPart modelPart = new ModelPart(this.objectId);
                                modelPart.readFrom(this);
                                DataReader.objectsByName.put(modelPart.name, modelPart);
                                world.extraList.add(modelPart);
                                continue;
                            }
                            // Switch objects route exactly like sequence players.
                            case 7: {
                                final Vehicle vehicle4 = new Switch(this.objectId);
                                vehicle4.readFrom(this);
                                DataReader.objectsByName.put(vehicle4.name, vehicle4);
                                DataReader.objectsByLabel.put(vehicle4.label, vehicle4);
                                if (vehicle4.lightmapped == 1) {
                                    world.addToLayerB(vehicle4);
                                    continue;
                                }
                                if (vehicle4.cameraRelative == 1) {
                                    world.addToLayerC(vehicle4);
                                    continue;
                                }
                                if (vehicle4.overlay == 1) {
                                    world.addToLayerF(vehicle4);
                                    continue;
                                }
                                if (vehicle4.blendEnabled == 1) {
                                    if (vehicle4.blendMode == 2 || vehicle4.blendMode == 3) {
                                        world.addToLayerE(vehicle4);
                                        continue;
                                    }
                                    world.addToLayerD(vehicle4);
                                    continue;
                                }
                                else {
                                    world.addObject(vehicle4);
                                    continue;
                                }
                            }
                            // Emitters go to the world's trigger list; stage 14 may bind them to
                            // an Entity named by templateName.
                            case 8: {
                                final ParticleEmitter particleEmitter = new ParticleEmitter(this.objectId);
                                particleEmitter.readFrom(this);
                                DataReader.objectsByName.put(particleEmitter.name, particleEmitter);
                                DataReader.objectsByLabel.put(particleEmitter.label, particleEmitter);
                                world.addTrigger(particleEmitter);
                                continue;
                            }
                            // Path record. After the prefix come order, count and then count*2
                            // floats: three for the first node, three for a second node, then six
                            // per pair. For example, count 9 gives 18 floats, so two pairs follow
                            // the two nodes.
                            case 9: {
                                final int order = this.readInt();
                                this.count = this.readInt();
                                // Total number of floats to read, compared against index6 below.
                                this.endIndex = this.count * 2;
                                final TreeNode treeNode = new TreeNode();
                                treeNode.label = this.currentName;
                                // The path is registered under its name; stage 15 finds its
                                // vehicle through objectsByLabel using the same string.
                                DataReader.objectsByName.put(treeNode.label, treeNode);
                                treeNode.orientToPath = order;
                                // Each point has the origin from the prefix added to its stored
                                // value.
                                treeNode.position.x = this.readFloat();
                                treeNode.position.x += this.origin.x;
                                treeNode.position.y = this.readFloat();
                                treeNode.position.y += this.origin.y;
                                treeNode.position.z = this.readFloat();
                                treeNode.position.z += this.origin.z;
                                // Only this first node goes to pagesList; stage 15 reads its
                                // position and refCount.
                                world.pagesList.add(treeNode);
                                final TreeNode treeNode5 = new TreeNode();
                                treeNode5.label = this.currentName;
                                treeNode5.position.x = this.readFloat();
                                treeNode5.position.x += this.origin.x;
                                treeNode5.position.y = this.readFloat();
                                treeNode5.position.y += this.origin.y;
                                treeNode5.position.z = this.readFloat();
                                treeNode5.position.z += this.origin.z;
                                // Six floats have already been read for the two nodes.
                                int index6 = 6;
                                treeNode.isInside(treeNode5, treeNode.position);
                                final Vector<SpatialPair> vector = new Vector<>();
                                // each pair takes six values
                                while (index6 < this.endIndex) {
                                    // Each iteration reads exactly six floats and raises index6 by
                                    // 1 plus 5, so index6 counts the floats consumed. With
                                    // endIndex at 6 or less, no pairs are read.
                                    final SpatialPair spatialPair = new SpatialPair(this);
                                    spatialPair.minCorner.x = this.readFloat();
                                    spatialPair.minCorner.x += this.origin.x;
                                    ++index6;
                                    spatialPair.minCorner.y = this.readFloat();
                                    spatialPair.minCorner.y += this.origin.y;
                                    spatialPair.minCorner.z = this.readFloat();
                                    spatialPair.minCorner.z += this.origin.z;
                                    spatialPair.maxCorner.x = this.readFloat();
                                    spatialPair.maxCorner.x += this.origin.x;
                                    spatialPair.maxCorner.y = this.readFloat();
                                    spatialPair.maxCorner.y += this.origin.y;
                                    spatialPair.maxCorner.z = this.readFloat();
                                    spatialPair.maxCorner.z += this.origin.z;
                                    index6 += 5;
                                    vector.add(spatialPair);
                                }
                                // keep cycling through the pairs until every one has been taken in
                                int k = 0;
                                // A pair is dropped once isInside on the first node returns true.
                                // It is tried first with a node at minCorner against maxCorner,
                                // then with a node at maxCorner against minCorner; pairs refused
                                // both ways stay for another pass.
                                while (k < vector.size()) {
                                    final SpatialPair spatialPair2 = vector.get(k);
                                    final TreeNode treeNode6 = new TreeNode();
                                    treeNode6.label = this.currentName;
                                    treeNode6.position.x = spatialPair2.minCorner.x;
                                    treeNode6.position.y = spatialPair2.minCorner.y;
                                    treeNode6.position.z = spatialPair2.minCorner.z;
                                    if (!treeNode.isInside(treeNode6, spatialPair2.maxCorner)) {
                                        treeNode6.position.x = spatialPair2.maxCorner.x;
                                        treeNode6.position.y = spatialPair2.maxCorner.y;
                                        treeNode6.position.z = spatialPair2.maxCorner.z;
                                        if (treeNode.isInside(treeNode6, spatialPair2.minCorner)) {
                                            vector.remove(spatialPair2);
                                        }
                                    }
                                    else {
                                        vector.remove(spatialPair2);
                                    }
                                    // After a removal, the next pair has moved into slot k, so the
                                    // increment passes over it until the next pass. The loop exits
                                    // only once the vector is empty, because k wraps to 0 whenever
                                    // pairs remain.
                                    ++k;
                                    if (k >= vector.size() && vector.size() > 0) {
                                        k = 0;
                                    }
                                }
                                continue;
                            }
                            // Effects, and labels in case 12, use the renderer factory and the
                            // same lightmapped-first routing.
                            case 10: {
                                final Vehicle vehicle5 = world.renderer.createEffect(this.objectId);
                                vehicle5.readFrom(this);
                                DataReader.objectsByName.put(vehicle5.name, vehicle5);
                                DataReader.objectsByLabel.put(vehicle5.label, vehicle5);
                                if (vehicle5.lightmapped == 1) {
                                    world.addToLayerB(vehicle5);
                                    continue;
                                }
                                if (vehicle5.cameraRelative == 1) {
                                    world.addToLayerC(vehicle5);
                                    continue;
                                }
                                if (vehicle5.overlay == 1) {
                                    world.addToLayerF(vehicle5);
                                    continue;
                                }
                                if (vehicle5.blendEnabled == 1) {
                                    if (vehicle5.blendMode == 2 || vehicle5.blendMode == 3) {
                                        world.addToLayerE(vehicle5);
                                        continue;
                                    }
                                    world.addToLayerD(vehicle5);
                                    continue;
                                }
                                else {
                                    world.addObject(vehicle5);
                                    continue;
                                }
                            }
                            // Spawners keep only their shape names here; stage 16 turns them into
                            // objects once all records are known.
                            case 11: {
                                final PointSpawner pointSpawner = new PointSpawner(this.objectId);
                                pointSpawner.readFrom(this);
                                DataReader.objectsByName.put(pointSpawner.name, pointSpawner);
                                world.lateUpdateList.add(pointSpawner);
                                continue;
                            }
                            case 12: {
                                final Vehicle vehicle6 = world.renderer.createLabel(this.objectId);
                                vehicle6.readFrom(this);
                                DataReader.objectsByName.put(vehicle6.name, vehicle6);
                                DataReader.objectsByLabel.put(vehicle6.label, vehicle6);
                                if (vehicle6.lightmapped == 1) {
                                    world.addToLayerB(vehicle6);
                                    continue;
                                }
                                if (vehicle6.cameraRelative == 1) {
                                    world.addToLayerC(vehicle6);
                                    continue;
                                }
                                if (vehicle6.overlay == 1) {
                                    world.addToLayerF(vehicle6);
                                    continue;
                                }
                                if (vehicle6.blendEnabled == 1) {
                                    if (vehicle6.blendMode == 2 || vehicle6.blendMode == 3) {
                                        world.addToLayerE(vehicle6);
                                        continue;
                                    }
                                    world.addToLayerD(vehicle6);
                                    continue;
                                }
                                else {
                                    world.addObject(vehicle6);
                                    continue;
                                }
                            }
                        }
                    }
                    this.state = 3;
                    this.tick(world);
                    break;
                }
                // Linking runs only after stage 2 has registered every record, so an Entity finds
                // its Mesh whatever the order of records in the file.
                case 3: {
                    this.listIndex = 0;
                    while (this.listIndex < world.layerA.size()) {
                        final Vehicle vehicle7 = (Vehicle)world.layerA.get(this.listIndex);
                        // meshType 1 objects load their model here, before stage 18 calls
                        // resolveAnimations on them.
                        if (vehicle7.meshType == 1) {
                            vehicle7.model.load(vehicle7);
                        }
                        if (vehicle7 instanceof Entity) {
                            final Entity entity = (Entity)vehicle7;
                            // The cast requires the name to map to a Mesh; a missing name leaves
                            // mesh null, and no owner is set.
                            entity.mesh = (Mesh)DataReader.objectsByName.get(entity.meshName);
                            if (entity.mesh != null) {
                                entity.mesh.owner = entity;
                            }
                        }
                        ++this.listIndex;
                    }
                    this.listIndex = 0;
                    while (this.listIndex < world.layerB.size()) {
                        final Vehicle vehicle8 = (Vehicle)world.layerB.get(this.listIndex);
                        if (vehicle8.meshType == 1) {
                            vehicle8.model.load(vehicle8);
                        }
                        if (vehicle8 instanceof Entity) {
                            final Entity entity2 = (Entity)vehicle8;
                            entity2.mesh = (Mesh)DataReader.objectsByName.get(entity2.meshName);
                            if (entity2.mesh != null) {
                                entity2.mesh.owner = entity2;
                            }
                        }
                        ++this.listIndex;
                    }
                    this.state = 4;
                    this.tick(world);
                    break;
                }
                // Links model parts to meshes, relying on the names registered in stage 2.
                case 4: {
                    this.extraIndex = 0;
                    while (this.extraIndex < world.extraList.size()) {
                        final ModelPart modelPart2 = (ModelPart)world.extraList.elementAt(this.extraIndex);
                        modelPart2.anchor = (Mesh)DataReader.objectsByName.get(modelPart2.label);
                        if (modelPart2.anchor != null) {
                            // Each anchor mesh records the part in sortKey, so the link runs both
                            // ways; a part with no matching mesh keeps a null anchor.
                            modelPart2.anchor.sortKey = modelPart2;
                        }
                        ++this.extraIndex;
                    }
                    this.state = 5;
                    this.tick(world);
                    break;
                }
                // Same model loading and mesh linking as stage 3, here for layer D; stages 6 and 7
                // repeat it for layers E and F.
                case 5: {
                    this.listIndex = 0;
                    while (this.listIndex < world.layerD.size()) {
                        final Vehicle vehicle9 = (Vehicle)world.layerD.get(this.listIndex);
                        if (vehicle9.meshType == 1) {
                            vehicle9.model.load(vehicle9);
                        }
                        if (vehicle9 instanceof Entity) {
                            final Entity entity3 = (Entity)vehicle9;
                            entity3.mesh = (Mesh)DataReader.objectsByName.get(entity3.meshName);
                            if (entity3.mesh != null) {
                                entity3.mesh.owner = entity3;
                            }
                        }
                        ++this.listIndex;
                    }
                    this.state = 6;
                    this.tick(world);
                    break;
                }
                case 6: {
                    this.listIndex = 0;
                    while (this.listIndex < world.layerE.size()) {
                        final Vehicle vehicle10 = (Vehicle)world.layerE.get(this.listIndex);
                        if (vehicle10.meshType == 1) {
                            vehicle10.model.load(vehicle10);
                        }
                        if (vehicle10 instanceof Entity) {
                            final Entity entity4 = (Entity)vehicle10;
                            entity4.mesh = (Mesh)DataReader.objectsByName.get(entity4.meshName);
                            if (entity4.mesh != null) {
                                entity4.mesh.owner = entity4;
                            }
                        }
                        ++this.listIndex;
                    }
                    this.state = 7;
                    this.tick(world);
                    break;
                }
                case 7: {
                    this.listIndex = 0;
                    while (this.listIndex < world.layerF.size()) {
                        final Vehicle vehicle11 = (Vehicle)world.layerF.get(this.listIndex);
                        if (vehicle11.meshType == 1) {
                            vehicle11.model.load(vehicle11);
                        }
                        if (vehicle11 instanceof Entity) {
                            final Entity entity5 = (Entity)vehicle11;
                            entity5.mesh = (Mesh)DataReader.objectsByName.get(entity5.meshName);
                            if (entity5.mesh != null) {
                                entity5.mesh.owner = entity5;
                            }
                        }
                        ++this.listIndex;
                    }
                    this.state = 8;
                    this.tick(world);
                    break;
                }
                // Attached objects only get their mesh link; their models are not loaded in this
                // stage.
                case 8: {
                    this.listIndex = 0;
                    while (this.listIndex < world.attachedList.size()) {
                        final Vehicle vehicle12 = (Vehicle)world.attachedList.get(this.listIndex);
                        if (vehicle12 instanceof Entity) {
                            final Entity entity6 = (Entity)vehicle12;
                            entity6.mesh = (Mesh)DataReader.objectsByName.get(entity6.meshName);
                            if (entity6.mesh != null) {
                                entity6.mesh.owner = entity6;
                            }
                        }
                        ++this.listIndex;
                    }
                    this.state = 9;
                    this.tick(world);
                    break;
                }
                // Each mesh runs refreshBounds before init; stages 10 and 11 do the same for
                // colliders and then objectsB.
                case 9: {
                    this.objIndex = 0;
                    while (this.objIndex < world.objectsA.size()) {
                        final Mesh mesh2 = (Mesh)world.objectsA.elementAt(this.objIndex);
                        mesh2.refreshBounds();
                        mesh2.init();
                        ++this.objIndex;
                    }
                    this.state = 10;
                    this.tick(world);
                    break;
                }
                case 10: {
                    this.objIndex = 0;
                    while (this.objIndex < world.colliders.size()) {
                        final Mesh mesh3 = (Mesh)world.colliders.elementAt(this.objIndex);
                        mesh3.refreshBounds();
                        mesh3.init();
                        ++this.objIndex;
                    }
                    this.state = 11;
                    this.tick(world);
                    break;
                }
                case 11: {
                    this.objIndex = 0;
                    while (this.objIndex < world.objectsB.size()) {
                        final Mesh mesh4 = (Mesh)world.objectsB.elementAt(this.objIndex);
                        mesh4.refreshBounds();
                        mesh4.init();
                        ++this.objIndex;
                    }
                    this.state = 12;
                    this.tick(world);
                    break;
                }
                // applyTo runs only after all three mesh lists have been initialised in stages 9
                // to 11.
                case 12: {
                    this.objIndex = 0;
                    while (this.objIndex < world.objectsA.size()) {
                        ((Mesh)world.objectsA.elementAt(this.objIndex)).applyTo(world);
                        ++this.objIndex;
                    }
                    // tick runs before state moves on here, which changes nothing because tick
                    // does not read state.
                    this.tick(world);
                    this.state = 13;
                    break;
                }
                case 13: {
                    this.objIndex = 0;
                    while (this.objIndex < world.objectsB.size()) {
                        ((Mesh)world.objectsB.elementAt(this.objIndex)).applyTo(world);
                        ++this.objIndex;
                    }
                    // The header's effect commands name their targets the same way (a Bird's own
                    // command comes with its target and no name).
                    for (int effectIndex = 0; effectIndex < world.effects.size(); ++effectIndex) {
                        if (((Command)world.effects.elementAt(effectIndex)).target == null) {
                            ((Command)world.effects.elementAt(effectIndex)).resolveTargets(world);
                        }
                    }
                    this.state = 14;
                    this.tick(world);
                    break;
                }
                // Emitters with lockFlag 1 are bound both ways to the Entity named by
                // templateName. Other emitters, and names with no match, stay unbound, and the
                // cast requires the name to map to an Entity.
                case 14: {
                    int triggerIndex = 0;
                    while (triggerIndex < world.triggers.size()) {
                        final ParticleEmitter particleEmitter2 = (ParticleEmitter)world.triggers.get(triggerIndex);
                        if (particleEmitter2.lockFlag == 1) {
                            this.listIndex = 0;
                            final Entity entity7 = (Entity)DataReader.objectsByName.get(particleEmitter2.templateName);
                            if (entity7 != null) {
                                entity7.target = particleEmitter2;
                                particleEmitter2.owner = entity7;
                            }
                        }
                        ++triggerIndex;
                    }
                    this.tick(world);
                    this.state = 15;
                    break;
                }
                // Each listed path adds its refCount to world.loadedCount and moves the object
                // with the same label onto the path's first point.
                case 15: {
                    int j = 0;
                    while (j < world.pagesList.size()) {
                        final TreeNode treeNode7 = (TreeNode)world.pagesList.elementAt(j);
                        world.loadedCount += treeNode7.refCount;
                        this.listIndex = 0;
                        // The lookup uses objectsByLabel, so only records of the types that
                        // register a label can match; the cast requires a Vehicle.
                        final Vehicle vehicle14 = (Vehicle)DataReader.objectsByLabel.get(treeNode7.label);
                        if (vehicle14 != null) {
                            vehicle14.path = treeNode7;
                            vehicle14.setPosition(treeNode7.position);
                        }
                        ++j;
                    }
                    this.state = 16;
                    this.tick(world);
                    break;
                }
                // Shape names that match no object are skipped; a spawner with groupSize 0 calls
                // spawnAll at once with the shapes found.
                case 16: {
                    int spawnerIndex = 0;
                    while (spawnerIndex < world.lateUpdateList.size()) {
                        final PointSpawner pointSpawner2 = (PointSpawner)world.lateUpdateList.elementAt(spawnerIndex);
                        int shapeIndex = 0;
                        while (shapeIndex < pointSpawner2.shapes.size()) {
                            final String str = (String)pointSpawner2.shapes.get(shapeIndex);
                            final Vehicle vehicle15 = (Vehicle)DataReader.objectsByName.get(str);
                            if (vehicle15 != null) {
                                pointSpawner2.sceneNodes.add(vehicle15);
                            }
                            ++shapeIndex;
                        }
                        if (pointSpawner2.groupSize == 0) {
                            pointSpawner2.spawnAll();
                        }
                        ++spawnerIndex;
                    }
                    this.state = 17;
                    this.tick(world);
                    break;
                }
                case 17: {
                    // An empty label means the header named no object to follow.
                    if (!"".equals(world.label)) {
                        final Vehicle vehicle16 = (Vehicle)DataReader.objectsByName.get(world.label);
                        if (vehicle16 != null) {
                            world.setTarget(vehicle16);
                            // Offset from the camera to the target, with both terms negated. For a
                            // target at (1, 2, 3) and a camera at (0, 0, 0) it is (-1, -2, -3),
                            // and fieldOfView becomes its length, about 3.74.
                            world.targetOffset.set(-vehicle16.position.x - world.getCameraX(), -vehicle16.position.y - world.getCameraY(), -vehicle16.position.z - world.getCameraZ());
                            world.fieldOfView = world.targetOffset.length();
                            vehicle16.bounds.set(vehicle16.position);
                        }
                    }
                    this.state = 18;
                    this.tick(world);
                    // Reset after the tick so stage 18 starts its first list at index 0.
                    this.listIndex = 0;
                    break;
                }
                // Stages 18 to 23 call resolveAnimations and prepareNextPath for each object, in
                // the layer order A, B, D, F, E, attached, H; layer H only gets prepareNextPath.
                // listIndex survives the early returns, so the next call carries on from the
                // following object.
                case 18: {
                    // stop after any object that made the loading tick advance, continue on the next call
                    while (this.listIndex < world.layerA.size()) {
                        final Vehicle vehicle17 = (Vehicle)world.layerA.get(this.listIndex);
                        vehicle17.resolveAnimations();
                        vehicle17.prepareNextPath();
                        ++this.listIndex;
                        // Counter value before the tick; a change means a two-second step has
                        // passed, so this call returns and the next one resumes.
                        final int tickCount = this.tickCount;
                        this.tick(world);
                        if (tickCount != this.tickCount) {
                            return;
                        }
                    }
                    this.listIndex = 0;
                    while (this.listIndex < world.layerB.size()) {
                        final Vehicle vehicle18 = (Vehicle)world.layerB.get(this.listIndex);
                        vehicle18.resolveAnimations();
                        vehicle18.prepareNextPath();
                        ++this.listIndex;
                        final int tickCount2 = this.tickCount;
                        this.tick(world);
                        if (tickCount2 != this.tickCount) {
                            return;
                        }
                    }
                    // Stage 19 begins with listIndex at 0. Unlike stage 18, stages 19 to 23 do not
                    // call tick once their list is done.
                    this.state = 19;
                    this.listIndex = 0;
                    this.tick(world);
                    break;
                }
                case 19: {
                    while (this.listIndex < world.layerD.size()) {
                        final Vehicle vehicle19 = (Vehicle)world.layerD.get(this.listIndex);
                        vehicle19.resolveAnimations();
                        vehicle19.prepareNextPath();
                        ++this.listIndex;
                        final int tickCount3 = this.tickCount;
                        this.tick(world);
                        if (tickCount3 != this.tickCount) {
                            return;
                        }
                    }
                    this.state = 20;
                    this.listIndex = 0;
                    break;
                }
                case 20: {
                    while (this.listIndex < world.layerF.size()) {
                        final Vehicle vehicle20 = (Vehicle)world.layerF.get(this.listIndex);
                        vehicle20.resolveAnimations();
                        vehicle20.prepareNextPath();
                        ++this.listIndex;
                        final int tickCount4 = this.tickCount;
                        this.tick(world);
                        if (tickCount4 != this.tickCount) {
                            return;
                        }
                    }
                    this.state = 21;
                    this.listIndex = 0;
                    break;
                }
                case 21: {
                    while (this.listIndex < world.layerE.size()) {
                        final Vehicle vehicle21 = (Vehicle)world.layerE.get(this.listIndex);
                        vehicle21.resolveAnimations();
                        vehicle21.prepareNextPath();
                        ++this.listIndex;
                        final int tickCount5 = this.tickCount;
                        this.tick(world);
                        if (tickCount5 != this.tickCount) {
                            return;
                        }
                    }
                    this.state = 22;
                    this.listIndex = 0;
                    break;
                }
                case 22: {
                    while (this.listIndex < world.attachedList.size()) {
                        final Vehicle vehicle22 = (Vehicle)world.attachedList.get(this.listIndex);
                        vehicle22.resolveAnimations();
                        vehicle22.prepareNextPath();
                        ++this.listIndex;
                        final int tickCount6 = this.tickCount;
                        this.tick(world);
                        if (tickCount6 != this.tickCount) {
                            return;
                        }
                    }
                    this.state = 23;
                    this.listIndex = 0;
                    break;
                }
                case 23: {
                    while (this.listIndex < world.layerH.size()) {
                        ((Vehicle)world.layerH.get(this.listIndex)).prepareNextPath();
                        ++this.listIndex;
                        final int tickCount7 = this.tickCount;
                        this.tick(world);
                        if (tickCount7 != this.tickCount) {
                            return;
                        }
                    }
                    this.state = 24;
                    break;
                }
                // Finishing waits until tick returns true. That happens at once for an untimed
                // load; a timed load waits for 24 seconds and ten counter steps, or for an abort.
                // Until then each call only gives the counter a chance to move.
                case 24: {
                    if (this.tick(world)) {
                        world.bufferA.clear();
                        world.bufferB.clear();
                        // Loading moved the camera through setCameraPosition and nudgeCameraX, so
                        // the header position and angles are put back before the level starts.
                        world.forceCameraPosition(this.posX, this.posY, this.posZ);
                        world.setAngles(this.rotX, this.rotY, this.rotZ);
                        world.applyCameraRotation();
                        this.world.updateListB();
                        // The byte array is no longer needed once every record has been parsed and
                        // linked.
                        this.data = null;
                        DataReader.done = true;
                        break;
                    }
                    break;
                }
            }
        }
        finally {
            // Runs after every stage, including early returns; exceptions from the stages still
            // propagate after it.
            try {
                if (this.stream != null) {
                    this.stream.close();
                }
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Advances the loading counter at most once per call and reports whether a timed load may
     * finish. Each step needs more than 2000 ms since lastTick, or 6000 ms before the first step
     * in intro mode. Steps up to count 7 move the camera, and count 8 jumps straight to 10.
     * Outside intro mode, steps at about 2, 4 and so on up to 16 s bring the count to 8, and the
     * step near 18 s makes it 10.
     */
    public boolean tick(final World world) {
        final long elapsed = System.currentTimeMillis() - this.lastTick;
        // Intro mode calls onSuspend on the very first call, before any step; the other mode calls
        // it at the step from count 8.
        if (GameWorld.introMode) {
            if (this.tickCount == 0 && this.firstTick) {
                world.renderer.onSuspend();
                this.firstTick = false;
            }
            // Intro mode waits 6000 ms for the first step and 2000 ms for each later one.
            if (elapsed > (this.tickCount == 0 ? 6000L : 2000L)) {
                this.lastTick = System.currentTimeMillis();
                // Setting 9 here and then incrementing gives 10, so the count goes from 8 straight
                // to 10.
                if (this.tickCount == 8) {
                    this.tickCount = 9;
                }
                else if (this.tickCount <= 7) {
                    // The first intro step places the camera at a fixed point; the steps from
                    // count 1 to 7 each shift it by 10 along X.
                    if (this.tickCount == 0) {
                        world.setCameraPosition(39.93f, -0.394f, -6.98f);
                    }
                    else {
                        world.nudgeCameraX(10.0f);
                    }
                }
                ++this.tickCount;
            }
        }
        else if (elapsed > 2000L) {
            this.lastTick = System.currentTimeMillis();
            if (this.tickCount == 8) {
                world.renderer.onSuspend();
                this.tickCount = 9;
            }
            else if (this.tickCount <= 7) {
                // Outside intro mode, the first step up to count 7 leaves the camera alone, and
                // each later one shifts it by 10 along X.
                if (this.firstTick) {
                    this.firstTick = false;
                }
                else {
                    world.nudgeCameraX(10.0f);
                }
            }
            // Steps beyond 10 keep incrementing with no side effect.
            ++this.tickCount;
        }
        // a timed load is only finished after 24 seconds and ten ticks, unless aborted
        return !this.timed || (System.currentTimeMillis() - this.startTime > 24000L && this.tickCount >= 10) || this.aborted;
    }
    
    /**
     * Reads n little-endian ints in sequence; an n of 0 gives an empty array.
     */
    public int[] readInts(final int n) {
        final int[] values = new int[n];
        for (int i = 0; i < n; ++i) {
            values[i] = this.readInt();
        }
        return values;
    }
    
    /**
     * Bulk read of n three-float vectors into one float array of length 3n; for example, n of 2
     * reads 24 bytes into 6 floats. Unlike readFloat, the bytes are decoded in the platform's
     * native order.
     */
    public float[] readVec3s(final int n) {
        // wrap exposes only n*12 bytes starting at readPos, so the float buffer's limit is exactly
        // 3n; a range past the end of the array throws IndexOutOfBoundsException.
        final FloatBuffer asFloatBuffer = ByteBuffer.wrap(this.data, this.readPos, n * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        final float[] values = new float[asFloatBuffer.limit()];
        asFloatBuffer.get(values);
        // The cursor moves by the bytes taken, so the next read starts right after the last
        // vector.
        this.readPos += n * 3 * 4;
        return values;
    }
    
    /**
     * Assembles four bytes, lowest first: bytes 01 00 00 00 give 1, and FF FF FF FF give -1.
     * Masking each byte with 0xFF stops sign extension from filling the upper bits.
     */
    public int readInt() {
        final int n = (this.data[this.readPos + 3] & 0xFF) << 24 | (this.data[this.readPos + 2] & 0xFF) << 16 | (this.data[this.readPos + 1] & 0xFF) << 8 | (this.data[this.readPos] & 0xFF);
        this.readPos += 4;
        return n;
    }
    
    /**
     * Same as readVec3s with two floats per item: an n of 3 reads 24 bytes into 6 floats.
     */
    public float[] readVec2s(final int n) {
        final FloatBuffer asFloatBuffer = ByteBuffer.wrap(this.data, this.readPos, n * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        final float[] values = new float[asFloatBuffer.limit()];
        asFloatBuffer.get(values);
        this.readPos += n * 2 * 4;
        return values;
    }
    
    /**
     * Decodes the same little-endian layout as readInt and reinterprets the bits as an IEEE 754
     * float, so bytes 00 00 80 3F give 1.0.
     */
    public float readFloat() {
        final float value = Float.intBitsToFloat((this.data[this.readPos + 3] & 0xFF) << 24 | (this.data[this.readPos + 2] & 0xFF) << 16 | (this.data[this.readPos + 1] & 0xFF) << 8 | (this.data[this.readPos] & 0xFF));
        this.readPos += 4;
        return value;
    }
    
    /**
     * Same layout and cost as readVec3s: 3n floats decoded in native order.
     */
    public float[] readNormals(final int n) {
        final FloatBuffer asFloatBuffer = ByteBuffer.wrap(this.data, this.readPos, n * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        final float[] values = new float[asFloatBuffer.limit()];
        asFloatBuffer.get(values);
        this.readPos += n * 3 * 4;
        return values;
    }
    
    /**
     * Reads bytes up to a zero byte and steps past it, so an empty string costs one byte. Each
     * byte becomes its own String in the platform default charset, so multi-byte characters are
     * not joined. With no zero byte left, it throws ArrayIndexOutOfBoundsException.
     */
    public String readString() {
        String concat = "";
        while (this.data[this.readPos] != 0) {
            concat = concat.concat(new String(new byte[] { this.data[this.readPos] }));
            ++this.readPos;
        }
        ++this.readPos;
        return concat;
    }
    
    /**
     * Prepares for another load like reset and also clears done, but keeps the held world, which
     * stage 0 replaces anyway.
     */
    public void resetDone() {
        this.firstTick = true;
        this.tickCount = 0;
        this.startTime = 0L;
        this.lastTick = 0L;
        this.aborted = false;
        this.state = 0;
        this.phase = 0;
        this.extra = 0;
        DataReader.done = false;
    }
}
