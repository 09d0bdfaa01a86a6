/*
 * Shows one reply row: an avatar, the name, the reply body in a nested ReplyContentView, a floor
 * and time line, and a praise count. setData stores the reply, topic and author, loads the avatar
 * with Glide and fills the body. It must run before setPraiseFlag, which reads and writes the
 * stored reply. Taps on the avatar open the author's page, while the content, praise and
 * long-press listeners are supplied by the host and passed on to the child views.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.R;
import com.quavivio.app.newbusiness.model.response.CommunityReply;
import com.quavivio.app.newbusiness.model.response.CommunityTopic;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.StringUtils;
import com.quavivio.app.util.TimeUtil;

public class ReplyView extends RelativeLayout implements View.OnClickListener{
    /**
     * Inflated with this view as parent, so root is this layout itself, and a listener on it
     * covers the whole row.
     */
    View root;
    private ImageView iconView;
    /** 回复者的名字 */
    private TextView nameText;
    /** 回复者的回复内容 */
    private ReplyContentView contentView;
    /** 时间 */
    private TextView timeText;
    /** 点赞 */
    private TextView praiseText;
    
    /*依赖本这类的属性*/
    private CommunityTopic topic;
    /*依赖本这类的属性*/
    
    private CommunityReply reply; //对话实体类
    private CommunityUser user;//回复人信息
    
    private Context context;
    
    /**
     * Last praise state read from the reply: a value above 0 means praised.
     */
    private int praiseFlag;
    public ReplyView(Context context) {
        super(context);
        initViews(context);
    }

    public ReplyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ReplyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    /**
     * 设置内容部分的点击监听（包括图片）
     * @param listener
     */
    public void setOnContentListener(OnClickListener listener){
        contentView.setOnContentListener(listener);
        // The same listener receives taps on the whole row as well as taps on the text and on
        // blank grid area.
        root.setOnClickListener(listener);
    }
    /**
     * 设置点赞按钮点击监听
     * @param listener
     */
    public void setOnPraiseClickListener(OnClickListener listener) {
        praiseText.setOnClickListener(listener);
    }

    private void initViews(Context context) {
        this.context=context;
        root=LayoutInflater.from(context).inflate(R.layout.custom_reply_view, this);
        
        iconView=(ImageView)root.findViewById(R.id.replyer_icon);
        
        nameText=(TextView)root.findViewById(R.id.replyer_name);
        
        contentView=(ReplyContentView)root.findViewById(R.id.replyContentView);
        
        timeText=(TextView)root.findViewById(R.id.reply_time);
        
        praiseText=(TextView)root.findViewById(R.id.reply_praise_count);
        iconView.setOnClickListener(this);
    }
    
    public void clear(){
        nameText.setText("");
        contentView.setData(null);
    }

    public void setData(final CommunityReply reply, final CommunityTopic topic) {
        this.topic = topic;
        this.reply = reply;
        user = this.reply.getReply_user();
        if (user != null) {// 用户图像、名字
            nameText.setText(user.getName());
            // Glide shows the default icon both while loading and on failure.
            Glide.with(context).load(user.getImg()).placeholder(R.drawable.login_icon).error(R.drawable.login_icon).into(iconView);
        } else{
            nameText.setText("");
            //icon是空时显示用户图标
            iconView.setImageResource(R.drawable.login_icon);
        }

        // 回复的内容
        contentView.setData(this.reply);

        // 时间
        if (this.reply.getFloor() > 0) {
            // A positive floor is formatted together with the time through the topic_reply_floor
            // string; a floor of 0 or less shows only the time.
            timeText.setText(getContext().getResources().
                    getString(R.string.topic_reply_floor,this.reply.getFloor(), TimeUtil.formatTime(this.reply.getCreate_time())));
        } else {
            timeText.setText(TimeUtil.formatTime(this.reply.getCreate_time()));
        }

        // 点赞数。
        praiseFlag = this.reply.getPraiseFlag();
        setPraiseFlag(praiseFlag, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.replyer_icon:
            // Opens the page of the author stored by setData, so a tap before setData passes a
            // null user.
            StringUtils.openUserPage(context, user);

            break;

        }
    }
    /**
     * 设置点赞的点击监听
     * @param listener
     */
    public void setOnPraiseClicked(OnClickListener listener) {
        // Writes the same click listener slot as setOnPraiseClickListener, so whichever is called
        // later wins.
        praiseText.setOnClickListener(listener);
    }
    /**
     * 设置点赞部分的显示
     * @param praiseFlag 默认显示图片 0-未点赞，1-点赞
     * @param needAnim  true-需要动画，false-不需要
     */
    public void setPraiseFlag(final int praiseFlag, final boolean needAnim) {
        // The count text is left blank at zero, so no 0 is shown.
        if (reply.getPraiseCount()>0) {
            praiseText.setText(String.valueOf(reply.getPraiseCount()));
        }else{
            praiseText.setText("");
        }
        // Only a praised state with needAnim plays the scale animation; unpraising never animates.
        if (praiseFlag > 0 && needAnim) {
            praiseText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.scale_alpha_ani));
        }
        // The selected state mirrors the flag, and the flag is written back to the reply so that a
        // rebind shows the same state.
        praiseText.setSelected(praiseFlag > 0);
        reply.setPraiseFlag(praiseFlag);
    }

    /**
     * 设置内容部分的长按监听
     * @param listener
     */
    public void setRelyContentLongClickListener(OnLongClickListener listener) {
        // The null check covers a layout that lacks the content view.
        if (contentView != null) {
            contentView.setOnContentLongClickListener(listener);
        }
    }
}
