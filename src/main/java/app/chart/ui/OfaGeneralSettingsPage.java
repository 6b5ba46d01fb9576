/*
 * Edits the data source's EntrySettings: fill, outline and wick colours, print and alert fonts,
 * best bid, best offer and last-trade highlights, bid and offer print alerts, and a synthetic
 * volume filter. createControls seeds each control from the EntrySettings, lays out the rows and
 * then calls updateEnabledState, so controls gated by an unchecked box start disabled. save writes
 * the controls back, after giving the data source a fresh EntrySettings if it still shares the
 * OFASettings default object. save also records in synthFilterChanged whether the synthetic
 * filter's enabled flag or volume moved, and isSynthFilterChanged exposes that flag. hasChanges
 * compares the controls with the stored settings, and resetDefaults moves the data source's object
 * into OFASettings and clears its reference.
 */
package app.chart.ui;

import com.melsanex.common.Util;
import com.melsanex.platform.databean.ofa.EntrySettings;
import com.melsanex.platform.databean.ofa.OFASettings;
import com.melsanex.platform.ui.draw.BarDataSource;

import app.studies.settings.CircleOption;

import controls.ColorButton;
import controls.FontButton;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;

public class OfaGeneralSettingsPage extends OfaSettingsPage {
  /**
   * Some of these checkboxes gate other controls in updateEnabledState; showZeroValues,
   * fillGradient and hideFillOfaMode gate nothing and are plain stored values.
   */
  private CheckBox bidAlertFontEnabled, offerAlertFontEnabled, showZeroValues,
      fillGradient, hideFillOfaMode, highlightBestBid, highlightBestOffer,
      highlightLastTrade, bidPrintAlertEnabled, offerPrintAlertEnabled, synthFilterEnabled;
  private ColorButton activeFillColor, upFillColor, downFillColor, neutralFillColor,
      lastTradeColor, bestBidColor, bestOfferColor, bidPrintAlertColor, offerPrintAlertColor;
  /**
   * Outline and wick options are seeded from each stored circle's getValue() and written back
   * through the matching setter with CircleOption.getValue().
   */
  private CircleOption upOutlineColor, downOutlineColor, neutralOutlineColor,
      upWickColor, downWickColor, neutralWickColor;
  /**
   * Each font button carries both a font and a colour, and save and hasChanges handle the two
   * separately.
   */
  private FontButton printFont, bidAlertFont, offerAlertFont;
  /**
   * These are integer spinners, read back through Util.toInt.
   */
  private Spinner bidPrintAlertSize, offerPrintAlertSize, synthFilterVolume;

  public OfaGeneralSettingsPage(OfaSettingsContext context) {
    super(context, "TITLE_OFA_GENERAL_SETTINGS", "MSG_OFA_SETTINGS");
  }

