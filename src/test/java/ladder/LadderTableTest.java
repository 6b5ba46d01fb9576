/*
 * Checks LadderTable rules on ladders built by fresh DomPanels: volume per price that starts over
 * after tradeResetTime, recentring when the quote moves away, rows a paint holds surviving a
 * rebuild, no rebuild on a settings change with a 0.1 step, and the profile peak with grouped
 * rows. setUp starts the JavaFX toolkit and quotes the shared instrument at 100 / 100.25 before
 * any ladder is built. The last three tests create their own instruments and quotes.
 */
package ladder;

import static app.trading.StandInSession.fx;
import static app.trading.StandInSession.instrument;
import static app.trading.StandInSession.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.TickType;

import market.MarketTick;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ladder's rules: traded volume per price and its reset, recentring on the market. */
class LadderTableTest
{
  /**
   * Shared by the first three tests through quote and ladder.
   */
  static MWInstrument instr;
  static LiveTicker ticker;

  @BeforeAll
  static void setUp()
  {
    app.trading.StandInSession.startFx();
    instr = instrument("LDT", 9702, 0.25);
    ticker = LiveTicker.get(instr);
    quote(100f);
  }

  static void quote(float bid)
  {
    ticker.update(TickType.BID_PRICE, bid);
    // The ask sits one 0.25 step above the bid.
    ticker.update(TickType.ASK_PRICE, bid + 0.25f);
  }

  static LadderTable ladder(int resetMs) throws Exception
  {
    DomPanel dom = fx(() -> { DomPanel d = new DomPanel(instr); d.setSubscribed(true); return d; });
    // tradeResetTime is in milliseconds.
    dom.domHandler.settings.set("tradeResetTime", resetMs);
    // Waits until the model holds rows before the ladder is handed to a test.
    waitFor(() -> !dom.domHandler.model.isEmpty());
    return dom.domHandler;
  }

  static void buy(LadderTable l, float price, float size)
  {
    // A trade at price with the bid 0.25 below and the ask at price, flagged as at the ask;
    // boughtAt reads its volume back from bidVolumes.
    MarketTick t = new MarketTick(System.currentTimeMillis(), price, size, price - 0.25f, price);
    t.setAtAsk(true);
    l.tick(t);
  }

  /**
   * bidVolumes is keyed by the integer price from priceToInt.
   */
  static float boughtAt(LadderTable l, float price) { return (Float)l.bidVolumes.get(instr.priceToInt(price)); }

  @Test
  void volumeAtAPriceAddsUpUntilTheResetTime() throws Exception
  {
    LadderTable l = ladder(60000);
    buy(l, 100.25f, 2);
    buy(l, 100.5f, 1);
    buy(l, 100.25f, 3);
    // 2 + 3 = 5 at 100.25; the 100.5 trade is counted at its own price.
    assertEquals(5f, boughtAt(l, 100.25f));
  }

  @Test
  void volumeStartsAgainAfterTheResetTime() throws Exception
  {
    LadderTable l = ladder(0);
    buy(l, 100.25f, 2);
    buy(l, 100.5f, 1);
    // With a reset time of 0, the 5 ms pause puts the third trade past the reset, so 100.25 starts
    // over at 3 instead of reaching 5.
    Thread.sleep(5);
    buy(l, 100.25f, 3);
    assertEquals(3f, boughtAt(l, 100.25f));
  }

  @Test
  void ladderRecentresWhenTheMarketDriftsAway() throws Exception
  {
    LadderTable l = ladder(5000);
    int rows = l.model.size();
    quote(100f);
    l.tick(new MarketTick(System.currentTimeMillis(), 100f, 1, 100f, 100.25f));
    // The first row's price before the move, compared against later to see the ladder recentre.
    float firstRow = ((LadderRow)l.model.getRow(0)).price;
    // Ten points up is 40 steps of 0.25, far enough for the top row to change.
    quote(110f);
    l.tick(new MarketTick(System.currentTimeMillis(), 110f, 1, 110f, 110.25f));
    waitFor(() -> ((LadderRow)l.model.getRow(0)).price != firstRow);
    LadderRow middle = (LadderRow)l.model.getRow(rows / 2);
    // After recentring, the middle row lies within 0.5 of the new ask, 110.25.
    assertEquals(110.25f, middle.price, 0.5f);
  }

  @Test
  void rowsAPaintTookStayWholeWhileTheLadderIsRebuilt() throws Exception
  {
    MWInstrument quiet = instrument("LDQ", 9704, 0.25);
    LiveTicker t = LiveTicker.get(quiet);
    t.update(TickType.BID_PRICE, 100f);
    t.update(TickType.ASK_PRICE, 100.25f);
    LadderTable l = fx(() -> new DomPanel(quiet).domHandler);
    // The list a paint would be holding, taken before the rebuild.
    java.util.List painted = l.model.getRows();
    int rows = painted.size();
    // the quote is gone: the rebuild empties the ladder and builds no rows around the invalid price
    t.update(TickType.BID_PRICE, 0f);
    t.update(TickType.ASK_PRICE, 0f);
    // A bid and ask of 0 are an invalid price, so the rebuild leaves the model empty.
    l.rebuildRows();
    assertTrue(rows > 50);
    assertTrue(l.model.isEmpty());
    // The rebuild puts a new list in the model instead of clearing the old one, so painted keeps
    // all its rows.
    assertEquals(rows, painted.size(), "the rows being painted are not emptied under the paint");
  }

  @Test
  void aSettingsChangeKeepsTheRowsOfATickNotExactInBinary() throws Exception
  {
    MWInstrument tenth = instrument("LDX", 9705, 0.1);
    LiveTicker t = LiveTicker.get(tenth);
    t.update(TickType.BID_PRICE, 50f);
    t.update(TickType.ASK_PRICE, 50.1f);
    // 0.1 has no exact binary form, which is the case a settings change must not turn into a
    // rebuild.
    LadderTable l = fx(() -> new DomPanel(tenth).domHandler);
    Object top = l.model.getRow(0);
    // Notifies on the FX thread, as a real settings change would.
    fx(() -> { l.settings.notifyUpdated(); return null; });
    assertSame(top, l.model.getRow(0), "the ladder is not rebuilt and recentred");
  }

  @Test
  void groupedRowsScaleTheProfileByTheVolumeOfEachGroup() throws Exception
  {
    MWInstrument traded = instrument("LDV", 9706, 0.25);
    LiveTicker t = LiveTicker.get(traded);
    // two ticks a row: 100 and 100.25 make one row (volume 2), 100.5 the next (volume 5)
    for (float[] trade : new float[][] {{100f, 1}, {100.25f, 1}, {100.5f, 5}})
      t.recordTick(new MarketTick(System.currentTimeMillis(), trade[0], trade[1], trade[0], trade[0] + 0.25f));
    LadderTable l = fx(() -> new DomPanel(traded).domHandler);
    // With two ticks a row, 100 and 100.25 add up to 1 + 1 = 2, and 100.5 alone gives 5, so the
    // peak is 5.
    l.settings.set("ticksPerRow", 2);
    double peak = l.getPeakBidVolume();
    // Set back to 1 before the assertion, so that a failure still leaves one tick a row.
    l.settings.set("ticksPerRow", 1);
    assertEquals(5, peak, 1e-6);
  }
}
