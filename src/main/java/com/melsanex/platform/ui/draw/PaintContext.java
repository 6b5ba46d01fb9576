package com.melsanex.platform.ui.draw;

/** What a chart is painted for when cursor readouts are computed (the screen, an alert snapshot, ...). */
public interface PaintContext
{
}
