package com.melsanex.common;

/** An error with a message code from {@link ErrorCodes} and the arguments for its message. */
public class MWException extends RuntimeException
{
  private final String code;
  private final Object[] args;

  public MWException(Throwable cause, String code, Object... args)
  {
    super(code + (args == null || args.length == 0 ? "" : " " + java.util.Arrays.toString(args)), cause);
    this.code = code;
    this.args = args;
  }

  public MWException(String code, Object... args) { this(null, code, args); }

  /** An error of an HTTP request that was answered with the status. */
  public MWException(int status, String code, Object... args) { this(null, code, args); }

  public boolean isError(String code) { return java.util.Objects.equals(this.code, code); }

  /** The text of the code in the program's messages, filled with the arguments; else the code and arguments. */
  @Override
  public String getMessage()
  {
    try
    {
      return java.text.MessageFormat.format(java.util.ResourceBundle.getBundle("messages").getString(code), args == null ? new Object[0] : args);
    }
    catch (RuntimeException e)
    {
      return super.getMessage();
    }
  }

  public String getCode() { return code; }
  public Object[] getArgs() { return args; }
}
