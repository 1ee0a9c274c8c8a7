/*
 * Runs a group of particles as one emitter in the scene. Settings come from readFrom or are copied
 * from another emitter, and syncTransform builds particleTotal Particle objects once the texture
 * is present. emit launches the particles from a point with staggered ages and optional random
 * velocity, update2 advances them while the emitter is in view and deactivates it once all have
 * finished, and draw renders those that have started. An emit call on an emitter that is already
 * running starts a pooled copy from children instead, and update2 and draw always recurse into
 * those copies. With useMesh 1 the particles drive hostEntity's model through applySkeleton, and
 * with fastMode 1 update2 writes each particle's vertices every frame while draw uses the
 * inherited draw.
 */
package com.solravel.engine;

import com.badlogic.gdx.math.MathUtils;
import com.solravel.engine.math.AngleUtil;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import com.solravel.render.GameApp;

public class ParticleEmitter extends Vehicle {
   /**
    * Base launch vector: emit uses it as direction when no aim is given or useSpread is off, and
    * its length becomes baseLength.
    */
   public Vector32 origin = new Vector32();
   /**
    * Base velocity for this launch, set afresh by each first-branch emit; particles only take it
    * when useSpread is 1.
    */
   public Vector32 direction = new Vector32();
   public Vector32 velocityMin = new Vector32();
   public Vector32 velocityMax = new Vector32();
   public Vector32 accelMin = new Vector32();
   public Vector32 accelMax = new Vector32();
   public Vector32 spawnRange = new Vector32();
   public int spawnMode = 0;
   /**
    * While true, update2 skips this emitter's particles but the emitter stays active and
    * registered; stop() is the call that deregisters it.
    */
   public boolean stopped = false;
   public int fadeMode = 0;
   public float rateA = 0.0F;
   public float rateB = 0.0F;
   public float rateC = 0.0F;
   public int burstCount = 0;
   public float burstRate = 0.0F;
   public String templateName = "";
   public Entity owner = null;
   public int lifeMode = 0;
   public int colorMode;
   public int sizeMode;
   public int particleTotal;
   /**
    * Age gap between consecutive particles in list order; particles with a negative age are
    * neither drawn nor kept visible, so later ones appear only once their age reaches 0.
    */
   public int stepDelay;
   /**
    * Only used to set invCount to its inverse when the particles are built.
    */
   public int duration;
   /**
    * Width of the centred random offset each axis of a particle's velocity gets in emit when
    * useSpread is 1.
    */
   public float randX;
   public float randY;
   public float randZ;
   public float gravX;
   public float gravY;
   public float gravZ;
   public int emitType;
   public int tickCount;
   public float radius;
   public float spread;
   public int repeatMode;
   public int randomMode;
   /**
    * Number of UV cells jitter chooses from, treated as a square grid; syncTransform turns it into
    * spreadSteps and spreadStep.
    */
   public int spreadCount;
   public int emitOnce;
   /**
    * 1 means the particles feed hostEntity's model instead of being drawn by draw, and emit starts
    * them at the zero position.
    */
   public int useMesh;
   public int billboardMode;
   public float lifetime;
   public int useSpread;
   /**
    * 1 makes draw turn each started particle to face along its velocity.
    */
   public int alignMode = 0;
   /**
    * 1 sets meshType to 1: update2 then writes each particle's vertices every frame, hides
    * finished ones far away, and draw uses the inherited draw.
    */
   public int fastMode = 0;
   /**
    * Total emitters wanted including this one; syncTransform counts it down to 1 while adding that
    * many minus one copies to children, so 3 gives two prepared copies.
    */
   public int extraEmitters = 1;
   public int pendingCount = 1;
   public int lockFlag = 0;
   /**
    * Only changed through setActive, which keeps the world's updateListD in step with it.
    */
   private boolean active = false;
   /**
    * Entity passed to the latest first-branch emit; update2 feeds it particle positions and colour
    * in mesh mode and calls its onResume once all particles have finished.
    */
   public Entity hostEntity = null;
   public Matrix42 matrix = new Matrix42();
   public Vector32 scratch = new Vector32();
   public Vector32 basis = new Vector32();
   /**
    * Scratch objects reused by draw for alignment, so no allocation per particle; they carry
    * nothing from one call to the next.
    */
   public Vector32 tmpDir = new Vector32();
   public Vector32 tmpNorm = new Vector32();
   public Matrix42 tmpRot = new Matrix42();
   /**
    * Pool of copies started by emit while this emitter is running; an entry is reused as soon as
    * it is inactive, and this class never removes entries.
    */
   public SortableList children = new SortableList();
   /**
    * Lets the first emit build the particles when syncTransform has not run before it.
    */
   private boolean initialized = false;
   public boolean dirtyFlag = false;
   /**
    * Set once particles are built; emit clears it when a reused copy needs a different particle
    * count.
    */
   private boolean built = false;
   /**
    * Particles owned by this emitter, created by syncTransform; their list order sets the launch
    * delay each gets in emit.
    */
   public SortableList particles = new SortableList();
   public float spreadStep;
   public int spreadSteps;
   public float invCount;
   /**
    * Length of origin, computed at build time and used by emit to scale an aimed direction.
    */
   public float baseLength;
   // gravX, gravY and gravZ as the acceleration a particle gains each frame.
   public Vector32 gravity = new Vector32();

