/*
 * Callback that receives the table an event concerns.
 */
package com.melsanex.platform.ui.table;

public interface TableEventListener {
	public void onEvent(final Table table);
}
