package events;

/** A broker delegate's connection changed (e.g. "Disconnected"). */
public record ConnectionEvent(String state) { }
