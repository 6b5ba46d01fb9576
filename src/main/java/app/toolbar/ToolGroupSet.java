package app.toolbar;

import com.melsanex.platform.common.GlobalSettings;

import config.ConfigDialog;
import config.ConfigPage;

import java.util.ArrayList;
import java.util.List;

import model.AllowedItem;

/** The user's groups of drawing tools, which toolbars can hold. */
public class ToolGroupSet extends ConfigPage
{
  public ToolGroupSet(ConfigDialog dialog) { super(dialog, "TITLE_TOOL_GROUPS", "MSG_TOOL_GROUPS"); }

  /** The tool groups, as the settings keep them. */
  public List getToolGroups() { return new ArrayList(GlobalSettings.getToolGroups()); }

  @Override
  protected void buildControls()
  {
    var list = createListView(300, 300, false, o -> ((AllowedItem) o).getName(), null);
    list.getItems().setAll(getToolGroups());
    addFull(list);
  }
}
