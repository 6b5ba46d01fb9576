/*
 * Holds one row of a two-sided depth ladder built from up to two depth entries, with rounded
 * price, size, size times price value and comma-joined order names for each side. A missing entry
 * leaves its side at zero with empty names.
 */
package app.orderbook;

import com.melsanex.common.Util;
import com.melsanex.platform.service.DepthEntry;

import java.awt.Color;

class BookLevelPair {
    float value1 = 0;
    float value2 = 0;
    float size1 = 0;
    float size2 = 0;
    float price1, price2;
    float totalValue = 0;
    float totalSize = 0;
    boolean visible = true;
    String names1 = "";
    String names2 = "";
    Color color1 = null;
    Color color2 = null;

    BookLevelPair(DepthLadderTable ladder, DepthEntry de1, DepthEntry de2) {
        // Side 1 is rounded with the flag true and side 2 with false, so each side of the pair has
        // its own rounding.
        price1 = de1 == null ? 0 : ladder.roundPrice(de1.getPrice(), true);
        price2 = de2 == null ? 0 : ladder.roundPrice(de2.getPrice(), false);
        size1 = de1 == null ? 0 : de1.getSize();
        size2 = de2 == null ? 0 : de2.getSize();
        // Value uses the rounded price, so size 3 at a price rounded to 10.5 gives 31.5.
        value1 = size1 * price1;
        value2 = size2 * price2;
        names1 = (de1 == null || Util.isEmpty(de1.getOrders())) ? "" :
                Util.separate(de1.getOrders(), ",", o -> o.getName());
        names2 = (de2 == null || Util.isEmpty(de2.getOrders())) ? "" :
                Util.separate(de2.getOrders(), ",", o -> o.getName());
    }
}
