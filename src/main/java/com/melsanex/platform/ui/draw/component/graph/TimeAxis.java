/*
 * Converts between chart times and horizontal pixel positions, and builds and paints the time axis
 * under a bar chart: labelled tick marks, optional calendar and session grid lines, and futures
 * rollover lines. setBars or scroll records the visible bars and estimates a bar length. They also
 * fill arrays of bar times after the last bar (the past times before the first bar are built
 * lazily), so timeToIndex and indexToTime can map positions beyond the loaded data. requestUpdate
 * then runs computeTickMarks, either at once or later through Scheduler, which fills tickMarks,
 * gridLines and rollLines; layout turns their times into x positions, and the draw and paint
 * methods render them. Pixel results are memoised in coordCache, which setOffset, setBars, scroll,
 * invalidate and computeTickMarks clear.
 */
package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.ColorPalette;
import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.common.Scheduler;
import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.Destroyable;
import com.melsanex.platform.common.AxisStrokes;
import com.melsanex.platform.common.Enums.ConfigOption;
import com.melsanex.platform.common.Enums.RollMethod;
import com.melsanex.platform.common.Enums.TimeMethod;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.SessionBoundary;
import com.melsanex.platform.common.ThemeManager;
import com.melsanex.platform.common.TradingPanel;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.DailyHours;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.TimeAxisSettings;
import com.melsanex.platform.databean.TimeLineSettings;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.sdk.common.Enums.Position;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.service.BarDataRequest;
import com.melsanex.platform.service.RollCalculator;
import com.melsanex.platform.service.RollEntry;
import com.melsanex.platform.service.SymbolUtil;
import com.melsanex.platform.ui.draw.BarDataSource;
import com.melsanex.platform.ui.draw.DrawingPanel;

import defaults.AppDefaults;
import app.drawing.GuideSettings;
import bars.Bar;
import styles.RatioLineStyle;
import styles.RollMarker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Registered as a GlobalSettings listener in the constructor and removed in destroy; updated is
 * the callback through which settings changes reach the axis.
 */
public class TimeAxis implements Destroyable, TradingPanel {
	
	/**
	 * Source of bar width, time zone, theme and panel; destroy sets it to null, so most methods
	 * copy it into a local and test that.
	 */
	private BarDataSource chart;
	/**
	 * Labelled ticks in left-to-right order; getTickPositions and drawGridLines use only the
	 * entries at even positions in the list.
	 */
	private List tickMarks = null;
	/**
	 * Calendar and session lines built by computeTickMarks; null when lines are switched off in
	 * the settings.
	 */
	private List gridLines = null;
	private List rollLines = null;
	/**
	 * Height is 20 until layout sets it from the font ascent plus 10; layout also sets the width.
	 */
	private Dimension axisSize = new Dimension(0, 20);
	private FontMetrics fontMetrics;
	/**
	 * Usable pixel length after both paddings, set by setAvailableLength; -1 until then.
	 */
	private int axisLength = -1;
	/**
	 * Width used by the last layout; layout returns at once when the width is unchanged and
	 * nothing is dirty.
	 */
	private int lastAxisWidth = -1;
	/**
	 * Loaded bars, earliest first; the binary searches in fractionalIndex depend on this time
	 * order.
	 */
	private List bars;
	/**
	 * Start times of bars after the last loaded bar, encoded by timeToFixedIndex; entry k stands
	 * at index bars.size()+k. Used when millisBased is false.
	 */
	private int[] fixedIndexes = new int[0];
	/**
	 * Start times of bars before the first loaded bar, in the same encoding, filled lazily by
	 * getCachedIndexes; an empty array means the times are not built yet.
	 */
	private int[] cachedIndexes = new int[0];
	/**
	 * Raw millisecond counterparts of fixedIndexes and cachedIndexes, used when millisBased is
	 * true.
	 */
	private long[] fixedTimes = new long[0];
	private long[] cachedTimes = new long[0];
	/**
	 * True for millisecond bar sizes; selects the long[] arrays instead of the int[] ones
	 * everywhere.
	 */
	private boolean millisBased = false;
	private BarSize barSize = null;
	/**
	 * Bar size at the previous setBars, compared with the new one to decide whether the future and
	 * past times must be rebuilt.
	 */
	private BarSize lastBarSize = null;
	/**
	 * Bar size of the pending tick rebuild, so a repeated request for the same size is dropped.
	 */
	private BarSize prevBarSize = null;
	/**
	 * Minutes per bar, set by setBars; updateScale uses it for variable bar sizes.
	 */
	private double minutesPerBar = -1;
	/**
	 * Length of a fixed bar, or 0 for variable sizes; it also sets the two-bar margin kept around
	 * the visible time range.
	 */
	private long fixedBarMillis = 0;
	/**
	 * Estimated bar length used to extrapolate beyond the arrays; for variable sizes it is 1.5
	 * times a measured duration.
	 */
	private long barMillis = 0;
	/**
	 * Forces the next layout to run even when the width is unchanged.
	 */
	private boolean dirty = false;
	/**
	 * Blocks layout from running again while it is already running.
	 */
	private boolean busy = false;
	/**
	 * Set while a tick rebuild is pending or running.
	 */
	private boolean updating = false;

	private MWInstrument instrument;
	TimeAxisSettings settings;
	
	private int leftPadding = 2; // this a 'fixed' element of the left padding
	/**
	 * Extra pixel shift added to every mapped coordinate; timeToIndex caches results that already
	 * include it.
	 */
	private int offset = 0;
	private int rightPadding = 2;
	/**
	 * Start of the bar at firstBarIndex and end of the bar at the right edge; they bound which
	 * lines are placed and drawn.
	 */
	private long firstTime;
	private long lastTime;
	/**
	 * Index of the leftmost visible bar; it may be negative (past the first bar) or beyond the
	 * last bar (future).
	 */
	private int firstBarIndex;
	/**
	 * Scale used by the linear daily mapping and reported to callers; updateScale sets it.
	 */
	private double secondsPerPixel;
	/**
	 * Keeps insertion order, which sets the paint order; overlayAt searches the entries in
	 * reverse.
	 */
	private Map overlays = new LinkedHashMap();
	/**
	 * Memo from time to pixel x, guarded by synchronizing on the map itself.
	 */
	private Map coordCache = new HashMap();

	/**
	 * The instrument is set before the bar size, and barSize must not be null because setBarSize
	 * calls equals on it. The scale is computed here and again whenever the chart's bar width
	 * changes.
	 */
	public TimeAxis(BarDataSource chart, MWInstrument instrument, BarSize barSize) {
		this.chart = chart;
		// When the chart swaps its time-axis settings, the new object is taken up and handled like
		// a settings change, which rebuilds the ticks.
		chart.timeAxisSettingsProperty().addListener((ob, ov, nv) -> {
			settings = this.chart.getTimeAxisSettings();
			updated(ConfigOption.TIME_AXIS);
		});
		this.settings = chart.getTimeAxisSettings();
		setInstrument(instrument);
		setBarSize(barSize);
		// A new bar width changes seconds per pixel; dirty makes the next layout run even at the
		// same width.
		chart.barWidthProperty().addListener((ob, ov, nv) -> {
			updateScale();
			dirty = true;
		});
		updateScale();
		dirty = true;
		GlobalSettings.addSettingsListener(this);
	}
	
	@Override
	public void destroy() {
		GlobalSettings.removeSettingsListener(this);
		bars = null;
		tickMarks = null;
		gridLines = null;
		chart = null;
	}
	
	/** Return the difference between two times in milliseconds taking trading hours into account if available */
	public long timeSpan(double t1Index, double t2Index) {
		// The arguments are x positions converted through indexToTime, so the span is between the
		// times under two pixels; the pair is then ordered so that t1 <= t2.
		long t1 = indexToTime(t1Index);
		long t2 = indexToTime(t2Index);
		if (t1 > t2) {
			long t = t1;
			t1 = t2;
			t2 = t;
		}
		MWInstrument instrument = this.instrument;
		BarDataSource chart = this.chart;
		// Elapsed mode, a missing instrument or a destroyed axis gives the plain wall-clock
		// difference.
		if (instrument == null || chart == null || GlobalSettings.getChartSettings().getTimeMethod() == TimeMethod.ELAPSED) {
			return t2-t1;
		}
		BarSize barSize = getBarSize2();
		TradingHours hours = instrument.getTradingHours();

		if (barSize.isFixedSize()) {
			// For fixed bars the span counts the bars between the two positions, truncated before
			// scaling: positions 52 px apart at 5 px per bar with 60-minute bars give 10 bars, or
			// 36,000,000 ms.
			long diff = (long) (Math.abs(t2Index-t1Index)/getPixelsPerBar())*barSize.getSizeMillis();
			// Above 15-minute bars, when trading hours are known, the session-only time from
			// TradingHours is used if it is shorter than the bar count, for example across a
			// closed night.
			if (barSize.getIntervalMinutes() > 15 && hours != null) {
				long cur = hours.calcTradingTime(t1, t2, !chart.isRTH());
				if (cur < diff)
					return cur;
			}
			return diff;
		}
		
		List bars = this.bars;
		if (Util.isEmpty(bars))
			return t2-t1;
		
		if (hours != null)
			return hours.calcTradingTime(t1, t2, !chart.isRTH());

		// Without trading hours the span is summed from the bars: time before the first bar, each
		// bar's duration inside [t1, t2], the partial bars at both ends, and time after the last
		// bar. Gaps between bars add nothing.
		long diff = 0;
		Bar first = (Bar)bars.get(0);
		if (t1 < first.getStartTime()) {
			diff+=first.getStartTime()-t1;
		}
		for(Bar bar : (List<Bar>)bars) {
			long end = bar.getEndTime();
			if (end < t1) continue;
			// A bar that contains both t1 and t2 ends the walk with their plain difference.
			if (bar.getStartTime() < t1) {
				if (t2 <= end) {
					return t2-t1;
				}
				diff+=end-t1;
			}
			else if (end > t2) {
				diff+=Math.max(0, t2-bar.getStartTime());
				break;
			}
			else {
				diff+=bar.getDuration();
			}
		}
		Bar last = (Bar)bars.get(bars.size()-1);
		if (t2 > last.getEndTime()) {
			diff+=t2-last.getEndTime();
		}
		return diff;
	}

	@Override
	public void updated(ConfigOption obj) {
		if (Util.in(obj, ConfigOption.TIME_AXIS, ConfigOption.CHART)) {
			fontMetrics = null;
			dirty = true;
			if (barSize == null) return;
			requestUpdate(true);
			chart.getPanel().redraw();
		}
	}
	
	public double getSecondsPerPixel() {
		return secondsPerPixel;
	}

	/**
	 * Example: fixed 60-second bars at 6 px per bar give 10 seconds per pixel; variable bars with
	 * minutesPerBar 3 at 6 px give 30. A zero bar width or a missing bar size leaves the old
	 * value.
	 */
	private void updateScale() {
		int pixelsPerBar = getPixelsPerBar();
		if(pixelsPerBar <= 0 || barSize == null)
			return;
		if(!barSize.isFixedSize())
			secondsPerPixel = 60*minutesPerBar / pixelsPerBar;
		else
			secondsPerPixel = barSize.getIntervalSeconds() / (double)pixelsPerBar;
	}

	public int getFirstBarIndex() {
		return firstBarIndex;
	}

	/**
	 * Reports every second tick in the list that lies within the axis length, shifted by
	 * leftPadding and offset. drawGridLines applies the same even-position filter, so the
	 * positions match the drawn grid.
	 */
	public List getTickPositions() {
		List pos = new ArrayList();
		List tickMarks = this.tickMarks;
		if (Util.isEmpty(tickMarks)) return pos;
		for(int i = 0; i < tickMarks.size(); i++) {
			TickMark tick = (TickMark)tickMarks.get(i);
			int p = tick.x+getBaseOffset();
			if (tick.x >= 0 && tick.x <= axisLength && i % 2 == 0) {
				pos.add(p);
			}
		}
		return pos;
	}
	
