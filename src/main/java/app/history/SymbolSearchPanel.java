/*
 * Lays out the inherited symbol search controls in one row: labelled search text, type and
 * exchange selectors, then the search button.
 */
package app.history;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.service.srvc.ConnectionService;

import symbolsearch.SymbolSearchBase;

public class SymbolSearchPanel extends SymbolSearchBase {
  public SymbolSearchPanel(ConnectionService svc) {
    super(svc);
  }

  @Override
  protected void buildContent() {
    searchField.setPrefWidth(UIUtil.scale(300));
    // setAll replaces any existing children, so rebuilding never duplicates the row.
    contentPane.getChildren().setAll(createRow(createLabel("LBL_SEARCH_STRING"), searchField,
        createLabel("LBL_TYPE"), typeCombo,
        createLabel("LBL_EXCHANGE"), exchangeCombo, searchButton));
  }
}
