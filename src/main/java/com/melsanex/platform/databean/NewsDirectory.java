package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.ServiceType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The news stories the services reported, in the order they came. */
public class NewsDirectory
{
  /** A story: the symbol(s) it is filed under, its texts as the service named them, its time and source service. */
  public record Story(String symbol, String text1, String headline, long time, String text2, String text3, String text4, ServiceType source) { }

  private static final List<Story> stories = new CopyOnWriteArrayList<>();

  /**
   * Files a story. Besides the symbol, headline and time, the services pass texts whose meaning
   * is theirs (source, story ID, locale, category, tags); they are kept as given.
   */
  public static void register(String symbol, String text1, String headline, long time, String text2, String text3, String text4, ServiceType source)
  {
    stories.add(new Story(symbol, text1, headline, time, text2, text3, text4, source));
  }

  public static List<Story> getAll() { return new ArrayList<>(stories); }
}
