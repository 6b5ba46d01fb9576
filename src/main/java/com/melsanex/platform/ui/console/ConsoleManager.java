package com.melsanex.platform.ui.console;

import com.melsanex.platform.databean.MWInstrument;

import java.util.List;

/** Keeps the console window and what the console works on by default. */
public class ConsoleManager
{
  private static final ConsoleManager instance = new ConsoleManager();

  private ConsoleWindow console;

  public static ConsoleManager getInstance() { return instance; }

  public ConsoleWindow getConsole() { return console; }

  void setConsole(ConsoleWindow console) { this.console = console; }

  /** The instrument of the console's chart, else the first instrument known. */
  public MWInstrument getDefaultInstrument()
  {
    if (console != null && console.getInstrument() != null) return console.getInstrument();
    List<MWInstrument> all = MWInstrument.getAll();
    return all.isEmpty() ? null : all.get(0);
  }
}
