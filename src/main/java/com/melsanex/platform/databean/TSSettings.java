package com.melsanex.platform.databean;

/** The time and sales panel. */
public class TSSettings extends Settings
{
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("rows", 500);
      map("locked", false);
      map("grid", true);
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }
}
