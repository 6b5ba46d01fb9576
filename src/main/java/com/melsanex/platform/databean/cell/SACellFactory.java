package com.melsanex.platform.databean.cell;

/** The cells of the columns of the strategy analysis reports tables: text cells (see CellFactory). */
public class SACellFactory extends CellFactory
{
}
