/*
 * Builds a level file in memory for the loader to read back. Every value goes through putInt,
 * putFloat or putString into one growing byte buffer, and bytes() returns what has been written so
 * far. Callers write header once, then any number of item records (sprite, tile, unit, emitter,
 * path and so on), each opened by its item number and id. Obj, Tile, Cmd and Particles only hold
 * field values, and the writer methods serialize them in a fixed order that is the format itself,
 * so moving a single put shifts every later field. vehicle, entity and body nest: each writes the
 * record before it, then adds its own fields.
 */
package com.solravel.engine;

import java.io.ByteArrayOutputStream;

/**
 * Writes a level in the format DataReader.advance and the readFrom methods read: little-endian
 * ints and floats, strings ended by a 0 byte. The header comes first, then the items in any order
 * (a part, meshType 2, after its owner, meshType 1). Shared by the tests and by ShippedLevels,
 * which writes the game's levels.
 */
public class LevelWriter {

    /**
     * Holds every byte written so far and is never reset, so one LevelWriter produces one level.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Little-endian: ByteArrayOutputStream.write keeps only the low 8 bits, so the four shifts
     * emit the bytes lowest first. 0x01020304 becomes 04 03 02 01, and -1 becomes FF FF FF FF
     * because >> keeps the sign. Returns this so that puts chain.
     */
    public LevelWriter putInt(int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
        return this;
    }

    /**
     * Writes each float as its IEEE 754 bit pattern through putInt. An empty array writes nothing,
     * and a null array throws NullPointerException, so every array passed here must be set.
     */
    public LevelWriter putFloat(float... values) {
        for (float value : values) {
            putInt(Float.floatToIntBits(value));
        }
        return this;
    }

    public LevelWriter putString(String value) {
        // getBytes uses the platform default charset, so ASCII names come out one byte per
        // character. The trailing 0 ends the string for the reader, so the value itself must not
        // contain a 0 char.
        byte[] bytes = value.getBytes();
        out.write(bytes, 0, bytes.length);
        out.write(0);
        return this;
    }

    /**
     * Returns a copy of the buffer as it stands now; later writes do not show up in it.
     */
    public byte[] bytes() {
        return out.toByteArray();
    }

    /**
     * A scripted command (Command.read). position and offset are written as given: the reader
     * takes stored (x, y, z) as (x, z, -y).
     */
    public static class Cmd {
        /**
         * Every field except category and type defaults to zero or empty, so a Cmd needs only the
         * fields its command uses.
         */
        public int category, type;
        public String targetName = "", triggerName = "";
        public float[] position = {0, 0, 0}, offset = {0, 0, 0};
        public int intParam, extraParam, amount, groupId, runOnce;

        public Cmd(int category, int type) {
            this.category = category;
            this.type = type;
        }
    }

    /**
     * Field order is category, type, target and trigger names, position and offset, then five
     * ints. A Cmd record carries no length of its own, so it must always be written whole.
     */
    public LevelWriter command(Cmd c) {
        putInt(c.category).putInt(c.type).putString(c.targetName).putString(c.triggerName);
        putFloat(c.position).putFloat(c.offset);
        return putInt(c.intParam).putInt(c.extraParam).putInt(c.amount).putInt(c.groupId).putInt(c.runOnce);
    }

    /**
     * The header. camera is stored as read: the camera's world point is (x, -y, -z). rotation is in
     * radians; the camera's angles become -rotation in degrees. viewExtent is the culling half
     * extent around the camera; target names the object the camera aims at ("" for none).
     */
    public LevelWriter header(float[] camera, float[] rotation, float[] viewExtent, String target, int movementMode,
            Cmd... effects) {
        // The leading float 0 and int 1 are fixed in every header. The effect count must come
        // before the effect commands so the reader knows how many to read.
        putFloat(0).putInt(1).putInt(effects.length);
        for (Cmd effect : effects) {
            command(effect);
        }
        // Each array is written at its own length with no count, so the reader relies on each
        // having the length it expects.
        putFloat(camera).putFloat(rotation).putFloat(viewExtent);
        return putString(target).putInt(movementMode);
    }

