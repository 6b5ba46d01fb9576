package com.melsanex.platform.databean.cell;

/** The cells of the columns of the positions tables: text cells (see CellFactory). */
public class PositionCellFactory extends CellFactory
{
}
