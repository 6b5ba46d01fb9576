/*
 * Vertical value axis that abbreviates large labels with a T, B, M or K suffix while auto-ranging
 * and sizes its width to the widest label. It also snaps a range that starts at zero up to the
 * next entry of largeSteps. Tick spacing starts from getStepSize, a base unit picked by the decade
 * of the range. The major spacing is the first smallSteps multiple of that unit that is wide
 * enough for the labels that fit, and the minor spacing splits it into gaps of more than 7 pixels.
 */
package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;

import java.awt.FontMetrics;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class ScaledValueAxis extends VerticalAxis {
	@Override
	public String formatValue(double value) {
		// Suffixes apply only while auto-ranging. T and B apply only to positive values of at
		// least 2.5 trillion or billion, so 2e9 and -5e9 both fall to the M branch and give 2000
		// and -5000 before the M.
		if (isAutoRange()) {
			if (value >= 2500000000000d)
				return Util.formatDouble(Util.roundDouble(value/1000000000000d, 1), 1) + "T";
			else if (value >= 2500000000d)
				return Util.formatDouble(Util.roundDouble(value/1000000000, 1), 1) + "B";
			else if (value >= 1000000d || value <= -1000000d)
				return Util.formatDouble(Util.roundDouble(value/1000000d, 1), 1) + "M";
			else if (value >= 10000d || value <= -10000d)
				return Util.formatDouble(Util.roundDouble(value/1000d, 1), 1) + "K";
		}
		return Util.formatDouble(value, getRoundingPrecision());
	}
	
	@Override
	public int getDefaultWidth() {
		// Bit 4 of sideFlags forces a fixed 15-pixel width.
		if ((sideFlags & 4) != 0) return 15;
		int width = getMaxLabelWidth();
		FontMetrics fm = UIUtil.getFontMetrics(getWidestFont());
		double d = getFirstTickValue();
		// The first and last tick labels are measured too, skipping invalid tick values, and 13
		// pixels of padding are added.
		if (Util.isValidNumber(d)) {
			int w = fm.stringWidth(formatValue(d));
			if (w > width) width = w;
		}
		d = getLastTickValue();
		if (Util.isValidNumber(d)) {
			int w = fm.stringWidth(formatValue(d));
			if (w > width) width = w;
		}
		return width + 13;
	}

	@Override
	public boolean setUnpaddedRange(double minValue, double maxValue) {
		// Only a range starting exactly at 0 with a maximum above 10 is snapped, e.g. 83 becomes
		// 100 and 1260 becomes 1500; a maximum above 75 trillion is kept as is.
		if (minValue == 0 && maxValue > 10) {
			// Snap the maximum up to the closest step value at or above it
			maxValue = closestAtOrAbove(maxValue, largeSteps);
		}
		return super.setUnpaddedRange(minValue, maxValue);
	}

	@Override
	protected TickSpacing calculateTickSpacing() {
		Rectangle2D bounds = getBounds();
		FontMetrics fm = UIUtil.getFontMetrics(getAxisFont());

		// The number of label heights that fit on the axis, using integer division and raised to
		// at least 2 below.
		int mintickspacing = (int)bounds.getHeight()/fm.getMaxAscent();
		double range = getMaxValue() - getMinValue();
		double stepSize = getStepSize(range);
		long[] ls = smallSteps;

		if (mintickspacing < 2) mintickspacing = 2;
		TickSpacing spacing = new TickSpacing(this);
		double spread = range / mintickspacing;
		// Falls back to the smallest multiplier when the spread exceeds every one.
		spacing.majorSpacing = ls[0] * stepSize;

		// E.g. height 300 and ascent 12 give 25 ticks; range 500 gives step 0.1 and spread 20, and
		// the first multiplier with l × 0.1 ≥ 20 is 200, so the major spacing is 20.
		for (long l : ls) {
			if (spread <= l * stepSize) {
				spacing.majorSpacing = l * stepSize;
				break;
			}
		}

		// divisor is the major spacing in base units, and pixelsPerUnit is the height of one unit;
		// in the example that is 200 units of 0.06 pixels each.
		long divisor = Math.round(spacing.majorSpacing / stepSize);
		double pixelsPerUnit = bounds.getHeight() / (range / stepSize);
		List<Long> minorTickDivisors = getDivisors(divisor);

		spacing.minorSpacing = spacing.majorSpacing;
		for (Long l : minorTickDivisors) {
			// (divisor / l) × pixelsPerUnit is one minor gap in pixels; the first divisor giving
			// more than 7 pixels sets the minor spacing, otherwise it stays equal to the major
			// spacing.
			if ((divisor / l) * pixelsPerUnit > 7) {
				spacing.minorSpacing = Util.roundDouble(spacing.majorSpacing / l, Util.getPlaces(stepSize));
				break;
			}
		}

		// An explicit rounding precision overrides the step's decimal places.
		if (roundingPrecision != null) spacing.decimalPlaces = Util.getPlaces(roundingPrecision.doubleValue());
		else spacing.decimalPlaces = Util.getPlaces(stepSize);
		return spacing;
	}
		
	// Base unit for tick steps, chosen by the size of the value range
	private double getStepSize(double range) {
		// Zero gives 0.01; otherwise the unit lies between a ten-thousandth and a thousandth of
		// the range, e.g. 500 gives 0.1 and 5 gives 0.001, bottoming out at 1e-8, which negative
		// ranges also get.
		if (range == 0) return .01;
		if (range > 1000000000000d)
			return 1000000000d;
		else if (range > 100000000000d)
			return 100000000d;
		else if (range > 10000000000d)
			return 10000000d;
		else if (range > 1000000000d)
			return 1000000d;
		else if (range > 100000000d)
			return 100000d;
		else if (range > 10000000d)
			return 10000d;
		else if (range > 1000000d)
			return 1000d;
		else if (range > 100000d)
			return 100d;
		else if (range > 10000d)
			return 10d;
		else if (range > 1000d)
			return 1d;
		else if (range > 100d)
			return .1;
		else if (range > 10d)
			return .01;
		else if (range > 1d)
			return .001;
		else if (range > .1)
			return .0001;
		else if (range > .01)
			return .00001;
		else if (range > .001)
			return .000001;
		else if (range > .0001)
			return .0000001;
		else if (range > .00001)
			return .00000001;
		else 
			return .00000001;
	}

	// Smallest step not below the value, or the value itself when it exceeds every step
	private static double closestAtOrAbove(double value, long[] steps) {
		for (long step : steps) {
			if (step >= value) return step;
		}
		return value;
	}

	/**
	 * Both tables are ascending, which the early return and the break in calculateTickSpacing rely
	 * on.
	 */
	private static long[] largeSteps = {
		10L,	15L,	20L,	30L,	40L,	50L,
		75L,	100L,	125L,	150L,	175L,	200L,
		250L,	300L,	400L,	500L,	750L,
		1000L,	1250L,	1500L,	1750L,	2000L,
		2500L,	3000L,	4000L,	5000L,	7500L,
		10000L,	12500L,	15000L,	17500L,	20000L,
		25000L,	30000L,	40000L,	50000L,	75000L,
		100000L,	125000L,	150000L,	175000L,	200000L,
		250000L,	300000L,	400000L,	500000L,	750000L,
		1000000L,	1250000L,	1500000L,	1750000L,	2000000L,
		2500000L,	3000000L,	4000000L,	5000000L,	7500000L,
		10000000L,	12500000L,	15000000L,	17500000L,	20000000L,
		25000000L,	30000000L,	40000000L,	50000000L,	75000000L,
		100000000L,	125000000L,	150000000L,	175000000L,	200000000L,
		250000000L,	300000000L,	400000000L,	500000000L,	750000000L,
		1000000000L,	1250000000L,	1500000000L,	1750000000L,	2000000000L,
		2500000000L,	3000000000L,	4000000000L,	5000000000L,	7500000000L,
		10000000000L,	12500000000L,	15000000000L,	17500000000L,	20000000000L,
		25000000000L,	30000000000L,	40000000000L,	50000000000L,	75000000000L,
		100000000000L,	125000000000L,	150000000000L,	175000000000L,	200000000000L,
		250000000000L,	300000000000L,	400000000000L,	500000000000L,	750000000000L,
		1000000000000L,	1250000000000L,	1500000000000L,	1750000000000L,	2000000000000L,
		2500000000000L,	3000000000000L,	4000000000000L,	5000000000000L,	7500000000000L,
		10000000000000L,	12500000000000L,	15000000000000L,	17500000000000L,	20000000000000L,
		25000000000000L,	30000000000000L,	40000000000000L,	50000000000000L,	75000000000000L
	};

	private static long[] smallSteps = {
		1L,	2L,	5L,	10L,	20L,	25L,
		50L,	100L,	200L,	250L,	500L,	1000L,
		2000L,	2500L,	5000L,	10000L,		20000L,
		25000L,	50000L,	100000L,	200000L,	250000L,	500000L,
		1000000L,	2000000L,	2500000L,	5000000L,	10000000L,	20000000L,
		25000000L,	50000000L,	100000000L,	200000000L,	250000000L,	500000000L,
		1000000000L,	2000000000L,	2500000000L,	5000000000L,	10000000000L,	20000000000L,
		25000000000L,	50000000000L,	100000000000L,	200000000000L,	250000000000L,	500000000000L,
		1000000000000L,	2000000000000L,	2500000000000L,	5000000000000L,	10000000000000L,	20000000000000L,
		25000000000000L,	50000000000000L
	};

}
