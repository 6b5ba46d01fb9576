/*
 * One shared factory whose create methods each return a new manager and never throw.
 */
package com.esignal.jstandard.managers;

import com.esignal.jstandard.exception.ResourceManagerException;

/** Stand-in for the eSignal Java SDK (com.esignal.jstandard), which no registry serves: only what the platform calls. */
public class ResourceManagerFactory
{
  private static final ResourceManagerFactory FACTORY = new ResourceManagerFactory();

  public static ResourceManagerFactory getFactory() throws ResourceManagerException { return FACTORY; }

  public HistoryManager createHistoryManager() throws ResourceManagerException { return new HistoryManager(); }
  public TickHistoryManager createTickHistoryManager() throws ResourceManagerException { return new TickHistoryManager(); }
  public QuoteManager createQuoteManager() throws ResourceManagerException { return new QuoteManager(); }
  public MarketDepthManager createMarketDepthManager() throws ResourceManagerException { return new MarketDepthManager(); }
}
