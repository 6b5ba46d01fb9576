package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import java.awt.Font;

/** The option chain panel: rows, view, grid, the panels shown, the font and the call and put columns. */
public class OptionChainSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("rows", 20);
      map("viewType", Enums.OptionChainView.class);
      map("grid", true);
      map("font", Font.class);
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }
}
