package com.solravel.engine;

import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Base;
import com.solravel.render.CachedTexture;
import com.solravel.render.GameApp;

/**
 * One renderable piece of a ParticleEmitter. A negative age means the particle is still waiting to
 * start. Once finished is set, both update and draw skip it.
 */
public class Particle extends Base {
    public float age;
    public boolean hidden;
    final ParticleEmitter emitter;
    int index;
    boolean finished;  // Set once the particle stops animating
    Vector32 origin;
    Vector32 velocity;
    Vector32 accel;
    Vector32 force;
    Vector32 drift;

    public Particle(ParticleEmitter particleEmitter, int capacity, float[] coords,
                    float[] nrmls, float[] uvData, short[] idx, CachedTexture tex, int partIndex) {
        super(capacity, coords, nrmls, uvData, idx, null);
        finished = false;
        age = 0.0f;
        origin = new Vector32();
        velocity = new Vector32();
        accel = new Vector32();
        force = new Vector32();
        drift = new Vector32();
        hidden = false;

        emitter = particleEmitter;
        textures[textureSlot] = tex;
        textureCount = 1;
        building = true;
        index = partIndex;
        // Start times are staggered by index. With delay 50 and index 3, age starts at -150, so
        // this particle waits 150 time units longer than particle 0.
        age = -emitter.delay * index;

        // Each spread axis gives a random offset in [-spread/2, spread/2) around its center. For
        // example, spreadX 2 and centerX 0 give an x offset in [-1, 1). In mode 1 the offset
        // direction is used as the velocity as is.
        if (emitter.mode == 1) {
            velocity.setZero();
            emitter.direction.offsetInto(velocity,
                    (float) (Math.random() * emitter.spreadX - emitter.spreadX * 0.5f) + emitter.centerX,
                    (float) (Math.random() * emitter.spreadY - emitter.spreadY * 0.5f) + emitter.centerY,
                    (float) (Math.random() * emitter.spreadZ - emitter.spreadZ * 0.5f) + emitter.centerZ);
        } else {
            velocity.setZero();
            emitter.direction.offsetInto(velocity,
                    (float) (Math.random() * emitter.spreadX - emitter.spreadX * 0.5f) + emitter.centerX,
                    (float) (Math.random() * emitter.spreadY - emitter.spreadY * 0.5f) + emitter.centerY,
                    (float) (Math.random() * emitter.spreadZ - emitter.spreadZ * 0.5f) + emitter.centerZ);
            // In other modes only the direction is random. Normalizing and then rescaling by the
            // length of emitter.direction makes every particle's speed equal that length.
            velocity.normalize();
            float dirLen = emitter.direction.length();
            velocity.scaleInto(velocity, dirLen);
        }

        setAngle(emitter.startAngle);
        setupGeometry();
        setupState();

        // The emitter becomes this particle's owner, and the particle is queued on the emitter's
        // pendingList.
        if (emitter.renderMode == 1) {
            renderMode = 2;
            owner = emitter;
            owner.pendingList.add(this);
        }

        if (emitter.localSpace == 1) {
            syncTransform();
        }
        // building stays true through all of the setup above and is cleared only after the
        // optional transform sync.
        building = false;
    }

    @Override
    public void draw(GameApp gl) {
        // Finished particles are not drawn
        if (finished) return;
        super.draw(gl);
    }

    /**
     * Only particles that have not started yet follow the emitter. A running particle keeps the
     * origin it spawned from.
     */
    public void offset(Vector32 target) {
        if (age < 0.0f) {
            position.set(target);
            origin.set(target);
        }
    }

    /**
     * Origin is moved together with position so that a respawn returns here.
     */
    @Override
    public void setPosition(Vector32 v) {
        position.x = v.x;
        position.y = v.y;
        position.z = v.z;
        origin.x = v.x;
        origin.y = v.y;
        origin.z = v.z;
    }

