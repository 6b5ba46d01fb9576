package ui;

import com.melsanex.platform.common.Enums.Tool;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;

/** A choice of drawing tool (e.g. the tool a chart's mouse starts with). */
public class ToolChooser extends ComboBox<Tool>
{
  public ToolChooser(Tool tool)
  {
    getItems().setAll(Tool.values());
    setValue(tool);
  }

  public Tool getTool() { return getValue(); }
  public void setTool(Tool tool) { setValue(tool); }
  public ObjectProperty<Tool> toolProperty() { return valueProperty(); }
}
