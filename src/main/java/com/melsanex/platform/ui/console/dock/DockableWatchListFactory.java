/*
 * Rebuilds watch-list and quote-sheet dock panels from XML layouts or JSON maps, and writes them
 * back as the panel content's JSON. fromXml sends a "quotesheet" child to createQuoteSheet.
 * Otherwise it reads a "folder" or "watchlist" element, looks its name up in WatchListDirectory,
 * and builds WatchListSettings from the column, grid, link and sort data. When a config element or
 * a named list is missing, createFallbackPanel puts in the list named by
 * WatchListPanel.nextWatchListName, or a placeholder. fromJson reads the map that serialize
 * produced and applies the same directory lookup and quote-sheet checks.
 */
package com.melsanex.platform.ui.console.dock;

import com.melsanex.common.Util;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.common.ui.dock.PlaceholderPanel;
import com.melsanex.common.util.XmlUtil;
import com.melsanex.platform.common.AccountState;
import com.melsanex.platform.common.Enums.WatchListType;
import com.melsanex.platform.databean.Flag;
import com.melsanex.platform.databean.TableColumnInfo;
import com.melsanex.platform.databean.TableConfig;
import com.melsanex.platform.databean.WatchList;
import com.melsanex.platform.databean.WatchListDirectory;
import com.melsanex.platform.service.AccountService;
import com.melsanex.platform.ui.watchlist.WatchListSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

class DockableWatchListFactory implements ConsolePanelFactory {

