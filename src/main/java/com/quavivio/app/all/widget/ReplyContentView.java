/*
 * Renders one reply's body: a text line, followed by either a red-packet card or a grid of
 * pictures in one to three columns. setData picks the branch. The grid's column count and width
 * come from lazily cached sizes (gap, total gap, cell size, overall width), and setGridViewWidth
 * or setImageSize can preset these. PictureAdapter builds one thumbnail per picture: it loads a
 * local file when one exists and otherwise a network URL, which may be rewritten to a thumbnail
 * URL. Picture taps open a viewer, throttled to one per 500 ms.
 */
package com.quavivio.app.all.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityMark;
import com.quavivio.app.newbusiness.model.response.CommunityReply;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.newbusiness.model.response.Picture;
import com.quavivio.app.redpacket.util.RedPacketInfo;
import com.quavivio.app.redpacket.widget.RedPacketTopicView;
import com.quavivio.app.util.DisplayUtil;
import com.quavivio.app.util.EmojiUtil;
import com.quavivio.app.util.ListViewStyles;
import com.quavivio.app.util.SectionUtil;
import com.quavivio.app.util.StringUtils;
import com.muzhi.camerasdk.view.ThumbnailImageView;

import java.io.File;
import java.util.ArrayList;

public class ReplyContentView extends LinearLayout {
    public TextView contentText;

    private LinearLayout rootView;
    /** 图片网格控件 */
    private CommunityGridView imageGrid;
    private CommunityReply reply;
    private Context context;
    private RedPacketTopicView redPacketView;

    /**
     * Pixel gap between grid cells; 0 means it has not been computed yet, and the same holds for
     * the cached sizes below.
     */
    private int space;

    private int totalSpace;// 图片间总间距

    private int imageSize;// 单张图片的大小
    /**图片总宽度*/
    private int imagesWidth;

    /**
     * Two density-independent pixels rounded to pixels: at density 3.0, (int)(6 + 0.5) = 6.
     */
    private int getSpace() {
        if (this.space == 0) {
            this.space = (int)(DisplayUtil.getDensity() * 2 + 0.5f);
        }
        return this.space;
    }

    /**
     * Two gaps separate three columns, so the total is twice the single gap, which is 12 px at
     * density 3.0.
     */
    private int getTotalSpace() {
        if (this.totalSpace == 0) {
            this.totalSpace = getSpace() * 2;
        }
        return this.totalSpace;
    }

    public void setImageSize(final int imageSize) {
        this.imageSize = imageSize;
    }
    /**
     * Three equal columns share what is left after the gaps: a 1000 px width at density 3.0 gives
     * (1000 - 12) / 3 = 329, truncated. A nonzero value preset by setImageSize or setGridViewWidth
     * is kept.
     */
    private int getImageSize() {
        if (this.imageSize == 0) {
            this.imageSize =(getImagesWidth() - getTotalSpace()) / 3;
        }
        return this.imageSize;
    }
    
    /**
     * Defaults to the screen width less the content margin and applies the gap to the grid's
     * spacing at that moment. This needs the grid already inflated, which initViews does in every
     * constructor.
     */
    private int getImagesWidth() {
        if (imagesWidth == 0) {
            imagesWidth = AllOnlineApp.screenWidth-SectionUtil.getContentMargin();
            imageGrid.setHorizontalSpacing(getSpace());
            imageGrid.setVerticalSpacing(getSpace());
        }
        return this.imagesWidth;
    }
    
    /**
     * Overrides both cached sizes from a known grid width minus this view's horizontal padding.
     * For 1020 px with 20 px of padding, 1000 px remains and the cell size rounds (988 / 3 + 0.5)
     * down to 329. Non-positive widths are ignored. Call this before setData, because setData
     * reads the cached sizes.
     */
    public void setGridViewWidth(int gridViewWidth) {
        if (gridViewWidth>0) {
            this.imagesWidth = gridViewWidth - getHorizontalPadding();
            this.imageSize =(int) ((imagesWidth - getTotalSpace()) / 3f+0.5f);
        }
    }
    
