/*
 * Styles pull-to-refresh lists and helps draw community rows. The style methods set the labels of
 * both pull ends, and autoRefresh starts a refresh and calls the list's listener through the
 * library's private fields. The other methods size pictures, colour reply names, split text sizes
 * and load avatars and thumbnails with Glide. No state is kept; each method works only on the
 * views and values passed in. applyListStyle starts the first load at once, so the list's refresh
 * listener must be set before it runs.
 */
package com.quavivio.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.muzhi.camerasdk.view.ThumbnailImageView;
import com.quavivio.app.newbusiness.model.response.CommunityReply;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.Picture;

import java.util.List;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshRecyclerView;
import com.quavivio.app.all.R;

/**
 * The look of the app's pull-to-refresh lists: the words shown while pulling either end.
 */
public class ListViewStyles {

    /**
     * Sets the labels, then allows scrolling while a refresh runs, so the user can keep scrolling
     * during a load.
     */
    public static void applyStyle(PullToRefreshListView listView) {
        setLabels(listView);
        listView.setScrollingWhileRefreshingEnabled(true);
    }

    /**
     * Recycler lists get only the labels; scrolling while refreshing keeps the library's setting.
     */
    public static void setDefaultStyle(PullToRefreshRecyclerView recyclerView) {
        setLabels(recyclerView);
    }

    private static void setLabels(PullToRefreshBase<?> list) {
        Context context = list.getContext();
        // (true, false) addresses only the header layout and (false, true) only the footer, so
        // each end gets its own words.
        ILoadingLayout start = list.getLoadingLayoutProxy(true, false);
        start.setPullLabel(context.getString(R.string.pull_to_refresh));
        start.setReleaseLabel(context.getString(R.string.release_to_refresh));
        start.setRefreshingLabel(context.getString(R.string.refreshing));
        ILoadingLayout end = list.getLoadingLayoutProxy(false, true);
        end.setPullLabel(context.getString(R.string.pull_to_load_more));
        end.setReleaseLabel(context.getString(R.string.release_to_load_more));
        end.setRefreshingLabel(context.getString(R.string.loading));
    }

    /** Starts the list's refresh as a pull down does, without scrolling its header into view. */
    public static void autoRefresh(PullToRefreshListView listView) {
        autoRefresh(listView, false);
    }

    /**
     * Starts the list's refresh as a pull down does: the list shows that it refreshes (scrolling its
     * header into view, or not) and its refresh listener is told. Nothing while there is no list or
     * it refreshes already.
     */
    @SuppressWarnings("unchecked")
    public static void autoRefresh(PullToRefreshListView listView, boolean scroll) {
        // Returning while a refresh runs keeps a second load from starting on top of the first.
        if (listView == null || listView.isRefreshing()) {
            return;
        }
        // Shows the refreshing state; the argument decides whether the header is scrolled into
        // view.
        listView.setRefreshing(scroll);
        // The library (2.1.1) tells its listener only of a pull the user makes, not of one started here.
        try {
            // The private listener fields are looked up by name; if a field is missing,
            // getDeclaredField throws and control ends in the catch below.
            java.lang.reflect.Field two = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
            two.setAccessible(true);
            java.lang.reflect.Field one = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
            one.setAccessible(true);
            // The two-way listener wins when both are set, and it gets the pull-down call because
            // this refresh starts at the top of the list.
            if (two.get(listView) != null) {
                ((PullToRefreshBase.OnRefreshListener2<android.widget.ListView>) two.get(listView)).onPullDownToRefresh(listView);
            } else if (one.get(listView) != null) {
                ((PullToRefreshBase.OnRefreshListener<android.widget.ListView>) one.get(listView)).onRefresh(listView);
            }
        } catch (ReflectiveOperationException e) {
            // When the listener cannot be reached, the refreshing state is ended here so the list
            // is not left showing a refresh.
            listView.onRefreshComplete();
        }
    }

    // ---- the community's lists, topics and reply box ----

    /**
     * The look of a community list (no pressed colour over its rows), and its first load: it
     * refreshes as a pull down does, so its refresh listener (set before) loads it.
     */
    public static void applyListStyle(PullToRefreshListView listView) {
        ListView list = listView.getRefreshableView();
        // A transparent cache colour and selector leave the rows' own backgrounds showing, both
        // while scrolling and when pressed.
        list.setCacheColorHint(0);
        list.setSelector(android.R.color.transparent);
        // No divider is drawn above the footer rows.
        list.setFooterDividersEnabled(false);
        // Passing false starts the load without scrolling the header into view.
        autoRefresh(listView, false);
    }

    /** The words shown while a community list is pulled. */
    public static void applyRefreshStyle(PullToRefreshListView listView) {
        applyStyle(listView);
    }

    /** A send button that may (or may not yet) be pressed. */
    public static void setSendEnabled(TextView button, boolean enabled) {
        button.setEnabled(enabled);
        // Half alpha shows the disabled state; enabling restores full opacity.
        button.setAlpha(enabled ? 1f : 0.5f);
    }

    /** Whether the touch is outside the view (or there is no view). */
    public static boolean isTouchOutside(View view, MotionEvent event) {
        // A hidden or gone view counts as outside, so any touch qualifies.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return true;
        }
        int[] at = new int[2];
        // The view's place and the event's raw coordinates are both in screen pixels, so they
        // compare directly whatever the view's parents are.
        view.getLocationOnScreen(at);
        Rect rect = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        return !rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    /** Whether a touch should close the keyboard: the focus is a text field and the touch is outside it. */
    public static boolean shouldHideInput(View focus, MotionEvent event) {
        // Only text fields qualify; any other focused view, or none, gives false.
        return focus instanceof EditText && isTouchOutside(focus, event);
    }

