package com.solravel.grumpygranny;

import com.solravel.engine.LevelWriter;
import com.solravel.engine.LevelWriter.Obj;
import com.solravel.engine.LevelWriter.Particles;
import com.solravel.engine.LevelWriter.Tile;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the data the game ships in src/main/resources: untitled.dat (the loading scene),
 * lvl1.dat (the level) and a solid-colour PNG for each texture they name. lvl1.dat is put together
 * from one method per part; each part adds its objects and names its textures' colours.
 */
public class ShippedLevels {

    /** Each texture the levels name, with its colour. */
    static final Map<String, Color> TEXTURES = new LinkedHashMap<>();

    /** Names the texture and gives it its colour; returns the name. */
    static String texture(String name, int red, int green, int blue) {
        TEXTURES.put(name, new Color(red, green, blue));
        return name;
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        Files.write(new File(dir, "untitled.dat").toPath(), untitled());
        Files.write(new File(dir, "lvl1.dat").toPath(), lvl1());
        // shown in place of a poster while its picture downloads (GameApp.loadSpriteTexture)
        texture("inova", 200, 200, 200);
        for (Map.Entry<String, Color> entry : TEXTURES.entrySet()) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    image.setRGB(x, y, entry.getValue().getRGB());
                }
            }
            ImageIO.write(image, "png", new File(dir, entry.getKey() + ".png"));
        }
    }

    /**
     * The loading scene GameApp.initScreens loads at start: a panel and a bar in layerC (layer 1),
     * fixed to the screen (camera-relative), which the game draws until the level is loaded.
     */
    static byte[] untitled() {
        LevelWriter w = new LevelWriter();
        w.header(new float[] {0, 0, 0}, new float[] {0, 0, 0}, new float[] {200, 200, 200}, "", 2);
        Obj panel = new Obj("loadingpanel", 0, 0, -2.5f).box(texture("loadingpanel", 30, 40, 110), 6, 4, 0.01f);
        Obj bar = new Obj("loadingbar", 0, -0.6f, -2.4f).box(texture("loadingbar", 240, 200, 40), 2, 0.15f, 0.01f);
        for (Obj o : new Obj[] {panel, bar}) {
            o.layer = 1;
            o.cameraRelative = 1;
            w.sprite(0, o);
        }
        return w.bytes();
    }

    /**
     * The level: the camera stands at the world's origin (World.homePos, where camera mode 2 brings
     * it back), looking along -z and 15 degrees down.
     */
    static byte[] lvl1() {
        LevelWriter w = new LevelWriter();
        w.header(new float[] {0, 0, 0}, new float[] {-0.2618f, 0, 0}, new float[] {200, 200, 200}, "", 2,
                effects());
        scene(w);
        people(w);
        food(w);
        breakables(w);
        posters(w);
        return w.bytes();
    }

    /** The level's scripted effects, the header's commands (World.processEffects). */
    static LevelWriter.Cmd[] effects() {
        return new LevelWriter.Cmd[] {};
    }

    /**
     * The ground, the sky, the player and what GameWorld itself looks up by name: the effects
     * "hiteffect", "fxa", "fxb" and the splash "spawntarget" (findLevelObjects).
     */
    static void scene(LevelWriter w) {
        w.sprite(0, new Obj("ground", 0, -3.1f, -40).box(texture("ground", 70, 140, 60), 200, 0.2f, 80));
        w.sprite(0, new Obj("sky", 0, 10, -90).box(texture("sky", 120, 170, 230), 200, 40, 1));
        // what the food hits on the ground: a collision mesh of the same box
        w.tile(0, new Tile("groundcol", 0, -3.1f, -40).box(200, 0.2f, 80));
        // the player throws from the camera; the people aim at this body
        w.effect(GameWorld.ID_PLAYER, new Obj("player", 0, -0.5f, 1).box(texture("player", 150, 60, 160), 0.6f, 0.6f,
                0.6f));
        w.sprite(0, new Obj("spawntarget", 0, -50, -20).box(texture("splash", 230, 120, 30), 1.5f, 0.05f, 1.5f));
        w.emitter(0, new Obj("hiteffect", 0, -50, 0).box(texture("spark", 250, 240, 80), 0.15f, 0.15f, 0.15f),
                new Particles());
        w.emitter(0, new Obj("fxa", 0, -50, 0).box(texture("fxa", 250, 250, 250), 0.1f, 0.1f, 0.1f), new Particles());
        w.emitter(0, new Obj("fxb", 0, -50, 0).box(texture("fxb", 90, 220, 230), 0.1f, 0.1f, 0.1f), new Particles());
    }

    /** The people and animals on their routes (RouteRider's kinds; the rats first, see RatActor). */
    static void people(LevelWriter w) {
    }

    /** The food the player throws (Firework's kinds), listed in GameWorld.fireworks in this order. */
    static void food(LevelWriter w) {
    }

    /** The things that break and the scripted scenery. */
    static void breakables(LevelWriter w) {
    }

    /** The posters whose pictures are downloaded (GameWorld.ID_POSTER). */
    static void posters(LevelWriter w) {
        // no local texture: its picture is server/poster.png, which the stand-in server serves (README)
        w.sprite(GameWorld.ID_POSTER, new Obj("poster", 5, 1, -15).box("poster", 4, 3, 0.1f));
    }
}
