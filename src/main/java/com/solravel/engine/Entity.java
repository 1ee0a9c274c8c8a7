/*
 * A spinnable, optionally animated scene object built on Vehicle. readFrom loads its settings and
 * registers it in the World grid cells listed in the stream, and prepareNextPath records the home
 * pose that restart returns to. spinTowards (given a point and a body's contact) or applySpin set
 * spinVelocity and call setActive2(false), which queues the entity in World.updateListD and lets
 * update2 turn its rotation within minAngle and maxAngle while the velocity eases toward 0. Pose
 * lookups blend rest mesh data toward segment anchors into poseCoords and poseValues, and attachTo
 * relays points to a particle emitter. onAdd, onRemove and onRelease keep World.aiList and the
 * grid in step with the entity's layer.
 */
package com.solravel.engine;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

public class Entity extends Vehicle {
    /**
     * When 1, update2 eases rotation.y back toward 0 once the y spin has nearly stopped.
     */
    public int stabilize;
    public int group;
    float nearestDist;
    public boolean interactive;
    public float range;
    public float epsilon;
    /**
     * Emitter that attachTo feeds; while it is null attachTo does nothing.
     */
    ParticleEmitter target;
    public float speed;
    /**
     * Spin rate per axis: y drives rotation.y and x drives rotation.x in update2. Set by
     * spinTowards and applySpin, zeroed by restart.
     */
    public Vector32 spinVelocity;
    public Vector32 center;
    public float scaleX;
    /**
     * Upper limit for rotation in update2; any value above 360 removes the limit.
     */
    public float maxAngle;
    public boolean paused2;
    /**
     * Lower limit for rotation in update2; any value below -360 removes the limit.
     */
    public float minAngle;
    public int layer;
    /**
     * Grid cell lists from World.gridCells that readChildren put this entity in.
     */
    public SortableList children;
    public float scaleY;
    public Vector32 homeRotation;
    /**
     * Captured with homeRotation by prepareNextPath and restored by restart.
     */
    public Vector32 homePosition;
    /**
     * Blended normals for the current frame, sized to mesh.normals by prepareNextPath; poseCoords
     * is the same for vertices.
     */
    public float[] poseValues;
    /**
     * True while the entity is at rest; false puts it in World.updateListD and lets update2 run
     * the spin.
     */
    private boolean active2;
    /**
     * Only mode 1 lets spinTowards and applySpin change the spin.
     */
    public int spinMode;
    public Vector32 facing;
    /**
     * Last point attachTo emitted at, so moves within 0.2 of it do not emit again.
     */
    Vector32 lastTarget;
    Vector32 tmpC;
    float nearestDist2;
    boolean hit;
    float bestDist;

    /**
     * Nonzero components pick the spin: x or z turn rotation.y and y turns rotation.x. spinTowards
     * also transforms it into facing.
     */
    public Vector32 spinAxes;
    /**
     * 1 makes pose lookups and getVertexCount read the model instead of the mesh.
     */
    public int kind2;
    public float[] poseCoords;
    public boolean visibleFlag;
    public String meshName;
    public MobileBody hitInfo;
    boolean wasHit;
    /**
     * Read by update2 at a limit: the velocity is reversed only while this is false.
     */
    public boolean bounceOnLimit;
    public int parentIndex;
    public Mesh mesh;
    Vector32 tmpE;
    Vector32 tmpF;
    Vector32 rayOrigin;
    public Vector32 tmpA;
    Vector32 tmpD;
    public Vector32 tmpB;
    Vector32 nearestPoint;
    Vector32 tmpPos;
    public boolean collidable;
    public boolean enabled;
    /**
     * Keys whose grid entries onRelease has refreshed in the current frame: the entity's position,
     * or releaseKey when releaseFlag is 1. Emptied when World.frameIndex moves on.
     */
    static SortableList releasePool = new SortableList();
    /**
     * World.frameIndex for which releasePool was last cleared; -1 makes the first onRelease clear
     * it.
     */
    static int releaseFrame = -1;
    /**
     * 1 makes onRelease deduplicate on releaseKey instead of on position.
     */
    public int releaseFlag = 0;
    public Element releaseKey = null;

