package drawing;

import app.drawing.ComponentModel;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.databean.Execution;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;
import com.melsanex.platform.ui.draw.component.graph.TradeLine;

/** A trade: the fill that opened it and the fill that closed it. */
public class TradeModel extends ComponentModel
{
  private final Execution start, end;

  public TradeModel(Execution start, Execution end)
  {
    this.start = start;
    this.end = end;
  }

  public Execution getStartExecution() { return start; }
  public Execution getEndExecution() { return end; }

  /** The time and price of the fill at the coordinate: START the opening one, END the closing one. */
  public HitResult getHitResult(Coordinate c)
  {
    Execution e = c == Coordinate.END ? end : start;
    return e == null ? null : new HitResult(e.getTime(), e.getPrice());
  }

  @Override
  public String getTypeName() { return "trade"; }

  @Override
  public Figure createFigure(DrawableArea area) { return new TradeLine(this, (Graph) area); }
}
