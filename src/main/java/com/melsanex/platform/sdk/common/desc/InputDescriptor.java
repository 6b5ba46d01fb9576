package com.melsanex.platform.sdk.common.desc;

import java.util.ArrayList;
import java.util.List;

/** An input setting: the values a user can pick from. */
public class InputDescriptor extends SettingDescriptor
{
  private final List inputs;

  public InputDescriptor(String name, Object defaultValue, List inputs)
  {
    super(name, defaultValue, true, null);
    this.inputs = new ArrayList(inputs);
  }

  public List getInputs() { return inputs; }
}
