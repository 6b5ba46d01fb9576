package app.drawing;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import styles.RatioLineStyle;

/**
 * A Gann square from its origin (CENTER): horizontal and vertical lines through it and the up and
 * down diagonals at the angle of degrees per bar, with degree labels. The origin's price is edited
 * through getLine, a cross line on the same point.
 */
public class GannSettings extends ComponentModel
{
  public GannSettings() {}

  public GannSettings(HitResult origin) { setCoordinate(Enums.Coordinate.CENTER, origin); }

  @Override
  public String getTypeName() { return "gann"; }

  @Override
  public com.melsanex.platform.ui.draw.Figure createFigure(com.melsanex.platform.ui.draw.DrawableArea area)
  {
    return new gann.GannStudy(this, (Graph) area);
  }

  /** The cross line through the origin; its price is the origin's. */
  public CrossLineModel getLine() { return new CrossLineModel(getCoordinate(Enums.Coordinate.CENTER)); }

  /** The origin's price as the graph rounds it. */
  public double getPrice(Graph graph)
  {
    double p = getLine().getPrice();
    return graph == null ? p : graph.roundPrice(p);
  }

  public double getDegrees() { return (Double) get("degrees"); }
  public boolean isShowDegrees() { return is("showDegrees"); }
  public boolean isLinearTime() { return is("linearTime"); }
  public RatioLineStyle getLineStyle(String key) { return (RatioLineStyle) get(key); }

  @Override
  public Settings.Definition getDefinition() { return DEFINITION; }

  private static final Settings.Definition DEFINITION = new Settings.Definition()
  {
    @Override
    protected void doMapping()
    {
      copyFrom(new ComponentModel().getDefinition());
      map("horizontal", new RatioLineStyle(1f));
      map("vertical", new RatioLineStyle(1f));
      map("up", new RatioLineStyle(1f));
      map("down", new RatioLineStyle(1f));
      map("degrees", 1.0);
      map("showDegrees", true);
      map("linearTime", false);
    }
  };
}
