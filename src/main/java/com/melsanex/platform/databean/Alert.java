/*
 * Watches a ticker or a chart graph for value changes and fires an alert when its conditions all
 * hold. Property change events reach propertyChange. There the first condition is evaluated
 * against a short newest-first history of earlier input values, and any further conditions are
 * then checked together with it. fireAlert disables single-shot alerts and hands doNotification to
 * Scheduler. doNotification drops duplicates against AlertDirectory history under a class-wide
 * lock, records the activation, may place an order or close a position, and then shows a popup,
 * plays a sound or sends email. State is loaded by read (XML) or fromJSON and written by getNVPs;
 * listeners are attached by listen, setGraph and setConditions.
 */
package com.melsanex.platform.databean;

import base.DataBean;

import com.melsanex.common.MWException;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Task;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.ElementList;
import com.melsanex.common.util.JsonUtil;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.ConfigSource;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.SoundManager;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.console.Console;
import com.melsanex.platform.ui.draw.DrawingPanel;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.DrawComponent;
import com.melsanex.platform.ui.draw.component.graph.VerticalAxis;

import popup.AlertPopup;
import controls.ColumnMenuItemSource;
import frame.ConsoleFrame;
import input.DataInput;
import bars.Bar2;
import mail.Mailer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A serializable Alert object.
 */
public class Alert extends DataBean implements ConfigSource, PropertyChangeListener
{
  public Alert() {}
  /**
   * Field initializers, including the defaults taken from GlobalSettings, run before fromJSON, so
   * any key missing from the JSON keeps those defaults unless fromJSON assigns its own fallback.
   */
  public Alert(JSONObject json) { fromJSON(json); }

  /**
   * The global flag is set before read so the loaded alert is already marked chart-independent or
   * not; read itself does not consult it.
   */
  Alert(boolean global, Element root) { setGlobal(global); read(root); }
  public Alert(boolean global) { setGlobal(global); }
  /**
   * The text decides the format: JsonUtil.isJson sends it to the JSON reader, and anything else is
   * parsed as an XML element and read as a legacy alert.
   */
  public Alert(boolean global, String jsonOrXml)
  {
    setGlobal(global);
    if (JsonUtil.isJson(jsonOrXml))
      readJson(jsonOrXml);
    else
      read(XmlUtil.parseElement(jsonOrXml));
  }

  /**
   * The graph is held through a WeakReference, so an alert does not keep a chart reachable by
   * itself. The replay flag is copied from the ticker once, here, and no listeners are attached
   * until listen or setGraph is called.
   */
  public Alert(Graph g, Ticker ticker)
  {
    graph = new WeakReference(g);
    this.ticker = ticker;
    replay = ticker.isReplay();
    setGlobal(false);
    triggerMultiple = GlobalSettings.getAlertSettings().is("triggerMultiple");
  }

  /**
   * Compares identifying fields instead of overriding equals: the ticker is compared by reference,
   * expiry and the flags by value, the rest through Util.compare. Name, order and notification
   * settings take no part in it.
   */
  public boolean is(Alert o)
  {
    if (o == null) return false;
    if (o == this) return true;
    if (expires != o.expires) return false;
    if (replay != o.replay) return false;
    if (global != o.global) return false;
    if (ticker != o.ticker) return false;
    if (signal != o.signal) return false;
    if (!Util.compare(componentId, o.componentId)) return false;
    if (!Util.compare(barSize, o.barSize)) return false;
    if (!Util.compare(conditions, o.conditions)) return false;
    if (!Util.compare(signalName, o.signalName)) return false;
    return true;
  }

  /**
   * The destroyed check makes a second call a no-op. Graph listeners are removed before the graph
   * reference is cleared, because removeGraphListeners looks the graph up again through getGraph.
   */
  @Override public void destroy()
  {
    if (destroyed) return;
    super.destroy();
    if (ticker != null)
      ticker.removePropertyChangeListener(this);
    removeGraphListeners();
    graph = null;
  }

  /**
   * Clears evaluation state only (history, last values, per-bar triggers and targets); enabled and
   * orderSubmitted keep their values. setConditions calls this so new conditions never compare
   * against values collected for old ones.
   */
  public void reset()
  {
    prevValues.clear();
    lastValue = 0;
    formattedLastValue = null;
    formattedLastTriggeredValue = null;
    lastTriggeredValue = 0;
    triggerHistory.clear();
    prevTarget = null;
    targetValues.clear();
  }

