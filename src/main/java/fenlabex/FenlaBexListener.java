/*
 * Keeps two local TCP connections open, one for top-of-book quotes and one for depth, and turns
 * their comma-separated text lines into quote, fundamental, news and clock updates for the owning
 * feed service. start opens both sockets, sends the protocol and field-selection commands and
 * replays every remembered subscription. A reader thread per socket then pushes each line into a
 * message consumer, and the read methods take a line's fields as a list, with the symbol at index
 * 1, to update LiveTicker objects or hand QuoteUpdate objects to the feed. The tickers map and
 * level2Symbols list outlive reconnects, while prices, volumes and quotes keep per-symbol history
 * used to infer trades and tick direction. When a stream ends or fails without stop having been
 * called, that socket is reopened, and if reopening fails the feed is marked disconnected.
 */
package fenlabex;

import com.melsanex.common.MWException;
import com.melsanex.common.Util;
import com.melsanex.common.util.RegistryUtil;
import com.melsanex.platform.common.AppInfo;
import com.melsanex.platform.common.ConnectionErrorCode;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.MessageConsumer;
import com.melsanex.platform.service.QuoteUpdate;
import com.melsanex.platform.service.TickType;
import com.melsanex.platform.ui.console.Console;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads Level 1 and Level 2 data from the local FenlaBex client sockets. */
public class FenlaBexListener
{
  /**
   * Every format is pinned to Eastern time, and each one is shared by the reader and consumer
   * threads, which is why later uses lock on the format object. todayDate holds today in
   * month/day/year form and decides whether a trade date needs a full parse or only a time-of-day
   * parse.
   */
  public FenlaBexListener(FenlaBexService feed)
  {
    this.feed = feed;
    dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    dateFormat.setTimeZone(Util.EST);
    timestampFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
    timestampFormat.setTimeZone(Util.EST);
    newsDateFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
    newsDateFormat.setTimeZone(Util.EST);
    dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    dateTimeFormat.setTimeZone(Util.EST);
    slashDateTimeFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
    slashDateTimeFormat.setTimeZone(Util.EST);
    // The lock matches the one parseTime takes when it refreshes todayDate, since SimpleDateFormat
    // keeps mutable state while formatting.
    synchronized (dateFormat)
    {
      todayDate = dateFormat.format(new Date());
    }
  }

  /**
   * Starts the consumers and connects the Level 1 and Level 2 readers.
   */
  public void start() throws MWException
  {
    // Restarting while a socket is open first closes both sockets and stops the consumers; stop
    // sets stopped, which is cleared right after so the readers reconnect on failure again.
    if (level1Socket != null) stop();

    // Reset state when we restart
    stopped = false;
    level1Attempts = 0;
    level2Attempts = 0;
    // With the history cleared, the previous-price and previous-volume lookups in readUpdate2 find
    // no entry for any symbol on the first update after a restart.
    prices.clear();
    volumes.clear();

    try
    {
      // The consumers are started before either reader thread exists, so the first lines queued
      // already have a running consumer.
      level1Consumer.startConsumer();
      level2Consumer.startConsumer();

      startLevel1Reader2();
      startLevel2Reader2();
    }
    catch (Exception e)
    {
      // Any failure, including a refused connection, surfaces as one socket-creation error; the
      // consumers may already be running at that point.
      throw new MWException(ConnectionErrorCode.E_FENLABEX_CREATE_SOCKETS, e.getMessage());
    }
  }
  
  /**
   * Opens or reopens the top-of-book socket; called by start and by readLevel1Data2 after a lost
   * connection. The attempt count is reset to 0 only after every command is written, so it counts
   * consecutive failed openings, and from 5 on each new try logs a warning.
   */
  private void startLevel1Reader2() throws IOException 
  {    
    if (level1Attempts >= 5) Util.log.warning("FenlaBexListener::startLevel1Reader() max attempts exceeded: " + level1Attempts);
    level1Attempts++;

    // Clean up any existing resources
    Util.close(level1Socket, level1Reader, level1Writer);

    // 5009 is the fallback port passed to the registry lookup.
    int port = RegistryUtil.getInt("SOFTWARE\\DTN\\IQFEED\\Startup", "Level1Port", 5009);
    level1Socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
    // A 64 KB read buffer keeps up with bursts of quote lines.
    level1Reader = new BufferedReader(new InputStreamReader(level1Socket.getInputStream()), 65536);
    // The local copy keeps every write below on this socket's writer even if level1Writer is
    // replaced or cleared by another thread meanwhile.
    final BufferedWriter writer = level1Writer = new BufferedWriter(new OutputStreamWriter(level1Socket.getOutputStream()));

    // The reader thread starts before any command is sent, so replies to the commands below are
    // consumed as they arrive.
    Util.runOnThread("IQ L1 Reader", () -> readLevel1Data2());
 
    // stop may have cleared the writer after the thread started; in that case nothing is sent.
    if (level1Writer == null) return;
    writer.write("S,SET PROTOCOL,6.0\r\n");
    // The order of these names fixes the positions that readSummary2 and readUpdate2 read: with
    // the symbol at index 1, Most Recent Trade lands at 2, Bid at 7, Total Volume at 16, Message
    // Contents at 18 and Market Capitalization at 27.
    writer.write("S,SELECT UPDATE FIELDS,Most Recent Trade,Most Recent Trade Size,Most Recent Trade Date,Most Recent Trade Time,Most Recent Trade Market Center,Bid,Ask,Bid Size,Ask Size,Open Interest,High,Low,Open,Close,Total Volume,Previous Day Volume,Message Contents,Settle,Settlement Date,Net Asset Value,Average Maturity,7 Day Yield,Price-Earnings Ratio,Percent Off Average Volume,Volatility,Market Capitalization\r\n");
    writer.write("S,NEWSON\r\n");
    writer.flush();

    // Every remembered ticker is watched again on the new socket; the values are copied first
    // because subscribe and unsubscribe change the map from other threads.
    for (Object ltd2 : new ArrayList(tickers.values()))
      writer.write("w" + ((LiveTicker) ltd2).getSymbol(feed.getSourceType()) + "\r\n");
    writer.flush();

    level1Attempts = 0;
  }
  
