package com.quavivio.app.util;

import com.quavivio.app.all.AllOnlineApp;
import android.content.Context;

import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.ActPrice;
import com.quavivio.app.framework.util.AccountUtil;

import java.util.List;
import java.util.Locale;

/**
 * Text helpers of the newer screens.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** A colour of the app's resources. */
    public static int getColor(int colorResId) {
        return AllOnlineApp.mApp.getResources().getColor(colorResId);
    }

    /** Logged in to the community. */
    public static boolean isLogin() {
        return AccountUtil.isLogin();
    }

    /** Sends the user to the login screen. */
    public static void goLogin(Context context) {
        AccountUtil.gotoLogin(context);
    }

    /** An amount in fen as money with the given number of decimals: 1250, 2 gives "¥12.50". */
    public static String formatPrice(Context context, int fen, int decimals) {
        return context.getString(R.string.money_unit)
                + String.format(Locale.US, "%." + decimals + "f", fen / 100.0);
    }

    /** The lowest price of a rule-priced event, "from" added when the prices differ: "¥30.00起". */
    public static String formatPriceRule(Context context, List<ActPrice.Rule> rules) {
        if (rules == null || rules.isEmpty()) {
            return "";
        }
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (ActPrice.Rule rule : rules) {
            min = Math.min(min, rule.getPrice());
            max = Math.max(max, rule.getPrice());
        }
        String price = formatPrice(context, min, 2);
        return min == max ? price : context.getString(R.string.price_from, price);
    }
}
