package com.melsanex.platform.databean.cell;

/** The cells of the columns of the alerts and alert history tables: text cells (see CellFactory). */
public class AlertCellFactory extends CellFactory
{
}
