package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

/** The quote board and its buy/sell boxes. */
public class QuoteSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("bsGreen", false);
      map("bsPrice", true);
      map("bsSpread", true);
      map("bsRoll", false);
      map("bsSize", Enums.Size.TINY);
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }

  /** True when the buy/sell boxes are green and red rather than in the theme's colours. */
  public boolean isBSGreen() { return is("bsGreen"); }
}
