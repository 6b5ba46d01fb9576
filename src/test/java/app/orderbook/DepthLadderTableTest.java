/*
 * Tests how DepthLadderTable turns a DepthBook into BookLevelPair rows, where row i pairs the i-th
 * bid (price1) with the i-th ask (price2). One ticker, on an instrument from StandInSession with a
 * 0.25 tick, is shared; each test builds a fresh table from its own LadderSettings and a fresh
 * four-level book. The tests cover side placement and running sums, grouped rounding, order names
 * within a level, and dropping updates inside the update interval.
 */
package app.orderbook;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.TPRMethod;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.DepthBook;
import com.melsanex.platform.service.DepthOrder;
import com.melsanex.platform.ui.table.TablePane;

import java.util.List;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The order book's rules: sides, tick grouping and rounding, split orders, throttling. */
class DepthLadderTableTest
{
  /**
   * Shared by every test; each table is pointed at it through setTicker.
   */
  static LiveTicker ticker;

  @BeforeAll
  static void setUp()
  {
    app.trading.StandInSession.startFx();
    MWInstrument instr = app.trading.StandInSession.instrument("OBT", 9701, 0.25);
    ticker = LiveTicker.get(instr);
  }

  static DepthBook book()
  {
    // Bids 100×5 and 99.75×3, asks 100.25×4 and 100.5×2: the numbers every assertion below is
    // worked from.
    DepthBook b = new DepthBook(ticker);
    b.updateBid(100f, 5);
    b.updateBid(99.75f, 3);
    b.updateAsk(100.25f, 4);
    b.updateAsk(100.5f, 2);
    return b;
  }

  static DepthLadderTable table(LadderSettings s)
  {
    DepthLadderTable t = new DepthLadderTable(s, new TablePane());
    t.setTicker(ticker);
    return t;
  }

  /**
   * Reads the table's model directly and casts each row to BookLevelPair.
   */
  static BookLevelPair row(DepthLadderTable t, int i) { return (BookLevelPair)t.model.getRow(i); }

  @Test
  void bidsShowOnTheBidSideBestFirst()
  {
    DepthLadderTable t = table(new LadderSettings());
    t.bookUpdate(book());
    assertEquals(100f, row(t, 0).price1);
    assertEquals(100.25f, row(t, 0).price2);
    assertEquals(99.75f, row(t, 1).price1);
    // Running totals down the rows: bids 5+3 make 8, asks 4+2 make 6.
    assertEquals(8f, row(t, 1).totalValue, "bid sum");
    assertEquals(6f, row(t, 1).totalSize, "ask sum");
  }

  @Test
  void groupedTicksFloorBidsAndCeilAsks()
  {
    LadderSettings s = new LadderSettings();
    // Two ticks of 0.25 make 0.5 buckets; UP_DOWN floors bids and ceils asks, so 99.75 becomes
    // 99.5 while 100.25 and 100.5 both become 100.5 and their sizes add to 6.
    s.set("tickGrouping", 2);
    s.set("rounding", TPRMethod.UP_DOWN);
    DepthLadderTable t = table(s);
    t.bookUpdate(book());
    assertEquals(100f, row(t, 0).price1);
    assertEquals(99.5f, row(t, 1).price1);
    assertEquals(100.5f, row(t, 0).price2);
    assertEquals(6f, row(t, 0).size2, "both asks fall on 100.5");
    assertTrue(row(t, 0).price1 < row(t, 0).price2);
  }

  @Test
  void ordersOfALevelStayOneRowWithoutBrokerSupport()
  {
    LadderSettings s = new LadderSettings();
    s.set("splitOrders", true);
    DepthLadderTable t = table(s);
    DepthBook b = book();
    // Two named orders on the best bid; even with splitOrders set, the level stays one row and the
    // names are joined as "A,B".
    b.getBids().get(0).setOrders(List.of(new DepthOrder("A", 2), new DepthOrder("B", 3)));
    t.bookUpdate(b);
    assertEquals(2, t.model.size());
    assertEquals("A,B", row(t, 0).names1);
  }

  @Test
  void updatesWithinTheIntervalAreDropped()
  {
    LadderSettings s = new LadderSettings();
    // 60,000 ms between redraws: the second update arrives at once and is dropped, so row 0 keeps
    // the first book's best bid of 100.
    s.set("updateInterval", 60000);
    DepthLadderTable t = table(s);
    DepthBook b = book();
    t.bookUpdate(b);
    b.updateBid(100.25f, 1);
    b.updateAsk(100.25f, 0);
    t.bookUpdate(b);
    assertEquals(100f, row(t, 0).price1);
  }
}
