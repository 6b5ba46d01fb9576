/*
 * Builds one tab of the settings dialog and tracks whether it holds edits. The dialog calls
 * ensureBuilt when the tab is first selected, which runs the four hooks with change reporting off
 * and then the enable rules. Bound controls are registered through bind as a load, apply and
 * compare triple on a settings key. Every control reports edits through watch to controlChanged,
 * which reruns the rules and lets the dialog update its Apply button. commit, on OK or Apply,
 * saves only a built page that has changes.
 */
package config;

import app.studies.settings.CircleOption;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.MessageBundle;
import com.melsanex.platform.databean.Settings;
import com.melsanex.platform.sdk.common.FontInfo;

import controls.ColorButton;
import controls.FontButton;
import controls.LinesEditor;
import controls.QuantityPanel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * One page (tab) of a settings dialog. Its controls are built the first time the page is shown, by
 * the hook the page overrides (buildContent, createControls, initControls or buildControls), so a
 * page may set its own fields after calling this constructor. Controls made with a settings object
 * and a key are bound: they start from the key's value, count as changed while they differ from it,
 * and write it when the page is applied. Other controls take part through change checks and apply
 * actions. Enable rules run whenever a control changes.
 */
public class ConfigPage extends BorderPane
{
  /**
   * May be null, in which case edits are reported to no dialog.
   */
  protected final ConfigDialog dialog;
  private final String titleKey, msgKey;
  /**
   * The grid the addRow helpers fill; it becomes the page's center when no hook sets one. row is
   * the next free grid row.
   */
  protected GridPane grid = createGrid(4);
  protected int row;
  /**
   * built makes ensureBuilt run once. changed is a forced change flag, set by markChanged and
   * cleared by commit. updating silences controlChanged while code fills controls.
   */
  private boolean built, changed, updating;

  /**
   * Kept in registration order; applyChanges writes them in this order.
   */
  private final List<Bound> bound = new ArrayList<>();
  private final List<BooleanSupplier> changeChecks = new ArrayList<>();
  private final List<Runnable> applyActions = new ArrayList<>();
  private final List<Runnable> enableRules = new ArrayList<>();
  /**
   * Each settings object named in a bind, without repeats, in order of first use.
   */
  private final List<Settings> settingsUsed = new ArrayList<>();
  private Node defaultFocus;

  /** A control bound to a key of a settings object. */
  private record Bound(Settings settings, String key, Runnable load, Runnable apply, BooleanSupplier changed) {}

  public ConfigPage(ConfigDialog dialog, String titleKey, String msgKey)
  {
    this.dialog = dialog;
    this.titleKey = titleKey;
    this.msgKey = msgKey;
    setPadding(new Insets(10));
  }

  public ConfigPage(ConfigDialog dialog, String titleKey) { this(dialog, titleKey, null); }

  public String getTitleKey() { return titleKey; }
  public String getMessageKey() { return msgKey; }
  public ConfigDialog getDialog() { return dialog; }

  /** Builds the controls once. */
  public void ensureBuilt()
  {
    if (built) return;
    built = true;
    // updating stays set through all the hooks, so controls filled during the build neither mark
    // the page changed nor call the dialog. The finally block clears it even when a hook throws.
    updating = true;
    try
    {
      buildContent();
      createControls();
      initControls();
      buildControls();
      // A page whose hooks set no center shows the grid they filled through addRow.
      if (getCenter() == null) setCenter(grid);
    }
    finally
    {
      updating = false;
    }
    // The rules run here, after updating is off, because rules added before the build were
    // deferred by addEnableRule.
    runRules();
    updateControlStates();
  }

  public boolean isBuilt() { return built; }

  // --- hooks ---------------------------------------------------------------------------------------

  protected void buildContent() {}
  /**
   * All four hooks run in this order inside ensureBuilt; a page may use any of them.
   */
  protected void createControls() {}
  protected void initControls() {}
  protected void buildControls() {}

  /** Brings the controls' enabled states up to date. */
  public void updateControlStates() {}

