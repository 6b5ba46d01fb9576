package events;

/** Orders of a feed were filled or cancelled: positions and balances are to be read again. */
public class Bounds2
{
}
