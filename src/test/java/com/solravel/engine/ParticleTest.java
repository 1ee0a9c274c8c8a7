/*
 * Drives ParticleEmitter through whole frames of the world and checks where its particles are, how
 * they look and when the emitter leaves the update list. sparks builds the emitter that every test
 * then adjusts, frames steps the world, and particle reads one particle back. Each test begins
 * with EngineFixture.start. Later tests cover copies made while an emitter runs, an emitter fired
 * through a tile's commands, and an Emitter that is hit.
 */
package com.solravel.engine;

import static com.solravel.engine.EngineFixture.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solravel.engine.EngineFixture.RecordingApp;
import com.solravel.engine.math.Vector32;

import org.junit.Test;

/**
 * Particle effects: an emitter starts its particles one after another; each rises with the
 * emitter's velocity, shrinks and turns from yellow to red, and the emitter stops once all have
 * lived their life. Frame time is 20 here: a particle lives 50 frames and starts 5 after the last.
 */
public class ParticleTest {

    /**
     * Builds the emitter most tests use. A stepDelay of 100 at frame time 20 starts a particle
     * every 5 frames, and a lifetime of 1000 lets each particle live 50 frames. lifeMode 0
     * restarts a particle at the end of its life and lifeMode 1 stops it, as the second test
     * shows.
     */
    static ParticleEmitter sparks(int total, int lifeMode) {
        ParticleEmitter emitter = box(new ParticleEmitter(8), "sparks", 0, 0, 0, 0.2f);
        emitter.textureName = "spark";
        EngineFixture.texture("spark");
        emitter.particleTotal = total;
        emitter.stepDelay = 100;
        // the colour, scale and alpha ramps run over the particles' life, not the emitter's duration
        emitter.duration = 500;
        emitter.lifetime = 1000;
        // origin is the emission velocity, here pointing straight up.
        emitter.origin.set(0, 10, 0);
        emitter.velocityMin.set(1, 1, 1);
        emitter.accelMin.set(1, 1, 0);
        emitter.accelMax.set(1, 0, 0);
        emitter.spread = 1;
        emitter.lifeMode = lifeMode;
        emitter.useSpread = 1;
        // Turns blending on with mode 2; the first test expects the draw record to read additive.
        emitter.blendEnabled = 1;
        emitter.blendMode = 2;
        // Registered as a trigger so that World.triggers.draw reaches it.
        World.addTrigger(emitter);
        return emitter;
    }

    static Particle particle(ParticleEmitter emitter, int index) {
        // particles holds all particleTotal particles from the start, including ones that have not
        // yet started.
        return (Particle) emitter.particles.elementAt(index);
    }

    static void frames(World world, int count) {
        for (int i = 0; i < count; i++) {
            world.updateListD();
        }
    }

    @Test
    public void anEmitterSendsItsParticlesUpOneAfterAnotherAndStopsWhenTheyHaveLived() throws Exception {
        RecordingApp app = EngineFixture.start();
        ParticleEmitter emitter = sparks(4, 1);
        // Emitting puts the emitter on the update list until its particles are done.
        emitter.emit(new Vector32(1, 2, 3), false);
        assertTrue(World.updateListD.contains(emitter));

        // After 10 frames the first particle has aged 10 of its 50 frames, rising from y 2 while x
        // stays at 1.
        frames(app.world, 10);
        Particle first = particle(emitter, 0);
        assertTrue(first.position.y > 3);
        assertEquals(1, first.position.x, 1e-6f);
        assertEquals(1, first.getRed(), 1e-6f);
        assertEquals(0.82f, first.getGreen(), 1e-3f);
        assertEquals(0.82f, first.scale.y, 1e-3f);
        // Particle 3 starts at frame 15, so it still waits at the emit point with an age below
        // zero.
        Particle last = particle(emitter, 3);
        assertTrue(last.age < 0);
        assertEquals(2, last.position.y, 0);
        // only the particles that have started are drawn, with the emitter's additive program
        World.triggers.draw(app);
        // Particles 0, 1 and 2 start at frames 0, 5 and 10, so three are drawn.
        assertEquals(3, app.drawn.size());
        assertEquals("null default additive", app.drawn.get(0));

        // That makes 70 frames in all: the last particle started at 15 and ended at 65, so the
        // emitter is done.
        frames(app.world, 60);
        assertFalse(emitter.isActive());
        assertFalse(World.updateListD.contains(emitter));
        assertTrue(last.position.y > 3);
        app.drawn.clear();
        World.triggers.draw(app);
        assertEquals(0, app.drawn.size());
    }

