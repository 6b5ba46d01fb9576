package oec;

import java.util.List;

/** What the connection hands its service: each reply line, split into its fields (field 0 is the reply type). */
public interface OECBrokerApi
{
  void dispatchMessage(List items);
}