  /** True when a control differs from what it edits. */
  protected boolean isChanged()
  {
    // The forced flag is checked first, then each bound control against its key, then the page's
    // own checks. Example: after applyDefaults every bound control matches its key again, so only
    // changed keeps the page counted as changed.
    if (changed) return true;
    for (Bound b : bound) if (b.changed().getAsBoolean()) return true;
    for (BooleanSupplier c : changeChecks) if (c.getAsBoolean()) return true;
    return false;
  }

  protected boolean hasChanges() { return isChanged(); }

  /** Writes the bound controls, then runs the apply actions. */
  protected void applyChanges()
  {
    // Bound keys are written before the actions run, so an action can read the new values from the
    // settings. The actions run from a copy, so one may add another without breaking the loop.
    for (Bound b : bound) b.apply().run();
    for (Runnable r : new ArrayList<>(applyActions)) r.run();
  }

  /**
   * commit goes through here, so an override replaces both the bound writes and the apply actions
   * unless it calls super.
   */
  protected void saveSettings() { applyChanges(); }

  /** Puts the page back to its defaults; what that means is up to the page. */
  public void resetDefaults() {}

  /** Applies the page when it has changes; the dialog calls this on OK and Apply. */
  public void commit()
  {
    // An unbuilt page has no controls to read, yet ConfigDialog.commitChanges calls this for every
    // page. After saveSettings the bound controls equal their keys, and clearing changed then
    // makes hasChanges false.
    if (!built || !hasChanges()) return;
    saveSettings();
    changed = false;
  }

  /** Brings the controls' states up to date: the enable rules run. */
  public void refresh()
  {
    runRules();
    updateControlStates();
  }

  /** Shows the values the bound controls edit again (after they changed elsewhere). */
  private void reload()
  {
    // Loading sets control values, and without updating the watch listeners would report each one
    // as a user edit.
    updating = true;
    try { for (Bound b : bound) b.load().run(); }
    finally { updating = false; }
    refresh();
  }

  // --- change tracking -------------------------------------------------------------------------

  /** Counts the page as changed until it is applied. */
  public void markChanged()
  {
    changed = true;
    controlChanged();
  }

  /** Called when any control changed: runs the rules and tells the dialog. */
  protected void controlChanged()
  {
    // Skipped while updating, so builds and reloads stay silent. Otherwise the rules rerun and the
    // dialog recomputes its Apply button through pageChanged.
    if (updating) return;
    runRules();
    updateControlStates();
    if (dialog != null) dialog.pageChanged(this);
  }

  /**
   * Iterates a copy, so a rule may register further rules.
   */
  private void runRules() { for (Runnable r : new ArrayList<>(enableRules)) r.run(); }

  /**
   * A rule added before the build waits for ensureBuilt; one added after it runs at once.
   */
  public void addEnableRule(Runnable r) { enableRules.add(r); if (built) r.run(); }
  public void addUpdater(Runnable r) { addEnableRule(r); }
  public void enableBinding(Runnable r) { addEnableRule(r); }
  public void addChangeRule(BooleanSupplier c) { changeChecks.add(c); }
  public void addChangeCheck(BooleanSupplier c) { changeChecks.add(c); }
  public void addApplyAction(Runnable r) { applyActions.add(r); }
  public void onApply(Runnable r) { applyActions.add(r); }

  /**
   * Any invalidation of the observable counts as an edit.
   */
  private void watch(javafx.beans.Observable o) { o.addListener(x -> controlChanged()); }

  /**
   * load runs at once, so the control shows the key's value before the caller attaches its watch.
   * The null check keeps null out of settingsUsed.
   */
  private void bind(Settings s, String key, Runnable load, Runnable apply, BooleanSupplier changed)
  {
    if (s != null && !settingsUsed.contains(s)) settingsUsed.add(s);
    bound.add(new Bound(s, key, load, apply, changed));
    load.run();
  }

  /** The settings object the bound controls of the page edit (the first, when several). */
  public Settings getCurrentSettings() { return settingsUsed.isEmpty() ? null : settingsUsed.get(0); }

  /** Copies the defaults' values into the settings and shows them. */
  public void applyDefaults(Settings current, Settings defaults)
  {
    // Only keys bound to this same settings object, by identity, are copied. markChanged is needed
    // because after reload every bound control equals its key again, so without it the page would
    // show no changes and commit would not run saveSettings and its apply actions.
    if (current == null || defaults == null) return;
    for (Bound b : bound)
      if (b.settings() == current && b.key() != null) current.set(b.key(), defaults.get(b.key()));
    reload();
    markChanged();
  }

