/*
 * Steps a movable body each frame, finds its contacts with other entities and with meshes by
 * testing triangle against triangle, and turns an accepted hit into new velocities, a push on the
 * other body and contact callbacks. update2 runs integrate unless the body is flying or active;
 * integrate derives the step's velocities and lengths and then calls updatePhysics, which scans
 * the children lists and World.aiList for overlapping entities and ends with resolveCollisions for
 * the meshes in World.objectsB. The face tests fill the shared ray, normalVector, reflectedNormal
 * and triangle fields, and checkHit or checkBodyInteraction read them at once, the latter handing
 * over to attachBody. Contacts are kept in two lists swapped once per updatePhysics, so commands
 * and the onHitBy of an attach fire only when a contact is new.
 */
package com.solravel.engine;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.OverlapTester;
import com.solravel.engine.math.Ray;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;

/**
 * Takes position, center, half sizes, range, mesh, rotator, the pose arrays, alignVec, maxDist and
 * nearestDist from Entity or its ancestors, since this class declares none of them.
 */
public class MobileBody extends Entity
{
    /**
     * Entity whose state-0 face last set hasContact in checkBodyInteraction; updatePhysics reads
     * its mesh friction to decide whether that contact still holds.
     */
    public Entity collidedBody;
    /**
     * speed2 and speedSquared are the length and squared length of netVelocity taken in
     * integrate's non-resting path; checkBodyInteraction only attaches when speedSquared reaches
     * the face mesh's speed squared.
     */
    public float speed2;
    public float speedSquared;

    /**
     * carryZ, carryY and carryX are set to the frame time at the end of each integrate and zeroed
     * by reset.
     */
    public float carryZ = 0.0F;

    public float carryY = 0.0F;

    public float carryX = 0.0F;

    public long timeStamp = 0L;

    public float timer = 0.0F;

    /**
     * Base offset of the body, copied by the copy constructor and read by readFrom.
     * accumulatedOffset is refilled from it by onPause and by each updatePhysics in which nothing
     * was attached, and an attach trims it to its part along the face.
     */
    public Vector32 offset2 = new Vector32();

    protected Vector32 prevOffset = new Vector32();

    public Vector32 accumulatedOffset = new Vector32();

    protected Vector32 lastOffset = new Vector32();

    public Vector32 velocity = new Vector32();

    public Vector32 pendingVelocity = new Vector32();

    /**
     * Snapshot of netVelocity taken just before an attach or a stop changes it.
     */
    public Vector32 initialVelocity = new Vector32();

    public Vector32 netVelocity = new Vector32();

    public Vector32 tempVelocity = new Vector32();

    /**
     * This step's share of accumulatedOffset, scaled by frame time in integrate; an attach
     * subtracts it again from netVelocity and tempVelocity so the response starts from the
     * velocity without it.
     */
    public Vector32 scratchVector = new Vector32();

    protected Vector32 predictedDirection = new Vector32();

    /**
     * Each non-resting step halves friction2 and scales it by frameTime times 0.0007; checkHit
     * uses its component along the ray direction as the reach for a mesh hit.
     */
    protected Vector32 friction2 = new Vector32();

    public Vector32 lastPosition = new Vector32();

    /**
     * placeAt and setPositionFrom write the new place to both position and lastPosition and keep
     * the old one in previousPosition; setPositionTo and setPositionIfMoving update
     * previousPosition too, while setPosition leaves it alone.
     */
    public Vector32 previousPosition = new Vector32();

    protected Vector32 bounceVector = new Vector32();

    protected boolean skipCollision = false;

    boolean collisionPending = false;

    /**
     * Shared scratch ray: each face test sets origin and direction right before checkHit or
     * checkBodyInteraction, and attachBody then reads hitPoint and hitDistance from that same
     * cast, so nothing may cast again in between.
     */
    protected Ray ray = new Ray();

    public boolean contacted = false;

    /**
     * updatePhysics copies contacted here at its end, so the value outlives the reset of contacted
     * at the start of the next call.
     */
    public boolean contactedPrev = false;

    public boolean grabbed = false;

    protected Vector32 contactVector = new Vector32();

    /**
     * Holds a direction that depends on the caller: this body's face normal, groundNormal, or the
     * ray direction. checkHit and checkBodyInteraction take a dot product with it to size the
     * allowed hit distance.
     */
    protected Vector32 relativeVelocity = new Vector32();

    /**
     * Normal of the face last tested, turned into world orientation for entities; it may stay
     * negated after a second-side test, and attachTo, attachBody and updatePhysics read it
     * afterwards.
     */
    protected Vector32 normalVector = new Vector32();

    protected BaseTransform collidedWith = null;

    // What this body touched in the last frame and in this one (updatePhysics hands them on).
    // collidedWith holds one thing: a body touching two at once, such as the ground and a person,
    // would take each for new in turn on every frame.
    private SortableList touched = new SortableList();

    private SortableList touching = new SortableList();

    public boolean stuck = false;

    public boolean grounded = false;

    public boolean wasInContact = false;

    public boolean hasContact = false;

    public boolean nearGround = false;

    public Vector32 contactNormal = new Vector32();

    public Vector32 contactPoint = new Vector32();

    /**
     * vertex0 to vertex2 hold this body's triangle, worldVertex0 to worldVertex2 the other side's
     * triangle in world space, and edgeNormal the centroid of this body's triangle; all are
     * scratch refilled by each face test.
     */
    Vector32 vertex0 = new Vector32();

    Vector32 vertex1 = new Vector32();

    Vector32 vertex2 = new Vector32();

    Vector32 worldVertex0 = new Vector32();

    Vector32 worldVertex1 = new Vector32();

    Vector32 worldVertex2 = new Vector32();

    Vector32 edgeNormal = new Vector32();

    Vector32 reflectedNormal = new Vector32();

    /**
     * Unit direction of netVelocity, refreshed at the start of updatePhysics and on every attach;
     * the face tests use it as the direction of motion, and the continuous probe casts along it.
     */
    public Vector32 groundNormal = new Vector32();

    public Vector32 scaledNormal = new Vector32();

    public boolean jumping2 = false;

    public boolean climbing = false;

    public boolean sliding = false;

    public boolean dead = false;

    public boolean frozen = false;

    public int lives = 0;

    public float health = 0.0F;

    public float maxHealth = 0.0F;

    public int team = 0;

    public boolean flying = false;

    public int shape = 0;

    public int kind3 = 0;

    boolean moved = false;

    Vector32 groundPoint = new Vector32();

    Vector32 groundNormalCopy = new Vector32();

    Vector32 hitPoint2 = new Vector32();

    boolean airborne = false;

    protected float gravity = 0.0F;

    protected float gravityY = 0.0F;

    protected float gravityZ = 0.0F;

    protected float drag = 0.0F;

    protected float mass = 0.0F;

    public Vector32 forceA = new Vector32();

    public Vector32 forceB = new Vector32();

    public Vector32 impulse = new Vector32();

    public int contactCount = 0;

    public boolean ignoreSame = false;

    /**
     * hitIndexA is the float index of the other entity's face in the current test and becomes
     * parentIndex of both bodies on attach; hitIndexB is this body's face index.
     */
    public int hitIndexA = -1;

