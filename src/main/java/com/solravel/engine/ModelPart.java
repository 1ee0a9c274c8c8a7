/*
 * Describes one model part loaded from a DataReader: the base transform fields, then integer
 * settings, a speed, a label, and count vertex and normal entries read into float arrays.
 */
package com.solravel.engine;

public class ModelPart extends BaseTransform {
  public String label;
  public int rows;
  public int duration;
  public int slot;
  public float speed;

  public float[] vertexData = null;
  public float[] normalData = null;

  public int group = 0;
  public int pingPong = 0;

  public int playOnce = -1;
  public Mesh anchor = null;

  public ModelPart(int type) {
    super(type);
  }

  @Override
  public void readFrom(DataReader reader) {
    super.readFrom(reader);

    // The read order must match the stream: base fields, then slot, group, pingPong, rows,
    // duration, speed and playOnce.
    slot = reader.readInt();
    group = reader.readInt();
    pingPong = reader.readInt();
    rows = reader.readInt();
    duration = reader.readInt();
    speed = reader.readFloat();
    playOnce = reader.readInt();

    label = reader.readString();

    // The same count is passed to both the vertex read and the normal read.
    int count = reader.readInt();

    vertexData = reader.readVec3s(count);
    normalData = reader.readNormals(count);
  }
}