  /**
   * Gates run in a fixed order: a destroyed alert ignores events, an expired one removes itself
   * from AlertDirectory, and a disabled alert, one outside its sessions or one with no conditions
   * stops here. Only the first condition reacts to events; the others are checked only once it has
   * passed.
   */
  @Override public void propertyChange(PropertyChangeEvent evt)
  {
    if (destroyed) return;
    // Expiry is noticed on the next incoming event, not on a timer, so an expired alert stays
    // listed until its ticker or graph reports a change.
    if (isExpired())
    {
      AlertDirectory.remove(this);
      return;
    }
    // enabled turns false after a single-shot trigger, which is how later events are ignored until
    // the alert is removed.
    if (!enabled || !isValidTime() || conditions.isEmpty()) return;
    String prop = evt.getPropertyName();
    AlertCondition ac = (AlertCondition)conditions.get(0);

    Graph graph = getGraph();
    Ticker ticker = getTicker();
    if (ticker == null) return;
    MWInstrument mwi = ticker.getInstrument();

    // The ticker path is taken for global alerts, for replay alerts whose input is a ticker
    // property, and whenever the target is a ticker property; every other case evaluates against
    // chart inputs.
    if (isGlobal() || (isReplay() && ac.getInputAI() != null) || ac.getTargetInputAI() != null) // ticker based
    {
      // The event's property name is mapped to an AlertInput; events for properties that are
      // neither the input nor the target of the first condition are dropped.
      AlertInput input = AlertInput.fromTickerProperty(prop);
      if (ac.getTargetInputAI() != null)
      {
        if (input != ac.getInputAI() && input != ac.getTargetInputAI()) return;
      }
      else if (input != ac.getInputAI())
        return;
      Double ival = null;
      Double tval = null;

      // Whichever side the event carries is read from its new value and the other side is computed
      // fresh. Example: input LAST against a fixed target 100; an event LAST=101 gives ival 101
      // and tval from computeTargetValue.
      tval = (input == ac.getTargetInputAI()) ? Double.valueOf(Util.toDouble(evt.getNewValue())) : ac.computeTargetValue(this);
      ival = (input == ac.getInputAI()) ? Double.valueOf(Util.toDouble(evt.getNewValue())) : ac.computeInputValue(this);

      // Both values must pass the instrument's isValueValid unless the side is DAY_VOLUME or has
      // no AlertInput; a failure drops the event before any state changes.
      if (tval == null || (ac.getTargetInputAI() != null && ac.getTargetInputAI() != AlertInput.DAY_VOLUME && !mwi.isValueValid(tval))) return;
      if (ival == null || (ac.getInputAI() != null && ac.getInputAI() != AlertInput.DAY_VOLUME && !mwi.isValueValid(ival))) return;

      // With an empty history the event's old input value seeds it, rounded by the instrument, so
      // a crossing can be seen on the very first event. Old values of 0.0 or -1.0 are skipped.
      if (!hasPrevValues())
      {
        if (evt.getOldValue() != null && input == ac.getInputAI())
        {
          double pval = Util.toDouble(evt.getOldValue());
          pval = mwi.round(pval);
          if (pval != 0.0 && pval != -1.0)
            addPrevValue(pval);
        }
      }
      // eval gets the current input, earlier values newest first, and the target twice; only the
      // chart path passes a separate stored target as the last argument.
      boolean alert = ac.eval(ival, getPrevValues(), tval, tval);
      // The value is stored after eval so the next event compares against it; a value equal to the
      // newest entry is not stored again.
      addPrevValue(ival); // use the new value
      // The formatted text and the lastValue property change only when the value changes, so
      // unchanged ticks fire no property event.
      if (ival != lastValue)
      {
        formattedLastValue = format(ival, ac.getInputAI(), ac.getInput(), ticker, graph);
        setLastValue(ival);
      }
      if (!alert) return;
      // History is cleared on a hit, so a later trigger needs a new crossing built from fresh
      // values.
      clearPrevValues();
      // The remaining conditions are ANDed: any that evaluates false stops the alert, and the
      // history stays cleared.
      for (Object co : conditions)
      {
        AlertCondition condition = (AlertCondition)co;
        if (condition == ac) continue;
        if (!condition.eval(this)) return;
      }
      fireAlert();
    }
    else // chart based
    {
      // The chart path needs a live graph; getGraph returns null once the chart is destroyed or
      // collected.
      if (graph == null) return;
      // Drop the alert when its component no longer offers the target option
      DrawComponent comp = getComponent();
      if (comp != null)
      {
        if (Util.isEmpty(graph.getBars())) return;
        if (!comp.containsOption(ac.getTargetOption()))
        {
          AlertDirectory.remove(this);
          return;
        }
      }
      // The event counts as a target update only when the condition uses a target input and the
      // property name matches it.
      boolean isTarget = ac.isUseTargetInput() && Util.compare(prop, ac.getTargetInput());
      if (!isTarget && !Util.compare(prop, ac.getInput())) return; // make sure the property matches one of the inputs used in this alert
      // if the update is for the target input, then we need to lookup to get the indicator value
      Double tval = null;
      if (isTarget)
        tval = Util.toDouble(evt.getNewValue());
      else
        tval = ac.computeTargetValue(this);
      if (tval == null || (ac.getTargetInputAI() != null && ac.getTargetInputAI() != AlertInput.DAY_VOLUME && !mwi.isValueValid(tval))) return;

      Double ival = null;
      if (isTarget)
        ival = ac.computeInputValue(this);
      else
        ival = Util.toDouble(evt.getNewValue());
      if (ival == null || (ac.getInputAI() != null && ac.getInputAI() != AlertInput.DAY_VOLUME && !mwi.isValueValid(ival))) return;

      // Without a primary axis nothing can be rounded and the event is dropped; otherwise both
      // sides are rounded with roundValueFine so they compare at the same precision.
      VerticalAxis axis = graph.getPrimaryAxis();
      if (axis == null) return;
      ival = axis.roundValueFine(ival);
      tval = axis.roundValueFine(tval);

      // The target is remembered per bar key. A changed target rebuilds the name, because
      // updateName prints the computed target for conditions without a target input.
      targetValues.put(graph.getBarKey(), tval);
      if (prevTarget == null || tval.doubleValue() != prevTarget.doubleValue())
        updateName();
      prevTarget = tval;
      // When both inputs live on this graph, the input value is re-read at the target input's
      // index so both sides come from the same bar; ii stays -1 otherwise.
      int ii = -1;
      if (graph.hasInput(ac.getTargetInput()) && graph.hasInput(ac.getInput()))
      {
        ii = graph.indexOfInput(ac.getTargetInput());
        if (ii < graph.getBarCount())
        {
          Object ittval = graph.getInputValue(ac.getInput(), ii);
          if (ittval != null)
            ival = Util.toDouble(ittval);
        }
      }
      if (ival != lastValue)
      {
        formattedLastValue = format(ival, ac.getInputAI(), ac.getInput(), ticker, graph);
        setLastValue(ival);
      }
      try
      {
        // An empty history is seeded from the bar before ii, or from the latest input value when
        // ii is 0 or less. With no such value the method returns, but the finally block still
        // records ival.
        if (!hasPrevValues())
        {
          Object iv = null;
          if (ii > 0)
            iv = graph.getInputValue(ac.getInput(), ii - 1);
          else
            iv = graph.getLatestValue(ac.getInput());
          if (iv == null) return; // no data yet
          addPrevValue(Util.toDouble(iv));
        }
        // triggerHistory limits the alert to one trigger per visible bar key, even if
        // triggerMultiple is set.
        if (triggerHistory.contains(graph.getBarKey())) return; // don't trigger twice on the same visible bar

        // use the target value stored for the latest bar when there is one
        double sval = tval;
        // The target stored for the latest bar key, when it is a valid number, is the value passed
        // as the final eval argument. Example: stored 50.2 for the latest bar and current tval
        // 50.4 gives sval 50.2.
        Double otval = (Double)targetValues.get(graph.getLatestKey());
        if (otval != null && Util.isValidNumber(otval))
          sval = otval.doubleValue();
        sval = axis.roundValueFine(sval);

        boolean alert = ac.eval(ival, getPrevValues(), tval, sval);
        if (!alert) return;
        // Clearing here and adding ival in finally leaves the history holding just this value
        // after a trigger.
        clearPrevValues();
        for (Object co : conditions)
        {
          AlertCondition condition = (AlertCondition)co;
          if (condition == ac) continue;
          if (!condition.eval(this)) return;
        }
        // The bar key is recorded before firing so a later event on the same bar is blocked at the
        // triggerHistory check.
        triggerHistory.add(graph.getBarKey());
        setBarSize(graph.getSeriesInfo().getBarSize());
        // lastLocation becomes the start time of the bar at the condition's index, only when that
        // index is between 1 and barCount - 1; otherwise getLastLocation falls back to
        // lastActivated.
        int ik = ac.getIndex(getGraph(), ac.getInput());
        if (ik < graph.getBarCount() && ik > 0)
          setLastLocation(((Bar2)graph.getBars().get(ik)).getStartTime());
        fireAlert();
      }
      finally
      {
        // finally runs on every early return, on no trigger and after firing, so each processed
        // event adds its adjusted input value to the history.
        addPrevValue(ival); // use latest adjusted graph value
      }
    }
  }

  private void fireAlert()
  {
    // Disabling on the calling thread, before the scheduled task runs, makes propertyChange ignore
    // further events at once.
    if (!isTriggerMultiple()) // If multiple not set then disable immediately
      enabled = false;
    // Triggered values are copied now; doNotification reads formattedLastTriggeredValue later,
    // after further events may have changed formattedLastValue.
    lastTriggeredValue = lastValue;
    formattedLastTriggeredValue = formattedLastValue;

    // The time is taken before scheduling, so in replay it is the chart clock at the trigger, not
    // when the task runs.
    final long time = getCurrentTime();
    Scheduler.execute((Task) () ->
    {
      doNotification(time);
      // A single-shot alert leaves AlertDirectory only after its notification work finishes.
      if (!isTriggerMultiple())
        AlertDirectory.remove(this);
    });
  }

  public void updateLastValue()
  {
    if (destroyed) return;
    if (Util.isEmpty(conditions)) return;
    AlertCondition ac = (AlertCondition)conditions.get(0);
    // Reads the first condition's current input value so the displayed last value is filled in
    // before any event arrives; listen calls this right after attaching listeners.
    Double ival = ac.computeInputValue(this);
    if (ival != null && ival != lastValue)
    {
      formattedLastValue = format(ival, ac.getInputAI(), ac.getInput(), getTicker(), getGraph());
      setLastValue(ival);
    }
  }

  private String format(Double val, AlertInput ai, String input, Ticker ticker, Graph graph)
  {
    // A null value formats as an empty string; both lastValue and the name builder depend on this.
    if (val == null) return "";
    // Without a ticker or an AlertInput the value is formatted by the vertical axis showing the
    // input: first this graph, then any other graph of the same panel.
    if (ticker == null || ai == null)
    {
      if (graph == null) return "" + val;
      VerticalAxis axis = null;
      DataInput in = graph.findInput(input);
      if (in == null) // search the other graphs of the panel for the input
      {
        for (Graph g : (List<Graph>)graph.getPanel().getGraphs())
        {
          if (g == graph) continue;
          in = g.findInput(input);
          if (in != null)
          {
            axis = g.getAxis(in);
            break;
          }
        }
      }
      else
        axis = graph.getAxis(in);
      // With no axis found the raw Double text is used, e.g. 12.5 gives "12.5".
      if (axis == null) return "" + val;
      else return axis.formatValue(val);
    }
    // Day volume goes through the volume formatter as a long, so 1234567.8 is formatted as
    // 1234567; every other input uses the ticker's price formatting.
    if (ai == AlertInput.DAY_VOLUME)
      return ThemeManager.formatVolume(val.longValue(), ticker.getInstrument());
    return ticker.format(val);
  }