    {
        // The initializer runs after the super constructor and before each constructor body, so
        // the copy constructor overwrites these defaults and copies into the spinAxes allocated
        // here.
        mesh = null;
        target = null;
        lastTarget = new Vector32();
        kind2 = 0;
        spinMode = 0;
        stabilize = 0;
        spinAxes = new Vector32();
        minAngle = 0.0f;
        maxAngle = 0.0f;
        facing = new Vector32();
        spinVelocity = new Vector32();
        tmpPos = new Vector32();
        bounceOnLimit = false;
        enabled = true;
        collidable = true;
        nearestDist = 300000000.0f;
        hit = false;
        hitInfo = null;
        rayOrigin = new Vector32();
        nearestPoint = new Vector32();
        tmpA = new Vector32();
        nearestDist2 = 300000000.0f;
        bestDist = 300000000.0f;
        wasHit = false;
        tmpB = new Vector32();
        tmpC = new Vector32();
        center = new Vector32();
        tmpD = new Vector32();
        tmpE = new Vector32();
        tmpF = new Vector32();
        range = 20.0f;
        poseCoords = null;
        poseValues = null;
        scaleX = 1.0f;
        scaleY = 1.0f;
        active2 = true;
        children = new SortableList();
        paused2 = false;
        parentIndex = -1;
        layer = 0;
        visibleFlag = true;
        group = 0;
        interactive = true;
        homePosition = new Vector32();
        homeRotation = new Vector32();
        epsilon = 0.004f;
    }

    /**
     * Passes model to Vehicle; the fields keep the initializer defaults until readFrom fills them.
     */
    public Entity(int model) {
        super(model);
    }

    /**
     * Copy used by spawnChild: position and index go to Vehicle, speed, spin settings, limits,
     * range, layer and group are copied from entity, and a new Mesh is built from entity.mesh.
     * kind2, bounceOnLimit and the home pose keep their defaults.
     */
    public Entity(Vector32 position, Entity entity, int index) {
        super(position, entity, index);
        this.speed = entity.speed;
        this.spinMode = entity.spinMode;
        this.stabilize = entity.stabilize;
        this.spinAxes.x = entity.spinAxes.x;
        this.spinAxes.y = entity.spinAxes.y;
        this.spinAxes.z = entity.spinAxes.z;
        this.minAngle = entity.minAngle;
        this.maxAngle = entity.maxAngle;
        this.range = entity.range;
        this.layer = entity.layer;
        this.group = entity.group;
        this.mesh = new Mesh(this, entity.mesh);
    }

    /**
     * Only in spinMode 1. The sign of the x spin follows tmpC.z as last set by spinTowards.
     * setActive2(false) queues the entity so that update runs the spin.
     */
    public void applySpin(float f) {
        if (this.spinMode == 1) {
            // f is scaled by speed and negated for the y spin: f 2 and speed 3 give spinVelocity.y
            // -6.
            if (this.spinAxes.z > 0.0f) {
                this.spinVelocity.y = (-f) * this.speed;
            }
            if (this.spinAxes.y > 0.0f) {
                if (tmpC.z > 0.0f) {
                    this.spinVelocity.x = (-f) * this.speed;
                } else {
                    this.spinVelocity.x = f * this.speed;
                }
            }
            setActive2(false);
        }
    }

    /**
     * Lerps each float from the rest mesh toward segment.anchor by f: rest 2, anchor 6 and f 0.25
     * give 2 + 4 * 0.25 = 3. Without an anchor the pose is a copy of the rest mesh. poseCoords and
     * poseValues must already be allocated by prepareNextPath, and anchor arrays must be at least
     * as long as the rest arrays.
     */
    @Override
    public void onFrame(float f, ModelPart segment) {
        int i;
        if (this.hasAnimations) {
            if (segment.anchor == null) {
                for (i = 0; i < this.mesh.vertices.length; i++) {
                    this.poseCoords[i] = this.mesh.vertices[i];
                }
                for (i = 0; i < this.mesh.normals.length; i++) {
                    this.poseValues[i] = this.mesh.normals[i];
                }
                return;
            }
            for (i = 0; i < this.mesh.vertices.length; i++) {
                this.poseCoords[i] = this.mesh.vertices[i] + ((segment.anchor.vertices[i] - this.mesh.vertices[i]) * f);
            }
            for (i = 0; i < this.mesh.normals.length; i++) {
                this.poseValues[i] = this.mesh.normals[i] + ((segment.anchor.normals[i] - this.mesh.normals[i]) * f);
            }
        }
    }

