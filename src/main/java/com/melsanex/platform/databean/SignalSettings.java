package com.melsanex.platform.databean;

import com.melsanex.platform.sdk.common.BarSize;

import java.io.File;

import org.json.JSONObject;

/**
 * What a study's signal (its alert, by key) does when it fires: show an alert, play a sound (the
 * preset one or a file), send an e-mail (with a chart image); for one bar size or all.
 */
public class SignalSettings extends Settings
{
  public SignalSettings() {}

  public SignalSettings(JSONObject json) { fromJSON(json); }

  public String getKey() { return (String) get("key"); }
  public void setKey(String key) { set("key", key); }
  public boolean isEnabled() { return is("enabled"); }
  public void setEnabled(boolean b) { set("enabled", b); }
  public void setAllBarSizes(boolean b) { set("allBarSizes", b); }
  public void setBarSize(BarSize bs) { set("barSize", bs == null ? null : bs.toString()); }
  public void setShowAlert(boolean b) { set("showAlert", b); }
  public void setPlaySound(boolean b) { set("playSound", b); }
  public void setUsePresetSound(boolean b) { set("usePresetSound", b); }
  public void setSoundFile(File f) { set("soundFile", f); }
  public void setSendEmail(boolean b) { set("sendEmail", b); }
  public void setEmailAddress(String s) { set("emailAddress", s); }
  public void setAttachImage(boolean b) { set("attachImage", b); }

  @Override
  public SignalSettings clone() { return (SignalSettings) super.clone(); }

  @Override
  protected Definition getDefinition() { return DEFINITION; }

  private static final Definition DEFINITION = new Definition()
  {
    @Override
    protected void doMapping()
    {
      map("key", "");
      map("enabled", false);
      map("allBarSizes", true);
      map("barSize", "");
      map("showAlert", true);
      map("playSound", false);
      map("usePresetSound", true);
      map("soundFile", File.class, null);
      map("sendEmail", false);
      map("emailAddress", "");
      map("attachImage", false);
    }
  };
}
