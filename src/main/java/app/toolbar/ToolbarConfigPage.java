/*
 * Lets the user choose, for each of six toolbar locations, which actions and tools it shows, in
 * what order, and whether it is enabled. initControls loads filtered working copies of the stored
 * lists into six fields, one per location. The location combo picks which field fills the
 * right-hand list, while the left-hand list holds every allowed item not already on it. Edits to
 * the right list are copied back into the matching field, and saveSettings and hasChanges compare
 * or store all six fields with their check boxes. Locations are told apart only by comparing the
 * combo value with localized strings, so every branch must use the same getString keys.
 */
package app.toolbar;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.databean.CustomTool;
import com.melsanex.platform.databean.ToolGroup;

import config.ConfigDialog;
import config.ConfigPage;

import model.AllowedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ToolbarConfigPage extends ConfigPage {
  /**
   * Working lists, one per location. They are replaced as a whole by saveToolbarItems and the
   * reset handlers rather than edited in place, so saveSettings and hasChanges read whichever list
   * was assigned last.
   */
  private List topItems;
  private List top2Items;
  private List leftItems;
  private List rightItems;
  private List bottomItems;
  private List bsSelectorItems;

  /**
   * The left list holds candidates and the right list holds the items of the currently selected
   * location; both are built by createToolList.
   */
  private ListView availableList;
  private ListView toolbarList;

  /**
   * Its values are the localized location strings built in initControls; the first one, TB_CHOOSE,
   * means that no location is chosen.
   */
  private ComboBox locationCombo;
  /**
   * Only the check box for the current location is placed in the grid, but saveSettings and
   * hasChanges read all six.
   */
  private CheckBox topCheck;
  private CheckBox top2Check;
  private CheckBox bottomCheck;
  private CheckBox leftCheck;
  private CheckBox rightCheck;
  private CheckBox bsSelectorCheck;
  private Button addButton;
  private Button removeButton;
  private Button moveUpButton;
  private Button moveDownButton;
  private Button separatorButton;
  private Button spacerButton;
  private Button resetButton;
  private Button resetAllButton;

  public ToolbarConfigPage(ConfigDialog dialog) {
    super(dialog, "TITLE_TOOLBAR", "MSG_TOOLBAR");
  }

  @Override
  protected void initControls() {
    // This order sets the combo order, and index 0, the placeholder, is the initial value, so no
    // location is chosen when the page opens.
    String[] locations = {
        getString("TB_CHOOSE"), getString("TB_TOP"), getString("TB_TOP2"), getString("TB_BOTTOM"),
        getString("TB_LEFT"), getString("TB_RIGHT"), getString("TB_BS_SELECTOR")
    };

    // Stored items whose isAllowed is false are dropped here, so they never appear in the right
    // list.
    topItems = filterAllowed(GlobalSettings.getTopToolbarActions());
    top2Items = filterAllowed(GlobalSettings.getTop2ToolbarActions());
    leftItems = filterAllowed(GlobalSettings.getLeftToolbarActions());
    rightItems = filterAllowed(GlobalSettings.getRightToolbarActions());
    bottomItems = filterAllowed(GlobalSettings.getBottomToolbarActions());
    bsSelectorItems = filterAllowed(GlobalSettings.getBsSelectorActions());

    topCheck = createCheckBox("LBL_ENABLED", GlobalSettings.isTopToolbarEnabled());
    top2Check = createCheckBox("LBL_ENABLED", GlobalSettings.isTop2ToolbarEnabled());
    bottomCheck = createCheckBox("LBL_ENABLED", GlobalSettings.isBottomToolbarEnabled());
    leftCheck = createCheckBox("LBL_ENABLED", GlobalSettings.isLeftToolbarEnabled());
    rightCheck = createCheckBox("LBL_ENABLED", GlobalSettings.isRightToolbarEnabled());
    bsSelectorCheck = createCheckBox("LBL_ENABLED", GlobalSettings.isBsSelectorEnabled());
    locationCombo = createComboBox(locations, locations[0]);
    availableList = createToolList();
    toolbarList = createToolList();
    // Any change to the right list is copied into the current location's field, so the add,
    // remove, move, separator and spacer handlers never have to store their result themselves.
    addListChangeHandler(toolbarList, this::saveToolbarItems);
    // Double-click goes through fire, which does nothing on a disabled button, so it obeys
    // updateControlStates. The lambdas read the button fields when clicked, so it does not matter
    // that the buttons are assigned below.
    setOnDoubleClick(availableList, e -> addButton.fire());
    setOnDoubleClick(toolbarList, e -> removeButton.fire());
    addButton = createIconButton(Icon.ARROW_RIGHT);
    removeButton = createIconButton(Icon.ARROW_LEFT);
    moveUpButton = createIconButton(Icon.ARROW_UP);
    moveDownButton = createIconButton(Icon.ARROW_DOWN);
    separatorButton = createIconButton(Icon.SEPARATOR);
    spacerButton = createIconButton(Icon.SPACER);
    // Resets only the location now in the combo, from the matching GlobalSettings default list.
    // With the placeholder selected no branch matches, so only the refresh and markChanged run.
    resetButton = createButton("BTN_RESET", e -> {
      Object loc = locationCombo.getValue();
      if (Util.compare(loc, getString("TB_TOP")))
        topItems = filterAllowed(GlobalSettings.getDefaultStudies());
      if (Util.in(loc, getString("TB_TOP2")))
        top2Items = filterAllowed(GlobalSettings.getBuiltInStudies());
      if (Util.compare(loc, getString("TB_LEFT")))
        leftItems = filterAllowed(GlobalSettings.getBuiltInStudies());
      if (Util.compare(loc, getString("TB_RIGHT")))
        rightItems = filterAllowed(GlobalSettings.getBuiltInStudies());
      if (Util.compare(loc, getString("TB_BOTTOM")))
        bottomItems = filterAllowed(GlobalSettings.getBuiltInStudies());
      if (Util.compare(loc, getString("TB_BS_SELECTOR")))
        bsSelectorItems = filterAllowed(GlobalSettings.getAllStudies());
      refreshToolbarLists();
      markChanged();
    });
    // Restores all six locations at once, whatever location is selected. updateControlStates never
    // disables this button.
    resetAllButton = createButton("BTN_RESET_ALL", e -> {
      bsSelectorItems = filterAllowed(GlobalSettings.getAllStudies());
      topItems = filterAllowed(GlobalSettings.getDefaultStudies());
      bottomItems = filterAllowed(GlobalSettings.getBuiltInStudies());
      top2Items = filterAllowed(GlobalSettings.getBuiltInStudies());
      leftItems = filterAllowed(GlobalSettings.getBuiltInStudies());
      rightItems = filterAllowed(GlobalSettings.getBuiltInStudies());
      refreshToolbarLists();
      markChanged();
    });

    // The layout is rebuilt first so that the right check box is in the grid. The lists are then
    // reloaded for the new location, and the states are updated last because they depend on both.
    locationCombo.setOnAction(e -> {
      rebuildLayout();
      refreshToolbarLists();
      updateControlStates();
      availableList.requestFocus();
    });

    // The selection is copied first because getSelectedItems is a live view that changes as items
    // are removed from the left list.
    addButton.setOnAction(e -> {
      ArrayList list = new ArrayList(availableList.getSelectionModel().getSelectedItems());
      availableList.getItems().removeAll(list);
      availableList.getSelectionModel().clearSelection();
      int i = UIUtil.getInsertIndex(toolbarList);
      // A positive index inserts the block before that row, so index 3 puts the first added item
      // at position 3. Zero or a negative index appends to the end, so an index of 0 also appends.
      if (i > 0)
        toolbarList.getItems().addAll(i, list);
      else
        toolbarList.getItems().addAll(list);
      toolbarList.getSelectionModel().clearSelection();
      // Reselects the moved items so they can be reordered or moved back at once.
      for (Object item : list)
        toolbarList.getSelectionModel().select(item);
      UIUtil.scrollTo(toolbarList, list.get(0));
      markChanged();
    });

    // Items and indices are both copied before anything is removed, since removing items changes
    // the live selection.
    removeButton.setOnAction(e -> {
      ArrayList list = new ArrayList(toolbarList.getSelectionModel().getSelectedItems());
      ArrayList<Integer> indices = new ArrayList(toolbarList.getSelectionModel().getSelectedIndices());
      Collections.sort(indices);
      // each removal shifts the following indices down by one
      int offset = 0;
      // Example: with selected indices 1 and 3, the code removes index 1, then index 3 - 1 = 2,
      // which is the item that was at 3.
      for (Integer index : indices)
        toolbarList.getItems().remove(index.intValue() - offset++);
      toolbarList.getSelectionModel().clearSelection();
      // separators and spacers are not returned to the available list
      while (list.remove(Enums.Action.TB_SEPARATOR)) {
      }
      while (list.remove(Enums.Action.TB_SPACER)) {
      }
      // If only separators and spacers were removed, nothing goes back to the left list, and this
      // return keeps list.get(0) below from running on an empty list.
      if (list.isEmpty()) {
        markChanged();
        return;
      }
      availableList.getItems().addAll(list);
      availableList.getSelectionModel().clearSelection();
      for (Object item : list)
        availableList.getSelectionModel().select(item);
      UIUtil.scrollTo(availableList, list.get(0));
      markChanged();
    });

    // Only the right list can be reordered; the left list is always sorted by buildAvailableItems.
    moveUpButton.setOnAction(e -> {
      UIUtil.moveSelectionUp(toolbarList);
      markChanged();
    });

    moveDownButton.setOnAction(e -> {
      UIUtil.moveSelectionDown(toolbarList);
      markChanged();
    });

    // getSelectedIndex returns -1 when nothing is selected, and then the separator is appended.
    // Otherwise it goes before the selected item. Repeated separators are allowed.
    separatorButton.setOnAction(e -> {
      int index = toolbarList.getSelectionModel().getSelectedIndex();
      if (index < 0)
        toolbarList.getItems().add(Enums.Action.TB_SEPARATOR);
      else
        toolbarList.getItems().add(index, Enums.Action.TB_SEPARATOR);
      markChanged();
    });

    spacerButton.setOnAction(e -> {
      int index = toolbarList.getSelectionModel().getSelectedIndex();
      if (index < 0)
        toolbarList.getItems().add(Enums.Action.TB_SPACER);
      else
        toolbarList.getItems().add(index, Enums.Action.TB_SPACER);
      markChanged();
    });

    rebuildLayout();
  }

  /**
   * Every item must be an AllowedItem, since its name and graphic come from casts. Any selection
   * change enables or disables the buttons again.
   */
  private ListView createToolList() {
    ListView lv = createListView(300, -1, true, (item) -> {
      return ((AllowedItem) item).getName();
    }, (item) -> {
      return ((AllowedItem) item).getGraphic();
    });

    lv.setMaxWidth(Double.MAX_VALUE);
    lv.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      updateControlStates();
    });

    return lv;
  }

  /**
   * Clears the grid and resets the shared row counter, so it can run again on each location change
   * without leaving duplicate nodes.
   */
  private void rebuildLayout() {
    grid.getChildren().clear();
    row = 0;

    grid.add(createLabel("LBL_TOOLBAR"), 0, 0);
    grid.add(locationCombo, 1, 0);

    // Column 2 of row 0 gets the check box for the chosen location; the placeholder matches no
    // branch, so it gets none.
    Object loc = locationCombo.getValue();
    if (Util.compare(loc, getString("TB_TOP"))) {
      grid.add(topCheck, 2, 0);
    }
    if (Util.compare(loc, getString("TB_TOP2"))) {
      grid.add(top2Check, 2, 0);
    }
    if (Util.compare(loc, getString("TB_BOTTOM"))) {
      grid.add(bottomCheck, 2, 0);
    }
    if (Util.compare(loc, getString("TB_LEFT"))) {
      grid.add(leftCheck, 2, 0);
    }
    if (Util.compare(loc, getString("TB_RIGHT"))) {
      grid.add(rightCheck, 2, 0);
    }
    if (Util.compare(loc, getString("TB_BS_SELECTOR"))) {
      grid.add(bsSelectorCheck, 2, 0);
    }

    row++;

    VBox moveButtonsBox = createVBox(addButton, removeButton);
    moveButtonsBox.setAlignment(Pos.CENTER);

    VBox orderButtonsBox = createVBox(moveUpButton, moveDownButton, separatorButton, spacerButton);
    orderButtonsBox.setAlignment(Pos.CENTER);

    VBox.setVgrow(availableList, javafx.scene.layout.Priority.ALWAYS);
    VBox.setVgrow(toolbarList, javafx.scene.layout.Priority.ALWAYS);

    VBox availableListBox = createVBox(createLabel("LBL_AVAILABLE_ACTIONS"), availableList);
    VBox toolbarListBox = createVBox(createLabel("LBL_TOOLBAR_ACTIONS"), toolbarList);

    HBox.setHgrow(availableListBox, javafx.scene.layout.Priority.ALWAYS);
    HBox.setHgrow(toolbarListBox, javafx.scene.layout.Priority.ALWAYS);

    HBox listsBox = createHBox(new Node[]{availableListBox, moveButtonsBox, toolbarListBox, orderButtonsBox});
    listsBox.setAlignment(Pos.CENTER);
    listsBox.setMaxWidth(Double.MAX_VALUE);

    HBox resetBox = createHBox(new Node[]{resetButton, resetAllButton});
    resetBox.setAlignment(Pos.CENTER);
    resetBox.setMaxWidth(Double.MAX_VALUE);

    VBox.setVgrow(listsBox, javafx.scene.layout.Priority.ALWAYS);

    VBox mainContentBox = createVBox(listsBox, resetBox);
    mainContentBox.setAlignment(Pos.CENTER);

    GridPane.setHgrow(mainContentBox, javafx.scene.layout.Priority.ALWAYS);
    GridPane.setVgrow(mainContentBox, javafx.scene.layout.Priority.ALWAYS);

    // The content spans four columns of the row after the combo.
    grid.add(mainContentBox, 0, row, 4, 1);

    setDefaultFocus(locationCombo);
  }

  /**
   * Returns a new list and leaves the input unchanged. The input must not be null, and every
   * element must be an AllowedItem or the cast throws.
   */
  private List filterAllowed(List items) {
    ArrayList filtered = new ArrayList();
    for (Object item : items) {
      if (((AllowedItem) item).isAllowed())
        filtered.add(item);
    }
    return filtered;
  }

  /**
   * Everything except Reset All is disabled when no location is chosen or when the chosen
   * location's check box is cleared.
   */
  @Override
  public void updateControlStates() {
    Object loc = locationCombo.getValue();
    boolean enabled = true;
    if (Util.compare(loc, getString("TB_CHOOSE")))
      enabled = false;
    else if (Util.compare(loc, getString("TB_TOP")))
      enabled = topCheck.isSelected();
    else if (Util.compare(loc, getString("TB_TOP2")))
      enabled = top2Check.isSelected();
    else if (Util.compare(loc, getString("TB_BOTTOM")))
      enabled = bottomCheck.isSelected();
    else if (Util.compare(loc, getString("TB_LEFT")))
      enabled = leftCheck.isSelected();
    else if (Util.compare(loc, getString("TB_RIGHT")))
      enabled = rightCheck.isSelected();
    else if (Util.compare(loc, getString("TB_BS_SELECTOR")))
      enabled = bsSelectorCheck.isSelected();

    if (!enabled) {
      availableList.setDisable(true);
      toolbarList.setDisable(true);
      addButton.setDisable(true);
      removeButton.setDisable(true);
      moveUpButton.setDisable(true);
      moveDownButton.setDisable(true);
      separatorButton.setDisable(true);
      spacerButton.setDisable(true);
      resetButton.setDisable(true);
      return;
    }

    availableList.setDisable(false);
    toolbarList.setDisable(false);
    // With a location enabled, Add needs a selection on the left, and Remove and the move buttons
    // need one on the right. Separators can always be added, but spacers cannot be added to the
    // TB_BS_SELECTOR location.
    addButton.setDisable(Util.isEmpty(availableList.getSelectionModel().getSelectedItems()));
    removeButton.setDisable(Util.isEmpty(toolbarList.getSelectionModel().getSelectedItems()));
    moveUpButton.setDisable(Util.isEmpty(toolbarList.getSelectionModel().getSelectedItems()));
    moveDownButton.setDisable(Util.isEmpty(toolbarList.getSelectionModel().getSelectedItems()));
    separatorButton.setDisable(false);
    resetButton.setDisable(false);
    if (Util.compare(loc, getString("TB_BS_SELECTOR")))
      spacerButton.setDisable(true);
    else {
      spacerButton.setDisable(false);
    }
  }

  /**
   * The left list becomes every allowed item minus those already in the location; removeAll works
   * by equals. With the placeholder, the right list is emptied and the left list shows everything.
   */
  private void refreshToolbarLists() {
    Object loc = locationCombo.getValue();
    List currentItems = null;
    if (Util.compare(loc, getString("TB_CHOOSE"))) {
      toolbarList.getItems().clear();
      availableList.getItems().setAll(buildAvailableItems());
      return;
    }

    if (Util.compare(loc, getString("TB_TOP"))) {
      currentItems = topItems;
    } else if (Util.compare(loc, getString("TB_TOP2"))) {
      currentItems = top2Items;
    } else if (Util.compare(loc, getString("TB_BOTTOM"))) {
      currentItems = bottomItems;
    } else if (Util.compare(loc, getString("TB_LEFT"))) {
      currentItems = leftItems;
    } else if (Util.compare(loc, getString("TB_RIGHT"))) {
      currentItems = rightItems;
    } else if (Util.compare(loc, getString("TB_BS_SELECTOR"))) {
      currentItems = bsSelectorItems;
    }

    // A combo value that matches no location leaves both lists as they are.
    if (currentItems == null)
      return;

    List availableItems = buildAvailableItems();
    availableItems.removeAll(currentItems);
    availableList.getItems().setAll(availableItems);
    toolbarList.getItems().setAll(currentItems);
  }

  /**
   * Does nothing if called before initControls has created the lists. It subtracts the items now
   * in the right list, not a stored field, so unsaved edits are kept.
   */
  void refreshAvailable() {
    if (availableList == null)
      return;

    List available = buildAvailableItems();
    available.removeAll(toolbarList.getItems());
    availableList.getItems().setAll(available);
  }

  private void saveToolbarItems() {
    Object loc = locationCombo.getValue();
    ArrayList list = new ArrayList(toolbarList.getItems());
    // Nothing is stored while the placeholder is chosen, so the empty right list shown then never
    // overwrites a location's items.
    if (Util.compare(loc, getString("TB_CHOOSE")))
      return;

    if (Util.compare(loc, getString("TB_TOP"))) {
      topItems = list;
    } else if (Util.compare(loc, getString("TB_TOP2"))) {
      top2Items = list;
    } else if (Util.compare(loc, getString("TB_BOTTOM"))) {
      bottomItems = list;
    } else if (Util.compare(loc, getString("TB_LEFT"))) {
      leftItems = list;
    } else if (Util.compare(loc, getString("TB_RIGHT"))) {
      rightItems = list;
    } else if (Util.compare(loc, getString("TB_BS_SELECTOR"))) {
      bsSelectorItems = list;
    }
  }

  /**
   * Collects allowed items from four sources. Custom tools and tool groups are read from other
   * pages of the same dialog, so edits on those pages show up here, and a page that getPage cannot
   * find is skipped.
   */
  private List buildAvailableItems() {
    ArrayList list = new ArrayList();

    // Built-in toolbar actions
    for (Enums.Action action : Enums.Action.TOOLBAR) {
      // Separators and spacers are added only by their own buttons, so they are left out of the
      // candidates.
      if (action == Enums.Action.TB_SEPARATOR || action == Enums.Action.TB_SPACER)
        continue;
      if (action.isAllowed())
        list.add(action);
    }

    // Built-in tools
    for (Object tool : Enums.Tool.getToolBarTools()) {
      if (!((AllowedItem) tool).isAllowed())
        continue;
      list.add(tool);
    }

    // Custom tools
    CustomToolSet customToolSet = (CustomToolSet) dialog.getPage("TITLE_CUSTOM_TOOLS");
    if (customToolSet != null) {
      for (Object ct : customToolSet.getCustomTools()) {
        if (!((CustomTool) ct).isAllowed())
          continue;
        list.add(ct);
      }
    }

    // Tool groups
    ToolGroupSet toolGroupSet = (ToolGroupSet) dialog.getPage("TITLE_TOOL_GROUPS");
    if (toolGroupSet != null) {
      for (Object tg : toolGroupSet.getToolGroups()) {
        if (tg == null || !((ToolGroup) tg).isAllowed())
          continue;
        list.add(tg);
      }
    }

    // Null items sort first, and names compare with String.compareTo, which is case-sensitive:
    // "Zoom" sorts before "arrow" because uppercase letters come first.
    list.sort((Comparator<AllowedItem>) (o1, o2) -> {
      if (o1 == null)
      {
        return -1;
      }
      if (o2 == null)
      {
        return 1;
      }
      return o1.getName().compareTo(o2.getName());
    });
    return list;
  }

  /**
   * Each working list is passed as a new ArrayList, so GlobalSettings never holds the page's own
   * list object. Listeners are notified once, after all six locations are stored.
   */
  @Override
  protected void saveSettings() {
    GlobalSettings.setTopToolbarActions(new ArrayList(topItems));
    GlobalSettings.setTopToolbarEnabled(topCheck.isSelected());

    GlobalSettings.setBsSelectorActions(new ArrayList(bsSelectorItems));
    GlobalSettings.setBsSelectorEnabled(bsSelectorCheck.isSelected());

    GlobalSettings.setTop2ToolbarActions(new ArrayList(top2Items));
    GlobalSettings.setTop2ToolbarEnabled(top2Check.isSelected());

    GlobalSettings.setBottomToolbarActions(new ArrayList(bottomItems));
    GlobalSettings.setBottomToolbarEnabled(bottomCheck.isSelected());

    GlobalSettings.setLeftToolbarActions(new ArrayList(leftItems));
    GlobalSettings.setLeftToolbarEnabled(leftCheck.isSelected());

    GlobalSettings.setRightToolbarActions(new ArrayList(rightItems));
    GlobalSettings.setRightToolbarEnabled(rightCheck.isSelected());

    GlobalSettings.notifyConfigChanged(Enums.ConfigOption.TOOLBAR);
  }

  /**
   * List.equals is order-sensitive, so reordering alone counts as a change: stored [A, B] against
   * working [B, A] returns true.
   */
  @Override
  protected boolean hasChanges() {
    return !GlobalSettings.getTopToolbarActions().equals(topItems)
        || GlobalSettings.isTopToolbarEnabled() != topCheck.isSelected()
        || !GlobalSettings.getBsSelectorActions().equals(bsSelectorItems)
        || GlobalSettings.isBsSelectorEnabled() != bsSelectorCheck.isSelected()
        || !GlobalSettings.getTop2ToolbarActions().equals(top2Items)
        || GlobalSettings.isTop2ToolbarEnabled() != top2Check.isSelected()
        || !GlobalSettings.getBottomToolbarActions().equals(bottomItems)
        || GlobalSettings.isBottomToolbarEnabled() != bottomCheck.isSelected()
        || !GlobalSettings.getLeftToolbarActions().equals(leftItems)
        || GlobalSettings.isLeftToolbarEnabled() != leftCheck.isSelected()
        || !GlobalSettings.getRightToolbarActions().equals(rightItems)
        || GlobalSettings.isRightToolbarEnabled() != rightCheck.isSelected();
  }
}
