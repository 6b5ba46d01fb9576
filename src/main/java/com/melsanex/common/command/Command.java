package com.melsanex.common.command;

import com.melsanex.common.MWException;
import com.melsanex.platform.databean.Workspace;

/** A unit of work run with {@link #execute()}; subclasses implement {@link #execute2()}. */
public abstract class Command
{
  public Object execute() throws MWException { return execute2(); }

  protected abstract Object execute2() throws MWException;

  /** Called before the command runs. */
  protected void prepare() { }

  /** The data source the command runs against: the open workspace's database. */
  protected String getDataSourceName() { return Workspace.getCurrent().getDBName(); }

  public String getName() { return getClass().getSimpleName(); }
}
