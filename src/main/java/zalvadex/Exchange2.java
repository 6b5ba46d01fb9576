/*
 * Holds an exchange's fixed name, code and ID, with its fee, flags and URL set afterwards.
 */
package zalvadex;

/** An exchange Zalvadex connects to. */
class Exchange2 {
  final String name, code, id;
  double fee;
  boolean tradeEnabled, balanceEnabled;
  String url;

  Exchange2(String name, String code, String id) {
    this.name = name;
    this.code = code;
    this.id = id;
  }
}
