package com.melsanex.platform.databean.cell;

/** The cells of the columns of the quotes and instruments tables: text cells (see CellFactory). */
public class TickerCellFactory extends CellFactory
{
}