    /** The avatars of the first max users who praised, in a row. */
    public static void showPraiseUsers(Activity activity, LinearLayout row, List<CommunityUser> users, int max) {
        // Old avatars are removed first, so calling again with new data does not add to the row.
        row.removeAllViews();
        // 28 dp in pixels, cut to an int: at density 3 it is 84 px, with a right margin of 21.
        int size = (int) (28 * activity.getResources().getDisplayMetrics().density);
        // Stops at whichever is smaller, the list's size or max.
        for (int i = 0; i < users.size() && i < max; i++) {
            ImageView icon = new ImageView(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.rightMargin = size / 4;
            icon.setLayoutParams(lp);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String img = users.get(i).getImg();
            // An empty image address shows the default avatar without a request; Glide also shows
            // it while loading and on error.
            if (TextUtils.isEmpty(img)) {
                icon.setImageResource(R.drawable.login_icon);
            } else {
                Glide.with(activity).load(img).override(size, size).centerCrop().placeholder(R.drawable.login_icon)
                        .error(R.drawable.login_icon).into(icon);
            }
            row.addView(icon);
        }
    }

    /** The text with its characters start to end (if both are found) in the colour. */
    public static CharSequence colorText(String text, int color, int start, int end) {
        SpannableString s = new SpannableString(text);
        // Out-of-range or empty ranges leave the text uncoloured rather than making setSpan throw.
        if (start >= 0 && end > start && end <= text.length()) {
            s.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /** {width, height} of a single picture shown at most maxWidth wide (and as high), its shape kept. */
    public static int[] getSingleImageSize(Context context, Picture picture, int maxWidth) {
        if (picture == null || picture.getWidth() <= 0 || picture.getHeight() <= 0) {
            // Unknown sizes give a square two thirds of maxWidth: 600 gives 400x400.
            return new int[]{maxWidth * 2 / 3, maxWidth * 2 / 3};
        }
        return getThumbnailSize(picture, maxWidth);
    }

    /** {width, height} of the picture shrunk to fit max x max, its shape kept; small pictures keep their size. */
    public static int[] getThumbnailSize(Picture picture, int max) {
        int w = picture.getWidth(), h = picture.getHeight();
        if (w <= 0 || h <= 0) {
            // A missing size gives the full max x max square.
            return new int[]{max, max};
        }
        if (w <= max && h <= max) {
            return new int[]{w, h};
        }
        // The smaller ratio makes both sides fit: 3000x1500 with max 600 scales by 0.2 to 600x300.
        float scale = Math.min(max / (float) w, max / (float) h);
        // The floor of 1 keeps a very thin picture visible: 6000x4 at 0.1 would otherwise round
        // its height to 0.
        return new int[]{Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale))};
    }

    /** Shows the picture's thumbnail of width x height in the view. */
    public static void loadThumbnail(Context context, ThumbnailImageView view, Picture picture, int width, int height) {
        String url = picture.getPicture();
        // The type is taken from the original address, before it may be rewritten to a thumbnail
        // address.
        view.setImageType(url);
        // A thumbnail address is asked for only when the target has a size and the picture is
        // larger than it on at least one side.
        if (width > 0 && height > 0 && (picture.getWidth() > width || picture.getHeight() > height)) {
            url = StringUtils.getThumbnailUrl(url, width, height);
        }
        // The size is at least 1x1, so a missing size still loads; the picture is cropped to fill
        // the view.
        Glide.with(context).load(url).override(Math.max(width, 1), Math.max(height, 1)).centerCrop()
                .placeholder(R.drawable.image_default).error(R.drawable.image_default_error).into(view.getImageView());
    }

    /** The view's text in two sizes (px): before start, and from start on. */
    public static void setTextSizeSpan(TextView view, int start, float before, float after) {
        // Any spans already on the text are lost, since only the plain text is kept.
        String text = view.getText().toString();
        // A start equal to the length is allowed; the second span is then empty.
        if (start < 0 || start > text.length()) {
            return;
        }
        SpannableString s = new SpannableString(text);
        // Sizes are cut to whole pixels. With "12.5%" and start 2, "12" takes the before size and
        // ".5%" the after size.
        s.setSpan(new AbsoluteSizeSpan((int) before), 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new AbsoluteSizeSpan((int) after), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(s);
    }

    /** A reply in one line of a topic's row: "name: text", the name coloured, cut to maxWidth px. */
    public static void showReply(Context context, CommunityReply reply, TextView view, int maxWidth) {
        // A reply without a user shows ": text" with no name.
        String name = reply.getReply_user() == null ? "" : reply.getReply_user().getName();
        String text = name + ": " + (reply.getContent() == null ? "" : reply.getContent());
        // The colour covers the name and the colon: for "ab: hi" it spans 0 to 3, that is "ab:".
        CharSequence shown = colorText(text, context.getResources().getColor(R.color.community_addtopic_send), 0,
                name.length() + 1);
        // A width of 0 or less keeps the view's own maximum.
        if (maxWidth > 0) {
            view.setMaxWidth(maxWidth);
        }
        view.setEllipsize(TextUtils.TruncateAt.END);
        // Emoji codes are turned into emoji last, on the coloured text, whose span the builder
        // keeps.
        view.setText(EmojiUtil.parseEmoji(context, view, shown));
    }
}
