package com.t4login.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for the T4 SDK's binary messages: a message is its type (an int) and its body, in
 * the stand-in's own format (big-endian, as DataOutputStream writes). Only the chart data batch
 * (type MsgChartDataBatch.TYPE) is read.
 */
public abstract class Message
{
  public static Message getMessage(InputStream in) throws IOException
  {
    DataInputStream d = new DataInputStream(in);
    int type = d.readInt();
    if (type == MsgChartDataBatch.TYPE) return MsgChartDataBatch.read(d);
    throw new IOException("Unknown message type " + type);
  }
}