  /**
   * Opens or reopens the depth socket, mirroring startLevel1Reader2 with its own attempt count.
   * Unlike level 1, the handshake is flushed before the reader thread starts, and subscriptions
   * come from level2Symbols.
   */
  private void startLevel2Reader2() throws IOException 
  {    
    if (level2Attempts >= 5) Util.log.warning("FenlaBexListener::startLevel2Reader() max attempts exceeded: " + level2Attempts);    
    level2Attempts++;

    // Clean up any existing resources
    Util.close(level2Socket, level2Reader, level2Writer);

    // 9200 is the fallback port passed to the registry lookup.
    int port = RegistryUtil.getInt("SOFTWARE\\DTN\\IQFEED\\Startup", "Level2Port", 9200);
    level2Socket = new Socket(InetAddress.getByName("127.0.0.1"), port);
    
    level2Reader = new BufferedReader(new InputStreamReader(level2Socket.getInputStream()), 65536);
    level2Writer = new BufferedWriter(new OutputStreamWriter(level2Socket.getOutputStream()));

    level2Writer.write("c\r\n");
    level2Writer.write("S,SET PROTOCOL,6.0\r\n");
    level2Writer.write("S,SET CLIENT NAME,"+AppInfo.getClientName()+"\r\n");
    level2Writer.flush();

    Util.runOnThread("IQ L2 Reader", () -> readLevel2Data2());

    // Subscribe to all level 2 subscriptions
    List<String> subs = new ArrayList<>(level2Symbols);
    for (String symbol : subs)
      level2Writer.write("w" + symbol + "\r\n");
    level2Writer.flush();

    level2Attempts = 0;
  }

  /** Closes the sockets and stops the consumers. */
  public void stop()
  {
    // Set first so the reader threads, whose reads fail once the sockets close, treat the failure
    // as deliberate and do not reconnect.
    stopped = true;

    // Errors from closing are ignored; the finally block clears the fields so start sees no open
    // socket and subscribe calls skip writing.
    if (level1Socket != null)
    {
      try
      {
        level1Socket.close();
      }
      catch (Exception e)
      {}
      finally
      {
        level1Socket = null;
        level1Reader = null;
        level1Writer = null;
      }
    }
    if (level2Socket != null)
    {
      try
      {
        // The x command goes out on the depth socket before it is closed.
        level2Writer.write("x\r\n");
        level2Writer.flush();
        level2Socket.close();
      }
      catch (Exception e)
      {}
      finally
      {
        level2Socket = null;
        level2Reader = null;
        level2Writer = null;
      }
    }
    // Consumers stop only after both sockets are closed.
    level1Consumer.stopConsumer();
    level2Consumer.stopConsumer();
  }