   public ParticleEmitter(int type) {
      super(type);
      if (this.fastMode == 1) {
         this.meshType = 1;
      }

   }

   /**
    * Copies every setting of source; vectors are copied component by component, so the copy's
    * vectors are its own objects. Particles and children start empty and the state flags false, so
    * syncTransform or a first emit must build it, and pendingCount is 1 whatever source holds.
    */
   public ParticleEmitter(Vector32 startPosition, ParticleEmitter source, int type) {
      super(startPosition, source, type);
      this.colorMode = source.colorMode;
      this.sizeMode = source.sizeMode;
      this.templateName = source.templateName;
      this.particleTotal = source.particleTotal;
      this.stepDelay = source.stepDelay;
      this.duration = source.duration;
      this.randX = source.randX;
      this.randY = source.randY;
      this.randZ = source.randZ;
      this.gravX = source.gravX;
      this.gravY = source.gravY;
      this.gravZ = source.gravZ;
      this.emitType = source.emitType;
      this.origin.x = source.origin.x;
      this.origin.y = source.origin.y;
      this.origin.z = source.origin.z;
      this.tickCount = source.tickCount;
      this.velocityMin.x = source.velocityMin.x;
      this.velocityMin.y = source.velocityMin.y;
      this.velocityMin.z = source.velocityMin.z;
      this.velocityMax.x = source.velocityMax.x;
      this.velocityMax.y = source.velocityMax.y;
      this.velocityMax.z = source.velocityMax.z;
      this.accelMin.x = source.accelMin.x;
      this.accelMin.y = source.accelMin.y;
      this.accelMin.z = source.accelMin.z;
      this.accelMax.x = source.accelMax.x;
      this.accelMax.y = source.accelMax.y;
      this.accelMax.z = source.accelMax.z;
      this.radius = source.radius;
      this.spawnRange.x = source.spawnRange.x;
      this.spawnRange.y = source.spawnRange.y;
      this.spawnRange.z = source.spawnRange.z;
      this.lifeMode = source.lifeMode;
      this.spread = source.spread;
      this.repeatMode = source.repeatMode;
      this.randomMode = source.randomMode;
      this.spreadCount = source.spreadCount;
      this.emitOnce = source.emitOnce;
      this.useMesh = source.useMesh;
      this.billboardMode = source.billboardMode;
      this.spawnMode = source.spawnMode;
      this.lifetime = source.lifetime;
      this.fadeMode = source.fadeMode;
      this.rateA = source.rateA;
      this.rateB = source.rateB;
      this.rateC = source.rateC;
      this.burstCount = source.burstCount;
      this.burstRate = source.burstRate;
      this.useSpread = source.useSpread;
      this.alignMode = source.alignMode;
      this.fastMode = source.fastMode;
      this.lockFlag = source.lockFlag;
      this.extraEmitters = source.extraEmitters;
      this.pendingCount = 1;
      if (this.fastMode == 1) {
         this.meshType = 1;
      }

   }