    /**
     * Lerps between two anchors: f 0 gives segment2's pose and f 1 gives segment's, so anchor
     * values 4 and 8 with f 0.75 give 4 + 4 * 0.75 = 7. If either anchor is missing the rest mesh
     * is copied instead.
     */
    @Override
    public void onBlend(float f, ModelPart segment, ModelPart segment2) {
        int i;
        if (this.hasAnimations) {
            if (segment.anchor == null || segment2.anchor == null) {
                for (i = 0; i < this.mesh.vertices.length; i++) {
                    this.poseCoords[i] = this.mesh.vertices[i];
                }
                for (i = 0; i < this.mesh.normals.length; i++) {
                    this.poseValues[i] = this.mesh.normals[i];
                }
                return;
            }
            for (i = 0; i < this.mesh.vertices.length; i++) {
                this.poseCoords[i] = segment2.anchor.vertices[i] + ((segment.anchor.vertices[i] - segment2.anchor.vertices[i]) * f);
            }
            for (i = 0; i < this.mesh.normals.length; i++) {
                this.poseValues[i] = segment2.anchor.normals[i] + ((segment.anchor.normals[i] - segment2.anchor.normals[i]) * f);
            }
        }
    }

    public void spinTowards(Vector32 vector32, MobileBody mobileBody) {
        if (this.spinMode == 1) {
            this.tmpC.set(this.spinAxes);
            // rotation holds degrees, so each angle is converted to radians; the rotator built
            // from them turns the spin axes, copied into tmpC, into facing.
            this.rotator.setRotationZXY(this.rotation.x * MathUtils.degreesToRadians, this.rotation.z * MathUtils.degreesToRadians, (-this.rotation.y) * MathUtils.degreesToRadians);
            this.rotator.transformVector(this.facing, this.tmpC);
            this.facing.normalize();
            this.tmpC.set(vector32);
            this.tmpC.normalize();
            // Both vectors are unit length, so dot is the cosine between facing and the direction
            // to vector32, from -1 to 1.
            float dot = this.facing.dot(this.tmpC);
            // tmpC is reused here for the contact offset, flattened to the horizontal plane.
            // length is therefore the horizontal distance to the contact.
            mobileBody.contactVector.subtractInto(this.tmpC, this.position);
            this.tmpC.y = 0.0f;
            float length = this.tmpC.length();
            if (this.spinAxes.z != 0.0f) {
                // The spin grows with the horizontal lever length: dot 0.5, length 4 and speed 2
                // give spinVelocity.y -4.
                this.spinVelocity.y = (-dot) * length * this.speed;
            }
            if (this.spinAxes.x != 0.0f) {
                this.spinVelocity.y = (-dot) * length * this.speed;
            }
            if (this.spinAxes.y != 0.0f) {
                // tmpC now holds the flattened contact offset, so its z picks the sign of the x
                // spin, and applySpin later reads the same z.
                if (tmpC.z > 0.0f) {
                    this.spinVelocity.x = (-dot) * length * this.speed;
                } else {
                    this.spinVelocity.x = dot * length * this.speed;
                }
            }
            setActive2(false);
        }
    }

    public void isNear(Mesh mesh, Vector32 vector32) {
    }

    @Override
    public void readFrom(DataReader dataReader) {
        // Fields are read in stream order after Vehicle's own, so this order must match the
        // writer; the list of grid cells comes last.
        super.readFrom(dataReader);
        this.kind2 = dataReader.readInt();
        this.meshName = dataReader.readString();
        this.speed = dataReader.readFloat();
        this.spinMode = dataReader.readInt();
        this.stabilize = dataReader.readInt();
        this.spinAxes.x = dataReader.readFloat();
        this.spinAxes.y = dataReader.readFloat();
        this.spinAxes.z = dataReader.readFloat();
        this.minAngle = dataReader.readFloat();
        this.maxAngle = dataReader.readFloat();
        this.range = dataReader.readFloat();
        this.layer = dataReader.readInt();
        this.group = dataReader.readInt();
        readChildren(dataReader);
    }