    public int hitIndexB = -1;

    public boolean pushed = false;

    /**
     * Entities whose paused2 flag updatePhysics raised in its children scan, so it can lower them
     * again after the scan.
     */
    SortableList visited = new SortableList();

    /**
     * Multiplied by frameTime to give the blend factor that eases velocity toward zero; with
     * 0.0008 and a frame time of 16 the factor is 0.0128.
     */
    public float damping = 0.0008F;

    public boolean canClimb = false;

    public boolean locked2 = false;

    /**
     * When not -1, only meshes, and entities whose mesh has this selectedIndex, are tested;
     * entities with no mesh are not filtered by it.
     */
    public int group2 = -1;

    public int layer2 = 0;

    /**
     * Holds the world triangle for the overlap test that collideFace runs when continuous is
     * false; continuous true switches that method to a ray probe instead.
     */
    public OverlapTester swept = new OverlapTester();

    public boolean continuous = false;

    public Vector32 slideVector = new Vector32();

    public boolean landed = false;

    public Vector32 bounceBase = new Vector32();

    private Vector32 startPosition = new Vector32();

    private Vector32 endPosition = new Vector32();

    private boolean resting = false;

    private Vector32 lastNormal = new Vector32();

    private Vector32 lastDirection = new Vector32();

    // Displacement of the last integration step from lastPosition, and the squared lengths of it
    // and of alignVec.
    Vector32 deltaVec = new Vector32();

    float deltaLengthSquared = 0.0F;

    float alignLengthSquared = 0.0F;

    public MobileBody(int id)
    {
        super(id);
    }

    /**
     * Copies offset2, team, shape and kind3 from source after the Entity copy; these are the same
     * fields readFrom reads, so a field added to one place belongs in the other too.
     */
    public MobileBody(Vector32 vector, MobileBody source, int id)
    {
        super(vector, source, id);
        offset2.x = source.offset2.x;
        offset2.y = source.offset2.y;
        offset2.z = source.offset2.z;
        team = source.team;
        shape = source.shape;
        kind3 = source.kind3;
    }

    /**
     * Tests this body's triangle at float baseIndex of its pose against the mesh triangle at float
     * faceIndex, nine floats per triangle, three per vertex. The pair goes on only when this
     * body's face points along the motion and against the mesh face (both dot products past 0.01),
     * or when the mesh has state 1 and is not dirty; the result comes through checkHit, which
     * records contact without changing velocity.
     */
    public void collideFaces(int baseIndex, int faceIndex, Mesh meshBlock)
    {
        normalVector.set(meshBlock.getNormal(faceIndex), meshBlock.getNormal(faceIndex + 1), meshBlock.getNormal(faceIndex + 2));

        // With kind3 1 the motion direction itself stands in for this body's face normal.
        if(kind3 == 1)
            relativeVelocity.set(groundNormal.x, groundNormal.y, groundNormal.z);
        else
            relativeVelocity.set(getPoseRotation(baseIndex), getPoseRotation(baseIndex + 1), getPoseRotation(baseIndex + 2));

        if(relativeVelocity.dot(groundNormal) > 0.01F && relativeVelocity.dot(normalVector) < -0.01F || meshBlock.state == 1 && !meshBlock.dirty)
        {
            vertex0.set(getPoseTranslation(baseIndex), getPoseTranslation(baseIndex + 1), getPoseTranslation(baseIndex + 2));
            vertex1.set(getPoseTranslation(baseIndex + 3), getPoseTranslation(baseIndex + 4), getPoseTranslation(baseIndex + 5));
            vertex2.set(getPoseTranslation(baseIndex + 6), getPoseTranslation(baseIndex + 7), getPoseTranslation(baseIndex + 8));
            edgeNormal.set(vertex0);
            edgeNormal.add(edgeNormal, vertex1);
            edgeNormal.add(edgeNormal, vertex2);
            edgeNormal.divideInto(edgeNormal, 3F);
            // This body's vertices are moved to world space by position alone, with no rotation,
            // and edgeNormal then holds the centroid of the moved triangle.
            vertex0.add(vertex0, position);
            vertex1.add(vertex1, position);
            vertex2.add(vertex2, position);
            edgeNormal.set(vertex0);
            edgeNormal.add(edgeNormal, vertex1);
            edgeNormal.add(edgeNormal, vertex2);
            edgeNormal.divideInto(edgeNormal, 3F);
            // Mesh vertices are only translated by the mesh position, with no rotation, unlike the
            // entity faces in collideFacesWithBody.
            worldVertex0.set(meshBlock.getVertex(faceIndex), meshBlock.getVertex(faceIndex + 1), meshBlock.getVertex(faceIndex + 2));
            worldVertex1.set(meshBlock.getVertex(faceIndex + 3), meshBlock.getVertex(faceIndex + 4), meshBlock.getVertex(faceIndex + 5));
            worldVertex2.set(meshBlock.getVertex(faceIndex + 6), meshBlock.getVertex(faceIndex + 7), meshBlock.getVertex(faceIndex + 8));
            worldVertex0.add(worldVertex0, meshBlock.position);
            worldVertex1.add(worldVertex1, meshBlock.position);
            worldVertex2.add(worldVertex2, meshBlock.position);

            // shape 1 skips the ray test, so such a body gets no face contact from this method.
            if(shape != 1)
            {
                if(kind3 == 1)
                {
                    // The ray starts range ahead along the motion and points along it.
                    // startPosition holds that offset so attachment can use it.
                    relativeVelocity.scaleInto(startPosition, range);
                    reflectedNormal.set(startPosition);
                    ray.origin.set(position);
                    ray.origin.add(ray.origin, reflectedNormal);
                    ray.direction.set(groundNormal.x, groundNormal.y, groundNormal.z);
                    checkHit(meshBlock);
                } else
                {
                    // The ray leaves the centroid along this step's displacement, and
                    // relativeVelocity becomes that unit direction so checkHit measures friction2
                    // along it.
                    ray.origin.set(edgeNormal);
                    ray.direction.set(alignVec);
                    ray.direction.normalize();
                    edgeNormal.subtractInto(reflectedNormal, center);
                    reflectedNormal.subtractInto(reflectedNormal, position);
                    relativeVelocity.set(ray.direction);
                    checkHit(meshBlock);
                }
            }
        }
    }

