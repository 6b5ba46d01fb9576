package com.t4login.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the T4 SDK's chart data batch: the trades of one market, with the market's price
 * scale (decimals, increment in units, value of an increment). Body: market id (UTF), decimals,
 * increment, increment value, count, then per trade: time (.NET ticks), price units, volume,
 * aggressor (1 = at the offer), due to a spread (1 = yes).
 */
public class MsgChartDataBatch extends Message
{
  public static final int TYPE = 0x43440001;

  public record Record(long timeTicks, long priceUnits, int volume, boolean atOffer, boolean dueToSpread) { }

  public String MarketID;
  public int Decimals, Increment;
  public double IncrementValue;
  public final List<Record> Records = new ArrayList<>();

  static MsgChartDataBatch read(DataInputStream in) throws IOException
  {
    MsgChartDataBatch b = new MsgChartDataBatch();
    b.MarketID = in.readUTF();
    b.Decimals = in.readInt();
    b.Increment = in.readInt();
    b.IncrementValue = in.readDouble();
    for (int i = in.readInt(); i > 0; i--)
      b.Records.add(new Record(in.readLong(), in.readLong(), in.readInt(), in.readByte() == 1, in.readByte() == 1));
    return b;
  }

  public void write(DataOutputStream out) throws IOException
  {
    out.writeInt(TYPE);
    out.writeUTF(MarketID);
    out.writeInt(Decimals);
    out.writeInt(Increment);
    out.writeDouble(IncrementValue);
    out.writeInt(Records.size());
    for (Record r : Records)
    {
      out.writeLong(r.timeTicks());
      out.writeLong(r.priceUnits());
      out.writeInt(r.volume());
      out.writeByte(r.atOffer() ? 1 : 0);
      out.writeByte(r.dueToSpread() ? 1 : 0);
    }
    out.flush();
  }
}