    @Test
    public void particlesStartOverOrStopAtTheEndOfTheirLifeAndKeepAboveTheFloor() throws Exception {
        RecordingApp app = EngineFixture.start();
        // fountain restarts its particle (lifeMode 0) and burst lets it end (lifeMode 1). rain is
        // emitted downward from y 2 with a radius of 1.5.
        ParticleEmitter fountain = sparks(1, 0);
        ParticleEmitter burst = sparks(1, 1);
        ParticleEmitter rain = sparks(1, 1);
        rain.origin.set(0, -10, 0);
        rain.radius = 1.5f;
        rain.repeatMode = 1;
        fountain.emit(new Vector32(0, 0, 0), false);
        burst.emit(new Vector32(0, 0, 0), false);
        rain.emit(new Vector32(0, 2, 0), false);
        // a mesh emitter started with no host
        ParticleEmitter shards = sparks(1, 1);
        shards.useMesh = 1;
        shards.emit(new Vector32(0, 0, 0), false);

        // 50 frames is one full life.
        frames(app.world, 50);
        assertTrue(particle(fountain, 0).position.y > 5);
        assertTrue(burst.isActive());
        // past its life the fountain's particle rises again from the start; the burst's stays up
        frames(app.world, 1);
        // 0.14 is one frame's rise from the emit point at y 0, the same step seen in the third
        // test.
        assertEquals(0.14f, particle(fountain, 0).position.y, 1e-3f);
        assertTrue(fountain.isActive());
        assertTrue(particle(burst, 0).position.y > 5);
        assertFalse(burst.isActive());
        // shards, with useMesh set and no host, is not running.
        assertFalse(shards.isActive());
        // the rain stopped at its first step under the floor at 1.5
        assertEquals(1.44f, particle(rain, 0).position.y, 1e-3f);
    }

    @Test
    public void aRunningEmitterHandsANewBurstToACopyOrStartsOverInPlace() throws Exception {
        RecordingApp app = EngineFixture.start();
        ParticleEmitter emitter = sparks(2, 1);
        // An idle emitter starts itself and returns null.
        assertNull(emitter.emit(new Vector32(0, 0, 0), null, null, false));
        frames(app.world, 10);

        // A running emitter leaves its own particles alone and returns a new copy started at the
        // new point.
        ParticleEmitter copy = emitter.emit(new Vector32(5, 0, 0), null, null, false);
        assertNotNull(copy);
        assertNotSame(emitter, copy);
        assertTrue(copy.isActive());
        assertEquals(5, particle(copy, 0).position.x, 0);
        assertTrue(particle(emitter, 0).position.y > 0);

        // a waiting particle follows the emitter, a running one keeps its way
        emitter.emit(new Vector32(0, 8, 0), true);
        frames(app.world, 1);
        emitter.offsetAll(new Vector32(0, 9, 0));
        // Particle 0 restarted at y 8 and ran one frame (0.14), so the offset does not move it.
        // Particle 1 still waits, so it moves to the new point at 9.
        assertEquals(8.14f, particle(emitter, 0).position.y, 1e-3f);
        assertEquals(9, particle(emitter, 1).position.y, 0);

        // stop takes the emitter off the update list, and emit then treats it as idle again.
        emitter.stop();
        assertFalse(World.updateListD.contains(emitter));
        assertNull(emitter.emit(new Vector32(6, 0, 0), null, null, false));
        assertTrue(World.updateListD.contains(emitter));
    }

