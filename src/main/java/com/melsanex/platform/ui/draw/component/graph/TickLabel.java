package com.melsanex.platform.ui.draw.component.graph;

/** A labelled tick of a value axis: its offset from the axis top, its text and the text's width. */
class TickLabel
{
  final int position;
  final String text;
  final int width;

  TickLabel(int position, String text, int width)
  {
    this.position = position;
    this.text = text;
    this.width = width;
  }
}
