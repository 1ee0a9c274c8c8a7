/*
 * A single textured particle driven by its ParticleEmitter. The constructor staggers its start by
 * index, picks a randomised velocity from the emitter's direction and sets its start scale and
 * colour. Each update2 waits out the delay, then stops, stops at once or respawns when age reaches
 * the lifetime, blends scale, colour and alpha from the emitter's start values to its end values,
 * moves under gravity, optionally against a floor, turns, and passes its new position to the
 * emitter's host entity. offset and setPosition set the origin that respawns return to.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Base;
import com.solravel.render.CachedTexture;
import com.solravel.render.GameApp;

public class Particle extends Base {
    /**
     * Negative while waiting to start; counts up in emitter frame time and is compared with
     * emitter.lifetime.
     */
    public float age;
    public boolean hidden;
    final ParticleEmitter emitter;
    int index;
    boolean finished;  // Set once the particle stops animating
    /**
     * Start point; respawns put position back here.
     */
    Vector32 origin;
    /**
     * Fixed for one life; picked in the constructor and again on each respawn.
     */
    Vector32 velocity;
    Vector32 accel;
    Vector32 force;
    /**
     * Displacement added to position each frame.
     */
    Vector32 drift;
    boolean building;  // Set while the constructor sets the particle up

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
        textures[textureIndex] = tex;
        textureCount = 1;
        building = true;
        index = partIndex;
        // Staggers starts: stepDelay 50 and index 3 give age -150, so this particle waits 150
        // units of emitter frame time.
        age = -emitter.stepDelay * index;

        // Each offset is uniform in [-rand/2, rand/2) plus spawnRange: randX 4 and spawnRange.x 1
        // give [-1, 3). Type 1 keeps the raw result; other types normalise it and scale it to the
        // direction's length, so only the direction is random and the speed equals the direction's
        // length.
        if (emitter.emitType == 1) {
            velocity.setZero();
            emitter.direction.offsetInto(velocity,
                    (float) (Math.random() * emitter.randX - emitter.randX * 0.5f) + emitter.spawnRange.x,
                    (float) (Math.random() * emitter.randY - emitter.randY * 0.5f) + emitter.spawnRange.y,
                    (float) (Math.random() * emitter.randZ - emitter.randZ * 0.5f) + emitter.spawnRange.z);
        } else {
            velocity.setZero();
            emitter.direction.offsetInto(velocity,
                    (float) (Math.random() * emitter.randX - emitter.randX * 0.5f) + emitter.spawnRange.x,
                    (float) (Math.random() * emitter.randY - emitter.randY * 0.5f) + emitter.spawnRange.y,
                    (float) (Math.random() * emitter.randZ - emitter.randZ * 0.5f) + emitter.spawnRange.z);
            velocity.normalize();
            float dirLen = emitter.direction.length();
            velocity.scaleInto(velocity, dirLen);
        }

        setAlpha(emitter.spread);
        setupGeometry();
        setupState();

        // meshType 1 ties the particle to the emitter as owner and adds it to the emitter's
        // children.
        if (emitter.meshType == 1) {
            meshType = 2;
            owner = emitter;
            owner.children.add(this);
        }

        // fastMode 1 syncs the transform once at build time; update2 then sends colour to the
        // emitter instead of the particle.
        if (emitter.fastMode == 1) {
            syncTransform();
        }
        building = false;
    }

    /**
     * The particle starts at the emitter's start scale, as update2 gives it at age 0.
     */
    void setupGeometry() {
        scale.set(emitter.velocityMin);
    }

    /**
     * The particle starts in the emitter's start colour; setAlpha has given it the start alpha.
     */
    void setupState() {
        setRed(emitter.accelMin.x);
        setGreen(emitter.accelMin.y);
        setBlue(emitter.accelMin.z);
    }

    /**
     * Draws the emitter's texture of the given group: the slot of the textures it shares.
     */
    void applyGroup(int group) {
        textureIndex = group;
    }

    /**
     * With direction 1 the particle is placed at offset, so it takes the position this frame's
     * update moved it to.
     */
    void applyWorld(World world) {
        offset.set(position);
    }

    @Override
    public void draw(GameApp gl) {
        // Finished particles are not drawn
        if (finished) return;
        super.draw(gl);
    }

    public void offset(Vector32 target) {
        // Moves the particle only while age is below 0; later calls are ignored until a respawn
        // puts age back below 0.
        if (age < 0.0f) {
            position.set(target);
            origin.set(target);
        }
    }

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
    public boolean update2(World world) {
        // A finished particle does nothing but return true, and draw skips it.
        if (!finished) {
            if (age < 0.0f) {
                // still waiting out the start delay
                age += emitter.frameTime();
            } else {
                if (age >= emitter.lifetime) {
                    if (emitter.lifeMode == 1) {
                        finished = true;   // stop, but still apply this frame
                    } else if (emitter.emitOnce == 1) {
                        finished = true;   // stop immediately
                        return true;
                    } else {
                        // respawn: reset to origin and pick a new velocity
                        accel.setZero();
                        position.set(origin);
                        // From the next frame the respawned particle waits its stagger again; this
                        // frame still runs the ramps and the move below with the negative age.
                        age = -emitter.stepDelay * index;
                        if (emitter.emitType == 1) {
                            velocity.setZero();
                            emitter.direction.offsetInto(velocity,
                                    (float) (Math.random() * emitter.randX - emitter.randX * 0.5f) + emitter.spawnRange.x,
                                    (float) (Math.random() * emitter.randY - emitter.randY * 0.5f) + emitter.spawnRange.y,
                                    (float) (Math.random() * emitter.randZ - emitter.randZ * 0.5f) + emitter.spawnRange.z);
                        } else {
                            velocity.setZero();
                            emitter.direction.offsetInto(velocity,
                                    (float) (Math.random() * emitter.randX - emitter.randX * 0.5f) + emitter.spawnRange.x,
                                    (float) (Math.random() * emitter.randY - emitter.randY * 0.5f) + emitter.spawnRange.y,
                                    (float) (Math.random() * emitter.randZ - emitter.randZ * 0.5f) + emitter.spawnRange.z);
                            velocity.normalize();
                            float dirLen = emitter.direction.length();
                            velocity.scaleInto(velocity, dirLen);
                        }
                        // Alpha goes back to its start value.
                        setAlpha(emitter.spread);
                    }
                }

                // The ramps run over the particle's life: lifetime 1000 and age 250 give inv 0.75
                // and fwd 0.25.
                float inv    = (emitter.lifetime - age) / emitter.lifetime;  // inverse progress
                float fwd    = age / emitter.lifetime;                        // forward progress

                // velocityMin and velocityMax hold the start and end scale: 1 and 3 at fwd 0.25
                // give 0.75 + 0.75 = 1.5.
                scale.x = (emitter.velocityMin.x * inv) + (emitter.velocityMax.x * fwd);
                scale.y = (emitter.velocityMin.y * inv) + (emitter.velocityMax.y * fwd);
                scale.z = (emitter.velocityMin.z * inv) + (emitter.velocityMax.z * fwd);

                // Offset and angle go to the particle, or to the emitter in local space
                if (emitter.fastMode == 0) {
                    setRed((emitter.accelMin.x * inv) + (emitter.accelMax.x * fwd));
                    setGreen((emitter.accelMin.y * inv) + (emitter.accelMax.y * fwd));
                    setBlue((emitter.accelMin.z * inv) + (emitter.accelMax.z * fwd));
                    // Alpha runs from spread at birth to burstRate at the end of life.
                    setAlpha((inv * emitter.spread) + (fwd * emitter.burstRate));
                } else {
                    emitter.setRed((emitter.accelMin.x * inv) + (emitter.accelMax.x * fwd));
                    emitter.setGreen((emitter.accelMin.y * inv) + (emitter.accelMax.y * fwd));
                    emitter.setBlue((emitter.accelMin.z * inv) + (emitter.accelMax.z * fwd));
                    emitter.setAlpha((inv * emitter.spread) + (fwd * emitter.burstRate));
                }

                // Wobble: offset the base coordinates pairwise over time
                if (emitter.colorMode == 1 && emitter.sizeMode != 1) {
                    for (int i = 0; i < baseUvs.length; i++) {
                        model.setUvComponent(baseUvs[i] + (emitter.spreadStep *
                                (age / emitter.tickCount % emitter.spreadSteps)), i);
                        i++;
                        model.setUvComponent(baseUvs[i] + (emitter.spreadStep *
                                (age / (emitter.tickCount * emitter.spreadSteps) % emitter.spreadSteps)), i);
                    }
                    model.pushUvs(this);
                }

                // dt is read once so age and motion use the same step.
                float dt = emitter.frameTime();
                age += dt;
                // Gravity is scaled by the step: gravity y -10 and dt 20 give force y -0.14.
                emitter.gravity.scaleInto(force, dt * 0.0007f);
                accel.add(accel, force);
                accel.add(drift, velocity);
                // Drift, the gained accel plus velocity, is averaged with velocity and then scaled
                // by the step. Accel 0, velocity y 10 and dt 20 give 10 * 0.014 = 0.14.
                drift.add(drift, velocity);
                drift.scaleInto(drift, 0.5f);
                drift.scaleInto(drift, dt * 0.0007f);

                // A nonzero radius acts as a floor. With repeatMode 1 the particle moves only
                // while y is at or above radius, so it stays put once below until a respawn.
                if (emitter.radius != 0.0f) {
                    if (emitter.repeatMode == 1) {
                        if (position.y >= emitter.radius) {
                            position.add(position, drift);
                        }
                    } else {
                        float floorClamp = 0.0f;
                        if (emitter.fadeMode == 1) {
                            // The host's positions hold nine floats per particle, and this reads the
                            // first of them.
                            floorClamp = 1.0f + emitter.hostEntity.positions[index * 9];
                        }
                        // The move is skipped when it would take y below -(radius + floorClamp):
                        // radius 5, y -4 and drift y -2 give 4 + 2 > 5, so the particle stays at
                        // -4.
                        if (!(-position.y - drift.y - floorClamp > emitter.radius)) {
                            position.add(position, drift);
                        }
                    }
                } else {
                    position.add(position, drift);
                }

                // burstCount 1 adds a random turn up to each rate every frame, whatever the frame
                // time; otherwise the rates scale with frame time.
                if (emitter.burstCount == 1) {
                    this.rotation.x = (float) ((Math.random() * emitter.rateA) + this.rotation.x);
                    this.rotation.y = (float) ((Math.random() * emitter.rateB) + this.rotation.y);
                    this.rotation.z = (float) (this.rotation.z + (Math.random() * emitter.rateC));
                } else {
                    this.rotation.x = this.rotation.x + (emitter.rateA * emitter.frameTime());
                    this.rotation.y = this.rotation.y + (emitter.rateB * emitter.frameTime());
                    this.rotation.z = this.rotation.z + (emitter.rateC * emitter.frameTime());
                }

                if (emitter.hostEntity != null) {
                    // The host receives the position after this frame's move.
                    emitter.hostEntity.attachTo(position);
                }
            }
        }
        // update2 always reports success.
        return true;
    }
}
