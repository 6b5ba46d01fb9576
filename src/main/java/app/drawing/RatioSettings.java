/*
 * Stores the options for ratio drawing tools as keyed values, plus a sorted set of ratio levels,
 * and works out which single ratio component the flags select. The main on/off flags are cached in
 * fields that onChange refreshes, and onChange also keeps related flags exclusive and resets the
 * offsets. While useDefaults is on and a component is selected, many getters return the values of
 * that component's default preset instead of the stored ones. The ratio set is held outside the
 * keyed values, so the name-value list, JSON, clone and equals each handle it separately.
 * restoreFromXml rebuilds the settings from older XML attribute names.
 */
package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.Enums.OutlineStyle;
import com.melsanex.platform.common.Enums.RatioComponent;
import com.melsanex.platform.common.Enums.RatioOrigin;
import com.melsanex.platform.common.Resources;
import com.melsanex.platform.databean.RatioPreset;
import com.melsanex.platform.databean.Settings.Definition;

import java.awt.Color;
import java.awt.Stroke;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONObject;
import org.w3c.dom.Element;

import styles.RatioLineStyle;

/** Holds ratio drawing settings (Fibonacci and Gann) */
public class RatioSettings extends ComponentModel {
    /** Start offset applied when retracement or extension is switched on */
    public static final double DEFAULT_START_OFFSET = 0.2;

    /** End offset applied when retracement or extension is switched on */
    public static final double DEFAULT_END_OFFSET = 0.2;

    /**
     * Protected, so instances come from subclasses or code in this package, such as the definition
     * classes.
     */
    protected RatioSettings() { }

    @Override
    public boolean isExtendable() { return true; }

    public boolean isSelectable() { return true; }

    /** Returns true if any ratio displays are selected */
    public boolean isAnyRatioShown() {
        // The result depends only on the cached component flags; showRatios, showExtRatios and
        // gannRatio do not count.
        return isRetracement() || isCircles() || isArcs() || isHalfArcs() || isFan() || isFanExt() || isGannFan() || isExtension();
    }

    public boolean isRetracementOrExtension() {
        return isRetracement() || isExtension();
    }

    /**
     * Cached copies of keyed values that the getters below read directly; onChange refreshes each
     * field from the stored value for its key. The initial values match the defaults in
     * RatioSettingsDefinition, for example showExtended and useDefaults both start as true.
     */
    private boolean showRatios = false, showExtRatios = false, retracement = false, circles = false, arcs = false, halfArcs = false, fan = false, fanExt = false, gannFan = false, extension = false, showExtended = true, gannRatio = false, useDefaults = true;
    public boolean isShowRatios() { return showRatios; }
    public void setShowRatios(boolean b) { set("showRatios", b); }

    public boolean isShowExtRatios() { return showExtRatios; }
    public void setShowExtRatios(boolean b) { set("showExtRatios", b); }

    public boolean isRetracement() { return retracement; }
    public void setRetracement(boolean b) { set("retracement", b); }

    public boolean isExtension() { return extension; }
    public void setExtension(boolean b) { set("extension", b); }

    public boolean isCircles() { return circles; }
    public void setCircles(boolean b) { set("circles", b); }

    public boolean isArcs() { return arcs; }
    public void setArcs(boolean b) { set("arcs", b); }

    public boolean isHalfArcs() { return halfArcs; }
    public void setHalfArcs(boolean b) { set("halfArcs", b); }

    public boolean isFan() { return fan; }
    public void setFan(boolean b) { set("fan", b); }

    public boolean isFanExt() { return fanExt; }
    public void setFanExt(boolean b) { set("fanExt", b); }

    public boolean isGannFan() { return gannFan; }
    public void setGannFan(boolean b) { set("gannFan", b); }