	public void drawGridLines(Graphics2D g, Rectangle rect) {
		List tickMarks = this.tickMarks;
		if (Util.isEmpty(tickMarks)) return;
		ChartTheme theme = chart.getTheme();
		Stroke origStroke = g.getStroke();

		g.setPaint(theme.GRID_LINE);
		BasicStroke gridStroke = GlobalSettings.getChartSettings().isGridDash()?AxisStrokes.GRID_LINE:AxisStrokes.SOLID_LINE;
		g.setStroke(gridStroke);
		
		// Grid lines sit 2 px left of the base offset used for the tick positions.
		int offset = getBaseOffset()-2;
		Color gl = theme.GRID_LINE;
		Rectangle paintRect = g.getClipBounds();

		for(int i = 0; i < tickMarks.size(); i++) {
			TickMark tick = (TickMark)tickMarks.get(i);
			if (tick.x >= 0 && tick.x <= axisLength) {
				int x = tick.x+offset;
				// Lines outside the current clip are skipped without setting a stroke or drawing.
				if (paintRect != null && !paintRect.intersectsLine(x, 0, x, rect.height)) continue; 
				if (i % 2 == 0) {
					g.setStroke(gridStroke);
					g.setPaint(gl);
					g.drawLine(x, 0, x, rect.height);
				}
			}
		}
		g.setStroke(origStroke);
	}
	
	public void drawVerticalLines(Graphics2D g, Rectangle rect) {
		BarDataSource chart = this.chart;
		List gridLines = this.gridLines;
		if (Util.isEmpty(gridLines) || chart == null) return;
		ChartTheme theme = chart.getTheme();
		if (theme == null) return;
		Stroke origStroke = g.getStroke();
		
		g.setPaint(theme.GRID_LINE);
		// Only lines timed within two fixed bars of the visible range are drawn; for variable
		// sizes fixedBarMillis is 0, so the window is exactly firstTime to lastTime. Each line's x
		// was set by layout.
		long ft = firstTime-fixedBarMillis*2;
		long lt = lastTime+fixedBarMillis*2;
		
		for(GridLine line : (List<GridLine>)gridLines) {
			if (line.time < ft || line.time > lt) continue; 
			g.setStroke(line.style.getStroke());
			Color c = line.style.getColor();
			// A line style without its own colour falls back to the theme's grid colour.
			g.setPaint(c == null?theme.GRID_LINE:c);
			g.drawLine(line.x, 0, line.x, rect.height);
		}
		g.setStroke(origStroke);
	}
	
	public void drawRolloverLines(Graphics2D g, Rectangle rect) {
		BarDataSource chart = this.chart;
		List rollLines = this.rollLines;
		if (Util.isEmpty(rollLines) || chart == null) return;
		ChartTheme theme = chart.getTheme();
		if (theme == null) return;
		Stroke origStroke = g.getStroke();
		Paint origPaint = g.getPaint();

		RatioLineStyle lineStyle = settings.getRolloverLines();
		RollMarker topMarker = (RollMarker)settings.get("rollMarkerTop");
		RollMarker bottomMarker = (RollMarker)settings.get("rollMarkerBottom");

		int topY = 0;
		int bottomY = 0;
		Shape topIcon = null;
		Shape bottomIcon = null;
		// A top marker hangs below the top edge by its own height plus 3 px, and a bottom marker
		// sits its height plus 2 px above the bottom. The line and each marker are switched on
		// separately.
		if (topMarker != null && topMarker.isEnabled()) {
			topIcon = ThemeManager.createMarkerShape(topMarker, Position.TOP);
			topY = (int)topIcon.getBounds().getHeight()+3;
		}
		if (bottomMarker != null && bottomMarker.isEnabled()) {
			bottomIcon = ThemeManager.createMarkerShape(bottomMarker, Position.BOTTOM);
			bottomY = rect.height-(int)bottomIcon.getBounds().getHeight() - 2;
		}
		// Same visibility window as the vertical lines; the x values also come from layout.
		long ft = firstTime-fixedBarMillis*2;
		long lt = lastTime+fixedBarMillis*2;
		
		for(GridLine line : (List<GridLine>)rollLines) {
			if (line.time < ft || line.time > lt) continue; 
			if (lineStyle.isEnabled()) {
				g.setStroke(lineStyle.getStroke());
				g.setPaint(lineStyle.getColor());
				g.drawLine(line.x, 0, line.x, rect.height);
			}
			if (topIcon != null) {
				ThemeManager.drawMarker(g, topMarker, topIcon, line.x, topY);
			}
			if (bottomIcon != null) {
				ThemeManager.drawMarker(g, bottomMarker, bottomIcon, line.x, bottomY);
			}
		}
		// Both stroke and paint are restored for the caller.
		g.setStroke(origStroke);
		g.setPaint(origPaint);
	}

	public void drawOverlays(Graphics2D g, Rectangle rect) {
		// Overlays draw in insertion order inside the axis strip, so later ones paint over earlier
		// ones.
		if (overlays.isEmpty()) return;
		Rectangle axisRect = getAxisBounds(rect);
		if (axisRect == null) return;
		for(Overlay o : (Collection<Overlay>)overlays.values()) {
			o.draw(g, axisRect);
		}
	}
	
	public Rectangle getAxisBounds(Rectangle parentBounds) {
		if(parentBounds == null || axisSize == null) 
			return null;
		
		// The strip spans the axis width at the bottom of the parent: with parent height 400 and
		// axis height 20 it starts at y 380. Its y comes from the parent's height alone, not from
		// the parent's y.
		return new Rectangle(parentBounds.x,parentBounds.height-axisSize.height, axisSize.width, axisSize.height);
	}
	
	/** Get the content area using the parent bounds */
	public Rectangle getContentBounds(Rectangle parentBounds, boolean excludeAxis) {
		// excludeAxis takes the axis strip height off the bottom; x, y and width are kept.
		int panelSize = axisSize.height;
		Rectangle contentSize = new Rectangle(parentBounds);
		if(excludeAxis)
			contentSize.height -= panelSize;
		return contentSize;
	}
	
	public double timeToIndex(long value) {
		// Returns a pixel x, not a bar index: timeToIndexRaw plus offset, memoised per time. The
		// memo is valid only for the offset, bars and scale it was built with.
		synchronized(coordCache) {
			Double coord = (Double)coordCache.get(value);
			if (coord != null) {
				return coord.doubleValue();
			}
			coord = timeToIndexRaw(value)+offset;
			coordCache.put(value, coord);
			return coord.doubleValue();
		}
	}
	
	public boolean isDaily() {
		BarDataSource chart = this.chart;
		// Daily means a time-scale chart with 1440-minute bars; then the mapping becomes linear in
		// time.
		return chart != null && chart.isTimeScale() && barSize != null ? barSize.getIntervalMinutes() == 1440 : false;
	}

	private double timeToIndexRaw(long value) {
		// Daily charts map linearly: the seconds after firstTime divided by seconds per pixel.
		if (isDaily())
			return (value-firstTime)/1000L/secondsPerPixel;
		
		List bars = this.bars;
		// With no bars, the time is placed proportionally between firstTime and lastTime across
		// the axis length.
		if (bars == null || bars.size() == 0) {
			double pct = (value-firstTime)/(double)(lastTime-firstTime);
			return axisLength*pct+leftPadding;
		}
		long firstStart = ((Bar)bars.get(0)).getStartTime();
		Bar last = (Bar)bars.get(bars.size()-1);
		double indx = 0;
		// The bar length used to extrapolate past the ends of the arrays.
		long barMillis = barSize.isFixedSize() ? fixedBarMillis : this.barMillis;
		
		// Before the first bar the index is negative, and the cached past times occupy indexes -n
		// to -1. With 100 cached entries, a time equal to the earliest gives -100, and one 3 bar
		// lengths earlier gives -103. A fractional result above 0 is capped at 0.
		if (value < firstStart) {
			int[] fixed = getCachedIndexes();
			if (fixed.length > 0) {
				firstStart = fixedIndexToTime(barSize, fixed[0]);
			}
			if (value < firstStart) {
				indx = -fixed.length;
				if (barMillis > 0)
					indx-=(double)(firstStart-value)/barMillis;
			}
			else if (fixed.length > 0) {
				indx = -fixed.length+fractionalIndex(value, fixed);
				if (indx > 0)
					indx = 0;
			}
		}
		else if (value > last.getEndTime()) {
			if (millisBased) {
				long[] fixed = fixedTimes;
				long lastFixed = fixed.length > 0 ? fixed[fixed.length-1] : last.getStartTime();
				if (value > lastFixed) {
					indx = (bars.size()-1)+fixed.length;
					if (barMillis > 0)
						indx+=(double)(value-lastFixed)/barMillis;
				}
				else if (fixed.length > 0) {
					indx = fractionalIndex(value, fixed);
					indx = bars.size()+indx;
				}
			}
			else {
				int[] fixed = fixedIndexes;
				long lastFixed = fixed.length > 0 ? fixedIndexToTime(barSize, fixed[fixed.length-1]) : last.getStartTime();
				if (value > lastFixed) {
					indx = (bars.size()-1)+fixed.length;
					if (barMillis > 0)
						indx+=(double)(value-lastFixed)/barMillis;
				}
				else if (fixed.length > 0) {
					indx = fractionalIndex(value, fixed);
					indx = bars.size()+indx;
				}
			}
		}
		else {
			// Inside the loaded data the index comes from the bars themselves, fractional between
			// bar starts.
			indx = fractionalIndex(value, bars);
		}
		// Index to pixel: index 12.5 with firstBarIndex 10, 4 px per bar and leftPadding 2 gives
		// 2.5*4+2 = 12.
		indx-=firstBarIndex;
		indx*=getPixelsPerBar();
		indx+=leftPadding;
		return indx;
	}
	
	/** return the approximate time of the specified x position */
	public long indexToTime(double xPos) {
		// Inverse of timeToIndex: leftPadding and offset are removed, and pixels become a
		// fractional bar index relative to firstBarIndex. indexToTimeFloor then interpolates a
		// time inside that bar.
		xPos-=leftPadding;
		xPos-=offset;
		// Daily charts invert the linear mapping: pixels times seconds per pixel, in milliseconds,
		// added to firstTime.
		if (isDaily()) {
			long seconds = (long)((xPos)*secondsPerPixel*1000);
			return firstTime+seconds;
		}
		double indx = xPos/getPixelsPerBar();
		indx = Util.roundDouble(indx, 10);
		indx+=firstBarIndex;
		return indexToTimeFloor(indx);
	}
	
	/** return the approximate time of the specified x position */
	public long indexToTimeRounded(double xPos) {
		// Same mapping as indexToTime, but the index snaps to the nearest bar and the result is
		// that entry's start time.
		xPos-=leftPadding;
		xPos-=offset;
		if (isDaily()) {
			long seconds = (long)((xPos)*secondsPerPixel*1000);
			return firstTime+seconds;
		}
		double indx = xPos/getPixelsPerBar();
		indx = Util.roundDouble(indx, 10);
		indx+=firstBarIndex;
		return indexToTimeNearest(indx);
	}

