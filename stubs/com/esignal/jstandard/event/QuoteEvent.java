package com.esignal.jstandard.event;

import com.esignal.jstandard.beans.quote.Quote;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class QuoteEvent
{
  private final Quote quote;

  public QuoteEvent(Quote quote) { this.quote = quote; }

  public Quote getQuote() { return quote; }
}
