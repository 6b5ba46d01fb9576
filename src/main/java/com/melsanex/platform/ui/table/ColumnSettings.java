/*
 * Holds a table's column layout (column list, name, sort direction and frozen column count) and
 * converts it to and from a map with short keys. copy and copyInto duplicate each column.
 * Listeners registered here run only on fireChanged; the setters do not call it, so callers fire
 * it after changing values.
 */
package com.melsanex.platform.ui.table;

import com.melsanex.common.Util;
import com.melsanex.common.util.Copyable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColumnSettings implements Copyable {
    private String name;
    private boolean ascending = false;
    private List columns;
    private int frozenCount = 1;
    private List listeners = new ArrayList();

    public ColumnSettings(List columns) {
        this(columns, null, false, 1);
    }

    public ColumnSettings(List columns, String name, boolean ascending, int frozenCount) {
        this.columns = columns;
        this.name = name;
        this.ascending = ascending;
        this.frozenCount = frozenCount;
    }

    /**
     * Removing first keeps each runnable registered once, and moves a re-added one to the end of
     * the run order.
     */
    public void addListener(Runnable runable) {
        listeners.remove(runable);
        listeners.add(runable);        
    }

    public void removeListener(Runnable runable) {
        listeners.remove(runable);        
    }

    /**
     * Runs the listeners in registration order on the calling thread.
     */
    public void fireChanged() {
        for(Runnable runnable : (List<Runnable>)listeners) {
            runnable.run();
        }
    }

    public String getName() { return this.name; }
    public void setName(String v) { this.name = v; }

    public boolean isAscending() { return this.ascending; }
    public void setAscending(boolean v) { this.ascending = v; }    
    
    public List getColumns() { return this.columns; }
    public void setColumns(List v) { this.columns = v; }

    public int getFrozenCount() { return this.frozenCount; }
    public void setFrozenCount(int v) { this.frozenCount = v; }
    
    public ColumnSettings copy() {
        // A fresh mutable list is needed because copyInto clears the destination's columns.
        ColumnSettings out = new ColumnSettings(new ArrayList());
        return copyInto(out);
    }
    
    /**
     * Copies the name, sort order, frozen count and columns, with each column copied. The destination's column
     * list must be mutable because it is cleared.
     */
    public ColumnSettings copyInto(ColumnSettings dest) {
        dest.name = name;
        dest.ascending = ascending;
        dest.frozenCount = frozenCount;
        dest.columns.clear();
        for(ColumnValue cv : (List<ColumnValue>)columns) {
            dest.columns.add(cv.copy());
        }
        return dest;
    }

    /**
     * Keys are omitted for default values. No columns, no name, descending and a frozen count of 1
     * give an empty map, which fromMap reads back the same.
     */
    public Map toMap() {
        Map map = new HashMap();
        List cl = new ArrayList();
        // Each column is stored as its display text, which fromMap turns back into a column with
        // ColumnValue.parse.
        for(ColumnValue cv : (List<ColumnValue>)this.columns) cl.add(cv.getDisplayText());
        if (!cl.isEmpty()) map.put("cols", cl);
        if (!Util.isEmpty(this.name)) map.put("sc", this.name);
        if (this.ascending) map.put("asc", true);
        if (this.frozenCount != 1) map.put("fc", this.frozenCount);
        
        return map;
    }
    
    public static ColumnSettings fromMap(Map map) {
        // A null map gives default settings with an empty mutable column list.
        if (map==null) return new ColumnSettings(new ArrayList());
        List<ColumnValue> cols = new ArrayList();
        if (map.containsKey("cols")) {
            for(String c : (List<String>)map.get("cols")) {
                // Empty strings in the stored list are skipped and yield no column.
                if (c.isEmpty()) continue;
                cols.add(ColumnValue.parse(c));
            }
        }
        ColumnSettings cs = new ColumnSettings(cols);
        if (map.containsKey("sc")) cs.name = (String)map.get("sc");
        // Stored values go through Util.toBoolean and Util.toInt rather than direct casts.
        if (map.containsKey("asc")) cs.ascending = Util.toBoolean(map.get("asc"));
        if (map.containsKey("fc")) cs.frozenCount = Util.toInt(map.get("fc"));
        return cs;
    }

    /**
     * clone and deepCopy both return copy, so columns are copied but listeners are not.
     */
    @Override
    public Object clone() { return copy(); }

    @Override
    public Object deepCopy() { return copy(); }
}