   // Starts this emitter, or when it is already running, a free child copy of it.
   public ParticleEmitter emit(Vector32 spawnAt, Vector32 aimDirection, Entity host, boolean restartSelf) {
      // Not running: this emitter itself starts, building first if nothing built it yet, and
      // registers for updates.
      if (!this.active) {
         if (!this.initialized) {
            this.initialized = true;
            this.syncTransform();
         }

         this.setActive(true);
         this.hostEntity = host;
         // An aim counts only with useSpread 1, and is then scaled by baseLength; otherwise origin
         // is taken as it stands.
         if (aimDirection != null && this.useSpread == 1) {
            this.direction.set(aimDirection);
            this.direction.scaleInto(this.direction, this.baseLength);
         } else {
            this.direction.set(this.origin);
         }

         int count = this.particles.size();

         for (int index = 0; index < count; ++index) {
            Particle particle = (Particle) this.particles.elementAt(index);
            // randomMode 1 picks a new UV cell for each particle on every fresh start.
            if (this.randomMode == 1) {
               this.jitter(particle);
            }

            particle.finished = false;
            particle.accel.setZero();
            // Negative ages delay later particles: with stepDelay 4, particle 2 starts at -8 and
            // particle 3 at -12.
            particle.age = -this.stepDelay * index;
            // Velocity is set only with useSpread 1; otherwise this start leaves it untouched.
            if (this.useSpread == 1) {
               particle.velocity.setZero();
               // Each axis gets direction plus rand * random - rand / 2, so randX 2 adds between
               // -1 and just under 1 on x.
               this.direction.offsetInto(particle.velocity, (float) ((this.randX * Math.random()) - 0.5D * this.randX), (float) ((this.randY * Math.random()) - 0.5D * this.randY), (float) ((this.randZ * Math.random()) - 0.5D * this.randZ));
            }

            // Mesh particles start at the zero position, the rest at spawnAt.
            if (this.useMesh == 1) {
               particle.position.setZero();
            } else {
               particle.setPosition(spawnAt);
            }
         }
      } else {
         // Already running and not asked to restart: a free copy is started so the particles in
         // flight are left alone.
         if (!restartSelf) {
            ParticleEmitter child = null;
            int index = 0;

            // Linear search for the first inactive copy; child is null afterwards when every copy
            // is busy.
            while (index < this.children.size()) {
               child = (ParticleEmitter) this.children.elementAt(index);
               if (!child.active) {
                  break;
               }

               ++index;
               child = null;
            }

            // No free copy: a new one is made from this emitter's current settings at its current
            // position, with type 100.
            if (child == null) {
               child = new ParticleEmitter(this.position, this, 100);
               // A host sets the count to one particle per nine values of its positions array, so
               // 90 values give 10 particles; without a host the new copy is built by its own
               // first emit.
               if (host != null && child.particleTotal != host.positions.length / 9) {
                  child.particleTotal = host.positions.length / 9;
                  child.syncTransform();
               }

               this.children.add(child);
               // The copy is inactive, so this call takes the first branch and starts it.
               child.emit(spawnAt, aimDirection, host, false);
               return child;
            }

            if (host != null && child.particleTotal != host.positions.length / 9) {
               child.particleTotal = host.positions.length / 9;
               // the child was built for its old count: it builds again for the new one
               child.built = false;
               child.syncTransform();
            }

            child.emit(spawnAt, aimDirection, host, false);
            return child;
         }

         // restartSelf: this emitter's own particles are relaunched from spawnAt, hidden ones
         // shown again, with direction and velocities left as they are.
         int count = this.particles.size();

         for (int index = 0; index < count; ++index) {
            Particle particle = (Particle) this.particles.elementAt(index);
            particle.finished = false;
            particle.accel.setZero();
            particle.hidden = false;
            particle.age = -this.stepDelay * index;
            particle.setPosition(spawnAt);
         }
      }

      // Null means this emitter itself started or restarted; a started copy is returned from the
      // other branch instead.
      return null;
   }

   /**
    * Starts with no aim and no host, so direction comes from origin and copies keep their particle
    * counts.
    */
   public void emit(Vector32 spawnAt, boolean restartSelf) {
      this.emit(spawnAt, null, null, restartSelf);
   }

