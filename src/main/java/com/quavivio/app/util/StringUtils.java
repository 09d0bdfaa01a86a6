package com.quavivio.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quavivio.app.all.AllOnlineApp;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Text helpers of the newer screens.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** A string of the app's resources. */
    public static String getString(int resId) {
        return AllOnlineApp.mApp.getString(resId);
    }

    /** An amount of fen in yuan with the given decimals, e.g. 123450 and 2: "1234.50" (no grouping, so it parses back). */
    public static String formatAmount(long fen, int decimals) {
        return BigDecimal.valueOf(fen, 2).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** A WeChat id: 6 to 20 letters, digits, "_" or "-", starting with a letter. */
    public static boolean isValidWxid(String wxid) {
        return wxid != null && wxid.matches("[a-zA-Z][a-zA-Z0-9_-]{5,19}");
    }

    /** Opens a web page (titled) in the browser. */
    public static void openUrl(Context context, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