  // --- texts -----------------------------------------------------------------------------------

  public String translate(String key) { return Util.isEmpty(key) ? "" : MessageBundle.format(key); }
  public String translate(String key, Object... args) { return MessageBundle.format(key, args); }
  public String getString(String key) { return translate(key); }

  // --- bound controls --------------------------------------------------------------------------

  public CheckBox checkBox(Settings s, String key, String labelKey)
  {
    CheckBox c = new CheckBox(translate(labelKey));
    // Loading, writing and comparing all go through getBoolean and setBoolean on the same key.
    bind(s, key, () -> c.setSelected(s.getBoolean(key)), () -> s.setBoolean(key, c.isSelected()), () -> c.isSelected() != s.getBoolean(key));
    watch(c.selectedProperty());
    return c;
  }

  public CheckBox checkBox(Settings s, String key) { return checkBox(s, key, ""); }
  public CheckBox createCheckBox(Settings s, String key, String labelKey) { return checkBox(s, key, labelKey); }
  public CheckBox addCheckBox(Settings s, String key, String labelKey) { return checkBox(s, key, labelKey); }

  public ComboBox comboBox(Settings s, String key, Object[] values) { return comboBox(s, key, Arrays.asList(values)); }

  public ComboBox comboBox(Settings s, String key, List values)
  {
    ComboBox c = new ComboBox();
    c.getItems().setAll(values);
    bind(s, key, () -> c.setValue(s.get(key)), () -> s.set(key, c.getValue()), () -> !Util.compare(c.getValue(), s.get(key)));
    watch(c.valueProperty());
    return c;
  }

  /** A choice of the constants of the key's enum. */
  public ComboBox comboBox(Settings s, String key)
  {
    // The choices are the constants of the enum of the key's current value; getDeclaringClass also
    // covers constants with their own bodies. A key holding null or a non-enum value gives an
    // empty choice.
    Object v = s.get(key);
    Object[] values = v instanceof Enum<?> e ? e.getDeclaringClass().getEnumConstants() : new Object[0];
    return comboBox(s, key, values);
  }

  public ComboBox createComboBox(Settings s, String key, Object[] values) { return comboBox(s, key, values); }
  public ComboBox createComboBox(Settings s, String key, List values) { return comboBox(s, key, values); }
  public ComboBox combo(Settings s, String key, Object[] values) { return comboBox(s, key, values); }
  public ComboBox combo(Settings s, String key, List values) { return comboBox(s, key, values); }

  /** A choice of label alignment. */
  public ComboBox createAlignEditor(Settings s, String key) { return comboBox(s, key, Align.values()); }

  /** A number spinner; the value keeps the type of the key's value (int, long, float or double). */
  public Spinner spinner(Settings s, String key, double min, double max, double step)
  {
    Object v = s.get(key);
    // The integer factory is used when the key holds an Integer or Long. Any other value gives a
    // decimal spinner, starting at 0 when the value is not a number.
    Spinner sp = numberSpinner(v instanceof Number n ? n : 0, min, max, step, v instanceof Integer || v instanceof Long);
    // toFactoryValue hands the factory an int or a double to match its kind, and toType writes the
    // value back as the type the key held, so an Integer key stays an Integer.
    bind(s, key, () -> sp.getValueFactory().setValue(toFactoryValue(sp, s.get(key))), () -> s.set(key, toType(sp.getValue(), s.get(key))),
        () -> !sameNumber(sp.getValue(), s.get(key)));
    watch(sp.valueProperty());
    return sp;
  }

  public Spinner createSpinner(Settings s, String key, double min, double max, double step) { return spinner(s, key, min, max, step); }
  public Spinner addSpinner(Settings s, String key, double min, double max, double step) { return spinner(s, key, min, max, step); }

  public CircleOption circleOption(Settings s, String key, Color def, boolean toggleable)
  {
    CircleOption c = new CircleOption(null, def, toggleable);
    // The change check compares the option with the key's value as CircleOption.toInfo turns it,
    // using the same default and toggle flag, so both sides are compared in one form.
    bind(s, key, () -> c.setValue(s.get(key)), () -> s.set(key, c.getValue()), () -> !Util.compare(c.getValue(), CircleOption.toInfo(s.get(key), def, toggleable)));
    c.setOnChange(this::controlChanged);
    return c;
  }

