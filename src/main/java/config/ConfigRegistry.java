package config;

/**
 * What the editors on a settings page report to: they tell it when the user changed something,
 * and the page applies them with its other controls.
 */
public class ConfigRegistry
{
  /** An editor of part of a page's settings. */
  public interface Editor
  {
    /** Shows the settings edited again. */
    void refresh();

    /** True when the editor differs from the settings. */
    boolean isChanged();

    /** Writes the editor's values to the settings. */
    void apply();
  }

  private final ConfigPage page;

  public ConfigRegistry(ConfigPage page) { this.page = page; }

  /** An editor changed: the page counts as changed and its controls are updated. */
  public void changed() { page.controlChanged(); }
}
