package model;

/** A toolbar item or tool that the account may or may not use. */
public interface AllowedItem
{
  boolean isAllowed();
}