	/** A fractional index */
	private long indexToTimeFloor(double value) {
		// Turns a fractional index into a time: the floor picks a bar or a past or future entry,
		// and the remainder interpolates toward the next start. With no bars the result is 0.
		// remain is taken before any shift, so it stays in [0, 1).
		List bars = this.bars;
		if (Util.isEmpty(bars)) return 0;
		int maxIndex = bars.size()-1;
		int indx = (int)Math.floor(value);
		double remain = value-indx;
		long barMS = barSize.isFixedSize()?fixedBarMillis:barMillis;
		if (millisBased) {
			long[] cachedTimes = this.getCachedTimes();
			long[] fixedTimes = this.fixedTimes;
			// Negative indexes address the cached past times: with 100 entries, -2.25 becomes
			// entry 97 with remain 0.75, giving cached[97] plus three quarters of the gap to
			// cached[98]. The last cached entry interpolates toward the first bar's start.
			if (value < 0) {
				indx+=cachedTimes.length;
				value+=cachedTimes.length;
				if (cachedTimes.length == 0)
					return ((Bar)bars.get(0)).getStartTime()+(long)(barMS*value);
				long calcTime = indx < 0?cachedTimes[0]:cachedTimes[indx];
				// An index earlier than every cached entry extrapolates backward from the earliest
				// one by bar lengths; value is negative here.
				if (indx < 0) {
					return calcTime+(long)(barMS*value);
				}
				if (remain == 0)
					return calcTime;
				return calcTime+(long)((((indx < cachedTimes.length-1)?cachedTimes[indx+1]:((Bar)bars.get(0)).getStartTime())-calcTime)*remain);
			}
			// Indexes past the last bar address the future times, entry 0 being index maxIndex+1.
			// Beyond the last entry the time is extrapolated: with 10 entries, an offset of 12
			// gives the last entry plus 3 bar lengths.
			if (indx > maxIndex) {
				value-=maxIndex+1;
				indx-=maxIndex+1;
				if (fixedTimes.length == 0) {
					return ((Bar)bars.get(bars.size()-1)).getStartTime()+(long)(barMS*value);
				}
				long calcTime = indx < fixedTimes.length?fixedTimes[indx]:fixedTimes[fixedTimes.length-1];
				if (indx >= fixedTimes.length)
					return calcTime+(long)(barMS*(value-(fixedTimes.length-1)));
				if (remain == 0)
					return calcTime;
				return calcTime+(long)((((indx < fixedTimes.length-1)?fixedTimes[indx+1]:(calcTime+barMS))-calcTime)*remain);
			}
		}
		else {
			// Same steps as the millisecond branch, with each time decoded from its int form by
			// fixedIndexToTime.
			int[] cachedIndexes = getCachedIndexes();
			int[] fixedIndexes = this.fixedIndexes;
			if (value < 0) {
				indx+=cachedIndexes.length;
				value+=cachedIndexes.length;
				if (cachedIndexes.length == 0)
					return ((Bar)bars.get(0)).getStartTime()+(long)(barMS*value);
				long calcTime = indx < 0?fixedIndexToTime(barSize, cachedIndexes[0]):fixedIndexToTime(barSize, cachedIndexes[indx]);
				if (indx < 0) {
					return calcTime+(long)(barMS*value);
				}
				if (remain == 0)
					return calcTime;
				return calcTime+(long)((((indx < cachedIndexes.length-1)?fixedIndexToTime(barSize, cachedIndexes[indx+1]):((Bar)bars.get(0)).getStartTime())-calcTime)*remain);
			}
			if (indx > maxIndex) {
				value-=maxIndex+1;
				indx-=maxIndex+1;
				if (fixedIndexes.length == 0) {
					return ((Bar)bars.get(bars.size()-1)).getStartTime()+(long)(barMS*value);
				}
				long calcTime = indx < fixedIndexes.length?fixedIndexToTime(barSize, fixedIndexes[indx]):fixedIndexToTime(barSize, fixedIndexes[fixedIndexes.length-1]);
				if (indx >= fixedIndexes.length)
					return calcTime+(long)(barMS*(value-(fixedIndexes.length-1)));
				if (remain == 0)
					return calcTime;
				return calcTime+(long)((((indx < fixedIndexes.length-1)?fixedIndexToTime(barSize, fixedIndexes[indx+1]):(calcTime+barMS))-calcTime)*remain);
			}
		}
		
		// Inside the data the result is the bar's start plus the remainder of the distance to the
		// next bar's start, or to the bar's own end for the last bar, so a gap after a bar is
		// spread across the fraction.
		Bar before = (Bar)bars.get(indx);
		long time = before.getStartTime();
		if (remain == 0)
			return time;
		
		Bar after;
		long endTime;
		if (indx >= bars.size()-1) // Handle the last bar
			endTime = before.getEndTime();
		else {
			after = (Bar)bars.get(indx+1);
			endTime = after.getStartTime();
		}
		return time+(long)((endTime-time)*remain);
	}
	
	/** A closest rounding of fractional indexes */
	private long indexToTimeNearest(double value) {
		// Rounds to the nearest index and returns that entry's time without interpolation; it
		// extrapolates by bar length only past the ends of the arrays.
		List bars = this.bars;
		if (Util.isEmpty(bars)) return 0;
		int maxIndex = bars.size()-1;
		int indx = (int)Math.round(value);
		long barMS = barSize.isFixedSize()?fixedBarMillis:barMillis;
		if (millisBased) {
			long[] cachedTimes = this.getCachedTimes();
			long[] fixedTimes = this.fixedTimes;
			if (value < 0) {
				indx+=cachedTimes.length;
				value+=cachedTimes.length;
				if (cachedTimes.length == 0)
					return ((Bar)bars.get(0)).getStartTime()+(long)(barMS*value);
				// The shifted index is clamped into the cached array, so a value such as -0.4,
				// which rounds to 0, finds the last cached entry.
				int firstIndx = indx < 0?0:indx;
				if (firstIndx >= cachedTimes.length) firstIndx = cachedTimes.length-1;
				long calcTime = cachedTimes[firstIndx];
				if (indx < 0) {
					return calcTime+(long)(barMS*value);
				}
				return calcTime;
			}
			if (indx > maxIndex) {
				value-=maxIndex+1;
				indx-=maxIndex+1;
				if (fixedTimes.length == 0) {
					return ((Bar)bars.get(bars.size()-1)).getStartTime()+(long)(barMS*value);
				}
				long calcTime = indx < fixedTimes.length?fixedTimes[indx]:fixedTimes[fixedTimes.length-1];
				if (indx >= fixedTimes.length)
					return calcTime+(long)(barMS*(value-(fixedTimes.length-1)));
				return calcTime;
			}
		}
		else {
			int[] cachedIndexes = getCachedIndexes();
			int[] fixedIndexes = this.fixedIndexes;
			if (value < 0) {
				indx+=cachedIndexes.length;
				value+=cachedIndexes.length;
				if (cachedIndexes.length == 0)
					return ((Bar)bars.get(0)).getStartTime()+(long)(barMS*value);
				int firstIndx = indx < 0?0:indx;
				if (firstIndx >= cachedIndexes.length) firstIndx = cachedIndexes.length-1;
				long calcTime = fixedIndexToTime(barSize, cachedIndexes[firstIndx]);
				if (indx < 0) {
					return calcTime+(long)(barMS*value);
				}
				return calcTime;
			}
			if (indx > maxIndex) {
				value-=maxIndex+1;
				indx-=maxIndex+1;
				if (fixedIndexes.length == 0) {
					return ((Bar)bars.get(bars.size()-1)).getStartTime()+(long)(barMS*value);
				}
				long calcTime = indx < fixedIndexes.length?fixedIndexToTime(barSize, fixedIndexes[indx]):fixedIndexToTime(barSize, fixedIndexes[fixedIndexes.length-1]);
				if (indx >= fixedIndexes.length)
					return calcTime+(long)(barMS*(value-(fixedIndexes.length-1)));
				return calcTime;
			}
		}
		return ((Bar)bars.get(indx)).getStartTime();
	}

	public int pixelToIndex(int px) {
		// Daily charts: the pixel's time is found, then the first bar from the visible start that
		// contains it or starts after it. Past the last bar the index grows by whole bar widths
		// from the last bar's x.
		if (isDaily()) {
			long time = indexToTime(px);
			List bars = this.bars;
			if (Util.isEmpty(bars)) return -1;
			for(int i = firstBarIndex < 0?0:firstBarIndex; i < bars.size(); i++) {				
				Bar b = (Bar)bars.get(i);
				if (b.contains(time) || b.getStartTime() >= time) 
					return i;
			}
			int t = (int)timeToIndex(((Bar)bars.get(bars.size()-1)).getStartTime());
			return bars.size()+((px-offset)-t)/getPixelsPerBar()-1;
		}
		
		// Otherwise, integer division of the pixel less offset by the bar width: px 37, offset 0
		// and 5 px per bar give firstBarIndex+7. leftPadding is not subtracted, and Java division
		// truncates negative results toward zero.
		return firstBarIndex+(px-offset)/getPixelsPerBar();
	}
	
	public long barStartTime(int index) {
		List bars = this.bars;
		// index <= 0 counts back from the last bar: 0 is the last bar, -1 the one before, and the
		// result is 0 before the first bar. A positive index counts future bars, 1 being the first
		// future entry.
		if (index <= 0) {
			index = bars.size()-1+index;
			if (index < 0) return 0;
			return ((Bar)bars.get(index)).getStartTime();
		}
		// Without future times the bars are spaced evenly: index 3 with 60000 ms bars gives the
		// last start plus 180000.
		if (!hasCachedBarTimes()) {
			return ((Bar)bars.get(bars.size()-1)).getStartTime()+index*(barSize.isFixedSize()?fixedBarMillis:barMillis);
		}
		int len = millisBased ? fixedTimes.length: fixedIndexes.length;
		// Beyond the future entries, the last entry is extended by whole bar lengths.
		if (index > len) {
			return (millisBased ? fixedTimes[len-1] : fixedIndexToTime(barSize, fixedIndexes[len-1])) + (index-len)*(barSize.isFixedSize()?fixedBarMillis:barMillis);
		}
		return millisBased ? fixedTimes[index-1] : fixedIndexToTime(barSize, fixedIndexes[index-1]);
	}

	public long barEndTime(int index) {
		List bars = this.bars;
		// Same numbering as barStartTime. A future bar ends one bar length after its start, and
		// past the entries the count continues from the last one, so index len+2 ends 3 bar
		// lengths after the last entry.
		if (index <= 0) {
			index = bars.size()-1+index;
			if (index < 0) return 0;
			return ((Bar)bars.get(index)).getEndTime();
		}
		if (millisBased) {
			long[] fixedTimes = this.fixedTimes;
			long barMS = barSize.isFixedSize()?fixedBarMillis:barMillis;
			if (Util.isEmpty(fixedTimes)) {
				// With no future times, the ends step forward from the last bar's end.
				return ((Bar)bars.get(bars.size()-1)).getEndTime()+index*barMS;
			}
			if (index > fixedTimes.length) {
				return fixedTimes[fixedTimes.length-1]+(index-fixedTimes.length+1)*barMS;
			}
			return fixedTimes[index-1]+barMS;
		}
		else {
			int[] fixedIndexes = this.fixedIndexes;
			long barMS = barSize.isFixedSize()?fixedBarMillis:barMillis;
			if (Util.isEmpty(fixedIndexes)) {
				return ((Bar)bars.get(bars.size()-1)).getEndTime()+index*barMS;
			}
			if (index > fixedIndexes.length) {
				return fixedIndexToTime(barSize, fixedIndexes[fixedIndexes.length-1])+(index-fixedIndexes.length+1)*barMS;
			}
			return fixedIndexToTime(barSize, fixedIndexes[index-1])+barMS;
		}
	}

	private final double fractionalIndex(long t, List bars) {
		// A negative search result is read as -(insertion point)-1, as Arrays.binarySearch reports
		// it. -1 means t comes before every bar, and any other miss selects the bar just before t.
		// The fraction uses the distance to the next bar's start, or the bar's own length for the
		// last bar: bars starting at 10:00 and 10:05 with t at 10:02 give index+0.4.
		if (Util.isEmpty(bars)) return 0;
		int indx = Util.binarySearch(bars, Bar.forTime(barSize, t));
		if (indx >= 0) return indx;
		if (indx == -1) return -1;
		indx = -indx-2;
		Bar before = (Bar)bars.get(indx);
		long duration = before.getEndTime()-before.getStartTime();
		if (indx < bars.size()-1) {
			Bar after = (Bar)bars.get(indx+1);
			duration = after.getStartTime()-before.getStartTime();
		}
		if (duration <= 0) return indx;
		return indx+(t-before.getStartTime())/(double)duration;
	}
	
	private double fractionalIndex(long t, int[] a) {
		// Same search over encoded times. t is encoded first, so it is truncated to the second or
		// minute before comparing, and the last entry measures its fraction against the bar
		// length. A zero duration returns the whole index.
		if (Util.isEmpty(a)) return 0;
		int indx = Arrays.binarySearch(a, timeToFixedIndex(barSize, t));
		if (indx >= 0) return indx;
		if (indx == -1) return -1;
		indx = -indx-2;
		long before = fixedIndexToTime(barSize, a[indx]);
		long duration;
		if (indx < a.length-1) {
			duration = fixedIndexToTime(barSize, a[indx+1])-before;
		}
		else {
			duration = barSize.isFixedSize()?fixedBarMillis:barMillis;
		}
		if (duration == 0) return indx;
		return indx+(t-before)/(double)duration;
	}
	
	private double fractionalIndex(long t, long[] a) {
		// Same search over raw millisecond times; the last entry measures its fraction against the
		// bar length.
		if (Util.isEmpty(a)) return 0;
		int indx = Arrays.binarySearch(a, t);
		if (indx >= 0) return indx;
		if (indx == -1) return -1;
		indx = -indx-2;
		long before = a[indx];
		long duration;
		if (indx < a.length-1) {
			duration = a[indx+1]-before;
		}
		else {
			duration = barSize.isFixedSize()?fixedBarMillis:barMillis;
		}
		if (duration == 0) return indx;
		return indx+(t-before)/(double)duration;
	}
	