   @Override
   public void readFrom(DataReader reader) {
      // Values are read in the order of the data layout, after the inherited ones; any change to
      // this order must match the data being read.
      super.readFrom(reader);
      this.colorMode = reader.readInt();
      this.sizeMode = reader.readInt();
      this.templateName = reader.readString();
      this.particleTotal = reader.readInt();
      this.stepDelay = reader.readInt();
      this.duration = reader.readInt();
      this.randX = reader.readFloat();
      this.randY = reader.readFloat();
      this.randZ = reader.readFloat();
      this.gravX = reader.readFloat();
      this.gravY = reader.readFloat();
      this.gravZ = reader.readFloat();
      this.emitType = reader.readInt();
      this.origin.x = reader.readFloat();
      this.origin.y = reader.readFloat();
      this.origin.z = reader.readFloat();
      this.tickCount = reader.readInt();
      this.velocityMin.x = reader.readFloat();
      this.velocityMin.y = reader.readFloat();
      this.velocityMin.z = reader.readFloat();
      this.velocityMax.x = reader.readFloat();
      this.velocityMax.y = reader.readFloat();
      this.velocityMax.z = reader.readFloat();
      this.accelMin.x = reader.readFloat();
      this.accelMin.y = reader.readFloat();
      this.accelMin.z = reader.readFloat();
      this.accelMax.x = reader.readFloat();
      this.accelMax.y = reader.readFloat();
      this.accelMax.z = reader.readFloat();
      this.radius = reader.readFloat();
      this.spawnRange.x = reader.readFloat();
      this.spawnRange.y = reader.readFloat();
      this.spawnRange.z = reader.readFloat();
      this.lifeMode = reader.readInt();
      this.spread = reader.readFloat();
      this.repeatMode = reader.readInt();
      this.randomMode = reader.readInt();
      this.spreadCount = reader.readInt();
      this.emitOnce = reader.readInt();
      this.useMesh = reader.readInt();
      this.billboardMode = reader.readInt();
      this.spawnMode = reader.readInt();
      this.lifetime = reader.readFloat();
      this.fadeMode = reader.readInt();
      this.rateA = reader.readFloat();
      this.rateB = reader.readFloat();
      this.rateC = reader.readFloat();
      this.burstCount = reader.readInt();
      this.burstRate = reader.readFloat();
      this.useSpread = reader.readInt();
      this.alignMode = reader.readInt();
      this.fastMode = reader.readInt();
      this.lockFlag = reader.readInt();
      this.extraEmitters = reader.readInt();
      // Only loaded emitters take pendingCount from extraEmitters; copies get 1.
      this.pendingCount = this.extraEmitters;
      if (this.fastMode == 1) {
         this.meshType = 1;
      }

   }

   // Shifts each coordinate pair of the particle by a random step, capped at 1.
   public void jitter(Particle particle) {
      float offsetV = 1.0F;
      int index = 0;
      // Each offset is a whole number of cells, floor(random * spreadSteps) * spreadStep:
      // spreadCount 16 gives four cells of 0.25, so an offset of 0, 0.25, 0.5 or 0.75 on each
      // axis.
      float offsetU = (float) (this.spreadStep * Math.floor(Math.random() * this.spreadSteps));
      if (offsetU > 1.0F) {
         offsetU = 1.0F;
      }

      float candidate = (float) (this.spreadStep * Math.floor(Math.random() * this.spreadSteps));
      if (!(candidate > 1.0F)) {
         offsetV = candidate;
      }

      // meshType 2 particles write into their owner's shared UV buffer: bufferOffset counts three
      // floats per vertex and UVs two, so an offset of 12 means vertex 4 and UV index 8.
      if (particle.meshType == 2) {
         // Each pass handles one u,v pair, with coord advanced in the body and by the loop, so
         // baseUvs must hold an even number of values.
         for (int coord = 0; coord < particle.baseUvs.length; ++coord) {
            particle.owner.model.setUvComponent(particle.baseUvs[coord] + offsetU, particle.bufferOffset / 3 * 2 + coord);
            ++coord;
            particle.owner.model.setUvComponent(particle.baseUvs[coord] + offsetV, particle.bufferOffset / 3 * 2 + coord);
         }
      } else {
         // Other particles write their own model's UVs from index 0.
         while (index < particle.baseUvs.length) {
            particle.model.setUvComponent(particle.baseUvs[index] + offsetU, index);
            ++index;
            particle.model.setUvComponent(particle.baseUvs[index] + offsetV, index);
            ++index;
         }
      }

   }

