package events;

import java.util.List;

/** A broker delegate's positions; a snapshot holds all of them. */
public record PositionsEvent(List positions, boolean snapshot) { }
