/*
 * Collects log messages of INFO level and above from the program's logger into a list, in arrival
 * order. Each new entry and each clear is passed on to the registered journal listeners. The
 * handler is installed when the class loads, which calling init triggers.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.Util;
import com.melsanex.platform.common.GlobalSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import journal.JournalListener;

/**
 * The journal: the messages the program logs (information and above), in order, and who hears of
 * them.
 */
public class JournalDirectory
{
  private static final List<JournalEntry> entries = new CopyOnWriteArrayList<>();
  private static final List<JournalListener> listeners = new CopyOnWriteArrayList<>();

  static
  {
    Util.log.addHandler(new Handler() {
      @Override
      public void publish(LogRecord r)
      {
        // Only the raw message and its time are kept, without formatting or level; WARNING and
        // SEVERE pass, while FINE and below do not.
        if (r.getLevel().intValue() >= Level.INFO.intValue()) add(new JournalEntry(r.getMillis(), r.getMessage()));
      }

      @Override
      public void flush() { }

      @Override
      public void close() { }
    });
  }

  /** Starts keeping the program's messages. */
  public static void init() { }

  public static void add(JournalEntry e)
  {
    entries.add(e);
    for (JournalListener l : listeners) l.entryAdded(e);
  }

  public static List<JournalEntry> getAll() { return new ArrayList<>(entries); }

  /** The newest entries, as many as the settings keep. */
  public static List<JournalEntry> getAllTrimmed()
  {
    List<JournalEntry> l = getAll();
    int max = GlobalSettings.getMaxJournalEntries();
    // With a limit of 500 and 1200 entries, the copy holds entries 700 to 1199.
    return l.size() <= max ? l : new ArrayList<>(l.subList(l.size() - max, l.size()));
  }

  public static void clear()
  {
    entries.clear();
    for (JournalListener l : listeners) l.clearItems();
  }

  /**
   * A listener already registered is not added twice, so it hears each entry once.
   */
  public static void addListener(JournalListener l) { if (!listeners.contains(l)) listeners.add(l); }

  public static void removeListener(JournalListener l) { listeners.remove(l); }
}
