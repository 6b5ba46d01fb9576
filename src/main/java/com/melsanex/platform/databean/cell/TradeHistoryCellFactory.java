package com.melsanex.platform.databean.cell;

/** The cells of the columns of the executions tables: text cells (see CellFactory). */
public class TradeHistoryCellFactory extends CellFactory
{
}