  @Override
  public DockPanel fromXml(Element parent) {
    // A quotesheet child takes priority, so an element that also holds folder or watchlist
    // children is read as a quote sheet.
    Element qsEl = XmlUtil.getChild("quotesheet", parent);
    if (qsEl != null)
      return createQuoteSheet(qsEl);

    try {
      Element el = XmlUtil.getChild("folder", parent);
      // A "folder" child is preferred, and "watchlist" is tried only when there is no folder.
      if (el == null)
        el = XmlUtil.getChild("watchlist", parent);
      if (el == null) {
        Util.log.warning("DockableWatchListFactory::readXML() watchlist config not found!");
        return createFallbackPanel();
      }

      String name = el.getAttribute("name");
      // Both flags default to true. An absent or empty attribute keeps the default instead of
      // being parsed.
      boolean showGrid = true;
      boolean link = true;
      if (!Util.isEmpty(el.getAttribute("showGrid")))
        showGrid = Util.toBoolean(el.getAttribute("showGrid"));
      if (!Util.isEmpty(el.getAttribute("link")))
        link = Util.toBoolean(el.getAttribute("link"));
      WatchList wl = WatchListDirectory.get(name);
      if (wl == null) {
        Util.log.warning("DockableWatchListFactory::readXML() watchlist not found: " + name);
        return createFallbackPanel();
      }

      List<TableColumnInfo> columns = new ArrayList<>();
      Element columnsEl = XmlUtil.getChild("columns", el);
      if (columnsEl != null) {
        List<Element> columnEls = XmlUtil.getChildren("column", columnsEl);
        for (Element columnEl : columnEls) {
          String id = columnEl.getAttribute("id");
          // Widths of 40 or less are not applied. For example, width="30" keeps the column's own
          // width while width="120" replaces it.
          int width = Util.toInt(columnEl.getAttribute("width"));
          boolean visible = true;
          if (!Util.isEmpty(columnEl.getAttribute("visible")))
            visible = Util.toBoolean(columnEl.getAttribute("visible"));
          // Unknown column ids are logged and skipped, so the resulting list can be shorter than
          // the XML, or empty.
          TableColumnInfo tc = TableColumnInfo.getTickerColumn(id);
          if (tc == null) {
            Util.log.warning("DockableWatchListFactory::readXML() column not found: <" + id + ">");
            continue;
          }
          tc.setVisible(visible);
          if (width > 40)
            tc.setWidth(width);
          columns.add(tc);
        }
      }

      // showGrid=true picks the BUY_SELL layout and false picks the plain TABLE layout.
      WatchListSettings settings = new WatchListSettings(wl, columns, (showGrid ? WatchListType.BUY_SELL : WatchListType.TABLE));
      settings.setLinked(link);

      // With a sort element, each attribute is parsed on its own and passed to setSort. Without
      // one, the settings fall back to default sorting.
      Element sortEl = XmlUtil.getChild("sort", el);
      if (sortEl != null) {
        boolean enabled = Util.toBoolean(sortEl.getAttribute("enabled"));
        String column = sortEl.getAttribute("column");
        boolean asc = Util.toBoolean(sortEl.getAttribute("asc"));
        settings.setSort(enabled, column, asc);
      } else {
        settings.setDefaultSort(true);
      }

      return new WatchListPanel(settings);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return new PlaceholderPanel("Watch List");
  }

  private DockPanel createFallbackPanel() {
    // An empty name gives an "Undefined" placeholder. Otherwise the panel wraps the directory
    // entry with that name, using the one-argument settings constructor.
    String name = WatchListPanel.nextWatchListName();
    if (Util.isEmpty(name))
      return new PlaceholderPanel("Undefined");
    return new WatchListPanel(new WatchListSettings(WatchListDirectory.get(name)));
  }


  DockPanel createQuoteSheet(Element el) {
    // Quote sheets disabled for the account are replaced by the fallback panel rather than
    // dropped.
    if (!AccountState.isQuoteSheetsEnabled()) {
      Util.log.warning("DockableQuoteSheetFactory::readXML() quotesheets not supported!");
      return createFallbackPanel();
    }
    try {
      String name = null;
      if (!Util.isEmpty(el.getAttribute("name")))
        name = el.getAttribute("name");
      // A quote sheet with no name attribute cannot be resolved, so the fallback is used.
      if (Util.isEmpty(name)) {
        Util.log.warning("DockableQuoteSheetFactory::readXML() watchlist not found: " + name);
        return createFallbackPanel();
      }

      List<TableColumnInfo> columns = new ArrayList<>();
      // Column parsing has its own try, so a failure partway keeps the columns already collected
      // and goes on to resolve the list.
      try {
        Element columnsEl = XmlUtil.getChild("columns", el);
        if (columnsEl != null) {
          List<Element> columnEls = XmlUtil.getChildren("column", columnsEl);
          for (Element columnEl : columnEls) {
            String id = columnEl.getAttribute("id");
            int width = Util.toInt(columnEl.getAttribute("width"));
            // Unlike the watch-list path, no "visible" attribute is read here, so visibility stays
            // as getTickerColumn returns it.
            TableColumnInfo tc = TableColumnInfo.getTickerColumn(id);
            if (tc == null) {
              Util.log.warning("DockableWatchListFactory::readXML() column not found: <" + id + ">");
              continue;
            }
            if (width > 40)
              tc.setWidth(width);
            columns.add(tc);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      WatchList wl = WatchListDirectory.get(name);
      if (wl == null) {
        Util.log.warning("DockableQuoteSheetFactory::readXML() watchlist not found: " + name);
        return createFallbackPanel();
      }

      // When no usable columns were read, the watch list's own columns are used.
      if (Util.isEmpty(columns))
        columns = wl.getColumns();
      // Quote sheets are always built as TABLE with no link setting. Without a sort element no
      // default sort is set either, unlike fromXml.
      WatchListSettings settings = new WatchListSettings(wl, columns, WatchListType.TABLE);
      Element sortEl = XmlUtil.getChild("sort", el);
      if (sortEl != null) {
        boolean enabled = Util.toBoolean(sortEl.getAttribute("enabled"));
        String column = sortEl.getAttribute("column");
        boolean asc = Util.toBoolean(sortEl.getAttribute("asc"));
        settings.setSort(enabled, column, asc);
      }

      return new WatchListPanel(settings);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Reached only after an exception, and returns null, whereas fromXml returns a placeholder in
    // the same case.
    return null;
  }

  @Override
  public String serialize(DockPanel db) {
    return ((WatchListPanel) db).getContent().toJSON();
  }

  @Override
  public DockPanel fromJson(JSONObject map) {
    // A missing name is replaced by the next watch-list name and written back into the caller's
    // map.
    String name = map.str("name");
    if (Util.isEmpty(name)) {
      name = WatchListPanel.nextWatchListName();
      map.put("name", name);
    }
    WatchList wl = WatchListDirectory.get(name);
    if (wl == null) {
      Util.log.warning("DockableWatchListFactory::read() watchlist not found: " + name);
      return createFallbackPanel();
    }

    // A stored quote sheet opens as the fallback panel when the account cannot use quote sheets.
    if (wl.isQuoteSheet() && !AccountState.isQuoteSheetsEnabled()) {
      Util.log.warning("DockableWatchListFactory::read() quote sheets not supported for this version: " + name);
      return createFallbackPanel();
    }

    boolean link = map.is("link");
    // An explicit "type" wins, and an unrecognised value is ignored, leaving TABLE. Maps without
    // "type" use showGrid=true to choose BUY_SELL.
    WatchListType type = WatchListType.TABLE;
    if (map.has("type")) {
      try {
        type = WatchListType.valueOf(map.str("type"));
      } catch (Exception ignore) {
      }
    } else if (map.is("showGrid")) {
      type = WatchListType.BUY_SELL;
    }
    Flag filter = Flag.get(map.str("filter"));

    WatchListSettings settings = null;
    // A null table config means no stored table settings. The panel then takes its columns from
    // the watch list, and only the type is applied.
    TableConfig tableConfig = tableConfigFromJson(map.obj("table"), AccountService.getDefaultWatchListColumns());
    if (tableConfig == null) {
      settings = new WatchListSettings(wl);
      settings.getType().set(type);
    } else {
      settings = new WatchListSettings(wl, tableConfig.getColumns(), type);
      // The sort is copied only when the table config is marked as default-sorted.
      if (tableConfig.isDefaultSorted())
        settings.setSort(true, tableConfig.getDefaultSortColumnId(), tableConfig.isDefaultSortAscending());
    }
    settings.setLinked(link);
    settings.setFilter(filter);
    return new WatchListPanel(settings);
  }

}