    private int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }
    
    public ReplyContentView(Context context) {
        super(context);
        initViews(context);
    }

    public ReplyContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @SuppressLint("NewApi")
    public ReplyContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Inflating with this view as parent attaches the layout to it, so rootView is this view
        // itself.
        rootView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.view_reply_content, this);
        contentText = (TextView)rootView.findViewById(R.id.content);
        redPacketView = (RedPacketTopicView)rootView.findViewById(R.id.reply_redpacket);
        imageGrid = (CommunityGridView)rootView.findViewById(R.id.totpic_images);
    }

    /**
     * 设置内容部分的点击监听器
     * @param listener
     */
    public void setOnContentListener(OnClickListener listener) {
        contentText.setOnClickListener(listener);
        // Taps on empty grid area go to the same listener as taps on the text.
        imageGrid.setOnClickBlankPositionListener(listener);
    }
    /**
     * 设置内容部分的长按监听器
     * @param listener
     */
    public void setOnContentLongClickListener(OnLongClickListener listener) {
        contentText.setOnLongClickListener(listener);
    }

    public void setData(final CommunityReply reply) {
        this.reply = reply;
        CommunityUser toUser = reply.getTo_user();
        CharSequence content = null;
        // A reply to someone is shown as the reply word, a space, the name, a colon and then the
        // content. The span from the first space to the first colon is colored; with reply word
        // "AB" and name "Tom", the prefix "AB Tom:" gives start 2 and end 6, which covers the
        // name.
        if (null != toUser) {// 回复内容
            String replyTxt = context.getString(R.string.reply);
            String prefix = replyTxt + " " + toUser.getName() + ":";
            int fromTextStart = prefix.indexOf(" ");
            int fromeTextEnd = prefix.indexOf(":");
            content = ListViewStyles.colorText(prefix + reply.getContent(), StringUtils.getColor(R.color.color_text_l),
                    fromTextStart, fromeTextEnd);
        } else {
            content = reply.getContent();
        }
        if (!TextUtils.isEmpty(content)) {
            contentText.setVisibility(View.VISIBLE);
            // 设置对回复的回复的内容，解析出其中的表情
            ((MTextView)contentText).setMText(
                    EmojiUtil.parseEmoji(context, contentText, content), Integer.MAX_VALUE);
        } else{
            contentText.setText("");
            contentText.setVisibility(View.GONE);
        }

        CommunityMark mark = reply.getMark();
        final RedPacketInfo redPacketInfo = reply.getRedPacketInfo();
        // A red-packet mark of 1 shows the card and hides the grid, so pictures on such a reply
        // are not shown.
        if (mark != null && mark.getRedpacket() == 1) {
            redPacketView.setVisibility(View.VISIBLE);
            redPacketView.setData(redPacketInfo);
            imageGrid.setVisibility(View.GONE);
        } else {
            redPacketView.setVisibility(View.GONE);
            final ArrayList<Picture> pictures = this.reply.getPictures();
            if (pictures != null && pictures.size() != 0) {
                imageGrid.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams mParams = imageGrid.getLayoutParams();
                // Column count follows the picture count: 1 uses one content-sized column, 2 or 4
                // use two columns (a 2x2 square for four), and 3, or 5 and more, use three
                // columns.
                if (pictures.size() == 1) { // 只有一张图片时的处理
                    imageGrid.setNumColumns(1);
                    mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (pictures.size() == 2 || pictures.size()==4) {
                    imageGrid.setNumColumns(2);
                    mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // Two cells plus one gap: with 329 px cells and a 6 px gap, the width is 664
                    // px.
                    int twoImageWidth=(int)(getImageSize()*2+getSpace()*1.0);
                    mParams.width =twoImageWidth;
                } else if (pictures.size() > 0) { // 三张以上的处理
                    imageGrid.setNumColumns(3);
                    mParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // Three cells plus two gaps: 329*3 + 12 = 999 px.
                    int threeImageWidth=(int)(getImageSize()*3+getSpace()*2.0);
                    mParams.width =threeImageWidth;
                }
                imageGrid.setLayoutParams(mParams);
                // A fresh adapter is made on each setData, so a reused view shows only the new
                // reply's pictures.
                PictureAdapter adapter = new PictureAdapter(pictures);
                imageGrid.setAdapter(adapter);
                imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        long current = System.currentTimeMillis();
                        // lastClickTime is shared by every picture in this view, so two taps
                        // within 500 ms open the viewer only once.
                        if (current - lastClickTime > 500) {
                            lastClickTime = current;
                            StringUtils.showPictures(context, pictures, position);
                        }
                    }
                });
            } else {
                imageGrid.setVisibility(View.GONE);
            }
        }
    }

    long lastClickTime = 0l;

    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	
    /**
     * Adapter for the picture grid. Each cell is a ThumbnailImageView, sized either as a square
     * grid cell or, for a lone picture, from that picture's proportions.
     */
    public class PictureAdapter extends BaseAdapter {
        private ArrayList<Picture> pictures;

        public PictureAdapter(ArrayList<Picture> pictures) {
            this.pictures = pictures;
        }

        @Override
        public int getCount() {
            if (pictures != null) {
                return pictures.size();
            } else {
                return -1;
            }
        }

        @Override
        public Object getItem(int position) {
            return getPicture(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailHolder holder;
            if (pictures != null && pictures.size() > position) {
                final Picture picture = pictures.get(position);
                if (convertView == null) {
                    holder = new ThumbnailHolder();
                    holder.thumbnail = new ThumbnailImageView(context);
                    holder.thumbnail.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                    convertView = holder.thumbnail;
                    // The holder is stored under a resource id used as the tag key, which leaves
                    // the plain tag free.
                    convertView.setTag(R.layout.view_reply_content, holder);
                } else {
                    holder = (ThumbnailHolder)convertView.getTag(R.layout.view_reply_content);
                }

                int with = 0, height = 0;
                //多张图片时，根据计算的大小设置
                if (pictures.size()>1) {
                    with=height=getImageSize();
                    holder.thumbnail.setLayoutParams(new AbsListView.LayoutParams(getImageSize(), getImageSize()));
                }else{
                    // A lone picture is fitted to the screen width less the topic padding on both
                    // sides, and ListViewStyles returns its width and height.
                    int defaultWidth=AllOnlineApp.screenWidth-getContext().getResources().getDimensionPixelSize(R.dimen.topic_horizon_padding)*2; // 图片的宽度
                    int []size=ListViewStyles.getSingleImageSize(context, pictures.get(0),defaultWidth);
                    with=size[0];
                    height=size[1];
                    holder.thumbnail.setLayoutParams(new AbsListView.LayoutParams(size[0], size[1]));
                }
                
                // The picture string may be a local file path or a URL; an existing local file is
                // loaded first.
                String imgUrl = picture.getPicture();
                holder.thumbnail.setImageType(imgUrl);
                if (!TextUtils.isEmpty(imgUrl)) {
                    File file = new File(imgUrl);
                    if (file.exists() && file.isFile()) {//优先加载本地图片
                        // Zero sizes fall back to a third of the screen's width and height as the
                        // decode size.
                        if (with == 0 || height == 0) {
                            with = AllOnlineApp.screenWidth / 3;
                            height = AllOnlineApp.screenHeight / 3;
                        }
                        Glide.with(context)
                                .load(file)
                                .override(with, height)
                                .centerCrop()
                                .placeholder(R.drawable.image_default)
                                .error(R.drawable.image_default_error)
                                .into(holder.thumbnail.getImageView());
                    } else {
                        // A non-http string names a local upload. If a server URL was recorded for
                        // it, that URL is used and written back into the picture.
                        if (!imgUrl.startsWith("http")) {
                            String mapUrl = AllOnlineApp.topicLocNetUrlMap.get(imgUrl);
                            if (mapUrl != null) {
                                imgUrl = mapUrl;
                                //若有映射则设置picture内容为服务器返回的url地址
                                picture.setPicture(imgUrl);
                                //删除映射关系
                                AllOnlineApp.topicLocNetUrlMap.remove(imgUrl);
                            }
                        }
                        int []size=null;
                        if (with == 0 || height == 0) {
                            with = AllOnlineApp.screenWidth / 3;
                            height = AllOnlineApp.screenHeight / 3;
                        }
                        
                        // 请求缩略图的尺寸
                        int thumbWidth, thumbHeight;
                        // Several pictures request square thumbnails a third of the screen wide,
                        // while a single picture requests a size derived from three quarters of
                        // the screen width.
                        if (pictures.size()>1) {
                            thumbWidth =thumbHeight=AllOnlineApp.screenWidth / 3;
                        }else{
                            size=ListViewStyles.getThumbnailSize(picture,AllOnlineApp.screenWidth*3/4);
                            thumbWidth=size[0];
                            thumbHeight=size[1];
                        }
                        // A thumbnail URL is requested only when the picture is larger than the
                        // target in some dimension; otherwise the original is loaded at its own
                        // size. For example, a 2000x1500 picture with a 360 px square target uses
                        // the thumbnail URL.
                        if (thumbWidth < picture.getWidth() || thumbHeight < picture.getHeight()) {
                            imgUrl = StringUtils.getThumbnailUrl(imgUrl, thumbWidth, thumbHeight);
                        } else {
                            with = picture.getWidth();
                            height = picture.getHeight();
                        }
                        // Pictures with no recorded size fall back to a third of the screen again,
                        // which guards the override against zero or negative sizes.
                        if (with <= 0 || height <= 0) {
                            with = AllOnlineApp.screenWidth / 3;
                            height = AllOnlineApp.screenHeight / 3;
                        }
                        Glide.with(context)
                                .load(imgUrl)
                                .override(with, height)
                                .centerCrop()
                                .placeholder(R.drawable.image_default)
                                .error(R.drawable.image_default_error)
                                .into(holder.thumbnail.getImageView());
                        //保存thumbnail到picture中
                        picture.setThumbnailUrl(imgUrl);
                    }
                }
            }
            return convertView;
        }

        class ThumbnailHolder {
            private ThumbnailImageView thumbnail;
        }

        /**
         * Returns null for a position past the end of the list, or when no list is set.
         */
        public Picture getPicture(int pos) {
            if (pictures != null && pictures.size() > pos) {
                return pictures.get(pos);
            } else {
                return null;
            }
        }
    }
}
