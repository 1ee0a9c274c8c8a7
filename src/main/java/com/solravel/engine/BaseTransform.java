/*
 * Holds a named object's position, scale and rotation, with rotation kept in degrees, plus an
 * integer type. The copy constructor copies each component into this object's own vectors, so
 * later changes to the source do not carry over, and it leaves type at 0. readFrom fills the same
 * fields from a DataReader in a fixed order.
 */
package com.solravel.engine;

import com.solravel.engine.math.Vector32;

public class BaseTransform extends Element {
  public String name;
  public Vector32 position = new Vector32(0, 0, 0);
  public Vector32 scale = new Vector32(1, 1, 1);
  public Vector32 rotation = new Vector32(0, 0, 0);
  public int type = 0;

  public BaseTransform(int newType) {
    type = newType;
  }

  public BaseTransform(BaseTransform source) {
    name = source.name;

    position.x = source.position.x;
    position.y = source.position.y;
    position.z = source.position.z;

    scale.x = source.scale.x;
    scale.y = source.scale.y;
    scale.z = source.scale.z;

    rotation.x = source.rotation.x;
    rotation.y = source.rotation.y;
    rotation.z = source.rotation.z;
  }

  public void setRotation(float x, float y, float z) {
    rotation.x = x;
    rotation.y = y;
    rotation.z = z;
  }

  public void copyRotation(Vector32 vector) {
    rotation.x = vector.x;
    rotation.y = vector.y;
    rotation.z = vector.z;
  }

  public void readFrom(DataReader reader) {
    name = reader.readString();

    position.x = reader.readFloat();
    position.y = reader.readFloat();
    position.z = reader.readFloat();

    scale.x = reader.readFloat();
    scale.y = reader.readFloat();
    scale.z = reader.readFloat();

    // stored in radians, kept in degrees
    rotation.x = reader.readFloat() * 57.29578f;
    rotation.y = reader.readFloat() * 57.29578f;
    rotation.z = reader.readFloat() * 57.29578f;
  }
}
