/*
 * Tests the loaders that read currencies, instruments, order presets and watch lists from the
 * workspace database, both together through PlatformApp.loadWorkspace and one at a time. One
 * temporary workspace serves the whole class, and its five tables are emptied before each test.
 * Each test therefore inserts its own rows through the sql and instrument helpers.
 */
package com.melsanex.platform;

import app.db.loaders.LoadCurrencies;
import app.db.loaders.LoadInstruments;
import app.db.loaders.LoadWatchLists;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Workspace;
import db.DbUtil;
import presets.ListenerRegistry;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WorkspaceLoadersTest
{
  /**
   * Set once in openWorkspace. Every helper takes its database name from it.
   */
  static Workspace ws;

  @BeforeAll
  static void openWorkspace() throws Exception
  {
    System.setProperty("workspace.dir", Files.createTempDirectory("ws").toString());
    ws = Workspace.open();
    PlatformApp.openDatabase(ws);
  }

  @BeforeEach
  void emptyTables() throws SQLException
  {
    // Clears all rows the tests insert so that no test sees another's data.
    sql("DELETE FROM INSTRUMENT"); sql("DELETE FROM CURRENCY"); sql("DELETE FROM EXCHANGE");
    sql("DELETE FROM ORDER_PRESET"); sql("DELETE FROM WATCH_LIST");
  }

  /**
   * Each call opens and closes its own connection, binding params to the placeholders in order.
   */
  static void sql(String statement, Object... params) throws SQLException
  {
    try (Connection c = DatabaseManager.getDataSource(ws.getDBName()).getConnection())
    {
      DbUtil.executeUpdate(c, statement, params);
    }
  }

  /**
   * Every instrument gets exchange ID 1, so a test that loads instruments through loadWorkspace
   * first inserts that exchange. The currency id, divisor and custom definition may be null.
   */
  static void instrument(int id, String symbol, String type, Integer currencyId, Double plDivisor, String customDefinition) throws SQLException
  {
    sql("INSERT INTO INSTRUMENT (ID, SYMBOL, INSTRUMENT_TYPE, EXCHANGE_ID, CURRENCY_ID, PL_DIVISOR, CUSTOM_DEFINITION) VALUES (?, ?, ?, 1, ?, ?, ?)",
        id, symbol, type, currencyId, plDivisor, customDefinition);
  }

  @Test
  void theStartLoadsWhatTheWorkspaceHolds() throws Exception
  {
    sql("INSERT INTO EXCHANGE (ID, SYMBOL) VALUES (1, 'CME')");
    sql("INSERT INTO CURRENCY (ID, SYMBOL, DISPLAY, DESCRIPTION, DISPLAY_ORDER) VALUES (1, 'USD', 'US Dollar', 'dollar', 2)");
    // EUR has an empty DISPLAY and DISPLAY_ORDER 1. The expected "EUR:Euro" first shows that its
    // description is used as the name and that it is listed before USD.
    sql("INSERT INTO CURRENCY (ID, SYMBOL, DISPLAY, DESCRIPTION, DISPLAY_ORDER) VALUES (2, 'EUR', '', 'Euro', 1)");
    instrument(1, "ES", "FUTURE", 1, 50.0, null);
    instrument(2, "DAX", "INDEX", 2, null, null);
    // Currency 99 does not exist, which exercises the fallback to USD.
    instrument(3, "EUR.USD", "CASH", 99, 1.0, null);
    // A custom definition marks this instrument to be dropped, leaving three of the four.
    instrument(4, "SPREAD1", "SPREAD", 1, 1.0, "ES-NQ");
    // Both offsets are left NULL to test their defaults for a CASH instrument, and the quantities
    // text has uneven spacing that is expected to parse to 1, 5 and 10.
    sql("INSERT INTO ORDER_PRESET (INSTRUMENT_ID, INSTRUMENT_TYPE, ORDER_TYPE, TIME_IN_FORCE, QUANTITY, QUANTITIES) VALUES (3, 'CASH', 'LMT', 'GTC', 1000, '1, 5,10')");
    sql("INSERT INTO WATCH_LIST (ID, NAME, \"TYPE\", CONFIG) VALUES (2, 'Futures', 'TABLE', '{}')");
    sql("INSERT INTO WATCH_LIST (ID, NAME, \"TYPE\", CONFIG) VALUES (1, 'Stocks', 'TABLE', '{}')");
    // Rows are inserted out of ID order, and ID 3 repeats the name of ID 1. The expected result
    // [1, 2] shows sorting by ID and only the first row of a duplicate name kept.
    sql("INSERT INTO WATCH_LIST (ID, NAME, \"TYPE\", CONFIG) VALUES (3, 'Stocks', 'TABLE', '{}')");

    PlatformApp.loadWorkspace();

    assertEquals(List.of("EUR:Euro", "USD:US Dollar"), PlatformApp.currencies.stream().map(c -> c.getSymbol() + ":" + c.getName()).toList());
    // the custom instrument is dropped: custom symbols are a licensed feature
    assertEquals(3, MWInstrument.getAll().size());
    assertEquals("CME", MWInstrument.get(1).getExchange());
    // A NULL PL_DIVISOR is expected to read as 1.
    assertEquals(1, MWInstrument.get(2).getPLDivisor());
    assertEquals("USD", MWInstrument.get(3).getCurrency(), "an unknown currency falls back to USD");

    OrderPreset preset = ListenerRegistry.getPresets().get(0);
    assertSame(MWInstrument.get(3), preset.getInstrument());
    assertEquals(100, preset.getLimitOffset(), "a NULL limit offset is 100 for CASH");
    assertEquals(100, preset.getOffset(), "a NULL offset copies the limit offset");
    assertEquals(List.of(1f, 5f, 10f), preset.getQuantities());

    assertEquals(List.of(1, 2), PlatformApp.watchLists.stream().map(w -> w.getId()).toList(), "by ID, the duplicate name dropped");
  }

  @Test
  void instrumentTypesAreReadByNameAndAnUnknownOneEndsTheLoad() throws Exception
  {
    // The stored type name "CRYTO_CURRENCY" is expected to load as InstrumentType.CRYPTO_CURRENCY.
    instrument(1, "BTC", "CRYTO_CURRENCY", 1, 1.0, null);
    List<MWInstrument> loaded = (List<MWInstrument>) new LoadInstruments().execute();
    assertEquals(InstrumentType.CRYPTO_CURRENCY, loaded.get(0).getType());

    // One row with an unknown type makes the whole load throw MWException instead of skipping that
    // row.
    instrument(2, "XYZ", "WIDGET", 1, 1.0, null);
    assertThrows(MWException.class, () -> new LoadInstruments().execute());
  }

  @Test
  void missingTablesGiveTheLoadersOwnAnswers() throws Exception
  {
    // The tables are renamed rather than dropped so that the finally block can restore them, with
    // their columns, for the other tests. A missing table gives an empty list of currencies but a
    // null list of watch lists.
    sql("RENAME TABLE CURRENCY TO CURRENCY_SAVED");
    sql("RENAME TABLE WATCH_LIST TO WATCH_LIST_SAVED");
    try
    {
      assertEquals(List.of(), new LoadCurrencies().execute());
      assertNull(new LoadWatchLists().execute());
    }
    finally
    {
      sql("RENAME TABLE CURRENCY_SAVED TO CURRENCY");
      sql("RENAME TABLE WATCH_LIST_SAVED TO WATCH_LIST");
    }
  }

  @Test
  void nullParametersAndSingleValueExclusionsRunOnDerby() throws Exception
  {
    // A null is bound as a parameter, and buildNotInCondition is given a single value. The query
    // must still run on Derby and leave only EUR.
    sql("INSERT INTO CURRENCY (ID, SYMBOL, DISPLAY, DISPLAY_ORDER) VALUES (?, ?, ?, ?)", 1, "USD", null, 1);
    sql("INSERT INTO CURRENCY (ID, SYMBOL, DISPLAY, DISPLAY_ORDER) VALUES (?, ?, ?, ?)", 2, "EUR", null, 2);
    try (Connection c = DatabaseManager.getDataSource(ws.getDBName()).getConnection())
    {
      assertEquals("EUR", DbUtil.queryString(c, "SELECT SYMBOL FROM CURRENCY WHERE SYMBOL " + DbUtil.buildNotInCondition("USD")));
    }
  }
}
