/*
 * Lays out adapter-supplied item views in wrapping rows inside this ScrollView's single
 * RelativeLayout child, and reports taps on them as adapter positions. populate measures each item
 * at its natural size and keeps a running row width that includes side spacing. It places each
 * item to the right of the previous one, or starts a new row below once the total reaches the
 * available width. A view-to-position map filled during populate lets onClick turn a tapped view
 * back into its index for the listener.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.adapter.ItemAdapter;

import java.util.HashMap;
import java.util.Map;

public class CommunityVerticalScrollView extends ScrollView implements View.OnClickListener {
    private final static String TAG = CommunityVerticalScrollView.class.getSimpleName();

    public interface OnItemClickListener {
        void onClick(View view, int position);
    }

    public interface CurrentImageChangeListener {
        void onCurrentImageChanged(int position, View view);
    }

    private RelativeLayout container;

    private OnItemClickListener itemClickListener;
    private CurrentImageChangeListener currentImageChangeListener;

    public CommunityVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Available row width is the screen width minus the space dimension on both sides; for
        // example, a 1080 px screen with a 24 px space gives 1080 - 48 = 1032 px.
        availableWidth = AllOnlineApp.screenWidth - context.getResources().getDimensionPixelSize(R.dimen.space) * 2;
    }

    private int availableWidth;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        container = (RelativeLayout) getChildAt(0);
    }

    private Map<View, Integer> viewPositions = new HashMap<View, Integer>();

    public void populate(ItemAdapter adapter, int... peopleCounts) {
        container = (RelativeLayout) getChildAt(0);
        if (container == null || adapter == null) return;
        // Old children are dropped so that repopulating does not stack a second set of items over
        // the first.
        container.removeAllViews();

        int space = getContext().getResources().getDimensionPixelSize(R.dimen.space) * 2;//两侧的间距
        int itemWidth = 0;
        for (int index = 0; index < adapter.getCount(); index++) {
            View itemView = adapter.getView(index, null, container);
            if (itemView == null) continue;

            // Item i gets id i + 1, so the item just before it has id i, which is the id the
            // RIGHT_OF, ALIGN_TOP and BELOW rules below refer to.
            itemView.setId(index + 1);
            itemView.setOnClickListener(this);

            // 测量Item实际宽度
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Wrap-content params with unspecified specs make the item report its natural width;
            // that width only feeds the row count, since addView below supplies RelativeLayout
            // params.
            itemView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            // 累计当前行的宽度（含间距）
            int itemViewWidth = itemView.getMeasuredWidth();
            // The total adds the spacing after every item; with 1032 px available, 48 px spacing
            // and 300 px items, the totals are 348, 696 and 1044, so the third item starts a new
            // row.
            itemWidth = itemWidth + itemViewWidth + space;

            if (index == 0) { // 第一个填充到左上角
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                container.addView(itemView, layoutParams);
            } else {
                // 在同一行继续填充
                if (itemWidth < availableWidth) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.RIGHT_OF, index);
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, index);
                    container.addView(itemView, layoutParams);
                } else { // 超过了一行的最大可填充宽度, 重新填充一行
                    // The new row's running total restarts from this item alone, and the item sits
                    // below the previous item, flush left.
                    itemWidth = itemViewWidth + space;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.BELOW, index);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    container.addView(itemView, layoutParams);
                }
            }
            viewPositions.put(itemView, index);
        }
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            for (int index = 0; index < container.getChildCount(); ++index) {
                // Every child is reset to a white background before the listener is told of the
                // click; when no listener is set, nothing happens.
                container.getChildAt(index).setBackgroundColor(Color.WHITE);
            }
            // The position comes from the map filled in populate, so it is the adapter index of
            // the tapped view.
            itemClickListener.onClick(v, viewPositions.get(v));
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setCurrentImageChangeListener(CurrentImageChangeListener changeListener) {
        currentImageChangeListener = changeListener;
    }
}
