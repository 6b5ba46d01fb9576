package config;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.platform.common.MessageBundle;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A settings window of pages, one tab each, with OK, Apply and Cancel. The pages are made the
 * first time the window is shown (buildPages), then each page builds its controls when its tab is
 * first selected. OK and Apply commit every page that has changes; Apply is enabled while a page
 * has changes.
 */
public class ConfigDialog extends Stage
{
  protected final Button okButton, applyButton, cancelButton;
  private final List<ConfigPage> pages = new ArrayList<>();
  private final TabPane tabs = new TabPane();
  private final BorderPane root = new BorderPane();
  private final HBox buttonBar = new HBox(8);
  private boolean pagesBuilt;

  public ConfigDialog()
  {
    initModality(Modality.APPLICATION_MODAL);
    okButton = new Button(translate("BTN_OK"));
    applyButton = new Button(translate("BTN_APPLY"));
    cancelButton = new Button(translate("BTN_CANCEL"));
    okButton.setDefaultButton(true);
    cancelButton.setCancelButton(true);
    okButton.setOnAction(e -> {
      commitChanges();
      close();
    });
    applyButton.setOnAction(e -> commitChanges());
    cancelButton.setOnAction(e -> close());
    applyButton.setDisable(true);
    tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
    tabs.getSelectionModel().selectedItemProperty().addListener((o, was, now) -> { if (now != null) ((ConfigPage) now.getContent()).ensureBuilt(); });
    root.setCenter(tabs);
    buttonBar.setAlignment(Pos.CENTER_RIGHT);
    buttonBar.setPadding(new Insets(8, 10, 10, 10));
    root.setBottom(buttonBar);
    addButtons(okButton, applyButton, cancelButton);
    setScene(new Scene(root));
    setOnShowing(e -> ensurePages());
  }

  /** Makes the pages; called once, before the window is first shown. */
  protected void buildPages() {}

  /** Makes the pages and their tabs if not done yet, and builds the first page. */
  public void ensurePages()
  {
    if (pagesBuilt) return;
    pagesBuilt = true;
    buildPages();
    if (!pages.isEmpty()) pages.get(0).ensureBuilt();
    if (getWidth() <= 0 || Double.isNaN(getWidth())) setWidth(scale(getPreferredWidth()));
    if (getHeight() <= 0 || Double.isNaN(getHeight())) setHeight(scale(getPreferredHeight()));
  }

  public int getPreferredWidth() { return 560; }
  public int getPreferredHeight() { return 440; }

  /** The size in pixels for the screen (the UI is not scaled). */
  public int scale(int size) { return size; }

  public void addPage(ConfigPage page)
  {
    if (page == null || pages.contains(page)) return;
    pages.add(page);
    Tab t = new Tab(page.translate(page.getTitleKey()), page);
    tabs.getTabs().add(t);
  }

  public List<ConfigPage> getPages() { return new ArrayList<>(pages); }

  /** The page of that title key, or null. */
  public ConfigPage getPage(String titleKey)
  {
    for (ConfigPage p : pages) if (Util.compare(p.getTitleKey(), titleKey)) return p;
    return null;
  }

  /** Shows the page of that title key. */
  public void selectTab(String titleKey)
  {
    for (Tab t : tabs.getTabs()) if (Util.compare(((ConfigPage) t.getContent()).getTitleKey(), titleKey)) tabs.getSelectionModel().select(t);
  }

  /** Commits every page that has changes, then tells the subclass (changesCommitted). */
  public void commitChanges()
  {
    for (ConfigPage p : pages) p.commit();
    changesCommitted();
    updateButtons();
  }

  /** Called after the pages were committed. */
  protected void changesCommitted() {}

  /** A page's control changed. */
  void pageChanged(ConfigPage page) { updateButtons(); }

  /** True when a page has changes not yet committed. */
  public boolean hasChanges()
  {
    for (ConfigPage p : pages) if (p.isBuilt() && p.hasChanges()) return true;
    return false;
  }

  private void updateButtons() { applyButton.setDisable(!hasChanges()); }

  /** The dialog belongs to the window the node is shown in (it opens over it and gives it the focus back). */
  protected void ownedBy(Node node)
  {
    if (getOwner() == null && !isShowing() && node != null && node.getScene() != null && node.getScene().getWindow() != null)
      initOwner(node.getScene().getWindow());
  }

  public void addButtons(Node... nodes)
  {
    Region gap = new Region();
    HBox.setHgrow(gap, Priority.ALWAYS);
    buttonBar.getChildren().setAll(gap);
    buttonBar.getChildren().addAll(nodes);
  }

  /** Adds a menu item of the text key that runs the handler. */
  public MenuItem addMenuItem(List<MenuItem> items, String key, EventHandler<ActionEvent> handler)
  {
    MenuItem m = new MenuItem(translate(key));
    m.setOnAction(handler);
    items.add(m);
    return m;
  }

  /** The icon is named in the title bar's text only by the title itself: windows here carry no icon images. */
  public void setIcon(Icon icon) {}

  /** Busy: the window's controls are blocked; no longer busy: its work is done and it closes. */
  public void setBusy(boolean busy)
  {
    root.setDisable(busy);
    if (!busy) close();
  }

  public void showMessage(String titleKey, String msgKey)
  {
    Alert a = new Alert(Alert.AlertType.INFORMATION, translate(msgKey));
    a.initOwner(this);
    a.setTitle(translate(titleKey));
    a.setHeaderText(null);
    a.show();
  }

  public String translate(String key) { return Util.isEmpty(key) ? "" : MessageBundle.format(key); }
  public String translate(String key, Object... args) { return MessageBundle.format(key, args); }
}