    /** Returns the RatioComponent represented by the current settings */
    public RatioComponent getRatioComponent() {
        // Gann components are tried first, but only for the flags listed in this block. For
        // example, with gannRatio and circles on, the result is GANN_CIRCLE; with gannRatio on and
        // only fanExt on, no Gann case matches, so the code falls through to FIB_FAN_EXT.
        if (isGannRatio()) {
            if (isRetracement()) return RatioComponent.GANN_RETRACEMENT;
            if (isExtension()) return RatioComponent.GANN_EXTENSION;
            if (isCircles()) return RatioComponent.GANN_CIRCLE;
            if (isFan() || isGannFan()) return RatioComponent.GANN_FAN;
            if (isArcs()) return RatioComponent.GANN_ARC;
            if (isHalfArcs()) return RatioComponent.GANN_HALF_ARC;
        }

        // The first matching flag wins, so the order of these checks sets the priority when
        // several flags are on. The result is null when no component flag is set, and that null
        // turns isPresetActive off.
        if (isRetracement()) return RatioComponent.FIB_RETRACEMENT;
        if (isExtension()) return RatioComponent.FIB_EXTENSION;
        if (isCircles()) return RatioComponent.FIB_CIRCLE;
        if (isFan() || isGannFan()) return RatioComponent.FIB_FAN;
        if (isFanExt() || isGannFan()) return RatioComponent.FIB_FAN_EXT;
        if (isArcs()) return RatioComponent.FIB_ARC;
        if (isHalfArcs()) return RatioComponent.FIB_HALF_ARC;
        return null;
    }

    public boolean isGannRatio() { return gannRatio; }
    public void setGannRatio(boolean b) { set("gannRatio", b); }

    /**
     * This and the getters below that call isPresetActive read from the default preset whenever it
     * is active. A stored value set while the preset is active is then hidden until useDefaults is
     * turned off or no component is selected.
     */
    public boolean isShowSrcLines() { if (isPresetActive()) return getPreset().isShowSrcLines(); return is("showSrcLines"); }
    public void setShowSrcLines(boolean b) { set("showSrcLines", b); }

    /**
     * Unlike the flags around it, this getter ignores the preset and always reads the stored
     * value.
     */
    public boolean isShowRangeLines() { return is("showRangeLines"); }
    public void setShowRangeLines(boolean b) { set("showRangeLines", b); }

    public boolean isShowLabels() { if (isPresetActive()) return getPreset().isShowLabels(); return is("showLabels"); }
    public void setShowLabels(boolean b) { set("showLabels", b); }

    public boolean isShowExtended() { return showExtended; }
    public void setShowExtended(boolean b) { set("showExtended", b); }

    /**
     * Always false for these settings.
     */
    public boolean isFixedRatio() { return false; }

    public boolean isFillRatios() { if (isPresetActive()) return getPreset().isFill(); return is("fillRatios"); }
    public void setFillRatios(boolean b) { set("fillRatios", b); }

    /**
     * The fill alpha defaults to 25 in the definition; the 0 passed here is used only if no value
     * is found under the key.
     */
    public int getRatioFillAlpha() { if (isPresetActive()) return getPreset().getFillAlpha(); return (Integer)get("ratioFillAlpha", 0); }
    public void setRatioFillAlpha(int i) { set("ratioFillAlpha", i); }

    public boolean isShowPrice() { if (isPresetActive()) return getPreset().isShowPrice(); return is("showPrice"); }
    public void setShowPrice(boolean b) { set("showPrice", b); }

    public RatioOrigin getRatioOrigin() { if (isPresetActive()) return getPreset().getOrigin(); return (RatioOrigin)get("ratioOrigin"); }
    /**
     * The preset is given the chance to apply itself to these settings before the new origin is
     * stored.
     */
    public void setRatioOrigin(RatioOrigin o) { applyPreset(); set("ratioOrigin", o); }

    public boolean isExtendRatioLeft() { if (isPresetActive()) return getPreset().isExtendLeft(); return is("extendRatioLeft"); }
    public void setExtendRatioLeft(boolean b) { set("extendRatioLeft", b); }

    public boolean isExtendRatioRight() { if (isPresetActive()) return getPreset().isExtendRight(); return is("extendRatioRight"); }
    public void setExtendRatioRight(boolean b) { set("extendRatioRight", b); }

    public Align getLabelAlign() { if (isPresetActive()) return getPreset().getLabelAlign(); return (Align)get("labelAlign"); } // Controls how ratio labels are aligned with their respective lines
    /**
     * The early return leaves everything unchanged when the alignment is already the effective
     * one, including one that comes from the preset. Otherwise the preset applies itself first.
     */
    public void setLabelAlign(Align align) { if (align == getLabelAlign()) return; applyPreset(); set("labelAlign", align); }

