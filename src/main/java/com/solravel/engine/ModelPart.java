package com.solravel.engine;

public class ModelPart extends BaseTransform {
  public String label;
  public int rows;
  public int depth;
  public int columns;
  public float scaleFactor;

  public float[] vertexData = null;
  public float[] normalData = null;

  public int startFrame = 0;
  public int endFrame = 0;

  public int parentId = -1;
  public Mesh anchor = null;

  public ModelPart(int type) {
    super(type);
  }

  @Override
  public void readFrom(DataReader reader) {
    super.readFrom(reader);

    // The read order must match the stream: base fields, then columns, frames, rows, depth, scale
    // and parent id.
    columns = reader.readInt();
    startFrame = reader.readInt();
    endFrame = reader.readInt();
    rows = reader.readInt();
    depth = reader.readInt();
    scaleFactor = reader.readFloat();
    parentId = reader.readInt();

    label = reader.readString();

    // One count sizes both the vertex read and the normal read.
    int count = reader.readInt();

    vertexData = reader.readFloatData(count);
    normalData = reader.readFloats(count);
  }
}