    /**
     * Tests this body's face at baseIndex against another entity's face at faceIndex, with the
     * entity's normal and vertices turned by its rotator, which updatePhysics sets just before. A
     * mesh with count 1 gets a second try with its normal flipped, and that flip stays in
     * normalVector for the response.
     */
    public void collideFacesWithBody(int baseIndex, int faceIndex, Entity entity)
    {
        boolean flag = false;
        relativeVelocity.set(getPoseRotation(baseIndex), getPoseRotation(baseIndex + 1), getPoseRotation(baseIndex + 2));
        normalVector.set(entity.getPoseRotation(faceIndex), entity.getPoseRotation(faceIndex + 1), entity.getPoseRotation(faceIndex + 2));
        entity.rotator.transformVector(normalVector, normalVector);
        // extentY 0 asks whether this body's face points along the motion, otherwise whether the
        // entity face points against it; both forms also need the faces to oppose, and state 1
        // passes at once.
        if(entity.mesh.extentY == 0.0F)
        {
            if(relativeVelocity.dot(groundNormal) > 0.01F && relativeVelocity.dot(normalVector) < -0.01F || entity.mesh.state == 1)
                flag = true;
            if(entity.mesh.count == 1 && !flag)
            {
                normalVector.negate();
                if(relativeVelocity.dot(groundNormal) > 0.01F && relativeVelocity.dot(normalVector) < -0.01F || entity.mesh.state == 1)
                    flag = true;
            }
        } else
        {
            if(normalVector.dot(groundNormal) < -0.01F && relativeVelocity.dot(normalVector) < -0.01F || entity.mesh.state == 1)
                flag = true;
            if(entity.mesh.count == 1 && !flag)
            {
                normalVector.negate();
                if(normalVector.dot(groundNormal) < -0.01F && relativeVelocity.dot(normalVector) < -0.01F || entity.mesh.state == 1)
                    flag = true;
            }
        }
        if(flag)
        {
            vertex0.set(getPoseTranslation(baseIndex), getPoseTranslation(baseIndex + 1), getPoseTranslation(baseIndex + 2));
            vertex1.set(getPoseTranslation(baseIndex + 3), getPoseTranslation(baseIndex + 4), getPoseTranslation(baseIndex + 5));
            vertex2.set(getPoseTranslation(baseIndex + 6), getPoseTranslation(baseIndex + 7), getPoseTranslation(baseIndex + 8));
            edgeNormal.set(vertex0);
            edgeNormal.add(edgeNormal, vertex1);
            edgeNormal.add(edgeNormal, vertex2);
            edgeNormal.divideInto(edgeNormal, 3F);
            edgeNormal.add(edgeNormal, position);
            worldVertex0.set(entity.getPoseTranslation(faceIndex), entity.getPoseTranslation(faceIndex + 1), entity.getPoseTranslation(faceIndex + 2));
            worldVertex1.set(entity.getPoseTranslation(faceIndex + 3), entity.getPoseTranslation(faceIndex + 4), entity.getPoseTranslation(faceIndex + 5));
            worldVertex2.set(entity.getPoseTranslation(faceIndex + 6), entity.getPoseTranslation(faceIndex + 7), entity.getPoseTranslation(faceIndex + 8));
            entity.rotator.transformVector(worldVertex0, worldVertex0);
            entity.rotator.transformVector(worldVertex1, worldVertex1);
            entity.rotator.transformVector(worldVertex2, worldVertex2);
            worldVertex0.add(worldVertex0, entity.position);
            worldVertex1.add(worldVertex1, entity.position);
            worldVertex2.add(worldVertex2, entity.position);

            // The ray is cast from the world centroid of this body's face along its unrotated face
            // normal; checkBodyInteraction then decides whether to attach.
            if(shape != 1)
            {
                ray.origin.set(edgeNormal);
                ray.direction.set(getPoseRotation(baseIndex), getPoseRotation(baseIndex + 1), getPoseRotation(baseIndex + 2));
                edgeNormal.subtractInto(reflectedNormal, center);
                reflectedNormal.subtractInto(reflectedNormal, position);
                checkBodyInteraction(entity);
            }
        }
    }

    /**
     * Tests the body as a whole, not one of its faces, against the entity triangle at float index
     * i. Without continuous it ends in attachTo; with continuous it casts a probe along
     * groundNormal from range ahead of the body and hands over to checkBodyInteraction, which may
     * call attachBody.
     */
    public void collideFace(int i, Entity entity)
    {
        if(!continuous)
        {
            normalVector.set(entity.getPoseRotation(i), entity.getPoseRotation(i + 1), entity.getPoseRotation(i + 2));
            entity.rotator.transformVector(normalVector, normalVector);
            worldVertex0.set(entity.getPoseTranslation(i), entity.getPoseTranslation(i + 1), entity.getPoseTranslation(i + 2));
            worldVertex1.set(entity.getPoseTranslation(i + 3), entity.getPoseTranslation(i + 4), entity.getPoseTranslation(i + 5));
            worldVertex2.set(entity.getPoseTranslation(i + 6), entity.getPoseTranslation(i + 7), entity.getPoseTranslation(i + 8));
            entity.rotator.transformVector(worldVertex0, worldVertex0);
            entity.rotator.transformVector(worldVertex1, worldVertex1);
            entity.rotator.transformVector(worldVertex2, worldVertex2);
            worldVertex0.add(worldVertex0, entity.position);
            worldVertex1.add(worldVertex1, entity.position);
            worldVertex2.add(worldVertex2, entity.position);
            swept.vertexA.set(worldVertex0);
            swept.vertexB.set(worldVertex1);
            swept.vertexC.set(worldVertex2);
            reflectedNormal.setZero();
            // The non-continuous path tests the triangle directly at position with reach
            // range and skips the facing test.
            if(swept.intersects(position, range))
                attachTo(entity);
        } else
        {
            // relativeVelocity equals groundNormal here, so the first dot test only asks that the
            // motion direction be non-negligible; the facing rule is otherwise as in
            // collideFacesWithBody.
            relativeVelocity.set(groundNormal.x, groundNormal.y, groundNormal.z);
            normalVector.set(entity.getPoseRotation(i), entity.getPoseRotation(i + 1), entity.getPoseRotation(i + 2));
            entity.rotator.transformVector(normalVector, normalVector);
            boolean flag = false;
            if(entity.mesh.extentY == 0.0F)
            {
                if(relativeVelocity.dot(groundNormal) > 0.01F && relativeVelocity.dot(normalVector) < -0.01F || entity.mesh.state == 1)
                    flag = true;
                if(entity.mesh.count == 1 && !flag)
                {
                    normalVector.negate();
                    if(relativeVelocity.dot(groundNormal) > 0.01F && relativeVelocity.dot(normalVector) < -0.01F || entity.mesh.state == 1)
                        flag = true;
                }
            } else
            {
                if(normalVector.dot(groundNormal) < -0.01F && relativeVelocity.dot(normalVector) < -0.01F || entity.mesh.state == 1)
                    flag = true;
                if(entity.mesh.count == 1 && !flag)
                {
                    normalVector.negate();
                    if(normalVector.dot(groundNormal) < -0.01F && relativeVelocity.dot(normalVector) < -0.01F || entity.mesh.state == 1)
                        flag = true;
                }
            }
            if(flag)
            {
                worldVertex0.set(entity.getPoseTranslation(i), entity.getPoseTranslation(i + 1), entity.getPoseTranslation(i + 2));
                worldVertex1.set(entity.getPoseTranslation(i + 3), entity.getPoseTranslation(i + 4), entity.getPoseTranslation(i + 5));
                worldVertex2.set(entity.getPoseTranslation(i + 6), entity.getPoseTranslation(i + 7), entity.getPoseTranslation(i + 8));
                entity.rotator.transformVector(worldVertex0, worldVertex0);
                entity.rotator.transformVector(worldVertex1, worldVertex1);
                entity.rotator.transformVector(worldVertex2, worldVertex2);
                worldVertex0.add(worldVertex0, entity.position);
                worldVertex1.add(worldVertex1, entity.position);
                worldVertex2.add(worldVertex2, entity.position);
                relativeVelocity.scaleInto(startPosition, range);
                reflectedNormal.set(startPosition);
                ray.origin.set(position);
                ray.origin.add(ray.origin, reflectedNormal);
                ray.direction.set(groundNormal.x, groundNormal.y, groundNormal.z);
                checkBodyInteraction(entity);
            }
        }
    }

