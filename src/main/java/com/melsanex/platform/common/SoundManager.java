package com.melsanex.platform.common;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** The sound file played on each order, connection and alert event, and a switch for all of them. */
public class SoundManager
{
  private static final SoundManager instance = new SoundManager();

  private final Map<String, File> sounds = new LinkedHashMap<>();
  private boolean disableAll;

  public static SoundManager getInstance() { return instance; }

  /** The settings as the config keeps them: disableAll and the file of each event that has one. */
  public static Map<String, Object> getSounds()
  {
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("disableAll", instance.disableAll);
    map.putAll(instance.sounds);
    return map;
  }

  public void fromJSON(JSONObject json)
  {
    disableAll = json.is("disableAll");
    sounds.clear();
    for (String event : json.keySet())
      if (!event.equals("disableAll") && json.getFile(event) != null) sounds.put(event, json.getFile(event));
  }

  /** Plays the alert sound set for alerts; nothing when there is none or all sounds are off. */
  public void playDefault() { play(sounds.get("ALERT_ACTIVATED")); }

  /** Plays the sound file (WAV, AIFF or AU) in the background; nothing for none or when all sounds are off. */
  public void play(File file)
  {
    if (file == null || disableAll) return;
    try
    {
      javax.sound.sampled.Clip clip = javax.sound.sampled.AudioSystem.getClip();
      try (javax.sound.sampled.AudioInputStream in = javax.sound.sampled.AudioSystem.getAudioInputStream(file))
      {
        clip.open(in);
      }
      clip.addLineListener(e -> { if (e.getType() == javax.sound.sampled.LineEvent.Type.STOP) clip.close(); });
      clip.start();
    }
    catch (Exception ex)
    {
      com.melsanex.common.Util.log.warning("SoundManager: unable to play " + file + ": " + ex);
    }
  }

  public void setDisableAll(boolean disableAll) { this.disableAll = disableAll; }
  public void setOrderCreatedSound(File file) { set("ORDER_CREATED", file); }
  public void setOrderModifiedSound(File file) { set("ORDER_MODIFIED", file); }
  public void setOrderRejectedSound(File file) { set("ORDER_REJECTED", file); }
  public void setOrderCancelledSound(File file) { set("ORDER_CANCELLED", file); }
  public void setOrderFilledSound(File file) { set("ORDER_FILLED", file); }
  public void setOrderPartiallyFilledSound(File file) { set("ORDER_PARTIALLY_FILLED", file); }
  public void setConnectedSound(File file) { set("CONNECTED", file); }
  public void setDisconnectedSound(File file) { set("DISCONNECTED", file); }
  public void setAlertActivatedSound(File file) { set("ALERT_ACTIVATED", file); }

  private void set(String event, File file)
  {
    if (file == null) sounds.remove(event);
    else sounds.put(event, file);
  }
}