    /** A box of w x h x d around the origin: 36 vertices, xyz each. */
    public static float[] boxPositions(float w, float h, float d) {
        // Half sizes, so the box is centred on the origin: w 2 gives x from -1 to 1.
        float x = w / 2, y = h / 2, z = d / 2;
        // Each row is one face's four corners, xyz each, in the face order +z, -z, +y, -y, +x, -x,
        // which boxNormals repeats.
        float[][] faces = {
                {-x, -y, z, x, -y, z, x, y, z, -x, y, z}, {x, -y, -z, -x, -y, -z, -x, y, -z, x, y, -z},
                {-x, y, z, x, y, z, x, y, -z, -x, y, -z}, {-x, -y, -z, x, -y, -z, x, -y, z, -x, -y, z},
                {x, -y, z, x, -y, -z, x, y, -z, x, y, z}, {-x, -y, -z, -x, -y, z, -x, y, z, -x, y, -z}};
        float[] positions = new float[108];
        // Splits each four-corner face into the triangles (0,1,2) and (0,2,3), which gives six
        // vertices per face and 36 in all.
        int[] corners = {0, 1, 2, 0, 2, 3};
        for (int f = 0; f < 6; f++) {
            for (int v = 0; v < 6; v++) {
                // Copies one corner's three floats to vertex f*6+v. For example, face 1 with v 4
                // takes corner 2 and lands at floats 30 to 32.
                System.arraycopy(faces[f], corners[v] * 3, positions, (f * 6 + v) * 3, 3);
            }
        }
        return positions;
    }

    /** The normals of boxPositions, one per vertex. */
    public static float[] boxNormals() {
        float[][] faceNormals = {{0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}};
        float[] normals = new float[108];
        // Vertex i belongs to face i/6, so vertices 0 to 5 get (0,0,1), vertices 6 to 11 get
        // (0,0,-1), and so on, matching boxPositions.
        for (int i = 0; i < 36; i++) {
            System.arraycopy(faceNormals[i / 6], 0, normals, i * 3, 3);
        }
        return normals;
    }

    /** A scene object: the BaseTransform (T), Vehicle (V), Entity (E) and MobileBody (M) records. */
    public static class Obj {
        public String name;
        public float[] position, scale = {1, 1, 1}, rotation = {0, 0, 0};
        public float[] half = {0.5f, 0.5f, 0.5f};
        /**
         * depthWrite defaults to 1 and the other ints here to 0; vehicle writes them in the order
         * vehicle lists, not in declaration order.
         */
        public int meshType, blendEnabled, depthWrite = 1, overlay, noDepth, blendMode, hitType;
        public float accelX, accelY;
        public int drawMode, rotatedCollision, cameraRelative;
        /** The path this object follows. */
        public String label = "";
        public int kindC;
        public float speed;
        public int sequence;
        public float speedMin, speedScale = 1;
        /** layer 1: listed in layerC, the scene drawn while the level loads. */
        public int kind, layer;
        public float weight;
        public int castShadow, staticMode, receiveShadow, reflect, pickable, groupId, fog, lighting;
        /**
         * specs and events are written with a count first, so an empty array writes just a 0.
         */
        public String[] specs = {};
        public Cmd[] events = {};
        /**
         * "NONE" marks an untextured object; for it, vehicle skips the lightmap name and both uv
         * arrays.
         */
        public String texture = "NONE";
        public float[] color = {1, 1, 1, 1};
        public int lightmapped;
        public String lightmap = "";
        /** Each part: its id, then its vertex indices. */
        public int[][] parts = {};
        /**
         * uvs and lightmapUvs start null. A textured object needs uvs, and a lightmapped textured
         * one also needs lightmapUvs, before vehicle writes it.
         */
        public float[] positions = {}, normals = {}, uvs, lightmapUvs;
        public int kind2;
        /** The collision mesh (a tile's name). */
        public String meshName = "";
        public float spin;
        public int spinMode, stabilize;
        public float[] spinAxes = {0, 0, 0};
        public float minAngle, maxAngle, range;
        public int entityLayer, group;
        /**
         * Each cell is written as one int and the list is ended by -1 in entity, so no cell may be
         * -1.
         */
        public int[] cells = {};
        public float[] offset2 = {0, 0, 0};
        public int team, shape, kind3;

        public Obj(String name, float x, float y, float z) {
            this.name = name;
            this.position = new float[] {x, y, z};
        }

