/*
 * Visibility tab for a study. Either the general visibility control applies, or one of three
 * bar-size modes ties visibility to the graph's current bar size. The four radio buttons share one
 * toggle group and start from the component's three bar-size flags, which are read once at build
 * time; change detection compares against those captured values.
 */
package app.studies.settings;

import app.chart.ui.VisibilityControl;
import app.drawing.StudyContract;
import config.ConfigDialog;
import config.ConfigPage;

import com.melsanex.platform.ui.draw.Graph;

import static com.melsanex.platform.common.Enums.Visibility.EQUALS;
import static com.melsanex.platform.common.Enums.Visibility.GTE;
import static com.melsanex.platform.common.Enums.Visibility.LTE;

import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

public class VisibilityTab extends ConfigPage {
  private StudyContract component;
  private Graph graph;

  public VisibilityTab(ConfigDialog dialog, StudyContract component, Graph graph) {
    super(dialog, "TAB_VISIBILITY", "MSG_COMPONENT_VISIBILITY");
    this.component = component;
    this.graph = graph;
  }

  @Override
  protected void buildControls() {
    VisibilityControl vc = new VisibilityControl(component, graph);

    ToggleGroup tg = new ToggleGroup();
    boolean currentBarSize = component.isCurrentBarSize();
    boolean gteBarSize = component.isGteBarSize();
    boolean lteBarSize = component.isLteBarSize();
    // The default choice starts selected only when none of the three flags is set; for example,
    // flags false/true/false select r3 instead.
    RadioButton r1 = radioButton("LBL_USE_VISIBILITY_SETTING", !(currentBarSize || gteBarSize || lteBarSize), tg);
    RadioButton r2 = radioButton("LBL_VISIBLE_ON_CURRENT_BAR_SIZE_ONLY", currentBarSize, tg);
    RadioButton r3 = radioButton("LBL_VISIBLE_GTE_CURRENT_BAR_SIZE_ONLY", gteBarSize, tg);
    RadioButton r4 = radioButton("LBL_VISIBLE_LTE_CURRENT_BAR_SIZE_ONLY", lteBarSize, tg);

    Label l = createLabel("LBL_VISIBILITY");
    GridPane.setMargin(l, createInsets(4,0,0,0));
    addRow(l, vc);
    addLabeled("", r1);
    addLabeled("", r2);
    addLabeled("", r3);
    addLabeled("", r4);

    // The general control is only editable while the default choice is selected.
    addEnableRule(() -> vc.setDisable(! r1.isSelected()));

    addChangeRule(() -> vc.isChanged(component) ||
        r2.isSelected() != currentBarSize || r3.isSelected() != gteBarSize || r4.isSelected() != lteBarSize
    );

    addApplyAction(() -> {
      vc.apply(component);

      component.setCurrentBarSize(r2.isSelected());
      component.setGteBarSize(r3.isSelected());
      component.setLteBarSize(r4.isSelected());
      // vc.apply runs first; then the flags are rewritten from r2 to r4 and the chosen mode takes
      // the graph's bar size at apply time. With r1 selected all three flags become false and no
      // setVisibility call is made here.
      if (r2.isSelected()) component.setVisibility(EQUALS, graph.getBarSize());
      else if (r3.isSelected()) component.setVisibility(GTE, graph.getBarSize());
      else if (r4.isSelected()) component.setVisibility(LTE, graph.getBarSize());
    });
  }
}
