package events;

import model.InstrumentInfo;

/** A broker delegate met an instrument that is not among the loaded ones. */
public record InstrumentEvent(InstrumentInfo instrument) { }
