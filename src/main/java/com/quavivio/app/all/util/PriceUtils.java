/*
 * Formats an amount in fen as yuan for the card and device screens through
 * StringUtils.formatAmount.
 */
package com.quavivio.app.all.util;

import com.quavivio.app.util.StringUtils;

/**
 * Prices of the card and device screens.
 */
public class PriceUtils {

    /** Fen as yuan with the decimals, e.g. 3600 and 2: "36.00". */
    public static String formatYuan(long fen, int decimals) {
        return StringUtils.formatAmount(fen, decimals);
    }
}
