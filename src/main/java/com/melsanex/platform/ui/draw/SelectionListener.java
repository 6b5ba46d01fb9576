package com.melsanex.platform.ui.draw;

import java.util.List;

/** Hears of changes to the selected figures of a drawing layer. */
public interface SelectionListener
{
  void selected(List<Figure> figures);
}
