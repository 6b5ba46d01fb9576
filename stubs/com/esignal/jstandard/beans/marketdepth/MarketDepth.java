package com.esignal.jstandard.beans.marketdepth;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class MarketDepth
{
  public enum OPERATION { ADD, UPDATE, DELETE }

  /** One side of a level: its price and size. */
  public static class Side
  {
    private final Double value;
    private final Integer size;

    Side(double value, int size)
    {
      this.value = value;
      this.size = size;
    }

    public Double getValue() { return value; }
    public Integer getSize() { return size; }
  }

  public static class Ask extends Side
  {
    public Ask(double value, int size) { super(value, size); }
  }

  public static class Bid extends Side
  {
    public Bid(double value, int size) { super(value, size); }
  }

  private final Bid bid;
  private final Ask ask;
  private final OPERATION operation;

  /** A level change of the bid or the ask side (the other null). */
  public MarketDepth(Bid bid, Ask ask, OPERATION operation)
  {
    this.bid = bid;
    this.ask = ask;
    this.operation = operation;
  }

  public Bid getBid() { return bid; }
  public Ask getAsk() { return ask; }
  public OPERATION getOperation() { return operation; }
}
