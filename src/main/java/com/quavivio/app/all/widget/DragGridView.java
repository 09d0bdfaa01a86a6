/*
 * Extends GridView so its items can be reordered by long-press and drag. On a press,
 * dispatchTouchEvent records the pressed cell, the press offsets and a bitmap copy of the cell,
 * then schedules mLongClickRunnable. If the finger stays inside the cell for dragResponseMs, that
 * runnable hides the cell and adds a translucent ImageView of the bitmap to the window.
 * onTouchEvent then moves that image through updateDragView, which asks the DragGridAdapter to
 * swap data when the finger reaches another cell, animates the cells in between on the next
 * pre-draw, and edge-scrolls through mScrollRunnable. finishDrag shows the cell again and removes
 * the image; the last adapter item is never dragged or swapped.
 */
package com.quavivio.app.all.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.quavivio.app.all.adapter.DragGridAdapter;

import java.util.LinkedList;
import java.util.List;

public class DragGridView extends GridView {

    /**
     * Pixels per edge-scroll step; each step calls smoothScrollBy over 10 ms and re-posts itself
     * every 25 ms while the finger stays in a border zone.
     */
    private static final int SCROLL_SPEED = 20;
    private DragGridAdapter dragAdapter;

    /**
     * Set when the long-press runnable fires and cleared on up or cancel; onTouchEvent only takes
     * over events while this is true and the drag image exists.
     */
    private boolean isDragging = false;

    private long dragResponseMs = 1000;//控制拖拽用的时间参数
    private int pointOffsetX;//长按坐标到拖动单元左侧的偏移（长按点在子item中的坐标，不变）
    private int pointOffsetY;//长按坐标到拖动单元上面的偏移（长按点在子item中的坐标，不变）
    private int rawOffsetX;//按下时屏幕坐标与控件内坐标之差
    private int rawOffsetY;//按下时屏幕坐标与控件内坐标之差
    private WindowManager.LayoutParams windowParams;
    private WindowManager windowManager;
    private int statusBarHeight;
    private Bitmap dragBitmap;
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    private int dragPosition;
    /**
     * The border zones are the top fifth and bottom fifth of the grid's height, recomputed on each
     * press.
     */
    private int upScrollBorder;
    private int downScrollBorder;
    private ImageView dragImageView;

    private int numColumns;
    private boolean numColumnsSet;

    private View dragView = null;
    private int columnWidth;
    private int horizontalSpacing;
    /**
     * Cleared in callback a of the shift animation listener and restored in callback b; swapItems
     * ignores new cells while it is false.
     */
    private boolean canSwap = true;

    private Vibrator vibrator;
    private Handler handler = new Handler();