    public void onHit(MobileBody mobileBody) {
    }

    /**
     * Default forwards to onHit, dropping the mesh and point.
     */
    public void onHitBy(MobileBody mobileBody, Mesh mesh, Vector32 vector32) {
        onHit(mobileBody);
    }

    public void setActive2(boolean active) {
        this.active2 = active;
        // The contains check keeps the entity in World.updateListD at most once however often a
        // spin is applied.
        if (!active) {
            if (!World.updateListD.contains(this)) {
                World.updateListD.add(this);
            }
        } else {
            World.updateListD.remove(this);
        }
    }

    @Override
    public void prepareNextPath() {
        super.prepareNextPath();
        // The current pose becomes the home pose for restart, and pose buffers are reallocated to
        // the rest mesh sizes, dropping earlier blended values.
        this.homePosition.set(this.position);
        this.homeRotation.set(this.rotation);
        if (this.hasAnimations) {
            this.poseCoords = new float[this.mesh.vertices.length];
            this.poseValues = new float[this.mesh.normals.length];
        }
    }

    public void onSeparate(Mesh mesh, Vector32 vector322) {
    }

    public void readChildren(DataReader dataReader) {
        // Cell ids run until a -1 terminator. Each id's list in World.gridCells is created on
        // first use; the entity joins each list once, even if an id repeats, and the list is kept
        // in children. cursor is set to the id on each join.
        int cellId = dataReader.readInt();
        while (cellId != -1) {
            SortableList sortableList = (SortableList) World.gridCells.get(cellId);
            if (sortableList == null) {
                sortableList = new SortableList();
                World.gridCells.put(cellId, sortableList);
                sortableList.add(this);
                sortableList.cursor = cellId;
                this.children.add(sortableList);
            } else if (!sortableList.contains(this)) {
                sortableList.add(this);
                sortableList.cursor = cellId;
                this.children.add(sortableList);
            }
            cellId = dataReader.readInt();
        }
    }

    @Override
    public void step(World world) {
        super.step(world);
    }

    public Entity spawnChild(Vector32 vector32, int i) {
        Entity entity = new Entity(vector32, this, i);
        // Blended children with blend mode 2 or 3 go to layer E and other blended children to
        // layer D. Children without blending go through addObject.
        if (entity.blendEnabled == 1) {
            if (entity.blendMode == 2 || entity.blendMode == 3) {
                World.addToLayerE(entity);
            } else {
                World.addToLayerD(entity);
            }
        } else {
            World.addObject(entity);
        }
        return entity;
    }

    @Override
    public void restart() {
        super.restart();
        this.enabled = true;
        // Zeroing the spin and setActive2(true) take the entity off World.updateListD, so update2
        // stops turning it until the next contact.
        this.spinVelocity.setZero();
        setActive2(true);
        setPositionTo(this.homePosition);
        copyRotation(this.homeRotation);
        // An owned entity registers its owner in listeners once; an unowned one is removed and
        // added again.
        if (this.owner != null) {
            if (!listeners.contains(this.owner)) {
                listeners.add(this.owner);
            }
        } else {
            listeners.remove(this);
            listeners.add(this);
        }
    }

    public void onEnter() {
    }

    /**
     * With kind2 1 values come from the model. Otherwise the blended pose is read only when the
     * current segment has an anchor, and the rest mesh is used in every other case.
     */
    public float getPoseTranslation(int i) {
        if (this.kind2 == 1) {
            return this.model.getPosition(i);
        }
        if (this.hasAnimations) {
            float f;
            if (this.nextFrame == null) {
                f = this.mesh.vertices[i];
            } else if (this.nextFrame.anchor == null) {
                f = this.mesh.vertices[i];
            } else {
                f = this.poseCoords[i];
            }
            return f;
        }
        return this.mesh.vertices[i];
    }

    @Override
    public Vehicle spawn(Vector32 vector32, int i) {
        return spawnChild(vector32, i);
    }

    public float getPoseRotation(int i) {
        // Same choice as getPoseTranslation, applied to normals: the model, poseValues or
        // mesh.normals.
        if (this.kind2 == 1) {
            return this.model.getNormal(i);
        }
        if (this.hasAnimations) {
            float f;
            if (this.nextFrame == null) {
                f = this.mesh.normals[i];
            } else if (this.nextFrame.anchor == null) {
                f = this.mesh.normals[i];
            } else {
                f = this.poseValues[i];
            }
            return f;
        }
        return this.mesh.normals[i];
    }

