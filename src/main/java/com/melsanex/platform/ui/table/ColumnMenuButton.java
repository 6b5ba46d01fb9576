/*
 * Toggle button that pops up a context menu of the table's columns, letting the user hide shown
 * ones or show hidden ones again. Each item moves its column between getColumns and
 * getHiddenColumns, then calls onResize and invalidateLayout so the table lays itself out again;
 * showing a column also calls its onShow. The button stays selected while the menu is open and
 * deselects when it hides.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.ui.dock.DockIcon;
import com.melsanex.platform.common.Enums.Feature;

import controls.ColumnMenuItemSource;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleButton;

public class ColumnMenuButton extends ToggleButton implements ColumnMenuItemSource
{
  private Table table;
  private Feature feature;

  public ColumnMenuButton(Table table, Feature feature)
  {
    super("", DockIcon.ADD_TAB.get());
    this.table = table;
    this.feature = feature;
    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    setOnAction(e -> showMenu(e));
    setFocusTraversable(false);
    setSelected(false);
  }

  /**
   * Shown columns come first as checked items, skipping any whose ColumnValue is unavailable.
   * Hidden columns follow unchecked, and with a non-null feature every hidden column is listed.
   */
  public void showMenu(ActionEvent e)
  {
    ContextMenu menu = new ContextMenu();
    for(int i = 0; i < table.getColumns().size(); ++i)
    {
      final AbstractColumn column = (AbstractColumn)table.getColumns().get(i);
      if (!column.createValue().isAvailable()) continue;
      RadioMenuItem item = new RadioMenuItem(column.getLabel());
      item.setMnemonicParsing(false);
      item.setSelected(true);
      item.setOnAction(ev -> {
        table.getColumns().remove(column);
        table.getHiddenColumns().add(column);
        table.onResize();
        table.invalidateLayout();
      });
      menu.getItems().add(item);
    }
    for(final AbstractColumn column : (List<AbstractColumn>)table.getHiddenColumns())
    {
      if (feature != null || column.createValue().isAvailable())
      {
        RadioMenuItem item = new RadioMenuItem(column.getLabel());
        item.setMnemonicParsing(false);
        item.setSelected(false);
        item.setOnAction(ev -> {
          table.getColumns().add(column);
          table.getHiddenColumns().remove(column);
          table.onResize();
          column.onShow();
          table.invalidateLayout();
        });
        menu.getItems().add(item);
      }
    }
    setSelected(true);
    menu.setOnHidden(ev -> setSelected(false));
    // Opens on the button's left side, offset by the button's width and by its height plus 4.
    menu.show(this, Side.LEFT, getWidth(), getHeight() + 4);
  }
}