	public void addOverlay(String id, long time) {
		// Default colours: black border and fill with white text.
		addOverlay(id, time, ColorPalette.BLACK, ColorPalette.BLACK, ColorPalette.WHITE);
	}
	
	public void addOverlay(String id, long time, Paint border, Paint bg, Paint text) {
		// An existing id is left untouched, including its colours and time.
		if (overlays.containsKey(id)) return;
		Overlay o = new Overlay(this, id, time, border, bg, text);
		overlays.put(id, o);
	}

	public void updateOverlay(OverlayRef ref, boolean selected) {
		// Copies the colours and font from the guide settings, with null for a disabled font; the
		// time changes only when the reference carries one.
		Overlay overlay = ((Overlay)overlays.get(ref.getId()));
		if (overlay == null) return;
		
		GuideSettings s = ref.getSettings();

		overlay.setBorderColor(s.getLineColor());
		overlay.setFillColor(s.getFillColor(selected));
		overlay.setTextColor(s.getTextColor(selected));
		FontInfo fi = s.getFontInfo();
		overlay.setFont(fi.isEnabled()?fi.getFont():null);
		if (ref.getTime() == null) return;
		overlay.setTime(ref.getTime());
	}

	public void removeOverlay(String id) {
		overlays.remove(id);
	}

	public boolean hasOverlay(String id) {
		return overlays.containsKey(id);
	}

	public void setOverlayTime(String id, long time) {
		Overlay o = ((Overlay)overlays.get(id));
		if (o == null) return;
		o.setTime(time);
	}

	public String overlayAt(int xpos, String... ignoreIds) {
		// Searches newest-added first, so where overlays overlap, the one painted last wins; ids
		// matching any entry of ignoreIds are skipped. Returns null when no overlay contains xpos.
		for(Overlay o : Util.reverse(new ArrayList<Overlay>(overlays.values()))) {
			if (o == null) continue;
			String id = o.getId();
			if (ignoreIds != null) {
				boolean found = false;
				for(String s : ignoreIds) {
					if (Util.compare(s, id))
						found = true;
				}
				if (found) continue;
			}
			
			if (o.contains(xpos)) {
				return o.getId();
			}
		}
		return null;
	}
	
	public void paintAxis(Graphics2D g, Rectangle rect) {
		// Paints only where the current clip meets the axis strip, then restores the caller's
		// clip; with no clip the whole strip is painted.
		Rectangle cr = g.getClipBounds();
		if (chart == null) return;
		Rectangle axisRect = getAxisBounds(rect);
		if (axisRect == null) return;
		if (cr == null)
			paintAxisContents(g, axisRect);
		else {
			Rectangle paintRect = cr.intersection(axisRect);
			if (paintRect.isEmpty()) return;
			g.setClip(paintRect);
			paintAxisContents(g, axisRect);
			g.setClip(cr);
		}
	}

	private void paintAxisContents(Graphics2D g, Rectangle rect) {
		// Drawing is done in axis-local coordinates after translating to the strip. The finally
		// block undoes the translation, even on the early return when there are no ticks.
		int width = rect.width;
		int height = axisSize.height;
		BarDataSource chart = this.chart;
		if (chart == null) return;
		ChartTheme theme = chart.getTheme();

		g.setFont(AppDefaults.getAxisFont());
		g.translate(rect.x, rect.y);

		try {
			// A translucent background is cleared first so earlier pixels don't show through;
			// gradient themes paint no background here.
			if (!theme.isGradient()) {
				Color bg = theme.BACKGROUND;
				if (bg.getAlpha() < 255)
					g.clearRect(0, 0, width, height+1);
				g.setPaint(bg);
				g.fillRect(0, 0, width, height+1);
			}
			g.setStroke(AxisStrokes.SOLID_LINE);

			// OUTSIDE falls through to SIMPLE, so it draws both the line at y 5 and the top edge;
			// INSIDE draws the same two lines with the colours swapped.
			switch(GlobalSettings.getChartSettings().getAxisStyle()) {
			case INSIDE: // axis inside
				g.setPaint(theme.AXIS_LINE2);
				g.drawLine(0, 0, width, 0);
				g.setPaint(theme.AXIS_LINE);
				g.drawLine(0, 5, width, 5);
				break;
			case OUTSIDE: // axis outside
				g.setPaint(theme.AXIS_LINE2);
				g.drawLine(0, 5, width, 5);
			case SIMPLE:
				g.setPaint(theme.AXIS_LINE);
				g.drawLine(0, 0, width, 0);
				break;
			}
			
			List tickMarks = this.tickMarks;
			if (Util.isEmpty(tickMarks)) return;

			// Labels sit below the 5-px tick stubs, with their baseline at the ascent plus 6.
			int ty = getFontMetrics().getAscent()+6;

			for(int i = 0; i < tickMarks.size(); i++) {
				drawTickMark((TickMark)tickMarks.get(i), theme, g, ty, width);
			}
		}
		finally {
			g.translate(-rect.x, -rect.y);
		}
	}
	
	private void drawTickMark(TickMark tick, ChartTheme theme, Graphics2D g, int ty, int width) {
		// Ticks outside the width, or whose label starts more than 5 px left of the edge, draw
		// nothing. The stub is drawn only strictly inside the edges, and the label only when it
		// fits fully, inset by half the axis spacing.
		if (tick.x < 0 || tick.x > width) return;
		if (tick.left+5 < 0) return;
		if (tick.x > 0 && tick.x < width) {
			g.setPaint(theme.AXIS_LINE);
			g.drawLine(tick.x, 0, tick.x, 5);
		}
		if (tick.left < 0) return;
		if (tick.right > width) return;
		if (chart == null) return;
		int pad = settings.getAxisSpacing()/2;
		g.setPaint(theme.AXIS_TEXT);
		g.drawString(tick.label, tick.left+pad, ty);
	}
	
	public void layout(int width) {
		// Runs only when dirty or when the width changed, and busy blocks re-entry. Tick positions
		// are recomputed when the width changed or the chart is daily, while grid and roll lines
		// near the visible range get a new x on each run that gets past these checks.
		if(!dirty && lastAxisWidth == width) return;
		if (busy) return;
		busy = true;
		
		try {
			if ((isDaily() || lastAxisWidth != width) && tickMarks != null) {
				for(TickMark tick : (List<TickMark>)tickMarks) {
					if (tick == null) continue;
					tick.updatePosition(this);
				}
			}
			List gridLines = this.gridLines;
			if (gridLines != null) {
				long ft = firstTime-fixedBarMillis*2;
				long lt = lastTime+fixedBarMillis*2;
				for(GridLine line : (List<GridLine>)gridLines) {
					if (line.time < ft || line.time > lt) continue; 
					line.x = (int)timeToIndex(line.time);
				}
			}
			List rollLines = this.rollLines;
			if (rollLines != null) {
				long ft = firstTime-fixedBarMillis*2;
				long lt = lastTime+fixedBarMillis*2;
				for(GridLine line : (List<GridLine>)rollLines) {
					if (line.time < ft || line.time > lt) continue; 
					line.x = (int)timeToIndex(line.time);
				}
			}
			// The axis height follows the font: ascent plus 10 px. The finally block clears dirty
			// even if a step throws.
			int height = getFontMetrics().getAscent()+10;
			axisSize = new Dimension(width, height);
			lastAxisWidth = width;
		}
		finally {
			busy = false;
			dirty = false;
		}
	}
	
	public long getFirstTime() {
		return firstTime;
	}
	
	public long getLastTime() {
		return lastTime;
	}
	
	public int setAvailableLength(int length) {
		// The usable length leaves out both paddings: 800 px gives 796 with the default 2 + 2.
		axisLength = length-leftPadding-rightPadding;
		return axisLength;
	}
	
	public void setAvailableLength2(int length) {
		axisLength = length-leftPadding-rightPadding;
	}

	public int getPixelsPerBar() {
		BarDataSource chart = this.chart;
		// Falls back to the global bar width once destroy has cleared the chart.
		return chart == null ? GlobalSettings.getBarWidth() : chart.getBarWidth();
	}
	
	public int getBaseOffset() {
		return leftPadding+offset;
	}

	public void setOffset(int offset) {
		// Cached pixels include the old offset, so they are discarded.
		if (offset == this.offset) return;
		this.offset = offset;
		synchronized(coordCache) {
			coordCache.clear();
		}
	}

	public int getOffset() {
		return offset;
	}

	public void setBarSize(BarSize barSize) {
		// A size equal to the current one changes nothing. fixedBarMillis is 0 for variable sizes,
		// which also removes the two-bar margin around the visible range. Millisecond intervals
		// switch the past and future arrays to raw long times.
		if (barSize.equals(this.barSize)) return;
		this.barSize = barSize;
		if (barSize.isFixedSize()) {
			fixedBarMillis = barSize.getSizeMillis();
		}
		else {
			fixedBarMillis = 0;
		}
		updateScale();
		dirty = true;
		millisBased = barSize.getIntervalType() == IntervalType.MILLISECOND;
	}
	
	public BarSize getBarSize2() {
		return barSize;
	}
	
	public long getBarMillis() {
		return barMillis;
	}

	public MWInstrument getInstrument() {
		return instrument;
	}
	
	public void setInstrument(MWInstrument instrument) {
		this.instrument = instrument;
	}
	
	/** Scroll bars by the specified amount */
	public void scroll(int barCount) {
		// firstTime becomes the start of the entry nearest the new first index, and lastTime the
		// end of the bar at the right edge, where lastIndex = firstBarIndex + axisLength / pixels
		// per bar.
		List bars = this.bars;
		if (Util.isEmpty(bars)) return;
		if (barCount == 0) return;
		
		firstBarIndex+=barCount;
		firstTime = indexToTimeNearest(firstBarIndex);
		if (millisBased) {
			long[] fixedTimes = this.fixedTimes;
			// At the right edge, inside the data, lastTime is that bar's end; in the future range
			// it is the next future time; further out it is extrapolated from the last bar's end.
			// Example: 100 bars, first index 90, axisLength 400 and 10 px per bar give lastIndex
			// 130 and ltIndex 31, so with at least 34 entries lastTime is entry 32.
			int lastIndex = firstBarIndex+axisLength/getPixelsPerBar();
			if (lastIndex < bars.size() && lastIndex >= 0) {
				lastTime = ((Bar)bars.get(lastIndex)).getEndTime();
			}
			else if (lastIndex < bars.size()+fixedTimes.length-1 && lastIndex >= 0) {
				int ltIndex = lastIndex-(bars.size()-1);
				if (ltIndex < fixedTimes.length-2) {
					lastTime = fixedTimes[ltIndex+1];
				}
				else {
					lastTime = fixedTimes[ltIndex]+(barSize.isFixedSize()?fixedBarMillis:barMillis);
				}
			}
			else {
				Bar lastBar = (Bar)bars.get(bars.size()-1);
				lastTime = lastBar.getEndTime();
				int ltIndex = lastIndex-bars.size()+1;
				if (lastBar.getBarSize().isFixedSize()) {
					lastTime+=ltIndex*lastBar.getBarSize().getSizeMillis();
				}
				else {
					lastTime+=ltIndex*barMillis;
				}
			}
		}
		else {
			int[] fixedIndexes = this.fixedIndexes;
			int lastIndex = firstBarIndex+axisLength/getPixelsPerBar();
			if (lastIndex < bars.size() && lastIndex >= 0) {
				lastTime = ((Bar)bars.get(lastIndex)).getEndTime();
			}
			else if (lastIndex < bars.size()+fixedIndexes.length-1 && lastIndex >= 0) {
				int ltIndex = lastIndex-(bars.size()-1);
				if (ltIndex < fixedIndexes.length-2) {
					lastTime = fixedIndexToTime(barSize, fixedIndexes[ltIndex+1]);
				}
				else {
					lastTime = fixedIndexToTime(barSize, fixedIndexes[ltIndex])+(barSize.isFixedSize()?fixedBarMillis:barMillis);
				}
			}
			else {
				Bar lastBar = (Bar)bars.get(bars.size()-1);
				lastTime = lastBar.getEndTime();
				int ltIndex = lastIndex-bars.size()+1;
				if (lastBar.getBarSize().isFixedSize()) {
					lastTime+=ltIndex*lastBar.getBarSize().getSizeMillis();
				}
				else {
					lastTime+=ltIndex*barMillis;
				}
			}
		}
		// Ticks are shifted by pixels rather than rebuilt. The memo is cleared because every pixel
		// position moved.
		shiftTickMarks(barCount);
		dirty = true;
		synchronized(coordCache) {
			coordCache.clear();
		}
	}
	
