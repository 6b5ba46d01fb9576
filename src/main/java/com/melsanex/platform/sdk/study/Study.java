package com.melsanex.platform.sdk.study;

import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;

/** A study: computes values from bars; its descriptor names its settings. */
public class Study implements Cloneable
{
  private final SettingsDescriptor descriptor;

  public Study(SettingsDescriptor descriptor) { this.descriptor = descriptor; }

  public SettingsDescriptor getSettingsDescriptor() { return descriptor; }

  private String label;
  private com.melsanex.platform.sdk.common.desc.RuntimeDescriptor runtimeDescriptor = new com.melsanex.platform.sdk.common.desc.RuntimeDescriptor();

  /** The study's name as shown, with its settings (e.g. "SMA(20)"). */
  public String getLabel() { return label; }
  public void setLabel(String label) { this.label = label; }

  /** The values the study exports. */
  public com.melsanex.platform.sdk.common.desc.RuntimeDescriptor getRuntimeDescriptor() { return runtimeDescriptor; }

  /** A copy of the study with the same settings and exported values. */
  @Override
  public Study clone()
  {
    try { return (Study) super.clone(); }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
