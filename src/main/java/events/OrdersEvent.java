package events;

import java.util.List;

/** A broker delegate's orders; a snapshot holds all of them. */
public record OrdersEvent(List orders, boolean snapshot) { }