   /**
    * Draws the particles that have started, then every copy in children.
    */
   @Override
   public void draw(GameApp app) {
      // Skips the emitter when it is inactive, uses a mesh, or lies beyond World.viewExtent on any
      // axis relative to the camera.
      if (this.active && this.useMesh != 1) {
         float distance = Math.abs(this.position.x + this.world.getCameraX());
         if (!(distance > World.viewExtent.x)) {
            distance = Math.abs(this.position.y + this.world.getCameraY());
            if (!(distance > World.viewExtent.y)) {
               distance = Math.abs(this.position.z + this.world.getCameraZ());
               if (!(distance > World.viewExtent.z)) {
                  // meshType 1 draws through the inherited draw; other emitters draw each particle
                  // themselves.
                  if (this.meshType != 1) {
                     this.particles.reserve(0, this.particles.size - 1);
                     if (this.active && this.useMesh == 1 && this.spawnMode == 1) {
                        int meshCount = this.particles.size();

                        for (int index = 0; index < meshCount; ++index) {
                           ((Emitter) this.hostEntity).children2[index].draw(app);
                        }
                     }

                     // The program is bound once with this emitter's blend mode before all
                     // particle draws.
                     app.useProgram(this, this.blendMode);
                     int particleCount = this.particles.size();

                     for (int index = 0; index < particleCount; ++index) {
                        Particle particle = (Particle) this.particles.elementAt(index);
                        // Particles still waiting out their start delay are not drawn.
                        if (particle.age >= 0.0F) {
                           if (this.alignMode == 1) {
                              // Turn the particle to face along its velocity
                              this.tmpDir.set(particle.velocity);
                              // Yaw comes from the velocity flattened onto the horizontal plane.
                              this.tmpDir.y = 0.0F;
                              this.tmpDir.normalize();
                              AngleUtil.setYawFromVector(this.tmpDir, particle.rotation);
                              // Pitch: the velocity is turned about the y axis by the particle's
                              // yaw and its x part dropped, and the remaining y-z direction gives
                              // the pitch.
                              this.tmpDir.set(particle.velocity);
                              this.tmpNorm.set(0.0F, 1.0F, 0.0F);
                              // rotation.y is in degrees.
                              this.tmpRot.setAxisAngle(this.tmpNorm, particle.rotation.y * MathUtils.degreesToRadians);
                              this.tmpRot.transformVector(this.tmpDir, this.tmpDir);
                              this.tmpDir.x = 0.0F;
                              this.tmpDir.normalize();
                              AngleUtil.setPitchFromVector(this.tmpDir, particle.rotation);
                           }

                           particle.draw(app);
                        }
                     }
                  } else {
                     super.draw(app);
                  }
               }
            }
         }
      }

      // Children are drawn after this emitter's own particles, also once this emitter is done,
      // and each child applies its own culling.
      for (int index = 0; index < this.children.size(); ++index) {
         ((ParticleEmitter) this.children.elementAt(index)).draw(app);
      }
   }

   /**
    * Keeps world.updateListD in step with active; emit and update2 change active only through
    * here.
    */
   public void setActive(boolean active) {
      this.active = active;
      if (active) {
         this.world.updateListD.add(this);
      } else {
         this.world.updateListD.remove(this);
      }

   }

   public boolean isActive() {
      return this.active;
   }

   /**
    * Moves each particle by offset; the emitter's own position and its copies stay where they are.
    */
   public void offsetAll(Vector32 offset) {
      int count = this.particles.size();

      for (int index = 0; index < count; ++index) {
         ((Particle) this.particles.elementAt(index)).offset(offset);
      }

   }

   /**
    * Fast-mode emitters are taken off updateListB again after the inherited restart, as
    * syncTransform does when it builds them.
    */
   @Override
   public void restart() {
      super.restart();
      if (this.fastMode == 1) {
         this.world.updateListB.remove(this);
      }

   }

   /**
    * Moves every particle to target without changing the emitter's own position, which the view
    * checks in draw and update2 still use.
    */
   @Override
   public void setPosition(Vector32 target) {
      int count = this.particles.size();

      for (int index = 0; index < count; ++index) {
         ((Particle) this.particles.elementAt(index)).setPosition(target);
      }

   }

   /**
    * Deactivates the emitter and takes it off updateListD; the particles keep their state and
    * update2 still runs the copies.
    */
   public void stop() {
      this.setActive(false);
   }

   /**
    * Does nothing; particles advance in update2.
    */
   @Override
   public void step(World currentWorld) {
   }

