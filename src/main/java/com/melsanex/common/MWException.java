package com.melsanex.common;

/** An error with a message code from {@link ErrorCodes} and the arguments for its message. */
public class MWException extends RuntimeException
{
  private final String code;
  private final Object[] args;

  public MWException(Throwable cause, String code, Object[] args)
  {
    super(code + (args == null ? "" : " " + java.util.Arrays.toString(args)), cause);
    this.code = code;
    this.args = args;
  }

  public MWException(String code, Object... args) { this(null, code, args); }

  public String getCode() { return code; }
  public Object[] getArgs() { return args; }
}
