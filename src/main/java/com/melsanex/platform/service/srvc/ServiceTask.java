package com.melsanex.platform.service.srvc;

/** A request a service runs through BaseService.runTask. */
@FunctionalInterface
public interface ServiceTask
{
  void run() throws Exception;
}
