package app.drawing;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.databean.VisibilityExpression;
import com.melsanex.platform.sdk.common.BarSize;

import java.awt.Color;
import java.util.List;

/**
 * What the chart's tools may change on a drawing or a study: its visibility by bar size and the
 * line of its one visible path. The "current bar size" flags say the visibility follows the bar
 * size the chart shows when the model is applied as a default.
 */
public interface StudyContract
{
  List getVisibilityExpressions();
  void setVisibilityExpressions(List exps);

  boolean is(String key);
  void set(String key, Object value);

  default void setPathColor(Color color) {}
  default void setPathWidth(float width) {}
  default void setPathDash(float[] dash) {}
  default boolean hasSingleVisiblePath() { return true; }
  default boolean allowsMultipleSeries() { return false; }

  default boolean isCurrentBarSize() { return is("visibleCurrentBSOnly"); }
  default void setCurrentBarSize(boolean b) { set("visibleCurrentBSOnly", b); }
  default boolean isGteBarSize() { return is("visibleGTECurrentBS"); }
  default void setGteBarSize(boolean b) { set("visibleGTECurrentBS", b); }
  default boolean isLteBarSize() { return is("visibleLTECurrentBS"); }
  default void setLteBarSize(boolean b) { set("visibleLTECurrentBS", b); }

  /** Visible only at (EQUALS), from (GTE) or up to (LTE) the bar size; ALL clears the rule. */
  default void setVisibility(Visibility v, BarSize bs)
  {
    if (v == null || v == Visibility.ALL || bs == null) setVisibilityExpressions(Util.list());
    else setVisibilityExpressions(Util.list(new VisibilityExpression(v, bs, null)));
  }
}
