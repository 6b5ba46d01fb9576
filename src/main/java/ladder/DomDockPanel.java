package ladder;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.DomRegistry;
import com.melsanex.platform.common.InstrumentViews;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.ui.console.ConsoleManager;
import com.melsanex.platform.ui.console.dock.ConsolePanel;
import com.melsanex.platform.ui.console.dock.ConsolePanelFactory;

import org.json.JSONObject;

/** The DOM of an instrument as a console panel (factory "domFactory"); its title follows the instrument. */
public class DomDockPanel extends ConsolePanel
{
  public DomDockPanel(DomPanel dom)
  {
    super(dom);
    setFactoryName("domFactory");
    addAction("OPEN_DOM", Icon.POPOUT, e -> InstrumentViews.openDom(dom.getInstrument()));
    dom.tickerProperty().addListener((p, o, n) -> updateTitle());
    updateTitle();
  }

  private void updateTitle()
  {
    MWInstrument i = getContent().getInstrument();
    setTitle(i == null ? "<DOM>" : "DOM:" + i.getSymbolDisplay());
  }

  @Override
  public DomPanel getContent() { return (DomPanel)super.getContent(); }

  @Override
  public void destroy()
  {
    getContent().destroy();
    super.destroy();
  }

  /**
   * Saves a DOM panel as {instrKey, settings} and makes it again: a DOM of the saved instrument (else
   * the console's), subscribed to the market, with its settings; none while DOMs are not available.
   */
  public static DockFactory createDockFactory()
  {
    return new ConsolePanelFactory()
    {
      @Override
      public String serialize(DockPanel panel)
      {
        DomPanel dom = (DomPanel)panel.getContent();
        return join(new String[] {instrumentEntry("instrKey", dom.getInstrument()), entry("settings", dom.toJSON())});
      }

      @Override
      public DockPanel fromJson(JSONObject json)
      {
        if (!AccountState.isDomEnabled()) return null;
        MWInstrument instr = findInstrument(json.str("instrKey", json.str("instr")));
        if (instr == null) instr = ConsoleManager.getInstance().getDefaultInstrument();
        DomPanel dom = new DomPanel(instr);
        dom.setSubscribed(true);
        dom.fromJSON(json.obj("settings"));
        // a new DOM (nothing saved) starts at the instrument's default quantity
        if (json.obj("settings") == null && instr != null) dom.quantityProperty().set(instr.getDefaultQuantity());
        DomRegistry.register(dom);
        return new DomDockPanel(dom);
      }
    };
  }
}