   /**
    * At a base speed of 4 or less the speed for 10 is used, above 20 the speed for 20, otherwise
    * the world's current speed; base 3 thus gives computeSpeed(10).
    */
   @Override
   public float frameTime() {
      float speed = this.world.getCurrentSpeed();
      if (this.world.getBaseSpeed() <= 4.0F) {
         speed = this.world.computeSpeed(10.0F);
      } else if (this.world.getBaseSpeed() > 20.0F) {
         speed = this.world.computeSpeed(20.0F);
      }

      return speed;
   }

   /**
    * Copies are updated first, whatever this emitter's own state; the result is true only when
    * this emitter itself ran this frame, copies not counted.
    */
   @Override
   public boolean update2(World currentWorld) {
      boolean updated = false;

      for (int index = 0; index < this.children.size(); ++index) {
         ((ParticleEmitter) this.children.elementAt(index)).update2(currentWorld);
      }

      // Nothing is advanced while inactive, stopped, or beyond World.viewExtent on any axis
      // relative to the camera.
      if (this.active && !this.stopped) {
         float distance = Math.abs(this.position.x + this.world.getCameraX());
         if (!(distance > World.viewExtent.x)) {
            distance = Math.abs(this.position.y + this.world.getCameraY());
            if (!(distance > World.viewExtent.y)) {
               distance = Math.abs(this.position.z + this.world.getCameraZ());
               if (!(distance > World.viewExtent.z)) {
                  boolean allFinished;
                  // meshType 1: besides advancing, each particle writes its vertices, with
                  // finished and unstarted ones moved far out first.
                  if (this.meshType == 1) {
                     allFinished = true;
                     int count = this.particles.size();

                     for (int index = 0; index < count; ++index) {
                        Particle particle = (Particle) this.particles.elementAt(index);
                        particle.update2(currentWorld);
                        if (particle.direction == 1) {
                           particle.applyWorld(currentWorld);
                        }

                        // Finished and not yet started particles are moved far out of view
                        if (!particle.finished) {
                           allFinished = false;
                        } else if (super.direction == 1) {
                           // Particles of a direction 1 emitter are moved through offset, the
                           // others through position.
                           particle.offset.x = 3.0E8F;
                        } else {
                           particle.position.x = 3.0E8F;
                        }

                        if (particle.age < 0.0F) {
                           if (super.direction == 1) {
                              particle.offset.x = 3.0E8F;
                           } else {
                              particle.position.x = 3.0E8F;
                           }
                        }

                        particle.model.updateVertices(particle);
                     }

                     this.dirty = true;
                  } else {
                     allFinished = true;
                     int count = this.particles.size();

                     for (int index = 0; index < count; ++index) {
                        Particle particle = (Particle) this.particles.elementAt(index);
                        particle.update2(currentWorld);
                        if (particle.direction == 1) {
                           particle.applyWorld(currentWorld);
                        }

                        if (!particle.finished) {
                           allFinished = false;
                        }
                     }
                  }

                  // With no particles allFinished stays true, so an empty emitter deactivates on
                  // its first update.
                  if (allFinished) {
                     this.setActive(false);
                     // Mesh mode: finished particles are pushed far along z and applied once more,
                     // so the host mesh stops showing them.
                     if (this.useMesh == 1 && this.hostEntity != null) {
                        if (this.billboardMode == 1) {
                           int count = this.particles.size();

                           for (int index = 0; index < count; ++index) {
                              ((Particle) this.particles.elementAt(index)).position.z = 3.0E8F;
                           }

                           this.hostEntity.model.applySkeleton(this, this.hostEntity);
                        } else {
                           int count = this.particles.size();

                           for (int index = 0; index < count; ++index) {
                              ((Particle) this.particles.elementAt(index)).position.z = 3.0E8F;
                           }

                           this.hostEntity.model.applySkeleton(this, this.hostEntity);
                        }
                     }

                     // The host is told through onResume that this emission is over.
                     if (this.hostEntity != null) {
                        this.hostEntity.onResume();
                     }
                  }

                  // Each mesh-mode frame passes particle data to the host model, only positions
                  // when billboardMode is 1, and gives the host the first particle's colour and
                  // alpha; this also runs in the frame in which the emitter has just finished.
                  if (this.useMesh == 1 && !this.stopped && this.hostEntity != null) {
                     if (this.billboardMode == 1) {
                        this.hostEntity.model.applySkeletonPositions(this, this.hostEntity);
                     } else {
                        this.hostEntity.model.applySkeleton(this, this.hostEntity);
                     }

                     Particle first = (Particle) this.particles.elementAt(0);
                     if (first != null) {
                        this.hostEntity.setRed(first.getRed());
                        this.hostEntity.setGreen(first.getGreen());
                        this.hostEntity.setBlue(first.getBlue());
                        this.hostEntity.setAlpha(first.getAlpha());
                     }
                  }

                  updated = true;
               }
            }
         }
      }

      return updated;
   }