	private void shiftTickMarks(int barCount) {
		if (barCount == 0) return;
		// Moves every tick left by the scrolled pixels: 3 bars at 8 px shift x, left and right by
		// -24. Negative counts move them right.
		int pixels = barCount*getPixelsPerBar()*-1;
		List tickMarks = this.tickMarks;
		if (Util.isEmpty(tickMarks)) return;
		for(int i = 0; i < tickMarks.size(); i++) {
			TickMark mark = (TickMark)tickMarks.get(i);
			mark.x+=pixels;
			mark.left+=pixels;
			mark.right+=pixels;
		}
	}

	public boolean setBars(List bars, int firstBarIndex, int lastBarIndex) {
		// Returns false only when nothing changed and the first index is the same. The same list
		// object needs no work, and the same first bar with the same size needs no tick rebuild.
		// One appended bar, while the last bar is on screen and ends under 30 seconds after the
		// previous bar's end, shifts the ticks one bar and asks for an incremental rebuild instead
		// of a full one.
		boolean shiftTicks = true;
		boolean needsUpdate = true;
		if (!Util.isEmpty(this.bars) && !Util.isEmpty(bars)) {
			if (bars == this.bars) {
				shiftTicks = false;
				needsUpdate = false;
			}
			else {
				if (Util.compare(bars.get(0), this.bars.get(0))) {
					if (bars.size() == this.bars.size()) {
						needsUpdate = false;
					}
					else if (bars.size()-this.bars.size() == 1 && bars.size() >= 2) {
						if (lastBarIndex >= bars.size()-1) { // show last bar
							Bar last = (Bar)bars.get(bars.size()-1);
							Bar prev = (Bar)bars.get(bars.size()-2);
							if (last.getEndTime()-prev.getEndTime() < 30000) {
								shiftTicks = false;
								shiftTickMarks(1);
							}
						}
					}
				}
			}
		}
		if (!needsUpdate && firstBarIndex == this.firstBarIndex) return false;
		try {
			List oldBars = this.bars;
			BarSize oldBarSize = lastBarSize;
			int barDelta = firstBarIndex-this.firstBarIndex;
			// The trading-hours time zone takes precedence over the chart's; instrument must be
			// set here.
			TimeZone tz = chart.getTimeZone();
			TradingHours hours = instrument.getTradingHours();
			if (hours != null && hours.getTimeZone() != null) tz = hours.getTimeZone();
			this.bars = bars;
			this.firstBarIndex = firstBarIndex;
			if (!Util.isEmpty(bars)) {
				Bar first = (Bar)bars.get(0);
				setBarSize(first.getBarSize());
			}
			boolean addLinesProblem = false;
			// addLinesProblem decides whether the future times are rebuilt: no earlier bars or
			// size, no future times, a changed or variable size, or a last bar whose start moved.
			if (Util.isEmpty(oldBars) || oldBarSize == null || !hasCachedBarTimes()) {
				addLinesProblem = true;
			}
			else {
				// See if we need to re-calc the ticklines
				addLinesProblem = !barSize.equals(oldBarSize) || !barSize.isFixedSize();
				if (!Util.isEmpty(bars) && !Util.isEmpty(oldBars) && ((Bar)oldBars.get(oldBars.size()-1)).getStartTime() != ((Bar)bars.get(bars.size()-1)).getStartTime()) {
					addLinesProblem = true;
				}
			}
			// needsTimeLines decides whether the past times are discarded: no earlier bars or
			// size, a changed size, or a first bar whose start moved.
			boolean needsTimeLines = false;
			if (Util.isEmpty(oldBars) || oldBarSize == null) {
				needsTimeLines = true;
			}
			else {
				needsTimeLines = !barSize.equals(oldBarSize);
				if (!Util.isEmpty(bars) && !Util.isEmpty(oldBars) && ((Bar)oldBars.get(0)).getStartTime() != ((Bar)bars.get(0)).getStartTime()) {
					needsTimeLines = true;
				}
			}
			
			dirty = true;
			lastBarSize = barSize;
			// With no bars, the bar length is the fixed size or one minute, and the future times
			// start at the first bar boundary at or after now, counted from midnight; 15-minute
			// bars at 10:07 start at 10:15.
			if (Util.isEmpty(bars)) {
				if (barSize.isFixedSize()) {
					barMillis = barSize.getSizeMillis();
					minutesPerBar = barMillis/60000d;
				}
				else {
					barMillis = 60000;
					minutesPerBar = 1;
				}

				if (addLinesProblem) {
					long now = AccountService.getCurrentTime();
					long startTime = Util.getMidnight(now, tz);
					// step to the first bar at or after the current time
					while(startTime < now) {
						startTime+=barMillis;
					}
					addTickLines2Placeholder(shiftTicks, startTime, barMillis); // Pre-calculate pending ticks
				}
				cachedIndexes = new int[0];
				cachedTimes = new long[0];
				updateScale();
				if (needsUpdate) {
					requestUpdate(shiftTicks);
					return true;
				}
				shiftTickMarks(barDelta);
				return true;
			}
			// firstTime is the start of the entry nearest the first visible index, which may lie
			// in the past or future arrays.
			firstTime = indexToTimeNearest(this.firstBarIndex);
			long barMS;
			if (barSize.isFixedSize()) {
				barMillis = barSize.getSizeMillis();
				// A non-positive fixed size falls back to 10 s for barMillis, while barMS keeps
				// the raw size.
				if (barMillis <= 0) barMillis = 10000;
				barMS = barSize.getSizeMillis();
				minutesPerBar = barMillis/60000d;
			}
			else {
				// For variable sizes, barMillis is 1.5 times the mean duration (long division
				// first), raised to 1.5 times the last bar's duration if that is larger. A mean of
				// 40000 ms and a last bar of 50000 ms give 60000 and 75000, so the result is
				// 75000.
				long sum = 0;
				long cnt = 0;
				for(int i = 0; i < bars.size(); i++) {
					Bar bar = (Bar)bars.get(i);
					sum+=bar.getDuration();
					cnt++;
				}
				barMillis = (long)(sum/cnt*1.5);
				barMS = (long)(((Bar)bars.get(bars.size()-1)).getDuration()*1.5);
				if (barMS > barMillis) {
					barMillis = barMS;
				}
				barMS = barMillis;
				minutesPerBar = barMillis/60000d;
			}
			if (addLinesProblem)
				addTickLines2Placeholder(shiftTicks, ((Bar)bars.get(bars.size()-1)).getStartTime(), barMS); // Pre-calculate pending ticks
			if (needsTimeLines) {
				cachedIndexes = new int[0];
				cachedTimes = new long[0];
			}
			int pixPerBar = getPixelsPerBar();
			if (pixPerBar <= 0) pixPerBar = 1;
			// lastTime is found much as in scroll, from the bar under the right edge, with a bar
			// width of at least 1.
			int lastIndex = firstBarIndex+axisLength/pixPerBar;
			int fixLen = millisBased?fixedTimes.length:fixedIndexes.length;
			if (lastIndex < bars.size() && lastIndex >= 0) {
				lastTime = ((Bar)bars.get(lastIndex)).getEndTime();
			}
			else if (lastIndex < bars.size()+fixLen-2 && lastIndex >= 0) {
				int ltIndex = lastIndex-bars.size()-1;
				if (ltIndex < 0) ltIndex = 0;
				lastTime = millisBased?fixedTimes[ltIndex+1]:fixedIndexToTime(barSize, fixedIndexes[ltIndex+1]);
			}
			else {
				Bar lastBar = (Bar)bars.get(bars.size()-1);
				lastTime = lastBar.getEndTime();
				int ltIndex = lastIndex-bars.size()+1;
				if (lastBar.getBarSize().isFixedSize()) {
					lastTime+=ltIndex*lastBar.getBarSize().getSizeMillis();
				}
				else {
					lastTime+=ltIndex*barMillis;
				}
			}
			updateScale();
			// A needed rebuild goes through requestUpdate; otherwise the existing ticks just
			// follow the change of first index.
			if (needsUpdate)
				requestUpdate(shiftTicks);
			else
				shiftTickMarks(barDelta);	
		}
		finally {
			// The memo is cleared even if a step above throws.
			synchronized(coordCache) {
				coordCache.clear();
			}
		}
		
		return true;
	}
	
	public void invalidate() {
		// Forces a full tick rebuild; does nothing until bars are loaded.
		if (Util.isEmpty(bars)) return;
		requestUpdate(true);
		synchronized(coordCache) {
			coordCache.clear();
		}
	}

	private FontMetrics getFontMetrics() {
		// Measures lazily and measures again when the axis font changes; it can still return null
		// when no metrics are available.
		if (fontMetrics == null)
			fontMetrics = UIUtil.getFontMetrics(AppDefaults.getAxisFont());
		if (fontMetrics == null)
			return fontMetrics;
		if (!fontMetrics.getFont().equals(AppDefaults.getAxisFont())) // Font changed
			fontMetrics = UIUtil.getFontMetrics(AppDefaults.getAxisFont());
		return fontMetrics;
	}
	
	public String formatTimeLabel(long time) {
		// A label is the interval format with every period removed.
		return Util.replace(formatTimeByInterval(time), ".", "");
	}

	private String formatTimeByInterval(long time) {
		BarDataSource chart = this.chart;
		BarSize barSize = this.barSize;
		// Monthly and longer sizes (30 days in minutes) show the month for a time half a day after
		// the bar time. Daily sizes show a date formatted with the instrument. Intraday sizes show
		// month, day and time, and add the year outside the current year.
		if (chart == null || barSize == null) return "";
		TimeZone tz = chart.getTimeZone();
		if (tz == null) tz = GlobalSettings.getChartTimeZone();

		if (barSize.getIntervalMinutes() >= 60*24*30) {
			return ThemeManager.formatMonth(time+43200000L, tz);
		}
		if (barSize.getIntervalMinutes() >= 60*24) {
			return ThemeManager.formatDate(time, getInstrument(), tz);
		}
		boolean timeInRange = ThemeManager.isCurrentYear(time);
		
		// If in range, show month and day with the time, otherwise include the year
		if (timeInRange) {
			// isClock24() selects the 24-hour patterns; bars under one minute also show seconds.
			if (GlobalSettings.isClock24()) {
				if (barSize.getSizeMillis() < 60000) {
					return Util.format(time, monthDayTimeSec24, tz);
				}
				return Util.format(time, monthDayTime24, tz);
			}
			if (barSize.getSizeMillis() < 60000) {
				return Util.format(time, monthDayTimeSec12, tz);
			}
			return Util.format(time, monthDayTime12, tz);
		}

		if (GlobalSettings.isClock24()) {
			if (barSize.getSizeMillis() < 60000) {
				return Util.format(time, dayMonthYearTimeSec24, tz);
			}
			return Util.format(time, dayMonthYearTime24, tz);
		}
		if (barSize.getSizeMillis() < 60000) {
			return Util.format(time, dayMonthYearTimeSec12, tz);
		}
		return Util.format(time, dayMonthYearTime12, tz);
	}
	
	private long roundToInterval(Interval interval, long tm, TimeZone tz, TradingHours hours, boolean extended) {
		// Maps tm to the boundary of the unit containing it, in tz. WEEK moves a day later when
		// Sunday isn't a trading day, and OPEN_CLOSE uses the session start when trading hours
		// exist.
		switch (interval) {
    		case YEAR: tm = Util.roundYear(tm, tz); break;
    		case M6: tm = Util.round6Months(tm, tz); break;
    		case MONTH: tm = Util.roundMonth(tm, tz); break;
    		case WEEK:
    			tm = Util.roundWeek(tm, tz);
    			if (hours == null || !hours.isTradeOnSunday(extended))
    				tm = Util.getNextDayMidnight(tm, tz);
    			break;
    		case DAY: tm = Util.getMidnight(tm, tz); break;
    		case HOUR: tm = Util.roundHour(tm); break;
    		case OPEN_CLOSE:
    			if (hours == null) tm = Util.getMidnight(tm, tz);
    			else
    				tm = hours.getStartOfDay(tm, extended); 
    			break;
		}
		return tm;
	}
	