    public double getRatioWidth() { return (Double)get("ratioWidth", 0d); }
    public void setRatioWidth(double d) { set("ratioWidth", d); }

    public double getRatioLeft() { return (Double)get("ratioLeft", 0d); }
    public void setRatioLeft(double d) { set("ratioLeft", d); }

    public OutlineStyle getLabelOutline() { if (isPresetActive()) return getPreset().getOutlineStyle(); return (OutlineStyle)get("labelOutline"); }
    public void setLabelOutline(OutlineStyle style) { set("labelOutline", style); }

    public Color getLabelColor() { if (isPresetActive()) return getPreset().getLabelColor(); return (Color)get("labelColor"); }
    public void setLabelColor(Color color) { set("labelColor", color); }

    /**
     * Ignores rc and returns the stored set itself, not a copy, whenever custom ratios exist.
     */
    public SortedSet getDefaultRatios(RatioComponent rc) {
        if (!Util.isEmpty(ratios)) return ratios;
        RatioPreset preset = RatioPreset.getDefault(rc);
        // When no default preset exists for rc, including when rc is null, an empty set is
        // returned.
        SortedSet set = new TreeSet();
        if (preset == null) return set;
        // This local variable shadows the field; from here on it refers to the preset's ratios.
        SortedSet ratios = preset.getRatios();
        for (Iterator it = ratios.iterator(); it.hasNext();) {
            RatioLevel level = (RatioLevel)it.next();
            // Each level is cloned, so callers that edit the returned levels do not change the
            // preset.
            set.add(level.clone());
        }
        return set;
    }

    public SortedSet getRatios() { return getDefaultRatios(getRatioComponent()); } // Returns the custom ratios, or copies of the preset's ratios
    public void setRatios(SortedSet ratios) { this.ratios = ratios; } // Sets the current list of ratios to display

    /** Removes the ratio with the matching ratio value */
    public void removeRatio(double ratio) {
        // Works on a copy of the effective ratios. If no custom ratios were stored, the preset's
        // levels minus the removed one become the custom set.
        TreeSet<RatioLevel> set = new TreeSet(getRatios());
        RatioLevel r2 = null;
        for(RatioLevel r : set) {
            // Uses an exact double comparison, and stops at the first match.
            if (r.getRatio() == ratio) { r2 = r; break; }
        }
        if (r2 != null) set.remove(r2);
        // Stored even when nothing matched, so calling this always leaves custom ratios in place
        // unless the effective set was empty.
        setRatios(set);
    }

    /**
     * Needs both the useDefaults flag and a selected component; getPreset can only look up a
     * preset when this is true.
     */
    public boolean isPresetActive() { return useDefaults && getRatioComponent() != null; }

    public void setUseDefaults(boolean b) { set("useDefaults", b); }

    private RatioPreset getPreset() {
        return RatioPreset.getDefault(getRatioComponent());
    }

    /**
     * Both methods do nothing unless a preset is active. applyPresetDisplay is the call setBoolean
     * uses once custom ratios exist.
     */
    public void applyPreset() { if (isPresetActive()) getPreset().apply(this); }
    public void applyPresetDisplay() { if (isPresetActive()) getPreset().applyDisplay(this); }

    public double getStartOffset() { return (Double)get("startOffset", 0.0); }
    public void setStartOffset(double d) { set("startOffset", d); }