    @Override
    public boolean update2(World world) {
        // Returns false when Vehicle's update fails or the entity is at rest; the spin runs only
        // while active2 is false.
        if (!super.update2(world)) {
            return false;
        }
        if (isActive2()) {
            return false;
        }
        // The z and x spin axes both drive rotation.y from spinVelocity.y; with both set, the step
        // below runs twice in one frame.
        if (this.spinAxes.z != 0.0f) {
            if (this.spinVelocity.y > 0.0f) {
                // The limit test adds the raw velocity, not the scaled step. Velocity 10 and
                // frameTime 16 turn rotation.y by 10 * 16 * 0.05 = 8. A step that would cross
                // maxAngle leaves rotation unchanged and reverses the velocity unless
                // bounceOnLimit is true.
                if (this.rotation.y + this.spinVelocity.y < this.maxAngle || this.maxAngle > 360.0f) {
                    this.rotation.y += this.spinVelocity.y * frameTime() * 0.05f;
                } else if (!bounceOnLimit) {
                    this.spinVelocity.y = -this.spinVelocity.y;
                }
            } else if (this.rotation.y + this.spinVelocity.y > this.minAngle || this.minAngle < -360.0f) {
                this.rotation.y += this.spinVelocity.y * frameTime() * 0.05f;
            } else if (!bounceOnLimit) {
                this.spinVelocity.y = -this.spinVelocity.y;
            }
            // Eases the velocity toward 0 with factor frameTime() * 2e-4, which is 0.0032 at a
            // frameTime of 16.
            this.spinVelocity.y = MathUtil.lerp(this.spinVelocity.y, 0.0f, frameTime() * 2.0E-4f);
        }
        if (this.spinAxes.x != 0.0f) {
            if (this.spinVelocity.y > 0.0f) {
                if (this.rotation.y + this.spinVelocity.y < this.maxAngle || this.maxAngle > 360.0f) {
                    this.rotation.y += this.spinVelocity.y * frameTime() * 0.05f;
                } else if (!bounceOnLimit) {
                    this.spinVelocity.y = -this.spinVelocity.y;
                }
            } else if (this.rotation.y + this.spinVelocity.y > this.minAngle || this.minAngle < -360.0f) {
                this.rotation.y += this.spinVelocity.y * frameTime() * 0.05f;
            } else if (!bounceOnLimit) {
                this.spinVelocity.y = -this.spinVelocity.y;
            }
            this.spinVelocity.y = MathUtil.lerp(this.spinVelocity.y, 0.0f, frameTime() * 2.0E-4f);
        }
        // The y spin axis turns rotation.x with spinVelocity.x under the same limits.
        if (this.spinAxes.y != 0.0f) {
            if (this.spinVelocity.x > 0.0f) {
                if (this.rotation.x + this.spinVelocity.x < this.maxAngle || this.maxAngle > 360.0f) {
                    this.rotation.x += this.spinVelocity.x * frameTime() * 0.05f;
                } else if (!bounceOnLimit) {
                    this.spinVelocity.x = -this.spinVelocity.x;
                }
            } else if (this.rotation.x + this.spinVelocity.x > this.minAngle || this.minAngle < -360.0f) {
                this.rotation.x += this.spinVelocity.x * frameTime() * 0.05f;
            } else if (!bounceOnLimit) {
                this.spinVelocity.x = -this.spinVelocity.x;
            }
            this.spinVelocity.x = MathUtil.lerp(this.spinVelocity.x, 0.0f, frameTime() * 2.0E-4f);
        }
        // Once AngleUtil.isWithin reports the y spin within 0.3, rotation.y is eased toward 0 with
        // factor frameTime() * 0.004.
        if (this.stabilize == 1) {
            if (AngleUtil.isWithin(this.spinVelocity.y, 0.3f)) {
                this.rotation.y = MathUtil.lerp(this.rotation.y, 0.0f, frameTime() * 0.004f);
            }
        }
        // Rebuilds the transform from the new rotation before reporting success.
        refreshTransform();
        return true;
    }