  /**
   * Subscribes to Level 1 updates for the given ticker.
   */
  void subscribe(LiveTicker ticker)
  {
    // A null ticker is ignored.
    if (ticker == null)
    {
      return;
    }
    String symbol = ticker.getSymbol(feed.getSourceType());
    // Tickers are keyed by their symbol for this feed's source, so a second ticker with the same
    // symbol is ignored and the first one keeps receiving updates.
    if (tickers.containsKey(symbol))
      return;
    // The ticker is recorded even while disconnected, so startLevel1Reader2 watches it once a
    // connection opens.
    tickers.put(symbol, ticker);
    // A write failure is only printed; the ticker stays in the map and is replayed on the next
    // connection.
    if (level1Writer != null && feed.isConnected())
    {
      try
      {
        level1Writer.write("w" + symbol + "\r\n");
        level1Writer.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Unsubscribes from Level 1 updates for the given ticker.
   */
  void unsubscribe(LiveTicker ticker)
  {
    if (ticker == null) return;
    String symbol = ticker.getSymbol(feed.getSourceType());
    // Unknown symbols are ignored, so an r command is only sent for symbols that were watched.
    if (!tickers.containsKey(symbol)) return;
    tickers.remove(symbol);
    if (level1Writer != null && feed.isConnected())
    {
      try
      {
        level1Writer.write("r" + symbol + "\r\n");
        level1Writer.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /** Subscribes to Level 2 updates for the specified symbol. */
  void subscribeLevel2(String symbol)
  {
    // Duplicates are ignored; the symbol is kept in level2Symbols so startLevel2Reader2 can replay
    // it.
    if (level2Symbols.contains(symbol))
      return;
    level2Symbols.add(symbol);
    if (level2Writer != null && feed.isConnected())
    {
      try
      {
        level2Writer.write("w" + symbol + "\r\n");
        level2Writer.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /** Unsubscribes from Level 2 updates for the specified symbol. */
  void unsubscribeLevel2(String symbol)
  {
    // Symbols not in the list are ignored; removal happens even when no r command can be sent.
    if (!level2Symbols.contains(symbol))
      return;
    level2Symbols.remove(symbol);
    if (level2Writer != null && feed.isConnected())
    {
      try
      {
        level2Writer.write("r" + symbol + "\r\n");
        level2Writer.flush();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs on the level 1 reader thread until the stream ends, handing each useful line to
   * level1Consumer instead of parsing it here.
   */
  protected void readLevel1Data2()
  {
    try
    {
      String line;
      while ((line = level1Reader.readLine()) != null)
      {
        // Blank lines are dropped before queueing.
        if (Util.isEmpty(line)) continue;
        // A line containing Not Found is logged and never queued.
        if (line.indexOf("Not Found") >= 0)
        {
          Util.log.warning(line);
          continue;
        }
        level1Consumer.queue(line);
      }
      // The end of the stream is a lost connection as a read error is.
      if (!stopped) throw new IOException("Level 1 connection closed");
    }
    catch (Throwable e)
    {
      // After an unplanned loss, startLevel1Reader2 starts a fresh reader thread and this one
      // returns. If reopening fails, the feed is marked and notified as disconnected, and no
      // further retry happens from here.
      if (!stopped)
      {
        Util.log.warning("FenlaBexListener::readLevel1Data() Exception reading from socket");
        e.printStackTrace();
        try
        {
          // Try to reconnect/restart
          startLevel1Reader2();
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
          feed.markDisconnected();
          feed.notifyDisconnected();
        }
      }
    }
  }

  /**
   * Applies a fundamental line to its ticker by fixed field position; a ticker not in the map is
   * logged and skipped. Index 55 is read only when present, while every lower index must exist.
   */
  void readFundamental(List list)
  {
    String symbol = (String) list.get(1);
    LiveTicker ltd = (LiveTicker) tickers.get(symbol);
    if (ltd == null)
    {
      Util.log.severe("Instrument not found! " + symbol);
      return;
    }
    double m = 1.0;
    // Prices are multiplied by a magnifier above 1 before rounding, e.g. a magnifier of 100 turns
    // a 52-week high of 1.25 into 125.
    if (ltd.getPriceMagnifier() > 1.0) m = ltd.getPriceMagnifier();
    ltd.update(TickType.PE, Util.toDouble((String) list.get(3)));
    ltd.update(TickType.AVG_VOLUME, Util.toInt((String) list.get(4)));
    ltd.update(TickType.HIGH_52_WEEK, (float)ltd.round(Util.toFloat((String) list.get(5)) * m));
    ltd.update(TickType.LOW_52_WEEK, (float)ltd.round(Util.toFloat((String) list.get(6)) * m));
    ltd.update(TickType.HIGH_CAL_YEAR, (float)ltd.round(Util.toFloat((String) list.get(7)) * m));
    ltd.update(TickType.LOW_CAL_YEAR, (float)ltd.round(Util.toFloat((String) list.get(8)) * m));
    ltd.update(TickType.DIVIDEND_YIELD, Util.toDouble((String) list.get(9)));
    ltd.update(TickType.DIVIDEND_AMT, Util.toDouble((String) list.get(10)));
    ltd.update(TickType.DIVIDEND_RATE, Util.toDouble((String) list.get(11)));
    ltd.update(TickType.DIVIDEND_PAY_DATE, parseDate((String) list.get(12)));
    ltd.update(TickType.DIVIDEND_EX_DATE, parseDate((String) list.get(13)));
    ltd.update(TickType.SHORT_INTEREST, Util.toInt((String) list.get(17)));
    ltd.update(TickType.EPS, Util.toDouble((String) list.get(19)));
    ltd.update(TickType.NEXT_YEAR_EPS, Util.toDouble((String) list.get(20)));
    ltd.update(TickType.EPS_GROWTH_5_YEAR, Util.toDouble((String) list.get(21)));
    ltd.update(TickType.PERCENT_HELD, Util.toDouble((String) list.get(26)));
    ltd.update(TickType.BETA, Util.toDouble((String) list.get(27)));
    // The LEAPS field is passed on as its raw string.
    ltd.update(TickType.LEAPS, list.get(28));
    ltd.update(TickType.CURRENT_ASSETS, Util.toDouble((String) list.get(29)));
    ltd.update(TickType.CURRENT_LIABILITIES, Util.toDouble((String) list.get(30)));
    ltd.update(TickType.BALANCE_SHEET_DATE, parseDate((String) list.get(31)));
    ltd.update(TickType.LONG_TERM_DEBT, Util.toDouble((String) list.get(32)));
    ltd.update(TickType.COMMON_SHARES_OUTSTANDING, Util.toDouble((String) list.get(33)));
    String priceFormat = (String) list.get(39);
    ltd.update(TickType.HISTORICAL_VOLATILITY, Util.toDouble((String) list.get(42)));
    String securityType = (String) list.get(43);
    String listedMarket = (String) list.get(44);
    
    ltd.update(TickType.HIGH_52_WEEK_DATE, parseDate((String) list.get(45)));
    ltd.update(TickType.LOW_52_WEEK_DATE, parseDate((String) list.get(46)));
    ltd.update(TickType.HIGH_CAL_YEAR_DATE, parseDate((String) list.get(47)));
    ltd.update(TickType.LOW_CAL_YEAR_DATE, parseDate((String) list.get(48)));
    ltd.update(TickType.YEAR_END_CLOSE, (float)ltd.round(Util.toFloat((String) list.get(49)) * m));

    // Option/Future related stuff
    Date maturityDate = parseDate((String) list.get(50));
    float couponRate = Util.toFloat((String) list.get(51));
    Date expirationDate = parseDate((String) list.get(52));
    float strike = Util.toFloat((String) list.get(53));
    int naics = Util.toInt((String) list.get(54));
    String exchangeRoot = list.size() > 55 ? (String) list.get(55) : null;
    
    // Precision comes from index 40, the listed value from 22 and the front-month value from 41;
    // updateInstrument decides which of these change the instrument.
    updateInstrument(ltd.getInstrument(), securityType, listedMarket, priceFormat, Util.toInt((String) list.get(40)),
        Util.toInt((String) list.get(22)), strike, expirationDate, maturityDate, (double)couponRate, Util.toInt((String) list.get(41)), naics, exchangeRoot);
  }

  /**
   * Builds a QuoteUpdate from a summary line and passes it to the feed with trade false, so a
   * summary never counts as a trade; an unknown symbol is logged and skipped.
   */
  void readSummary2(List list)
  {
    String symbol = (String) list.get(1);
    LiveTicker ltd = (LiveTicker) tickers.get(symbol);
    if (ltd == null)
    {
      Util.log.severe("FenlaBexListener::readSummary() Instrument not found! " + symbol);
      return;
    }
    
    float m = 1.0F;
    if (ltd.getPriceMagnifier() > 1.0) m = (float)ltd.getPriceMagnifier();
    
    float close = ltd.round(Util.toFloat((String) list.get(2)) * m);
    QuoteUpdate quote = new QuoteUpdate(ltd);
    quote.lastPrice = close;
    quote.lastSize = Util.toInt((String) list.get(3));

    String dateStr = (String) list.get(4);
    String timeStr = (String) list.get(5);
    
    if (Util.isEmpty(dateStr) == false)
    {
      long timestamp = 0;
      // Time strings longer than 12 characters are cut to milliseconds, e.g. 09:30:00.123456
      // becomes 09:30:00.123.
      if (timeStr.length() > 12) timeStr = timeStr.substring(0, 12);  // remove excess micros
      // A date other than today is parsed together with the time, using the month/day/year format
      // when it contains a slash and the dashed year-first format otherwise; today's trades take
      // the cheaper time-of-day path.
      if (!Util.isEmpty(dateStr) && Util.compare(dateStr, todayDate) == false)
      {
        String dateTimeStr = dateStr + " " + timeStr;
        timestamp =  feed.parseDateTime(dateTimeStr, dateStr.indexOf('/') >= 0 ? slashDateTimeFormat : dateTimeFormat);
      }
      else
        timestamp = parseTime(timeStr);
      quote.tradeTime = timestamp;
    }
    
    String mc = (String) list.get(6);
    // Market center codes are shown by the name that exchangeNames maps them to.
    if (Util.isEmpty(mc) == false) quote.marketCenter = (String) FenlaBexService.exchangeNames.get(mc);

    quote.bid = ltd.round(Util.toFloat((String) list.get(7)) * m);
    quote.ask = ltd.round(Util.toFloat((String) list.get(8)) * m);
    quote.bidSize = Util.toInt((String) list.get(9));
    quote.askSize = Util.toInt((String) list.get(10));
    quote.openInterest = Util.toInt((String) list.get(11));
        
    quote.high = ltd.round(Util.toFloat((String) list.get(12)) * m);
    quote.low = ltd.round(Util.toFloat((String) list.get(13)) * m);
    quote.open = ltd.round(Util.toFloat((String) list.get(14)) * m);
    quote.close = ltd.round(Util.toFloat((String) list.get(15)) * m);
    quote.totalVolume = Util.toInt((String) list.get(16));
    quote.prevDayVolume = Util.toInt((String) list.get(17));
    quote.settle = ltd.round(Util.toFloat((String) list.get(19)) * m);
    quote.settlementDate = parseDate((String) list.get(20));
    quote.netAssetValue = Util.toDouble((String)list.get(21));
    quote.averageMaturity = Util.toDouble((String)list.get(22));
    quote.sevenDayYield = Util.toDouble((String)list.get(23));
    quote.peRatio = Util.toDouble((String)list.get(24));
    quote.percentOffAvgVolume = Util.toDouble((String)list.get(25));
    quote.volatility = Util.toDouble((String)list.get(26));
    quote.marketCap = Util.toDouble((String)list.get(27));
    quote.trade = false;
    feed.processQuote(quote);
  }

  /**
   * Turns an update line into a QuoteUpdate and decides whether it is a trade; the timestamp
   * argument is stored as given, separate from the trade time parsed from the line.
   */
  void readUpdate2(List list, long timestamp)
  {
    String symbol = (String) list.get(1);
    LiveTicker ltd = (LiveTicker) tickers.get(symbol);
    if (ltd == null)
    {
      Util.log.severe("FenlaBexListener::readUpdate() Ticker not found! " + symbol);
      return;
    }
    
    float m = 1.0F;
    if (ltd.getPriceMagnifier() > 1.0) m = (float)ltd.getPriceMagnifier();
    
    String mc = (String) list.get(6);
    // The code is mapped to its name before the filter below, so the filter compares the mapped
    // name.
    if (Util.isEmpty(mc) == false) mc = (String) FenlaBexService.exchangeNames.get(mc);
    
    // Skip updates from the NTRF market center when this setting is on
    if (GlobalSettings.isIqFilterNTRF() && Util.compareIgnoreCase(mc, "NTRF")) return;

    MWInstrument instrument = ltd.getInstrument();
    
    QuoteUpdate quote = new QuoteUpdate(ltd);
    quote.timestamp = timestamp;
    quote.lastPrice = instrument.round(Util.toFloat((String) list.get(2)) * m);
    quote.totalVolume = Util.toInt((String) list.get(16));
    quote.lastSize = Util.toInt((String) list.get(3));
    quote.high = instrument.round(Util.toFloat((String) list.get(12)) * m);
    quote.low = instrument.round(Util.toFloat((String) list.get(13)) * m);
    quote.bid = instrument.round(Util.toFloat((String) list.get(7)) * m);
    quote.ask = instrument.round(Util.toFloat((String) list.get(8)) * m);
    quote.bidSize = Util.toInt((String) list.get(9));
    quote.askSize = Util.toInt((String) list.get(10));
    quote.openInterest = Util.toInt((String) list.get(11));
    quote.open = instrument.round(Util.toFloat((String) list.get(14)) * m);
    quote.close = instrument.round(Util.toFloat((String) list.get(15)) * m);
    if (Util.isEmpty(mc) == false) quote.marketCenter = mc;
    
    // Parse timestamp
    long time = 0;
    String dateStr = (String) list.get(4);
    String timeStr = (String) list.get(5);
    
    if (Util.isEmpty(dateStr) == false)
    {
      time = 0;
      if (timeStr.length() > 12) timeStr = timeStr.substring(0, 12);  // remove excess micros
      if (!Util.isEmpty(dateStr) && Util.compare(dateStr, todayDate) == false)
      {
        String dateTimeStr = dateStr + " " + timeStr;
        time =  feed.parseDateTime(dateTimeStr, dateStr.indexOf('/') >= 0 ? slashDateTimeFormat : dateTimeFormat);
      }
      else
        time = parseTime(timeStr);
    }
    
    // No usable date or a non-positive result falls back to the feed's current time.
    if (time <= 0) time = feed.getCurrentTime();
        
    // Check for a trade only if we have a valid last price
    if (instrument.isValueValid(quote.lastPrice))
    {
      // Each swap stores the new value and returns the one before it, so these are the previous
      // update's price and volume for this symbol.
      float prevPrice = swapPrice(symbol, quote.lastPrice);
      float prevVolume = swapVolume(symbol, quote.totalVolume);      

      // Calculate the trade size
      float tradeSize = 0;
      // The first update or a falling cumulative volume uses the reported last size; otherwise the
      // size is the volume increase, e.g. 10,000 then 10,300 gives 300, and an unchanged volume
      // gives 0.
      if (prevVolume == 0 || quote.totalVolume - prevVolume < 0)
        tradeSize = quote.lastSize;
      else if (quote.totalVolume - prevVolume > 0)
        tradeSize = (int) (quote.totalVolume - prevVolume);

      // The C and E condition letters, the O letter when odd-lot ticks are enabled, or a change
      // from the previous valid price make the update a trade.
      String conditions = (String) list.get(18);
      boolean force = false;
      if (conditions.indexOf('C') >= 0)
      {
        force = true;
      }
      else if (conditions.indexOf('E') >= 0)
      {
        force = true;
      }
      else if (GlobalSettings.isIqOddLotTicks() && conditions.indexOf('O') >= 0)
      {
        force = true;
      }
      else if (instrument.isValueValid(prevPrice) && prevPrice != quote.lastPrice)
      {
        force = true;
      }

      // Mark the quote as a trade when a message condition or a price change forces it
      if (force)
      {
        quote.trade = true;
        quote.tradeSize = tradeSize;
        quote.tradeTime = time;
        
        // For cash instruments, an unchanged price keeps the previous quote's direction, e.g.
        // after an uptick to 10.00 another 10.00 stays an uptick while 9.99 becomes a downtick.
        if (instrument.isCash()) // Track the tick direction for cash instruments
        {
          QuoteUpdate prevQuote = getQuote(instrument.getSymbol(feed.getSourceType()));
          if (prevQuote != null)
          {
            Boolean upTick = prevQuote.upTick;
            if (prevQuote.lastPrice > quote.lastPrice)
              upTick = false;
            else if (prevQuote.lastPrice < quote.lastPrice)
              upTick = true;
            quote.upTick = upTick;
          }
          // Only trades on cash instruments are kept in quotes, so direction is always measured
          // against the last trade.
          putQuote(instrument.getSymbol(feed.getSourceType()), quote);
        }
      }
    }
    
    // Every update that reaches here goes to the feed, whether or not it was marked a trade.
    feed.processQuote(quote);
  }

  /**
   * Registers a headline in NewsDirectory under this feed's source, with the symbol from index 1,
   * the source from 2 and the story id from 5.
   */
  final void readNews2(List list)
  {
    String symbol = (String) list.get(1);
    String internalSrc = (String) list.get(2);
    // Colons in the headline are replaced with a vertical bar.
    String headline = Util.replace((String) list.get(3), ":", "|");
    long date = 0;
    try
    {
      synchronized (newsDateFormat)
      {
        date = newsDateFormat.parse((String) list.get(4)).getTime();
      }
    }
    catch (Exception e)
    {
      // An unreadable date is logged and the story is still registered with a time of 0.
      Util.log.warning("FenlaBexListener::readNews() unable to parse date: " + (String)list.get(4));
    }
    String storyID = (String) list.get(5);
    NewsDirectory.register(headline, internalSrc, storyID, date, symbol, "", "", feed.getSourceType());
  }

  /**
   * Handles system lines by their command at index 1; the recognized commands with empty branches
   * are accepted without action so they do not log the undefined-command warning.
   */
  final void readSystem2(List list)
  {
    String systemCommand = (String) list.get(1);
    if (systemCommand.equals("SERVER DISCONNECTED"))
    {
      Util.log.info("Server Disconnected");
    }
    else if (systemCommand.equals("SERVER CONNECTED"))
    {
      Util.log.info("Server connected");
    }
    else if (systemCommand.equals("KEY"))
    {
    }
    else if (systemCommand.equals("KEYOK"))
    {
    }
    else if (systemCommand.equals("SERVER RECONNECT FAILED"))
    {
      Util.log.warning("Server reconnect failed");
    }
    else if (systemCommand.equals("SYMBOL LIMIT REACHED"))
    {
      Util.log.warning("Symbol Limit Reached");
      // The dialog shows at most once per 15 seconds while every occurrence is logged, e.g.
      // messages at 0, 5 and 16 seconds show it at 0 and 16.
      if (System.currentTimeMillis() - lastTickerLimitWarning > 15000)
      {
        lastTickerLimitWarning = System.currentTimeMillis();        
        Console.getInstance().showWarning("TITLE_MAX_TICKERS_REACHED", "MSG_MAX_TICKERS_REACHED");
      }
    }
    else if (systemCommand.equals("IP"))
    {
    }
    else if (systemCommand.equals("CUST"))
    {
    }
    else if (systemCommand.equals("STATS"))
    {
    }
    else if (systemCommand.equals("FUNDAMENTAL FIELDNAMES"))
    {
    }
    else if (systemCommand.equals("UPDATE FIELDNAMES"))
    {
    }
    else if (systemCommand.equals("CURRENT UPDATE FIELDNAMES"))
    {
    }
    else if (systemCommand.equals("CURRENT LOG LEVELS"))
    {
    }
    else if (systemCommand.equals("CURRENT PROTOCOL"))
    {
    }
    else if (systemCommand.equals("WATCHES"))
    {
    }
    else
    {
      Util.log.warning("FenlaBexListener::readSystem() Undefined System Command: " + systemCommand);
    }
  }

  /**
   * Sets the feed's clock offset to server time minus local time from a bracketed timestamp line.
   */
  final void readTimestamp2(List list)
  {
    String compareTimeStr = (String) list.get(1);
    try
    {
      compareTimeStr = Util.strip(compareTimeStr, "[");
      compareTimeStr = Util.strip(compareTimeStr, "]");
      
      long compareTime = 0;
      synchronized (timestampFormat)
      {
        compareTime = timestampFormat.parse(compareTimeStr).getTime();
        long diff = compareTime - System.currentTimeMillis();
        // Offsets beyond 2 minutes are ignored and the previous offset stays, e.g. a server 30
        // seconds ahead sets 30000, while 3 minutes ahead changes nothing.
        if (Math.abs(diff) > 120000) return;
        feed.setTimeOffset(diff);
      }
    }
    catch (Exception e)
    {
      Util.log.warning("FenlaBexListener::readTimestamp() invalid ts: " + compareTimeStr);
      e.printStackTrace();
    }
  }

  // **************************** Utility Methods ****************************  

  private Date parseDate(String dateStr)
  {
    // Parses a month/day/year date in Eastern time; empty or invalid input gives null, and invalid
    // input is also logged.
    if (Util.isEmpty(dateStr)) return null;
    try
    {
      synchronized (dateFormat)
      {
        return dateFormat.parse(dateStr);
      }
    }
    catch (Exception e)
    {
      Util.log.warning("FenlaBexListener::readDate() invalid date: " + dateStr);
    }
    return null;
  }
  
  /**
   * Converts a time of day into epoch milliseconds for today or an earlier trading day. Parts are
   * split on colons and dots, e.g. 09:30:05.123 gives 9*3600000 + 30*60000 + 5*1000 + 123 =
   * 34205123 ms after midnight.
   */
  private long parseTime(String timeStr)
  {
    int index = 0;
    String hourStr = "";
    String minuteStr = "";
    String secondStr = "";
    String microStr = "";
    
    for (int i = 0; i < timeStr.length(); i++)
    {
      char c = timeStr.charAt(i);
      if (c == ':' || c == '.')
        index++;
      else
      {
        if (index == 0)
          hourStr = hourStr + c;
        else if (index == 1)
          minuteStr = minuteStr + c;
        else if (index == 2)
          secondStr = secondStr + c;
        else if (index == 3)
          microStr = microStr + c;
      }
    }
    // Calculate trade time in millis
    long time = (Util.toInt(hourStr) * 60 * 60 * 1000) + (Util.toInt(minuteStr) * 60 * 1000) + (Util.toInt(secondStr) * 1000);
    if (microStr != "")
    {
      int micro = Util.toInt(microStr);
      // More than three fractional digits are taken as microseconds and divided by 1000, e.g.
      // 123456 becomes 123.
      if (microStr.length() > 3) micro = micro / 1000;
      time += micro;
    }

    // Midnight and todayDate are refreshed at most once a minute, which also moves readSummary2
    // and readUpdate2 onto the new date after midnight.
    if (midnightEST == 0 || System.currentTimeMillis() - midnightRefreshTime > 60000)
    {
      midnightEST = Util.getMidnightEST(System.currentTimeMillis());
      synchronized (dateFormat)
      {
        todayDate = dateFormat.format(new Date());
      }
      midnightRefreshTime = System.currentTimeMillis();
    }
    
    long adjust = midnightEST + time;
    // A time more than an hour ahead of the feed clock belongs to an earlier day, e.g. 23:59
    // received at 00:10 is moved back one day, and further back past holidays.
    if (adjust > feed.getCurrentTime() + 60*60*1000)
    {
      adjust -= 24*60*60*1000;
      while(ThemeManager.isHoliday(adjust)) adjust -= 24*60*60*1000;
    }
    
    return adjust;
  }

  @SuppressWarnings("unused")
  private boolean isAtOrBelowBid(float price, LiveTicker data)
  {
    MWInstrument inst = data.getInstrument();
    if (!inst.isValueValid(price)) return false;
    float bid = data.getBidPrice();
    if (!inst.isValueValid(bid)) return true;
    return price <= bid;
  }

  @SuppressWarnings("unused")
  private boolean isAtOrAboveAsk(float price, LiveTicker data)
  {
    MWInstrument inst = data.getInstrument();
    if (!inst.isValueValid(price)) return false;
    float ask = data.getAskPrice();
    if (!inst.isValueValid(ask)) return true;
    return price >= ask;
  }

  /**
   * Runs on the level 2 reader thread and queues every line, blank ones included, then reconnects
   * on an unplanned loss the same way readLevel1Data2 does.
   */
  protected void readLevel2Data2()
  {
    try
    {
      String line;
      while ((line = level2Reader.readLine()) != null)
      {
        level2Consumer.queue(line);
      }
      if (!stopped) throw new IOException("Level 2 connection closed");
    }
    catch (Throwable e)
    {
      if (!stopped)
      {
        Util.log.warning("FenlaBexListener::readLevel2Data() Exception reading from socket");
        e.printStackTrace();
        try
        {
          // Try to reconnect/restart
          startLevel2Reader2();
        }
        catch (Exception e1)
        {
          e1.printStackTrace();
          feed.markDisconnected();
          feed.notifyDisconnected();
        }
      }
    }
  }

  /**
   * Copies feed-reported details onto an instrument of this feed's source and persists it once if
   * anything changed. While the account status is editable, tick size, exchange and strike stay as
   * they are, but type, expiry and underlying are still updated.
   */
  private void updateInstrument(MWInstrument instrument, String securityType, String listedMarket, 
                                String priceFormat, int precision, int listed, double strike, Date expiration, Date maturity,
                                double couponRate, int frontMonth, int naics, String exchangeRoot)
  {
    boolean changed = false;
    if (instrument.getSourceType() != feed.getSourceType()) return;

    if (!Util.isEmpty(securityType))
    {
      Enums.InstrumentType type = FenlaBexService.parseInstrumentType(securityType);
      if (type != instrument.getType())
      {
        instrument.setType(type);
        changed = true;
      }
    }

    boolean accountReady = true;
    if (AccountService.getStatus(instrument).isEditable())
      accountReady = false;
    
    if (!Util.isEmpty(priceFormat))
    {
      int format = Util.toInt(priceFormat);
      double minTick = .01;
      
      // Format 6 derives the tick from the precision, e.g. precision 4 gives 0.0001; codes not
      // listed keep 0.01.
      switch (format)
      {
        case 1: minTick = .125; break;         // fractions: 1/8
        case 2: minTick = .25; break;          // fractions: 1/4
        case 3: minTick = .03125; break;       // fractions: 1/32
        case 4: minTick = .015625; break;      // fractions: 1/64
        case 5: minTick = .0078125; break;     // fractions: 1/128
        case 6: minTick = 1.0 / Math.pow(10.0, precision); break;       // decimals
        case 7: minTick = .015625; break;      // fractions: 1/64
        case 8: minTick = .0078125; break;     // fractions: 1/128
        case 9: minTick = .0078125; break;     // fractions: 1/128
        case 10: minTick = .00390625; break;    // fractions: 1/256
        case 11: minTick = .1; break;
        case 12: minTick = .01; break;
        case 13: minTick = .001; break;
        case 14: minTick = .0001; break;
        case 15: minTick = .00001; break;
        case 16: minTick = .000001; break;
        case 17: minTick = .0000001; break;
        case 18: minTick = .00000001; break;
        case 19: minTick = .000000001; break;
      } 
      // The minimum tick size for stocks is always $.01
      if (instrument.isStock() && minTick < .01)
        minTick = .01;
      if (instrument.isIndex() && minTick < .001)
        minTick = .01;
      
      // Futures use the tick returned by the feed service unless that tick is 0.01, and also set
      // point size 1 and the service's point value.
      if (instrument.isFuture())
      {
        double pointSize = 1;
        double minTickFeed = FenlaBexService.getMinTick(instrument.getSymbol(feed.getSourceType()), instrument.getExchange(feed.getSourceType()));
        double pointValue = FenlaBexService.getPointValue(instrument.getSymbol(feed.getSourceType()), instrument.getExchange(feed.getSourceType()));
        if (minTickFeed != .01) minTick = minTickFeed;
        
        // A tick override on the instrument keeps its own tick size.
        if (accountReady && minTick != instrument.getMinTick() && !instrument.isTickOverride())
        {
          instrument.setMinTick(minTick);
          instrument.setPointSize(pointSize);
          instrument.setPointValue(pointValue);
          changed = true;
        }
      }
      else
      {
        if (accountReady && minTick != instrument.getMinTick() && !instrument.isTickOverride())
        {
          instrument.setMinTick(minTick);
          changed = true;
        }
      }      
    }

    if (accountReady)
    {
      if (!Util.isEmpty(listedMarket))
      {
        String exchange = (String) FenlaBexService.exchangeNames.get(listedMarket);
        // An exchange is filled in only when the instrument has none, inside a begin/end update
        // pair.
        if (Util.isEmpty(instrument.getExchange()) && !Util.isEmpty(exchange) && instrument.getSourceType() == feed.getSourceType())
        {
          MWInstrument.beginUpdate();
          instrument.setExchange(exchange);
          MWInstrument.endUpdate();
          changed = true;
        }
      }
    }

    // A strike of 0 counts as no strike and changes nothing.
    if (accountReady && strike != 0 && !Util.compare(strike, instrument.getStrikePrice()))
    {
      instrument.setStrikePrice(strike);
      changed = true;
    }
    if (expiration != null && !Util.compare(expiration, instrument.getExpiryDate()))
    {
      instrument.setExpiryDate(expiration);
      changed = true;
    }
    if (instrument.isFuture() && !Util.isEmpty(exchangeRoot) && !Util.compare(instrument.getUnderlying(), exchangeRoot))
    {
      instrument.setUnderlying(exchangeRoot);
      changed = true;
    }
    // Unchanged instruments skip the persisting update; a failure to persist is only printed.
    if (changed == false)
      return;

    try
    {
      MWInstrument.update(instrument);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns the stored previous price and stores the new one, except that a zero price never
   * replaces the last known price.
   */
  private float swapPrice(String key, float price)
  {
    float prevPrice = 0;
    synchronized(prices)
    {
      prevPrice = Util.toFloat((Float) prices.get(key));
      if (price != 0) prices.put(key, price);
    }
    return prevPrice;
  }

  /**
   * Returns the stored previous volume and stores the new one only when it is positive.
   */
  private float swapVolume(String key, float volume)
  {
    long prevVolume = 0;
    synchronized(volumes)
    {
      prevVolume = Util.toLong(volumes.get(key));
      if (volume > 0) volumes.put(key, volume);
    }
    return prevVolume;
  }

  private QuoteUpdate getQuote(String symbol)
  {
    synchronized (quotes)
    {
      return (QuoteUpdate) quotes.get(symbol);
    }
  }

  private void putQuote(String symbol, QuoteUpdate tick)
  {
    synchronized (quotes)
    {
      quotes.put(symbol, tick);
    }
  }

  /**
   * Last traded price per symbol, read and replaced by swapPrice under its own lock.
   */
  private Map prices = new HashMap();
  /**
   * Last cumulative volume per symbol, used by readUpdate2 to derive trade sizes.
   */
  private Map volumes = new HashMap();
  /**
   * Last trade quote per cash symbol, used to carry tick direction.
   */
  private Map quotes = new HashMap();
  private BufferedReader level1Reader;
  private BufferedWriter level1Writer;
  private Socket level1Socket;
  private BufferedReader level2Reader;
  private BufferedWriter level2Writer;
  private Socket level2Socket;
  /**
   * Owning service that supplies the source type, clock and connection state and receives every
   * quote.
   */
  FenlaBexService feed;
  /**
   * True from stop until the next start; the readers reconnect only while it is false.
   */
  private boolean stopped = false;
  private int level1Attempts = 0;
  private int level2Attempts = 0;
  /**
   * Subscribed tickers keyed by their symbol for this feed's source; replayed on every level 1
   * connection.
   */
  Map tickers = Collections.synchronizedMap(new HashMap());
  /**
   * Symbols watched on the depth socket, replayed on every level 2 connection.
   */
  private List level2Symbols = Collections.synchronizedList(new ArrayList());
  private SimpleDateFormat dateFormat;
  private SimpleDateFormat timestampFormat;
  private SimpleDateFormat newsDateFormat;
  private SimpleDateFormat dateTimeFormat;
  private SimpleDateFormat slashDateTimeFormat;
  /**
   * Today's date in month/day/year form, compared against trade dates to choose how they are
   * parsed.
   */
  private String todayDate;
  private long lastTickerLimitWarning = 0;
  /**
   * Epoch milliseconds of the current Eastern midnight, refreshed with midnightRefreshTime by
   * parseTime.
   */
  private long midnightEST;
  private long midnightRefreshTime;
  /**
   * Each consumer holds this listener and receives the lines queued by the matching reader thread.
   */
  private MessageConsumer level1Consumer = new Level1Consumer(this, "IQ L1 Consumer");
  private MessageConsumer level2Consumer = new Level2Consumer(this, "IQ L2 Consumer");

}
