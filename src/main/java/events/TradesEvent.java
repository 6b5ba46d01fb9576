package events;

import java.util.List;

/** A broker delegate's fills. */
public record TradesEvent(List trades) { }
