package com.melsanex.platform.service;

/** A consumer of a feed's messages (see Consumer). */
public abstract class MessageConsumer extends Consumer
{
  public MessageConsumer(String name) { super(name); }

  public void startConsumer() { start(); }

  public void stopConsumer() { stop(); }

  public void queue(Object message) { enqueue(message); }
}
