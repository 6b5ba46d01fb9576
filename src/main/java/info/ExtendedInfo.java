package info;

/** A study setting value with parts of its own, kept by the study rather than written as a plain value. */
public interface ExtendedInfo
{
}
