/*
 * Orders Figure objects, with the ascending flag reversing every rule. In ascending order, nulls
 * come first and non-wave figures come before WaveFigures. Waves are ranked higher degree first,
 * with null degrees last, and other figures are ordered by ID.
 */
package com.melsanex.platform.ui.draw.component;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.ui.draw.Figure;

import wave.WaveFigure;

import java.util.Comparator;

public class FigureComparator implements Comparator {
  /**
   * False by default, giving descending order.
   */
  private boolean ascending;

  public FigureComparator() {
    this(false);
  }

  public FigureComparator(boolean ascending) {
    this.ascending = ascending;
  }

  public int compareFigures(Figure obj1, Figure obj2) {
    if (obj1 == null && obj2 == null) return 0;
    // Identical references tie without looking at their IDs.
    if (obj1 == obj2) return 0;
    if (obj1 == null) return ascending ? -1 : 1;
    if (obj2 == null) return ascending ? 1 : -1;

    // Equal IDs tie before type is considered, so a wave and a non-wave figure with the same ID
    // compare as 0.
    if (Util.compare(obj1.getID(), obj2.getID())) return 0;
    if (!(obj1 instanceof WaveFigure) && obj2 instanceof WaveFigure) return ascending ? -1 : 1;
    if (obj1 instanceof WaveFigure) {
      if (!(obj2 instanceof WaveFigure)) return ascending ? 1 : -1;
      Enums.WaveDegree degree1 = ((WaveFigure)obj1).getWaveDegree();
      Enums.WaveDegree degree2 = ((WaveFigure)obj2).getWaveDegree();
      if (degree1 == degree2) return 0;
      if (degree1 == null) return ascending ? 1 : -1;
      else if (degree2 == null) return ascending ? -1 : 1;
      boolean gt = degree1.isHigher(degree2);
      return gt ? ascending ? -1 : 1 : ascending ? 1 : -1;
    }
    // Only when both IDs are all digits are they compared as ints. A mixed pair such as "10" and
    // "A1" falls through to string comparison.
    if (Util.isAllDigits(Util.toString(obj1.getID())) && Util.isAllDigits(Util.toString(obj2.getID()))) {
      int id1 = Util.toInt(obj1.getID());
      int id2 = Util.toInt(obj2.getID());
      if (id1 == id2) return 0;
      else if (id1 < id2) return ascending ? -1 : 1;
      return ascending ? 1 : -1;
    }
    String id1 = Util.toString(obj1.getID());
    String id2 = Util.toString(obj2.getID());
    return ascending ? id1.compareTo(id2) : id2.compareTo(id1);
  }

  @Override
  public int compare(Object obj1, Object obj2) {
    // Any argument that is not a Figure makes this cast throw ClassCastException.
    return compareFigures((Figure)obj1, (Figure)obj2);
  }

}
