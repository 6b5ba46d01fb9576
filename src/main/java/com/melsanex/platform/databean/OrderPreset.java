/*
 * A plain mutable bean of order defaults: the instrument and instrument type are fixed when it is
 * built, and every other field is read and written through its getter and setter with no checks or
 * side effects.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.common.Enums.TIF;

import java.util.List;

/** The order defaults for an instrument, or for every instrument of a type when it has none. */
public class OrderPreset
{
  /**
   * Both keys are final; the two-argument constructor takes them as given, while the one-argument
   * constructor reads the type from the instrument, so there the two always agree.
   */
  private final MWInstrument instrument;
  private final InstrumentType instrumentType;
  /**
   * Until set, these fields keep Java's defaults: null for the enums, strings and list, 0 for the
   * numbers, false for triggerOTH.
   */
  private OrderType orderType;
  private TIF tif;
  private OrderExpiry orderExpiry;
  private boolean triggerOTH;
  private float quantity, quantityInc;
  private int stopOffset, trailOffset, limitOffset, offset;
  private String tradeRoute;
  private ServiceType serviceType;
  private List<Float> quantities;

  /**
   * No check ties instrumentType to instrument.getType() here; a caller can pass any pair, and the
   * fields keep what it passed.
   */
  public OrderPreset(MWInstrument instrument, InstrumentType instrumentType)
  {
    this.instrument = instrument;
    this.instrumentType = instrumentType;
  }

  /** The defaults of one instrument. */
  public OrderPreset(MWInstrument instrument) { this(instrument, instrument.getType()); }

  public MWInstrument getInstrument() { return instrument; }
  public InstrumentType getInstrumentType() { return instrumentType; }
  public OrderType getOrderType() { return orderType; }
  public void setOrderType(OrderType orderType) { this.orderType = orderType; }
  public TIF getTif() { return tif; }
  public void setTif(TIF tif) { this.tif = tif; }
  public OrderExpiry getOrderExpiry() { return orderExpiry; }
  public void setOrderExpiry(OrderExpiry orderExpiry) { this.orderExpiry = orderExpiry; }
  public boolean isTriggerOTH() { return triggerOTH; }
  public void setTriggerOTH(boolean triggerOTH) { this.triggerOTH = triggerOTH; }
  public float getQuantity() { return quantity; }
  public void setQuantity(float quantity) { this.quantity = quantity; }
  public float getQuantityInc() { return quantityInc; }
  public void setQuantityInc(float quantityInc) { this.quantityInc = quantityInc; }
  public int getStopOffset() { return stopOffset; }
  public void setStopOffset(int stopOffset) { this.stopOffset = stopOffset; }
  public int getTrailOffset() { return trailOffset; }
  public void setTrailOffset(int trailOffset) { this.trailOffset = trailOffset; }
  public int getLimitOffset() { return limitOffset; }
  public void setLimitOffset(int limitOffset) { this.limitOffset = limitOffset; }
  public int getOffset() { return offset; }
  public void setOffset(int offset) { this.offset = offset; }
  public String getTradeRoute() { return tradeRoute; }
  public void setTradeRoute(String tradeRoute) { this.tradeRoute = tradeRoute; }
  public ServiceType getServiceType() { return serviceType; }
  public void setServiceType(ServiceType serviceType) { this.serviceType = serviceType; }
  /**
   * The list is stored and returned as the same reference, with no copy made, so changes a caller
   * makes to it after setQuantities or getQuantities show up in this preset.
   */
  public List<Float> getQuantities() { return quantities; }
  public void setQuantities(List<Float> quantities) { this.quantities = quantities; }
}
