/*
 * Orders BaseDataModel objects by a fixed precedence that the ascending flag reverses. In
 * ascending order, WaveDataModel items come first, ranked higher degree first, then the other
 * items by ID, with nulls last. compare only casts its arguments and hands them to
 * compareElements.
 */
package com.melsanex.platform.ui.draw.component;

import drawing.WaveDataModel;

import model.BaseDataModel;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums;

import java.util.Comparator;

public class ElementComparator implements Comparator {
  /**
   * False by default, which reverses every rule, so the default order puts nulls first and
   * non-wave items before wave items.
   */
  private boolean ascending;

  public ElementComparator() {
    this(false);
  }

  public ElementComparator(boolean ascending) {
    this.ascending = ascending;
  }

  public int compareElements(BaseDataModel obj1, BaseDataModel obj2) {
    if (obj1 == null && obj2 == null) return 0;
    if (obj1 == null) return ascending ? 1 : -1;
    if (obj2 == null) return ascending ? -1 : 1;

    if (obj1 instanceof WaveDataModel) {
      if (!(obj2 instanceof WaveDataModel)) return ascending ? -1 : 1;
      Enums.WaveDegree degree1 = ((WaveDataModel)obj1).getWaveDegree();
      Enums.WaveDegree degree2 = ((WaveDataModel)obj2).getWaveDegree();
      // Equal degrees, including two null degrees, tie, so waves of the same degree are not
      // ordered further by ID.
      if (degree1 == degree2) return 0;
      if (degree1 == null) return ascending ? 1 : -1;
      else if (degree2 == null) return ascending ? -1 : 1;
      boolean gt = degree1.isHigher(degree2);
      return gt ? ascending ? -1 : 1 : ascending ? 1 : -1;
    }
    if (obj2 instanceof WaveDataModel) return ascending ? 1 : -1;
    if (Util.compare(obj1.getID(), obj2.getID())) return 0;
    // When neither ID is all digits, they are ordered as strings.
    if (!Util.isAllDigits(Util.toString(obj1.getID())) && !Util.isAllDigits(Util.toString(obj2.getID())))
      return ascending ? Util.toString(obj1.getID()).compareTo(Util.toString(obj2.getID())) : Util.toString(obj2.getID()).compareTo(Util.toString(obj1.getID()));
    // An all-digit ID sorts before a non-numeric one when ascending.
    if (!Util.isAllDigits(Util.toString(obj1.getID()))) return ascending ? 1 : -1;
    if (!Util.isAllDigits(Util.toString(obj2.getID()))) return ascending ? -1 : 1;
    // Both IDs are all digits here, so they are compared as ints and "9" sorts before "10", unlike
    // in a string comparison.
    int id1 = Util.toInt(obj1.getID());
    int id2 = Util.toInt(obj2.getID());
    if (id1 == id2) return 0;
    else if (id1 < id2) return ascending ? -1 : 1;
    return ascending ? 1 : -1;
  }

  @Override
  public int compare(Object obj1, Object obj2) {
    return compareElements((BaseDataModel)obj1, (BaseDataModel)obj2);
  }
}