	private long nextIntervalBoundary(Interval interval, long tm, TimeZone tz, TradingHours hours, boolean extended) {
		// Returns the next boundary after tm. OPEN_CLOSE uses the session end of tm's day when
		// that is later than tm; otherwise it probes later days, each probe one more day plus two
		// hours past tm, until an end after tm is found. HOUR takes the default: tm plus one hour.
		switch (interval) {
    		case YEAR: return Util.getNextYear(tm, tz); 
    		case M6: return Util.getNext6Months(tm, tz);
    		case MONTH: return Util.getNextMonth(tm, tz);
    		case WEEK:
    			long endWeek = Util.getNextWeek(tm, tz);
    			if (hours == null || !hours.isTradeOnSunday(extended))
    				endWeek = Util.getNextDayMidnight(endWeek, tz);
    			return endWeek;
    		case DAY: return Util.getNextDayMidnight(tm, tz);
    		case OPEN_CLOSE:
    			if (instrument == null && hours == null) return Util.getNextDayMidnight(tm, tz);
    			
    			if (hours == null) {
    				long time = instrument.getEndOfDay(tm, extended);
    				if (time > tm) return time;
    				int day = 0;
    				while(time <= tm) {
    					time = instrument.getEndOfDay(tm+day*86400000l+2*60*60*1000l, extended);
    					day++;
    				}
    				return time;
    			}
    			
    			// Return the end of day for this day or the next day
    			long time = hours.getEndOfDay(tm, extended);
    			if (time > tm) return time;
    			int day = 0;
				while(time <= tm) {
					time = hours.getEndOfDay(tm+day*86400000l+2*60*60*1000l, extended);
					day++;
				}
    			return time;
		}
		return tm+interval.getMillis();
	}

	private boolean isVariableBarSize() {
		return barSize != null && !barSize.isFixedSize();
	}
	
	private boolean hasCachedBarTimes() {
		// True when the future array for the current mode has entries.
		return (millisBased && !Util.isEmpty(fixedTimes)) || (!millisBased && !Util.isEmpty(fixedIndexes));
	}
	
	private void requestUpdate(boolean updateBars) {
		// A request is dropped while one for the same bar size is pending. The first build, with
		// no ticks yet, runs at once so the first paint has labels; later builds run through
		// Scheduler.invokeLater, and updating is cleared only after they finish.
		if (updating && Util.compare(prevBarSize, barSize)) return;
		updating = true;
		prevBarSize = barSize;
		if (Util.isEmpty(tickMarks)) {
			computeTickMarks(updateBars);
			updating = false;
		}
		else {
			Scheduler.invokeLater(() -> {
				computeTickMarks(updateBars);
				updating = false;
			});
		}
	}
	