    /**
     * Records a contact with a mesh when the ray meets the triangle within reach; it runs the mesh
     * commands and sets collidedWith, leaving velocity alone. Reach is the squared part of
     * friction2 along relativeVelocity plus 0.004: with that part 0.05 the sum is 0.0065, so
     * hitDistance may be up to about 0.081.
     */
    public void checkHit(Mesh mesh)
    {
        if(ray.intersectTriangle(worldVertex0, worldVertex1, worldVertex2, false))
        {
            float f = Math.abs(relativeVelocity.dot(friction2));
            if(ray.hitDistance * ray.hitDistance <= f * f + 0.004F)
            {
                if(beginsContact(mesh))
                    mesh.runCommands(mesh.position, this.mesh, this);
                // collidedWith is set whether or not the contact is new; beginsContact has already
                // done so for a continuing one.
                collidedWith = mesh;
            }
        }
    }

    /**
     * Records a contact of this frame. It begins when the thing is not the last one met and was
     * not touched in the last frame; the caller then makes it collidedWith. A contact that goes on
     * becomes collidedWith here, so that it stays the last thing met.
     */
    protected boolean beginsContact(BaseTransform other)
    {
        touching.add(other);
        boolean begins = other != collidedWith && !touched.contains(other);
        if(!begins)
            collidedWith = other;
        return begins;
    }

    /**
     * Reads the three offset2 components and then team, shape and kind3 after the Entity fields;
     * the reads are positional, so their order must match the stream exactly.
     */
    @Override
    public void readFrom(DataReader reader)
    {
        super.readFrom(reader);
        offset2.x = reader.readFloat();
        offset2.y = reader.readFloat();
        offset2.z = reader.readFloat();
        team = reader.readInt();
        shape = reader.readInt();
        kind3 = reader.readInt();
    }

    /**
     * Response to an overlap contact from collideFace: removes this step's scratchVector from the
     * velocities, takes groundNormal as the new motion direction and links parentIndex on both
     * bodies. It differs from attachBody only in taking position as the contact point and in not
     * moving the body back.
     */
    public void attachTo(Entity entity)
    {
        grabbed = true;
        initialVelocity.set(netVelocity);
        netVelocity.subtractInto(netVelocity, scratchVector);
        tempVelocity.subtractInto(tempVelocity, scratchVector);
        groundNormal.set(netVelocity);
        groundNormal.normalize();
        // rotVec keeps the unit direction of this step's displacement.
        rotVec.set(alignVec);
        rotVec.normalize();
        parentIndex = hitIndexA;
        entity.parentIndex = parentIndex;
        nearestDist = ray.hitDistance;
        // The overlap test (collideFace) casts no ray: the body touches the face where it is.
        contactVector.set(position);
        contacted = true;
        onMesh(entity.mesh);
        // A state-0 face on a body that is not grounded gets the full response; otherwise there is
        // only a push, and only when the entity is not already collidedWith.
        if(entity.mesh.state == 0 && !grounded)
        {
            // accumulatedOffset becomes the part of offset2 along the face, scaled by (1 - |f|)
            // times its length. For offset2 (0,-10,0) on a floor with normal (0,1,0), f is -1 and
            // the result is zero; on a wall with normal (1,0,0), f is 0 and offset2 is kept whole.
            prevOffset.set(offset2);
            prevOffset.normalize();
            float f = normalVector.dot(prevOffset);
            normalVector.scaleInto(scaledNormal, f);
            float f1 = offset2.length();
            prevOffset.subtractInto(prevOffset, scaledNormal);
            prevOffset.scaleInto(accumulatedOffset, (1.0F - Math.abs(f)) * f1);
            float f2 = normalVector.dot(groundNormal);
            predictedDirection.set(tempVelocity);
            predictedDirection.normalize();
            float f3 = normalVector.dot(predictedDirection);
            // f2 is the motion direction against the face normal; below 0.01 the body moves into
            // or along the face. extentY 0 on the entity mesh makes the body slide, any other
            // value makes it bounce.
            if(f2 < 0.01F)
                if(entity.mesh.extentY == 0.0F)
                {
                    // Slide: tempVelocity keeps its length along its direction with the normal
                    // part removed, and velocity takes the motion direction minus its normal part
                    // times speed times (1 - extentX). Moving (0.707,-0.707,0) at speed 2 onto
                    // normal (0,1,0) with extentX 0.25 gives velocity (1.06,0,0).
                    normalVector.scaleInto(scaledNormal, f3);
                    float f4 = tempVelocity.length();
                    predictedDirection.subtractInto(predictedDirection, scaledNormal);
                    predictedDirection.scaleInto(tempVelocity, f4);
                    normalVector.scaleInto(scaledNormal, f2);
                    float f5 = netVelocity.length();
                    groundNormal.subtractInto(groundNormal, scaledNormal);
                    groundNormal.scaleInto(velocity, f5 * (1.0F - entity.mesh.extentX));
                    netVelocity.set(velocity);
                } else
                {
                    // Bounce: groundNormal is reflected about the face, and the new speed is the
                    // old one times this body's mesh extentY and the entity mesh scale.
                    // (0.707,-0.707,0) at speed 2 on normal (0,1,0), with extentY 0.5 and scale 1,
                    // becomes (0.707,0.707,0).
                    tempVelocity.setZero();
                    normalVector.scaleInto(scaledNormal, f2 * 2.0F);
                    float f6 = netVelocity.length();
                    groundNormal.subtractInto(groundNormal, scaledNormal);
                    groundNormal.scaleInto(velocity, f6 * mesh.extentY * entity.mesh.getScale());
                    pendingVelocity.set(velocity);
                    netVelocity.set(velocity);
                }
            // The entity is pushed against its face normal with the new speed times its mesh
            // extentY, so an extentY of 0 makes the impulse zero.
            float f7 = netVelocity.length();
            normalVector.scaleInto(impulse, -(f7 * entity.mesh.extentY));
            entity.spinTowards(impulse, this);
        } else
        if(entity != collidedWith)
        {
            float f8 = netVelocity.length();
            normalVector.scaleInto(impulse, -(f8 * entity.mesh.extentY));
            entity.spinTowards(impulse, this);
        }
        // Commands and onHitBy fire at contactVector only for a contact that begins this frame.
        if(beginsContact(entity))
        {
            collidedWith = entity;
            entity.mesh.runCommands(contactVector, mesh, this);
            entity.onHitBy(this, mesh, contactVector);
        }
    }

