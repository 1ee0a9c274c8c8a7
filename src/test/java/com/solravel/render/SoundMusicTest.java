/*
 * Replaces Gdx.audio with a dynamic proxy that logs each load and each Sound call into heard and
 * keeps a Track for each Music so the tests can read and change its state. startAudio builds a
 * fresh app and audio before each test, and restoreSwitches turns the static sound and music
 * switches back on after it. The tests check that sounds load once per name and that
 * selectMusicTrack leaves only the chosen channel audible. They also check that completion reports
 * the end only once no channel still plays.
 */
package com.solravel.render;

import static com.solravel.engine.EngineFixture.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.solravel.engine.EngineFixture;
import com.solravel.engine.EngineFixture.RecordingApp;
import com.solravel.engine.World;
import com.solravel.engine.scene.Vehicle;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Effect sounds are loaded once per name and played for the objects that name them, and
 * of the four music channels the selected one plays while the others are silent. The audio here
 * records what it is asked to do.
 */
public class SoundMusicTest {

    final List<String> heard = new Vector<String>();
    final List<Track> tracks = new Vector<Track>();
    RecordingApp app;

    /** A music track's state as the player keeps it. */
    static class Track {
        final String name;
        boolean playing, looping;
        float volume = 1;
        /**
         * Counts play calls, so a restart shows as a second play.
         */
        int plays;
        /**
         * Kept so a test can fire completion by hand.
         */
        Music.OnCompletionListener listener;

        Track(String name) {
            this.name = name;
        }
    }