	private void computeTickMarks(boolean updateBars) {
		BarDataSource chart = this.chart;
		// Bar size and bar length are captured first. Results are stored only if the bar size is
		// still the same at the end, so a build overtaken by a size change is thrown away.
		BarSize myBarSize = barSize;
		long myBarMS = barMillis;
		if (chart == null || myBarSize == null) return;
		List bars = this.bars;
		int pixPerBar = getPixelsPerBar();
		if (pixPerBar <= 0) pixPerBar = 1;
		int gap = settings.getAxisSpacing();
		TimeZone tz = chart.getTimeZone();
		TradingHours hours = instrument.getTradingHours();
		FontMetrics fm = getFontMetrics();
		boolean extended = !chart.isRTH();
		
		// Default span, used when there are no bars: a week on either side of today's midnight.
		// len is the number of bars that fit across the panel.
		long endTime = Util.getMidnight(AccountService.getCurrentTime());
		long startTime = endTime-1000l*60*60*24*7;
		endTime+=1000l*60*60*24*7;
		int len = (int)chart.getPanel().getWidth()/pixPerBar;
		synchronized(coordCache) {
			coordCache.clear();
		}
		
		// With future times, the span ends about one panel width of bars after the last bar, or at
		// the last entry; without them it ends at the last bar's end.
		if (hasCachedBarTimes()) {
			if (millisBased) {
				long[] fixedTimes = this.fixedTimes;
				int fixedLen = fixedTimes.length > len ? len : fixedTimes.length-1;
				if (fixedLen >= fixedTimes.length) fixedLen = fixedTimes.length-1;
				endTime = fixedTimes[fixedLen];
			}
			else {
				int[] fixedIndexes = this.fixedIndexes;
				int fixedLen = fixedIndexes.length > len ? len : fixedIndexes.length-1;
				if (fixedLen >= fixedIndexes.length) fixedLen = fixedIndexes.length-1;
				endTime = fixedIndexToTime(myBarSize, fixedIndexes[fixedLen]);
			}
		}
		else if (!Util.isEmpty(bars)) {
			endTime = ((Bar)bars.get(bars.size()-1)).getEndTime();
		}
		
		// The span starts about one panel width of cached bars before the first bar, or, without
		// cached times, two panel widths of estimated bars before it.
		if (millisBased) {
			long[] cachedTimes = this.getCachedTimes();
			if (!Util.isEmpty(cachedTimes)) {
				int cachedLen = cachedTimes.length > len ? cachedTimes.length-len-1 : 0;
				if (cachedLen < 0) cachedLen = 0;
				startTime = cachedTimes[cachedLen];
			}
			else if (!Util.isEmpty(bars)) {
				long first = ((Bar)bars.get(0)).getStartTime();
				if (myBarSize.isFixedSize()) startTime = first-myBarSize.getSizeMillis()*len*2;
				else startTime = first-barMillis*len*2;
			}
		}
		else {
			int[] cachedIndexes = getCachedIndexes();
			if (!Util.isEmpty(cachedIndexes)) {
				int cachedLen = cachedIndexes.length > len ? cachedIndexes.length-len-1 : 0;
				if (cachedLen < 0) cachedLen = 0;
				startTime = fixedIndexToTime(myBarSize, cachedIndexes[cachedLen]);
			}
			else if (!Util.isEmpty(bars)) {
				long first = ((Bar)bars.get(0)).getStartTime();
				if (myBarSize.isFixedSize()) startTime = first-myBarSize.getSizeMillis()*len*2;
				else startTime = first-barMillis*len*2;
			}
		}
		Interval interval = Interval.DAY;
		List tickMarks = new ArrayList();
		int existingLen = 0;

		// The label unit follows the span: 31 days or more gives YEAR, 7 to 31 days MONTH, 1 to 7
		// days WEEK, 1 hour to 1 day DAY, and less than an hour HOUR. A 3-day span labels weeks,
		// and addTickLines2 fills in finer units.
		if (!Util.isEmpty(bars)) {
			interval = Interval.YEAR;
			long diff = endTime-startTime;
			if (diff < 1000l*60*60*24*31l) interval = Interval.MONTH;
			if (diff < 1000l*60*60*24*7) interval = Interval.WEEK;
			if (diff < 1000l*60*60*24) interval = Interval.DAY;
			if (diff < 1000l*60*60) interval = Interval.HOUR;

			// Reuse the existing tick marks unless a full update was requested
			if (!Util.isEmpty(this.tickMarks) && !updateBars) {
				tickMarks = new ArrayList(this.tickMarks);
			
				// remove the trailing ticks at or after the start time
				if (isVariableBarSize()) {
					startTime = firstTime;
					for(int i = tickMarks.size()-1; i >= 0 && ((TickMark)tickMarks.get(i)).time >= startTime; i--) {
						tickMarks.remove(i);
					}
				}
				else {
					// For fixed sizes, labelling continues after the last existing tick, so only
					// new ticks on the right are added.
					startTime = ((TickMark)tickMarks.get(tickMarks.size()-1)).time;
				}
				existingLen = tickMarks.size();
			}
		}

		// Half the axis spacing is the least room kept on each side of a label.
		addTickLines2(tickMarks, interval, existingLen, startTime, endTime, gap/2, tz, hours, fm, extended, myBarSize, myBarMS);
		MWInstrument instrument = getInstrument();
		TreeSet rolloverTimes = null;
		// Roll lines are built only for futures or custom continuous contracts that aren't
		// synthetic, with roll lines shown and a roll method other than NONE.
		if (!Util.isEmpty(bars) && 
				settings.isShowRollLines() && 
				(instrument.isFuture() || instrument.isCustomContinuous()) &&
				!SymbolUtil.isSynthetic(instrument)
				) {
			RollMethod rollMethod = instrument.getRollMethod(chart.getRollSettings());
			RatioLineStyle rolloverLine = settings.getRolloverLines();
			DrawingPanel panel = chart.getPanel();
			if (rollMethod != RollMethod.NONE && panel != null) {
				BarDataRequest req = new BarDataRequest(panel.getDataService(), instrument, barSize, false);
				try {
					List rollTimes = RollCalculator.getRollTimes(instrument, req, startTime);
					if (!Util.isEmpty(rollTimes)) {
						rolloverTimes = new TreeSet();

						// The roll times are walked from the end of the returned list. The first
						// one is the start, and the iterator returns -1 when exhausted, which ends
						// addLines2; roll lines are not spaced against each other. Errors are
						// printed, and the request is released either way.
						List sortTimes = new ArrayList(rollTimes);
						// Start at end
						Collections.reverse(sortTimes);
						Iterator iter = sortTimes.iterator();
						addLines2(rolloverTimes, false, rolloverLine, ((RollEntry)iter.next()).getTime(), endTime, 
								(time) -> {
									if (!iter.hasNext()) return -1;
									return ((RollEntry)iter.next()).getTime();
								}
							); 
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				finally {
					req.release();
				}
			}
		}
		// With grid lines off, only ticks and roll lines are kept.
		if (!settings.isShowLines()) {
			if (Util.compare(barSize, myBarSize)) {
				this.tickMarks = tickMarks;
				this.rollLines = rolloverTimes == null ? null : new ArrayList(rolloverTimes);
			}
			this.gridLines = null;
			return;
		}

		SortedSet oLines = new TreeSet();
		try {
			// Existing lines are reused, and extended from the last one, only for incremental
			// builds with fixed bar sizes.
			if (!Util.isEmpty(gridLines) && !updateBars && !isVariableBarSize()) {
				oLines.addAll(gridLines);
				startTime = ((GridLine)oLines.last()).time;
			}
			
			// Call order sets precedence: each kind is added after coarser ones, and addLines2
			// drops lines too close to lines already present, so a year line wins over a month
			// line at the same place. Larger bar sizes stop early, and the finally block still
			// stores what was collected.
			addLines2(oLines, settings.getStartOfYearLines(), Util.getStartOfYear(startTime, tz), endTime, (time) -> {
				return Util.getStartOfNextYear(time, tz);
			});
	
			// Bars longer than a week get only year lines; longer than a day, no week lines;
			// longer than 4 hours, none of the time-of-day, session, midnight or hour lines.
			if (this.barSize.isFixedSize() && this.barSize.getSizeMillis() > 1000*60*60*24*7) return; // no lines above 1 week
			// The half-year lines use the start-of-month style.
			addLines2(oLines, settings.getStartOfMonthLines(), Util.round6Months(startTime, tz), endTime, (time) -> {
				return Util.getNext6Months(time, tz);
			});
			addLines2(oLines, settings.getStartOfMonthLines(), Util.roundMonth(startTime, tz), endTime, (time) -> {
				return Util.getNextMonth(time, tz);
			});
	
			if (this.barSize.isFixedSize() && this.barSize.getSizeMillis() > 1000*60*60*24) return; // no lines above 1 day
			addLines2(oLines, settings.getStartOfWeekLines(), Util.getStartOfWeek(startTime, tz), endTime, (time) -> {
				return Util.getStartOfNextWeek(time, tz);
			});
	
			if (this.barSize.isFixedSize() && this.barSize.getSizeMillis() > 1000*60*60*4) return; // no line above 4 hours
			// Each enabled custom time line repeats at a fixed offset from every midnight.
			for(TimeLineSettings sett : (List<TimeLineSettings>)settings.getTimeLines()) {
				if (!sett.getLine().isEnabled()) continue;
				addLines2(oLines, sett.getLine(), Util.getMidnight(startTime, tz) + sett.getTime(), endTime, (time) -> {
					return Util.getNextDayMidnight(time, tz) + sett.getTime();
				});
			}
			
			// End and start of the session, in both modes selected by the flag, from the
			// instrument's calendar.
			addLines2(oLines, settings.getEodRthLines(), instrument.getEndOfDay(startTime, true), endTime, (time) -> {
				return instrument.getEndOfNextDay(time, true);
			});
			
			addLines2(oLines, settings.getEodEthLines(), instrument.getEndOfDay(startTime, false), endTime, (time) -> {
				return instrument.getEndOfNextDay(time, false);
			});

			addLines2(oLines, settings.getSodRthLines(), instrument.getStartOfDay(startTime, true), endTime, (time) -> {
				return instrument.getStartOfNextDay(time, true);
			});
			
			addLines2(oLines, settings.getSodEthLines(), instrument.getStartOfDay(startTime, false), endTime, (time) -> {
				return instrument.getStartOfNextDay(time, false);
			});

			addLines2(oLines, settings.getMidnightLines(), Util.getMidnight(startTime, tz), endTime, (time) -> {
				return Util.getNextDayMidnight(time, tz);
			});
	
			addLines2(oLines, settings.getSohLines(), Util.roundHour(startTime), endTime, (time) -> {
				return Util.roundHour(time)+1000*60*60;
			});
		}
		finally {
			if (Util.compare(barSize, myBarSize)) {
				// If the bar size doesn't match, this is going to be discarded
				this.tickMarks = tickMarks;
				this.rollLines = rolloverTimes == null ? null : new ArrayList(rolloverTimes);
				this.gridLines = new ArrayList(oLines);
			}
		}
	}

	private int addTickLines2(List tickMarks, Interval interval, int offset, long startTime, long endTime, 
			int gap, TimeZone tz, TradingHours hours, FontMetrics fm, boolean extended, BarSize myBarSize, long myBarMS) {
		// Places labels for the boundaries of interval between startTime and endTime into the
		// pixel gap between the tick before offset (or startTime's x) and the tick at offset (or
		// endTime's x), inserting at offset. It returns the number added so callers can move their
		// insertion point, and fills gaps between placed labels recursively with the next shorter
		// unit.
		int barGap = 25;
		int added = 0;
		int priorX = offset > 0 ? ((TickMark)tickMarks.get(offset-1)).right : (int)timeToIndexRaw(startTime);
		int nextX = offset < tickMarks.size() ? ((TickMark)tickMarks.get(offset)).left : (int)timeToIndexRaw(endTime);
		
		// The gap must exceed the label spacing plus 25 px: with gap 5, more than 30 px.
		if ((nextX-priorX) <= gap+barGap) return 0;

		long tm;
		// Moves to the first boundary strictly after startTime, stopping if the boundary function
		// doesn't advance.
		for(tm = roundToInterval(interval, startTime, tz, hours, extended); tm <= startTime; ) {
			long prev = tm;
			tm = nextIntervalBoundary(interval, tm, tz, hours, extended);
			if (tm <= prev) {
				System.err.println("addTickLines() time is the same(1) "+tm+" "+interval);
				break;
			}
		}
		// Finer units are dropped when shorter than a fixed bar, or, for variable bars over 5
		// minutes, shorter than half the estimated bar length.
		Interval nextIntvl = interval.nextLower();
		if (nextIntvl != null) {
			if (myBarSize.isFixedSize()) {
				if (nextIntvl.getMillis() < barSize.getSizeMillis()) 
					nextIntvl = null; // don't allow one time interval lower
			}
			else {
				if (myBarMS > 5*60*1000 && nextIntvl.getMillis() < myBarMS/2) {
					nextIntvl = null;
				}
			}
		}

		int txWidth = 0;
		int halfWidth = 0;
		TickMark lastAdded = null;
		String txt = "";
		for(; tm < endTime; ) {
			try {
				int xPos = (int)timeToIndexRaw(tm);
				if (xPos >= nextX-gap-barGap) break; // We've reached the end
				String nxtText = interval.format(tm, tz);
				// Text width is measured again only when the label's length changes, so labels of
				// equal length reuse the last width.
				if (nxtText.length() != txt.length()) {
					txWidth = fm.stringWidth(nxtText);
					halfWidth = txWidth/2;
				}
				// A label that would reach into the next tick ends the loop; one that would
				// overlap the previous label is skipped, and the finally block still advances tm.
				if (xPos+halfWidth+gap > nextX) {
					break;
				}
				if (xPos-halfWidth-gap < priorX) {
					continue;
				}
				txt = nxtText;
				lastAdded = new TickMark(tm, txt, xPos, txWidth, this);
				if (offset >= tickMarks.size())
					tickMarks.add(lastAdded);
				else
					tickMarks.add(offset, lastAdded);
				
				// Before moving on, the gap between the previous label and this one is filled with
				// finer labels, inserted at offset ahead of this one.
				if (nextIntvl != null && (lastAdded.left-priorX > gap*2+barGap)) { // Don't print if close to the other tick lines
					int result = addTickLines2(tickMarks, nextIntvl, offset, startTime, tm, gap, tz, hours, fm, extended, myBarSize, myBarMS);
					offset+=result;
					added+=result;
				}
				offset++;
				added++;
				priorX = lastAdded.right;
				startTime = tm;
			}
			finally {
				// Runs on every pass, including continue and break, and stops the loop if the next
				// boundary does not advance.
				long tn = nextIntervalBoundary(interval, tm, tz, hours, extended);
				if (tn <= tm) {
					System.err.println("addTickLines() time is the same(2) "+tn+" "+interval);
					break;
				}
				tm = tn;	
			}
		}

		// Last, the space after the final label, up to endTime or the next existing tick, gets
		// finer labels.
		if (nextIntvl == null) return added;
		
		TickMark nextTick = offset >= tickMarks.size() ? null : (TickMark)tickMarks.get(offset);
		if (nextTick == null || (nextTick.left-priorX > gap*2+barGap))
			added+=addTickLines2(tickMarks, nextIntvl, offset, startTime, endTime, gap, tz, hours, fm, extended, myBarSize, myBarMS);

		return added;
	}
	
	private void addLines2(SortedSet oLines, RatioLineStyle line, long startTime, long endTime, LineTimeIterator iter) {
		// Adds lines only when the style exists and is enabled, spacing them from the lines
		// already present.
		if (line == null || !line.isEnabled()) return;
		addLines2(oLines, true, line, startTime, endTime, iter);
	}
	
	private void addLines2(SortedSet oLines, boolean addSpaced, RatioLineStyle line, long startTime, long endTime, LineTimeIterator iter) {
		// The first time is added without a spacing check. Each later time is added only if it is
		// at least the line spacing in pixels from every line met in the scan, which stops at the
		// first line more than the spacing to the right.
		oLines.add(new GridLine(line, (int)timeToIndex(startTime), startTime));
		long tm = iter.getNextTime(startTime);
		int spacing = settings.getLineSpacing();
		while(tm < endTime) {
			int xPos = (int)timeToIndex(tm);
			// Here we're making sure there's distance between existing lines
			boolean add = true;
			if (addSpaced) {
				for(GridLine ln : (SortedSet<GridLine>)oLines) {
					if (Math.abs(xPos-ln.x) < spacing) { // too close to an existing line
						add = false;
						break;
					}
					if (ln.x-xPos > spacing) break;
				}
			}
			if (add)
				oLines.add(new GridLine(line, xPos, tm));
			
			long ti = tm;
			tm = iter.getNextTime(tm);
			// -1 from the iterator ends the walk.
			if (tm == -1) break;
			// If the next time does not move forward, the probe restarts one day later, then two,
			// and so on, until a later time comes back.
			if (tm <= ti) {
				System.err.println("TimeAxis::addLines() time <= old adding 1 day");
				long t = tm;
				while(tm <= ti) {
					t+=1000*60*60*24;
					tm = iter.getNextTime(t);
				}
			}
		}
	}
	
	/** Pre-calculates the times of the bars that follow the given start time */
	private void addTickLines2Placeholder(boolean updateBars, long startTime, long myBarMS) {
		// Fills the future array for the current mode with up to 10000 bar start times after
		// startTime, or 5000 for fixed bars of a day or more. When the flag is false and entries
		// exist, entries from the first one after startTime are kept and generation continues from
		// the last kept one. A non-positive bar length falls back to 5 s.
		int len = 10000;
		if (myBarMS >= 1000*60*60*24 && barSize.isFixedSize()) len = 5000;
		BarDataSource chart = this.chart;
		if (chart == null) return;
		if (myBarMS <= 0) {
			if (!barSize.isBidAsk()) {
			}
			myBarMS = 5000;
		}
		TradingHours hours = instrument.getTradingHours();
		if (millisBased) {
			long[] times = new long[len];
			int cnt = 0;
			long[] fixedTimes = this.fixedTimes;
			if (!updateBars && !Util.isEmpty(fixedTimes)) {
				int startPos = 0;
				for(int i = 0; i < fixedTimes.length; i++) {
					startPos = i;
					if (fixedTimes[i] > startTime) break;
				}
				for(int i = startPos; i < fixedTimes.length; i++) {
					times[cnt++] = fixedTimes[i];
				}
				startTime = times[cnt-1];
			}
			// Millisecond bars step by the bar length and advance 5 minutes at a time outside
			// trading hours; the loop stops after 100000 steps.
			long time = startTime+myBarMS;
			boolean extended = !chart.isRTH();
			int loop= 0;
			while(cnt < times.length) {
				loop++;
				if (loop > 100000) break;
				boolean inside = instrument.isInsideTradingHours(time+1, extended);
				if (!inside) {
					time+=1000*60*5;
					continue;
				}
				times[cnt++] = time;
				time+=myBarMS;
			}
			
			this.fixedTimes = times;
		}
		else {
			int[] ints = new int[len];
			int cnt = 0;
			int[] fixedIndexes = this.fixedIndexes;
			if (!updateBars && !Util.isEmpty(fixedIndexes)) {
				int startPos = 0;
				for(int i = 0; i < fixedIndexes.length; i++) {
					startPos = i;
					if (fixedIndexToTime(barSize, fixedIndexes[i]) > startTime) break;
				}
				for(int i = startPos; i < fixedIndexes.length; i++) {
					ints[cnt++] = fixedIndexes[i];
				}
				startTime = fixedIndexToTime(barSize, ints[cnt-1]);
			}
			
			// Fixed bars of a day or more, with trading hours, follow the session calendar instead
			// of stepping by length. An entry is added only if it is later than the previous one.
			if (hours != null && fixedBarMillis >= 86400000 && barSize.isFixedSize()) {
				// Any Multiple of 1 day
				TimeZone tz = chart.getTimeZone();
				if (hours.getTimeZone() != null) tz = hours.getTimeZone();
				DayOfWeek day = Util.getDayOfWeekEnum(hours.getCalendar(), startTime);
				long startDay = Util.getMidnight(startTime, tz);
				long lastTime = Long.MIN_VALUE;
				if (!Util.isEmpty(bars))
					lastTime = ((Bar)bars.get(bars.size()-1)).getStartTime();
				
				if (cnt > 0) lastTime = fixedIndexToTime(barSize, ints[cnt-1]);
				// One-day bars: each following day that has hours adds its session start.
				if (myBarMS == 86400000) {
					// Step one day at a time and add the start of each trading day
					day = day.nextDay();
					long time = Util.getMidnight(startDay+86400000+(1000*60*60*2), tz);
					int loop = 0;
					while (cnt < ints.length) {
						DailyHours nextDay = hours.getHours(!chart.isRTH(), day, time);
						if (nextDay != null) {
							long dayStart = time+nextDay.getStartTime1();
							if (dayStart > lastTime) {
								ints[cnt++] = timeToFixedIndex(barSize, dayStart);
								lastTime = dayStart;
							}
						}
						
						// jump to the next day (add 2 hours to favor daylight savings time
						time = Util.getMidnight(time+myBarMS+(1000*60*60*2), tz);
						if (myBarMS == 1000*60*60*24)
							day = day.nextDay();
						else
							day = Util.getDayOfWeekEnum(hours.getCalendar(), time);
						
						loop++;
						if (loop > len*2) {
							break;
						}
					}
					this.fixedIndexes = ints;
					return;
				}
				else if (myBarMS > 86400000 && myBarMS < 86400000*7) {
					// Step by the bar size, or one day at a time over days without trading
					long time = Util.getMidnight(startDay+myBarMS+(1000*60*60*2), tz);
					// Multi-day bars step by the bar length after a trading day and by one day
					// after a closed one.
					day = Util.getDayOfWeekEnum(hours.getCalendar(), time);
					int loop = 0;
					while (cnt < ints.length) {
						DailyHours nextDay = hours.getHours(!chart.isRTH(), day, time);
						if (nextDay != null) {
							long dayStart = time+nextDay.getStartTime1();
							if (dayStart > lastTime) {
								ints[cnt++] = timeToFixedIndex(barSize, dayStart);
								lastTime = dayStart;
							}
							// jump to the next day (add 2 hours to favor daylight savings time
							time = Util.getMidnight(time+myBarMS+(1000*60*60*2), tz);
							day = Util.getDayOfWeekEnum(hours.getCalendar(), time);
						}
						else {
							// jump to the next day (add 2 hours to favor daylight savings time
							time = Util.getMidnight(time+86400000+(1000*60*60*2), tz);
							day = Util.getDayOfWeekEnum(hours.getCalendar(), time);
						}
						
						loop++;
						if (loop > 50000) {
							break;
						}
					}
					this.fixedIndexes = ints;
					return;
				}
				else if (myBarMS >= 86400000*7) {
					// Weeks
					long time = myBarMS+86400000*4;
					SessionBoundary bnd = ThemeManager.getSessionBoundary(instrument, barSize, startTime+time, !chart.isRTH());
					int loop = 0;
					while(cnt < ints.length) {
						if (bnd.start > lastTime) {
							int index = timeToFixedIndex(barSize, bnd.start);
							if (index < 0) { // time can't be indexed
								int[] newInts = new int[cnt];
								System.arraycopy(ints, 0, newInts, 0, cnt);
								ints = newInts;
								break;
							}
							ints[cnt++] = index;
							lastTime = bnd.start;
						}
						
						// Find end time
						long old = bnd.start;
						bnd = ThemeManager.getSessionBoundary(instrument, barSize, bnd.start+time, !chart.isRTH());
						int days = 1;
						while(old == bnd.start) { // our bar jump happen to land on the same week, need to skip at least a day ahead to prevent double grid lines
							bnd = ThemeManager.getSessionBoundary(instrument, barSize, bnd.start+time+(days*86400000L), !chart.isRTH());
							days++;
						}
						loop++;
						if (loop > 10000) {
							break;
						}
					}
					this.fixedIndexes = ints;
					return;
				}
				return;
			}
			
			// Other sizes step by the bar length. For bars under 8 hours, times outside trading
			// hours are skipped by 5 minutes (bars under 5 minutes) or by one bar.
			long time = startTime+myBarMS;
			boolean extended = !chart.isRTH();
			int loop = 0;
			while(cnt < ints.length) {
				loop++;
				if (loop > 100000) break;
				if (myBarMS < 1000*60*60*8 && !instrument.isInsideTradingHours(time+1, extended)) {
					if (myBarMS < 1000*60*5) // skip ahead 5 minutes
						time+=1000*60*5;
					else // skip ahead one bar
						time+=myBarMS;
					continue;
				}
				ints[cnt++] = timeToFixedIndex(barSize, time);
				time+=myBarMS;
			}
			
			this.fixedIndexes = ints;
		}
	}
	
	private int[] getCachedIndexes() {
		// Builds the past bar times lazily, from the end of the array backward, so the last slot
		// is the bar just before the first bar and slot 0 the earliest. Only fixed sizes up to a
		// day with trading hours get entries; other cases store an empty array, which is built
		// again on the next call.
		if (cachedIndexes != null && cachedIndexes.length > 0) return cachedIndexes;
		BarDataSource chart = this.chart;
		TradingHours hours = instrument.getTradingHours();
		BarSize myBarSize = barSize;
		List bars = this.bars;
		if (myBarSize == null || chart == null || hours == null || Util.isEmpty(bars) || !myBarSize.isFixedSize() || myBarSize.getSizeMillis() > 1000l*60*60*24) {
			cachedIndexes = new int[0];
			return cachedIndexes;
		}
		long barMS = barSize.getSizeMillis();
		long startTime = ((Bar)bars.get(0)).getStartTime();
		// Intraday: steps back one bar at a time from one bar before the first, keeping times
		// inside trading hours, or every time for bars of 8 hours or more.
		if (barMS < 86400000l) {
			startTime-=barMS;
			boolean extended = !chart.isRTH();
			int len = 10000;
			int[] ints = new int[len];
			int cnt = len-1;
			if (barMS < 0) barMS = barMillis;
			if (barMS < 0) barMS = 60000;

			long time = startTime;
			int loop = 0;
			while(cnt >= 0) {
				loop++;
				if (loop > 1000000) break; // just a safety measure
				if (barMS >= 1000*60*60*8 || instrument.isInsideTradingHours(time+1, extended)) {
					ints[cnt--] = timeToFixedIndex(myBarSize, time);
				}
				time-=barMS;
			}
			cachedIndexes = ints;
			return cachedIndexes;
		}
		// One-day bars walk back day by day, adding each session start earlier than the last one
		// added. Subtracting the bar length less 2 hours before taking midnight reaches the
		// previous date even on 23- or 25-hour days.
		TimeZone tz = hours.getTimeZone() != null ? hours.getTimeZone() : chart.getTimeZone();
		DayOfWeek day = Util.getDayOfWeekEnum(hours.getCalendar(), startTime);
		long endDay = Util.getMidnight(startTime+1000*60*60*12, tz);
		
		long lastTime = startTime;
		day = day.prevDay();
		
		int len = 2000;
		int[] ints = new int[len];
		int cnt = len-1;
		long day2Millis = barMS-7200000l;
		int loop = 0;
		
		while(cnt >= 0) {
			DailyHours prevDay = hours.getHours(!chart.isRTH(), day, endDay);
			
			// Prev day has hours
			if (prevDay != null) {
				long dayStart = endDay+prevDay.getStartTime1();
				if (dayStart < lastTime) {
					lastTime = dayStart;
					ints[cnt--] = timeToFixedIndex(myBarSize, dayStart);
				}
			}
			
			endDay = Util.getMidnight(endDay-day2Millis, tz);
			day = day.prevDay();
			
			loop++;
			if (loop > 4000)
				break;
		}
		cachedIndexes = ints;
		return cachedIndexes;
	}	

	private long[] getCachedTimes() {
		// Same backward fill as getCachedIndexes for millisecond bars, in raw times.
		if (cachedTimes != null && cachedTimes.length > 0) return cachedTimes;
		BarDataSource chart = this.chart;
		TradingHours hours = instrument.getTradingHours();
		BarSize myBarSize = barSize;
		List bars = this.bars;
		if (myBarSize == null || chart == null || hours == null || Util.isEmpty(bars) || !myBarSize.isFixedSize() || myBarSize.getSizeMillis() > 1000*60*60*24) {
			cachedTimes = new long[0];
			return cachedTimes;
		}
		long barMS = barSize.getSizeMillis();
		if (barMS < 0) barMS = barMillis;
		if (barMS < 0) barMS = 60000;
		long startTime = ((Bar)bars.get(0)).getStartTime()-barMS;
		boolean extended = !chart.isRTH();
		
		int len = 10000;
		long[] times = new long[len];
		int cnt = len-1;
		long time = startTime;
		int loop = 0;
		while(cnt >= 0) {
			loop++;
			if (loop > 1000000) break;
			if (barMS >= 1000*60*60*8 || instrument.isInsideTradingHours(time+1, extended)) {
				times[cnt--] = time;
			}
			time-=barMS;
		}
		cachedTimes = times;
		
		return cachedTimes;
	}
	
	private static int timeToFixedIndex(BarSize barSize, long time) {
		// Encodes a time as an int count from epoch: seconds for intraday or variable sizes,
		// minutes otherwise. 90 s after epoch gives 90, or 1 for daily bars; the remainder below
		// the unit is truncated, and in seconds an int reaches about 68 years each side of epoch.
		if (barSize.isIntraday() || !barSize.isFixedSize()) return (int)((time-epoch)/1000);
		return (int)((time-epoch)/(1000*60));
	}

	private static long fixedIndexToTime(BarSize barSize, int index) {
		// Inverse of timeToFixedIndex; precision below the second or minute is lost.
		if (barSize.isIntraday() || !barSize.isFixedSize()) return ((long)index*1000)+epoch;
		return ((long)index*(1000*60))+epoch;
	}
	
	private static String formatTimeOfDay(long time, TimeZone tz) {
		if (tz == null) tz = GlobalSettings.getChartTimeZone();
		if (GlobalSettings.isClock24()) {
			// The shared formatter's zone is set per call, so the set and the format are locked
			// together; SimpleDateFormat is not thread-safe.
			synchronized(timeOfDay24) {
				timeOfDay24.setTimeZone(tz);
				return timeOfDay24.format(new Date(time));
			}
		}
		synchronized(timeOfDay12) {
			timeOfDay12.setTimeZone(tz);
			return timeOfDay12.format(new Date(time));
		}
	}
	
	private static String formatTimeOfDaySeconds(long time, TimeZone tz) {
		if (tz == null) tz = GlobalSettings.getChartTimeZone();
		if (GlobalSettings.isClock24()) {
			synchronized(timeOfDaySec24) {
				timeOfDaySec24.setTimeZone(tz);
				return timeOfDaySec24.format(new Date(time));
			}
		}
		synchronized(timeOfDaySec12) {
			timeOfDaySec12.setTimeZone(tz);
			return timeOfDaySec12.format(new Date(time));
		}
	}
	
	/**
	 * Reference instant the int encodings count from.
	 */
	private static long epoch = Util.toDate(Util.ESTCal, 1, 0, 2010);
	/**
	 * Label patterns shared by every instance and chosen by formatTimeByInterval.
	 */
	private static SimpleDateFormat monthDayTime24 = new SimpleDateFormat("MMM-dd HH:mm"); 
	private static SimpleDateFormat monthDayTime12 = new SimpleDateFormat("MMM-dd hh:mm a");
	private static SimpleDateFormat monthDayTimeSec24 = new SimpleDateFormat("MMM-dd HH:mm:ss");
	private static SimpleDateFormat monthDayTimeSec12 = new SimpleDateFormat("MMM-dd hh:mm:ss a");

	private static SimpleDateFormat dayMonthYearTime24 = new SimpleDateFormat("dd-MMM-yy HH:mm");
	private static SimpleDateFormat dayMonthYearTimeSec24 = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");
	private static SimpleDateFormat dayMonthYearTime12 = new SimpleDateFormat("dd-MMM-yy hh:mm a");
	private static SimpleDateFormat dayMonthYearTimeSec12 = new SimpleDateFormat("dd-MMM-yy hh:mm:ss a");
	private static SimpleDateFormat timeOfDay12 = new SimpleDateFormat("h:mm a");
	private static SimpleDateFormat timeOfDaySec12 = new SimpleDateFormat("h:mm:ss a");
	private static SimpleDateFormat timeOfDay24 = new SimpleDateFormat("H:mm");
	private static SimpleDateFormat timeOfDaySec24 = new SimpleDateFormat("H:mm:ss");

	/**
	 * The calendar and session units the axis labels, from the longest down; each unit names the
	 * next shorter one the gaps between its labels are filled with.
	 */
	enum Interval {
		/**
		 * Declaration order is significant: nextLower takes the next constant, so DAY is refined
		 * by OPEN_CLOSE and then by HOUR.
		 */
		YEAR(365L*86400000L, "yyyy"), M6(182L*86400000L, "MMM yyyy"), MONTH(30L*86400000L, "MMM"), WEEK(7L*86400000L, "MMM d"),
		DAY(86400000L, "EEE d"), OPEN_CLOSE(86400000L, "EEE d"), HOUR(3600000L, "HH:mm");

		private final long millis;
		private final String pattern;

		Interval(long millis, String pattern) {
			this.millis = millis;
			this.pattern = pattern;
		}

		/** The next shorter unit, or null after HOUR. */
		Interval nextLower() {
			return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
		}

		/** The usual length of the unit. */
		long getMillis() {
			return millis;
		}

		/** The label of a boundary of the unit. */
		String format(long time, TimeZone tz) {
			// A new formatter on each call needs no locking; a null zone uses the JVM default.
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setTimeZone(tz == null ? TimeZone.getDefault() : tz);
			return f.format(new Date(time));
		}
	}
}