    // Tests this body's faces against every overlapping static mesh of the world.
    public void resolveCollisions(World world)
    {
        // 3E8 stands for no hit yet; an attach replaces nearestDist with the ray's hit distance.
        nearestDist = 3E8F;
        int i = 0;
        while(i < World.objectsB.size())
        {
            Mesh meshBlock = (Mesh)World.objectsB.elementAt(i);
            // Skips this body's own mesh, meshes outside group2 and meshes whose owner is
            // disabled.
            if(meshBlock == mesh)
            {
                i++;
                continue;
            }
            if(group2 != -1 && meshBlock.selectedIndex != group2)
            {
                i++;
                continue;
            }
            if(meshBlock.owner != null && !meshBlock.owner.enabled)
            {
                i++;
                continue;
            }
            float f;
            float f1;
            float f2;
            if(meshBlock.mode == 1)
            {
                f = meshBlock.maxX;
                f1 = meshBlock.maxY;
                f2 = meshBlock.maxZ;
            } else
            {
                f = halfX + meshBlock.maxX;
                f1 = meshBlock.maxY + halfY;
                f2 = halfZ + meshBlock.maxZ;
            }
            // Centre-to-centre test on each axis. With mode 1 only the mesh's own extent
            // counts. Otherwise this body's half size is added, so the test catches touching boxes
            // as well as a centre inside the mesh.
            if(Math.abs(center.x + position.x - (meshBlock.position.x + meshBlock.offset.x)) < f && Math.abs(center.y + position.y - (meshBlock.position.y + meshBlock.offset.y)) < f1 && Math.abs(center.z + position.z - (meshBlock.position.z + meshBlock.offset.z)) < f2)
            {
                // A body without a mesh has no faces, so the whole scan stops at the first
                // overlap.
                if(mesh == null)
                    return;
                // A mesh that is not dirty counts as touched as soon as the boxes overlap, with no
                // face test.
                if(!meshBlock.dirty)
                {
                    if(beginsContact(meshBlock))
                        meshBlock.runCommands(meshBlock.position, mesh, this);
                    collidedWith = meshBlock;
                    i++;
                    continue;
                }
                // Each pair of triangles is tested, stepping nine floats per triangle: a body of 4
                // triangles and a mesh of 10 make 40 calls to collideFaces.
                for(int j = 0; j < getVertexCount(); j += 9)
                {
                    for(int k = 0; k < meshBlock.getVertexCount(); k += 9)
                        collideFaces(j, k, meshBlock);
                }
            }
            i++;
        }
    }

    /**
     * Copies this body through the copy constructor and registers the copy with the world:
     * blendEnabled 1 sends it to layer E when blendMode is 2 or 3 and to layer D otherwise, any
     * other blendEnabled to the plain object list.
     */
    public MobileBody spawnChild2(Vector32 vector, int i)
    {
        MobileBody mobilebody = new MobileBody(vector, this, i);
        if(mobilebody.blendEnabled == 1)
        {
            if(mobilebody.blendMode != 2 && mobilebody.blendMode != 3)
                World.addToLayerD(mobilebody);
            else
                World.addToLayerE(mobilebody);
        } else
        {
            World.addObject(mobilebody);
        }
        return mobilebody;
    }

    /**
     * Both position and lastPosition take the new place, so the move is a jump with no step from
     * lastPosition; previousPosition keeps where the body was.
     */
    @Override
    public void placeAt(float f, float f1, float f2)
    {
        previousPosition.x = position.x;
        previousPosition.y = position.y;
        previousPosition.z = position.z;
        position.x = f;
        position.y = f1;
        position.z = f2;
        lastPosition.x = f;
        lastPosition.y = f1;
        lastPosition.z = f2;
    }

    /**
     * Replaces velocity with the vector rather than adding to it and leaves pendingVelocity alone;
     * onPause then refills accumulatedOffset and lastPosition.
     */
    public void addVelocity(Vector32 vector)
    {
        velocity.set(vector);
        onPause();
    }

    /**
     * Hook called by both attach methods with the entity's mesh before the response; empty here.
     */
    protected void onMesh(Mesh mesh)
    {
    }

    /**
     * Response to a ray contact accepted by checkBodyInteraction. It runs the same steps as
     * attachTo with the ray's hit point as contactVector, and in the full response it also moves
     * the body back to the hit before pushing the entity.
     */
    public void attachBody(Entity entity)
    {
        grabbed = true;
        initialVelocity.set(netVelocity);
        netVelocity.subtractInto(netVelocity, scratchVector);
        tempVelocity.subtractInto(tempVelocity, scratchVector);
        groundNormal.set(netVelocity);
        groundNormal.normalize();
        rotVec.set(alignVec);
        rotVec.normalize();
        parentIndex = hitIndexA;
        entity.parentIndex = parentIndex;
        nearestDist = ray.hitDistance;
        contactVector.set(ray.hitPoint);
        contacted = true;
        onMesh(entity.mesh);
        if(entity.mesh.state == 0 && !grounded)
        {
            prevOffset.set(offset2);
            prevOffset.normalize();
            float f = normalVector.dot(prevOffset);
            normalVector.scaleInto(scaledNormal, f);
            float f1 = offset2.length();
            prevOffset.subtractInto(prevOffset, scaledNormal);
            prevOffset.scaleInto(accumulatedOffset, (1.0F - Math.abs(f)) * f1);
            float f2 = normalVector.dot(groundNormal);
            predictedDirection.set(tempVelocity);
            predictedDirection.normalize();
            float f3 = normalVector.dot(predictedDirection);
            if(f2 < 0.01F)
                if(entity.mesh.extentY == 0.0F)
                {
                    normalVector.scaleInto(scaledNormal, f3);
                    float f4 = tempVelocity.length();
                    predictedDirection.subtractInto(predictedDirection, scaledNormal);
                    predictedDirection.scaleInto(tempVelocity, f4);
                    normalVector.scaleInto(scaledNormal, f2);
                    float f5 = netVelocity.length();
                    groundNormal.subtractInto(groundNormal, scaledNormal);
                    groundNormal.scaleInto(velocity, f5 * (1.0F - entity.mesh.extentX));
                    netVelocity.set(velocity);
                } else
                {
                    tempVelocity.setZero();
                    normalVector.scaleInto(scaledNormal, f2 * 2.0F);
                    float f6 = netVelocity.length();
                    groundNormal.subtractInto(groundNormal, scaledNormal);
                    groundNormal.scaleInto(velocity, f6 * mesh.extentY * entity.mesh.getScale());
                    pendingVelocity.set(velocity);
                    netVelocity.set(velocity);
                }
            // Moves the body back so that the point reflectedNormal refers to lands on the hit
            // point. The callers set reflectedNormal before the ray test: it is either the face
            // centroid's offset from center plus position, or the probe offset along the
            // motion. attachTo has no such step and leaves position unchanged.
            contactVector.subtractInto(lastPosition, reflectedNormal);
            position.set(lastPosition);
            float f7 = netVelocity.length();
            normalVector.scaleInto(impulse, -(f7 * entity.mesh.extentY));
            entity.spinTowards(impulse, this);
        } else
        if(entity != collidedWith)
        {
            float f8 = netVelocity.length();
            normalVector.scaleInto(impulse, -(f8 * entity.mesh.extentY));
            entity.spinTowards(impulse, this);
        }
        if(beginsContact(entity))
        {
            collidedWith = entity;
            entity.mesh.runCommands(contactVector, mesh, this);
            entity.onHitBy(this, mesh, contactVector);
        }
    }