  public void doNotification(long fireTime)
  {
    String orderMsg = null;
    // The value is read once at the start so the subject and body show the same text even if
    // another trigger changes the field meanwhile.
    final String val = formattedLastTriggeredValue;
    Graph graph = getGraph();
    // The lock is class-wide so two alerts firing at once cannot both pass the duplicate scan
    // before either is recorded by AlertDirectory.activated.
    synchronized (Alert.class) // duplicate check and activation happen together
    {
      for (AlertHistory history : (List<AlertHistory>)AlertDirectory.getHistory())
      {
        // The scan stops at the first history entry activated more than 5000 ms before fireTime,
        // the widest window isEquivalent accepts.
        if (fireTime - history.getActivated() > 5000) break;
        // Replay alerts skip duplicate detection entirely.
        if (isEquivalent(history, fireTime) && !isReplay()) // duplicates are not checked in replay
        {
          // lastDupWarning is static, so the 30-second throttle on this warning covers all alerts
          // together, not each alert on its own.
          if (System.currentTimeMillis() - lastDupWarning > 30000) // throttle this warning
          {
            Util.log.warning("Alert::doNotification() ignoring duplicate alert: " + toString() + " value: " + getLastTriggeredValue() + " : " + history.getLastValue());
            lastDupWarning = System.currentTimeMillis();
          }
          return;
        }
      }
      setLastActivated(fireTime);
      // The report passed to AlertDirectory names the order, or is blank once the order has
      // already gone out.
      String report = getOrderName();
      if (orderSubmitted) report = "";
      AlertDirectory.activated(this, report);
    }

    // The source for order placement and error display is the chart panel, or the default console
    // for an alert with no graph.
    Object cms = (graph == null) ? Console.getDefault() : graph.getPanel();

    // Trading steps run only when trading is enabled and nothing has been submitted yet.
    // orderSubmitted is set before the attempt, so a failed submission is not retried on a later
    // trigger.
    if (AccountState.isTradingEnabled() && !orderSubmitted)
    {
      MWOrder order = getOrder();
      // A separate close instrument overrides the alert's own one, and is then mapped to the
      // account's instrument before the position lookup.
      MWInstrument instr = (closeInstr != null) ? closeInstr : getInstrument();
      if (closePosition && !Util.isEmpty(closeAcctId) && instr != null)
      {
        Account acct = AccountService.getAccount(closeAcctId);
        if (acct == null) Util.log.warning("Alert::doNotification() closePosition: account not found: " + closeAcctId);
        else
        {
          instr = instr.getAcctInstrument(acct);
          float position = Positions.getPosition(instr, acct);
          // A flat position is only logged; closePosition is called with a nonzero position only.
          if (position != 0)
          {
            orderSubmitted = true;
            try
            {
              AccountService.closePosition(acct, instr, true, false, null);
            }
            catch (MWException e)
            {
              orderMsg = e.getMessage();
            }
          }
          else
            Util.log.warning("Alert::doNotification() closePosition: no position found for: " + instr.getKey() + " acct: " + closeAcctId);
        }
      }
      else if (order != null && order.isNew() && !closePosition)
      {
        // A new order is sent only when the alert is not set to close a position.
        // OrderDirectory.createOrder comes before placement, and orders with an attached limit or
        // stop-trail order use the longer placeOrder overload.
        orderSubmitted = true;
        try
        {
          MWOrder limitOrder = order.getLimitOrder();
          MWOrder stopTrailOrder = order.getStopTrailOrder();
          OrderDirectory.createOrder(order);
          if (limitOrder == null && stopTrailOrder == null)
          {
            Util.log.warning("Alert::doNotification() submitting order: " + order + " acct: " + closeAcctId);
            AccountService.placeOrder(order, (ColumnMenuItemSource)cms);
          }
          else
          {
            Util.log.warning("Alert::doNotification() submitting order with attached stop/limit: " + order + " acct: " + closeAcctId);
            AccountService.placeOrder(order, null, null, stopTrailOrder, limitOrder, false, null, null, (ColumnMenuItemSource)cms);
          }
        }
        catch (MWException e)
        {
          orderMsg = e.getMessage();
          Util.log.warning("Alert::doNotification() error placing order: " + orderMsg);
          e.printStackTrace();
        }
      }
    }
    // The popup also needs alert windows not to be disabled in the global alert settings.
    if (isShowAlert() && !GlobalSettings.getAlertSettings().isDisableWindow())
      AlertPopup.show();

    if (!Util.isEmpty(orderMsg))
    {
      // Order errors go to the popup's console when alerts are shown, else to the source's
      // console, then the active frame, then the default console.
      ConsoleFrame con = (isShowAlert() ? AlertPopup.getConsole() : ((ColumnMenuItemSource)cms).getConsole());
      if (con == null) con = (ConsoleFrame)UIUtil.getActiveFrame();
      if (con == null) con = Console.getDefault();
      if (con != null) con.showError("TITLE_ERROR_PLACE_ALERT_ORDER", orderMsg);
    }

    if (isPlaySound())
    {
      // The preset choice overrides any configured sound file.
      if (isUsePresetSound())
        SoundManager.getInstance().playDefault();
      else
        SoundManager.getInstance().play(getSoundFile());
    }

    if (isSendEmail())
    {
      // Subject: localized prefix, optional label, symbol, name, signal name, and the triggered
      // value in parentheses when there is one.
      String subject = Messages.get("EMAIL_ALERT_SUBJECT");
      if (!Util.isEmpty(getLabel()))
        subject += " " + getLabel();
      subject += " " + getSymbolDisplay() + " " + Util.toString(getName()) + " " + Util.toString(getSignalName());
      if (!Util.isEmpty(val))
        subject += " (" + Messages.get("LBL_VALUE") + ": " + val + ")";

      String body;
      // A null bar size prints as the localized "all" label rather than N/A.
      String barSize = Messages.get("LBL_ALL");
      if (this.barSize != null)
        barSize = this.barSize.toString();
      String time = Util.formatMMMDDHHSS(fireTime);

      String companyName = "";

      // Signal alerts list name, signal and message in the body; plain alerts list their name as
      // the condition.
      if (!Util.isEmpty(getSignalName()))
      {
        body = Messages.get("EMAIL_SIGNAL_BODY") + "\r\n";
        if (!Util.isEmpty(getLabel()))
          body += Messages.get("LBL_LABEL") + ": " + getLabel() + "\r\n";
        body += Messages.get("LBL_TIME") + ": " + time + "\r\n";
        body += Messages.get("LBL_SYMBOL") + ": " + getSymbolDisplay();
        // The instrument description falls back to its title and is dropped when it equals the
        // displayed symbol, so the symbol line does not repeat itself.
        String instrDesc = "";
        if (getInstrument() != null)
        {
          instrDesc = getInstrument().getDescription();
          if (Util.isEmpty(instrDesc)) instrDesc = getInstrument().getTitle();
          if (Util.compare(instrDesc, getSymbolDisplay())) instrDesc = "";
        }
        if (!Util.isEmpty(instrDesc))
          body += " - " + instrDesc;
        body += "\r\n";
        body += Messages.get("LBL_BAR_SIZE") + ": " + barSize + "\r\n";
        body += Messages.get("LBL_NAME") + ": " + getName() + "\r\n";
        body += Messages.get("LBL_SIGNAL") + ": " + getSignalName() + "\r\n";
        body += Messages.get("LBL_MESSAGE") + ": " + getMessage() + "\r\n";
        if (!Util.isEmpty(val))
          body += Messages.get("LBL_VALUE") + ": " + val + "\r\n";
      }
      else
      {
        body = Messages.get("EMAIL_ALERT_BODY") + "\r\n";
        if (!Util.isEmpty(getLabel()))
          body += Messages.get("LBL_LABEL") + ": " + getLabel() + "\r\n";
        body += Messages.get("LBL_TIME") + ": " + time + "\r\n";
        body += Messages.get("LBL_SYMBOL") + ": " + getSymbolDisplay();
        String instrDesc = "";
        if (getInstrument() != null)
        {
          instrDesc = getInstrument().getDescription();
          if (Util.isEmpty(instrDesc)) instrDesc = getInstrument().getTitle();
          if (Util.compare(instrDesc, getSymbolDisplay())) instrDesc = "";
        }
        if (!Util.isEmpty(instrDesc))
          body += " - " + instrDesc;

        body += "\r\n";
        body += Messages.get("LBL_BAR_SIZE") + ": " + barSize + "\r\n";
        body += Messages.get("LBL_CONDITION") + ": " + getName() + "\r\n";
        if (!Util.isEmpty(val))
          body += Messages.get("LBL_VALUE") + ": " + val + "\r\n";
      }
      if (!Util.isEmpty(getComments()))
        body += "\r\n" + Messages.get("EMAIL_ALERT_COMMENTS", getComments());
      // The alert's own address wins; the global SMTP recipient is the fallback, and with neither
      // the email is skipped with a warning.
      String toEmail = getEmailAddress();
      if (Util.isEmpty(toEmail)) toEmail = GlobalSettings.getSmtpTo();
      if (Util.isEmpty(toEmail))
      {
        Util.log.warning("Alert::doNotification() toEmail is empty");
      }
      else
      {
        try
        {
          if (graph != null && graph.getPanel() != null && isAttachImage())
          {
            BufferedImage bi = null;
            try
            {
              // A failed snapshot is printed and the email is still sent with a null image.
              bi = graph.getPanel().snapshot();
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            Mailer.send(toEmail, subject, body, bi);
          }
          else
            Mailer.send(toEmail, subject, body);
        }
        catch (Exception e)
        {
          // Send failures are shown on the source's console when it has one; the exception is also
          // printed.
          ConsoleFrame con = ((ColumnMenuItemSource)cms).getConsole();
          if (con != null) con.showError("TITLE_ERROR_SEND_EMAIL", e.getMessage());
          e.printStackTrace();
        }
      }
    }
  }

  public boolean isExpired()
  {
    // A non-positive expiry means never; the default -1 never expires, while 1000 expires once the
    // current time passes 1000.
    return (expires <= 0) ? false : expires < getCurrentTime();
  }

  public boolean isValidTime()
  {
    // With session 1 off every time is valid. Otherwise times are millisecond offsets from
    // midnight in getTimeZone, with inclusive bounds, e.g. 32400000 to 57600000 is 09:00 to 16:00.
    if (!session1Enabled) return true;
    long t = getCurrentTime();
    long midnight = Util.getMidnight(t, getTimeZone());
    if (t >= midnight + session1Start && t <= midnight + session1End) return true;
    // Session 2 is consulted only when session 1 is on and the time falls outside it.
    if (!session2Enabled) return false;
    if (t >= midnight + session2Start && t <= midnight + session2End) return true;
    return false;
  }

  public long getCurrentTime()
  {
    // Replay alerts with a live graph run on the chart's clock, so expiry, sessions and duplicate
    // checks follow replayed time.
    if (isReplay() && graph != null && graph.get() != null && !((Graph)graph.get()).isDestroyed())
      return ((Graph)graph.get()).getClock().now();
    return AccountService.currentTime();
  }

  /**
   * Appends without resetting state or moving listeners; setConditions does both.
   */
  public void addCondition(String input, double triggerValue) { conditions.add(new AlertCondition(input, triggerValue)); }
  public List getConditions() { return conditions; }
  public void setConditions(List l)
  {
    // Listeners are removed using the old first condition before the swap and added for the new
    // one afterwards; reversing this would leave the old listeners attached.
    if (Util.compare(l, conditions)) return;
    removeGraphListeners();
    conditions = l;
    reset();
    firePropertyChange("conditions", null, l);
    addGraphListeners();
  }

  public long getExpires() { return expires; }
  public void setExpires(long expires)
  {
    long oldExpires = this.expires;
    this.expires = expires;
    firePropertyChange("expires", oldExpires, expires);
  }

  public int getSession1Start() { return session1Start; }
  public void setSession1Start(int start) { int old = session1Start; session1Start = start; firePropertyChange("session1Start", old, session1Start); }
  public int getSession1End() { return session1End; }
  public void setSession1End(int end) { int old = session1End; session1End = end; firePropertyChange("session1End", old, session1End); }
  public boolean isSession1Enabled() { return session1Enabled; }
  public void setSession1Enabled(boolean val) { boolean old = session1Enabled; session1Enabled = val; firePropertyChange("session1Enabled", old, session1Enabled); }

  public int getSession2Start() { return session2Start; }
  public void setSession2Start(int start) { int old = session2Start; session2Start = start; firePropertyChange("session2Start", old, session2Start); }
  public int getSession2End() { return session2End; }
  public void setSession2End(int end) { int old = session2End; session2End = end; firePropertyChange("session2End", old, session2End); }
  public boolean isSession2Enabled() { return session2Enabled; }
  public void setSession2Enabled(boolean val) { boolean old = session2Enabled; session2Enabled = val; firePropertyChange("session2Enabled", old, session2Enabled); }

  public TimeZone getTimeZone()
  {
    // An explicit zone applies only when one is set and useDefaultTimeZone is false; otherwise the
    // live chart's series zone, or the global chart zone without a graph.
    if (useDefaultTimeZone || timeZone == null)
    {
      Graph graph = getGraph();
      if (graph == null || graph.isDestroyed())
        return GlobalSettings.getChartTimeZone();
      return graph.getSeriesInfo().getTimeZone();
    }
    return timeZone;
  }
  public void setTimeZone(TimeZone timeZone) { TimeZone old = this.timeZone; this.timeZone = timeZone; firePropertyChange("timeZone", old, this.timeZone); }

  public boolean isUseDefaultTimeZone() { return useDefaultTimeZone; }
  public void setUseDefaultTimeZone(boolean val) { boolean old = useDefaultTimeZone; useDefaultTimeZone = val; firePropertyChange("useDefaultTimeZone", old, useDefaultTimeZone); }

  public boolean isOrderSubmitted() { return orderSubmitted; }

  public boolean isTriggerMultiple() { return triggerMultiple; }
  public void setTriggerMultiple(boolean triggerMultiple) { this.triggerMultiple = triggerMultiple; }

  public boolean isShowAlert() { return showAlert; }
  public void setShowAlert(boolean showAlert) { this.showAlert = showAlert; }

  public boolean isPlaySound() { return playSound; }
  public void setPlaySound(boolean playSound) { this.playSound = playSound; }
  public boolean isUsePresetSound() { return usePresetSound; }
  public void setUsePresetSound(boolean usePresetSound) { this.usePresetSound = usePresetSound; }
  public File getSoundFile() { return soundFile; }
  public void setSoundFile(File soundFile) { this.soundFile = soundFile; }

  public boolean isSendEmail() { return sendEmail; }
  public void setSendEmail(boolean sendEmail) { this.sendEmail = sendEmail; }
  public String getEmailAddress() { return emailAddress; }
  public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
  public boolean isAttachImage() { return attachImage; }
  public void setAttachImage(boolean val) { this.attachImage = val; }

  public long getLastActivated() { return lastActivated; }
  public void setLastActivated(long time)
  {
    lastActivated = time;
    // The event always reports 0 as the old value rather than the previous activation time.
    firePropertyChange("lastActivated", 0L, lastActivated);
  }

  /**
   * Charts locate the trigger at the bar start recorded by propertyChange, falling back to the
   * activation time when none was recorded.
   */
  public long getLastLocation() { return (lastLocation == 0) ? lastActivated : lastLocation; }
  public void setLastLocation(long loc) { lastLocation = loc; firePropertyChange("lastLocation", 0L, loc); }

  public String getName() { return name; }
  public void setName(String name) { String old = this.name; this.name = name; firePropertyChange("name", old, this.name); }
  /**
   * Builds "input op target" for each condition joined by AND, e.g. an input AI crossing above a
   * fixed 100.5 reads "<input> > <formatted 100.5>". Input and target labels come from the
   * AlertInput, else the panel's DataInput, else the raw name.
   */
  public void updateName()
  {
    String old = this.name;
    StringBuffer sb = new StringBuffer();
    DrawingPanel panel = (getGraph() == null) ? null : getGraph().getPanel();
    for (int i = 0; i < conditions.size(); i++)
    {
      AlertCondition con = (AlertCondition)conditions.get(i);
      if (con != conditions.get(0))
        sb.append(" AND ");
      // With no AlertInput and no panel the input label is left out, and likewise a target input
      // label.
      if (con.getInputAI() != null)
        sb.append(con.getInputAI());
      else if (panel != null)
      {
        DataInput input = panel.findInput(con.getInput());
        if (input != null)
          sb.append(input);
        else
          sb.append(con.getInput());
      }
      switch (con.getOperator())
      {
        case CROSSES_ABOVE: sb.append(" > "); break;
        case CROSSES_BELOW: sb.append(" < "); break;
        default: sb.append(" ").append(con.getOperator()).append(" "); break;
      }
      if (con.isUseTargetInput())
      {
        if (con.getTargetInputAI() != null)
          sb.append(con.getTargetInputAI());
        else
        {
          if (panel != null)
          {
            DataInput input = panel.findInput(con.getTargetInput());
            if (input != null)
              sb.append(input);
            else
              sb.append(con.getTargetInput());
          }
        }
      }
      else
        sb.append(format(con.computeTargetValue(this), con.getInputAI(), con.getInput(), getTicker(), getGraph()));
    }
    String name = sb.toString();
    // setName, and with it the name property event, runs only when the text changes.
    if (!Util.compare(old, name))
      setName(name);
  }

  public String getSignalName() { return signalName; }
  public void setSignalName(String signalName) { String old = this.signalName; this.signalName = signalName; firePropertyChange("signalName", old, this.signalName); }
  public String getComments() { return comments; }
  public void setComments(String comments) { String old = this.comments; this.comments = comments; firePropertyChange("comments", old, this.comments); }
  public String getLabel() { return label; }
  public void setLabel(String label) { String old = this.label; this.label = label; firePropertyChange("label", old, this.label); }

  public boolean isSignal() { return signal; }
  public void setSignal(boolean signal) { this.signal = signal; }
  public String getMessage() { return message; }
  public void setMessage(String message) { String old = this.message; this.message = message; firePropertyChange("message", old, this.message); }

  public void setBarSize(BarSize barSize) { this.barSize = barSize; }
  public BarSize getBarSize() { return barSize; }

  /**
   * These shortcuts read the first condition only; with no conditions they give an empty string or
   * a null target.
   */
  public String getSymbol() { return getInstrument() == null ? "" : getInstrument().getSymbol(); }
  public String getSymbolDisplay() { return getInstrument() == null ? "" : getInstrument().getSymbolDisplay(); }
  public String getInput() { return conditions.isEmpty() ? "" : ((AlertCondition)conditions.get(0)).getInput(); }
  public String getTargetInput() { return conditions.isEmpty() ? "" : ((AlertCondition)conditions.get(0)).getTargetInput(); }
  public String getTargetOption() { return conditions.isEmpty() ? "" : ((AlertCondition)conditions.get(0)).getTargetOption(); }
  public Double computeTargetValue() { return conditions.isEmpty() ? null : ((AlertCondition)conditions.get(0)).computeTargetValue(this); }

  public DrawComponent getComponent()
  {
    // The component is found lazily by id on the current graph and cached; a failed lookup caches
    // nothing, so the next call searches again.
    if (component != null) return component;
    if (componentId == null) return null;
    Graph g = getGraph();
    if (g == null) return null;
    component = (DrawComponent)g.findComponent(componentId);
    return component;
  }
  public void setComponent(DrawComponent comp)
  {
    // The id is kept in step with the component so getNVPs and later lookups stay consistent.
    component = comp;
    componentId = comp == null ? null : comp.getID();
  }
  public void setComponentId(Object componentId) { this.componentId = componentId; }
  public Object getComponentId() { return componentId; }
  public Ticker getTicker() { return ticker; }

  public double getLastValue() { return lastValue; }
  public void setLastValue(double val) { double old = lastValue; lastValue = val; firePropertyChange("lastValue", old, val); };
  public void setFormattedLastTriggeredValue(String val) { formattedLastTriggeredValue = val; }
  public String getFormattedLastTriggeredValue() { return formattedLastTriggeredValue; }
  public void setLastTriggeredValue(double val) { lastTriggeredValue = val; }
  public double getLastTriggeredValue() { return lastTriggeredValue; }

  /**
   * An activation at the time and a recorded one count as the same only when they are at most 1000 ms apart, or 2000 ms when
   * the bar size is linear. Signals must also match the signal name, the message and the exact
   * triggered value.
   */
  boolean isEquivalent(AlertHistory history, long time)
  {
    // Example: entries 1500 ms apart match in time only for a linear bar size (limit 2000);
    // otherwise the limit is 1000, and anything over 5000 never matches.
    long diff = Math.abs(time - history.getActivated());
    if (diff > 5000) return false;
    else if (barSize != null && barSize.isLinear())
    {
      if (diff > 2000) return false;
    }
    else if (diff > 1000) return false;

    // Signals also need the same triggered value, compared exactly as doubles; plain alerts need
    // only instrument, name and bar size to match.
    if (isSignal())
    {
      return (Util.compare(getInstrument(), history.getInstrument()) &&
              Util.compare(signalName, history.getSignalName()) &&
              Util.compare(barSize, history.getBarSize()) &&
              Util.compare(name, history.getName()) &&
              Util.compare(message, history.getMessage()) &&
              lastTriggeredValue == history.getLastValue()
             );
    }
    else
    {
      return (Util.compare(getInstrument(), history.getInstrument()) &&
              Util.compare(name, history.getName()) &&
              Util.compare(barSize, history.getBarSize())
             );
    }
  }

  @Override public String toString()
  {
    // Used in the duplicate warning, so it carries the symbol, bar size, name or signal, and the
    // last triggered value.
    if (isSignal())
      return "Signal: " + getSymbolDisplay() + " " + format("barSize") + " " + getSignalName() + " " + getMessage() + " Value: " + formattedLastTriggeredValue;
    else
      return "Alert: " + getSymbolDisplay() + " " + format("barSize") + " " + getName() + " Value: " + formattedLastTriggeredValue;
  }

  @Override public String formatPrice(float p)
  {
    // With a ticker, prices use the instrument's own formatting; otherwise DataBean's.
    return ticker == null ? super.formatPrice(p) : getInstrument().formatValue(p);
  }

  @Override public String format(String propertyName)
  {
    // Gives the text for each named property; chart and cancel are always blank, and names not
    // listed fall through to DataBean.
    if (Util.isEmpty(propertyName)) return "";
    switch (propertyName)
    {
      case "name": return getName();
      case "signalName": return Util.isEmpty(getSignalName()) ? Util.toString(getLabel()) : getSignalName();
      case "comments": return Util.toString(comments);
      case "orderName": return getOrderName();
      case "symbol": return getInstrument() == null ? "" : getInstrument().getSymbolDisplay();
      case "replay": return isReplay() ? "Y" : "N";
      // Times are shown in the global chart zone, and non-positive times as blank.
      case "lastActivated": return (lastActivated <= 0) ? "" : ThemeManager.formatDateTime(lastActivated, GlobalSettings.getChartTimeZone());
      case "expires": return (expires <= 0) ? "" : ThemeManager.formatDateTime(expires, GlobalSettings.getChartTimeZone());
      case "barSize": return barSize == null ? "N/A" : barSize.toString();
      case "chart": return "";
      case "lastValue": return Util.toString(formattedLastValue);
      case "cancel": return "";
      default: return super.format(propertyName);
    }
  }

  public boolean isGlobal() { return global; }
  public void setGlobal(boolean global) { this.global = global; }
  public boolean isReplay() { return replay; }

  public void setGraph(Graph graph)
  {
    // The same live graph is ignored. Listeners move from the old graph to the new one, and a
    // destroyed graph is stored as no graph.
    if (graph == getGraph()) return;  // no change
    removeGraphListeners();

    Graph old = (this.graph == null) ? null : (Graph)this.graph.get();
    if (graph == null || graph.isDestroyed())
    {
      this.graph = null;
    }
    else
    {
      this.graph = new WeakReference(graph);
      // A new graph also switches the instrument, and so the ticker, to the graph's own; listen
      // must still be called to subscribe to the new ticker.
      setInstrument(graph.getInstrumentOf());
    }
    addGraphListeners();
    firePropertyChange("chart", old, graph);
  }

  private void addGraphListeners()
  {
    // Only chart alerts with a condition listen to the graph: the first condition's input, plus
    // its target input when used.
    if (isGlobal() || conditions.isEmpty()) return;
    Graph graph = getGraph();
    if (graph == null) return;
    AlertCondition ac = (AlertCondition)conditions.get(0);
    graph.addListener(ac.getInput(), this);
    if (ac.isUseTargetInput())
      graph.addListener(ac.getTargetInput(), this);
  }

  private void removeGraphListeners()
  {
    // Mirrors addGraphListeners, so it must see the same first condition; that is why
    // setConditions removes before replacing the list.
    if (isGlobal() || conditions.isEmpty()) return;
    Graph graph = getGraph();
    if (graph == null) return;
    AlertCondition ac = (AlertCondition)conditions.get(0);
    graph.removeListener(ac.getInput(), this);
    if (ac.isUseTargetInput())
      graph.removeListener(ac.getTargetInput(), this);
  }

  public Graph getGraph()
  {
    if (graph == null) return null;
    // A destroyed graph counts as gone, just like one that has been garbage-collected.
    Graph g = (Graph)graph.get();
    if (g == null || g.isDestroyed()) return null;
    return g;
  }

  /**
   * Once submitted, the order is hidden, so doNotification and getNVPs treat the alert as having
   * none.
   */
  public MWOrder getOrder() { return orderSubmitted ? null : order; } // check if order submitted
  public void setOrder(MWOrder order)
  {
    MWOrder old = this.order;
    // Assigning a new order re-arms submission for the next trigger.
    if (order != null && order.isNew())
      orderSubmitted = false; // enable it again in case it was disabled
    this.order = order;
    firePropertyChange("order", old, order);
    firePropertyChange("orderName", null, getOrderName());
  }

  public boolean isClosePosition() { return closePosition; }
  public void setClosePosition(boolean b)
  {
    boolean old = closePosition;
    closePosition = b;
    // Enabling close-position also re-arms submission.
    if (closePosition)
      orderSubmitted = false; // enable it again in case it was disabled
    firePropertyChange("closePosition", old, closePosition);
  }

  public String getCloseAcctId() { return closeAcctId; }
  public void setCloseAcctId(String id) { closeAcctId=id; }
  public MWInstrument getCloseInstr() { return closeInstr; }

  public void setCloseInstr(MWInstrument instr)
  {
    // A close instrument equal to the alert's own is stored as null, and doNotification then uses
    // getInstrument.
    closeInstr = instr;
    if (closeInstr == getInstrument())
      closeInstr = null;
  }

  public String getOrderName()
  {
    // The name is the action and symbol, then @MKT for a market order, or the type and the limit
    // or stop price formatted by the account instrument.
    if (order == null) return "";
    MWInstrument instr = order.getAcctInstrument();
    String name = order.getAction() + " " + instr.getSymbol();
    if (order.isMarket()) name += "@MKT";
    if (order.isLimit())
      name += " " + order.getType() + "@" + instr.formatValue(order.getLimitPrice());
    else if (order.isStop())
      name += " " + order.getType() + "@" + instr.formatValue(order.getStopPrice());
    return name;
  }

  public void setInstrument(MWInstrument symbol)
  {
    // The same instrument keeps the current ticker. Otherwise the old ticker loses this listener
    // and the new LiveTicker is not subscribed until listen.
    if (ticker != null && ticker.getInstrument() == symbol) return;
    if (ticker != null) ticker.removePropertyChangeListener(this);
    ticker = LiveTicker.get(symbol);
  }
  public MWInstrument getInstrument() { return ticker == null ? null : ticker.getInstrument(); }

  public void listen()
  {
    // Removing first keeps repeated calls from registering twice. A global alert re-fetches the
    // live ticker for its instrument, so it replaces a ticker passed in at construction.
    if (ticker == null) return;
    ticker.removePropertyChangeListener(this);
    if (isGlobal())
      ticker = LiveTicker.get(ticker.getInstrument());
    ticker.addPropertyChangeListener(this);
    addGraphListeners();
    updateLastValue();
  }

  /**
   * A null override follows the current global alert setting; the setters store null when the
   * value equals the global one, so later global changes still apply.
   */
  public boolean isShowBtn() { return showBtn == null ? GlobalSettings.getAlertSettings().isShowBtns() : showBtn; }
  public void setShowBtn(boolean val) { showBtn = val == GlobalSettings.getAlertSettings().isShowBtns() ? null : val; }
  public boolean isShowLine() { return showLine == null ? GlobalSettings.getAlertSettings().isShowLines() : showLine; }
  public void setShowLine(boolean val) { showLine = val == GlobalSettings.getAlertSettings().isShowLines() ? null : val; }
  public boolean isShowLabel() { return showLabel == null ? GlobalSettings.getAlertSettings().isShowLbls() : showLabel; }
  public void setShowLabel(boolean val) { boolean old = isShowLabel(); showLabel = val == GlobalSettings.getAlertSettings().isShowLbls() ? null : val; firePropertyChange("showLabel", old, isShowLabel()); }
  public Align getAlign() { return align == null ? GlobalSettings.getAlertSettings().getAlign() : align; }
  public void setAlign(Align val) { align = val == GlobalSettings.getAlertSettings().getAlign() ? null : val; }

  /**
   * Clearing the cached row format makes getFormat rebuild its background from the new color.
   */
  public void setColor(Color color) { this.color = color; format = null; }
  public Color getColor() { return color; }

  public RowFormat getFormat()
  {
    // No color means no row format; otherwise the format is built once and reused until the color
    // changes.
    if (color == null) return null;
    if (format != null) return format;
    format = new RowFormat("");
    format.setBackground(UIUtil.createBackground(color));
    return format;
  }

  private List getPrevValues() { return prevValues.toList(); }

  // newest value first; consecutive equal values are stored once
  private void addPrevValue(double val)
  {
    if (prevValues.size() > 0 && ((Double)prevValues.get(0)).doubleValue() == val) return;
    prevValues.insert(0, Double.valueOf(val));
    prevValues.trim(5, 10);
  }

  private boolean hasPrevValues() { return prevValues.size() > 0; }
  private void clearPrevValues() { prevValues.clear(); }

  /**
   * Static, so one timestamp throttles duplicate warnings across every alert.
   */
  private static long lastDupWarning = 0;
  /**
   * -1 means no expiry; isExpired treats any value of 0 or less the same way.
   */
  private long expires = -1;
  private int session1Start = 32400000, session1End = 57600000; // 09:00-16:00 in ms from midnight
  private boolean session1Enabled = false;
  /**
   * Session 2 has the same 09:00-16:00 default but is used only when session 1 is also on.
   */
  private int session2Start = 32400000, session2End = 57600000;
  private boolean session2Enabled = false;
  private TimeZone timeZone;
  private boolean useDefaultTimeZone = true;
  /**
   * Notification defaults come from the global alert settings at construction; read and fromJSON
   * may override them.
   */
  private boolean showAlert = GlobalSettings.getAlertSettings().isShowAlert();
  private boolean playSound = GlobalSettings.getAlertSettings().isPlaySound();
  private boolean usePresetSound = GlobalSettings.getAlertSettings().isPresetSound();

  private boolean sendEmail = GlobalSettings.getAlertSettings().isSendEmail();
  private boolean attachImage = GlobalSettings.getAlertSettings().isAttachImage();
  private String emailAddress = GlobalSettings.getSmtpTo();
  private File soundFile = GlobalSettings.getAlertSettings().getSoundFile();
  private String name, signalName, comments, label;
  private boolean signal = false;
  private String message;
  private BarSize barSize;
  private long lastActivated;
  private long lastLocation;

  private Ticker ticker;
  private boolean replay = false;
  private boolean global = false;      // put on the global list for alerts independent of a chart
  private MWOrder order;
  private boolean closePosition = false;
  private String closeAcctId;
  private MWInstrument closeInstr;

  private boolean orderSubmitted = false; // indicates if the order has been submitted
  private boolean triggerMultiple = false;
  private boolean enabled = true;
  private List conditions = new ArrayList();
  private DrawComponent component;
  private Object componentId;
  private Boolean showBtn, showLine, showLabel;
  private Align align;
  private Color color = null;
  private RowFormat format = null;

  /**
   * Weak so a closed chart is not kept reachable by its alerts; always read through getGraph.
   */
  private WeakReference graph;
  /**
   * Input history, newest first, read by the first condition's eval; emptied by clearPrevValues
   * after each hit.
   */
  private ElementList prevValues = new ElementList();
  private double lastValue, lastTriggeredValue;
  /**
   * The triggered text starts as an empty string while the last value text starts null;
   * format("lastValue") passes it through Util.toString.
   */
  private String formattedLastValue, formattedLastTriggeredValue = "";

  private Set triggerHistory = new HashSet(1); // list of bars we've already triggered on (i.e. once per bar limit)
  /**
   * Keyed by graph bar key; entries are removed only by reset.
   */
  private Map targetValues = new HashMap(1);   // used for graph based conditions to track latest target
  private Double prevTarget;                   // used for graph based conditions to track latest target

  public void read(Element root)
  {
    try
    {
      // Legacy XML stores exactly one condition; the newer attribute names take precedence over
      // the older triggerValue and triggerOption.
      double triggerValue = 0;
      String val = root.getAttribute("targetValue");
      if (Util.isEmpty(val)) val = root.getAttribute("triggerValue");
      if (!Util.isEmpty(val)) triggerValue = Util.toDouble(val);

      String triggerOption = root.getAttribute("targetOption");
      if (Util.isEmpty(triggerOption)) triggerOption = root.getAttribute("triggerOption");
      boolean useTargetInput = false;
      String targetInput = root.getAttribute("useTargetInput");
      if (!Util.isEmpty(targetInput))
        useTargetInput = Util.toBoolean(targetInput);
      // Replaces the condition list outright, with no listener changes, so read is meant for an
      // alert that is not yet listening.
      conditions = Util.list(new AlertCondition(root.getAttribute("input"), readCondition(root.getAttribute("condition")),
                                                triggerValue, triggerOption, root.getAttribute("targetInput"), useTargetInput));

      val = root.getAttribute("expires");
      if (!Util.isEmpty(val)) expires = Util.toLong(val);

      val = root.getAttribute("timeZone");
      // An unknown ID goes to TimeZone.getTimeZone, which falls back to GMT.
      if (!Util.isEmpty(val)) timeZone = TimeZone.getTimeZone(val);
      val = root.getAttribute("useDefaultTimeZone");
      if (!Util.isEmpty(val)) useDefaultTimeZone = Util.toBoolean(val);

      val = root.getAttribute("session1Start");
      if (!Util.isEmpty(val)) session1Start = Util.toInt(val);
      val = root.getAttribute("session1End");
      if (!Util.isEmpty(val)) session1End = Util.toInt(val);
      val = root.getAttribute("session1Enabled");
      if (!Util.isEmpty(val)) session1Enabled = Util.toBoolean(val);
      val = root.getAttribute("session2Start");
      if (!Util.isEmpty(val)) session2Start = Util.toInt(val);
      val = root.getAttribute("session2End");
      if (!Util.isEmpty(val)) session2End = Util.toInt(val);
      val = root.getAttribute("session2Enabled");
      if (!Util.isEmpty(val)) session2Enabled = Util.toBoolean(val);

      // triggerMultiple and showAlert are set from the attributes directly, with no empty check as
      // the other flags have.
      setTriggerMultiple(Util.toBoolean(root.getAttribute("triggerMultiple")));
      setShowAlert(Util.toBoolean(root.getAttribute("showAlert")));
      val = root.getAttribute("componentId"); // numeric ids are kept as Integer
      if (!Util.isEmpty(val))
        if (Util.isAllDigits(val))
          componentId = Integer.valueOf(val);
        else
          componentId = val;
      val = root.getAttribute("showBtn"); if (!Util.isEmpty(val)) showBtn = Util.toBoolean(val);
      val = root.getAttribute("showLine"); if (!Util.isEmpty(val)) showLine = Util.toBoolean(val);
      val = root.getAttribute("showLabel"); if (!Util.isEmpty(val)) showLabel = Util.toBoolean(val);
      // An unknown align name is ignored and the global default stays in effect.
      val = root.getAttribute("align"); try { if (!Util.isEmpty(val)) align = Align.valueOf(val); } catch (Exception ignore) {}

      Element elem = XmlUtil.getChild("name", root);
      // The name is set before any legacy rebuild at the end, which may replace it.
      setName(XmlUtil.getText(elem));

      elem = XmlUtil.getChild("label", root);
      if (elem != null)
        setLabel(XmlUtil.getText(elem));

      elem = XmlUtil.getChild("comments", root);
      if (elem != null)
        setComments(XmlUtil.getText(elem));

      elem = XmlUtil.getChild("signalName", root);
      if (elem != null)
        setSignalName(XmlUtil.getText(elem));

      elem = XmlUtil.getChild("sound", root);
      // The sound and email children are read with no null check; a failure anywhere in the outer
      // try stops the remaining reads and is printed.
      setPlaySound(Util.toBoolean(elem.getAttribute("enabled")));
      setUsePresetSound(Util.toBoolean(elem.getAttribute("presetSound")));
      if (!Util.isEmpty(elem.getAttribute("soundFile")))
        setSoundFile(new File(elem.getAttribute("soundFile")));

      elem = XmlUtil.getChild("email", root);
      setSendEmail(Util.toBoolean(elem.getAttribute("enabled")));
      setEmailAddress(elem.getAttribute("emailAddress"));
      val = elem.getAttribute("attachImage");
      if (!Util.isEmpty(val)) setAttachImage(Util.toBoolean(val));

      elem = XmlUtil.getChild("instrument", root);
      if (elem != null)
      {
        String symbol = elem.getAttribute("symbol");
        String exchange = elem.getAttribute("exchange");
        MWInstrument mwInstr = MWInstrument.get(symbol, exchange);
        // The ticker is assigned directly without a listener; listen subscribes later.
        if (mwInstr != null) ticker = LiveTicker.get(mwInstr);
        else Util.log.warning("Alert::readXML() instrument not found: " + symbol + ":" + exchange);
      }

      Element orderElem = XmlUtil.getChild("order", root);
      // Orders load only when trading is enabled. A trade element wraps an order with optional
      // limit and stopTrail children, each holding its own order element.
      if (orderElem != null && AccountState.isTradingEnabled())
      {
        try
        {
          MWOrder order = MWOrder.read(orderElem);
          setOrder(order);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      Element trdElem = XmlUtil.getChild("trade", root);
      if (trdElem != null && AccountState.isTradingEnabled())
      {
        orderElem = XmlUtil.getChild("order", trdElem);
        if (orderElem != null)
        {
          try
          {
            MWOrder order = MWOrder.read(orderElem);
            Element limitElem = XmlUtil.getChild("limit", trdElem);
            if (limitElem != null)
              order.setLimitOrder(MWOrder.read(XmlUtil.getChild("order", limitElem)));
            Element stopElem = XmlUtil.getChild("stopTrail", trdElem);
            if (stopElem != null)
              order.setStopTrailOrder(MWOrder.read(XmlUtil.getChild("order", stopElem)));
            setOrder(order);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }

      if (isOldCondition(root.getAttribute("condition")))
        updateName(); // rebuild the name for legacy conditions
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private AlertOperator readCondition(String cond)
  {
    // Mapping: empty gives CROSSES, GT or GTE give CROSSES_ABOVE, LT or LTE give CROSSES_BELOW,
    // and any other name must match an AlertOperator exactly or it is logged and becomes CROSSES.
    if (Util.isEmpty(cond)) return AlertOperator.CROSSES; // default setting
    // legacy condition names
    if (Util.in(cond, "GT", "GTE"))
      return AlertOperator.CROSSES_ABOVE;
    else if (Util.in(cond, "LT", "LTE"))
      return AlertOperator.CROSSES_BELOW;
    else
    {
      try
      {
        return AlertOperator.valueOf(cond);
      }
      catch (Exception e)
      {
        Util.log.warning("Alert::read() invalid condition: " + cond);
      }
    }
    return AlertOperator.CROSSES;
  }

  private boolean isOldCondition(String cond)
  {
    // Conditions saved under the legacy comparison names trigger a name rebuild after loading.
    return Util.in(cond, "GT", "GTE", "LT", "LTE");
  }

  @Override public List getNVPs()
  {
    // Key names here match what fromJSON reads, e.g. start1 and end1 for the session 1 bounds.
    List list = Util.list(new String[0]);
    Util.add(list, nvpString("name", getName()),
             nvpString("signalName", getSignalName()),
             nvpString("label", getLabel()),
             nvpString("comments", getComments()),
             nvp("triggerMultiple", triggerMultiple, false),
             nvp("useDefaultTimeZone", useDefaultTimeZone, true)
            );
    list.add(nvp("conditions", conditions));
    // The zone ID is written only when an explicit zone is in use.
    if (!isUseDefaultTimeZone()) list.add(nvpString("timeZone", getTimeZone().getID()));

    Util.add(list, nvp("expires", expires, -1L),
             nvp("start1", session1Start, 0), nvp("end1", session1End, 0), nvp("session1Enabled", session1Enabled, false),
             nvp("start2", session2Start, 0), nvp("end2", session2End, 0), nvp("session2Enabled", session2Enabled, false),
             nvp("showAlert", isShowAlert(), true), nvp("showBtn", showBtn), nvp("showLine", showLine), nvp("showLabel", showLabel), nvp("align", align),
             nvp("color", color));

    // A resolved component's current ID is preferred over the stored id.
    if (component != null)
      list.add(nvp("componentId", component.getID()));
    else if (componentId != null)
      list.add(nvp("componentId", componentId));

    list.add(nvpGroup("sound", nvpList(nvp("enabled", playSound), nvp("usePreset", usePresetSound), nvpString("file", getSoundFile() == null ? null : getSoundFile().getAbsolutePath()))));
    list.add(nvpGroup("email", nvpList(nvp("enabled", sendEmail, false), nvpString("emailAddress", emailAddress), nvp("attachImage", attachImage))));

    list.add(nvp("instr", getInstrument()));
    list.add(nvp("closePosition", closePosition, false));
    list.add(nvpString("closeAcctId", closeAcctId));
    if (closeInstr != null)
      list.add(nvpString("closeInstr", closeInstr.getKey()));

    MWOrder order = getOrder();
    // Only a new, unsubmitted order is saved, with its limit and stop-trail orders nested in the
    // same group.
    if (order != null && !isOrderSubmitted() && order.isNew())
    {
      List nvps = order.getNVPs();
      nvps.add(nvp("limit", order.getLimitOrder()));
      nvps.add(nvp("stopTrail", order.getStopTrailOrder()));
      list.add(nvpGroup("order", nvpList(nvps)));
    }
    return list;
  }

  @Override public void fromJSON(JSONObject json)
  {
    setName(json.str("name"));
    setSignalName(json.str("signalName"));
    setLabel(json.str("label"));
    setComments(json.str("comments"));
    // The current list is cleared in place; the legacy branch then swaps in a new single-condition
    // list.
    conditions.clear();
    if (json.has("input"))
      conditions = Util.list(new AlertCondition(json.str("input"), readCondition(json.str("condition")),
                                                json.getDouble("targetValue"), json.str("targetOption"), json.str("targetInput"), json.is("useTargetInput", false)));
    else if (json.has("conditions"))
    {
      for (JSONObject condition : (List<JSONObject>)json.getObjList("conditions"))
        conditions.add(new AlertCondition(condition));
    }
    // Missing keys take these defaults, so missing session bounds become 0, not the 09:00-16:00
    // field defaults.
    triggerMultiple = json.is("triggerMultiple", false);
    expires = json.getLong("expires", -1);
    if (json.has("timeZone"))
      timeZone = TimeZone.getTimeZone(json.str("timeZone"));
    useDefaultTimeZone = json.is("useDefaultTimeZone", true);

    session1Start = json.getInt("start1", 0);
    session1End = json.getInt("end1", 0);
    session1Enabled = json.is("session1Enabled", false);
    session2Start = json.getInt("start2", 0);
    session2End = json.getInt("end2", 0);
    session2Enabled = json.is("session2Enabled", false);

    showAlert = json.is("showAlert", true);
    if (json.has("showBtn")) showBtn = json.is("showBtn");
    if (json.has("showLine")) showLine = json.is("showLine");
    if (json.has("showLabel")) showLabel = json.is("showLabel");
    if (json.has("color")) color = json.getColor("color");
    if (json.has("align")) try { align  = Align.valueOf(json.str("align")); } catch (Exception ignore){}

    String compId = json.str("componentId");
    if (!Util.isEmpty(compId))
      if (Util.isAllDigits(compId))
        componentId = Integer.valueOf(compId);
      else
        componentId = compId;

    JSONObject sound = json.obj("sound");
    if (sound != null)
    {
      // Within a present sound or email group, flags missing from it are read through json.is with
      // no explicit default.
      setPlaySound(sound.is("enabled"));
      setUsePresetSound(sound.is("usePreset"));
      if (sound.has("file"))
        setSoundFile(new File(sound.str("file")));
    }
    JSONObject email = json.obj("email");
    if (email != null)
    {
      setSendEmail(email.is("enabled", false));
      setEmailAddress(email.str("emailAddress"));
      setAttachImage(email.is("attachImage"));
    }

    if (json.has("instr") && getInstrument() == null) // keep an instrument that is already set
    {
      MWInstrument instr = readInstrument(json, "instr");
      if (instr != null)
      {
        LiveTicker lt = LiveTicker.get(instr);
        if (ticker != lt)
        {
          if (ticker != null)
            ticker.removePropertyChangeListener(this);
          ticker = lt;
        }
      }
      else Util.log.warning("Alert::fromJSON() instrument not found: " + json.obj("instr"));
    }
    // The close-position settings are read unconditionally, unlike the order, which needs trading
    // enabled.
    closePosition = json.is("closePosition", false);
    closeAcctId = json.str("closeAcctId", null);
    if (json.has("closeInstr"))
      closeInstr = MWInstrument.getByKey(json.str("closeInstr"));

    // done last: setOrder() resets orderSubmitted
    if (json.has("order") && AccountState.isTradingEnabled())
    {
      // Limit and stop-trail orders are nested objects inside the order, mirroring what getNVPs
      // writes.
      JSONObject oj = json.obj("order");
      MWOrder order = new MWOrder(oj);
      if (oj.has("limit"))
        order.setLimitOrder(new MWOrder(oj.obj("limit")));
      if (oj.has("stopTrail"))
        order.setStopTrailOrder(new MWOrder(oj.obj("stopTrail")));
      setOrder(order);
    }
    if (isOldCondition(json.str("condition")))
      updateName();
  }



}