    public double getEndOffset() { return (Double)get("endOffset", 0.0); }
    public void setEndOffset(double d) {
        // NaN or infinite offsets are reported on standard error with a stack trace and then
        // dropped, so the stored offset keeps its old value.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            System.err.println("setEndOffset() "+d);
            Util.printStackTrace();
            return;
        }
        set("endOffset", d);
    }

    public boolean isStartOrigin() { return is("startOrigin"); }
    public void setStartOrigin(boolean b) { set("startOrigin", b); }

    public boolean isAltColors() { if (isPresetActive()) return getPreset().isAltColors(); return is("altColors"); }
    public void setAltColors(boolean b) { set("altColors", b); }

    public Color getLineColor() { if (isPresetActive()) return getPreset().getLineColor(); return getRatioLine().getColor(); }
    public RatioLineStyle getRatioLine() { return (RatioLineStyle)get("ratioLine"); }
    public void setRatioLine(RatioLineStyle line) { set("ratioLine", line); }

    public Stroke getLineStroke() { if (isPresetActive()) return getPreset().getStroke(); return getRatioLine().getStroke(); }

    /** Applies the preset before display flags change while the defaults are in use */
    @Override public boolean setBoolean(String key, boolean b) {
        // Only these display keys trigger the preset step. It runs before the new value is stored,
        // so the change is made on top of the preset's values.
        if (isPresetActive() && Util.in(key, "extendRatioLeft", "extendRatioRight", "fillRatios", "showLabels", "showPrice", "showRangeLines", "showSrcLines", "altColors")) {
            // With no custom ratios the full preset is applied; otherwise only its display part is
            // applied, so the custom ratios are not touched.
            if (Util.isEmpty(ratios)) applyPreset();
            else applyPresetDisplay();
        }
        return super.setBoolean(key, b);
    }

    @Override public List getNVPs() {
        List nvps = super.getNVPs();
        // The ratios are not a keyed value, so they are added to the name-value list by hand.
        nvps.add(createNVP("ratios", ratios));
        return nvps;
    }

    @Override public void fromJSON(JSONObject jo) {
        super.fromJSON(jo);
        if (jo.has("ratios")) {
            // The set is replaced only when the JSON has a ratios key; otherwise any ratios
            // already loaded stay.
            ratios = new TreeSet();
            for(JSONObject o : (List<JSONObject>)jo.getObjList("ratios")) {
                // Null entries in the list are skipped.
                if (o == null) continue;
                ratios.add(new RatioLevel(o));
            }
        }
    }

    @Override public RatioSettings clone() {
        RatioSettings copy = (RatioSettings)super.clone();
        // The levels are cloned into a new set, so editing a level in the copy does not change the
        // original. A null set stays null in the copy.
        if (ratios != null) {
            copy.ratios = new TreeSet();
            Iterator it = ratios.iterator();
            while (it.hasNext()) {
                RatioLevel level = (RatioLevel)it.next();
                copy.ratios.add(level.clone());
            }
        }
        return copy;
    }

    @Override public boolean equals(Object obj) {
        if (!super.equals(obj) || !(obj instanceof RatioSettings)) return false;
        RatioSettings settings = (RatioSettings)obj;
        // Two settings match only if the base comparison passes and their ratio sets compare equal
        // through Util.compare.
        return Util.compare(ratios, settings.ratios);
    }

    /**
     * Null or empty means no custom ratios, in which case getRatios falls back to copies of the
     * preset's levels.
     */
    private SortedSet ratios;

    @Override protected void restoreFromXml(Element e) {
        super.restoreFromXml(e);
        // The flags are restored in a fixed order. Because onChange makes circles, arcs and half
        // arcs exclusive, and retracement and extension exclusive, the later call wins when a file
        // has several of them set.
        setRetracement(Util.toBoolean(e.getAttribute("retracement")));

        // The fib-prefixed attribute takes precedence; the plain name is read only when the
        // prefixed one is empty.
        String s = e.getAttribute("fibCircles");
        if (Util.isEmpty(s)) s = e.getAttribute("circles");
        setCircles(Util.toBoolean(s));

        s = e.getAttribute("fibArcs");
        if (Util.isEmpty(s)) s = e.getAttribute("arcs");
        setArcs(Util.toBoolean(s));

        setHalfArcs(Util.toBoolean(e.getAttribute("halfArcs")));

        s = e.getAttribute("fibFan");
        if (Util.isEmpty(s)) s = e.getAttribute("fan");
        setFan(Util.toBoolean(s));

        setExtension(Util.toBoolean(e.getAttribute("extension")));

        s = e.getAttribute("showRatios");
        setShowRatios(Util.toBoolean(s));

        s = e.getAttribute("showExtRatios");
        // Flags from here on are set only when the attribute is present, so absent ones keep their
        // current values.
        if (!Util.isEmpty(s)) setShowExtRatios(Util.toBoolean(s));

        s = e.getAttribute("gannFan");
        if (!Util.isEmpty(s)) setGannFan(Util.toBoolean(s));

        s = e.getAttribute("gannRatio");
        if (!Util.isEmpty(s)) setGannRatio(Util.toBoolean(s));

        s = e.getAttribute("srcLines");
        if (!Util.isEmpty(s)) setShowSrcLines(Util.toBoolean(s));

        s = e.getAttribute("fillRatios");
        if (!Util.isEmpty(s)) setFillRatios(Util.toBoolean(s));

        s = e.getAttribute("showPrice");
        if (!Util.isEmpty(s)) setShowPrice(Util.toBoolean(s));

        s = e.getAttribute("ratioOrigin");
        // RatioOrigin.valueOf throws for a name that does not match a constant; nothing here
        // catches that.
        if (!Util.isEmpty(s)) setRatioOrigin(RatioOrigin.valueOf(s));

        String ratioSet = e.getAttribute("ratioSet");
        String ratioStyle = e.getAttribute("ratioStyle");
        // Either attribute on its own is enough to pick a preset. An empty ratioSet leads to the
        // Fibonacci branch.
        if (!Util.isEmpty(ratioSet) || !Util.isEmpty(ratioStyle)) {
            RatioPreset preset = null;
            // The style checks run in the order GREEN, RED, ALTERNAT and a later match replaces an
            // earlier one, so a style containing both RED and GREEN gets the red preset. With no
            // match, the blue preset is used.
            boolean gann = Util.indexOfIgnoreCase(ratioSet, "GANN") >= 0;
            if (gann) {
                if (Util.indexOfIgnoreCase(ratioStyle, "GREEN") >= 0) preset = RatioPreset.get(Resources.getString("PRESET_GANN_GREEN"));
                if (Util.indexOfIgnoreCase(ratioStyle, "RED") >= 0) preset = RatioPreset.get(Resources.getString("PRESET_GANN_RED"));
                if (Util.indexOfIgnoreCase(ratioStyle, "ALTERNAT") >= 0) preset = RatioPreset.get(Resources.getString("PRESET_GANN_ALT_COLORS"));
                if (preset == null) preset = RatioPreset.get(Resources.getString("PRESET_GANN_BLUE"));
            } else {
                if (Util.indexOfIgnoreCase(ratioStyle, "GREEN") >= 0) preset = RatioPreset.get(Resources.getString("PRESET_FIB_GREEN"));
                if (Util.indexOfIgnoreCase(ratioStyle, "RED") >= 0) preset = RatioPreset.get(Resources.getString("PRESET_FIB_RED"));
                if (Util.indexOfIgnoreCase(ratioStyle, "ALTERNAT") >= 0) preset = RatioPreset.get(Resources.getString("PRESET_FIB_ALT_COLORS"));
                if (preset == null) preset = RatioPreset.get(Resources.getString("PRESET_FIB_BLUE"));
            }
            // The preset is applied before the attributes that follow, so any of those attributes
            // found in the file are set afterwards.
            if (preset != null) preset.apply(this);
        }

        s = e.getAttribute("showExtended");
        if (!Util.isEmpty(s)) setShowExtended(Util.toBoolean(s));

        s = e.getAttribute("extendFibLeft");
        if (Util.isEmpty(s)) s = e.getAttribute("extendRatioLeft");
        if (!Util.isEmpty(s)) setExtendRatioLeft(Util.toBoolean(s));

        s = e.getAttribute("extendRatioRight");
        if (!Util.isEmpty(s)) setExtendRatioRight(Util.toBoolean(s));

        s = e.getAttribute("labelAlign");
        if (!Util.isEmpty(s)) setLabelAlign(Align.valueOf(s));

        s = e.getAttribute("ratioWidth");
        if (!Util.isEmpty(s)) setRatioWidth(Util.toDouble(s));

        // The offsets are read after the flags. Switching retracement or extension on resets both
        // offsets to their defaults, so reading them earlier would lose the saved values.
        s = e.getAttribute("startOffset");
        if (!Util.isEmpty(s)) setStartOffset(Util.toDouble(s));

        s = e.getAttribute("endOffset");
        if (!Util.isEmpty(s)) setEndOffset(Util.toDouble(s));

        s = e.getAttribute("startOrigin");
        if (!Util.isEmpty(s)) setStartOrigin(Util.toBoolean(s));

        s = e.getAttribute("srcLines");
        if (!Util.isEmpty(s)) setShowSrcLines(Util.toBoolean(s));

        s = e.getAttribute("rangeLines");
        if (!Util.isEmpty(s)) setShowRangeLines(Util.toBoolean(s));

        s = e.getAttribute("showLabels");
        if (!Util.isEmpty(s)) setShowLabels(Util.toBoolean(s));

        s = e.getAttribute("ratios");
        if (!Util.isEmpty(s)) {
            // The attribute holds colon-separated ratio values; "0.382:0.5:0.618", for example,
            // gives three levels.
            List tokens = Util.tokenize(s, ':');
            ratios = new TreeSet();
            for (Iterator it = tokens.iterator(); it.hasNext();) {
                String token = (String)it.next();
                ratios.add(new RatioLevel(Util.toDouble(token)));
            }
        }

        // When customRatios is true, the ratio elements under custom_ratios replace any set built
        // from the ratios attribute above.
        boolean customRatios = Util.toBoolean(e.getAttribute("customRatios"));
        if (customRatios) {
            // e now points at the child element; nothing after this block reads the original
            // element.
            e = XmlUtil.getChild("custom_ratios", e);
            if (e != null) {
                ratios = new TreeSet();
                for(Element ele : (List<Element>)XmlUtil.getChildren("ratio", e)) {
                    RatioLevel ratio = new RatioLevel();
                    ratio.readXml(ele);
                    ratios.add(ratio);
                }
            }
        }
    }

    @Override protected void onChange(String key, Object oldValue, Object newValue) {
        super.onChange(key, oldValue, newValue);
        // Keys not listed here are only passed on to the base class.
        switch (key) {
            case "showRatios":
                showRatios = is(key);
                break;
            case "showExtRatios":
                showExtRatios = is(key);
                break;
            case "retracement":
                // Turning retracement on resets both offsets to 0.2 and turns extension off;
                // turning it off changes only the flag. The cached field is refreshed last, after
                // the calls this case makes.
                if (Util.toBoolean(newValue)) {
                    setStartOffset(RatioSettings.DEFAULT_START_OFFSET);
                    setEndOffset(RatioSettings.DEFAULT_END_OFFSET);
                    if (isExtension()) setExtension(false);
                }
                retracement = is(key);
                break;
            case "extension":
                if (Util.toBoolean(newValue)) {
                    setStartOffset(RatioSettings.DEFAULT_START_OFFSET);
                    setEndOffset(RatioSettings.DEFAULT_END_OFFSET);
                    if (isRetracement()) setRetracement(false);
                }
                extension = is(key);
                break;
            case "circles":
                // Circles, arcs and half arcs form one exclusive group: turning one on clears the
                // other two.
                if (Util.toBoolean(newValue)) {
                    setHalfArcs(false); setArcs(false);
                }
                circles = is(key);
                break;
            case "arcs":
                if (Util.toBoolean(newValue)) {
                    setHalfArcs(false); setCircles(false);
                }
                arcs = is(key);
                break;
            case "halfArcs":
                if (Util.toBoolean(newValue)) {
                    setArcs(false); setCircles(false);
                }
                halfArcs = is(key);
                break;
            case "fan":
                // Fan, fan extension and Gann fan form a second exclusive group, handled the same
                // way.
                if (Util.toBoolean(newValue)) {
                    setGannFan(false); setFanExt(false);
                }
                fan = is(key);
                break;
            case "fanExt":
                if (Util.toBoolean(newValue)) {
                    setGannFan(false); setFan(false);
                }
                fanExt = is(key);
                break;
            case "gannFan":
                if (Util.toBoolean(newValue)) {
                    setFan(false); setFanExt(false);
                }
                gannFan = is(key);
                break;
            case "showExtended":
                showExtended = is(key);
                break;
            case "gannRatio":
                gannRatio = is(key);
                break;
            case "useDefaults":
                useDefaults = is(key);
                break;
        }
    }

    @Override public Definition getDefinition() { return DEFINITION; }
    /**
     * A single static definition is shared by all instances that do not override getDefinition.
     */
    private static Definition DEFINITION = new RatioSettingsDefinition();
}