    @Override
    public void step(World world)
    {
        super.step(world);
    }

    /**
     * Hook run at the end of onReset, after the velocities are cleared; empty here.
     */
    public void onUpdate()
    {
    }

    /**
     * Keeps children of a MobileBody as MobileBody copies registered by spawnChild2.
     */
    @Override
    public Entity spawnChild(Vector32 vector, int i)
    {
        return spawnChild2(vector, i);
    }

    /**
     * Clears the flags and uses stopAll, not onReset, so the onUpdate hook does not run on
     * restart.
     */
    @Override
    public void restart()
    {
        grounded = false;
        stuck = false;
        ignoreSame = false;
        stopAll();
        super.restart();
    }

    @Override
    public void setPositionIfMoving(float f, float f1, float f2)
    {
        // A part (meshType 2) also flushes the position. A standalone body (0) only moves, and an
        // owner (1) ignores the call.
        switch(meshType)
        {
        case 2:
            previousPosition.x = position.x;
            previousPosition.y = position.y;
            previousPosition.z = position.z;
            position.x = f;
            position.y = f1;
            position.z = f2;
            // setPosition also copies the new place into lastPosition, which case 0 leaves as it
            // was.
            setPosition(position);
            break;

        case 0:
            previousPosition.x = position.x;
            previousPosition.y = position.y;
            previousPosition.z = position.z;
            position.x = f;
            position.y = f1;
            position.z = f2;
            break;
        }
    }

    /**
     * Same as placeAt but from a vector; syncTransform calls it with position itself, which makes
     * previousPosition and lastPosition equal position.
     */
    @Override
    public void setPositionFrom(Vector32 vector)
    {
        previousPosition.x = position.x;
        previousPosition.y = position.y;
        previousPosition.z = position.z;
        position.x = vector.x;
        position.y = vector.y;
        position.z = vector.z;
        lastPosition.x = vector.x;
        lastPosition.y = vector.y;
        lastPosition.z = vector.z;
    }

    /**
     * Decides from the cast set by a face test whether the body attaches to the entity face. After
     * the state-0 bookkeeping, a hit is rejected when it lies behind the origin on a count-1 mesh,
     * when it lies behind on an entity with extentY not 0 that is not visibleFlag, when an
     * interactive entity is hit more than 0.1 behind, or when the body is slower than the mesh
     * speed.
     */
    public void checkBodyInteraction(Entity entity)
    {
        boolean flag = true;
        if(ray.intersectTriangle(worldVertex0, worldVertex1, worldVertex2, false))
        {
            if(entity.mesh.state == 0)
            {
                // Within plus or minus friction of a state-0 face, the body records its current
                // position as the contact reference, keeps in slideVector that position nudged out
                // along the face normal and remembers the normal. Within twice that distance it
                // only counts as nearGround.
                if(ray.hitDistance < entity.mesh.friction && ray.hitDistance > -entity.mesh.friction)
                {
                    contactNormal.set(position);
                    hasContact = true;
                    collidedBody = entity;
                    slideVector.set(normalVector);
                    slideVector.scaleInto(slideVector, 0.1F);
                    position.add(slideVector, slideVector);
                    contactPoint.set(normalVector);
                }
                if(ray.hitDistance < entity.mesh.friction * 2.0F && ray.hitDistance > -entity.mesh.friction * 2.0F)
                    nearGround = true;
            }
            // Reach: the squared hit distance may be at most f squared plus maxDist times 0.01
            // plus the entity epsilon. With f 0.2, maxDist 0.5 and epsilon 0.001 that sum is
            // 0.046, so hits up to about 0.214 away attach.
            float f = Math.abs(relativeVelocity.dot(alignVec));
            boolean flag1 = true;
            if(entity.mesh.count == 1 && ray.hitDistance < -0.001F)
                flag1 = false;
            if(entity.mesh.extentY != 0.0F && !entity.visibleFlag && ray.hitDistance < -0.001F)
                flag = false;
            if((!entity.interactive || !(ray.hitDistance < -0.1D)) && flag && flag1 && ray.hitDistance * ray.hitDistance <= f * f + maxDist * 0.01F + entity.epsilon && speedSquared >= entity.mesh.speed * entity.mesh.speed)
                attachBody(entity);
        }
    }

