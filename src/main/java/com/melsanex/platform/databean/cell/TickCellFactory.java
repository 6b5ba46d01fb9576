package com.melsanex.platform.databean.cell;

/** The cells of the columns of the time and sales tables: text cells (see CellFactory). */
public class TickCellFactory extends CellFactory
{
}