  /** An option of a colour, not bound to a key. */
  public CircleOption addCircleOption(Object value, boolean toggleable)
  {
    // Not bound, so applyChanges never writes it; its edits still reach controlChanged through
    // setOnChange.
    CircleOption c = new CircleOption(value, null, toggleable);
    c.setOnChange(this::controlChanged);
    return c;
  }

  public CircleOption addCircleOption(Settings s, String key, boolean toggleable) { return circleOption(s, key, null, toggleable); }

  public ColorButton colorButton(Settings s, String key)
  {
    ColorButton b = new ColorButton(null);
    bind(s, key, () -> b.setColor((Color) s.get(key)), () -> s.set(key, b.getColor()), () -> !Util.compare(b.getColor(), s.get(key)));
    watch(b.valueProperty());
    return b;
  }

  public ColorButton createColorEditor(Settings s, String key) { return colorButton(s, key); }
  public ColorButton addColorButton(Settings s, String key) { return colorButton(s, key); }

  public app.ui.controls.ColorPicker colorPicker(Settings s, String key)
  {
    app.ui.controls.ColorPicker b = new app.ui.controls.ColorPicker(null);
    bind(s, key, () -> b.setColor((Color) s.get(key)), () -> s.set(key, b.getColor()), () -> !Util.compare(b.getColor(), s.get(key)));
    watch(b.valueProperty());
    return b;
  }

  public app.indicators.IndicatorPicker indicatorPicker(Settings s, String key)
  {
    app.indicators.IndicatorPicker p = new app.indicators.IndicatorPicker(key);
    bind(s, key, () -> p.setValue(s.get(key)), () -> s.set(key, p.getValue()), () -> {
      Object v = s.get(key);
      // Only the on/off state counts as a change. An IndicatorInfo compares by isEnabled; any
      // other value counts as on only when it is Boolean.TRUE.
      return p.isSelected() != (v instanceof com.melsanex.platform.sdk.common.IndicatorInfo i ? i.isEnabled() : Boolean.TRUE.equals(v));
    });
    watch(p.selectedProperty());
    return p;
  }

  /** The number of lines (e.g. of a channel). */
  public LinesEditor createLinesEditor(Settings s, String key)
  {
    LinesEditor e = new LinesEditor();
    // Util.toInt turns the stored value into the line count, both for loading and for comparing.
    bind(s, key, () -> e.setLines(Util.toInt(s.get(key))), () -> s.set(key, e.getLines()), () -> e.getLines() != Util.toInt(s.get(key)));
    watch(e.valueProperty());
    return e;
  }

  /**
   * A line's colour, width and dash (a RatioLineStyle); the defaults give the colour shown while
   * the line has none. With custom set the line counts as set by the user once edited.
   */
  public HBox createLineEditor(Settings s, String key, Object defaults, boolean custom)
  {
    ColorButton color = new ColorButton(null);
    Spinner width = numberSpinner(1.0, 0.5, 10, 0.5, false);
    ComboBox<String> dash = new ComboBox<>();
    dash.getItems().setAll(DASHES);
    // A key holding no style loads as no colour, width 1.0 and Solid; the change check uses the
    // same fallbacks, so an untouched editor counts as unchanged.
    bind(s, key, () -> {
      styles.RatioLineStyle l = (styles.RatioLineStyle) s.get(key);
      color.setColor(l == null ? null : l.getColor());
      width.getValueFactory().setValue(l == null ? 1.0 : (double) l.getWidth());
      dash.setValue(dashName(l == null ? null : l.getDash()));
    }, () -> {
      // The edits go to copy() of the stored style, or to a new style when the key holds none, and
      // the result is set back on the key.
      styles.RatioLineStyle l = s.get(key) == null ? new styles.RatioLineStyle() : ((styles.RatioLineStyle) s.get(key)).copy();
      l.setColor(color.getColor());
      l.setWidth(Util.toDouble(width.getValue()).floatValue());
      l.setDash(dashOf(dash.getValue()));
      // custom can only set the flag; without it the flag stays as the copied style had it.
      if (custom) l.setCustom(true);
      s.set(key, l);
    }, () -> {
      styles.RatioLineStyle l = (styles.RatioLineStyle) s.get(key);
      return !Util.compare(color.getColor(), l == null ? null : l.getColor()) || Util.toDouble(width.getValue()) != (l == null ? 1.0 : l.getWidth())
          || !Util.compare(dash.getValue(), dashName(l == null ? null : l.getDash()));
    });
    watch(color.valueProperty());
    watch(width.valueProperty());
    watch(dash.valueProperty());
    return hbox(color, width, dash);
  }