  @Override
  protected void createControls() {
    // The controls are seeded from whatever EntrySettings the data source returns, possibly the
    // shared default object; nothing is written to it here.
    EntrySettings settings = getContext().getDataSource().getEntrySettings();
    activeFillColor = addColorButton(settings.getActiveFillColor());
    fillGradient = addCheckBox("LBL_OFA_FILL_GRADIENT", settings.isFillGradient());
    showZeroValues = addCheckBox("LBL_OFA_SHOW_ZERO_VALUES", settings.isShowZeroValues());
    hideFillOfaMode = addCheckBox("LBL_OFA_HIDE_FILL_OFA_MODE", settings.isHideFillOfaMode());
    bidAlertFontEnabled = addCheckBox("LBL_ENABLED", settings.isBidAlertFontEnabled());
    offerAlertFontEnabled = addCheckBox("LBL_ENABLED", settings.isOfferAlertFontEnabled());
    // The highlight checkboxes have no caption of their own; the captions come from the
    // createCaption calls placed before each one in the highlight row.
    highlightBestBid = addCheckBox(settings.isHighlightBestBid());
    highlightBestOffer = addCheckBox(settings.isHighlightBestOffer());
    highlightLastTrade = addCheckBox(settings.isHighlightLastTrade());
    upFillColor = addColorButton(settings.getUpFillColor());
    downFillColor = addColorButton(settings.getDownFillColor());
    neutralFillColor = addColorButton(settings.getNeutralFillColor());
    upOutlineColor = addCircleOption(settings.getUpOutlineCircle().getValue(), false);
    downOutlineColor = addCircleOption(settings.getDownOutlineCircle().getValue(), false);
    neutralOutlineColor = addCircleOption(settings.getNeutralOutlineCircle().getValue(), false);
    upWickColor = addCircleOption(settings.getUpWickCircle().getValue(), false);
    downWickColor = addCircleOption(settings.getDownWickCircle().getValue(), false);
    neutralWickColor = addCircleOption(settings.getNeutralWickCircle().getValue(), false);
    bestBidColor = addColorButton(settings.getBestBidColor());
    bestOfferColor = addColorButton(settings.getBestOfferColor());
    lastTradeColor = addColorButton(settings.getLastTradeColor());
    bidPrintAlertColor = addColorButton(settings.getBidPrintAlertColor());
    bidPrintAlertEnabled = addCheckBox("LBL_ENABLED", settings.isBidPrintAlertEnabled());
    offerPrintAlertColor = addColorButton(settings.getOfferPrintAlertColor());
    offerPrintAlertEnabled = addCheckBox("LBL_ENABLED", settings.isOfferPrintAlertEnabled());
    // Print alert sizes are limited to 1 to 9, while the synthetic filter volume allows 0 up to
    // 999999.
    bidPrintAlertSize = addIntSpinner(settings.getBidPrintAlertSize(), 1, 9, 1);
    offerPrintAlertSize = addIntSpinner(settings.getOfferPrintAlertSize(), 1, 9, 1);
    synthFilterEnabled = addCheckBox("LBL_ENABLED", settings.isSynthFilterEnabled());
    synthFilterVolume = addIntSpinner(settings.getSynthFilterVolume(), 0, 999999, 1);
    // Each font button takes the stored colour first, then the stored font.
    printFont = addFontButton(settings.getPrintFontColor(), settings.getPrintFont());
    bidAlertFont = addFontButton(settings.getBidAlertFontColor(), settings.getBidAlertFont());
    offerAlertFont = addFontButton(settings.getOfferAlertFontColor(), settings.getOfferAlertFont());

    addRow("LBL_OFA_ACTIVE_FILL_COLOR", createBox(activeFillColor, createSpacer(5), hideFillOfaMode));
    addRow("LBL_OFA_UP_FILL_COLOR", createBox(upFillColor, createLabel("LBL_OFA_DOWN"), downFillColor, createLabel("LBL_OFA_NEUTRAL"), neutralFillColor, fillGradient));
    addRow("LBL_OFA_UP_OUTLINE", upOutlineColor);
    addRow("LBL_OFA_DOWN_OUTLINE", downOutlineColor);
    addRow("LBL_OFA_NEUTRAL_OUTLINE", neutralOutlineColor);
    addRow("LBL_OFA_UP_WICK", upWickColor);
    addRow("LBL_OFA_DOWN_WICK", downWickColor);
    addRow("LBL_OFA_NEUTRAL_WICK", neutralWickColor);
    addRow("LBL_OFA_PRINT_FONT", createBox(printFont, showZeroValues));
    addRow("LBL_OFA_BID_ALERT_FONT", createBox(bidAlertFont, bidAlertFontEnabled));
    addRow("LBL_OFA_OFFER_ALERT_FONT", createBox(offerAlertFont, offerAlertFontEnabled));
    // This single row holds three caption, colour and checkbox groups: last trade, then best bid,
    // then best offer.
    addRow("LBL_OFA_HIGHLIGHT", createBox(createCaption("LBL_OFA_HIGHLIGHT_LAST_TRADE"),
        lastTradeColor, highlightLastTrade, createCaption("LBL_OFA_HIGHLIGHT_BEST_BID"), bestBidColor, highlightBestBid, createCaption("LBL_OFA_HIGHLIGHT_BEST_OFFER"),
        bestOfferColor, highlightBestOffer));
    addRow("LBL_OFA_BID_PRINT_ALERT", createBox(bidPrintAlertSize, createLabel("LBL_OFA_SEQ"), bidPrintAlertColor, bidPrintAlertEnabled));
    addRow("LBL_OFA_OFFER_PRINT_ALERT", createBox(offerPrintAlertSize, createLabel("LBL_OFA_SEQ"), offerPrintAlertColor, offerPrintAlertEnabled));
    addRow("LBL_OFA_SYNTHETIC_FILTER", createBox(synthFilterVolume, synthFilterEnabled));

    // This runs once after every control exists, so the disabled state matches the loaded
    // checkboxes from the start; calling it any earlier would dereference fields that are still
    // null.
    updateEnabledState();
  }

