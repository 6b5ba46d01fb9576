/*
 * Turns each ORDER_PRESET row into an OrderPreset and registers it with ListenerRegistry,
 * returning nothing, so its whole effect is that registration. INSTRUMENT_ID is resolved through
 * MWInstrument.get, so the instrument found depends on that lookup's state when this runs. Missing
 * offsets get defaults chosen from the instrument type.
 */
package app.db.loaders;

import com.melsanex.common.Util;
import com.melsanex.platform.common.DatabaseManager;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderPreset;
import db.TransactionalCommand;
import presets.ListenerRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LoadOrderPresets extends TransactionalCommand<Void> {

  @Override
  protected Void runWithConnection(Connection connection) throws SQLException {
    if (!DatabaseManager.tableExists(connection, "ORDER_PRESET")) return null;
    PreparedStatement stmt;
    // Only preparing the statement holds the connection's lock; executing and reading the rows do
    // not.
    synchronized (connection) {
      stmt = connection.prepareStatement("SELECT SERVICE_TYPE, INSTRUMENT_ID, INSTRUMENT_TYPE, ORDER_TYPE, TIME_IN_FORCE, EXPIRY_DATE, " +
          "TRIGGER_OTH, QUANTITY, QTY_INC, OFFSET, LIMIT_OFFSET, STOP_OFFSET, TRAIL_OFFSET, TRADE_ROUTE, QUANTITIES FROM ORDER_PRESET");
    }
    ResultSet rs = stmt.executeQuery();
    try {
    while (rs.next()) {
      MWInstrument instr = null;
      int instrID = rs.getInt("INSTRUMENT_ID");
      // A NULL INSTRUMENT_ID leaves the preset with a null instrument, described only by its
      // instrument type.
      if (!rs.wasNull()) instr = MWInstrument.get(instrID);

      // valueOf throws on an unknown or NULL name; the exception ends the loop, and the finally
      // block still closes the result set and the statement.
      InstrumentType instrType = InstrumentType.valueOf(rs.getString("INSTRUMENT_TYPE"));
      OrderPreset preset = new OrderPreset(instr, instrType);
      preset.setOrderType(OrderType.valueOf(rs.getString("ORDER_TYPE")));

      String str = rs.getString("TIME_IN_FORCE");
      if (!Util.isEmpty(str)) preset.setTif(TIF.valueOf(str));

      str = rs.getString("EXPIRY_DATE");
      if (!Util.isEmpty(str)) preset.setOrderExpiry(OrderExpiry.valueOf(str));

      preset.setTriggerOTH(Util.toBoolean(rs.getString("TRIGGER_OTH")));
      preset.setQuantity(rs.getInt("QUANTITY"));
      preset.setQuantityInc(rs.getInt("QTY_INC"));
      preset.setStopOffset(rs.getInt("STOP_OFFSET"));
      preset.setTrailOffset(rs.getInt("TRAIL_OFFSET"));
      str = rs.getString("TRADE_ROUTE");
      if (!Util.isEmpty(str)) preset.setTradeRoute(str);

      int limitOffset = rs.getInt("LIMIT_OFFSET");
      // A NULL LIMIT_OFFSET defaults to 100 for CASH and to 10 for every other type.
      if (rs.wasNull()) {
        if (instrType == InstrumentType.CASH)
          limitOffset = 100;
        else
          limitOffset = 10;
      }
      preset.setLimitOffset(limitOffset);

      int offset = rs.getInt("OFFSET");
      // A NULL OFFSET copies the limit offset, so a CASH row with both columns NULL gets 100 for
      // each.
      if (rs.wasNull()) offset = limitOffset;
      preset.setOffset(offset);

      str = rs.getString("SERVICE_TYPE");
      // An unreadable SERVICE_TYPE is ignored and the preset keeps its default service type.
      if (!Util.isEmpty(str)) try {
        preset.setServiceType(Enums.ServiceType.read(str));
      } catch (Exception ignore) {
      }

      str = rs.getString("QUANTITIES");
      if (!Util.isEmpty(str)) {
        List<Float> qtys = new ArrayList<>();
        // Comma-separated values such as "1,5,10" become [1.0, 5.0, 10.0]; the list replaces the
        // preset's quantities only if it ends up non-empty.
        for (String qty : Util.tokenize(str, ',')) {
          qtys.add(Util.toFloat(qty));
        }
        if (!Util.isEmpty(qtys)) preset.setQuantities(qtys);
      }

      ListenerRegistry.register(preset);
    }
    } finally {
      rs.close();
      stmt.close();
    }
    return null;
  }

}
