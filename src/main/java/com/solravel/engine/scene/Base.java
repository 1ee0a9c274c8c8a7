/*
 * Keeps a node's geometry arrays, textures, colour and draw flags, and turns them into a
 * SkinnedMesh through syncTransform. syncTransform also lists the node in World.updateListB, and
 * its lateUpdate runs every frame after that. lateUpdate first empties the shared listeners queue
 * and syncs every node in it, then runs the node's own events. positions must be set before the
 * first sync, because missing UVs are sized from it. The colour lives in a four-float array, and
 * every setter goes through setColor so that the model is told to upload it again.
 */
package com.solravel.engine.scene;

import com.solravel.engine.BaseTransform;
import com.solravel.engine.SortableList;
import com.solravel.engine.World;
import com.solravel.engine.math.Matrix42;
import com.solravel.engine.math.Vector32;
import com.solravel.render.CachedTexture;
import com.solravel.render.GameApp;
import com.solravel.render.SkinnedMesh;

/**
 * A drawable scene object: its geometry, the render mesh built from it, its textures, colour and
 * material flags, and its place in the world's layers. A node is a standalone mesh (meshType 0),
 * an owner whose model holds the combined buffers of its parts (1), or a part (2) whose geometry
 * is drawn through its owner's model, starting at bufferOffset.
 */
public class Base extends BaseTransform {
  /**
   * Nodes queued for a new syncTransform because parts joined or left them; lateUpdate empties it
   * in queue order.
   */
  public static SortableList listeners = new SortableList();

  public SkinnedMesh model = null;
  public int meshType = 0;
  public Vehicle owner = null;
  /** The parts of an owner. */
  public SortableList children = new SortableList();
  public int bufferOffset = 0;
  public int bufferCursor = 0;
  public boolean buffersAssigned = false;
  /**
   * Read when the node is constructed, so a node keeps the World.instance of that moment even if
   * the instance changes later.
   */
  public World world = World.instance;
  public ObjectList container = null;

  public float[] positions;
  public float[] normals;
  public float[] baseUvs;
  public float[] lightmapCoords;
  public short[] indices;
  public int indexCount;
  public boolean textured = true;
  /** Used with direction 1, where a part is placed at offset instead of at its position. */
  public Vector32 offset = new Vector32();
  public int direction = 0;
  public Matrix42 rotator = new Matrix42();
  /** Set when the model's arrays changed and its buffers must be uploaded before drawing. */
  public boolean dirty = false;
  public boolean visible = true;

  /** 1: drawn with the lightmap, two textures and a second UV set. */
  public int lightmapped = 0;
  public int blendEnabled = 0;
  public int blendMode = 0;
  public int overlay = 0;
  public int cameraRelative = 0;
  public int fixedPosition = 0;
  public int noDepth = 0;
  public int lighting = 0;
  public int mipmapMode = 0;
  /** 1: listed in layerC, the scene GameApp.render draws while the level loads (read from the level). */
  public int layerType = 0;
  public int flag = 0;
  public String textureName = "NONE";
  /** The lightmap, drawn as the second texture. */
  public String secondTextureName = null;
  public CachedTexture[] textures = new CachedTexture[2];
  public int textureIndex = 0;
  public int textureCount = 0;

  private final float[] color = {1f, 1f, 1f, 1f};

  public Base(int objectType) {
    super(objectType);
  }

  /**
   * A standalone mesh made from the given arrays, with the texture in its first slot when one is
   * given.
   */
  public Base(int objectType, float[] coords, float[] normals, float[] uvs, short[] indices,
      CachedTexture texture) {
    super(objectType);
    this.positions = coords;
    this.normals = normals;
    this.baseUvs = uvs;
    this.indices = indices;
    // With no texture nothing is added, so textureCount stays 0 and both slots stay null.
    if (texture != null) {
      addTexture(texture);
    }
  }

  /**
   * Builds the model from this node's data. A part only reserves its range in its owner; the
   * owner takes the part's data in when its own model is loaded again. load makes a new colour
   * buffer, so the colour is uploaded again. Untextured objects read no UVs from the level but are
   * drawn by the same textured programs, so they get zero UVs: one texel of their texture.
   */
  public void syncTransform() {
    // The model is made only once; each later sync loads the same SkinnedMesh again from the
    // current arrays.
    if (model == null) {
      model = new SkinnedMesh();
    }
    // Zero UVs are sized from the vertex count, two floats per three position floats: 12 position
    // floats (4 vertices) give 8 zeros. The array is then kept, so later syncs reuse it.
    if (baseUvs == null) {
      baseUvs = new float[positions.length / 3 * 2];
    }
    model.load(this);
    // load has just made a new colour buffer, so the colour is flagged for upload even if setColor
    // was never called.
    model.colorDirty = true;
    // syncTransform runs again whenever the node is queued, and this check keeps it listed only
    // once.
    if (!World.updateListB.contains(this)) {
      World.updateListB.add(this);
    }
  }