    /**
     * Runs once per integrate for an enabled collidable body: checks whether the held face contact
     * still holds, resets the per-frame contact state, tests overlapping entities from the
     * children lists and then World.aiList, and ends with the meshes in resolveCollisions.
     */
    @Override
    public void updatePhysics(World world)
    {
        onRelease();
        // The held contact drops once the drift from contactNormal, scaled by its own component
        // along normalVector, is longer than the face's friction: drift (0,0.3,0) on normal
        // (0,1,0) gives length 0.09, kept with friction 0.1.
        if(hasContact)
        {
            position.subtractInto(tmpA, contactNormal);
            float f23 = normalVector.dot(tmpA);
            tmpA.scaleInto(tmpA, f23);
            if(tmpA.length() > collidedBody.mesh.friction)
                hasContact = false;
        } else
        {
            hasContact = false;
        }
        nearGround = false;
        // groundNormal takes the current motion direction before any face test reads it.
        groundNormal.set(netVelocity);
        groundNormal.normalize();
        nearestDist = 3E8F;
        moved = false;
        groundPoint.y = 3E8F;
        groundPoint.x = position.x;
        groundPoint.z = position.z;
        contacted = false;
        // Swapping reuses both lists: touched now holds last frame's contacts and touching starts
        // empty; this must come before any beginsContact of this frame.
        SortableList last = touched;
        touched = touching;
        touching = last;
        touching.clear();
        int j = 0;
        do
        {
            if(j >= children.size)
                break;
            SortableList sortablelist = (SortableList)children.elementAt(j);
            int j2 = 0;
            do
            {
                if(j2 >= sortablelist.size())
                    break;
                Vehicle vehicle = (Vehicle)sortablelist.elementAt(j2);
                if(vehicle != this && (vehicle instanceof Entity))
                {
                    Entity entity = (Entity)vehicle;
                    if(!entity.paused2)
                    {
                        // paused2 marks an entity as seen, so one listed in several children lists
                        // is tested once per call; the mark is set before the filters, so a
                        // filtered entity is skipped in later lists too.
                        visited.add(entity);
                        entity.paused2 = true;
                        if(group2 != -1 && entity.mesh != null && entity.mesh.selectedIndex != group2)
                        {
                            j2++;
                            continue;
                        }
                        if(group != 0 && entity.group != group)
                        {
                            j2++;
                            continue;
                        }
                        if(hitInfo != null && hitInfo == entity)
                        {
                            j2++;
                            continue;
                        }
                        if(entity.hitInfo != null && entity.hitInfo == this)
                        {
                            j2++;
                            continue;
                        }
                        if(!entity.enabled)
                        {
                            j2++;
                            continue;
                        }
                        if(ignoreSame && vehicle.type == type)
                        {
                            j2++;
                            continue;
                        }
                        if(vehicle instanceof MobileBody)
                        {
                            MobileBody mobilebody = (MobileBody)vehicle;
                            if(stuck || mobilebody.stuck)
                            {
                                j2++;
                                continue;
                            }
                        }
                        // Box overlap on each axis from the half sizes of both bodies, before any
                        // face is tested.
                        if(Math.abs(position.x - entity.position.x) < halfX + entity.halfX && Math.abs(position.y - entity.position.y) < halfY + entity.halfY && Math.abs(position.z - entity.position.z) < halfZ + entity.halfZ)
                        {
                            // An entity without a mesh gets a box contact only, reported through
                            // its onCollide.
                            if(entity.mesh == null)
                            {
                                if(beginsContact(entity))
                                {
                                    collidedWith = entity;
                                    entity.onCollide(null);
                                }
                            } else
                            {
                                if(mesh == null)
                                    return;
                                entity.onEnter();
                                // The entity rotator gets the negated Euler angles in radians, in
                                // Z, X, Y order; the face tests below use it to turn the entity's
                                // normals and vertices into world orientation, so this must come
                                // first.
                                entity.rotator.setRotationZXY(-entity.rotation.z * MathUtils.degreesToRadians, -entity.rotation.x * MathUtils.degreesToRadians, -entity.rotation.y * MathUtils.degreesToRadians);
                                // kind3 1 tests the body as a whole against each entity triangle;
                                // otherwise pairs of triangles whose segment boxes overlap are
                                // tested.
                                if(kind3 == 1)
                                {
                                    int j1 = 0;
                                    for(; j1 < entity.getVertexCount(); j1 += 9)
                                    {
                                        // The segment is looked up but not used before collideFace.
                                        Segment segment = (Segment)entity.mesh.segments.get(j1 / 9);
                                        hitIndexA = j1;
                                        collideFace(j1, entity);
                                    }

                                } else
                                {
                                    int k = 0;
                                    for(; k < getVertexCount(); k += 9)
                                    {
                                        Segment segment1 = (Segment)mesh.segments.get(k / 9);
                                        int i1 = 0;
                                        while(i1 < entity.getVertexCount())
                                        {
                                            Segment segment2 = (Segment)entity.mesh.segments.get(i1 / 9);
                                            // Segment boxes: minValue gives the x half sizes,
                                            // maxValue the y and weight the z, each around the
                                            // segment offset plus its owner's position.
                                            if(Math.abs((segment1.offset.x + position.x) - (segment2.offset.x + entity.position.x)) < (segment1.minValue + segment2.minValue) && Math.abs((segment1.offset.y + position.y) - (segment2.offset.y + entity.position.y)) < (segment1.maxValue + segment2.maxValue) && Math.abs((segment1.offset.z + position.z) - (segment2.offset.z + entity.position.z)) < (segment2.weight + segment1.weight))
                                            {
                                                hitIndexA = i1;
                                                hitIndexB = k;
                                                collideFacesWithBody(k, i1, entity);
                                            }
                                            i1 += 9;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
                j2++;
            } while(true);
            j++;
        } while(true);
        // Lowers every paused2 mark set in the scan so the next call, of this or another body,
        // sees those entities again.
        for(SortableList sortablelist1 = visited; sortablelist1 != null; sortablelist1 = sortablelist1.getNext())
        {
            Entity entity1 = (Entity)sortablelist1.getElement();
            if(entity1 != null)
                entity1.paused2 = false;
        }

        visited.clear();
        int k1 = 0;
        do
        {
            if(k1 >= World.aiList.size())
                break;
            Vehicle vehicle1 = (Vehicle)World.aiList.elementAt(k1);
            if(vehicle1 != this && (vehicle1 instanceof Entity))
            {
                Entity entity2 = (Entity)vehicle1;
                if(group2 != -1 && entity2.mesh != null && entity2.mesh.selectedIndex != group2)
                {
                    k1++;
                    continue;
                }
                if(!entity2.enabled)
                {
                    k1++;
                    continue;
                }
                if(ignoreSame && vehicle1.type == type)
                {
                    k1++;
                    continue;
                }
                // AI entities use their mesh extent, or their half sizes without a mesh, turned by
                // their rotation with absolute values taken per axis; unlike the scan above,
                // onHitBy fires on every overlapping call, with no check that the contact is new.
                if(entity2.mesh != null)
                    tmpA.set(entity2.mesh.maxX, entity2.mesh.maxY, entity2.mesh.maxZ);
                else
                    tmpA.set(entity2.halfX, entity2.halfY, entity2.halfZ);
                entity2.rotator.setRotationZXY(-entity2.rotation.z * MathUtils.degreesToRadians, -entity2.rotation.x * MathUtils.degreesToRadians, -entity2.rotation.y * MathUtils.degreesToRadians);
                entity2.rotator.transformVector(tmpA, tmpA);
                tmpA.x = Math.abs(tmpA.x);
                tmpA.y = Math.abs(tmpA.y);
                tmpA.z = Math.abs(tmpA.z);
                if(Math.abs(position.x - entity2.position.x) < halfX + tmpA.x && Math.abs(position.y - entity2.position.y) < halfY + tmpA.y && Math.abs(position.z - entity2.position.z) < halfZ + tmpA.z)
                    entity2.onHitBy(this, mesh, position);
            }
            k1++;
        } while(true);
        contactedPrev = contacted;
        // wasInContact becomes false whenever hasContact is false.
        if(!hasContact)
            wasInContact = hasContact;
        // Without an attach this frame accumulatedOffset goes back to the whole offset2, undoing a
        // trim from an earlier frame.
        if(!contacted)
        {
            accumulatedOffset.set(offset2);
            clearSlideFlag();
        }
        // Meshes are tested last, after the entity contacts of this frame.
        resolveCollisions(world);
    }

    /**
     * Moves the body by the offset as placeAt does, so no velocity is derived from the jump.
     */
    public void offsetPosition(float f, float f1, float f2)
    {
        placeAt(position.x + f, position.y + f1, position.z + f2);
    }

    /**
     * Sets both velocity and pendingVelocity, unlike addVelocity, and then calls onPause.
     */
    public void setVelocity(float f, float f1, float f2)
    {
        velocity.set(f, f1, f2);
        pendingVelocity.set(f, f1, f2);
        onPause();
    }

    /**
     * Moves position and lastPosition without touching previousPosition.
     */
    public void setPosition(Vector32 v)
    {
        position.x = v.x;
        position.y = v.y;
        position.z = v.z;
        lastPosition.x = v.x;
        lastPosition.y = v.y;
        lastPosition.z = v.z;
    }

    /**
     * Same meshType rules as setPositionIfMoving, taking the place from a vector.
     */
    @Override
    public void setPositionTo(Vector32 vector)
    {
        switch(meshType)
        {
        case 2:
            previousPosition.x = position.x;
            previousPosition.y = position.y;
            previousPosition.z = position.z;
            position.x = vector.x;
            position.y = vector.y;
            position.z = vector.z;
            setPosition(position);
            break;

        case 0:
            previousPosition.x = position.x;
            previousPosition.y = position.y;
            previousPosition.z = position.z;
            position.x = vector.x;
            position.y = vector.y;
            position.z = vector.z;
            break;
        }
    }

    /**
     * Does nothing more when Entity.update2 returns false. A flying or active body skips integrate
     * and so every collision test; it only adds the change in lastNormal since the previous call
     * and eases lastNormal toward zero by the factor frameTime times 0.0008.
     */
    @Override
    public boolean update2(World world)
    {
        if(!super.update2(world))
            return false;
        if(flying || isActive2())
        {
            position.add(position, lastNormal);
            position.subtractInto(position, lastDirection);
            lastDirection.set(lastNormal);
            lastNormal.x = MathUtil.lerp(lastNormal.x, 0.0F, frameTime() * 0.0008F);
            lastNormal.y = MathUtil.lerp(lastNormal.y, 0.0F, frameTime() * 0.0008F);
            lastNormal.z = MathUtil.lerp(lastNormal.z, 0.0F, frameTime() * 0.0008F);
        } else
        {
            integrate(world);
        }
        return true;
    }
    
    /**
     * Starts the body over from its current place with the given velocity: the carries are zeroed,
     * lastPosition takes position and both velocity fields take the vector before onPause.
     */
    public void reset(Vector32 vector)
    {
        pushed = true;
        carryZ = 0.0F;
        carryY = 0.0F;
        carryX = 0.0F;
        lastPosition.x = position.x;
        lastPosition.y = position.y;
        lastPosition.z = position.z;
        pendingVelocity.set(vector);
        velocity.set(vector);
        onPause();
    }
    
    /**
     * One physics step. resting takes the real displacement since the last step as netVelocity and
     * moves by velocity; otherwise the step's velocities and lengths are derived for the collision
     * tests. Then updatePhysics runs when enabled and collidable, a near-still body may be
     * stopped, and velocity is eased toward zero.
     */
    protected void integrate(World world)
    {
        if(resting)
        {
            // In this path velocity is eased here and once more at the end of integrate.
            position.subtractInto(netVelocity, previousPosition);
            previousPosition.set(position);
            position.add(position, velocity);
            velocity.x = MathUtil.lerp(velocity.x, 0.0F, frameTime() * damping);
            velocity.y = MathUtil.lerp(velocity.y, 0.0F, frameTime() * damping);
            velocity.z = MathUtil.lerp(velocity.z, 0.0F, frameTime() * damping);
        } else
        {
            // scratchVector gets accumulatedOffset times frameTime times 0.0007 on each axis; with
            // offset (0,-10,0) and a frame time of 16 that is (0,-0.112,0).
            accumulatedOffset.scaleComponentsInto(scratchVector, frameTime() * 0.0007F, frameTime() * 0.0007F, frameTime() * 0.0007F);
            netVelocity.add(friction2, netVelocity);
            netVelocity.add(friction2, scratchVector);
            friction2.scaleInto(friction2, 0.5F);
            friction2.scaleComponentsInto(friction2, frameTime() * 0.0007F, frameTime() * 0.0007F, frameTime() * 0.0007F);
            tempVelocity.add(tempVelocity, scratchVector);
            tempVelocity.add(netVelocity, velocity);
            // speedSquared, maxDist and speed2 set here feed the speed and reach checks of
            // checkBodyInteraction.
            speedSquared = netVelocity.lengthSquared();
            previousPosition.set(position);
            lastPosition.add(position, friction2);
            position.subtractInto(deltaVec, lastPosition);
            deltaLengthSquared = deltaVec.lengthSquared();
            position.subtractInto(alignVec, previousPosition);
            alignLengthSquared = alignVec.lengthSquared();
            maxDist = (float)Math.sqrt(alignLengthSquared);
            speed2 = netVelocity.length();
        }
        if(enabled)
        {
            if(collidable)
                updatePhysics(world);
            else
                onRelease();
        }
        // Counts calls in which AngleUtil.isWithin accepts the squared speed against
        // World.getHeightStep(); once the count passes World.getMaxChunk() it restarts from zero
        // and, unless resting or locked2, the body is stopped through onReset. Without canClimb a
        // body whose collidedWith is a MobileBody is not stopped. onPause also restarts the count.
        if(AngleUtil.isWithin(netVelocity.lengthSquared(), World.getHeightStep()))
        {
            contactCount++;
            if(contactCount > World.getMaxChunk())
            {
                contactCount = 0;
                if(!resting && !locked2)
                {
                    if(canClimb)
                    {
                        onReset();
                        maxDist = 0.0F;
                    } else
                    if(!(collidedWith instanceof MobileBody))
                    {
                        maxDist = 0.0F;
                        onReset();
                    }
                }
            }
        }
        carryX = frameTime();
        carryY = frameTime();
        carryZ = frameTime();
        // lastPosition takes the place reached, except when resting.
        if(!resting)
            lastPosition.set(position);
        velocity.x = MathUtil.lerp(velocity.x, 0.0F, frameTime() * damping);
        velocity.y = MathUtil.lerp(velocity.y, 0.0F, frameTime() * damping);
        velocity.z = MathUtil.lerp(velocity.z, 0.0F, frameTime() * damping);
        onStep();
    }

    @Override
    public void onCollide(Vector32 vector32)
    {
    }
    
    /**
     * After Entity's sync, takes the current place as the start of motion: lastOffset copies
     * offset2, previousPosition and lastPosition become position, and the lastNormal motion is
     * cleared.
     */
    @Override
    public void syncTransform()
    {
        super.syncTransform();
        lastOffset.set(offset2);
        setPositionFrom(position);
        lastNormal.setZero();
        lastDirection.setZero();
    }

    /**
     * Called by updatePhysics when nothing was attached this frame; clears collisionPending.
     */
    protected void clearSlideFlag()
    {
        collisionPending = false;
    }

    /**
     * Stops the body: keeps netVelocity in initialVelocity, zeroes each velocity, offset and
     * friction field, calls setActive2(true) and then runs the onUpdate hook. stopAll does the
     * same without the hook.
     */
    @Override
    public void onReset()
    {
        setActive2(true);
        initialVelocity.set(netVelocity);
        netVelocity.set(0.0F, 0.0F, 0.0F);
        velocity.set(0.0F, 0.0F, 0.0F);
        accumulatedOffset.set(0.0F, 0.0F, 0.0F);
        friction2.setZero();
        tempVelocity.setZero();
        onUpdate();
    }

    public void stopAll()
    {
        setActive2(true);
        initialVelocity.set(netVelocity);
        netVelocity.set(0.0F, 0.0F, 0.0F);
        velocity.set(0.0F, 0.0F, 0.0F);
        accumulatedOffset.set(0.0F, 0.0F, 0.0F);
        friction2.setZero();
        tempVelocity.setZero();
    }

    /**
     * Calls setActive2(false), restarts the stall count and refills accumulatedOffset from offset2
     * and lastPosition from position; addVelocity, setVelocity and reset each end here.
     */
    @Override
    public void onPause()
    {
        setActive2(false);
        contactCount = 0;
        accumulatedOffset.set(offset2);
        lastPosition.set(position);
    }

    /**
     * Hook at the very end of integrate, after velocity has been eased; empty here.
     */
    protected void onStep()
    {
    }
}
