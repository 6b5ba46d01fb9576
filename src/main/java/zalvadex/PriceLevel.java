package zalvadex;

/** A price and its quantity in a book message. */
class PriceLevel {
  final float price, quantity;

  PriceLevel(float price, float quantity) {
    this.price = price;
    this.quantity = quantity;
  }
}
