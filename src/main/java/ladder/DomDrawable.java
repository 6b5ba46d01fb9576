package ladder;

/** A host of a DOM panel that can be given the panel's stored width. */
public interface DomDrawable
{
  void setWidth(double width);
}