  /**
   * Runs once a frame for every synced object. Queued nodes are synced again, first come first,
   * so parts reserve their ranges before their owner rebuilds; then the object's events run.
   */
  public void lateUpdate(World world) {
    // listeners is static, so the first object whose lateUpdate runs in a frame syncs the queued
    // nodes of every object, and later ones find it empty. A node is removed before it is synced,
    // so any node its sync queues, itself included, is handled again in this same loop.
    while (listeners.size() > 0) {
      Base node = (Base) listeners.elementAt(0);
      listeners.remove(node);
      node.syncTransform();
    }
    processEvents(world);
  }

  /**
   * Does nothing here; lateUpdate calls it once the queue is empty.
   */
  public void processEvents(World world) {
  }

  /**
   * Writes a part's moved or turned vertices into its owner's model, which then uploads them
   * before it is drawn. Other meshes take their transform when drawn.
   */
  public void refreshTransform() {
    // Relies on model being set, either by syncTransform or by assignment, before this is called.
    model.updateVertices(this);
  }

  public void onAdd() {
  }

  public void onRemove() {
  }

  /**
   * Draws the model with the program that is current.
   */
  public void draw(GameApp app) {
    app.drawUnit(this);
  }

  public void step(World world) {
  }

  public void update(World world) {
  }

  /**
   * Returns whether the object is still visible, which is what its subclasses go on with.
   */
  public boolean update2(World world) {
    return visible;
  }

  public void setPosition(Vector32 v) {
    position.set(v);
  }

  public void setPositionIfMoving(float x, float y, float z) {
    // Writes the three coordinates straight into position, as placeAt does.
    position.x = x;
    position.y = y;
    position.z = z;
  }

  public void placeAt(float x, float y, float z) {
    position.x = x;
    position.y = y;
    position.z = z;
  }

  public void setPositionTo(Vector32 v) {
    position.set(v);
  }

  public void setPositionFrom(Vector32 v) {
    position.set(v);
  }


  public void saveState() {
  }

  public void reset() {
  }

  /**
   * The colour as red, green, blue and alpha; drawUnit uploads it when the model's colorDirty is
   * set.
   */
  public float[] getColor() {
    // Returns the live array, not a copy. A change made through it is not flagged on the model,
    // which setColor does.
    return color;
  }

  public void setColor(float red, float green, float blue, float alpha) {
    color[0] = red;
    color[1] = green;
    color[2] = blue;
    color[3] = alpha;
    // Before the first sync there is no model to flag, but the colour is still uploaded, because
    // syncTransform flags it after load.
    if (model != null) {
      model.colorDirty = true;
    }
  }

  public float getRed() {
    return color[0];
  }

  public float getGreen() {
    return color[1];
  }

  public float getBlue() {
    return color[2];
  }

  public float getAlpha() {
    return color[3];
  }

  public void setRed(float red) {
    // Goes through setColor so the change is flagged. For example, setRed(0.5f) on white gives
    // {0.5, 1, 1, 1}, which is uploaded at the next draw.
    setColor(red, color[1], color[2], color[3]);
  }

  public void setGreen(float green) {
    setColor(color[0], green, color[2], color[3]);
  }

  public void setBlue(float blue) {
    setColor(color[0], color[1], blue, color[3]);
  }

  public void setAlpha(float alpha) {
    setColor(color[0], color[1], color[2], alpha);
  }

  public void addTexture(CachedTexture texture) {
    // Fills the slots in order and counts them in textureCount. There are only two slots, so a
    // third call runs past the array.
    textures[textureCount++] = texture;
  }

  /**
   * Replaces the texture that is drawn.
   */
  public void setTexture(CachedTexture texture) {
    // Writes the slot at textureIndex and leaves textureCount alone. Slot 0 can be replaced this
    // way even when addTexture never filled it.
    textures[textureIndex] = texture;
  }
}