        /** Box geometry of w x h x d with its half extents, in one solid texture. */
        public Obj box(String texture, float w, float h, float d) {
            this.texture = texture;
            // The half extents follow the box size: w 2, h 4, d 2 give (1, 2, 1).
            half = new float[] {w / 2, h / 2, d / 2};
            positions = boxPositions(w, h, d);
            normals = boxNormals();
            // Two floats per vertex for the 36 box vertices.
            uvs = new float[72];
            for (int i = 0; i < 72; i += 2) {
                // Vertex i/2 sits at position (i/2)%3 within its triangle, so every triangle gets
                // the uvs (0,0), (1,0) and (0,1).
                uvs[i] = (i / 2) % 3 == 1 ? 1 : 0;
                uvs[i + 1] = (i / 2) % 3 == 2 ? 1 : 0;
            }
            return this;
        }
    }

    public LevelWriter transform(Obj o) {
        // The record every object shares: name, then position, scale and rotation, each written at
        // its own length.
        return putString(o.name).putFloat(o.position).putFloat(o.scale).putFloat(o.rotation);
    }

    public LevelWriter vehicle(Obj o) {
        // Starts with the shared transform, so entity and body records begin the same way.
        transform(o).putFloat(o.half).putInt(o.meshType);
        putInt(o.blendEnabled).putInt(o.depthWrite).putInt(o.overlay).putInt(o.noDepth).putInt(o.blendMode);
        putInt(o.hitType).putFloat(o.accelX, o.accelY).putInt(o.drawMode).putInt(o.rotatedCollision);
        putInt(o.cameraRelative).putString(o.label).putInt(o.kindC).putFloat(o.speed).putInt(o.sequence);
        putFloat(o.speedMin, o.speedScale).putInt(o.kind).putInt(o.layer).putFloat(o.weight);
        putInt(o.castShadow).putInt(o.staticMode).putInt(o.receiveShadow).putInt(o.reflect).putInt(o.pickable);
        putInt(o.groupId).putInt(o.fog).putInt(o.lighting);
        // The counts come before the specs and the event commands so the reader knows where each
        // list ends.
        putInt(o.specs.length);
        for (String spec : o.specs) {
            putString(spec);
        }
        putInt(o.events.length);
        for (Cmd event : o.events) {
            command(event);
        }
        // The int 1 between the texture and the colour is fixed in every record.
        putString(o.texture).putInt(1).putFloat(o.color).putInt(o.lightmapped);
        // This is an exact comparison with "NONE"; any other name counts as textured.
        boolean textured = !o.texture.equals("NONE");
        if (textured && o.lightmapped == 1) {
            putString(o.lightmap);
        }
        // This is a vertex count, not a float count: the 108 floats of a box give 36.
        putInt(o.positions.length / 3).putInt(o.parts.length);
        for (int[] part : o.parts) {
            // A part {4, 0, 1, 2} writes id 4, count 3, then 0, 1, 2. The count is the array
            // length minus the id.
            putInt(part[0]).putInt(part.length - 1);
            for (int i = 1; i < part.length; i++) {
                putInt(part[i]);
            }
        }
        putFloat(o.positions);
        // The uv blocks appear only for textured objects, under the same conditions as the
        // lightmap name above, so the reader must apply the same tests.
        if (textured) {
            putFloat(o.uvs);
            if (o.lightmapped == 1) {
                putFloat(o.lightmapUvs);
            }
        }
        // Normals come last, after every optional block.
        return putFloat(o.normals);
    }

    public LevelWriter entity(Obj o) {
        // An Entity adds its own fields after the whole Vehicle record.
        vehicle(o).putInt(o.kind2).putString(o.meshName).putFloat(o.spin).putInt(o.spinMode).putInt(o.stabilize);
        putFloat(o.spinAxes).putFloat(o.minAngle, o.maxAngle, o.range).putInt(o.entityLayer).putInt(o.group);
        for (int cell : o.cells) {
            putInt(cell);
        }
        // -1 ends the cell list, which has no count.
        return putInt(-1);
    }

    public LevelWriter body(Obj o) {
        // body extends the Entity record; sequencePlayer, switchItem, effect and label all build
        // on it.
        return entity(o).putFloat(o.offset2).putInt(o.team).putInt(o.shape).putInt(o.kind3);
    }

    /** Item 1: a Vehicle made by GameApp.createSprite(id). */
    public LevelWriter sprite(int id, Obj o) {
        // Every item starts with its item number and id. Here that is 1, then id, then the Vehicle
        // record.
        return putInt(1).putInt(id).vehicle(o);
    }

    /** Item 3: a SequencePlayer. */
    public LevelWriter sequencePlayer(int id, Obj o, float health, float maxHealth) {
        // health and maxHealth follow the whole body record.
        return putInt(3).putInt(id).body(o).putFloat(health, maxHealth);
    }

