/*
 * Tests the painted property table mostly without a window: each table has two 100-wide columns, a
 * and b, over three rows. Mouse handlers are called directly, and the column model is checked and
 * saved through maps. Only the last test needs the JavaFX thread, which it starts and then uses
 * through the shared fx helper.
 */
package com.melsanex.platform.ui.table;

import static app.trading.StandInSession.fx;
import static app.trading.StandInSession.startFx;
import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.common.Enums.Align;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import model.TableRow;

import org.junit.jupiter.api.Test;

/** The rules of the painted tables: sort cycle, column layout saved and restored, hide and show. */
class TableRulesTest
{
  record Row(String a, int b) implements TableRow
  {
    /**
     * Property "a" returns a; any other name returns b.
     */
    public Object getProperty(String p) { return p.equals("a") ? a : b; }
    public String format(String p) { return String.valueOf(getProperty(p)); }
    /**
     * Listeners are ignored, because these rows never change.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) { }
    public void removePropertyChangeListener(PropertyChangeListener l) { }
  }

  static PropertyTable table(ColumnSettings settings, double width)
  {
    // a spans x 0 to 100 and b spans 100 to 200, so x 150 falls in b.
    List cols = List.of(new PropertyColumn("a", "A", 100, Align.LEFT, "a", null), new PropertyColumn("b", "B", 100, Align.RIGHT, "b", null));
    PropertyTable t = new PropertyTable(settings, new ArrayList(cols), 24);
    t.setContentSize(new CellBounds(width, 200));
    // Rows are in insertion order, which gives b the values 2, 3, 1 when unsorted.
    t.setProperties(List.of(new Row("x", 2), new Row("y", 3), new Row("z", 1)));
    return t;
  }

  static void click(PropertyTableMouseHandler h, double x, double y)
  {
    // Press then click, as a real click delivers them, with the event marked as still since the
    // press.
    MouseEvent e = new MouseEvent(MouseEvent.MOUSE_PRESSED, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null);
    h.mousePressed(e);
    h.mouseClicked(e);
  }

  static List<Object> column(PropertyTable t, String p)
  {
    List<Object> l = new ArrayList<>();
    // Reads the model's row order, which is the displayed order.
    for (int i = 0; i < t.model.getRowCount(); i++) l.add(((TableRow) t.model.getRow(i)).getProperty(p));
    return l;
  }

  @Test
  void headerClicksSortDescendingThenAscendingThenOffAndTheSortIsSaved()
  {
    PropertyTable t = table(new ColumnSettings(new ArrayList()), 300);
    PropertyTableMouseHandler h = new PropertyTableMouseHandler(null, t);
    // x 150 lies in b's header.
    click(h, 150, 10);
    assertEquals(List.of(3, 2, 1), column(t, "b"));
    assertEquals("b", t.getModel().getName());
    click(h, 150, 10);
    assertEquals(List.of(1, 2, 3), column(t, "b"));
    assertTrue(t.getModel().isAscending());
    click(h, 150, 10);
    // The third click turns sorting off, so insertion order 2, 3, 1 returns and no sort name is
    // kept.
    assertEquals(List.of(2, 3, 1), column(t, "b"));
    assertNull(t.getModel().getName());
  }

  @Test
  void headerClickWhileScrolledSortsTheColumnUnderTheMouseNotThePinnedOne()
  {
    PropertyTable t = table(new ColumnSettings(new ArrayList()), 150);
    PropertyTableMouseHandler h = new PropertyTableMouseHandler(null, t);
    // Scrolled 50 pixels on a 150-wide view; the click at x 120 must sort b.
    t.setScrollX(50);
    click(h, 120, 10);
    assertEquals("b", t.getModel().getName());
  }

  @Test
  void zeroFrozenColumnsAreSavedAndRestored()
  {
    ColumnSettings cs = new ColumnSettings(new ArrayList(List.of(new ColumnValue("a", 80))));
    cs.setFrozenCount(0);
    Map map = cs.toMap();
    assertEquals(0, ColumnSettings.fromMap(map).getFrozenCount());
    assertEquals(0, cs.copy().getFrozenCount());
    // Settings that never set a frozen count come back as 1, so only an explicit 0 saves as 0.
    assertEquals(1, ColumnSettings.fromMap(new ColumnSettings(new ArrayList()).toMap()).getFrozenCount());
  }

  @Test
  void hiddenColumnStaysHiddenInTheSavedLayoutAndShowsAgain()
  {
    PropertyTable t = table(new ColumnSettings(new ArrayList()), 300);
    AbstractColumn b = (AbstractColumn) t.getColumns().get(1);
    // b is hidden by moving it from the columns to the hidden list; onResize then writes that
    // layout to the model.
    t.getColumns().remove(b);
    t.getHiddenColumns().add(b);
    t.onResize();
    ColumnSettings saved = ColumnSettings.fromMap(t.getModel().toMap());
    // A table built from the saved layout must start with b hidden.
    PropertyTable again = table(saved, 300);
    assertEquals(1, again.getColumns().size());
    assertEquals("b", ((AbstractColumn) again.getHiddenColumns().get(0)).getProperty());

    AbstractColumn hidden = (AbstractColumn) again.getHiddenColumns().get(0);
    again.getColumns().add(hidden);
    again.getHiddenColumns().remove(hidden);
    again.onResize();
    // Once b is shown again, the saved order is a then b, each 100 wide.
    assertEquals("a,100.0|b,100.0".replace('|', ' '), again.getModel().getColumns().get(0) + " " + again.getModel().getColumns().get(1));
  }

  @Test
  void doubleClickOnAnEdgeCountsAColumnWithNoPreferredWidth()
  {
    // A preferred width of 0 stands for a column with no preferred width.
    PropertyColumn a = new PropertyColumn("a", "A", 100, Align.LEFT, "a", null) { public double getPreferredWidth() { return 0; } };
    PropertyTable t = new PropertyTable(new ColumnSettings(new ArrayList()), new ArrayList(List.of(a, new PropertyColumn("b", "B", 100, Align.RIGHT, "b", null))), 24);
    t.setContentSize(new CellBounds(300, 200));
    t.setProperties(List.of(new Row("x", 2)));
    // x 200 is b's right edge, so the double click must resize b while a keeps its 100.
    MouseEvent e = new MouseEvent(MouseEvent.MOUSE_CLICKED, 200, 10, 200, 10, MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, false, false, true, null);
    new PropertyTableMouseHandler(null, t).mouseDoubleClicked(e);
    assertEquals(100, a.getWidth());
    assertNotEquals(100, ((AbstractColumn) t.getColumns().get(1)).getWidth());
  }

  @Test
  void aPaneMovedToAnotherSceneAtOnceKeepsItsCanvas() throws Exception
  {
    startFx();
    TablePane pane = fx(() -> {
      TablePane p = new TablePane();
      PropertyTable t = table(new ColumnSettings(new ArrayList()), 300);
      t.setCursor(new PropertyTableMouseHandler(p, t));
      p.setTable(t);
      Group first = new Group(p);
      // The pane goes into one scene, is removed, and is put straight into a new scene before the
      // FX thread can process anything in between.
      new Scene(first);
      first.getChildren().clear();
      new Scene(new Group(p));
      return p;
    });
    // An empty call runs only after any work queued by the scene changes.
    fx(() -> null);
    assertTrue(fx(() -> pane.getChildren().contains(pane.priceCanvas)));
  }
}
