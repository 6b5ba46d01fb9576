package com.melsanex.platform.ui.draw.component;

/** A drawing on a graph that alerts can attach to: it names the options (lines, levels) it offers. */
public interface DrawComponent
{
  Object getID();

  boolean containsOption(String option);
}
