/*
 * Builds the guide's general page: a price spinner, written to the guide on apply, and a check box
 * for the guide's info property.
 */
package app.chart.ui;

import config.ConfigDialog;
import config.ConfigPage;

/** The guide's line: its price and whether its value is shown. */
public class GuideGeneralPage extends ConfigPage
{
  private final PropertiesDialog owner;

  public GuideGeneralPage(PropertiesDialog owner, ConfigDialog dialog)
  {
    super(dialog, "TAB_GENERAL", "MSG_GUIDE_GENERAL");
    this.owner = owner;
  }

  @Override
  protected void buildControls()
  {
    var guide = owner.getGuide();
    var price = createPriceSpinner(owner.getGraph(), guide.getPrice());
    addLabeled("LBL_PRICE", price);
    // The comparison is exact, so any spinner value other than the stored price counts as a
    // change.
    addChangeCheck(() -> com.melsanex.common.Util.toDouble(price.getValue()) != guide.getPrice());
    addApplyAction(() -> guide.setPrice(com.melsanex.common.Util.toDouble(price.getValue())));
    addLabeled("", checkBox(owner.getGuide(), "info", "LBL_SHOW_INFO"));
  }
}
