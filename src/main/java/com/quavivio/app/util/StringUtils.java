package com.quavivio.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityReply;
import com.quavivio.app.newbusiness.model.response.CommunitySection;
import com.quavivio.app.all.widget.TopicContentView;
import com.quavivio.app.all.widget.ReplyView;
import com.quavivio.app.all.bean.CommunityAttrib;
import com.quavivio.app.all.bean.ActPrice;
import com.quavivio.app.framework.util.AccountUtil;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.Picture;
import java.util.List;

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

    /** A string of the app's resources, its format filled with the args. */
    public static String getString(int resId, Object... args) {
        return AllOnlineApp.mApp.getString(resId, args);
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

    /** The signed-in account's access token ("" before sign-in). */
    public static String getAccessToken() {
        return com.quavivio.app.all.AppSession.getInstance().getToken();
    }

    /** The community user's uid (null before the community login). */
    public static String getMyUid() {
        return AllOnlineApp.getCommunityUser().getUid();
    }

    /** The part of a cache file's name that keeps one community user's lists apart from another's. */
    public static String getCacheUserKey() {
        return getMyUid() == null ? "0" : getMyUid();
    }

    /** Where a new topic goes in a list: below the topics pinned to its top. */
    public static int getInsertIndex(List<com.quavivio.app.newbusiness.model.response.CommunityTopic> topics) {
        int index = 0;
        while (index < topics.size() && topics.get(index).getMark() != null
                && (topics.get(index).getMark().isTop() || topics.get(index).getMark().isSquareTop())) {
            index++;
        }
        return index;
    }

    /** An amount in fen as money with the given number of decimals: 1250, 2 gives "¥12.50". */
    public static String formatPrice(Context context, int fen, int decimals) {
        return context.getString(R.string.money_unit) + formatAmount(fen, decimals);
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

    /** The throwable and its stack as text, for an error log. */
    public static String exceptionToString(Throwable t) {
        java.io.StringWriter out = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }

    /** The file name of a path (what follows the last '/'). */
    public static String getFileName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the app's private file name with the Java-serialized object (which must be Serializable). */
    public static void saveObject(Context context, String name, Object object) {
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (java.io.IOException e) {
            android.util.Log.w("StringUtils", "saveObject " + name, e);
        }
    }

    /** The object saved in the app's private file name; null when there is none or it cannot be read. */
    public static Object readObject(Context context, String name) {
        java.io.File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            return null;
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /** Deletes the app's private file name. */
    public static void delete(Context context, String name) {
        context.deleteFile(name);
    }

    /** Hands on the place nearest a point (null when none is near), found when the search answers. */
    public interface AddressCallback {
        void onAddressBack(com.amap.api.services.core.PoiItem item);
    }

    /** Looks up the named place nearest to location (within a kilometre) with the map's POI search. */
    public static void queryAddress(Activity activity, com.amap.api.maps.model.LatLng location,
                                    final AddressCallback callback) {
        com.amap.api.services.poisearch.PoiSearch search = new com.amap.api.services.poisearch.PoiSearch(activity,
                new com.amap.api.services.poisearch.PoiSearch.Query("", "", ""));
        search.setBound(new com.amap.api.services.poisearch.PoiSearch.SearchBound(
                new com.amap.api.services.core.LatLonPoint(location.latitude, location.longitude), 1000, true));
        search.setOnPoiSearchListener(new com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(com.amap.api.services.poisearch.PoiResult result, int rCode) {
                callback.onAddressBack(rCode == 0 && result != null && !result.getPois().isEmpty()
                        ? result.getPois().get(0) : null);
            }

            @Override
            public void onPoiItemSearched(com.amap.api.services.core.PoiItem item, int rCode) {
            }
        });
        search.searchPOIAsyn();
    }

    // ---- topics: the detail screen and what it and the topic widgets ask ----

    /** Opens a topic's detail screen; showKeyboard opens its reply box at once. */
    public static void openTopicDetail(Context context, CommunityTopic topic, boolean showKeyboard) {
        openTopicDetail(context, topic, null, showKeyboard);
    }

    /** Opens a topic's detail screen with a reply to the user (null: to the topic) begun. */
    public static void openTopicDetail(Context context, CommunityTopic topic, CommunityUser user, boolean showKeyboard) {
        if (topic == null) {
            return;
        }
        Intent intent = new Intent(context, com.quavivio.app.all.activity.CommunityTopicDetailActivity.class);
        intent.putExtra("topicData", topic);
        intent.putExtra("showKeyboard", showKeyboard);
        if (user != null) {
            intent.putExtra("userData", user);
        }
        startActivity(context, intent);
    }

    /** Opens a topic of a list. */
    public static void openTopic(Context context, CommunityTopic topic, boolean showKeyboard) {
        openTopicDetail(context, topic, showKeyboard);
    }

    /** Opens a marked (special) topic of a list: the page its attribute names, else its detail. */
    public static void openMarkedTopic(Context context, CommunityTopic topic) {
        CommunityAttrib attrib = topic.getAttrib();
        if (attrib != null && !isBlank(attrib.url)) {
            openUrl(context, attrib.title, attrib.url);
        } else {
            openTopicDetail(context, topic, false);
        }
    }

    /** Opens a section's page (as the section list opens it). */
    public static void openSection(Context context, CommunitySection section) {
        if (section == null || isEmptyId(section.getId())) {
            return;
        }
        Intent intent = new Intent(context, com.quavivio.app.all.activity.CommunitySectionActivityNew.class);
        intent.putExtra("sectionData", section);
        startActivity(context, intent);
    }

    /** Opens a user's page (another user's, as a topic's author or a group member). */
    public static void openUserPage(Context context, CommunityUser user) {
        if (user == null || isEmptyId(user.getUid())) {
            return;
        }
        Intent intent = new Intent(context, com.quavivio.app.all.activity.CommunityPersonalPageActivity.class);
        intent.putExtra("userData", user);
        startActivity(context, intent);
    }

    /** Starts the screen; from a context that is not a screen, in a new task. */
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** An id that names nothing: empty or "0". */
    public static boolean isEmptyId(String id) {
        return isBlank(id) || "0".equals(id.trim());
    }

    public static void showToast(String text) {
        if (!isEmpty(text)) {
            android.widget.Toast.makeText(AllOnlineApp.mApp, text, android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToast(int resId) {
        showToast(getString(resId));
    }

    public static String getResString(int resId) {
        return getString(resId);
    }

    /** The number, or 0 when it is none. */
    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The number with the given decimals, e.g. 1.5 and 6: "1.500000" (a dot whatever the language). */
    public static String formatDouble(double d, int decimals) {
        return String.format(java.util.Locale.US, "%." + decimals + "f", d);
    }

    /** The MIME type of a file by its name ("image/jpeg"); "application/octet-stream" when unknown. */
    public static String getMimeType(String path) {
        String ext = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new java.io.File(path)).toString());
        String type = ext == null ? null : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    /** Whether the user is the one logged in to the community. */
    public static boolean isMe(CommunityUser user) {
        CommunityUser me = AllOnlineApp.getCommunityUser();
        return user != null && me != null && !isEmpty(me.getUid()) && me.getUid().equals(user.getUid());
    }

    public static boolean isSelf(CommunityUser user) {
        return isMe(user);
    }

    public static boolean isLoggedIn() {
        return isLogin();
    }

    public static void toLogin(Context context) {
        goLogin(context);
    }

    /** Logged in to the community; if not, the login screen opens. */
    public static boolean checkLogin(android.app.Activity activity) {
        if (isLogin()) {
            return true;
        }
        goLogin(activity);
        return false;
    }

    /** Turns the user's praise of the reply on or off, its count with it, and shows it on its row. */
    public static void togglePraise(CommunityReply reply, ReplyView view) {
        int flag = reply.getPraiseFlag() > 0 ? 0 : 1;
        reply.setPraiseCount(Math.max(0, reply.getPraiseCount() + (flag > 0 ? 1 : -1)));
        view.setPraiseFlag(flag, true);
    }

    /** Turns the user's praise of the topic on or off, its count with it, and shows it on the topic's view. */
    public static void togglePraise(CommunityTopic topic, TopicContentView view) {
        int flag = topic.getPraise_flag() > 0 ? 0 : 1;
        topic.setPraise_flag(flag);
        topic.setPraiseCount(Math.max(0, topic.getPraisecount() + (flag > 0 ? 1 : -1)));
        view.setPraiseFlag(flag);
    }

    /** The URL of the picture's thumbnail of at most width x height ("?w=..&h=.."), as the picture server makes them. */
    public static String getThumbnailUrl(String url, int width, int height) {
        if (isEmpty(url) || !url.startsWith("http")) {
            return url;
        }
        Uri uri = Uri.parse(url);
        return uri.buildUpon().clearQuery().appendQueryParameter("w", String.valueOf(width))
                .appendQueryParameter("h", String.valueOf(height)).build().toString();
    }

    /** Shows a topic's or reply's pictures, from the one tapped, in the picture viewer. */
    public static void showPictures(Context context, java.util.ArrayList<Picture> pictures, int position) {
        if (pictures == null || position < 0 || position >= pictures.size()) {
            return;
        }
        String url = pictures.get(position).getPicture();
        // A picture on the device goes to the viewer through the app's provider, as a file URI may not leave the app.
        Uri uri = url.startsWith("http") ? Uri.parse(url) : android.support.v4.content.FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", new java.io.File(url));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(context, intent);
        } catch (android.content.ActivityNotFoundException e) {
            showToast(R.string.no_picture_viewer);
        }
    }

    public static void openPictureViewer(Context context, java.util.ArrayList<Picture> pictures, int position) {
        showPictures(context, pictures, position);
    }

    public static boolean isNetworkAvailable() {
        return com.quavivio.app.framework.util.NetworkUtil.getInstance().isNetworkAvailable();
    }

    public static void showNetworkError(Context context) {
        android.widget.Toast.makeText(context, R.string.network_error, android.widget.Toast.LENGTH_SHORT).show();
    }
}
