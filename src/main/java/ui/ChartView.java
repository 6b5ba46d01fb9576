package ui;

import com.melsanex.platform.common.Enums.Tool;

/** How a chart is worked with: the tool its mouse starts with, the cross hair, and scrolling and studies locked. */
public class ChartView
{
  private Tool defaultTool = Tool.SELECT_TOOL;
  private boolean crossHair, lockScroll, lockStudies;

  public Tool getDefaultTool() { return defaultTool; }
  public void setDefaultTool(Tool tool) { defaultTool = tool; }
  public boolean isCrossHair() { return crossHair; }
  public void setCrossHair(boolean b) { crossHair = b; }
  public boolean isLockScroll() { return lockScroll; }
  public void setLockScroll(boolean b) { lockScroll = b; }
  public boolean isLockStudies() { return lockStudies; }
  public void setLockStudies(boolean b) { lockStudies = b; }
}
