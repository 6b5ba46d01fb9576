package app.trading;

import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.ExitAttach;
import com.melsanex.platform.common.Enums.OrderExpiry;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ExitStrategy;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Ticker;

import chart.Chart;

import controls.ColumnMenuItemSource;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;

/**
 * A trading panel (order book, DOM, chart trade panel) as its controls see it: the instrument,
 * account, quantity, TIF and exit strategy orders are placed with, and the position it shows.
 * The order book and the DOM name some members differently; each name below that has a twin
 * answers through the twin the panel implements.
 */
public interface TradeContext extends ColumnMenuItemSource, ConfigSource
{
  Ticker getTicker();
  Account getAccount();
  ObjectProperty accountProperty();
  ObjectProperty tickerProperty();
  float getQuantity();
  FloatProperty quantityProperty();
  TIF getTif();
  ObjectProperty tifProperty();
  ExitStrategy getExitStrategy();
  ObjectProperty exitStrategyProperty();
  ExitAttach getExitAttach();
  OrderExpiry getOrderExpiry();
  ObjectProperty orderProperty();
  FloatProperty avgPriceProperty();
  DoubleProperty plProperty();
  FloatProperty priceMovementProperty();
  void updateButtonStates();
  void destroy();

  default Chart getParentWindow() { return getChart(); }
  default Chart getChart() { return getParentWindow(); }

  /** Registers a node whose enabled state follows the trading state. */
  default void addManagedNode(Node node) { addDisableNode(node); }
  default void addDisableNode(Node node) { addManagedNode(node); }

  /** True while exit strategies are attached to new orders. */
  default BooleanProperty autoExitProperty() { return exitsEnabledProperty(); }
  default BooleanProperty exitsEnabledProperty() { return autoExitProperty(); }

  /** The signed position of the account in the traded instrument. */
  default FloatProperty positionProperty() { return positionSizeProperty(); }
  default FloatProperty positionSizeProperty() { return positionProperty(); }

  default BooleanProperty canTradeProperty() { return scaleEnabledProperty(); }
  default BooleanProperty scaleEnabledProperty() { return canTradeProperty(); }

  /** The instrument orders go to: the shown one, or a cross or next contract. */
  default ObjectProperty selectedInstrumentProperty() { return contractProperty(); }
  default ObjectProperty contractProperty() { return selectedInstrumentProperty(); }

  default MWInstrument getSelectedInstrument() { return (MWInstrument)selectedInstrumentProperty().get(); }
  default MWInstrument getTradingInstrument() { return getSelectedInstrument(); }
  default MWInstrument getContract() { return getSelectedInstrument(); }

  /** The ticker of the instrument orders go to. */
  default Ticker getEffectiveTicker() { return getActiveTicker(); }
  default Ticker getActiveTicker() { return getEffectiveTicker(); }

  default boolean isAutoSubmit() { return true; }
  default boolean isSimulated() { return false; }

  /** The instrument, account or exit strategy orders go with changed: the controls follow. */
  default void fireTradeContextChanged() { com.melsanex.common.ui.UIUtil.runOnFxThread(this::updateButtonStates); }
  default void refreshDataState() { fireTradeContextChanged(); }

  /** Shows that an order action is under way. */
  default void setWaiting(boolean wait) { }

  /** Takes a closed panel out of the registry of open trading panels. */
  default void disposePanel(Node panel) { com.melsanex.platform.common.DomRegistry.unregister(panel); }
  default void detach(Node panel) { disposePanel(panel); }
}