  @Override
  public void updateEnabledState() {
    // Each gated control is disabled exactly when its checkbox is cleared. Both the colour and the
    // size of a print alert follow the same enabled box, and the synthetic volume follows
    // synthFilterEnabled.
    bidAlertFont.setDisable(!bidAlertFontEnabled.isSelected());
    offerAlertFont.setDisable(!offerAlertFontEnabled.isSelected());
    lastTradeColor.setDisable(!highlightLastTrade.isSelected());
    bestBidColor.setDisable(!highlightBestBid.isSelected());
    bestOfferColor.setDisable(!highlightBestOffer.isSelected());
    bidPrintAlertColor.setDisable(!bidPrintAlertEnabled.isSelected());
    offerPrintAlertColor.setDisable(!offerPrintAlertEnabled.isSelected());
    bidPrintAlertSize.setDisable(!bidPrintAlertEnabled.isSelected());
    offerPrintAlertSize.setDisable(!offerPrintAlertEnabled.isSelected());
    synthFilterVolume.setDisable(!synthFilterEnabled.isSelected());
  }

  @Override
  public void save() {
    // Values are always written into the data source's own object, never into the shared default.
    EntrySettings settings = getContext().getDataSource().getEntrySettings();
    // never edit the shared defaults; give the data source its own settings first
    if (settings == OFASettings.getEntrySettings()) {
      settings = new EntrySettings();
      getContext().getDataSource().setEntrySettings(settings);
    }

    settings.setActiveFillColor(activeFillColor.getColor());
    settings.setShowZeroValues(showZeroValues.isSelected());
    settings.setHideFillOfaMode(hideFillOfaMode.isSelected());
    settings.setUpFillColor(upFillColor.getColor());
    settings.setDownFillColor(downFillColor.getColor());
    settings.setNeutralFillColor(neutralFillColor.getColor());
    settings.setFillGradient(fillGradient.isSelected());

    settings.setUpOutlineCircle(upOutlineColor.getValue());
    settings.setDownOutlineCircle(downOutlineColor.getValue());
    settings.setNeutralOutlineCircle(neutralOutlineColor.getValue());
    settings.setUpWickCircle(upWickColor.getValue());
    settings.setDownWickCircle(downWickColor.getValue());
    settings.setNeutralWickCircle(neutralWickColor.getValue());

    settings.setBidAlertFontEnabled(bidAlertFontEnabled.isSelected());
    settings.setOfferAlertFontEnabled(offerAlertFontEnabled.isSelected());
    // The font and its colour come from the same button but are stored by two setters.
    settings.setPrintFont(printFont.getFont());
    settings.setPrintFontColor(printFont.getColor());
    settings.setBidAlertFont(bidAlertFont.getFont());
    settings.setBidAlertFontColor(bidAlertFont.getColor());
    settings.setOfferAlertFont(offerAlertFont.getFont());
    settings.setOfferAlertFontColor(offerAlertFont.getColor());
    settings.setHighlightBestBid(highlightBestBid.isSelected());
    settings.setBestBidColor(bestBidColor.getColor());
    settings.setHighlightBestOffer(highlightBestOffer.isSelected());
    settings.setBestOfferColor(bestOfferColor.getColor());
    settings.setHighlightLastTrade(highlightLastTrade.isSelected());
    settings.setLastTradeColor(lastTradeColor.getColor());
    settings.setBidPrintAlertColor(bidPrintAlertColor.getColor());
    settings.setBidPrintAlertEnabled(bidPrintAlertEnabled.isSelected());
    settings.setBidPrintAlertSize(Util.toInt(bidPrintAlertSize.getValue()));
    settings.setOfferPrintAlertColor(offerPrintAlertColor.getColor());
    settings.setOfferPrintAlertEnabled(offerPrintAlertEnabled.isSelected());
    settings.setOfferPrintAlertSize(Util.toInt(offerPrintAlertSize.getValue()));
    // This must be computed before the two setters below, because afterwards settings already
    // holds the new values and the comparison would always be false. If the branch above swapped
    // in a new EntrySettings, the comparison is against that new object's starting values. For
    // example, stored enabled true with volume 100, and controls enabled true with volume 250,
    // gives true.
    synthFilterChanged = (synthFilterEnabled.isSelected() != settings.isSynthFilterEnabled()) || (settings.getSynthFilterVolume() != Util.toInt(synthFilterVolume.getValue()));
    settings.setSynthFilterEnabled(synthFilterEnabled.isSelected());
    settings.setSynthFilterVolume(Util.toInt(synthFilterVolume.getValue()));
  }

