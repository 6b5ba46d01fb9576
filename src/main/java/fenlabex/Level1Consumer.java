package fenlabex;

import com.melsanex.common.Util;
import com.melsanex.platform.service.MessageConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hands the Level 1 lines to the listener's parsers by their type (the first field): Q update, P
 * summary, F fundamental, N news, S system, T timestamp. An update carries the time it came.
 */
class Level1Consumer extends MessageConsumer
{
  private final FenlaBexListener listener;

  Level1Consumer(FenlaBexListener listener, String name)
  {
    super(name);
    this.listener = listener;
  }

  @Override
  protected void process(Object message, long time)
  {
    List list = new ArrayList(Arrays.asList(((String) message).split(",", -1)));
    switch ((String) list.get(0))
    {
      case "Q" -> listener.readUpdate2(list, time);
      case "P" -> listener.readSummary2(list);
      case "F" -> listener.readFundamental(list);
      case "N" -> listener.readNews2(list);
      case "S" -> listener.readSystem2(list);
      case "T" -> listener.readTimestamp2(list);
      case "E", "n" -> Util.log.warning("FenlaBexListener: " + message);
      default -> { }
    }
  }
}
