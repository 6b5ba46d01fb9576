/*
 * Holds a risk and reward drawing's settings as keyed values in a Settings definition. The
 * constructor places the START and END points and sets the entry, stop and first target prices.
 * Typed getters and setters read and write the price keys. createFigure gives this model to a
 * ProfitLossStudy on a Graph. The definition extends ComponentModel's keys with the target count,
 * the prices, sizing, fills, line styles, fonts and label switches.
 */
package app.drawing;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.ui.draw.HitResult;

import java.awt.Color;
import java.awt.Font;

import styles.RatioLineStyle;

/**
 * A risk and reward tool: an entry, a stop and one to three targets (prices), from START to END in
 * time, with the risk (a percent of the account or a fixed amount) that sets the quantity unless
 * the quantity is fixed.
 */
public class ProfitLossSettings extends ComponentModel
{
  public ProfitLossSettings() {}

  public ProfitLossSettings(HitResult start, HitResult end, double entry, double stop, double target)
  {
    setCoordinate(Enums.Coordinate.START, start);
    setCoordinate(Enums.Coordinate.END, end);
    setEntryPrice(entry);
    setStopPrice(stop);
    setTarget1Price(target);
  }

  @Override
  public String getTypeName() { return "profitLoss"; }

  /** How many targets the tool has: 1 to 3. */
  public int getTargets() { return (Integer) get("targets"); }
  /**
   * Clamps before storing, so 0 is kept as 1 and 5 as 3, and a count set here keeps hasTarget2 and
   * hasTarget3 in step with the 1 to 3 range.
   */
  public void setTargets(int n) { set("targets", Math.max(1, Math.min(3, n))); }
  public boolean hasTarget2() { return getTargets() >= 2; }
  public boolean hasTarget3() { return getTargets() >= 3; }

  /**
   * Each price is stored as a Double and unboxed on read, so a fresh model reads 0 until a price
   * is set.
   */
  public double getEntryPrice() { return (Double) get("entryPrice"); }
  public void setEntryPrice(double p) { set("entryPrice", p); }
  public double getStopPrice() { return (Double) get("stopPrice"); }
  public void setStopPrice(double p) { set("stopPrice", p); }
  public double getTarget1Price() { return (Double) get("target1Price"); }
  public void setTarget1Price(double p) { set("target1Price", p); }
  public double getTarget2Price() { return (Double) get("target2Price"); }
  public void setTarget2Price(double p) { set("target2Price", p); }
  public double getTarget3Price() { return (Double) get("target3Price"); }
  public void setTarget3Price(double p) { set("target3Price", p); }

  @Override
  public com.melsanex.platform.ui.draw.Figure createFigure(com.melsanex.platform.ui.draw.DrawableArea area)
  {
    // The cast assumes the area is a Graph; any other DrawableArea throws ClassCastException.
    return new figures.ProfitLossStudy(this, (com.melsanex.platform.ui.draw.Graph) area);
  }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = new Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      // ComponentModel's keys come first, and the tool's own keys are added after them.
      copyFrom(new ComponentModel().getDefinition());
      // A new tool shows one target, while the second and third target prices are still mapped, at
      // 0.
      map("targets", 1);
      map("entryPrice", 0d);
      map("stopPrice", 0d);
      map("target1Price", 0d);
      map("target2Price", 0d);
      map("target3Price", 0d);
      // With riskPercent on, riskValue is read as a percent of the account. For example, the
      // default 1 on the default account size of 10000 is a risk of 100.
      map("riskPercent", true);
      map("accountSize", 10000d);
      map("useActiveAccount", false);
      map("fixedQuantity", false);
      map("quantity", 1f);
      map("riskValue", 1d);
      map("target1Per", 50d);
      map("target2Per", 25d);
      // The target fills share one green, and their alpha falls from 60 to 40 to 25 from the first
      // target to the third. The stop fill is a red at alpha 60.
      map("target1Fill", new Color(0, 153, 51, 60));
      map("target2Fill", new Color(0, 153, 51, 40));
      map("target3Fill", new Color(0, 153, 51, 25));
      map("stopFill", new Color(204, 0, 0, 60));
      map("target1Line", new RatioLineStyle(1f));
      map("target2Line", new RatioLineStyle(1f));
      map("target3Line", new RatioLineStyle(1f));
      map("entryLine", new RatioLineStyle(1f));
      map("stopLine", new RatioLineStyle(1f));
      Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
      // Each of the five labels gets its own FontInfo, all built over the same 11 point sans serif
      // Font.
      for (String k : new String[] { "target1Font", "target2Font", "target3Font", "entryFont", "stopFont" }) map(k, new FontInfo(f, null, null, true));
      map("textAlign", Enums.Align.LEFT);
      map("showLabels", true);
      map("compact", false);
      map("showAcctBalance", false);
      map("showOpenPnl", false);
      map("showPnlAmount", true);
      map("showPnlPercent", true);
      map("showQuantity", true);
    }
  };
}
