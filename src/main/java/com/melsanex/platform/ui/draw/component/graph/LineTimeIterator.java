package com.melsanex.platform.ui.draw.component.graph;

/** Gives the time of the next line after a time; -1 when there are no more. */
interface LineTimeIterator
{
  long getNextTime(long time);
}
