/*
 * Holds the input for one term in one of three forms: a plain string, a list of touch locations,
 * or a grid of key presses. Each public constructor fills one form and passes empty values for the
 * other two through the private constructor, and equals, hashCode and toString read all three.
 */
package com.zenrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TermInput {
  private final String string;
  private final List<TouchLocation> touches;
  private final KeyPress[][] kpv;
  
  private static TermInput Nothing = new TermInput();

  static native void initIDs();
  
  public TermInput() {
    this("");
  }
  
  public TermInput(String string) {
    this(string, new ArrayList<TouchLocation>(), new KeyPress[][]{});
  }
  
  public TermInput(List<TouchLocation> touches) {
    this("", touches, new KeyPress[][]{});
  }
  
  public TermInput(KeyPress[][] kpv) {
    this("", new ArrayList<TouchLocation>(), kpv);
  }
  
  @Override
  public String toString() {
    // The order of the checks picks the label: a non-empty key press grid comes first, then
    // non-empty touches, else the quoted string, so the no-argument constructor prints as two
    // quote marks.
    return kpv.length != 0 ? "Kpv" + Arrays.deepToString(kpv) : !touches.isEmpty() ? touches.toString() : "\"" + string + "\"";
  }
  
  public boolean equals(Object other) {
    if (other instanceof TermInput) {
      TermInput that = (TermInput)other;
      return string.equals(that.string) && touches.equals(that.touches) && Arrays.deepEquals(kpv, that.kpv);
    }
    return false;
  }

  public int hashCode() {
    int hash = 1;
    hash = 149 * (hash + Arrays.deepHashCode(kpv));
    hash = 149 * (hash + touches.hashCode());
    hash = 149 * (hash + string.hashCode());
    return hash;
  }

  private TermInput(String string, List<TouchLocation> touches, KeyPress[][] kpv) {
    this.string = string;
    this.touches = touches;
    this.kpv = kpv;
  }

}
