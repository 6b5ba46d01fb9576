/*
 * Paints the note kept under each row's integer price, read from the ladder through getOrderAt; a
 * row without a note stays blank.
 */
package ladder;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.ui.table.CellBounds;

import java.awt.Graphics2D;

/** The note kept at each price, on its colour. */
class NotesColumn extends LadderColumn
{
  NotesColumn(LadderTable model) { super(model, "notes", "Notes", 90, Align.LEFT); }

  @Override
  void paintRow(Graphics2D g, LadderRow r, int pos, CellBounds b)
  {
    OrderEntry note = model.getOrderAt(r.priceInt);
    if (note == null) return;
    // The colour fill is drawn at half strength only when the note's picker is enabled; the text
    // is painted either way.
    if (note.getColorPicker().isEnabled()) fill(g, UIUtil.fade(note.getColorPicker().getColor(), .5), b);
    paintTextStyled(g, note.getText(), b, align, model.textStyle);
  }
}