   @Override
   public void syncTransform() {
      // Nothing else loads an emitter's texture before it first builds: copies and children take
      // theirs from the renderer's cache here.
      if (this.textures[this.textureIndex] == null) {
         World.renderer.loadSpriteTexture(this);
      }
      // Builds once per built flag and only after the texture has loaded; until then each call
      // does nothing and a later one retries.
      if (!this.built && this.textures[this.textureIndex].texture != null) {
         this.built = true;
         // Particles are replaced only while inactive; when active, built is still set and nothing
         // is rebuilt.
         if (!this.active) {
            super.syncTransform();
            if (this.fastMode == 1) {
               // super.children is the inherited list, not this class's pool of copies.
               super.children.clear();
            }

            this.particles.clear();
            // Float division, so a duration of 0 gives Infinity rather than an exception.
            this.invCount = 1.0F / this.duration;
            // spreadCount is treated as a square grid: 16 gives 4 steps of 0.25, while 10 gives 3
            // steps of about 0.316.
            this.spreadSteps = (int) Math.sqrt(this.spreadCount);
            this.spreadStep = 1.0F / (float) Math.sqrt(this.spreadCount);
            this.baseLength = this.origin.length();
            this.gravity.set(this.gravX, this.gravY, this.gravZ);
            // Mesh particles share this emitter's model, take their UV cell now and get no
            // position here, since emit sets it to zero.
            if (this.useMesh == 1) {
               for (int index = 0; index < this.particleTotal; ++index) {
                  Particle particle = new Particle(this, this.type, this.positions, this.normals, this.baseUvs, null, this.textures[this.textureIndex], index);
                  particle.model = this.model;
                  particle.noDepth = this.noDepth;
                  particle.lighting = this.lighting;
                  particle.direction = super.direction;
                  particle.textures = this.textures;
                  particle.blendMode = this.blendMode;
                  particle.applyGroup(this.groupId);
                  if (this.randomMode == 1) {
                     this.jitter(particle);
                  }

                  this.particles.add(particle);
               }
            } else {
               // Other particles are placed at the emitter position; outside fast mode each first
               // gets its own transform, shares this emitter's buffers and has its UVs reset.
               for (int index = 0; index < this.particleTotal; ++index) {
                  Particle particle = new Particle(this, this.type, this.positions, this.normals, this.baseUvs, null, this.textures[this.textureIndex], index);
                  if (this.fastMode != 1) {
                     particle.syncTransform();
                     particle.model.shareBuffers(this);
                     particle.model.resetUvs(particle);
                  }

                  particle.noDepth = this.noDepth;
                  particle.lighting = this.lighting;
                  particle.direction = super.direction;
                  particle.textures = this.textures;
                  particle.setPosition(this.position);
                  particle.blendMode = this.blendMode;
                  particle.applyGroup(this.groupId);
                  this.particles.add(particle);
               }
            }

            // Fast mode loads this emitter's model once all particles exist, jitters them after
            // that, and leaves updateListB.
            if (this.fastMode == 1) {
               this.model.load(this);
               if (this.randomMode == 1) {
                  for (int index = 0; index < this.particleTotal; ++index) {
                     this.jitter((Particle) this.particles.elementAt(index));
                  }
               }

               this.world.updateListB.remove(this);
            }

            // Prepare the additional copies used when this emitter is already running
            while (this.extraEmitters > 1) {
               --this.extraEmitters;
               ParticleEmitter child = new ParticleEmitter(this.position, this, 100);
               // a copy makes no copies of its own
               child.extraEmitters = 1;
               child.syncTransform();
               this.children.add(child);
            }
         }

      }
   }
}