  /**
   * A name's index here is the dash code that dashOf and dashName map to and from arrays.
   */
  private static final List<String> DASHES = List.of("Solid", "Dash", "Dot", "Dash Dot");

  private static String dashName(float[] d)
  {
    // Reading infers the name from the array's shape: no entries means Solid, four or more Dash
    // Dot, and otherwise a first entry up to 2 means Dot. Example: {6, 4} gives Dash, {2, 3} Dot
    // and {6, 3, 2, 3} Dash Dot, so each array dashOf makes reads back as its own name.
    if (d == null || d.length == 0) return DASHES.get(0);
    if (d.length >= 4) return DASHES.get(3);
    return d[0] <= 2 ? DASHES.get(2) : DASHES.get(1);
  }

  private static float[] dashOf(String name)
  {
    // Solid and any unknown name (index -1) give null, the solid line.
    int i = DASHES.indexOf(name);
    return switch (i) { case 1 -> new float[] { 6, 4 }; case 2 -> new float[] { 2, 3 }; case 3 -> new float[] { 6, 3, 2, 3 }; default -> null; };
  }

  /** A font (a FontInfo) with its colours. */
  public FontButton createFontEditor(Settings s, String key)
  {
    FontButton f = new FontButton(null, null);
    bind(s, key, () -> {
      FontInfo fi = (FontInfo) s.get(key);
      f.setFont(fi == null ? null : fi.getFont());
      f.setColor(fi == null ? null : fi.getColor());
    }, () -> {
      FontInfo fi = (FontInfo) s.get(key);
      // The background colour and enabled state are kept from the stored FontInfo; with none
      // stored, background is null and enabled is true. The change check looks only at font and
      // colour.
      s.set(key, new FontInfo(f.getFont(), f.getColor(), fi == null ? null : fi.getBgColor(), fi == null || fi.isEnabled()));
    }, () -> {
      FontInfo fi = (FontInfo) s.get(key);
      return !Util.compare(f.getFont(), fi == null ? null : fi.getFont()) || !Util.compare(f.getColor(), fi == null ? null : fi.getColor());
    });
    f.setOnChange(this::controlChanged);
    return f;
  }

  /** The quantity of an instrument (stepped by its quantity increment). */
  public QuantityPanel createQuantityPanel(Settings s, String key, Object instrument)
  {
    // The property is the value shared by the panel and the binding: load sets it and watch
    // reports its edits. A missing key reads as 0.
    SimpleFloatProperty qty = new SimpleFloatProperty(((Number) s.get(key, 0f)).floatValue());
    QuantityPanel p = new QuantityPanel(new SimpleObjectProperty(instrument), qty, new SimpleBooleanProperty(false));
    // toType keeps a stored Integer, Long or Float type; a key holding no number is written as a
    // Double.
    bind(s, key, () -> qty.set(((Number) s.get(key, 0f)).floatValue()), () -> s.set(key, toType(qty.get(), s.get(key))),
        () -> !sameNumber(qty.get(), s.get(key)));
    watch(qty);
    return p;
  }

  // --- plain controls --------------------------------------------------------------------------

  public CheckBox createCheckBox(String labelKey, boolean selected)
  {
    CheckBox c = new CheckBox(translate(labelKey));
    c.setSelected(selected);
    watch(c.selectedProperty());
    return c;
  }

  public CheckBox checkBox(String labelKey, boolean selected) { return createCheckBox(labelKey, selected); }
  public CheckBox checkBoxWithValue(String labelKey, boolean selected) { return createCheckBox(labelKey, selected); }