    /** Item 4: an Entity made by GameApp.createUnit(id). */
    public LevelWriter unit(int id, Obj o) {
        return putInt(4).putInt(id).entity(o);
    }

    /** Item 7: a Switch. */
    public LevelWriter switchItem(int id, Obj o, int mode2, int kind4, int priority, float[] offset, float health,
            float maxHealth) {
        // offset is written at its own length with no count.
        putInt(7).putInt(id).body(o).putInt(mode2).putInt(kind4).putInt(priority).putFloat(offset);
        return putFloat(health, maxHealth);
    }

    /** Item 10: a MobileBody made by GameApp.createEffect(id). */
    public LevelWriter effect(int id, Obj o) {
        return putInt(10).putInt(id).body(o);
    }

    /** Item 12: an Emitter made by GameApp.createLabel(id), copying the particle effect named template. */
    public LevelWriter label(int id, Obj o, String template) {
        // The template name is the last field, after the body record.
        return putInt(12).putInt(id).body(o).putString(template);
    }

    /** The particle effect's settings (ParticleEmitter.readFrom): a short burst of sparks by default. */
    public static class Particles {
        /**
         * A plain holder of emitter settings; only emitter reads it.
         */
        public int colorMode, sizeMode;
        public String templateName = "";
        public int particleTotal = 8, stepDelay = 0, duration = 600;
        public float[] rand = {0.2f, 0.2f, 0.2f}, gravity = {0, -0.004f, 0};
        public int emitType;
        /** The emission velocity. */
        public float[] origin = {0, 0.1f, 0};
        public int tickCount;
        /** Start and end scale, start and end colour. */
        public float[] velocityMin = {1, 1, 1}, velocityMax = {0.3f, 0.3f, 0.3f};
        public float[] accelMin = {1, 1, 1}, accelMax = {1, 1, 1};
        public float radius;
        public float[] spawnRange = {0, 0, 0};
        public int lifeMode = 1;
        /** The start alpha; burstRate is the end alpha. */
        public float spread = 1;
        public int repeatMode, randomMode, spreadCount = 1, emitOnce, useMesh, billboardMode, spawnMode;
        public float lifetime = 600;
        public int fadeMode;
        public float rateA, rateB, rateC;
        public int burstCount;
        public float burstRate = 0;
        public int useSpread = 1, alignMode, fastMode, lockFlag, extraEmitters = 1;
    }

    /** Item 8: a ParticleEmitter; o gives the particle's geometry and texture. */
    public LevelWriter emitter(int id, Obj o, Particles p) {
        // The particle settings follow the whole Vehicle record, in the order Particles declares
        // them.
        putInt(8).putInt(id).vehicle(o).putInt(p.colorMode).putInt(p.sizeMode).putString(p.templateName);
        putInt(p.particleTotal).putInt(p.stepDelay).putInt(p.duration).putFloat(p.rand).putFloat(p.gravity);
        putInt(p.emitType).putFloat(p.origin).putInt(p.tickCount).putFloat(p.velocityMin).putFloat(p.velocityMax);
        putFloat(p.accelMin).putFloat(p.accelMax).putFloat(p.radius).putFloat(p.spawnRange).putInt(p.lifeMode);
        putFloat(p.spread).putInt(p.repeatMode).putInt(p.randomMode).putInt(p.spreadCount).putInt(p.emitOnce);
        putInt(p.useMesh).putInt(p.billboardMode).putInt(p.spawnMode).putFloat(p.lifetime).putInt(p.fadeMode);
        putFloat(p.rateA, p.rateB, p.rateC).putInt(p.burstCount).putFloat(p.burstRate).putInt(p.useSpread);
        return putInt(p.alignMode).putInt(p.fastMode).putInt(p.lockFlag).putInt(p.extraEmitters);
    }

    /**
     * Item 9: a path through the points, offset by origin. The object whose label is name follows
     * it (DataReader stage 15).
     */
    public LevelWriter path(String name, float[] origin, int orientToPath, float[]... points) {
        // Item 9 always has id 0, and six zero floats follow the origin.
        putInt(9).putInt(0).putString(name).putFloat(origin).putFloat(0, 0, 0, 0, 0, 0);
        // Needs at least two points, or points[1] throws. The count is 3 + 3 * (n - 2), so three
        // points give 6. Each segment is then written as its two end points: p0 p1 here, and p1 p2
        // in the loop.
        putInt(orientToPath).putInt(3 + 3 * (points.length - 2)).putFloat(points[0]).putFloat(points[1]);
        // The loop runs n - 2 times, so n points yield n - 1 segments and 2n - 2 points written in
        // all.
        for (int i = 1; i + 1 < points.length; i++) {
            putFloat(points[i]).putFloat(points[i + 1]);
        }
        return this;
    }