    /**
     * Returns the first bone whose normalData holds an entry e with e * 3 equal to i, so i is the
     * offset of a vertex's first float: i 12 matches entry 4. Bones come from the next frame's
     * anchor when it has one, otherwise from the rest mesh; -1 means no bone holds i.
     */
    public int findPartOf(int i) {
        int i2;
        if (this.hasAnimations) {
            if (this.nextFrame == null) {
                i2 = 0;
                while (i2 < this.mesh.bones.length) {
                    int i3 = 0;
                    while (i3 < this.mesh.bones[i2].normalData.length) {
                        if ((this.mesh.bones[i2].normalData[i3] * 3) != i) {
                            i3++;
                        } else {
                            return i2;
                        }
                    }
                    i2++;
                }
                return -1;
            } else if (this.nextFrame.anchor == null) {
                i2 = 0;
                while (i2 < this.mesh.bones.length) {
                    int i4 = 0;
                    while (i4 < this.mesh.bones[i2].normalData.length) {
                        if ((this.mesh.bones[i2].normalData[i4] * 3) != i) {
                            i4++;
                        } else {
                            return i2;
                        }
                    }
                    i2++;
                }
                return -1;
            } else {
                i2 = 0;
                while (i2 < this.nextFrame.anchor.bones.length) {
                    int i5 = 0;
                    while (i5 < this.nextFrame.anchor.bones[i2].normalData.length) {
                        if ((this.nextFrame.anchor.bones[i2].normalData[i5] * 3) != i) {
                            i5++;
                        } else {
                            return i2;
                        }
                    }
                    i2++;
                }
                return -1;
            }
        }
        i2 = 0;
        while (i2 < this.mesh.bones.length) {
            int i6 = 0;
            while (i6 < this.mesh.bones[i2].normalData.length) {
                if ((this.mesh.bones[i2].normalData[i6] * 3) != i) {
                    i6++;
                } else {
                    return i2;
                }
            }
            i2++;
        }
        return -1;
    }

    public void attachTo(Vector32 vector32) {
        // A point within 0.2 of the last one is skipped. A null point emits at the entity's own
        // position on every call and leaves lastTarget unchanged. Particle.update2 calls this with
        // each particle's position.
        if (this.target != null) {
            if (vector32 != null) {
                if (!vector32.nearlyEquals(this.lastTarget, 0.2f)) {
                    this.lastTarget.set(vector32);
                    this.target.emit(vector32, true);
                }
            } else {
                this.target.emit(this.position, true);
            }
        }
    }

    public void onCollide(Vector32 vector32) {
    }

    public void onReset() {
    }

    public void onPause() {
    }

    @Override
    public void onAdd() {
        // Layer 1 entities live in World.aiList; others are placed in the grid by readChildren and
        // taken off it in onRemove.
        if (this.layer == 1) {
            World.aiList.add(this);
        }
    }

    @Override
    public void onRemove() {
        if (this.layer == 1) {
            World.aiList.remove(this);
        } else {
            World.removeFromGrid(this);
        }
    }

    public boolean isActive2() {
        return this.active2;
    }

    @Override
    public void onRelease() {
        // Layer 1 entities are handled through World.aiList and skip the grid update.
        if (this.layer != 1) {
            // The first release in a new frame clears the pool: frameIndex 6 after 5 empties it,
            // so each key refreshes once per frame.
            if (releaseFrame != World.frameIndex) {
                releaseFrame = World.frameIndex;
                releasePool.clear();
            }
            if (releaseFlag == 1) {
                // Entities sharing releaseKey refresh the grid once per frame, through whichever
                // releases first.
                if (!releasePool.contains(releaseKey)) {
                    World.updateGridEntries(this);
                    releasePool.add(releaseKey);
                }
            } else if (!releasePool.contains(position)) {
                World.updateGridEntries(this);
                releasePool.add(position);
            }
        }
    }

    public void onResume() {
    }

    public void updatePhysics(World world) {
    }

    public int getVertexCount() {
        // kind2 1 asks the model; otherwise the count is mesh.vertices.length, the number of
        // entries in the rest array.
        if (this.kind2 == 1) {
            return this.model.getPositionCount();
        }
        return this.mesh.vertices.length;
    }
}
