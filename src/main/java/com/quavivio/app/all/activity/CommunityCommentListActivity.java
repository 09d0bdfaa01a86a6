/*
 * Shows the signed-in user's list of comments and likes on their posts, with pull-down refresh and
 * paged loading. Startup fills the list from a per-user cache file, then refreshes and load-more
 * calls go through ActivityService, and results arrive in callback. Each request stores its id and
 * loadMode before the reply comes back, and callback uses both to choose whether to replace or
 * append rows. The comments field always holds the last page received, and its read position
 * drives the next page request. When opened in new-comment mode, unread pages are fetched first,
 * and a footer then offers the older comments.
 */
package com.quavivio.app.all.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityComment;
import com.quavivio.app.all.bean.CommunityComments;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.all.widget.MTextView;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.ActivityUtil;
import com.quavivio.app.framework.util.PrefsUtil;
import com.quavivio.app.newbusiness.model.response.Picture;
import com.quavivio.app.newbusiness.ui.base.BaseActivityY;
import com.quavivio.app.util.DateFormatUtil;
import com.quavivio.app.util.EmojiUtil;
import com.quavivio.app.util.FooterHelper;
import com.quavivio.app.util.HintView;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.StringUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * 我的评论列表类
 */
public class CommunityCommentListActivity extends BaseActivityY implements View.OnClickListener, ActivityService.RequestCallback
{
    /**
     * Intent extra key for a boolean; when true, the list starts in unread-only mode.
     */
    public static final String EXTRA_IS_NEW_COMMENT = "intent_isnewcomment";
    private ActivityService activityService;
    private TextView rightText;// actionbar_right

    private ListView listView;
    private PullToRefreshListView pullRefreshListView;
    private View footerView;
    private TextView footerText;
    private HintView hintView;
    private View emptyFooterView;

    /**
     * Set from the intent and cleared in callback once every unread comment is on screen, so later
     * pages load the full history.
     */
    boolean isNewComment = false;
    /**
     * Starts at -1 and becomes non-negative after the first successful response; onBackPressed
     * reads it to decide whether to send a result.
     */
    private int loadedCount = -1;// 已加载的评论数，加载过数据后非负

    /**
     * Holds the most recent page returned by the service, not the full list; its read position
     * supplies the pointer for the next page.
     */
    private CommunityComments comments;
    private CommentAdapter adapter;
    /**
     * These four modes tell callback whether to replace or append rows, and whether to check the
     * unread count.
     */
    private static final int MODE_REFRESH = 1;
    private static final int MODE_LOAD_MORE = 2;
    private static final int MODE_REFRESH_UNREAD = 3;
    private static final int MODE_LOAD_MORE_UNREAD = 4;
    private final int pageSize = 15;
    private int loadMode = MODE_REFRESH;

    /**
     * Id of the last request sent; callback ignores replies and refresh completion for any other
     * id.
     */
    private int requestId;

    @Override
    protected void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        setContentView(R.layout.activity_commentlist);
        if (getIntent() != null)
        {
            isNewComment = getIntent().getBooleanExtra(EXTRA_IS_NEW_COMMENT, false);
        }
        initViews();
        // setupList must run before the cache read below, because it creates the adapter that the
        // cached comments are loaded into.
        setupList();
        try
        {
            // Cache file name is the user's uid followed by "commentlist.dat", the same name
            // callback writes to on a refresh. A missing or unreadable file is caught, so the list
            // stays empty until the first response.
            comments = (CommunityComments) StringUtils.readObject(this,
                AllOnlineApp.getCommunityUser().getUid() + "commentlist.dat");
            adapter.setComments(comments.getComment());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        activityService = ActivityService.getInstance(this);
        // Registers this activity for service replies; onDestroy removes it again.
        activityService.addCallback(this);
        PrefsUtil.putLong("unread_num_comment", 0L);// 访问该页面时清零未读评论数
        ListViewStyles.applyListStyle(pullRefreshListView);
    }

    private void initViews()
    {
        findViewById(R.id.actionbar_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.comment_and_praise);
        rightText = ((TextView) findViewById(R.id.actionbar_right));
        rightText.setText(R.string.clear_data_text);
        rightText.setOnClickListener(this);
        // The right action-bar button is set up but stays hidden.
        rightText.setVisibility(View.GONE);

        pullRefreshListView = (PullToRefreshListView) findViewById(R.id.commentlist_listview);
        listView = pullRefreshListView.getRefreshableView();

        // HintView draws empty-list and no-network hints over the refreshable list.
        hintView = new HintView(this, pullRefreshListView.getRefreshableView());
    }

