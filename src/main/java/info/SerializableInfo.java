package info;

/** A study setting whose value is written as it is. */
public interface SerializableInfo
{
  Object getValue();
}
