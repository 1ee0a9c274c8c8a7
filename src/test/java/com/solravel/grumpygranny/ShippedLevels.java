/*
 * Builds the game's shipped data with LevelWriter and writes it to disk: the loading scene, the
 * level, and one solid-colour PNG per texture. Each builder method adds its objects and records
 * the colour of every texture it names in the static TEXTURES and FACES maps, through texture or
 * faceTexture. Because those maps fill only while the levels are built, the images can be written
 * only after both levels exist. person, page, thrown, surface, breakable and the particle helpers
 * hold the shapes the level's parts share. load reuses the same builders to give tests a game that
 * has loaded the scene plus chosen parts.
 */
package com.solravel.grumpygranny;

import com.solravel.engine.LevelWriter;
import com.solravel.engine.LevelWriter.Obj;
import com.solravel.engine.LevelWriter.Particles;
import com.solravel.engine.LevelWriter.Tile;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;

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
        // A name given twice keeps its first place in the map and takes the latest colour; "water"
        // is named twice, with the same colour both times.
        TEXTURES.put(name, new Color(red, green, blue));
        return name;
    }

    public static void main(String[] args) throws IOException {
        // The output directory is the first argument, or the resources folder when none is given.
        // It must already exist, since neither Files.write nor ImageIO.write creates it.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        // Both levels are built before any image is written, because building them is what fills
        // TEXTURES and FACES.
        Files.write(new File(dir, "untitled.dat").toPath(), untitled());
        Files.write(new File(dir, "lvl1.dat").toPath(), lvl1());
        // shown in place of a poster while its picture downloads (GameApp.loadSpriteTexture)
        texture("inova", 200, 200, 200);
        for (Map.Entry<String, Color> entry : TEXTURES.entrySet()) {
            // An 8 x 8 image in one colour; every pixel is set, because a new TYPE_INT_RGB image
            // starts out black.
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++) {
                for (int y = 0; y < 8; y++) {
                    image.setRGB(x, y, entry.getValue().getRGB());
                }
            }
            ImageIO.write(image, "png", new File(dir, entry.getKey() + ".png"));
        }
        for (Map.Entry<String, Color> entry : FACES.entrySet()) {
            // Person textures are 16 x 16: the top left 8 x 8 quarter holds the colour, and the
            // other three quarters are white. person puts every UV at 0.25, the middle of that
            // coloured quarter.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    image.setRGB(x, y, x < 8 && y < 8 ? entry.getValue().getRGB() : Color.WHITE.getRGB());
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
        // Both boxes take the same layer and screen-fixed settings. The bar sits 0.1 nearer the
        // camera than the panel (z -2.4 against -2.5), so it is drawn in front of it.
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
        // The x rotation of -0.2618 radians is the 15 degrees down of the comment above (15 × π /
        // 180 ≈ 0.2618). The scripted effects travel in the header.
        w.header(new float[] {0, 0, 0}, new float[] {-0.2618f, 0, 0}, new float[] {200, 200, 200}, "", 2,
                effects());
        // Every part writes into the same writer in this order, which fixes the order of the
        // objects in the file; food relies on that order for GameWorld.fireworks.
        scene(w);
        people(w);
        food(w);
        breakables(w);
        posters(w);
        score(w);
        return w.bytes();
    }

    /**
     * For the tests: a new game (on EngineFixture's world: no native code, every texture only
     * recorded) that has shown the loading scene and then loaded the level's header and scene with
     * the given parts in its own frames, as the start loads a level; the first food is in play.
     */
    @SafeVarargs
    static GameWorld load(java.util.function.Consumer<LevelWriter>... parts) throws Exception {
        GameWorld game = new GameWorld();
        game.world = com.solravel.engine.EngineFixture.start().world;
        World.renderer = game;
        GameWorld.introMode = false;
        // The header matches lvl1's, but only the parts passed in are added. scene is always
        // included because GameWorld looks up its objects by name.
        LevelWriter level = new LevelWriter();
        level.header(new float[3], new float[] {-0.2618f, 0, 0}, new float[] {200, 200, 200}, "", 2, effects());
        scene(level);
        for (java.util.function.Consumer<LevelWriter> part : parts) {
            part.accept(level);
        }
        // untitled() runs before the texture loop, so the loading scene's textures are in TEXTURES
        // too. The fixture is told of every texture recorded so far, including those of earlier
        // calls, since TEXTURES is static and never cleared.
        byte[] loading = untitled();
        for (String texture : TEXTURES.keySet()) {
            com.solravel.engine.EngineFixture.texture(texture);
        }
        // EngineFixture.level must hold the loading scene when initScreens runs. The level proper
        // is swapped in right after, before the first loading frame.
        com.solravel.engine.EngineFixture.level = loading;
        com.solravel.engine.DataReader.done = false;
        game.initScreens();
        com.solravel.engine.EngineFixture.level = level.bytes();
        // Stops at the first paused frame, the end of loading, or after 1000 frames. The game is
        // returned either way, so a caller that needs the level loaded must check isPaused itself.
        for (int frames = 0; !game.isPaused() && frames < 1000; frames++) {
            com.solravel.engine.EngineFixture.loadingFrame(game, 3000);
        }
        return game;
    }

    /** The level's scripted effects, the header's commands (World.processEffects). */
    static LevelWriter.Cmd[] effects() {
        // a stopped food triggers 110 while food is left (Firework.onUpdate): 1.5 s on, the camera
        // comes home (mode 2) and the next food comes (GameWorld.onKeyFrame)
        LevelWriter.Cmd nextFood = new LevelWriter.Cmd(2, 9);
        nextFood.amount = GameWorld.EFFECT_NEXT_FOOD;
        nextFood.extraParam = 2;
        nextFood.intParam = 1500;
        return new LevelWriter.Cmd[] {nextFood};
    }

    /**
     * The ground, the sky, the player and what GameWorld itself looks up by name: the effects
     * "hiteffect", "fxa", "fxb" and the splash "spawntarget" (findLevelObjects).
     */
    static void scene(LevelWriter w) {
        // the ground is a unit whose collision mesh the thrown food meets in the grid cells it lies
        // in; its box, which bodies meet before the mesh, reaches a unit above and below it
        Obj ground = new Obj("ground", 0, -3.1f, -40).box(texture("ground", 70, 140, 60), 200, 0.2f, 80);
        // The ground's box is 0.2 thick, so its y half was 0.1; raising it to 1 makes the box span
        // y -4.1 to -2.1. cells must come after this line to cover the taller box.
        ground.half[1] = 1;
        ground.meshName = "groundcol";
        ground.cells = cells(ground);
        // 2001: a surface the tomato and the egg leave their splats on (SmashTomato, EggThrow)
        w.unit(GameWorld.ID_SPLAT_SURFACE, ground);
        // a box around the camera, which stays at the origin and turns to follow a food anywhere:
        // its corners lie within the far plane (110); every face is lit as the one facing the camera
        Obj sky = new Obj("sky", 0, 0, 0).box(texture("sky", 120, 170, 230), 120, 120, 120);
        // 108 values: a box's 12 triangles of 3 vertices, 3 components each. Setting every third
        // value to 1 makes each normal (0, 0, 1). Worked: with a half size of 60, a corner lies 60
        // × √3 ≈ 103.9 from the camera.
        sky.normals = new float[108];
        for (int i = 2; i < sky.normals.length; i += 3) {
            sky.normals[i] = 1;
        }
        w.sprite(0, sky);
        w.tile(0, surface(new Tile("groundcol", 0, -3.1f, -40).box(200, 0.2f, 80)));
        // the player throws from the camera; the people aim at this body; a hit credited to the
        // player scores its weight
        Obj player = new Obj("player", 0, -0.5f, 1).box(texture("player", 150, 60, 160), 0.6f, 0.6f, 0.6f);
        player.weight = 100;
        w.effect(GameWorld.ID_PLAYER, player);
        // Templates such as this one sit at y -50 or -60, well below the ground's top at -3, out
        // of view.
        w.sprite(0, new Obj("spawntarget", 0, -50, -20).box(texture("splash", 230, 120, 30), 1.5f, 0.05f, 1.5f));
        w.emitter(0, new Obj("hiteffect", 0, -50, 0).box(texture("spark", 250, 240, 80), 0.15f, 0.15f, 0.15f),
                new Particles());
        w.emitter(0, new Obj("fxa", 0, -50, 0).box(texture("fxa", 250, 250, 250), 0.1f, 0.1f, 0.1f), new Particles());
        w.emitter(0, new Obj("fxb", 0, -50, 0).box(texture("fxb", 90, 220, 230), 0.1f, 0.1f, 0.1f), new Particles());
    }

    /**
     * The people and animals on their routes (RouteRider's kinds), the rats first (every rat shares
     * actors[0]'s mesh), each with what its class looks up by name: its escape page (idleAnim, run
     * to its startAnimIndex point when a hit sends it flying), its first hide route (routePrefix +
     * "0", RouteRider.setRouteIndex at level 1), its props, effects and sounds.
     */
    static void people(LevelWriter w) {
        // what every rider spawns: the KO stars over a knocked rider (a part: the rider adds its
        // copy to the template's owner), the cloud it hides under, the mark of a punch
        Obj stars = new Obj("kostars", 0, -60, 0);
        stars.texture = texture("kostars", 250, 230, 60);
        stars.meshType = 1;
        stars.uvs = new float[0];
        w.sprite(0, stars);
        Obj ko = new Obj("KOMesh", 0, -60, 0).box("kostars", 0.5f, 0.08f, 0.5f);
        ko.meshType = 2;
        w.sprite(0, ko);
        // The cloud a rider hides under and the punch mark are parked at y -60 with the other
        // shared templates.
        w.sprite(0, new Obj("clouddisa", 0, -60, 0).box(texture("clouddisa", 235, 235, 245), 1.4f, 1.2f, 1.2f));
        w.sprite(0, new Obj("punchlogo", 0, -60, 0).box(texture("punchlogo", 255, 110, 0), 0.5f, 0.5f, 0.05f));
        // a crier looks its tears up when it is made
        w.emitter(0, new Obj("cry", 0, -60, 0).box(texture("cry", 80, 160, 255), 0.1f, 0.1f, 0.1f), new Particles());

        // the front row, before the things that break
        float z = -9.5f;
        // rat2 takes the "rat" texture name unchanged, so a single face image serves both rats.
        w.effect(GameWorld.ID_RAT, person(w, "rat", -8.5f, z, 0.3f, 0.25f, faceTexture("rat", 110, 110, 110)));
        w.effect(GameWorld.ID_RAT, person(w, "rat2", -7.3f, z, 0.3f, 0.25f, "rat"));
        w.effect(GameWorld.ID_CAT, person(w, "cat", -5.5f, z, 0.4f, 0.5f, faceTexture("cat", 230, 140, 40)));
        w.effect(GameWorld.ID_TOMATO_THROWER, person(w, "tomatothrower", -3.5f, z, 0.6f, 1.6f,
                faceTexture("tomatothrower", 200, 40, 40)));
        w.effect(GameWorld.ID_CRIER_FIRST, person(w, "crier", -1.5f, z, 0.5f, 1.1f, faceTexture("crier", 120, 200, 250)));
        w.effect(GameWorld.ID_PHONE_KID, person(w, "phonekid", 0.5f, z, 0.5f, 1.1f, faceTexture("phonekid", 0, 170, 170)));
        w.sprite(0, new Obj("ericphone", 0.8f, -2.3f, z + 0.3f).box(texture("ericphone", 20, 20, 20), 0.1f, 0.2f, 0.05f));
        // A worked page: five points from (0.5, -9.5) to (12, -24) step 2.875 in x and -3.625 in
        // z.
        page(w, "ericescapepath", 5, 0.5f, -2.45f, z, 12, -24);
        w.effect(GameWorld.ID_OLD_MAN, person(w, "oldman", 2.5f, z, 0.6f, 1.6f, faceTexture("oldman", 140, 90, 50)));
        page(w, "oldmanpath", 6, 2.5f, -2.2f, z, 13, -22);
        // Each hide route is a two-point page that starts where the path ends and goes one unit
        // further along -z.
        page(w, "oldmanhidepath0", 2, 13, -2.2f, -22, 13, -23);
        w.effect(GameWorld.ID_RUNNER_GRANNY, person(w, "runnergranny", 4.5f, z, 0.6f, 1.5f,
                faceTexture("runnergranny", 250, 150, 190)));
        page(w, "runnermodelescapepath", 5, 4.5f, -2.25f, z, 14, -26);
        w.effect(GameWorld.ID_SERVER_GRANNY, person(w, "servergranny", 6.5f, z, 0.6f, 1.5f,
                faceTexture("servergranny", 130, 60, 170)));
        page(w, "serverpath", 5, 6.5f, -2.25f, z, 15, -24);
        page(w, "serverhidepath0", 2, 15, -2.25f, -24, 15, -25);

        // the second row, with the shop, the gallery door and the chocolaterie behind the things that break
        z = -12;
        w.effect(GameWorld.ID_COOKER, person(w, "cooker", -9, z, 0.6f, 1.7f, faceTexture("cooker", 225, 225, 205)));
        page(w, "cookerpath", 6, -9, -2.15f, z, -14, -22);
        page(w, "cookhidepath0", 2, -14, -2.15f, -22, -14, -23);
        w.effect(GameWorld.ID_DEC_GIRL, person(w, "decgirl", -7, z, 0.6f, 1.6f, faceTexture("decgirl", 220, 40, 170)));
        page(w, "decgirlpath3", 7, -7, -2.2f, z, -12, -25);
        page(w, "decgirlhidepath0", 2, -12, -2.2f, -25, -12, -26);
        // The door stands at z -25.5, midway along the hide route that runs from -25 to -26.
        w.unit(0, new Obj("decgirldoor", -12, -2, -25.5f).box(texture("door", 120, 70, 30), 1.2f, 2, 0.2f));
        w.effect(GameWorld.ID_SHUTTER_LEVEL, person(w, "shutterman", -5, z, 0.6f, 1.7f,
                faceTexture("shutterman", 40, 100, 50)));
        page(w, "pervertpath", 6, -5, -2.15f, z, -16, -24);
        page(w, "perverthidepath0", 2, -16, -2.15f, -24, -16, -25);
        // the body he holds up (ShutterLevel.updateAnchor) and the shutters of his window
        w.effect(0, new Obj("google", -5, -1.3f, z + 0.4f).box(texture("google", 30, 30, 30), 0.3f, 0.15f, 0.15f));
        for (int i = 1; i <= 4; i++) {
            // The four shutters sit side by side at x -17.5, -17, -16.5 and -16, half a unit
            // apart.
            w.sprite(0, new Obj("pervertvolet" + i, -18 + 0.5f * i, -1, -25.5f).box("door", 0.45f, 1.4f, 0.1f));
        }
        // the shop both grannies run into, its door (spun when a granny passes it) and wardrobe doors
        w.sprite(0, new Obj("shop", -6.5f, -1, -27).box(texture("shop", 170, 130, 90), 6, 4, 3));
        w.unit(0, new Obj("shopdoor", -6.5f, -2, -25.4f).box("door", 1.2f, 2, 0.2f));
        // The door's collision tile is a surface of the same size and place as its box; the art
        // and chocolaterie doors repeat this pair.
        w.tile(0, surface(new Tile("shopdoorcol", -6.5f, -2, -25.4f).box(1.2f, 2, 0.2f)));
        w.unit(0, new Obj("armoirevolet", -8.5f, -2, -25.4f).box("door", 0.8f, 1.6f, 0.1f));
        w.unit(0, new Obj("armoirevolet.001", -4.5f, -2, -25.4f).box("door", 0.8f, 1.6f, 0.1f));
        w.sprite(0, new Obj("shoestalk", 0, -60, 0).box(texture("shoestalk", 250, 250, 160), 0.5f, 0.3f, 0.05f));
        w.effect(GameWorld.ID_SHOP_BLOND, person(w, "shopblond", -3, z, 0.6f, 1.5f, faceTexture("shopblond", 245, 215, 60)));
        page(w, "shopblondhidepath0", 2, -7, -2.25f, -26, -7, -27);
        w.effect(GameWorld.ID_SHOP_BROWN, person(w, "shopbrown", -1, z, 0.6f, 1.5f, faceTexture("shopbrown", 120, 70, 40)));
        page(w, "shopbrownhidepath0", 2, -6, -2.25f, -26, -6, -27);
        // both run in through the shop door: the 18th point (startAnimIndex) is inside
        page(w, "shopblondgirlpath", 23, -2, -2.25f, z, -7.8f, -30);
        // each granny's partner at the shop front (GameWorld.shopBlond/shopBrown, the last made):
        // a hit on one sets its partner waiting (state 11)
        w.effect(GameWorld.ID_SHOP_BLOND, person(w, "shopblond2", -5, -22.5f, 0.6f, 1.5f, "shopblond"));
        w.effect(GameWorld.ID_SHOP_BROWN, person(w, "shopbrown2", -8.5f, -22.5f, 0.6f, 1.5f, "shopbrown"));

        w.effect(GameWorld.ID_BUSINESS_MAN, person(w, "businessman", 1, z, 0.6f, 1.8f,
                faceTexture("businessman", 40, 50, 130)));
        // The three businessman pages chain: out to the gallery door at (-1, -26), back to his
        // start, then two units right.
        page(w, "businessmanpath", 9, 1, -2.1f, z, -1, -26);
        page(w, "businessmanpath2", 2, -1, -2.1f, -26, 1, z);
        page(w, "businessmanpath3", 2, 1, -2.1f, z, 3, z);
        page(w, "businessmanhidepath0", 2, -1, -2.1f, -26, -1, -27);
        w.unit(0, new Obj("artdoor", -1, -2, -25.4f).box("door", 1.2f, 2, 0.2f));
        w.tile(0, surface(new Tile("artdoorcol", -1, -2, -25.4f).box(1.2f, 2, 0.2f)));
        // the phone he carries (thrown object 67, knocked away when hit) and what lights it up
        w.effect(67, new Obj("phone", 1, -50, 0).box(texture("phone", 230, 230, 230), 0.12f, 0.2f, 0.05f));
        w.sprite(0, new Obj("lighting", 0, -60, 0).box(texture("lighting", 255, 255, 150), 0.4f, 0.4f, 0.4f));
        w.sprite(0, new Obj("moneytalk", 0, -60, 0).box(texture("moneytalk", 90, 200, 90), 0.6f, 0.4f, 0.05f));

        w.sprite(0, new Obj("chocolaterie", 4, -1, -27).box(texture("chocolaterie", 90, 50, 20), 5, 4, 3));
        w.unit(0, new Obj("build10door", 4, -2, -25.4f).box("door", 1.2f, 2, 0.2f));
        w.tile(0, surface(new Tile("build10doorcol", 4, -2, -25.4f).box(1.2f, 2, 0.2f)));
        w.sprite(0, new Obj("wantchoco", 0, -60, 0).box("chocolaterie", 0.5f, 0.4f, 0.05f));
        w.sprite(0, new Obj("question", 0, -60, 0).box(texture("question", 250, 250, 250), 0.3f, 0.4f, 0.05f));
        w.emitter(0, new Obj("waterpart", 0, -60, 0).box(texture("water", 60, 140, 250), 0.1f, 0.1f, 0.1f), new Particles());
        w.effect(GameWorld.ID_CHOCOLATE_KID, person(w, "chocolatekid", 3, z, 0.7f, 1.2f,
                faceTexture("chocolatekid", 200, 120, 80)));
        // kidpath runs to the chocolaterie door's front at (4, -23), and kidpathfind brings him
        // back to (3, -12).
        page(w, "kidpath", 3, 3, -2.4f, z, 4, -23);
        page(w, "kidpathfind", 3, 4, -2.4f, -23, 3, z);
        page(w, "kidescapepath", 10, 3, -2.4f, z, 4, -25);
        page(w, "fatkidhidepath0", 2, 4, -2.4f, -25, 4, -26);

        w.effect(GameWorld.ID_COUPLE_GIRL, person(w, "couplegirl", 7, z, 0.6f, 1.5f, faceTexture("couplegirl", 250, 190, 210)));
        page(w, "couplegirlpath", 13, 7, -2.25f, z, 12, -26);
        page(w, "couplegirlhidepath0", 2, 12, -2.25f, -26, 12, -27);
        w.sprite(0, new Obj("boredthink", 0, -60, 0).box(texture("boredthink", 200, 200, 255), 0.5f, 0.4f, 0.05f));
        w.effect(GameWorld.ID_COUPLE_MAN, person(w, "coupleman", 5, z, 0.6f, 1.7f, faceTexture("coupleman", 30, 30, 90)));
        page(w, "couplemanpath", 13, 5, -2.15f, z, 10, -26);
        page(w, "couplemanhidepath0", 2, 10, -2.15f, -26, 10, -27);

        // the bird flies above the others, with the dropping it lets fall when hit and its splash
        w.effect(GameWorld.ID_BIRD, person(w, "bird", 0, 1, -15, 0.5f, 0.3f, faceTexture("bird", 20, 20, 20)));
        page(w, "birdpath2", 4, 0, 1.5f, -15, 0, -22);
        // birdpath3 keeps y at 1.5 and heads toward the camera side, from z -22 to -8. birdpath11
        // climbs from 1.5 to 4 as it goes to (12, -30).
        page(w, "birdpath3", 12, 0, 1.5f, -22, -8, 1.5f, -8);
        page(w, "birdpath11", 7, 0, 1.5f, -15, 12, 4, -30);
        // thrown makes birdshitfallcol from the 0.15 box before widening that box, so the
        // dropping's collision tile keeps its true size.
        Obj dropping = thrown(w, new Obj("birdshitfall", 0, -50, 0).box(texture("birdshit", 245, 245, 235), 0.15f, 0.15f, 0.15f));
        w.effect(GameWorld.ID_BIRD_DROPPING, dropping);
        w.sprite(0, new Obj("birdshitsplash", 0, -50, 0).box("birdshit", 0.5f, 0.03f, 0.5f));
        w.emitter(0, new Obj("featherpart", 0, -60, 0).box(texture("feather", 40, 40, 40), 0.1f, 0.1f, 0.1f),
                new Particles());
    }

    /** The colour of each person's texture (its top left quarter, where its UVs lie). */
    static final Map<String, Color> FACES = new LinkedHashMap<>();

    /** A person's texture: its colour, and white where its face's UVs go when it is struck. */
    static String faceTexture(String name, int red, int green, int blue) {
        // Put here, the colour is written as a 16 x 16 image with a white remainder by main, not
        // as a solid TEXTURES image.
        FACES.put(name, new Color(red, green, blue));
        return name;
    }

    /**
     * A person or an animal standing on the ground at (x, z): a box with its collision mesh
     * "name"col, walking to and fro (kindC 1) along its route "name"walk, 0.7 to each side. Its UVs
     * lie in the middle of its colour's quarter; part 0 is its face (the front: struck, it shows
     * the white quarters), part 1 the rest, part 4 the point it carries things at (Actor.attach,
     * ShutterLevel.updateAnchor read its indices 0 and 101).
     */
    static Obj person(LevelWriter w, String name, float x, float z, float width, float height, String texture) {
        // y = -3 + height / 2 puts the feet at -3, the ground's top (-3.1 + 0.1). For a height of
        // 1.6 that gives y -2.2, the height of oldmanpath's points.
        return person(w, name, x, -3 + height / 2, z, width, height, texture);
    }

    static Obj person(LevelWriter w, String name, float x, float y, float z, float width, float height, String texture) {
        // The depth is 0.7 of the width: a person 0.6 wide is 0.42 deep.
        Obj o = new Obj(name, x, y, z).box(texture, width, height, width * 0.7f);
        // With every UV at 0.25, the whole box samples a single point of its texture, the middle
        // of the coloured 8 x 8 quarter.
        java.util.Arrays.fill(o.uvs, 0.25f);
        // body[0] stays 0 and body[1] to body[30] run from 6 to 35. hand has 103 entries, all 2,
        // so its indices 0 and 101 both hold 2.
        int[] body = new int[31], hand = new int[103];
        for (int i = 1; i < body.length; i++) {
            body[i] = i + 5;
        }
        java.util.Arrays.fill(hand, 2);
        // Part 0 lists indices 0 to 5 with 0 given twice, part 1 is body, parts 2 and 3 hold one
        // index each, and part 4 is hand.
        o.parts = new int[][] {{0, 0, 1, 2, 3, 4, 5}, body, {2}, {3}, hand};
        o.label = name + "walk";
        o.kindC = 1;
        o.speed = 2;
        o.meshName = name + "col";
        // The collision tile has the box's size and place, and its bones reuse part 0 and body.
        Tile mesh = new Tile(name + "col", x, y, z).box(width, height, width * 0.7f);
        mesh.state = 0;
        mesh.bones = new int[][] {o.parts[0], body};
        w.tile(0, mesh);
        // Three points 0.7 apart at the person's height. For the cat at x -5.5 they are at -6.2,
        // -5.5 and -4.8.
        w.path(name + "walk", new float[3], 0, new float[] {x - 0.7f, y, z}, new float[] {x, y, z},
                new float[] {x + 0.7f, y, z});
        return o;
    }

    /** A page of count points in a line from (x0, y0, z0) to (x1, y1, z1). */
    static void page(LevelWriter w, String name, int count, float x0, float y0, float z0, float x1, float z1) {
        // The shorter overload keeps y constant at y0 along the page.
        page(w, name, count, x0, y0, z0, x1, y0, z1);
    }

    static void page(LevelWriter w, String name, int count, float x0, float y0, float z0, float x1, float y1, float z1) {
        float[][] points = new float[count][];
        for (int i = 0; i < count; i++) {
            // f runs from 0 at the first point to 1 at the last, so both ends are exact. count
            // must be at least 2: with 1, f is 0 / 0, which is NaN.
            float f = i / (count - 1f);
            points[i] = new float[] {x0 + (x1 - x0) * f, y0 + (y1 - y0) * f, z0 + (z1 - z0) * f};
        }
        w.path(name, new float[3], 0, points);
    }

    /**
     * The food the player throws (Firework's kinds), listed in GameWorld.fireworks in this order:
     * side by side in front of the camera, where the player takes them. Each meets what it flies
     * into with its probe (kind3 1, range) and falls with its offset2. Then what the food looks up
     * by name: its splash effects, the splats and the groups they join, the melon's two slices.
     */
    static void food(LevelWriter w) {
        // ids, names and textures line up by index. The food stands at x -1.8, -0.6, 0.6 and 1.8,
        // 1.2 apart, at z -4.5.
        int[] ids = {GameWorld.ID_TOMATO, GameWorld.ID_EGG, GameWorld.ID_WATERMELON, GameWorld.ID_ONION};
        String[] names = {"tomatofood", "eggfood", "melonfood", "onionfood"};
        String[] textures = {texture("tomatofood", 220, 30, 30), texture("eggfood", 245, 240, 225),
                texture("melonfood", 40, 120, 40), texture("onionfood", 150, 70, 150)};
        for (int i = 0; i < ids.length; i++) {
            float size = ids[i] == GameWorld.ID_WATERMELON ? 0.55f : 0.4f;
            // thrown is called on the box as built, so each food's collision tile takes the food's
            // real size (0.4, or 0.55 for the melon) before thrown widens the box.
            w.effect(ids[i], thrown(w, new Obj(names[i], -1.8f + 1.2f * i, -2, -4.5f).box(textures[i], size, size, size)));
        }
        // the melon's slices: WatermelonSplash copies them at the hit
        for (String side : new String[] {"watermelonleft", "watermelonright"}) {
            Obj slice = thrown(w, new Obj(side, 0, -50, 0).box(texture("melonslice", 230, 60, 90), 0.4f, 0.15f, 0.3f));
            // a slice meets what it touches within its reach (MobileBody.collideFace's overlap test)
            slice.range = 0.15f;
            w.effect(GameWorld.ID_MELON_SLICE, slice);
        }
        // the splats the tomato and the egg leave (ChildNode templates: one of the four looks of a
        // 2 x 2 atlas, drawMode), and the groups that keep them
        Obj tomatoSplat = new Obj("smashtomato", 0, -50, 0).box(texture("tomatosplat", 200, 20, 20), 0.7f, 0.03f, 0.7f);
        Obj eggSplat = new Obj("splashegg", 0, -50, 0).box(texture("eggsplat", 250, 220, 60), 0.7f, 0.03f, 0.7f);
        for (Obj splat : new Obj[] {tomatoSplat, eggSplat}) {
            splat.drawMode = 2;
            w.sprite(GameWorld.ID_CHILD_NODE, splat);
        }
        // groups and groupTextures line up by index; each group takes the texture of what it
        // keeps, and only the first, the tomato's, gets a kind of its own.
        String[] groups = {"smashtomatogroup", "splashegggroup", "watermelongroup", "oniongroup"};
        String[] groupTextures = {"tomatosplat", "eggsplat", "melonslice", "onionfood"};
        for (int i = 0; i < groups.length; i++) {
            Obj group = new Obj(groups[i], 0, 0, 0);
            group.texture = groupTextures[i];
            group.meshType = 1;
            group.uvs = new float[0];
            // the tomato's splats are kept by a TomatoGroup
            w.sprite(i == 0 ? GameWorld.ID_TOMATO_GROUP : 0, group);
        }
        // effects and colours line up by index, and each effect records its texture under its own
        // name. All five share the splash settings below.
        String[] effects = {"tomatopart", "splasheggpart", "splashwatermelon", "watermelonpart", "tomato"};
        int[][] colours = {{230, 30, 30}, {255, 230, 80}, {250, 120, 150}, {60, 170, 60}, {240, 60, 40}};
        for (int i = 0; i < effects.length; i++) {
            Particles splash = new Particles();
            splash.particleTotal = 16;
            splash.rand = new float[] {5, 3, 5};
            splash.origin = new float[] {0, 6, 0};
            splash.gravity = new float[] {0, -0.3f, 0};
            splash.duration = 700;
            splash.lifetime = 700;
            w.emitter(0, new Obj(effects[i], 0, -50, 0).box(texture(effects[i], colours[i][0], colours[i][1], colours[i][2]),
                    0.25f, 0.25f, 0.25f), splash);
        }
    }

    /**
     * A body the player throws, or a piece of one, with its own collision mesh "name"col (what it
     * hits reads the hitter from the mesh's owner): it falls, and meets what it flies into with its
     * probe, a short one (range) so that a body that has come down keeps meeting the ground under
     * it as it slows (MobileBody.checkBodyInteraction's tolerance is about 0.06) and comes to rest.
     * Its box, which the finger picks and the grid meets before the probe, is wider than the body.
     */
    static Obj thrown(LevelWriter w, Obj o) {
        // The collision tile is built from the half sizes the box has on entry. The box is widened
        // only afterwards, so the tile keeps the body's real size.
        o.meshName = o.name + "col";
        // Tile.box takes full sizes, hence 2 × half: a 0.4 box gives a 0.4 tile.
        w.tile(0, surface(new Tile(o.meshName, o.position[0], o.position[1], o.position[2]).box(2 * o.half[0],
                2 * o.half[1], 2 * o.half[2])));
        o.kind3 = 1;
        o.range = 0.05f;
        // From here on the box is 1.2 on each side, whatever the body's size.
        o.half = new float[] {0.6f, 0.6f, 0.6f};
        o.offset2 = new float[] {0, -60, 0};
        return o;
    }

    /** A surface the food lands on: static (state 0); the food slides on with half its speed. */
    static Tile surface(Tile t) {
        // Every collision tile in these levels goes through this method, so all of them share the
        // same friction and slide.
        t.state = 0;
        t.extent = new float[] {0.5f, 0, 0};
        t.friction = 0.2f;
        return t;
    }

    /** The grid cells (World.gridIndex) an object's box lies in, padded as World.insertIntoGrid pads it. */
    static int[] cells(Obj o) {
        // The TreeSet drops cells that are sampled twice and hands them back in ascending order.
        java.util.Set<Integer> cells = new java.util.TreeSet<Integer>();
        float[] low = new float[3], high = new float[3];
        for (int a = 0; a < 3; a++) {
            // Each side grows by 0.4 beyond the box's half size, matching the grid's own padding.
            low[a] = o.position[a] - o.half[a] - 0.4f;
            high[a] = o.position[a] + o.half[a] + 0.4f;
        }
        // Each axis is sampled every 5 units from low, and Math.min clamps the last step to high.
        // That makes high always sampled and the exact equality test end the loop. For the
        // ground's y (-4.5 to -1.7) the samples are -4.5 and -1.7, and x takes 42 samples from
        // -100.4 to 100.4.
        for (float x = low[0];; x = Math.min(x + 5, high[0])) {
            for (float y = low[1];; y = Math.min(y + 5, high[1])) {
                for (float z = low[2];; z = Math.min(z + 5, high[2])) {
                    cells.add(World.gridIndex(new Vector32(x, y, z)));
                    if (z == high[2]) {
                        break;
                    }
                }
                if (y == high[1]) {
                    break;
                }
            }
            if (x == high[0]) {
                break;
            }
        }
        // The array holds the same ascending cells as the set.
        int[] list = new int[cells.size()];
        int i = 0;
        for (int cell : cells) {
            list[i++] = cell;
        }
        return list;
    }

    /**
     * The things that break, in a row where the food lands, each with what its class looks up by
     * name (broken copies, pieces and effects parked out of view below the ground), and the
     * scripted scenery: a trigger gate, clouds, a cart on its route and flowers.
     */
    static void breakables(LevelWriter w) {
        // BreakableItem: the broken copy takes the item's place
        breakable(w, 70, "menucard", -6, texture("menucard", 245, 240, 215), 0.8f, 1.1f, 0.1f);
        w.sprite(0, new Obj("menucardbroken", 0, -50, 0).box(texture("menucardbroken", 140, 100, 60), 0.8f, 0.15f, 0.4f));
        breakable(w, 200, "mainshoe", -4.6f, texture("mainshoe", 110, 50, 20), 0.9f, 0.7f, 0.4f);
        w.sprite(0, new Obj("mainshoebroken", 0, -50, 0).box(texture("mainshoebroken", 60, 30, 10), 0.8f, 0.15f, 0.5f));
        // BreakableItem2 55, GlassWindow and WineGlass 50 burst into their own triangles
        breakable(w, 55, "vase", -3.2f, texture("vase", 90, 190, 250), 0.5f, 1.2f, 0.5f);
        pieces(w, "explodeitem32part", "vase");
        breakable(w, GameWorld.ID_GLASS_WINDOW, "window", -1.5f, texture("window", 180, 230, 250), 1.6f, 1.3f, 0.1f);
        pieces(w, "explodewindow", "window");
        w.unit(0, new Obj("windowdefined", 0, -50, 0).box("window", 1.6f, 1.3f, 0.1f));
        breakable(w, GameWorld.ID_WINE_GLASS_SPLASH, "wine", 0.3f, texture("wine", 230, 220, 250), 0.4f, 1.1f, 0.4f);
        pieces(w, "explodewineglass", "wine");
        // The liquid's box spans y -1.9 to -1.7, resting on the top of the 1.1 tall glass (-3 +
        // 1.1).
        w.sprite(0, new Obj("wineliquid", 0.3f, -1.8f, -6.2f).box(texture("wineliquid", 150, 0, 40), 0.3f, 0.2f, 0.3f));
        sparks(w, "camerarig", texture("winedrop", 170, 0, 50));
        // PartObject: a bush that sheds leaves, a star bonus, a water pump
        breakable(w, 78, "bush", 1.8f, texture("bush", 20, 110, 30), 1.1f, 1.1f, 1.1f);
        sparks(w, "leafpart", texture("leaf", 60, 170, 40));
        breakable(w, 4444, "star", 3.4f, texture("star", 250, 210, 0), 0.8f, 0.8f, 0.8f);
        sparks(w, "starpart", "star");
        sparks(w, "starpartblue", texture("starblue", 40, 80, 250));
        breakable(w, 3002, "pump", 5, texture("pump", 200, 40, 40), 0.5f, 1.2f, 0.5f);
        sparks(w, "firewater", texture("water", 60, 140, 250));
        // EventTrigger 1229: a gate the food passes; it runs its commands: a burst, a chime, a flag
        LevelWriter.Cmd spark = new LevelWriter.Cmd(2, 1), chime = new LevelWriter.Cmd(2, 16), flag =
                new LevelWriter.Cmd(2, 3);
        spark.targetName = "triggerspark";
        chime.targetName = "chime";
        flag.targetName = "flag";
        // stored as (x, -z, y): the flag goes up at (2.5, -1.4, -9)
        flag.position = new float[] {2.5f, 9, -1.4f};
        // The gate spans z -5.5 to -4.9 and runs 24 wide and 8 tall, across the whole row of
        // breakables.
        Tile gate = new Tile("gate", 0, 0, -5.2f).box(24, 8, 0.6f);
        // its own bounds only (mode 1): the food waiting at z -4.5 stays out of it
        gate.mode = 1;
        gate.commands = new LevelWriter.Cmd[] {spark, chime, flag};
        w.tile(1229, gate);
        sparks(w, "triggerspark", texture("triggerspark", 250, 120, 200));
        w.sprite(0, new Obj("flag", 0, -50, 0).box(texture("flag", 230, 30, 150), 1, 0.7f, 0.05f));
        // clouds take turns along five routes across the sky (CloudSwitcher)
        for (int i = 1; i <= 5; i++) {
            // Route i is raised to y 4 + i and set back to z -40 - 3i, from (5, -43) for the first
            // to (9, -55) for the fifth. Each crosses from x -30 to 30.
            w.path("cloudpath" + i, new float[] {0, 4 + i, -40 - 3 * i}, 0, new float[] {-30, 0, 0},
                    new float[] {-10, 1, 0}, new float[] {10, 0, 0}, new float[] {30, 1, 0});
        }
        for (int i = 0; i < 3; i++) {
            // Three clouds share the five routes.
            Obj cloud = new Obj("cloud" + i, 0, 6, -45).box(texture("cloud", 250, 250, 250), 6, 1.5f, 2);
            cloud.speed = 40;
            w.sprite(GameWorld.ID_CLOUD_SWITCHER, cloud);
        }
        // a cart on its route along the back, waiting 2 s at its stop in the middle (its event)
        Obj cart = new Obj("cart", -12, -2.5f, -23).box(texture("cart", 60, 60, 200), 1.6f, 1, 1);
        cart.label = "cartpath";
        cart.speed = 12;
        LevelWriter.Cmd stop = new LevelWriter.Cmd(4, 10);
        // Stored as (x, -z, y) like the flag: the stop is at (0, -2.5, -23), the route's second
        // point, its middle.
        stop.position = new float[] {0, 23, -2.5f};
        stop.offset = new float[] {0.5f, 1, 1};
        stop.intParam = 2000;
        cart.events = new LevelWriter.Cmd[] {stop};
        w.sequencePlayer(0, cart, 1, 1);
        // The last point returns to -12, so the route ends where it starts.
        w.path("cartpath", new float[] {0, -2.5f, -23}, 0, new float[] {-12, 0, 0}, new float[] {0, 0, 0},
                new float[] {12, 0, 0}, new float[] {-12, 0, 0});
        // flowers spread over a patch of ground
        w.sprite(0, new Obj("flower", 0, -50, 0).box(texture("flower", 250, 130, 200), 0.25f, 0.3f, 0.25f));
        w.spawner(0, "flowers", 1, 6, 0, new String[] {"flower"}, new float[] {-4.6f, -2.85f, -4.6f, -2.8f, -2.85f,
                -4.6f, -3.7f, -2.85f, -5.6f});
    }

    /** A thing that breaks, on the ground in the row at z -6.2, with its collision mesh "name"col, a surface. */
    static void breakable(LevelWriter w, int id, String name, float x, String texture, float width, float height,
            float depth) {
        // A thing of height h stands at y -3 + h / 2 with its bottom on the ground. The 1.1 tall
        // menu card, for example, is centred at -2.45.
        float y = -3 + height / 2;
        // The tile goes in first and the unit names it through meshName; both share place and
        // size.
        w.tile(0, surface(new Tile(name + "col", x, y, -6.2f).box(width, height, depth)));
        Obj item = new Obj(name, x, y, -6.2f).box(texture, width, height, depth);
        item.meshName = name + "col";
        w.unit(id, item);
    }

    /** An effect whose particles are the triangles of the thing that breaks (a box: 12). */
    static void pieces(LevelWriter w, String name, String texture) {
        Particles p = new Particles();
        p.useMesh = 1;
        // One particle per triangle of a box: 6 faces of 2 triangles each.
        p.particleTotal = 12;
        p.duration = 1500;
        p.lifetime = 1500;
        w.emitter(0, new Obj(name, 0, -50, 0).box(texture, 0.2f, 0.2f, 0.2f), burst(p));
    }

    /** A burst of sparks in the texture's colour. */
    static void sparks(LevelWriter w, String name, String texture) {
        w.emitter(0, new Obj(name, 0, -50, 0).box(texture, 0.25f, 0.25f, 0.25f), burst(new Particles()));
    }

    /** Flies up and apart, and falls back, keeping its colour (end alpha 1). */
    static Particles burst(Particles p) {
        // All bursts share these launch and gravity settings; pieces only sets how many particles,
        // and how long, on top of them.
        p.burstRate = 1;
        p.origin = new float[] {0, 5, 0};
        p.rand = new float[] {8, 4, 8};
        p.gravity = new float[] {0, -0.3f, 0};
        return p;
    }

    /** The posters whose pictures are downloaded (GameWorld.ID_POSTER). */
    static void posters(LevelWriter w) {
        // no local texture: its picture is server/poster.png, which the stand-in server serves (README)
        w.sprite(GameWorld.ID_POSTER, new Obj("poster", 5, -1.5f, -15).box("poster", 4, 3, 0.1f));
    }

    /**
     * Three more main shoes (BreakableItem 200, broken as BREAK's "mainshoebroken") on the empty
     * ground right of the pump, where the food comes down when drawn far right (the tomato by 220 px
     * right and 45 up, the egg by 200 and 55, the onion by 110 and 50): from the third main-shoe hit
     * on, each hit is a feat the game reports to the platform (code 6004).
     */
    static void score(LevelWriter w) {
        // The shoes sit at y -2.8, 0.4 tall, so their bottoms are at -3, the ground's top. Their x
        // runs from 6.35 to 7.7, right of the pump, whose box ends at x 5.25.
        float[][] places = {{7.7f, -5.45f}, {6.35f, -5.4f}, {6.9f, -5.95f}};
        for (int i = 0; i < places.length; i++) {
            float x = places[i][0], z = places[i][1];
            w.tile(0, surface(new Tile("shoerow" + i + "col", x, -2.8f, z).box(0.7f, 0.4f, 0.3f)));
            Obj shoe = new Obj("shoerow" + i, x, -2.8f, z).box("mainshoe", 0.7f, 0.4f, 0.3f);
            shoe.meshName = "shoerow" + i + "col";
            w.unit(200, shoe);
        }
    }
}
