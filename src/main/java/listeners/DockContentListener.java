package listeners;

import com.melsanex.platform.databean.WatchList;

/**
 * Hears about what a dock panel's content shows: the watch lists of the directory. Every callback
 * does nothing by default.
 */
public interface DockContentListener
{
  default void watchListAdded(WatchList watchList) { }
  default void watchListChanged(WatchList watchList) { }
  default void watchListUpdated(WatchList watchList) { }
}