    /**
     * 长按后的处理
     */
    private Runnable mLongClickRunnable = new Runnable() {
        @Override
        public void run() {
            isDragging = true;
            vibrator.vibrate(50);
            dragView.setVisibility(View.INVISIBLE);
            // The bitmap and the press coordinates come from ACTION_DOWN, so the image first
            // appears exactly over the hidden cell.
            createDragView(dragBitmap, downX, downY);
        }
    };
    private Runnable mScrollRunnable = new Runnable() {

        @Override
        public void run() {
            if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 2) {
                handler.removeCallbacks(mScrollRunnable);
            }
            int speed = 0;
            // moveY is the field that onTouchEvent updates; with a 1000 px tall grid, a y above
            // 800 scrolls by +20 per step, a y below 200 scrolls by -20, and anything in between
            // stops the loop.
            if (moveY > downScrollBorder) {
                speed = SCROLL_SPEED;
                handler.postDelayed(mScrollRunnable, 25);
            } else if (moveY < upScrollBorder) {
                speed = -SCROLL_SPEED;
                handler.postDelayed(mScrollRunnable, 25);
            } else {
                speed = 0;
                handler.removeCallbacks(mScrollRunnable);
            }

            smoothScrollBy(speed, 10);
        }
    };

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);

        // When GridView's own constructor calls setNumColumns, numColumns and numColumnsSet keep
        // that value because they have no field initializers; only otherwise does the count fall
        // back to AUTO_FIT.
        if (!numColumnsSet) {
            numColumns = AUTO_FIT;
        }
    }

    /**
     * 设置适配器，这里的适配器一定要是DragGridAdapter的实现类
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Dragging relies on swapData and setHiddenPosition, so any adapter that is not a
        // DragGridAdapter is rejected.
        if (!(adapter instanceof DragGridAdapter)) {
            throw new IllegalStateException("the adapter must be implements DragGridAdapter");
        }
        dragAdapter = (DragGridAdapter) adapter;
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        numColumnsSet = true;
        this.numColumns = numColumns;
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.columnWidth = columnWidth;
    }

    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.horizontalSpacing = horizontalSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height of Integer.MAX_VALUE >> 2, the largest size a MeasureSpec can hold,
        // lets the grid measure tall enough for every row instead of clipping to the given height.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置响应拖拽的毫秒数，默认是1000毫秒
     */
    public void setDragResponseMS(long dragResponseMs) {
        this.dragResponseMs = dragResponseMs;
    }

    /**
     * 触摸事件拦截
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();

                int dpos = pointToPosition(downX, downY);
                // A press on the last item goes straight to GridView with no long press scheduled,
                // so that cell can never start a drag.
                if (dpos == getCount() - 1) {
                    return super.dispatchTouchEvent(ev);
                }
                dragPosition = dpos;
                // A press on a gap between or outside the cells gives INVALID_POSITION and is
                // passed through the same way.
                if (dragPosition == AdapterView.INVALID_POSITION) {
                    return super.dispatchTouchEvent(ev);
                }
                // If an up, a cancel or a move outside the cell arrives within dragResponseMs,
                // this runnable is removed and no drag starts.
                handler.postDelayed(mLongClickRunnable, dragResponseMs);
                //根据触摸的坐标获取触摸的Item
                dragView = getChildAt(dragPosition - getFirstVisiblePosition());

                // These are the offsets of the press inside the cell; a press at (250, 420) on a
                // cell whose top-left corner is (200, 400) gives pointOffsetX 50 and pointOffsetY
                // 20.
                pointOffsetY = (downY - dragView.getTop());
                pointOffsetX = (downX - dragView.getLeft());

                // Raw minus view coordinates gives the grid's on-screen origin, which is used to
                // turn view coordinates into window coordinates for the drag image.
                rawOffsetY = (int) (ev.getRawY() - downY);
                rawOffsetX = (int) (ev.getRawX() - downX);

                upScrollBorder = getHeight() / 5;
                downScrollBorder = getHeight() * 4 / 5;
                //开启cache
                dragView.setDrawingCacheEnabled(true);
                //得到Item的镜像，并复制了一份，变成Bitmap格式的了
                dragBitmap = Bitmap.createBitmap(dragView.getDrawingCache());
                //释放cache
                dragView.destroyDrawingCache();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves in a gesture that began on the last item are consumed here and never reach
                // GridView.
                if (pointToPosition(downX, downY) == getCount() - 1) {
                    return true;
                }
                // These locals shadow the moveX and moveY fields, which only onTouchEvent writes.
                int moveX = (int) ev.getX();
                int moveY = (int) ev.getY();
                //如果手指在一定范围内移动，那么我们就认为没有发生拖动，还是会触发长按事件。
                //否则我们认为是拖动了Item不会触发长按事件
                if (!isInView(dragView, moveX, moveY)) {
                    handler.removeCallbacks(mLongClickRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onTouchEvent finishes a drag only on ACTION_UP, so a cancelled drag is finished
                // here instead.
                handler.removeCallbacks(mLongClickRunnable);
                handler.removeCallbacks(mScrollRunnable);
                if (ev.getAction() == MotionEvent.ACTION_CANCEL && isDragging) {
                    finishDrag();
                    isDragging = false;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断是否在许可的范围内移动，效果是你按住一个Item进行拖动，手指只要不离开Item所在的范围，你还是可以继续拖动的
     */
    private boolean isInView(View view, int x, int y) {
        if (view != null) {
            int viewX = view.getLeft();
            int viewY = view.getTop();

            // Edges count as inside, and x and y must be grid coordinates because getLeft and
            // getTop are relative to this grid.
            if (x >= viewX && x <= viewX + view.getWidth() && y >= viewY && y <= viewY + view.getHeight()) {//按下的点在view的范围内
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a drag every event is consumed here, so GridView itself neither scrolls nor
        // clicks.
        if (isDragging && dragImageView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    //移动镜像，并检查是否需要交换item
                    updateDragView(moveX, moveY);
                    break;
                case MotionEvent.ACTION_UP:
                    finishDrag();
                    isDragging = false;
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 创建拖动镜像并添加到窗口
     */
    private void createDragView(Bitmap bitmap, int downX, int downY) {
        windowParams = new WindowManager.LayoutParams();
        windowParams.format = PixelFormat.TRANSLUCENT;//图片之外其他地方透明
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;

        // At the press this works out to the cell's screen position: downX - (downX - left) +
        // (rawX - downX) = left + rawX - downX, so left 200 with the grid 30 px from the screen
        // edge gives 230; y also subtracts the status bar height.
        windowParams.x = downX - pointOffsetX + rawOffsetX;
        windowParams.y = downY - pointOffsetY + rawOffsetY - statusBarHeight;

        windowParams.alpha = 0.55f;//透明度
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The image can neither take focus nor receive touches, so moves keep arriving at this
        // grid.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(bitmap);
        windowManager.addView(dragImageView, windowParams);
    }

    /**
     * 从窗口移除拖动镜像
     */
    private void removeDragView() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            dragImageView = null;
        }
    }

    private void updateDragView(int x, int y) {
        windowParams.x = x - pointOffsetX + rawOffsetX;
        windowParams.y = y - pointOffsetY + rawOffsetY - statusBarHeight;
        windowManager.updateViewLayout(dragImageView, windowParams); //更新dragImageView的位置

        swapItems(x, y);

        handler.post(mScrollRunnable);
    }

    /**
     * 交换的item的两个数据，两个Item的View也要进行交换
     */
    private void swapItems(int moveX, int moveY) {
        final int tempPosition = pointToPosition(moveX, moveY);//我们手指到达了新位置。
        // A target that is the same cell, a gap, or the last item, or any move made while canSwap
        // is false, causes no swap.
        if (tempPosition != dragPosition && tempPosition != getCount() - 1 && tempPosition != AdapterView.INVALID_POSITION && canSwap) {
            // Data is swapped and the target is hidden at once, but the shift animation and the
            // dragPosition update wait for the next pre-draw pass; the listener removes itself so
            // that it runs only once.
            dragAdapter.swapData(dragPosition, tempPosition);
            dragAdapter.setHiddenPosition(tempPosition);
            final ViewTreeObserver observer = getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    animateItemsShift(dragPosition, tempPosition);
                    // Until this runs, a further move is still compared against the old
                    // dragPosition.
                    dragPosition = tempPosition;
                    return true;
                }
            });
        }
    }

    private com.nineoldandroids.a.d createTranslateAnimator(View view, float fromX, float toX, float fromY, float toY) {
        com.nineoldandroids.a.l translateX = com.nineoldandroids.a.l.a(view, "translationX", new float[]{fromX, toX});
        com.nineoldandroids.a.l translateY = com.nineoldandroids.a.l.a(view, "translationY", new float[]{fromY, toY});

        com.nineoldandroids.a.d animatorSet = new com.nineoldandroids.a.d();
        animatorSet.a(translateX, translateY);
        return animatorSet;
    }

    private void animateItemsShift(int fromPos, int toPos) {
        boolean isLeft = (toPos > fromPos);

        List<com.nineoldandroids.a.a_2> items = new LinkedList<com.nineoldandroids.a.a_2>();

        // Moving forward, each cell i from fromPos to toPos - 1 starts at cell i + 1's spot and
        // slides to offset 0; with 4 columns, fromPos 2 and toPos 5, cells 2 and 4 start one width
        // to the right, and cell 3 (last in its row) starts three widths left and one height down.
        if (isLeft) {
            for (int i = fromPos; i < toPos; i++) {
                View nextView = getChildAt(i - getFirstVisiblePosition());
                System.out.println(i);
                if ((i + 1) % numColumns == 0) {
                    items.add(createTranslateAnimator(nextView,
                            -nextView.getWidth() * (numColumns - 1), 0,
                            nextView.getHeight(), 0));
                } else {
                    items.add(createTranslateAnimator(nextView,
                            nextView.getWidth(), 0, 0, 0));
                }
            }
        } else {
            // Moving back mirrors this: each cell from fromPos down to toPos + 1 starts at cell i
            // - 1's spot, and a first-column cell starts numColumns - 1 widths to the right and
            // one height up.
            for (int i = fromPos; i > toPos; i--) {
                View lastView = getChildAt(i - getFirstVisiblePosition());
                if ((i + numColumns) % numColumns == 0) {
                    items.add(createTranslateAnimator(lastView,
                            lastView.getWidth() * (numColumns - 1), 0,
                            -lastView.getHeight(), 0));
                } else {
                    items.add(createTranslateAnimator(lastView,
                            -lastView.getWidth(), 0, 0, 0));
                }
            }
        }

        com.nineoldandroids.a.d animSet = new com.nineoldandroids.a.d();
        animSet.a(items);
        animSet.c(300);
        animSet.a(new AccelerateDecelerateInterpolator());
        animSet.a(new com.nineoldandroids.a.c() {
            @Override
            public void a(com.nineoldandroids.a.a_2 animation) {
                canSwap = false;
            }

            @Override
            public void b(com.nineoldandroids.a.a_2 animation) {
                canSwap = true;
            }
        });
        animSet.a();
    }

    /**
     * 拖拽结束后的处理
     */
    private void finishDrag() {
        // dragPosition is where the dragged data now sits, so that cell is shown again; if it has
        // scrolled out of view, getChildAt returns null and only the hidden marker is cleared.
        View view = getChildAt(dragPosition - getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        dragAdapter.setHiddenPosition(-1);
        removeDragView();//移除镜像
    }

    /**
     * Takes the status bar height from the top of the window's visible frame, which needs an
     * Activity context or the cast throws. If that top is 0, it reads the system status_bar_height
     * dimension by reflection, and it returns 0 if that lookup throws.
     */
    private static int getStatusBarHeight(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int height = frame.top;
        if (height == 0) {
            try {
                Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimenObject = dimenClass.newInstance();
                int resId = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimenObject).toString());
                height = context.getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return height;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