    @Override
    public boolean update(World world) {
        if (!finished) {
            if (age < 0.0f) {
                // still waiting out the start delay
                age += emitter.frameTime();
            } else {
                if (age >= emitter.lifetime) {
                    if (emitter.loop == 1) {
                        finished = true;   // stop, but still apply this frame
                    } else if (emitter.oneShot == 1) {
                        finished = true;   // stop immediately
                        return true;
                    } else {
                        // respawn: reset to origin and pick a new velocity
                        accel.setZero();
                        position.set(origin);
                        // A respawn takes the same staggered negative age again, so each particle
                        // keeps its delay on every cycle.
                        age = -emitter.delay * index;
                        if (emitter.mode == 1) {
                            velocity.setZero();
                            emitter.direction.offsetInto(velocity,
                                    (float) (Math.random() * emitter.spreadX - emitter.spreadX * 0.5f) + emitter.centerX,
                                    (float) (Math.random() * emitter.spreadY - emitter.spreadY * 0.5f) + emitter.centerY,
                                    (float) (Math.random() * emitter.spreadZ - emitter.spreadZ * 0.5f) + emitter.centerZ);
                        } else {
                            velocity.setZero();
                            emitter.direction.offsetInto(velocity,
                                    (float) (Math.random() * emitter.spreadX - emitter.spreadX * 0.5f) + emitter.centerX,
                                    (float) (Math.random() * emitter.spreadY - emitter.spreadY * 0.5f) + emitter.centerY,
                                    (float) (Math.random() * emitter.spreadZ - emitter.spreadZ * 0.5f) + emitter.centerZ);
                            velocity.normalize();
                            float dirLen = emitter.direction.length();
                            velocity.scaleInto(velocity, dirLen);
                        }
                        setAngle(emitter.startAngle);
                    }
                }

                // If invLifetime equals 1/lifetime, then inv + fwd = 1. For example, lifetime 1000
                // and age 250 give inv 0.75 and fwd 0.25.
                float inv    = (emitter.lifetime - age) * emitter.invLifetime;  // inverse progress
                float fwd    = age * emitter.invLifetime;                        // forward progress

                lerped.x = (emitter.startPos.x * inv) + (emitter.endPos.x * fwd);
                lerped.y = (emitter.startPos.y * inv) + (emitter.endPos.y * fwd);
                lerped.z = (emitter.startPos.z * inv) + (emitter.endPos.z * fwd);

                // Offset and angle go to the particle, or to the emitter in local space
                if (emitter.localSpace == 0) {
                    setX((emitter.startOffset.x * inv) + (emitter.endOffset.x * fwd));
                    setY((emitter.startOffset.y * inv) + (emitter.endOffset.y * fwd));
                    setZ((emitter.startOffset.z * inv) + (emitter.endOffset.z * fwd));
                    setAngle((inv * emitter.startAngle) + (fwd * emitter.endAngle));
                } else {
                    emitter.setX((emitter.startOffset.x * inv) + (emitter.endOffset.x * fwd));
                    emitter.setY((emitter.startOffset.y * inv) + (emitter.endOffset.y * fwd));
                    emitter.setZ((emitter.startOffset.z * inv) + (emitter.endOffset.z * fwd));
                    emitter.setAngle((inv * emitter.startAngle) + (fwd * emitter.endAngle));
                }

                // Wobble: offset the base coordinates pairwise over time
                if (emitter.wobble == 1 && emitter.wobbleMode != 1) {
                    // baseCoords is consumed in pairs (i also advances inside the loop), so its
                    // length is expected to be even.
                    for (int i = 0; i < baseCoords.length; i++) {
                        buffer.setCoord(baseCoords[i] + (emitter.wobbleAmp *
                                (age / emitter.wobbleScale % emitter.wobblePeriod)), i);
                        i++;
                        buffer.setCoord(baseCoords[i] + (emitter.wobbleAmp *
                                (age / (emitter.wobbleScale * emitter.wobblePeriod) % emitter.wobblePeriod)), i);
                    }
                    buffer.flush(this);
                }

                float dt = emitter.frameTime();
                age += dt;
                // Gravity and drift use the frame step scaled by 0.0007.
                emitter.gravity.scaleInto(force, dt * 0.0007f);
                accel.add(accel, force);
                accel.add(drift, velocity);
                // Drift is averaged with velocity and then scaled by the step. Drift 0, velocity y
                // 10 and dt 16 give 5 * 0.0112 = 0.056.
                drift.add(drift, velocity);
                drift.scaleInto(drift, 0.5f);
                drift.scaleInto(drift, dt * 0.0007f);

                // A floorLimit of 0 disables the check. In limitMode 1 the particle moves only
                // while y is at or above the limit.
                if (emitter.floorLimit != 0.0f) {
                    if (emitter.limitMode == 1) {
                        if (position.y >= emitter.floorLimit) {
                            position.add(position, drift);
                        }
                    } else {
                        float floorClamp = 0.0f;
                        if (emitter.useFloor == 1) {
                            // followData holds nine floats per particle, and this reads the first
                            // of them.
                            floorClamp = 1.0f + emitter.followTarget.followData[index * 9];
                        }
                        if (!(-position.y - drift.y - floorClamp > emitter.floorLimit)) {
                            position.add(position, drift);
                        }
                    }
                } else {
                    position.add(position, drift);
                }

                // jitter 1 adds a random amount in [0, jitter) each frame. Otherwise the jitter
                // values act as angular rates scaled by frame time.
                if (emitter.jitter == 1) {
                    this.angles.x = (float) ((Math.random() * emitter.jitterX) + this.angles.x);
                    this.angles.y = (float) ((Math.random() * emitter.jitterY) + this.angles.y);
                    this.angles.z = (float) (this.angles.z + (Math.random() * emitter.jitterZ));
                } else {
                    this.angles.x = ((float) (this.angles.x + (emitter.jitterX * emitter.frameTime())));
                    this.angles.y = ((float) (this.angles.y + (emitter.jitterY * emitter.frameTime())));
                    this.angles.z = ((float) (this.angles.z + (emitter.jitterZ * emitter.frameTime())));
                }

                if (emitter.followTarget != null) {
                    // The follow target receives the position after this frame's move.
                    emitter.followTarget.follow(position);
                }
            }
        }
        return true;
    }
}
