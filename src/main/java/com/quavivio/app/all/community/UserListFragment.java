/*
 * Shows a list of CommunityUser rows that fills one page at a time from the praise-users request,
 * with pull-down starting over and pull-up appending. onCreateView builds the list and the adapter
 * and starts the first load. load sends the request with a cursor kept in pointer and readId, and
 * its callback merges the page into users, stores the next cursor and refreshes the adapter and
 * the empty view. users, pointer and readId are shared between the request callback and the
 * adapter, and they are only changed on the main thread once the request's schedulers deliver
 * there. onDestroyView drops any request still pending.
 */
package com.quavivio.app.all.community;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quavivio.app.all.AppSession;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.data.ApiClient;
import com.quavivio.app.newbusiness.data.ApiSubscriber;
import com.quavivio.app.newbusiness.data.ExceptionHandle;
import com.quavivio.app.newbusiness.data.RxSchedulers;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.RespPraiseUsers;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.StringUtils;

import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A list of community users, a page at a time (more on pull-up). Mode 4: the users who praised the
 * topic args[0], newest first.
 */
public class UserListFragment extends Fragment {
    public static final int MODE_PRAISE = 4;
    private static final int PAGE_SIZE = 20;

    /**
     * mode and args are fixed at construction; only MODE_PRAISE with a CommunityTopic in args[0]
     * leads to any request.
     */
    private final int mode;
    private final Object[] args;
    private final ArrayList<CommunityUser> users = new ArrayList<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private PullToRefreshListView listView;
    private TextView emptyView;
    private UserAdapter adapter;
    /**
     * Cursor of the next page, taken from the last answer's readpos; the first page always sends 0
     * and "0" instead.
     */
    private double pointer;
    private String readId = "0";

    public UserListFragment() {
        this(MODE_PRAISE, new Object[0]);
    }

    public UserListFragment(int mode, Object[] args) {
        this.mode = mode;
        this.args = args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.user_list);
        emptyView = (TextView) view.findViewById(R.id.user_list_empty);
        ListViewStyles.applyStyle(listView);
        // BOTH enables both pull directions: pull-down reloads from the start and pull-up asks for
        // the next page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        adapter = new UserAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                reloadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                load(false);
            }
        });
        reloadData();
        return view;
    }

    @Override
    public void onDestroyView() {
        // clear, not dispose, cancels pending requests so their callbacks never touch the views of
        // a destroyed view, while leaving the composite usable when the view is created again.
        disposables.clear();
        super.onDestroyView();
    }

    /** Loads the list again from its first page. */
    public void reloadData() {
        load(true);
    }

    private void load(final boolean first) {
        // Any other mode, or a missing or wrongly typed topic, sends no request and leaves the
        // list as it is.
        if (mode != MODE_PRAISE || args.length == 0 || !(args[0] instanceof CommunityTopic)) {
            return;
        }
        CommunityTopic topic = (CommunityTopic) args[0];
        // Example: the first load sends pointer 0, id "0" and size 20; if the answer's readpos is
        // (37, "abc"), the next pull-up sends 37 and "abc".
        disposables.add(ApiClient.getApi().getPraiseUsers(AppSession.getInstance().getToken(), topic.getId(),
                topic.getCitycode(), first ? 0 : pointer, first ? "0" : readId, PAGE_SIZE)
                .compose(RxSchedulers.<RespPraiseUsers>applySchedulers())
                .compose(RxSchedulers.<RespPraiseUsers>handleResponse())
                .subscribeWith(new ApiSubscriber<RespPraiseUsers>() {
                    @Override
                    public void onNext(RespPraiseUsers result) {
                        listView.onRefreshComplete();
                        // The old rows are dropped only when a first-page answer arrives, so a
                        // failed reload keeps the list that was already on screen.
                        if (first) {
                            users.clear();
                        }
                        RespPraiseUsers.PraiseUsers page = result.getData();
                        if (page != null && page.getUsers() != null) {
                            users.addAll(page.getUsers());
                        }
                        // The cursor only moves when the answer carries a readpos; without one,
                        // the next pull-up asks again with the same cursor.
                        if (page != null && page.getReadpos() != null) {
                            pointer = page.getReadpos().getPointer();
                            readId = page.getReadpos().getId();
                        }
                        adapter.notifyDataSetChanged();
                        // The empty text shows only after a successful answer left no users, and
                        // it is hidden as soon as there is at least one.
                        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onFailure(ExceptionHandle.ResponeThrowable e) {
                        // On failure the pull indicator is stopped and the error text is shown,
                        // while the users and the cursor stay unchanged.
                        listView.onRefreshComplete();
                        StringUtils.showToast(e.getErrCodeMessage());
                    }
                }));
    }

    private class UserAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable when the list is cleared
            // and filled again.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is, so every field is set again below, including
            // the icon in both branches.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_list, parent, false);
            CommunityUser user = users.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.user_icon);
            ((TextView) view.findViewById(R.id.user_name)).setText(user.getName());
            ((TextView) view.findViewById(R.id.user_label)).setText(user.getLabel());
            // Setting the default resource on an empty image address also replaces whatever icon a
            // recycled view still showed.
            if (TextUtils.isEmpty(user.getImg())) {
                icon.setImageResource(R.drawable.login_icon);
            } else {
                Glide.with(parent.getContext()).load(user.getImg()).placeholder(R.drawable.login_icon)
                        .error(R.drawable.login_icon).into(icon);
            }
            return view;
        }
    }
}
