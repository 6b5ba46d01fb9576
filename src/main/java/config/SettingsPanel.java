package config;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

/**
 * A page made of panels (editors of parts of the settings), laid out one above the other, with
 * buttons at the bottom. The panels report their changes to the registry (ConfigRegistry) and are
 * applied with the page.
 */
public class SettingsPanel extends ConfigPage
{
  /** The registry the page's panels report to. */
  protected final ConfigRegistry ConfigRegistry = new ConfigRegistry(this);
  /** The window the page is in. */
  protected final ConfigDialog window;
  private final List<Node> panels = new ArrayList<>();

  public SettingsPanel(ConfigDialog dialog, String titleKey)
  {
    super(dialog, titleKey);
    window = dialog;
  }

  public void addPanel(Node panel) { panels.add(panel); }

  /** Shows the settings in every panel again. */
  protected void refreshPanels() {}

  /** Puts the panels in the page, one above the other. */
  protected void layoutTabs()
  {
    VBox box = new VBox(10);
    box.getChildren().setAll(panels);
    ScrollPane sp = new ScrollPane(box);
    sp.setFitToWidth(true);
    setCenter(sp);
  }

  /** Shows the settings in the panels. */
  protected void loadContent()
  {
    refreshPanels();
    updateButtonState();
  }

  /** Brings the page's buttons up to date. */
  public void updateButtonState() {}

  @Override
  public void updateControlStates() { updateButtonState(); }

  public void selectTab(String titleKey) { window.selectTab(titleKey); }

  public Insets insets(double top, double right, double bottom, double left) { return new Insets(top, right, bottom, left); }

  @Override
  protected boolean isChanged()
  {
    for (Node n : panels) if (n instanceof ConfigRegistry.Editor e && e.isChanged()) return true;
    return super.isChanged();
  }

  @Override
  protected void applyChanges()
  {
    for (Node n : panels) if (n instanceof ConfigRegistry.Editor e) e.apply();
    super.applyChanges();
  }
}