    @Before
    public void startAudio() throws Exception {
        app = EngineFixture.start();
        Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] {Audio.class},
                (proxy, method, args) -> {
                    // Every Audio method reached here takes a FileHandle first; its path names the
                    // sound or track in the log.
                    final String file = ((FileHandle) args[0]).path();
                    heard.add("load " + file);
                    // newSound gets a Sound proxy that logs each call with its file; any other
                    // method gets a Music proxy.
                    if (method.getName().equals("newSound")) {
                        return Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[] {Sound.class},
                                (sound, call, values) -> {
                                    heard.add(call.getName() + " " + file);
                                    // Methods returning long, such as play and loop, get id 1; the
                                    // rest get null.
                                    return call.getReturnType() == long.class ? 1L : null;
                                });
                    }
                    // One Track per Music load, so tracks follows load order: index 4 is the fifth
                    // load.
                    final Track track = new Track(file);
                    tracks.add(track);
                    return Proxy.newProxyInstance(Music.class.getClassLoader(), new Class<?>[] {Music.class},
                            (music, call, values) -> {
                                switch (call.getName()) {
                                    case "play":
                                        track.playing = true;
                                        track.plays++;
                                        return null;
                                    case "stop":
                                    case "pause":
                                        track.playing = false;
                                        return null;
                                    case "isPlaying":
                                        return track.playing;
                                    case "setLooping":
                                        track.looping = (Boolean) values[0];
                                        return null;
                                    case "isLooping":
                                        return track.looping;
                                    case "setVolume":
                                        track.volume = (Float) values[0];
                                        return null;
                                    case "getVolume":
                                        return track.volume;
                                    case "setOnCompletionListener":
                                        track.listener = (Music.OnCompletionListener) values[0];
                                        return null;
                                    // Returns the file name so channels() prints each track by
                                    // name.
                                    case "toString":
                                        return track.name;
                                    default:
                                        return null;
                                }
                            });
                });
    }

    @After
    public void restoreSwitches() {
        // The switches are static fields, so a test that turns them off would otherwise silence
        // the tests after it.
        GameApp.soundEnabled = true;
        GameApp.musicEnabled = true;
    }

    /** "name volume plays" for each channel. */
    static List<String> channels() {
        List<String> states = new Vector<String>();
        for (Music music : new Music[] {GameApp.musicChannel1, GameApp.musicChannel2, GameApp.musicChannel3,
                GameApp.musicChannel4}) {
            // Prints the name from toString, then volume and isPlaying.
            states.add(music + " " + music.getVolume() + " " + music.isPlaying());
        }
        return states;
    }

    @Test
    public void objectsPlayTheirEffectSoundsAndTheSelectedChannelPlaysAlone() throws Exception {
        Vehicle squeakyDoor = box(new Vehicle(1), "door", 0, 0, 0, 1);
        squeakyDoor.iconName = "squeak";
        // The door names two sounds, 'squeak' and 'slam'; the gate names only 'squeak'.
        squeakyDoor.soundName = "slam";
        Vehicle squeakyGate = box(new Vehicle(1), "gate", 2, 0, 0, 1);
        squeakyGate.iconName = "squeak";
        World.addObject(squeakyDoor);
        World.addObject(squeakyGate);
        // the first late update gives each object its sounds, as it gives its textures
        app.world.updateListB();
        GameApp.playStartEffect(squeakyDoor);
        GameApp.playEndEffect(squeakyDoor);
        GameApp.playHitEffect(squeakyGate);
        // With sound off the gate's start effect plays nothing, so the log ends with the gate's
        // hit effect.
        GameApp.soundEnabled = false;
        GameApp.playStartEffect(squeakyGate);

        // One shared Sound for 'squeak' is why squeak.mp3 loads only once.
        assertSame(squeakyDoor.model.primarySound, squeakyGate.model.primarySound);
        assertEquals(Arrays.asList("load squeak.mp3", "load slam.mp3", "play squeak.mp3", "play slam.mp3",
                "play squeak.mp3"), heard);

        GameApp.playMusicChannel1("menu");
        GameApp.playMusicChannel2("street");
        GameApp.playMusicChannel3("chase");
        GameApp.playMusicChannel4("night");
        GameApp.selectMusicTrack(3);
        // Selecting 3 twice leaves chase alone at volume 1 and playing, with the others at 0 and
        // stopped.
        GameApp.selectMusicTrack(3);
        assertEquals(Arrays.asList("menu.mp3 0.0 false", "street.mp3 0.0 false", "chase.mp3 1.0 true",
                "night.mp3 0.0 false"), channels());
        // Switching to 1 plays menu at full volume and mutes chase to 0 without stopping it.
        GameApp.selectMusicTrack(1);
        assertEquals(Arrays.asList("menu.mp3 1.0 true", "street.mp3 0.0 false", "chase.mp3 0.0 true",
                "night.mp3 0.0 false"), channels());
    }

    @Test
    public void soundsAreLoadedOncePerNameWhateverPlaysThem() {
        GameApp.loadSound("bell");
        // The second load of the same name adds nothing to the log.
        GameApp.loadSound("bell");
        GameApp.playSound("bell", 0.5f);
        // horn is loaded on first use by loopSound.
        GameApp.loopSound("horn", 1);
        GameApp.pauseSound("horn");
        // Pausing a name never loaded logs nothing.
        GameApp.pauseSound("silence");
        GameApp.resumeSound("horn", 1);
        GameApp.playSoundOnce("bell");
        assertEquals(Arrays.asList("load bell.mp3", "play bell.mp3", "load horn.mp3", "loop horn.mp3",
                "pause horn.mp3", "resume horn.mp3", "play bell.mp3"), heard);
    }

    @Test
    public void aReloadedChannelStartsOverAndATrackPlayedOnceTellsWhenItEnds() {
        GameApp.playMusicChannel1("menu");
        GameApp.playMusicChannel2("street");
        GameApp.playMusicChannel3("chase");
        GameApp.playMusicChannel4("night");
        GameApp.selectMusicTrack(1);
        GameApp.selectMusicTrack(3);
        // A fifth track on channel 1 that does not loop; selecting 1 again must not play it a
        // second time.
        GameApp.playMusicChannel1Once("fanfare");
        GameApp.selectMusicTrack(1);

        Track fanfare = tracks.get(4);
        assertEquals(1, fanfare.plays);
        assertFalse(fanfare.looping);
        // menu, loaded by playMusicChannel1, loops.
        assertTrue(tracks.get(0).looping);
        // Marked as ended before completion fires, as a player would leave it.
        fanfare.playing = false;
        // the chase still plays, muted: the music is not over until it stops too
        fanfare.listener.onCompletion(GameApp.musicChannel1);
        assertFalse(app.hooks.contains("done"));
        // Once chase stops too, completion reports the end through the 'done' hook.
        tracks.get(2).playing = false;
        fanfare.listener.onCompletion(GameApp.musicChannel1);
        assertTrue(app.hooks.contains("done"));

        GameApp.musicEnabled = false;
        // With music off, selecting a channel does not start street, so its play count stays 0.
        GameApp.selectMusicTrack(2);
        assertEquals(0, tracks.get(1).plays);
    }
}
