/*
 * Reads a spawn layout (a mode, a count, shape names and a flat float array of coordinates) and
 * places Vehicle instances taken from sceneNodes at points drawn from that array, offset by the
 * spawner's own position. readFrom must run first, since it allocates the points array that
 * spawnNode and spawnAll write into. spawnAll picks a node for each spawn by a random roll, then
 * either samples inside a random triangle (mode 1) or takes a random vertex, and hands each
 * instance to World.renderer. spawnNode places one instance at a given vertex and returns it
 * without adding it to the renderer. The tmp vectors are scratch space reused by every sample.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Vehicle;
import java.util.Vector;

public class PointSpawner extends BaseTransform {

    /**
     * One reusable position per spawn, allocated by readFrom with count entries; spawnAll writes
     * slot i for the i-th spawn, and spawnNode writes the slot named by its index.
     */
    Vector32[] points;
    /**
     * Flat coordinate array, read three floats at a time as vertices in spawnNode and mode 0, and
     * nine at a time as triangles of three vertices in mode 1.
     */
    public float[] triangles = null;
    public Vector shapes;
    public Vector sceneNodes;
    private int count;
    private int mode;
    private int seedStep;
    public int groupSize;
    public int flags;
    private Vector32 tmpPosition = new Vector32();
    private Vector32 tmpDirection = new Vector32();
    private Vector32 tmpNormal = new Vector32();
    private Vector32 tmpResult = new Vector32();

    //    /    Constructors     /    //
    public PointSpawner(int id) {
        super(id);
        this.shapes = new Vector();
        this.sceneNodes = new Vector();
        // Default of one spawn until readFrom overwrites it with the stored count.
        this.count = 1;
        this.mode = 0;
        this.seedStep = 0;
        this.groupSize = 0;
        this.flags = 0;
    }


    //    /    Methods     /    //
    public Vehicle spawnNode(int index, int nodeIndex) {
        // index picks both the vertex (floats 3*index to 3*index+2) and the points slot, and is
        // passed to spawn as the id; index 2 reads triangles[6] to triangles[8].
        Vehicle enemy = (Vehicle) this.sceneNodes.get(nodeIndex);
        this.points[index].set(this.triangles[index * 3], this.triangles[index * 3 + 1], this.triangles[index * 3 + 2]);
        this.points[index].add(this.points[index], this.position);
        Vehicle enemyInstance = enemy.spawn(this.points[index], index);
        enemyInstance.prepareNextPath();
        return enemyInstance;
    }

    /**
     * Every spawn rolls a value in [0,1) and takes the first node whose speedMin to speedScale
     * range contains it; with ranges 0–0.5 and 0.5–1, a roll of 0.7 takes the second node. If no
     * range contains the roll, the loop leaves the last node checked. The read of node 0 requires
     * sceneNodes to be non-empty.
     */
    public void spawnAll() {
        Vehicle enemy = (Vehicle) this.sceneNodes.get(0);
        int i;
        int n;
        int k;
        // Mode 1 samples inside triangles and can keep positions apart; any other mode drops
        // spawns straight onto random vertices.
        if (this.mode == 1) {
            Vehicle enemyInstance = null;
            int enemyId = 1;

            for (i = 0; i < this.count; ++i) {
                n = 0;
                float roll = (float) Math.random();

                int j;
                for (j = 0; j < this.sceneNodes.size(); ++j) {
                    enemy = (Vehicle) this.sceneNodes.get(j);
                    if (enemy.speedMin <= roll && enemy.speedScale >= roll) {
                        break;
                    }
                }

                // pick a random point inside a random triangle until it does not overlap earlier ones
                while (n == 0) {
                    // Triangle index from the array length in floats: 90 floats give 10 triangles
                    // and j from 0 to 9.
                    j = (int) Math.floor((Math.random() * this.triangles.length) / 9.0D);
                    float t = (float) Math.random();
                    int base = j * 9;
                    this.tmpPosition.set(this.triangles[base], this.triangles[base + 1], this.triangles[base + 2]);
                    this.tmpDirection.set(this.triangles[base + 3], this.triangles[base + 4], this.triangles[base + 5]);
                    this.tmpNormal.set(this.triangles[base + 6], this.triangles[base + 7], this.triangles[base + 8]);
                    // With vertices A, B and C, these steps take a point on edge B–C at fraction
                    // t, then a point at a second random fraction between A and that edge point,
                    // then shift it by the spawner's position.
                    this.tmpNormal.subtractInto(this.tmpResult, this.tmpDirection);
                    this.tmpResult.scaleInto(this.tmpResult, t);
                    this.tmpDirection.add(this.tmpResult, this.tmpResult);
                    t = (float) Math.random();
                    this.tmpResult.subtractInto(this.points[i], this.tmpPosition);
                    this.points[i].scaleInto(this.points[i], t);
                    this.points[i].add(this.points[i], this.tmpPosition);
                    this.points[i].add(this.points[i], this.position);
                    // A node with sequence 0 accepts the first sample; otherwise the sample is
                    // redrawn while any earlier point matches it under nearlyEqualsPerAxis with
                    // tolerances halfX, 0 and halfZ.
                    if (enemy.sequence == 0) {
                        n = 1;
                        continue;
                    }

                    n = 1;

                    for (k = 0; k < i; ++k) {
                        if (this.points[k].nearlyEqualsPerAxis(this.points[i], enemy.halfX, 0.0F, enemy.halfZ)) {
                            n = 0;
                        }
                    }
                }

                // Ids count from 1 in spawn order; each instance is prepared before it is added to
                // World.renderer.
                enemyInstance = enemy.spawn(this.points[i], enemyId);
                enemyInstance.prepareNextPath();
                World.renderer.add(enemyInstance);
                ++enemyId;
            }
        } else {
            for (i = 0; i < this.count; ++i) {
                Vehicle enemyInstance = null;
                float roll = (float) Math.random();

                for (k = 0; k < this.sceneNodes.size(); ++k) {
                    enemy = (Vehicle) this.sceneNodes.get(k);
                    if (enemy.speedMin <= roll && enemy.speedScale >= roll) {
                        break;
                    }
                }

                // Whole vertex index: length/3 uses integer division, so with 30 floats n runs
                // from 0 to 9.
                n = (int) (Math.random() * (this.triangles.length / 3));
                this.points[i].set(this.triangles[n * 3], this.triangles[n * 3 + 1], this.triangles[n * 3 + 2]);
                this.points[i].add(this.points[i], this.position);
                enemyInstance = enemy.spawn(this.points[i], i + 1);
                enemyInstance.prepareNextPath();
                World.renderer.add(enemyInstance);
            }
        }
    }

    @Override
    public void readFrom(DataReader reader) {
        super.readFrom(reader);
        // Fields are read in a fixed order (mode, seedStep, count, groupSize, then the shape-name
        // count and names, then the coordinate count and data), and the stream must match it.
        this.mode = reader.readInt();
        this.seedStep = reader.readInt();
        this.count = reader.readInt();
        this.groupSize = reader.readInt();
        // With a count of 0, the array is empty and spawnAll's loops do nothing.
        this.points = new Vector32[this.count];

        int n;
        for (n = 0; n < this.count; ++n) {
            this.points[n] = new Vector32();
        }

        n = reader.readInt();

        for (int i = 0; i < n; ++i) {
            // Names are appended, so a second readFrom keeps the names read earlier.
            this.shapes.add(reader.readString());
        }

        this.triangles = reader.readVec3s(reader.readInt());
    }
}
