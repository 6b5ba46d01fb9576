package com.melsanex.platform.databean;

/** The keys of a ComponentTemplate: the drawing tool type, the template's name and its settings (JSON text). */
public class ComponentTemplateDefinition extends Settings.Definition
{
  @Override
  protected void doMapping()
  {
    map("type", String.class);
    map("name", String.class);
    map("settings", String.class);
  }
}
