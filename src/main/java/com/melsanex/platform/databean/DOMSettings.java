package com.melsanex.platform.databean;

import ladder.DomPreferences;

/** The DOM settings in the older, unversioned form; copyTo moves them into the current form. */
public class DOMSettings extends Settings
{
  public void copyTo(DomPreferences target) { target.fromJson(values); }
}
