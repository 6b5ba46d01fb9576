/*
 * Replaces a table's row factory so each row can start a move drag carrying its index under a
 * private data format. Rows accept only drags carrying that format, and a drop moves the item
 * within the table's own items list, selects it and then calls the handler with the table and that
 * list.
 */
package com.melsanex.common.ui.fx;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.scene.Node;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

/** Lets the user reorder a table's rows by dragging them; the handler hears of each new order (the table and its items). */
public class RowDragHandler
{
  private static final DataFormat ROW = new DataFormat("application/x-row-index");
  private final BiConsumer<Node, List> onMoved;

  public RowDragHandler(BiConsumer<Node, List> onMoved) { this.onMoved = onMoved; }

  public void install(TableView table)
  {
    table.setRowFactory(tv -> {
      TableRow row = new TableRow();
      row.setOnDragDetected(e -> {
        // Empty filler rows hold no item, so no drag starts from them.
        if (row.isEmpty()) return;
        Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
        ClipboardContent c = new ClipboardContent();
        c.put(ROW, row.getIndex());
        db.setContent(c);
        e.consume();
      });
      row.setOnDragOver(e -> {
        if (e.getDragboard().hasContent(ROW)) e.acceptTransferModes(TransferMode.MOVE);
        e.consume();
      });
      row.setOnDragDropped(e -> {
        Dragboard db = e.getDragboard();
        if (!db.hasContent(ROW)) return;
        int from = (Integer) db.getContent(ROW);
        List items = table.getItems();
        Object item = items.remove(from);
        // Computed after the removal: in [a,b,c,d,e,f], dropping b (index 1) on the row at index 4
        // gives [a,c,d,e,b,f], after the target; dropping on an empty row puts the item at the
        // end.
        int to = row.isEmpty() ? items.size() : Math.min(row.getIndex(), items.size());
        items.add(to, item);
        // Keeps the moved item selected at its new index.
        table.getSelectionModel().clearAndSelect(to);
        e.setDropCompleted(true);
        e.consume();
        onMoved.accept(table, items);
      });
      return row;
    });
  }
}