    @Test
    public void readyCopiesMakeNoneOfTheirOwnTakeTheirHostsCountAndAreDrawnTillTheyAreDone() throws Exception {
        RecordingApp app = EngineFixture.start();
        ParticleEmitter emitter = sparks(1, 1);
        // extraEmitters 3 gives the emitter 2 children of its own, and those children have none.
        emitter.extraEmitters = 3;
        emitter.emit(new Vector32(0, 0, 0), false);
        assertEquals(2, emitter.children.size());
        assertEquals(0, ((ParticleEmitter) emitter.children.elementAt(0)).children.size());

        frames(app.world, 10);
        Entity host = box(new Entity(1), "host", 0, 0, 0, 1);
        // With a host given, the copy takes its particle count, 12, from the host instead of
        // particleTotal 1.
        ParticleEmitter copy = emitter.emit(new Vector32(5, 0, 0), null, host, false);
        assertEquals(12, copy.particles.size());
        // That makes 55 frames in all: the emitter's single 50-frame particle is done, while the
        // copy, started at frame 10, still runs and is drawn.
        frames(app.world, 45);
        assertFalse(emitter.isActive());
        assertTrue(copy.isActive());
        World.triggers.draw(app);
        assertFalse(app.drawn.isEmpty());
    }

    @Test
    public void anEmitterLockedToAnEntityFiresWhereItsTileIsTouched() throws Exception {
        RecordingApp app = EngineFixture.start();
        ParticleEmitter dust = sparks(2, 1);
        Entity barrel = box(new Entity(1), "barrel", 0, 0, 0, 1);
        // locked as the loader locks them
        barrel.target = dust;
        dust.owner = barrel;
        Mesh tile = new Mesh(1);
        tile.owner = barrel;
        MobileBody ball = box(new MobileBody(1), "ball", 3, 0, 0, 1);
        ball.mesh = new Mesh(1);
        ball.mesh.owner = ball;

        // The ball touching a tile owned by barrel at (3, 0.5, 0) fires the emitter that barrel
        // targets, at that point.
        tile.runCommands(new Vector32(3, 0.5f, 0), ball.mesh, ball);

        assertTrue(dust.isActive());
        assertEquals(3, particle(dust, 0).position.x, 0);
        assertEquals(0.5f, particle(dust, 1).position.y, 0);
        // once fired, the particles live on: their moves do not start the emitter again
        frames(app.world, 10);
        // Particle 1 starts after 5 frames, so by frame 10 it is running and its moves are its
        // own.
        assertTrue(particle(dust, 1).age > 0);
    }

    @Test
    public void aHitEmitterGoesAwayAndBurstsIntoItsEffectAtTheHit() throws Exception {
        RecordingApp app = EngineFixture.start();
        ParticleEmitter shards = sparks(3, 1);
        // Registered by name so that the vase can find its template "shards".
        DataReader.objectsByName.put("shards", shards);
        Emitter vase = box(new Emitter(12), "vase", 4, 0, 0, 1);
        vase.templateName = "shards";
        vase.parts = new Sample[0];
        World.addObject(vase);
        vase.prepareNextPath();
        MobileBody ball = box(new MobileBody(1), "ball", 4, 1, 0, 1);

        vase.onHitBy(ball, null, new Vector32(4, 0.5f, 0));

        // The hit disables the vase and moves it far off to x 3e8. A new emitter, added after
        // shards at index 1 of the triggers, bursts at the hit point, while shards itself stays
        // idle.
        assertFalse(vase.enabled);
        assertEquals(3e8f, vase.position.x, 0);
        ParticleEmitter effect = (ParticleEmitter) World.triggers.get(1);
        assertTrue(effect.isActive());
        assertFalse(shards.isActive());
        assertEquals(4, particle(effect, 0).position.x, 0);
        assertEquals(0.5f, particle(effect, 0).position.y, 0);
    }
}
