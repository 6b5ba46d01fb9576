package pages;

import config.ConfigPage;

/** Takes the pages a preferences dialog shows. */
public interface ItemAdder
{
  void add(ConfigPage page);
}
