package controls;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.ui.component.MessagePane;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A dialog window: an icon and message at the top, the content, and the buttons at the bottom,
 * with a layer (the overlay) for messages shown over it. Texts given as message keys are
 * translated; other texts are shown as they are.
 */
public class BaseDialog extends Stage implements ColumnMenuItemSource
{
  private final Window owner;
  private final BorderPane main = new BorderPane();
  private final Overlay overlay = new Overlay();
  private final Label iconLabel = new Label();
  private final Label message = new Label();
  private final HBox buttons = new HBox(8);
  private final List<TextField> secretFields = new ArrayList<>();
  private boolean skipped;
  /** Fits the window to its content once the content changed. */
  protected final Decorator decorator = new Decorator();

  public class Decorator
  {
    public void redecorate() { if (isShowing()) sizeToScene(); }
  }

  public BaseDialog() { this(null, false); }

  public BaseDialog(Stage owner, boolean resizable)
  {
    this.owner = owner;
    if (owner != null) initOwner(owner);
    initModality(Modality.APPLICATION_MODAL);
    setResizable(resizable);
    iconLabel.setStyle("-fx-font-size: 22px;");
    message.setWrapText(true);
    HBox header = new HBox(12, iconLabel, message);
    header.setAlignment(Pos.CENTER_LEFT);
    header.setPadding(new Insets(12, 16, 6, 16));
    main.setTop(header);
    buttons.setAlignment(Pos.CENTER_RIGHT);
    buttons.setPadding(new Insets(8, 16, 12, 16));
    main.setBottom(buttons);
    setScene(new Scene(new StackPane(main, overlay)));
    setOnCloseRequest(e -> {
      e.consume();
      close();
    });
    setOnHidden(e -> { for (TextField f : secretFields) f.clear(); });
  }

  /** The window the dialog belongs to, or null. */
  public Window getOwnerWindow() { return owner; }

  public Overlay getOverlay() { return overlay; }

  @Override
  public Node getAnchorNode() { return main; }

  @Override
  public String translate(String key) { return MessageBundle.format(key); }

  public String getString(String key, Object... args) { return MessageBundle.format(key, args); }

  public void setIcon(Icon icon) { iconLabel.setText(iconText(icon)); }

  /** The message at the top, wrapped at the width. */
  public void setMessage(String text, double width)
  {
    message.setText(translate(text));
    message.setMaxWidth(width);
    message.setPrefWidth(width);
  }

  public void setContent(Node content) { main.setCenter(content); }

  public Node getContent() { return main.getCenter(); }

  public void setButtons(ButtonBase... b) { buttons.getChildren().setAll(b); }

  @Override
  public Button createButton(String key, EventHandler<ActionEvent> handler)
  {
    Button b = new Button(translate(key));
    b.setOnAction(handler);
    return b;
  }

  @Override
  public Label createLabel(String text) { return new Label(translate(text)); }

  public TextField createTextField(String text, double width, boolean required)
  {
    TextField f = new TextField(text);
    f.textProperty().addListener(o -> fireChange());
    f.setPrefWidth(width);
    if (required) f.setPromptText(translate("LBL_REQUIRED"));
    return f;
  }

  public TextField createInputField(String text, boolean required) { return createTextField(text, 200, required); }

  private final List<java.util.function.Supplier<String>> validators = new ArrayList<>();
  private final List<Button> okButtons = new ArrayList<>();

  /** OK is refused (disabled) while the field is empty, blanks aside. */
  public void setRequired(TextField field) { addValidator(field, () -> com.melsanex.common.Util.isEmpty(field.getText()) ? translate("E_REQUIRED") : null); }

  /** OK is refused (disabled, the message as the field's tip) while the field's text, trimmed, is one of the names. */
  public void addUniqueValidator(TextField field, List names, String message)
  {
    addValidator(field, () -> names.contains(com.melsanex.common.Util.trim(field.getText())) ? message : null);
  }

  private void addValidator(TextField field, java.util.function.Supplier<String> validator)
  {
    validators.add(validator);
    field.textProperty().addListener(o -> {
      String error = validator.get();
      field.setTooltip(error == null ? null : new javafx.scene.control.Tooltip(error));
      validate();
    });
    validate();
  }

  private void validate()
  {
    boolean ok = validators.stream().allMatch(v -> v.get() == null);
    for (Button b : okButtons) b.setDisable(!ok);
  }

  /** The OK button: the default button, disabled while a validator refuses the values. */
  public Button createOkButton(EventHandler<ActionEvent> handler)
  {
    Button b = createButton("BTN_OK", handler);
    b.setDefaultButton(true);
    okButtons.add(b);
    validate();
    return b;
  }

  public Button createCancelButton()
  {
    Button b = createButton("BTN_CANCEL", e -> close(true));
    b.setCancelButton(true);
    return b;
  }

  /** Closes the dialog, after OK (false) or when the user gave up (true). */
  public void close(boolean cancelled) { close(); }

  public CheckBox createCheckBox(String key, boolean selected)
  {
    CheckBox c = new CheckBox(translate(key));
    c.setSelected(selected);
    return c;
  }

  public ComboBox createComboBox(List items)
  {
    ComboBox c = new ComboBox();
    c.getItems().setAll(items);
    c.setPrefWidth(200);
    return c;
  }

