package com.melsanex.platform.ui.draw;

import java.util.ArrayList;
import java.util.List;

/** The replay ticks of a second instrument on a chart, and how far the replay has come in them. */
class ReplayInstrumentData
{
  List ticks = new ArrayList();
  int index = -1;
}
