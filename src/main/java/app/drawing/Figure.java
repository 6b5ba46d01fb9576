package app.drawing;

/** A drawing's model as the figures that draw it hand it out. */
public interface Figure
{
  Object getID();
}
