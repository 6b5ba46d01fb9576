package frame;

import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.databean.MWInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An open window of an instrument (chart, order book) that windows of its link follow. */
public interface ChartRegistry
{
  /** The open windows, in the order they opened. */
  List<ChartRegistry> OPEN = new CopyOnWriteArrayList<>();

  static void register(ChartRegistry r) { if (!OPEN.contains(r)) OPEN.add(r); }
  static void unregister(ChartRegistry r) { OPEN.remove(r); }

  /** The open windows of the link (none for no link). */
  static List<ChartRegistry> getChartsByLink(ChartLink link)
  {
    List<ChartRegistry> list = new ArrayList<>();
    if (link != null) for (ChartRegistry r : OPEN) if (r.getChartLink() == link) list.add(r);
    return list;
  }

  /** The open windows among those given. */
  static List<ChartRegistry> getChartsFor(List windows)
  {
    List<ChartRegistry> list = new ArrayList<>();
    for (ChartRegistry r : OPEN) if (windows != null && windows.contains(r)) list.add(r);
    return list;
  }

  ChartLink getChartLink();
  MWInstrument getInstrument();
  void setInstrument(MWInstrument instrument);

  /** The trading panels the window shows. */
  List getTradePanels();
}
