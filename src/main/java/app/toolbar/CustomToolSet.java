package app.toolbar;

import com.melsanex.platform.common.GlobalSettings;

import config.ConfigDialog;
import config.ConfigPage;

import java.util.ArrayList;
import java.util.List;

import model.AllowedItem;

/** The user's custom tools (tools set up from the built-in ones), which toolbars can hold. */
public class CustomToolSet extends ConfigPage
{
  public CustomToolSet(ConfigDialog dialog) { super(dialog, "TITLE_CUSTOM_TOOLS", "MSG_CUSTOM_TOOLS"); }

  /** The custom tools, as the settings keep them. */
  public List getCustomTools() { return new ArrayList(GlobalSettings.getCustomTools()); }

  @Override
  protected void buildControls()
  {
    var list = createListView(300, 300, false, o -> ((AllowedItem) o).getName(), null);
    list.getItems().setAll(getCustomTools());
    addFull(list);
  }
}