  public RadioButton radioButton(String labelKey, boolean selected, ToggleGroup group)
  {
    RadioButton r = new RadioButton(translate(labelKey));
    r.setToggleGroup(group);
    r.setSelected(selected);
    watch(r.selectedProperty());
    return r;
  }

  public ComboBox createComboBox(Object[] items, Object selected)
  {
    ComboBox c = new ComboBox();
    c.getItems().setAll(items);
    c.setValue(selected);
    watch(c.valueProperty());
    return c;
  }

  public ColorButton colorButton(Color c)
  {
    ColorButton b = new ColorButton(c);
    watch(b.valueProperty());
    return b;
  }

  public TextArea createTextArea(String text, boolean wrap)
  {
    TextArea t = new TextArea(text);
    t.setWrapText(wrap);
    t.setPrefRowCount(8);
    watch(t.textProperty());
    return t;
  }

  /** A spinner of a price, stepped in hundredths. */
  public Spinner createPriceSpinner(Object priceScale, double value)
  {
    // The range is open both ways, the step is fixed at 0.01 and the value is always decimal.
    Spinner sp = numberSpinner(value, -Double.MAX_VALUE, Double.MAX_VALUE, 0.01, false);
    watch(sp.valueProperty());
    return sp;
  }

  /** A spinner of a value (e.g. a price) the settings model shows. */
  public Spinner spinner(Object settingsModel, double value) { return createPriceSpinner(settingsModel, value); }

  public Spinner spinner(Number value, double min, double max, double step)
  {
    // Integral only for a value that is neither Double nor Float with a whole step. Example:
    // Integer 5 with step 1 gives an integer spinner, with step 0.5 a decimal one.
    Spinner sp = numberSpinner(value, min, max, step, !(value instanceof Double || value instanceof Float) && step == Math.rint(step));
    watch(sp.valueProperty());
    return sp;
  }

  /** A spinner of a decimal value stepped by the given step (e.g. a quantity increment). */
  public Spinner spinnerDecimal(Number value, double min, double max, double step)
  {
    Spinner sp = numberSpinner(value.doubleValue(), min, max, step, false);
    watch(sp.valueProperty());
    return sp;
  }

  public Spinner createSpinner(Number value, double min, double max, double step) { return spinner(value, min, max, step); }

