package app.trading;

import com.melsanex.platform.databean.Settings;

/** The order book's columns when the service quotes more than bid and ask. */
public class QuoteColumnsPage extends BidAskColumnsPage
{
  public QuoteColumnsPage(Settings settings) { super(settings, "TAB_QUOTE_COLUMNS"); }
}
