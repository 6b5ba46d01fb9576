/*
 * Holds the alert preferences as keyed values declared once in a static Definition, each key with
 * its default, and read back by getters that cast to the mapped type. historyDays sets how many
 * days of history are kept; the other keys switch display and notification on or off.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums;

import java.io.File;

/** How alerts show and notify, and how many days their history is kept. */
public class AlertSettings extends Settings
{
  /**
   * Shared by all instances through getDefinition; the getters must use exactly these key strings.
   */
  private static final Definition definition = new Definition() {
    @Override
    protected void doMapping()
    {
      map("historyDays", 30);
      map("showHistory", true);
      map("align", Enums.Align.RIGHT);
      map("showBtns", true);
      map("showLbls", true);
      map("showLines", true);
      map("showAlert", true);
      map("playSound", true);
      map("presetSound", true);
      // Mapped by type, not by value, so no sound file is set by default.
      map("soundFile", File.class);
      map("sendEmail", false);
      map("attachImage", false);
      map("disableWindow", false);
      map("orderWarning", true);
      map("clearHistory", true);
      map("deactivateWarning", true);
    }
  };

  @Override
  protected Definition getDefinition() { return definition; }

  /** Alert history rows older than this many days are deleted at start. */
  public int getHistoryDays() { return (Integer) get("historyDays"); }
  public boolean isShowHistory() { return is("showHistory"); }
  /**
   * The cast relies on align holding an Enums.Align, as its default does.
   */
  public Enums.Align getAlign() { return (Enums.Align) get("align"); }
  public boolean isShowBtns() { return is("showBtns"); }
  public boolean isShowLbls() { return is("showLbls"); }
  public boolean isShowLines() { return is("showLines"); }
  public boolean isShowAlert() { return is("showAlert"); }
  public boolean isPlaySound() { return is("playSound"); }
  public boolean isPresetSound() { return is("presetSound"); }
  public File getSoundFile() { return (File) get("soundFile"); }
  public boolean isSendEmail() { return is("sendEmail"); }
  public boolean isAttachImage() { return is("attachImage"); }
  public boolean isDisableWindow() { return is("disableWindow"); }
}
