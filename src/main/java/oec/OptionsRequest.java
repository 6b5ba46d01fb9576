package oec;

import java.util.ArrayList;
import java.util.List;

/** An option search under way: the ids OPTIONS_COUNT announced and how many OPTIONS_END replies are still due. */
class OptionsRequest
{
  final String product;
  final String requestId;
  int pending;
  final List ids = new ArrayList();

  OptionsRequest(String product, String requestId, int size)
  {
    this.product = product;
    this.requestId = requestId;
    this.pending = size;
  }
}
