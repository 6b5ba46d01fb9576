/*
 * Shows a dialog that saves a drawing component's model settings as a named template of that
 * component's template type. A table lists the existing templates of the type. Selecting one
 * copies its name into the text field, dragging rows stores the new order and double-clicking
 * fires the save button. Saving looks up the trimmed name, asks before overwriting, stores the
 * model's JSON, registers the template, runs the optional callback and then closes.
 */
package app.chart.ui;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.fx.RowDragHandler;
import com.melsanex.platform.databean.Columns;
import com.melsanex.platform.databean.ComponentTemplate;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.ui.draw.component.DrawingComponent;

import controls.BaseDialog;
import app.drawing.ComponentModel;

import java.util.ArrayList;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

/**
 * Dialog that saves the settings of a drawing component as a named template.
 */
public class SaveTemplateDialog extends BaseDialog
{
  /**
   * Its template type is used to find and create templates, and its JSON becomes the saved
   * settings.
   */
  private ComponentModel templateSource;
  private TextField templateNameField;
  private Runnable saveCallback;

  public SaveTemplateDialog(DrawingComponent src, Runnable cb)
  {
    super(false);
    setTitle(translate("TITLE_CMP_SAVE_AS_TEMPLATE", src.getTypeName()));
    setIcon(Icon.SAVE_AS);
    setMessage("MSG_SAVE_AS_TEMPLATE", 550);

    String type = src.getModel().getTemplateType();
    templateSource = src.getModel();
    templateNameField = createTextField("", 300, true);
    addContent(templateNameField);

    // The callback runs only after the template has been registered.
    saveCallback = cb;
    setButtons(createButton("BTN_SAVE_AS", true, h->saveTemplate()), createCancelButton());

    TableConfig config = new TableConfig(Columns.Template.CMP);
    TableView table = createTable(false);
    table.setPrefHeight(300);
    // The table is filled once, at construction, with the templates of this type.
    table.getItems().setAll(ComponentTemplate.getAll(type));

    config.configure(table);
    // After a drag, the whole table list in its new order replaces the stored templates of this
    // type.
    new RowDragHandler((node, items)
        -> ComponentTemplate.setAll(type, new ArrayList(table.getItems())))
      .install(table);

    table.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
      ComponentTemplate template = (ComponentTemplate)table.getSelectionModel().getSelectedItem();
      if (template == null) return;
      templateNameField.setText(template.getName());
    });

    // A double-click saves through saveButton, so it does nothing while that button is disabled.
    table.setOnMouseClicked(ev -> {if (UIUtil.isDoubleClick(ev)) saveButton.fire();});
    setContent(createLayout(createRow(createLabel("LBL_TEMPLATE_NAME"), templateNameField), table));
    // Keeps the save button disabled while the name field is empty.
    onChange(()-> saveButton.setDisable(Util.isEmpty(templateNameField.getText())));
    setInitialFocus(templateNameField);
  }

  private void saveTemplate()
  {
    String name = Util.trim(templateNameField.getText());
    // The lookup uses the trimmed name and the template type. If a match exists, declining the
    // overwrite prompt leaves the dialog open.
    ComponentTemplate template = ComponentTemplate.find(templateSource.getTemplateType(), name);
    if (template != null && !confirm("TITLE_OVERWRITE_EXISTING_TEMPLATE", translate("MSG_OVERWRITE_EXISTING_TEMPLATE", name)))
      return;

    if (template == null)
      template = new ComponentTemplate(templateSource.getTemplateType(), name);
    // An existing template keeps its object and only gets new settings.
    template.setSettings(templateSource.toJSON());
    System.err.println(templateSource.toJSON());
    ComponentTemplate.register(template);
    // The callback runs after registration, and the dialog closes last.
    if (saveCallback != null) saveCallback.run();
    closeDialog(false);
  }
}