  public ListView createListView(double width, double height, boolean multi, Function<Object, String> nameFn, Function<Object, Node> graphicFn)
  {
    ListView lv = new ListView();
    // A width or height of 0 or less leaves the preferred size alone.
    if (width > 0) lv.setPrefWidth(width);
    if (height > 0) lv.setPrefHeight(height);
    if (multi) lv.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    // Cells are reused, so empty and null items clear text and graphic; graphicFn may be null.
    lv.setCellFactory(v -> new ListCell()
    {
      @Override
      protected void updateItem(Object item, boolean empty)
      {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : nameFn.apply(item));
        setGraphic(empty || item == null || graphicFn == null ? null : graphicFn.apply(item));
      }
    });
    return lv;
  }

  /**
   * Runs on every change to the item list, not to the selection.
   */
  public void addListChangeHandler(ListView lv, Runnable r) { lv.getItems().addListener((ListChangeListener) c -> r.run()); }

  public void setOnDoubleClick(ListView lv, EventHandler<MouseEvent> handler)
  {
    // Only a click count of 2 reaches the handler.
    lv.setOnMouseClicked(e -> { if (e.getClickCount() == 2) handler.handle(e); });
  }

  public Button createButton(String key, EventHandler<ActionEvent> handler)
  {
    Button b = new Button(translate(key));
    b.setOnAction(handler);
    return b;
  }

  public Button createIconButton(Icon icon)
  {
    Button b = new Button(IconText.of(icon));
    b.setMinWidth(32);
    return b;
  }

  /** Shows the combo's values as the formatter says. */
  public void setFormatter(ComboBox combo, Function<Object, String> format)
  {
    // fromString gives null, so the converter serves only to show values. The same format covers
    // the closed combo, through the converter, and the popup list, through the cell factory.
    StringConverter conv = new StringConverter()
    {
      @Override public String toString(Object o) { return o == null ? "" : format.apply(o); }
      @Override public Object fromString(String s) { return null; }
    };
    combo.setConverter(conv);
    combo.setCellFactory(v -> new ListCell()
    {
      @Override
      protected void updateItem(Object item, boolean empty)
      {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : format.apply(item));
      }
    });
  }

  // --- labels and layout helpers ---------------------------------------------------------------

  public Label createLabel(String key) { return new Label(translate(key)); }
  public Label label(String key) { return createLabel(key); }
  public Label createPlainLabel(String key) { return createLabel(key); }

  /** A label of a unit shown after a value (%, ticks). */
  public Label unitLabel(String key) { return createLabel(key); }

  /** A section title, set off above by the gap given. */
  public Label createTitle(String key, int gap)
  {
    // gap is top padding that sets the title off from the rows above, with 2 pixels below it.
    Label l = new Label(translate(key));
    l.setStyle("-fx-font-weight: bold;");
    l.setPadding(new Insets(gap, 0, 2, 0));
    return l;
  }

  public Region createSpacer(int width)
  {
    Region r = new Region();
    r.setMinWidth(width);
    return r;
  }

  public Insets createInsets(double top, double right, double bottom, double left) { return new Insets(top, right, bottom, left); }

  public HBox hbox(Node... nodes)
  {
    // Six pixels between nodes, centred vertically.
    HBox b = new HBox(6, nodes);
    b.setAlignment(Pos.CENTER_LEFT);
    return b;
  }

  public HBox createRow(Node... nodes) { return hbox(nodes); }
  public HBox createBox(Node... nodes) { return hbox(nodes); }
  public HBox createHBox(Node[] nodes) { return hbox(nodes); }

  public VBox createVBox(Node... nodes) { return new VBox(6, nodes); }

  public GridPane createGridPane() { return createGrid(4); }

  public GridPane createGrid(int gap)
  {
    GridPane g = new GridPane();
    // The horizontal gap is at least 6 and the vertical gap is taken as given, so the default gap
    // of 4 gives 6 and 4.
    g.setHgap(Math.max(gap, 6));
    g.setVgap(gap);
    return g;
  }

  public void setGrid(GridPane g)
  {
    // row restarts at 0, so the helpers fill the new grid from the top.
    grid = g;
    row = 0;
  }

  public void setDefaultFocus(Node n) { defaultFocus = n; }
  public Node getDefaultFocus() { return defaultFocus; }

  /**
   * The label goes in column 0 and the node in column 1, then row moves to the next row.
   */
  public void addRow(Label label, Node node) { grid.addRow(row++, label, node); }
  public void addRow(String labelKey, Node node) { addRow(createLabel(labelKey), node); }
  /**
   * The node spans both the label and value columns.
   */
  public void addRow(Node node) { grid.add(node, 0, row++, 2, 1); }
  public void addLabeled(String labelKey, Node node) { addRow(labelKey, node); }
  public void addLabeledRow(String labelKey, Node node) { addRow(labelKey, node); }
  public void addFull(Node node) { addRow(node); }
  public void addSpanned(Node node, int columns) { grid.add(node, 0, row++, columns, 1); }
  public void addSpanning(Node node, int columns) { addSpanned(node, columns); }

  // --- numbers ---------------------------------------------------------------------------------

  private static Spinner numberSpinner(Number value, double min, double max, double step, boolean integral)
  {
    Spinner sp = new Spinner();
    // The bounds are clamped into int range before the cast, and the step is at least 1, so a step
    // of 0.5 becomes 1.
    if (integral)
      sp.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory((int) Math.max(min, Integer.MIN_VALUE), (int) Math.min(max, Integer.MAX_VALUE),
          value == null ? 0 : value.intValue(), (int) Math.max(1, step)));
    else
    {
      SpinnerValueFactory.DoubleSpinnerValueFactory f = new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, value == null ? 0 : value.doubleValue(), step);
      sp.setValueFactory(f);
      decimals(sp);
    }
    sp.setEditable(true);
    // a cleared text keeps the last good value (decimals does so for decimal values)
    sp.valueProperty().addListener((o, was, now) -> { if (now == null) sp.getValueFactory().setValue(was); });
    sp.setPrefWidth(110);
    // a typed value counts once the field loses the focus
    sp.focusedProperty().addListener((o, was, now) -> { if (!now) commitText(sp); });
    // Enter in the editor commits the text the same way as losing focus.
    sp.getEditor().setOnAction(e -> commitText(sp));
    return sp;
  }

  private static void commitText(Spinner sp)
  {
    // The factory's converter parses the typed text; if it throws, the editor shows the current
    // value again. Example: an integer spinner at 5 given "abc" throws, and the text returns to
    // "5".
    try { sp.getValueFactory().setValue(sp.getValueFactory().getConverter().fromString(sp.getEditor().getText())); }
    catch (RuntimeException ex) { sp.getEditor().setText(sp.getValueFactory().getConverter().toString(sp.getValue())); }
  }

  private static Object toFactoryValue(Spinner sp, Object v)
  {
    Number n = v instanceof Number x ? x : 0;
    // The factory takes values of its own kind, so a stored Long or Float is converted here, and a
    // non-number loads as 0.
    return sp.getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory ? (Object) n.intValue() : (Object) n.doubleValue();
  }

  /** The number as the type of the old value. */
  private static Object toType(Object value, Object old)
  {
    // A non-number writes 0. The old value's type decides the result: Integer, Long and Float keep
    // their type, and anything else, null included, becomes Double.
    Number n = value instanceof Number x ? x : 0;
    if (old instanceof Integer) return n.intValue();
    if (old instanceof Long) return n.longValue();
    if (old instanceof Float) return n.floatValue();
    return n.doubleValue();
  }

  private static boolean sameNumber(Object a, Object b)
  {
    // Non-numbers fall back to Util.compare. Numbers are equal when their doubles match or both
    // round to the same float, so a Float key of 0.1f against a spinner holding 0.1 is no change,
    // though the doubles differ.
    if (!(a instanceof Number x) || !(b instanceof Number y)) return Util.compare(a, b);
    return x.doubleValue() == y.doubleValue() || (float) x.doubleValue() == (float) y.doubleValue();
  }

  /** Decimal values as typed and shown: up to six places, so prices and ratios keep their digits. */
  public static final StringConverter<Double> DECIMALS = new StringConverter<>()
  {
    // US symbols fix the dot as decimal separator whatever the locale, and the # places drop
    // trailing zeros. Example: 2.50 shows as "2.5" and 0.1234567 as "0.123457".
    private final java.text.DecimalFormat format = new java.text.DecimalFormat("0.######", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
    @Override public String toString(Double d) { return d == null ? "" : format.format(d); }
    // Blank text gives null; text that is no number throws NumberFormatException, which decimals
    // catches.
    @Override public Double fromString(String s) { return s == null || s.isBlank() ? null : Double.valueOf(s.trim()); }
  };

  /** Gives the spinner the DECIMALS converter; a text that is no number gives back, and shows again, its last good value. */
  public static void decimals(Spinner<Double> sp)
  {
    sp.getValueFactory().setConverter(new StringConverter<>()
    {
      @Override public String toString(Double d) { return DECIMALS.toString(d); }
      @Override public Double fromString(String s)
      {
        try
        {
          // Blank and bad text both fall through to restoring the editor's text and keeping the
          // current value, so typing never hands the factory null.
          Double d = DECIMALS.fromString(s);
          if (d != null) return d;
        }
        catch (NumberFormatException e) {}
        sp.getEditor().setText(toString(sp.getValue()));
        return sp.getValue();
      }
    });
  }

  /** The texts shown for icons on buttons. */
  public static class IconText
  {
    public static String of(Icon icon)
    {
      if (icon == null) return "";
      return switch (icon) {
        case ARROW_RIGHT -> "\u25B6";
        case ARROW_LEFT -> "\u25C0";
        case ARROW_UP -> "\u25B2";
        case ARROW_DOWN -> "\u25BC";
        case SEPARATOR -> "|";
        case SPACER -> "\u2423";
        // Any other icon shows its name: the first letter as it is, the rest in lower case with
        // underscores as spaces, so a constant named FOO_BAR shows as "Foo bar".
        default -> icon.name().charAt(0) + icon.name().substring(1).toLowerCase().replace('_', ' ');
      };
    }
  }
}
