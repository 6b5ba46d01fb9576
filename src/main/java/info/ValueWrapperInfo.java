package info;

/** A study setting that wraps a plain value; the value is what is written. */
public interface ValueWrapperInfo
{
  Object getValue();
}
