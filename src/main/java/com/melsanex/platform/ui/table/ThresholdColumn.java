/*
 * Paints a numeric column whose cells get a rounded background when the row's value passes a
 * threshold in either direction, and passes that color to paintTextColored with the formatted
 * text. Values above the threshold use the gain color when GlobalSettings.isBuySellGreen is set
 * and the accent color otherwise; values below the negative threshold use the loss color.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.TableColumnInfo;

import model.TableRow;

import java.awt.Color;
import java.awt.Graphics2D;

public class ThresholdColumn extends PropertyColumn {
    /**
     * Read once when the class loads, so a later change of the accent color is not picked up here.
     */
    static final Color accentColor = Colors.getAccentColor();
    static final Color gainColor = UIUtil.rgb(20, 140, 40);
    static final Color lossColor = UIUtil.rgb(150, 35, 35);

    private double threshold;
    public ThresholdColumn(TableColumnInfo info, double threshold) {
        this(info.getProperty(), info.getLabel(), info.getWidth(), info.getAlignEnum(), info.getProperty(), threshold, null);
    }
    
    public ThresholdColumn(String id, String name, double width, Enums.Align align, String property, double threshold, FontProvider format) {
        super(id, name, width, align, property, format);
        this.threshold = threshold;
    }
    
    @Override
    public void paintCell(Graphics2D g, TableRow row, int pass, CellBounds bounds) {
        Color ovColor = null;
        // With threshold 0.5, a change of 0.7 gets the gain or accent fill, -0.7 the loss fill,
        // and 0.5 or -0.5 no fill, since both comparisons are strict.
        double change = Util.toDouble(row.getProperty(this.property));
        if (change > this.threshold) {
            ovColor = GlobalSettings.isBuySellGreen() ? gainColor : accentColor;
        } else if (change < -this.threshold) {
            ovColor = lossColor;
        }
        if (ovColor != null) {
            g.setColor(ovColor);
            // The fill is inset from the cell edges and drawn with 6-pixel rounded corners.
            g.fillRoundRect(2, 1, (int)bounds.getWidth()-2, (int)bounds.getHeight()-2, 6, 6);
        }
        paintTextColored(g, row.format(this.property), bounds, this.align, this.fontProvider.getFont(row), ovColor);
    }

    @Override
    public void paintValue(Graphics2D g, Object value, int pass, CellBounds bounds) {
        // The value must be a TableRow, or the cast throws.
        paintCell(g, (TableRow)value, pass, bounds);
    }
}
