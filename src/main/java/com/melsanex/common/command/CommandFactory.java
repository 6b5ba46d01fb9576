package com.melsanex.common.command;

import com.melsanex.common.ErrorCodes;
import com.melsanex.common.MWException;

import java.util.Map;

/**
 * Makes the workspace database commands the program asks for by name. Each name stands for a
 * loader class, made anew for every call.
 */
public class CommandFactory
{
  private static final Map<String, String> commands = Map.of(
      "LOAD_COMMISSIONS", "app.db.loaders.LoadCommissions",
      "GET_ALL_TEMPLATES", "app.db.loaders.GetAllTemplates",
      "LOAD_SCANS", "app.db.loaders.LoadScans",
      "LOAD_STRATEGY_ANALYSES", "app.db.loaders.LoadStrategyAnalyses");

  /** The command of that name; an unknown name, or one whose class is missing, is an error. */
  public static Command createCmd(String name) throws MWException
  {
    String cls = commands.get(name);
    if (cls == null) throw new MWException(ErrorCodes.E_UNKNOWN_COMMAND, name);
    try
    {
      return (Command) Class.forName(cls).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException ex)
    {
      throw new MWException(ex, ErrorCodes.E_UNKNOWN_COMMAND, new Object[] { name });
    }
  }
}
