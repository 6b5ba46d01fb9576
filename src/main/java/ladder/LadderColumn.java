package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.AbstractColumn;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Color;
import java.awt.Graphics2D;

/** A column of the DOM ladder; it paints one LadderRow per cell. */
abstract class LadderColumn extends AbstractColumn
{
  final LadderTable model;

  LadderColumn(LadderTable model, String property, String label, double width, Align align)
  {
    super(property, label, width, align, null);
    this.model = model;
    padding = 4;
  }

  Align align() { return align; }

  abstract void paintRow(Graphics2D g, LadderRow row, int pos, CellBounds b);

  @Override
  public void paintValue(Graphics2D g, Object data, int pos, CellBounds b) { paintRow(g, (LadderRow)data, pos, b); }

  /** The row is at or below the best bid. */
  boolean isBidRow(LadderRow r) { return model.bidPriceInt != 0 && r.priceInt <= model.bidPriceInt; }

  /** The row is at or above the best ask. */
  boolean isAskRow(LadderRow r) { return model.askPriceInt != 0 && r.priceInt >= model.askPriceInt; }

  void fill(Graphics2D g, Color c, CellBounds b)
  {
    if (c == null) return;
    g.setColor(c);
    g.fill(UIUtil.createRect(0, 0, b.getWidth(), b.getHeight()));
  }

  /** A number with a bar of its share of the scale under it; zero paints nothing. */
  void paintAmount(Graphics2D g, double value, double scale, Color bar, CellBounds b)
  {
    if (value == 0) return;
    if (bar != null && scale > 0) paintBar(g, b, align, align, value, scale, 0, bar);
    paintNumberStyled(g, value, v -> model.formatVolume(v), b, align, model.textStyle);
  }

  /** The volume the ladder's row covers in the volume profile, or null. */
  profile.VolumeRow volumeRow(LadderRow r) { return model.aggregateRow(r); }
}
