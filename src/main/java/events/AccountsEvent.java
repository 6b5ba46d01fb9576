package events;

import java.util.List;

/** A broker delegate's accounts; a snapshot holds all of them. */
public record AccountsEvent(List accounts, boolean snapshot) { }
