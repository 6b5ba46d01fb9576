package zalvadex;

/** A market of an exchange, e.g. "BTC/USD". */
class MarketInfo {
  final String marketName, exchangeCode, marketId;

  MarketInfo(String marketName, String exchangeCode, String marketId) {
    this.marketName = marketName;
    this.exchangeCode = exchangeCode;
    this.marketId = marketId;
  }
}
