/*
 * Adds a regression type, a bar input and a standard deviation width to the ratio settings, and
 * creates a RegressionFigure to draw them. The type decides whether the figure shows standard
 * deviation lines and labels, which it does for every type except LINE, and whether it is a
 * channel. XML restore reads the three new attributes after the ratio attributes, keeping the
 * current values when an attribute is missing or cannot be parsed.
 */
package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.Coordinate;
import com.melsanex.platform.common.Enums.RegressionType;
import com.melsanex.platform.databean.Settings.Definition;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.HitResult;

import org.w3c.dom.Element;

public class RegressionSettings extends RatioSettings {
    public RegressionSettings() {}

    /** Creates settings with the given start and end points and regression type */
    public RegressionSettings(HitResult start, HitResult end, RegressionType preset) {
        // Both end points are stored before the type, so all three are set once the constructor
        // returns.
        setCoordinate(Coordinate.START, start);
        setCoordinate(Coordinate.END, end);
        setRegressionType(preset);
    }

    @Override public String getTypeName() { return "regression"; }
    /**
     * The drawable area passed in is cast to Graph, so createFigure only works when it is given a
     * Graph.
     */
    @Override public Figure createFigure(DrawableArea area) { return new figures.RegressionFigure(this, (Graph)area); }
    @Override public boolean showsStdDevLines() { return getRegressionType() != RegressionType.LINE; }
    @Override public boolean showsStdDevLabels() { return getRegressionType() != RegressionType.LINE; }

    /** Returns true if this tool is supported for usage */
    @Override public boolean isSupported() { return true; }

    /** Returns true if this tool displays a channel */
    public boolean isChannel() { return (getRegressionType() == RegressionType.CHANNEL || getRegressionType() == RegressionType.CHANNEL_STD); }

    public RegressionType getRegressionType() { return (RegressionType)get("regressionType"); }
    public void setRegressionType(RegressionType type) { set("regressionType", type); }

    public BarInput getInput() { return (BarInput)get("input"); }
    public void setInput(BarInput input) { set("input", input); }

    public double getStdDev() { return (Double)get("stdDev", 0d); }
    public void setStdDev(double stdDev) { set("stdDev", stdDev); }

    @Override
    protected void restoreFromXml(Element e) {
        super.restoreFromXml(e);
        // valueOf throws for an empty or unknown name; the exception is ignored, so the input and
        // type keep their current values.
        try { setInput(BarInput.valueOf(e.getAttribute("input"))); } catch(Exception ee) {}
        try { setRegressionType(RegressionType.valueOf(e.getAttribute("type"))); } catch(Exception ee) {}
        // A missing stdDev keeps the current value (the default 1.0), as input and type do.
        String sd = e.getAttribute("stdDev");
        if (!Util.isEmpty(sd)) setStdDev(Util.toDouble(sd));
    }

    /**
     * The parent's definition field is private, so this class holds its own definition and returns
     * it here.
     */
    @Override public Definition getDefinition() { return DEFINITION2; }
    private static Definition DEFINITION2 = new RegressionSettingsDefinition();
}