    private void setupList()
    {
        // Both pull directions are enabled; setComments narrows this to pull-down only when a page
        // has no comment list.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        ListViewStyles.applyRefreshStyle(pullRefreshListView);
        registerForContextMenu(listView);
        //footer item
        try
        {
            // The "see earlier messages" footer is added only in new-comment mode. It is inflated
            // once and removed for good by loadMore.
            if (isNewComment)
            {
                if (footerView == null)
                {
                    footerView = LayoutInflater.from(this).inflate(R.layout.item_commonlist_footer, null);
                    footerText = (TextView) footerView.findViewById(R.id.item_commonlist_footer_tv);
                    View footerTextCountView = footerView
                        .findViewById(R.id.item_commonlist_footer_view);
                    // Hides the count part of the shared footer layout so only the text shows.
                    footerTextCountView.setVisibility(View.GONE);
                    footerText.setText(R.string.lookup_early_msg_text);
                    footerView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                loadMore();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                listView.addFooterView(footerView);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                if (hintView != null)
                {
                    hintView.hide();
                }

                // A pull-down always restarts from pointer 0 with a page of 15. The last argument
                // asks for unread comments (1) or the full history (0).
                if (isNewComment)
                {
                    loadMode = MODE_REFRESH_UNREAD;
                    requestComments(0, 0, 15, 1);
                }
                else
                {
                    loadMode = MODE_REFRESH;
                    requestComments(0, 0, 15, 0);
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                loadMore();
            }
        });
        pullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A click at or past the list's row count counts as a footer click and loads more
                // instead of opening a topic.
                if (position >= ((ListView) pullRefreshListView.getRefreshableView()).getCount())
                {
                    try
                    {
                        loadMore();
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }
                // Positions count one leading row ahead of the adapter, so clicked position 1
                // reads comment 0.
                position = position - 1;
                if (adapter != null && adapter.getComment(position) != null)
                {
                    // A comment whose topic is null opens nothing and shows a "post does not
                    // exist" toast.
                    if (adapter.getComment(position).getTopic() != null)
                    {
                        StringUtils.openTopicDetail(CommunityCommentListActivity.this, adapter.getComment(position).getTopic(),
                            adapter.getComment(position).getUser(), false);
                    }
                    else
                    {
                        Toast.makeText(CommunityCommentListActivity.this, R.string.toast_post_not_exist,
                            Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Makes sure the adapter starts with a list, even when it is empty.
        if (comments == null)
            comments = new CommunityComments();
        adapter = new CommentAdapter(this, comments.getComment());
        pullRefreshListView.setAdapter(adapter);
    }

    private void loadMore()
    {
        // The earlier-messages footer is removed on the first load-more and the field is cleared,
        // so this runs only once.
        try
        {
            if (listView != null && footerView != null)
            {
                listView.removeFooterView(footerView);
                footerView = null;
            }
        }
        catch (Exception e)
        {
        }
        // With no earlier response there is no read position, so the else branch does a full
        // refresh from the start.
        if (comments != null && comments.getReadpos() != null)
        {
            // At the end of the data no request is sent, so no callback will finish the pull-up
            // animation; the delayed post ends it after 100 ms.
            if (comments.getReadpos().getEnd())
            {
                FooterHelper.onNoMoreData(pullRefreshListView);
                // The no-more footer is added once while at the end; setComments removes it on the
                // next refresh.
                if (emptyFooterView == null)
                    pullRefreshListView.getRefreshableView().addFooterView(createEmptyFooter(), null, false);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pullRefreshListView.onRefreshComplete();
                    }
                }, 100);
            }
            else
            {
                // Unread pages go on while the reported unread count is more than the rows shown.
                // For example, 20 unread with 15 shown asks for the next unread page from the
                // saved pointer; 15 unread with 15 shown switches to the full history.
                if (isNewComment && comments.getUnread_count() > adapter.getCount())
                {
                    requestComments(comments.getReadpos().getPointer(), 0, 15, 1);
                    loadMode = MODE_LOAD_MORE_UNREAD;
                }
                else
                {
                    requestComments(comments.getReadpos().getPointer(), 0, 15, 0);
                    loadMode = MODE_LOAD_MORE;
                }
            }
        }
        else
        {
            requestComments(0, 0, 15, 0);
            loadMode = MODE_REFRESH;
        }
    }

    @Override
    protected void onDestroy()
    {
        if (activityService != null)
        {
            activityService.removeCallback(this);
        }
        super.onDestroy();
    }

    private void requestComments(double pos, double rev, int pageSize, int latest)
    {
        // Sends this activity's hashCode and the current login ticket along with the paging
        // arguments. getTicket(false, false) returns null when no one is logged in, without a
        // toast or a login screen. The returned id is kept so stale replies can be told apart.
        requestId = activityService.requestCommentList(hashCode(), getTicket(false, false), pos, rev, pageSize,
            latest);
    }

    @Override
    public void callback(int reqId, Result result)
    {
        try
        {
            // A null result returns at once; the finally block still ends the refresh when the id
            // matches.
            if (result == null)
            {
                return;
            }
            // Clears an old hint when it is the no-network hint (type 10000, the value passed at
            // 307) or when rows are already shown.
            if (hintView != null && (10000 == hintView.getCurrentType() || (adapter != null && adapter.getCount() > 0)))
            {
                hintView.hide();
            }

            // Status -10 is handled as a network failure. An empty list shows the full no-network
            // hint, while a list with rows keeps them and shows only a toast.
            if (result.statusCode == -10)
            {
                if (adapter == null || adapter.getCount() == 0)
                {// 列表为空时显示无网络提示
                    hintView.showHint(R.drawable.icon_hint_no_net, R.string.hint_no_net, new int[]
                    {
                        10000
                    });
                    footerText.setVisibility(View.GONE);
                }
                else
                {
                    StringUtils.showToast(R.string.network_error);
                }
            }
            else if (result.apiCode == 2541 && requestId == reqId)
            {
                pullRefreshListView.onRefreshComplete();
                if (result != null && result.success)
                {
                    if (result.mResult != null)
                    {
                        // The new page replaces the comments field, so the next loadMore pages
                        // from this response's read position.
                        comments = (CommunityComments) result.mResult;
                        switch (loadMode)
                        {
                            case MODE_REFRESH:

                                adapter.setComments(comments.getComment());
                                // Only refresh modes write the cache, so the file holds the first
                                // page and never appended pages.
                                StringUtils.saveObject(this, AllOnlineApp.getCommunityUser().getUid()
                                    + "commentlist.dat", comments);
                                if (footerText != null)
                                    footerText.setVisibility(View.GONE);
                                // Counted only on the first refresh: -1 plus 15 comments plus 1
                                // gives 15. Later refreshes leave it alone.
                                if (loadedCount == -1 && comments.getComment() != null)
                                    loadedCount += comments.getComment().size() + 1;
                                break;
                            case MODE_LOAD_MORE:
                                adapter.appendComments(comments.getComment());
                                if (footerText != null)
                                    footerText.setVisibility(View.GONE);
                                if (comments.getComment() != null)
                                    loadedCount += comments.getComment().size() + 1;
                                break;
                            case MODE_REFRESH_UNREAD:
                                adapter.setComments(comments.getComment());
                                StringUtils.saveObject(this, AllOnlineApp.getCommunityUser().getUid()
                                    + "commentlist.dat", comments);
                                if (footerText != null)
                                {
                                    // Once the unread count fits in the rows shown (for example,
                                    // 10 unread with 15 loaded), the earlier-messages text is
                                    // shown and unread mode ends.
                                    if (isNewComment && comments.getUnread_count() <= adapter.getCount())
                                    {
                                        footerText.setVisibility(View.VISIBLE);
                                        isNewComment = false;
                                    }
                                    else
                                    {
                                        footerText.setVisibility(View.GONE);
                                    }
                                }
                                if (loadedCount == -1 && comments.getComment() != null)
                                    loadedCount += comments.getComment().size() + 1;
                                break;
                            case MODE_LOAD_MORE_UNREAD:
                                adapter.appendComments(comments.getComment());
                                if (footerText != null)
                                {
                                    if (isNewComment && comments.getUnread_count() <= adapter.getCount())
                                    {

                                        footerText.setVisibility(View.VISIBLE);
                                        isNewComment = false;
                                    }
                                    else
                                    {
                                        footerText.setVisibility(View.GONE);
                                    }
                                }
                                if (comments.getComment() != null)
                                    loadedCount += comments.getComment().size() + 1;
                                break;
                        }
                    }
                    // Any successful reply makes loadedCount non-negative, even one with no
                    // comments.
                    if (loadedCount < 0)
                        loadedCount = 0;
                }
                // An empty list after a matching reply shows the no-messages hint and hides the
                // footer text.
                if (adapter.getCount() == 0)
                {
                    hintView.showHint(-1, R.string.hint_no_msg);
                    footerText.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            // Ends the pull animation only for the current request, so an old reply can't stop a
            // newer pull early.
            if (pullRefreshListView != null && requestId == reqId)
            {
                pullRefreshListView.onRefreshComplete();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.actionbar_left:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The result code is sent only after at least one successful load.
        if (loadedCount >= 0)
            ActivityUtil.sendResult(this, 1000000);
        super.onBackPressed();
    }

    private View createEmptyFooter()
    {
        // Inflates the no-more footer once and reuses it. A non-null field also marks that the
        // footer is in the list.
        if (emptyFooterView == null)
        {
            emptyFooterView = HintView.createFooterView(this);
        }
        return emptyFooterView;
    }

    private void removeEmptyFooter()
    {
        // Clears the field after removal so loadMore can add the footer again the next time the
        // end is reached.
        if (emptyFooterView != null)
        {
            listView.removeFooterView(emptyFooterView);
            emptyFooterView = null;
        }
    }

    /**
     * Keeps its own list and copies the incoming comments into it, so later changes to the source
     * list don't change the rows.
     */
    class CommentAdapter extends BaseAdapter
    {

        ArrayList<CommunityComment> comments = new ArrayList<CommunityComment>();
        LayoutInflater inflater;

        public CommentAdapter(Context context, ArrayList<CommunityComment> comments)
        {
            inflater = LayoutInflater.from(context);
            if (comments != null)
            {
                this.comments.addAll(comments);
            }
        }

        public void clear()
        {
            comments.clear();
            notifyDataSetChanged();
        }

        public void setComments(ArrayList<CommunityComment> comments)
        {
            // A non-null page replaces all rows, drops the no-more footer and turns pull-up back
            // on. A null list leaves the rows as they are and allows pull-down only.
            if (comments != null)
            {
                this.comments.clear();
                this.comments.addAll(comments);
                notifyDataSetChanged();
                removeEmptyFooter();
                pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
            else
            {
                pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }

        /**
         * Adds rows at the end; a null list changes nothing.
         */
        public void appendComments(ArrayList<CommunityComment> comments)
        {
            if (comments != null)
            {
                this.comments.addAll(comments);
                notifyDataSetChanged();
            }
        }

        /**
         * Puts the given comments before the current rows, keeping their order.
         */
        public void prependComments(ArrayList<CommunityComment> comments)
        {
            if (comments != null)
            {
                this.comments.addAll(0, comments);
                notifyDataSetChanged();
            }
        }

        @Override
        public Object getItem(int position)
        {
            return getComment(position);
        }

        @Override
        public int getCount()
        {
            if (comments == null)
            {
                return 0;
            }
            return comments.size();
        }

        /**
         * Returns null for a position at or past the end, which the click handler relies on to
         * ignore extra rows.
         */
        public CommunityComment getComment(int position)
        {
            if (comments != null && position < comments.size())
            {
                return comments.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are just positions, so they change whenever rows are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            if (convertView == null)
            {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_commentlist_list, null);
                holder.userIcon = (ImageView) convertView.findViewById(R.id.item_commentlist_user_icon);
                holder.topicImage = (ImageView) convertView.findViewById(R.id.item_commentlist_topic_image);
                holder.topicContent = (TextView) convertView.findViewById(R.id.item_commentlist_topic_content);
                holder.userName = (TextView) convertView.findViewById(R.id.item_commentlist_user_name);
                holder.commentContent = (TextView) convertView.findViewById(R.id.item_commentlist_comment_content);
                holder.commentMText = (MTextView) convertView
                    .findViewById(R.id.item_commentlist_comment_content_mtextview);
                holder.commentTime = (TextView) convertView.findViewById(R.id.item_commentlist_comment_time);
                holder.divider = convertView.findViewById(R.id.viewline);
                convertView.setTag(R.layout.item_commentlist_list, holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag(R.layout.item_commentlist_list);
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.divider.getLayoutParams();
            // Rounds the thin separator size up to whole pixels, so a 0.5 px dimension becomes 1
            // px and the line doesn't vanish.
            layoutParams.height = (int) Math.ceil(getResources().getDimension(R.dimen.seperator_thin));
            holder.divider.setLayoutParams(layoutParams);
            
            CommunityComment comment = comments.get(position);
            if (comment != null)
            {
                try
                {
                    // A topic with a picture shows its first image as a square thumbnail and no
                    // text. Without one, the topic text is shown instead. A null topic shows no
                    // image and no text.
                    if (comment.getTopic() != null && comment.getTopic().getPictures() != null && !comment.getTopic().getPictures().isEmpty())
                    {
                        String url = ((Picture) comment.getTopic().getPictures().get(0)).getPicture();
                        // Thumbnail is square: the width and height are both the 20x space
                        // dimension. The same size is used to build the thumbnail URL and to
                        // resize the image in Glide.
                        final int w = getResources().getDimensionPixelOffset(R.dimen.space_20x);
                        final int h = w;

                        String realImgUrl = StringUtils.getThumbnailUrl(url, w, h);

                        holder.topicImage.setVisibility(View.VISIBLE);
                        com.bumptech.glide.Glide.with(CommunityCommentListActivity.this).load(realImgUrl).override(w, h).placeholder(R.drawable.image_default).error(R.drawable.image_default_error).centerCrop().into(holder.topicImage);
                        // Text is cleared because a recycled row may still hold an earlier topic's
                        // text.
                        holder.topicContent.setText("");
                    }
                    else
                    {
                        // Clearing the drawable before hiding the view stops a recycled row from
                        // showing another topic's image.
                        holder.topicImage.setImageDrawable(null);
                        holder.topicImage.setVisibility(View.INVISIBLE);

                        if (comment.getTopic() == null)
                            holder.topicContent.setText("");
                        else
                            holder.topicContent.setText(EmojiUtil.parseEmoji(CommunityCommentListActivity.this,
                                holder.topicContent, comment.getTopic().getContent()));
                    }

                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
                try
                {
                    // A null user shows the default icon and an empty name.
                    if (comment.getUser() == null || comment.getUser().getImg() == null)
                    {
                        holder.userIcon.setImageResource(R.drawable.login_icon);
                    }
                    else
                    {
                        // Avatars load at 100 by 100 pixels; the login icon is both the
                        // placeholder and the error image.
                        com.bumptech.glide.Glide.with(CommunityCommentListActivity.this).load(comment.getUser().getImg()).override(100, 100).placeholder(R.drawable.login_icon).error(R.drawable.login_icon).centerCrop().into(holder.userIcon);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (comment.getUser() != null)
                    holder.userName.setText(comment.getUser().getName());
                else
                    holder.userName.setText("");
                // Type 2 rows are likes: they show fixed text with the praised icon. Any other
                // type shows the comment body in the MTextView.
                if (comment.getType() == 2)
                {
                    holder.commentContent.setVisibility(View.VISIBLE);
                    holder.commentMText.setVisibility(View.GONE);
                    holder.commentContent.setText(R.string.post_liked_by_others_text);
                    holder.commentContent.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.icon_praised, 0);

                }
                else
                {
                    holder.commentContent.setVisibility(View.GONE);
                    holder.commentMText.setVisibility(View.VISIBLE);
                    // A comment with null or empty text shows the picture-reply string in place of
                    // a body.
                    if (comment.getContent() == null || comment.getContent().isEmpty())
                    {
                        holder.commentMText.setMText(getString(R.string.reply_pic));
                    }
                    else
                    {
                        holder.commentMText.setMText(
                            EmojiUtil.parseEmoji(CommunityCommentListActivity.this, holder.commentMText, comment.getContent()),
                            1);
                    }

                    // Clears the praise icon a recycled like row may have left on this view.
                    holder.commentContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // The timestamp is in seconds, so it is multiplied by 1000 for Date; for example,
                // 1 becomes 1000 ms.
                holder.commentTime.setText(DateFormatUtil.formatTime(new Date(comment.getTimestamp() * 1000L)));
            }
            return convertView;
        }
    }

    class ViewHolder
    {
        ImageView userIcon;
        ImageView topicImage;
        TextView topicContent;
        TextView userName;
        TextView commentContent;
        MTextView commentMText;
        TextView commentTime;
        View divider;
    }

    /**
     * Returns the stored ticket when it is non-empty. Otherwise it returns null and, depending on
     * the flags, shows a not-logged-in toast and opens either the first given intent or
     * LoginActivity.
     */
    public String getTicket(boolean validate, boolean needLogin, Intent... intents)
    {
        String ticket = null;
        if (!StringUtils.isEmpty(AllOnlineApp.getCommunityUser().getTicket()))
            ticket = AllOnlineApp.getCommunityUser().getTicket();
        else
        {
            if (validate)
                Toast.makeText(this, R.string.no_login, Toast.LENGTH_SHORT).show();
            if (needLogin)
            {
                if (intents != null && intents.length != 0 && intents[0] != null)
                {
                    try
                    {
                        // If the given intent fails to start, the error is swallowed and nothing
                        // else opens, not even LoginActivity.
                        startActivity(intents[0]);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
            }
        }
        return ticket;
    }
}