    /** A collision mesh (Mesh.readFrom): kind 1 is a ray collider, state 0 static, else a mesh bodies hit. */
    public static class Tile {
        public String name;
        public float[] position, scale = {1, 1, 1}, rotation = {0, 0, 0};
        /** Full sizes (halved when read) and extents. */
        public float[] size, extent;
        /**
         * Defaults to 1, a mesh that bodies hit.
         */
        public int state = 1;
        public float speed, friction, maxSpeed, maxDistance;
        public int kind, level, mode, count;
        public Cmd[] commands = {};
        public float[] positions, normals;
        /** Each bone: its count, then its vertex indices (Entity.findPartOf reads them). */
        public int[][] bones = {};

        public Tile(String name, float x, float y, float z) {
            this.name = name;
            this.position = new float[] {x, y, z};
        }

        public Tile box(float w, float h, float d) {
            // size keeps the full w, h and d, while extent takes the halves.
            size = new float[] {w, h, d};
            extent = new float[] {w / 2, h / 2, d / 2};
            positions = boxPositions(w, h, d);
            normals = boxNormals();
            return this;
        }
    }

    /** Item 2: a Mesh made by GameApp.createTile(id); one segment record per triangle. */
    public LevelWriter tile(int id, Tile t) {
        // Same item start as the objects: 2, then id, then the name and the transform.
        putInt(2).putInt(id).putString(t.name).putFloat(t.position).putFloat(t.scale).putFloat(t.rotation);
        putFloat(t.size).putFloat(t.extent).putInt(t.state).putFloat(t.speed, t.friction, t.maxSpeed, t.maxDistance);
        // commands are counted first, then each is written whole.
        putInt(t.kind).putInt(t.level).putInt(t.mode).putInt(t.count).putInt(t.commands.length);
        for (Cmd c : t.commands) {
            command(c);
        }
        // Bones are written like Obj parts: the first element, then the count of the rest, then
        // the rest.
        putInt(t.positions.length / 3).putInt(t.bones.length);
        for (int[] bone : t.bones) {
            putInt(bone[0]).putInt(bone.length - 1);
            for (int i = 1; i < bone.length; i++) {
                putInt(bone[i]);
            }
        }
        putFloat(t.positions).putFloat(t.normals);
        // One zero record of seven floats and an int is written per nine floats, that is per
        // triangle, so a box's 108 floats give 12 records.
        for (int i = 0; i < t.positions.length; i += 9) {
            putFloat(0, 0, 0, 0, 0, 0, 0).putInt(0);
        }
        return this;
    }

    /**
     * Item 5: an animation frame (ModelPart) of the mesh named target: slot 1 primary, 2 secondary,
     * 10 and 11 the tracks; the Vehicles whose specs match name take it.
     */
    public LevelWriter modelPart(int id, String name, int slot, int group, int rows, int duration, String target,
            float[] positions, float[] normals) {
        // Nine fixed floats follow the name, then slot and group.
        putInt(5).putInt(id).putString(name).putFloat(0, 0, 0, 1, 1, 1, 0, 0, 0);
        putInt(slot).putInt(group).putInt(0).putInt(rows).putInt(duration).putFloat(1).putInt(0);
        // The vertex count is positions.length / 3; normals are written at their own length with
        // no count.
        return putString(target).putInt(positions.length / 3).putFloat(positions).putFloat(normals);
    }

    /**
     * Item 11: a PointSpawner copying the objects named shapes at the points (mode 1: triangles of
     * three points); groupSize 0 spawns count copies when loading.
     */
    public LevelWriter spawner(int id, String name, int mode, int count, int groupSize, String[] shapes,
            float[] points) {
        // The same nine fixed floats as in modelPart follow the name.
        putInt(11).putInt(id).putString(name).putFloat(0, 0, 0, 1, 1, 1, 0, 0, 0);
        putInt(mode).putInt(0).putInt(count).putInt(groupSize).putInt(shapes.length);
        for (String shape : shapes) {
            putString(shape);
        }
        // The point count is points.length / 3, so points is a flat xyz array.
        return putInt(points.length / 3).putFloat(points);
    }
}
