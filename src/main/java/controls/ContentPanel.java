package controls;

import com.melsanex.platform.databean.Settings;

import config.ConfigPage;

import java.util.function.BooleanSupplier;

/**
 * A page of a preferences dialog that edits the dialog's settings, which the dialog hands over
 * when it adds the page.
 */
public class ContentPanel extends ConfigPage
{
  /** The page shown last in any preferences dialog, by title key. */
  private static String lastSelection;
  protected Settings settings;

  public ContentPanel(String titleKey) { super(null, titleKey); }

  public void setSettings(Settings settings) { this.settings = settings; }
  public Settings getSettings() { return settings; }

  /** The rule that enables the page's controls; run now and on every change. */
  public void setRefreshAction(Runnable r) { enableBinding(r); }

  /** Tells whether the page differs from its settings. */
  public void setChangedCheck(BooleanSupplier c) { addChangeCheck(c); }

  /** Writes the page into its settings on OK or Apply. */
  public void setSaveAction(Runnable r) { onApply(r); }

  public String currentSelection() { return getTitleKey(); }

  /** Remembers the page, so that the next preferences dialog opens on it. */
  public void storeSelection(String titleKey) { lastSelection = titleKey; }

  public static String getLastSelection() { return lastSelection; }
}