  @Override
  public boolean hasChanges() {
    EntrySettings settings = getContext().getDataSource().getEntrySettings();
    // Returns true at the first differing control, and || skips the rest. Integer spinners are
    // compared with != after Util.toInt, so no rounding is needed. Fonts, colours and circle
    // options go through Util.compare, and the parentheses around the synthetic filter checks do
    // not change the result.
    return showZeroValues.isSelected() != settings.isShowZeroValues() ||
        bidAlertFontEnabled.isSelected() != settings.isBidAlertFontEnabled() ||
        offerAlertFontEnabled.isSelected() != settings.isOfferAlertFontEnabled() ||
        fillGradient.isSelected() != settings.isFillGradient() ||
        hideFillOfaMode.isSelected() != settings.isHideFillOfaMode() ||
        highlightBestBid.isSelected() != settings.isHighlightBestBid() ||
        highlightBestOffer.isSelected() != settings.isHighlightBestOffer() ||
        highlightLastTrade.isSelected() != settings.isHighlightLastTrade() ||
        !Util.compare(activeFillColor.getColor(), settings.getActiveFillColor()) ||
        !Util.compare(upFillColor.getColor(), settings.getUpFillColor()) ||
        !Util.compare(downFillColor.getColor(), settings.getDownFillColor()) ||
        !Util.compare(neutralFillColor.getColor(), settings.getNeutralFillColor()) ||
        !Util.compare(bestBidColor.getColor(), settings.getBestBidColor()) ||
        !Util.compare(bestOfferColor.getColor(), settings.getBestOfferColor()) ||
        !Util.compare(lastTradeColor.getColor(), settings.getLastTradeColor()) ||
        !Util.compare(printFont.getFont(), settings.getPrintFont()) ||
        !Util.compare(printFont.getColor(), settings.getPrintFontColor()) ||
        !Util.compare(bidAlertFont.getFont(), settings.getBidAlertFont()) ||
        !Util.compare(bidAlertFont.getColor(), settings.getBidAlertFontColor()) ||
        !Util.compare(offerAlertFont.getFont(), settings.getOfferAlertFont()) ||
        !Util.compare(offerAlertFont.getColor(), settings.getOfferAlertFontColor()) ||
        !Util.compare(upOutlineColor.getValue(), settings.getUpOutlineCircle()) ||
        !Util.compare(downOutlineColor.getValue(), settings.getDownOutlineCircle()) ||
        !Util.compare(neutralOutlineColor.getValue(), settings.getNeutralOutlineCircle()) ||
        !Util.compare(upWickColor.getValue(), settings.getUpWickCircle()) ||
        !Util.compare(downWickColor.getValue(), settings.getDownWickCircle()) ||
        !Util.compare(neutralWickColor.getValue(), settings.getNeutralWickCircle()) ||
        !Util.compare(bidPrintAlertColor.getColor(), settings.getBidPrintAlertColor()) ||
        bidPrintAlertEnabled.isSelected() != settings.isBidPrintAlertEnabled() ||
        Util.toInt(bidPrintAlertSize.getValue()) != settings.getBidPrintAlertSize() ||
        !Util.compare(offerPrintAlertColor.getColor(), settings.getOfferPrintAlertColor()) ||
        offerPrintAlertEnabled.isSelected() != settings.isOfferPrintAlertEnabled() ||
        Util.toInt(offerPrintAlertSize.getValue()) != settings.getOfferPrintAlertSize() ||
        (settings.isSynthFilterEnabled() != synthFilterEnabled.isSelected() ||
            (Util.toInt(synthFilterVolume.getValue()) != settings.getSynthFilterVolume()));
  }

  @Override
  public void resetDefaults() {
    // The data source's EntrySettings becomes the shared OFASettings entry object, and then the
    // data source's reference is nulled; reading it after the null assignment would no longer
    // return that object.
    BarDataSource ds = getContext().getDataSource();
    OFASettings.setEntrySettings(ds.getEntrySettings());
    ds.setEntrySettings(null);}

  /**
   * Reflects only the most recent save: it is false before any save, and neither hasChanges nor
   * resetDefaults clears it; the next save overwrites it.
   */
  public boolean isSynthFilterChanged() {
    return synthFilterChanged;
  }

  // set by save() when the synthetic filter settings were changed
  private boolean synthFilterChanged = false;
}
