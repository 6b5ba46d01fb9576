package app.tda;

import com.melsanex.platform.service.MessageConsumer;

/** Hands the streamer's messages to TdaService.processMessage, in order, on a thread of its own. */
class TdaMessageConsumer extends MessageConsumer
{
  private final TdaService service;

  TdaMessageConsumer(TdaService service, String name)
  {
    super(name);
    this.service = service;
  }

  @Override
  protected void process(Object message, long time) { service.processMessage(message); }
}
