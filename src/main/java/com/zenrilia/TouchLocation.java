/*
 * Describes one touch either as a screen coordinate with a shift state or as a literal character,
 * with Type telling which. The two factory methods set the unused fields to fixed values: a
 * character gets 0, 0 and UNSHIFTED, and a location gets an empty character, so equals and
 * hashCode can compare all five fields the same way for both kinds.
 */
package com.zenrilia;

public final class TouchLocation {
  private float x;
  private float y;
  private String ch;
  private ShiftState shift;
  private Type type;

  public static TouchLocation character(String ch) {
    return new TouchLocation(0,0,ch,ShiftState.UNSHIFTED,Type.CHARACTER);
  }

  public static TouchLocation location(float x, float y, ShiftState shifted) {
    return new TouchLocation(x,y,"",shifted,Type.LOCATION);
  }

  public enum Type { LOCATION, CHARACTER };
  public Type getType() { return type; }

  public float getX() { return x; }
  public float getY() { return y; }

  public String getCharacter() { return ch; }

  public enum ShiftState { UNSHIFTED, SHIFTED };
  public ShiftState getShiftState() { return shift; }

  @Override
  public String toString() {
    String ret = "";
    if (type == Type.CHARACTER) {
      // Characters print only as the quoted character. Locations print as "x y" using %f, so 1.5,
      // 2 gives "1.500000 2.000000", wrapped as Shifted(...) when shifted.
      ret = String.format("\"%s\"",ch);
    }
    else {
      boolean shifted = shift == ShiftState.SHIFTED;
      ret +=  shifted ? "Shifted(" : "";
      ret += String.format("%f %f",x,y);
      ret += shifted ? ")" : "";
    }
    return ret;
  }
  
  public boolean equals(Object other) {
    if (other instanceof TouchLocation) {
      TouchLocation that = (TouchLocation)other;
      return type == that.type && (ch == null ? that.ch == null : ch.equals(that.ch)) && shift == that.shift && x == that.x && y == that.y;
    }
    return false;
  }

  public int hashCode() {
    int hash = 1;
    hash = 149 * (hash + Float.hashCode(y));
    hash = 149 * (hash + Float.hashCode(x));
    hash = 149 * (hash + shift.hashCode());
    hash = 149 * (hash + ch.hashCode());
    hash = 149 * (hash + type.hashCode());
    return hash;
  }
  
  protected TouchLocation(float x, float y, String ch, ShiftState shift, Type type) {
    this.x = x;
    this.y = y;
    this.ch = ch;
    this.shift = shift;
    this.type = type;
  }

}
