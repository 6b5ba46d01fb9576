package journal;

import com.melsanex.platform.databean.JournalEntry;

/** Hears of the journal: a new entry, a reload, and a clear. */
public interface JournalListener
{
  void entryAdded(JournalEntry entry);
  void refresh();
  void clearItems();
}