  /** A field holding a secret: it is cleared when the dialog closes. */
  public void registerSecretField(TextField field) { secretFields.add(field); }

  /** The node that has the focus when the dialog opens. */
  public void setInitialFocus(Node node) { setOnShown(e -> node.requestFocus()); }

  public boolean isSkipped() { return skipped; }
  public void setSkipped(boolean skipped) { this.skipped = skipped; }

  /** Shows the error over the dialog; the handler runs when the user dismisses it. */
  public void showError(String title, String detail, EventHandler<ActionEvent> onDismiss)
  {
    com.melsanex.common.ui.UIUtil.runLater(() -> {
      MessagePane pane = new MessagePane(MessagePane.Type.ERROR, title, detail, 400);
      Button ok = new Button(translate("BTN_OK"));
      ok.setDefaultButton(true);
      ok.setOnAction(e -> {
        overlay.hidePane();
        if (onDismiss != null) onDismiss.handle(e);
      });
      pane.addButtons(ok);
      overlay.showPane(pane);
      ok.requestFocus();
    });
  }

  // --- forms of their own (chart data and drawing dialogs) ---------------------------------------

  /** The OK button made by createOkButton() and the button that saves (the default one of createButton). */
  protected Button okButton, saveButton;
  private final javafx.scene.layout.GridPane gridPane = new javafx.scene.layout.GridPane();
  private final javafx.scene.layout.VBox form = new javafx.scene.layout.VBox(8);
  private final List<Runnable> changeHandlers = new ArrayList<>();

  public BaseDialog(boolean resizable) { this(null, resizable); }

  /** A dialog over the window of the chart's drawing panel. */
  public BaseDialog(com.melsanex.platform.ui.draw.DrawingPanel panel)
  {
    this(panel != null && panel.getScene() != null && panel.getScene().getWindow() instanceof Stage st ? st : null, false);
  }

  public String translate(String key, Object... args) { return MessageBundle.format(key, args); }

  public Button createButton(String key) { return createButton(key, (EventHandler<ActionEvent>) null); }

  /** A button; the default one is the button that saves (saveButton). */
  public Button createButton(String key, boolean isDefault, EventHandler<ActionEvent> handler)
  {
    Button b = createButton(key, handler);
    b.setDefaultButton(isDefault);
    if (isDefault) saveButton = b;
    return b;
  }

  /** The OK button (okButton); it closes the dialog until given an action of its own. */
  public Button createOkButton()
  {
    okButton = createOkButton(e -> close(false));
    return okButton;
  }

  public void addButtons(ButtonBase... b) { buttons.getChildren().addAll(b); }

  /** A spinner of a price, stepped by a hundredth. */
  public javafx.scene.control.Spinner<Double> createPriceSpinner(Object ticker, double value)
  {
    javafx.scene.control.Spinner<Double> sp = new javafx.scene.control.Spinner<>(
        new javafx.scene.control.SpinnerValueFactory.DoubleSpinnerValueFactory(0, Double.MAX_VALUE, value, 0.01));
    config.ConfigPage.decimals(sp);
    sp.setEditable(true);
    sp.setPrefWidth(120);
    return sp;
  }

  /** A grid for a form of labels and fields. */
  public javafx.scene.layout.GridPane getGridPane()
  {
    gridPane.setHgap(8);
    gridPane.setVgap(4);
    return gridPane;
  }

  /** Adds a node to the dialog's form, below what it holds. */
  public void addContent(Node node)
  {
    form.getChildren().add(node);
    form.setPadding(new Insets(8, 16, 8, 16));
    setContent(form);
  }

  /** The nodes one above the other. */
  public javafx.scene.layout.VBox createLayout(Node... nodes)
  {
    javafx.scene.layout.VBox box = new javafx.scene.layout.VBox(8, nodes);
    box.setPadding(new Insets(8, 16, 8, 16));
    return box;
  }

  public javafx.scene.control.TableView createTable(boolean editable)
  {
    javafx.scene.control.TableView t = new javafx.scene.control.TableView();
    t.setEditable(editable);
    return t;
  }

  /** Runs the handler now and whenever a text field of the dialog changes. */
  public void onChange(Runnable handler)
  {
    changeHandlers.add(handler);
    handler.run();
  }

  private void fireChange() { for (Runnable r : new ArrayList<>(changeHandlers)) r.run(); }

  /** Shows that the dialog is at work: its form and buttons are blocked. */
  public void setProcessing(boolean b) { main.setDisable(b); }

  /** Busy: the dialog is blocked; no longer busy: its work is done and it closes. */
  public void setBusy(boolean busy)
  {
    main.setDisable(busy);
    if (!busy) close();
  }

  public void closeDialog(boolean ok) { close(!ok); }

  /** Asks the question; true when the user agreed. */
  public boolean confirm(String titleKey, String message)
  {
    javafx.scene.control.Alert a = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION, translate(message));
    a.initOwner(this);
    a.setTitle(translate(titleKey));
    a.setHeaderText(null);
    return a.showAndWait().filter(b -> b == javafx.scene.control.ButtonType.OK).isPresent();
  }

  /** Asks the question; the handler runs if the user agreed. */
  public void confirm(String titleKey, String messageKey, EventHandler<ActionEvent> handler)
  {
    if (confirm(titleKey, messageKey)) handler.handle(new ActionEvent());
  }
}
