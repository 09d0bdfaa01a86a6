/*
 * Shows a left-side dropdown menu of six entries inflated from a layout. A tap on any entry
 * becomes one MENUENUM value, which is passed to a single registered listener. The constructor
 * wires every entry view to this object's onClick and shows a badge when the message count is
 * positive; setInfoTipsCount can later show or hide that badge. showAtAnchor drops the window
 * below a view found in the host activity, and every tap closes the window after the listener is
 * notified.
 */
package com.quavivio.app.all.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quavivio.app.all.R;

public class PopupMenuLeft extends PopupWindow implements View.OnClickListener {
    private View menuView;
    private Activity activity;
    private View sectionView, accountView, personalView, infoView, activityView, walletView;
    private View infoTipsView;

    private PopupMenuLeftListener menuListener;

    public static enum MENUENUM {
        SECTION, ACCOUNT, PERSONAL, INFO, ACTIVITY, WALLET
    }

    /**
     * msgCount only decides the starting badge state: above zero shows it, while zero or less
     * leaves whatever visibility the layout declares.
     */
    public PopupMenuLeft(Activity activity, int msgCount) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.community_menu_left, null);
        // 设置弹出窗口的View
        this.setContentView(menuView);
        // 设置弹出窗口的宽
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗口的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗口可点击
        this.setFocusable(true);
        this.setTouchable(true);
        // Focusable plus outside-touchable lets a tap outside the menu close the window, and the
        // transparent background set below keeps the layout's own look.
        this.setOutsideTouchable(true);

        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00000000);
        // 设置弹出窗口的背景
        this.setBackgroundDrawable(dw);

        sectionView = menuView.findViewById(R.id.community_section);
        accountView = menuView.findViewById(R.id.community_account);
        personalView = menuView.findViewById(R.id.community_personal);
        infoView = menuView.findViewById(R.id.community_info);
        activityView = menuView.findViewById(R.id.community_activity);
        walletView = menuView.findViewById(R.id.community_wallet);

        // The badge is looked up inside the info entry, so the layout must nest it there.
        infoTipsView = infoView.findViewById(R.id.community_info_tips);
        if (msgCount > 0) {
            infoTipsView.setVisibility(View.VISIBLE);
        }

        sectionView.setOnClickListener(this);
        accountView.setOnClickListener(this);
        personalView.setOnClickListener(this);
        infoView.setOnClickListener(this);
        activityView.setOnClickListener(this);
        walletView.setOnClickListener(this);

    }

    public void setInfoTipsCount(int count) {
        if (infoTipsView != null) {
            if (count > 0) {
                infoTipsView.setVisibility(View.VISIBLE);
            } else {
                infoTipsView.setVisibility(View.GONE);
            }
        }
    }

    public void showAtAnchor(int resId) {
        // Both offsets come from dp2px(activity, 0), which is 0 at any density, so the menu sits
        // flush under the anchor. The anchor id must exist in the activity's current layout.
        this.showAsDropDown(activity.findViewById(resId), dp2px(activity, 0), dp2px(activity, 0));
    }

    public void onClick(View v) {
        // An id outside the six cases leaves type null, and the listener still receives that null.
        MENUENUM type = null;
        switch (v.getId()) {
            case R.id.community_section:
                type = MENUENUM.SECTION;
                break;
            case R.id.community_account:
                type = MENUENUM.ACCOUNT;
                break;
            case R.id.community_personal:
                type = MENUENUM.PERSONAL;
                break;
            case R.id.community_info:
                type = MENUENUM.INFO;
                break;
            case R.id.community_activity:
                type = MENUENUM.ACTIVITY;
                break;
            case R.id.community_wallet:
                type = MENUENUM.WALLET;
                break;
            default:
                break;
        }
        if (menuListener != null) {
            menuListener.onClick(type);
        }

        // The window closes after every tap, whether or not a listener is set.
        this.dismiss();
    }

    public int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.0, 10 dp gives 10*2+0.5 = 20.5, which is cast
        // to 20.
        return (int)(dpValue * scale + 0.5f);
    }

    public static interface PopupMenuLeftListener {
        public void onClick(MENUENUM type);
    }

    /**
     * 设置按钮监听
     * 
     * @param listener
     */
    public void setMenuListener(PopupMenuLeftListener listener) {
        menuListener = listener;
    }
}
