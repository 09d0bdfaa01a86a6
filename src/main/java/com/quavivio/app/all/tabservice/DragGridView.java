/*
 * A GridView whose cells can be long-pressed and dragged to a new slot. Each ACTION_DOWN seen by
 * onInterceptTouchEvent installs a long-click listener. On a long press, that listener snapshots
 * the pressed cell into a bitmap, shows it scaled in a floating WindowManager view, hides the real
 * cell and puts the GridAdapter into editing mode. While that floating view exists, each
 * ACTION_MOVE drags it under the finger and, if no slide animation is running, slides the cells
 * between the dragged slot and the slot under the finger one cell toward the gap. When the target
 * cell's animation ends, the adapter moves the item. ACTION_UP or ACTION_CANCEL removes the
 * floating view and marks the drag finished in the adapter.
 */
package com.quavivio.app.all.tabservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.app.all.R;
import com.quavivio.app.util.DensityUtil;

import java.util.ArrayList;

public class DragGridView extends GridView {
    /**
     * Floating ImageView in the WindowManager; while it is non-null, onTouchEvent runs the drag
     * logic instead of plain GridView handling.
     */
    private View dragView = null;
    private ViewGroup dragParent = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams dragLayoutParams = null;
    /**
     * Adapter position of the dragged item; reorderTo resets it to originPosition, and it is set
     * to targetPosition after each completed move.
     */
    public int dragPosition;

    public int touchStartX;
    public int touchStartY;
    /**
     * 刚按下点击时候的x坐标
     */
    public int touchDownX;
    /**
     * 刚按下点击时候的y坐标
     */
    public int touchDownY;
    /**
     * Adapter position the dragged item currently occupies, used as the source index for
     * GridAdapter.moveItem.
     */
    private int originPosition;

    private int targetPosition;
    /**
     * Fixed column count behind every row and column calculation in the long-press handler and
     * reorderTo; the slide offsets only line up if the grid really has this many columns.
     */
    private int numColumns = 3;
    /**
     * True from the start of any slide animation until the animation tagged by lastAnimationTag
     * ends; while true, moves only reposition the floating image.
     */
    private boolean animating = false;
    /**
     * The floating image is drawn this many times the cell's size, e.g. a 200x150 snapshot gives a
     * 240x180 window.
     */
    private double dragScale = 1.2;
    /**
     * init converts dragSpacingX from dp to px; dragSpacingY is used as given, in pixels.
     */
    private int dragSpacingX = 15;
    private int dragSpacingY = 15;
    private int itemWidth;
    private int itemHeight;
    private int animTargetPosition;
    private int itemCount;
    private int lastRowCount;
    private int totalRows;
    private boolean firstClickPending = true;
    /**
     * size() - 1 of each list marks a position that cannot be dragged or dropped onto; with an
     * empty list that index is -1, which matches no real position.
     */
    ArrayList<GridViewItem> headItems = new ArrayList<GridViewItem>();
    ArrayList<GridViewItem> tailItems = new ArrayList<GridViewItem>();
    private Vibrator vibrator;

    public DragGridView(Context paramContext) {
        super(paramContext);
        init(paramContext);
    }

    public DragGridView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        init(paramContext);
    }

    public DragGridView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        init(paramContext);
    }

    /**
     * Shared by all three constructors. It fetches the vibrator used for the long-press buzz and
     * converts the horizontal spacing to pixels.
     */
    public void init(Context paramContext) {
        this.vibrator = (Vibrator) paramContext.getSystemService(Context.VIBRATOR_SERVICE);
        this.dragSpacingX = DensityUtil.dp2px(paramContext, dragSpacingX);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Records the press point and re-installs the long-click listener so it captures this down
        // event. The result of super is returned unchanged, so no events are taken from children
        // here.
        switch (event.getAction()) {
            // 点击GridView时
            case MotionEvent.ACTION_DOWN: {
                // 记录按下的坐标x,y值
                this.touchStartX = (int) event.getX();
                this.touchStartY = (int) event.getY();
                this.touchDownX = (int) event.getX();
                this.touchDownY = (int) event.getY();
                setOnItemClickListener(event);
                break;
            }
        }

        return super.onInterceptTouchEvent(event);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // With no floating image or no dragged position, the grid behaves as a normal GridView.
        if (dragView == null || dragPosition == -1) {
            return super.onTouchEvent(event);
        }
        super.onTouchEvent(event);

        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.touchStartX = (int) event.getX();
                this.touchDownX = (int) event.getX();
                this.touchStartY = (int) event.getY();
                this.touchDownY = (int) event.getY();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // The floating window is placed with screen coordinates (raw), while
                // pointToPosition needs coordinates local to this view.
                moveDragView(x, y, (int) event.getRawX(), (int) event.getRawY());

                // Reordering waits while cells are still sliding, because a new reorder would
                // start from positions the pending move has not yet written.
                if (!animating) {
                    reorderTo(x, y);
                }

                if (pointToPosition(x, y) != -1) {
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // Removing the image first sets dragView to null, so later events take the plain
                // path. beginDrag then records the drop slot and tells the adapter the drag
                // finished. Allowing interception again undoes the request made when the long
                // press began.
                removeDragImage();
                beginDrag(x, y);
                requestDisallowInterceptTouchEvent(false);
                break;
            }
        }
        return super.onTouchEvent(event);


    }

    /**
     * Subtracts the grab offset so the point grabbed inside the cell stays under the finger, e.g.
     * a grab at (30,20) with the finger at raw (500,800) puts the window at (470,780).
     */
    private void moveDragView(int x, int y, int rawX, int rawY) {
        if (dragView != null) {
            WindowManager.LayoutParams localLayoutParams = dragLayoutParams;
            localLayoutParams.alpha = 0.6F;
            localLayoutParams.x = (rawX - grabOffsetX);
            localLayoutParams.y = (rawY - grabOffsetY);
            windowManager.updateViewLayout(this.dragView, dragLayoutParams);
        }
    }

    /**
     * Runs when the finger lifts. It keeps the slot under the finger as targetPosition if there is
     * one, then marks the drag finished in the adapter and redraws it. The adapter must be a
     * GridAdapter, or the cast fails.
     */
    private void beginDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position != AdapterView.INVALID_POSITION) {
            this.targetPosition = position;
        }
        GridAdapter adapter = ((GridAdapter) getAdapter());
        adapter.setDragFinished(true);
        adapter.notifyDataSetChanged();
    }

    // 设置GridView的OnItemLongClickListener监听器
    public void setOnItemClickListener(final MotionEvent event) {

        // The listener reads coordinates from the down event it captured, so each new down
        // replaces it with one bound to that press.
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> paramAnonymousAdapterView, View paramAnonymousView, int paramAnonymousInt, long paramAnonymousLong) {
                // 取得按下的坐标
                int dragX = (int) event.getX();
                int dragY = (int) event.getY();
                originPosition = paramAnonymousInt;
                dragPosition = paramAnonymousInt;
                if (firstClickPending) {
                    firstClickPending = false;
                }
                // Returning false for a fixed position leaves the long press unhandled, so the
                // cell is not dragged.
                if (originPosition == headItems.size() - 1 || originPosition == tailItems.size() - 1) {
                    return false;
                } else {
                    ((GridAdapter) getAdapter()).setEditing(true);
                    ((GridAdapter) getAdapter()).notifyDataSetChanged();
                    ((GridAdapter) getAdapter()).listener.onTabChanged(1);
                    // getChildAt takes an index among visible children, so the adapter position is
                    // shifted by the first visible position.
                    ViewGroup localView = (ViewGroup) getChildAt(dragPosition - getFirstVisiblePosition());
                    TextView textView = (TextView) localView.findViewById(R.id.text_item);

                    textView.setSelected(true);
                    textView.setEnabled(false);
                    itemHeight = localView.getHeight();
                    itemWidth = localView.getWidth();
                    // Rows are the ceiling of items over columns, e.g. 7 items in 3 columns give 2
                    // full rows plus a partial one, so totalRows is 3 and lastRowCount is 1.
                    itemCount = getCount();
                    totalRows = itemCount / numColumns;
                    lastRowCount = itemCount % numColumns;

                    if (lastRowCount != 0) {
                        totalRows++;
                    } else {
                        totalRows = totalRows;
                    }
                    if (dragPosition != AdapterView.INVALID_POSITION) {
                        // 获取拖拽元素在当前项的位置（即在选项中的坐标）
                        DragGridView.this.grabOffsetX = (touchDownX - localView.getLeft());
                        DragGridView.this.grabOffsetY = (touchDownY - localView.getTop());

                        // Difference between the screen and view coordinates of the press, which
                        // is where this grid sits on screen.
                        offsetRawX = (int) (event.getRawX() - dragX);
                        offsetRawY = (int) (event.getRawY() - dragY);
                        dragParent = localView;
                        // Destroying the cache before enabling it forces a fresh snapshot.
                        // createBitmap copies it so the drag image does not depend on the cache.
                        localView.destroyDrawingCache();
                        localView.setDrawingCacheEnabled(true);
                        Bitmap localBitmap = Bitmap.createBitmap(localView.getDrawingCache());
                        vibrator.vibrate(50);
                        // The floating copy is shown before the real cell is hidden, so the item
                        // stays on screen. Disallowing interception keeps parent views from taking
                        // over the following moves.
                        showDragImage(localBitmap, (int) event.getRawX(), (int) event.getRawY());
                        endDragMode();
                        localView.setVisibility(View.INVISIBLE);
                        animating = false;
                        requestDisallowInterceptTouchEvent(true);
                        // Returning true consumes the long press, so no item click follows it.
                        return true;
                    }
                    return false;
                }

            }
        });

    }


    /**
     * 创建拖动的图像
     */
    public void showDragImage(Bitmap bitmap, int x, int y) {
        // Any earlier floating image is removed first, so at most one exists at a time.
        removeDragImage();
        this.dragLayoutParams = new WindowManager.LayoutParams();
        WindowManager.LayoutParams localLayoutParams = dragLayoutParams;
        // With LEFT|TOP gravity and FLAG_LAYOUT_IN_SCREEN, x and y are offsets from the screen's
        // top-left, the same space as getRawX/getRawY.
        localLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        localLayoutParams.x = (x - grabOffsetX);
        localLayoutParams.y = (y - grabOffsetY);
        localLayoutParams.width = (int) (dragScale * bitmap.getWidth());
        localLayoutParams.height = (int) (dragScale * bitmap.getHeight());
        // NOT_TOUCHABLE and NOT_FOCUSABLE let touches pass through the floating image to this
        // grid, which keeps receiving the move and up events.
        localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        localLayoutParams.format = PixelFormat.TRANSLUCENT;
        localLayoutParams.windowAnimations = 0;
        ImageView localImageView = new ImageView(getContext());
        localImageView.setImageBitmap(bitmap);
        this.windowManager = (WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE);
        windowManager.addView(localImageView, localLayoutParams);
        dragView = localImageView;
    }

    /**
     * 移除拖动的图像
     */
    private void removeDragImage() {
        // windowManager is set only by showDragImage, so it is non-null whenever dragView is.
        if (this.dragView != null) {
            windowManager.removeView(dragView);
            dragView = null;
        }
    }

    /**
     * 重写onMeasure方法使GridView显示所有条目
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its size in the low 30 bits (the top two hold the mode), so MAX_VALUE
        // >> 2 is the largest size AT_MOST can carry. The grid is measured tall enough to show
        // every row without scrolling itself.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    private int grabOffsetX;
    private int grabOffsetY;
    int offsetRawX;
    int offsetRawY;
    /**
     * String form of the target cell's animation. Several cells animate at once, and only the end
     * of this one applies the adapter move.
     */
    private String lastAnimationTag;

    /**
     * Tells the adapter a drag is in progress; beginDrag sets the flag back to true on release.
     */
    private void endDragMode() {
        ((GridAdapter) getAdapter()).setDragFinished(false);
    }

    /**
     * Deltas are fractions of the view's own size (RELATIVE_TO_SELF), animated from 0 over 300 ms.
     * FillAfter keeps each cell drawn at its shifted place until the adapter redraws.
     */
    public Animation createMoveAnimation(float deltaX, float deltaY) {
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, deltaX, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, deltaY);
        translateAnimation.setFillAfter(true);
        translateAnimation.setDuration(300L);
        return translateAnimation;
    }

    /**
     * Acts only when the finger is over a real slot that is not excluded and not the one already
     * held. It then animates every cell between the item and that slot one pitch toward the item's
     * old place.
     */
    public void reorderTo(int x, int y) {
        int tempPositon = pointToPosition(x, y);
        if (headItems.size() - 1 != tempPositon && tailItems.size() - 1 != tempPositon && tempPositon != -1 && tempPositon != dragPosition) {
            targetPosition = tempPositon;
            // The step count is always measured from where the item sits in the adapter, not from
            // an earlier target that never completed.
            if (dragPosition != originPosition) {
                dragPosition = originPosition;
            }
            int direction;
            if (dragPosition == originPosition || dragPosition != targetPosition) {
                // Example: dragging from 1 to 5 gives direction 4, so cells 2 through 5 slide.
                direction = targetPosition - dragPosition;
            } else {
                direction = 0;
            }
            if (direction != 0) {
                int step = Math.abs(direction);
                if (tempPositon != dragPosition) {
                    ViewGroup oldChild = (ViewGroup) getChildAt(dragPosition);
                    oldChild.setVisibility(View.INVISIBLE);
                    // One cell pitch as a fraction of the cell width, e.g. width 100 px with 15 px
                    // spacing gives 1.15; the y value is built the same way from the height.
                    float x_vlaue = (float) dragSpacingX / (float) itemWidth + 1.0F;
                    float y_value = (float) dragSpacingY / (float) itemHeight + 1.0F;
                    Log.d("x_vlaue", "x_vlaue = " + x_vlaue);
                    float startX;
                    float startY;

                    for (int i = 0; i < step; i++) {
                        if (direction > 0) {
                            // Forward trace with 3 columns, dragging 1 to 5: cell 2 is in row 0
                            // and moves -1 pitch; cell 3 starts row 1 and moves +2 pitches and up
                            // one row; cells 4 and 5 each move -1 pitch.
                            animTargetPosition = i + dragPosition + 1;
                            // An item in the same row shifts one cell sideways. Otherwise it wraps
                            // to the end of the previous row, numColumns - 1 cells across and one row up.
                            if (dragPosition / numColumns == animTargetPosition
                                    / numColumns) {
                                startX = -x_vlaue;
                                startY = 0.0F;
                            } else if (animTargetPosition % numColumns == 0) {
                                startX = (numColumns - 1) * x_vlaue;
                                startY = -y_value;
                            } else {
                                startX = -x_vlaue;
                                startY = 0.0F;
                            }
                        } else {
                            // Backward mirror: a cell in the last column of its row wraps to the
                            // start of the next row. Dragging 5 to 1 moves cells 4 and 3 by +1
                            // pitch, cell 2 by -2 pitches and down one row, and cell 1 by +1
                            // pitch.
                            animTargetPosition = dragPosition - i - 1;
                            if (dragPosition / numColumns == animTargetPosition
                                    / numColumns) {
                                startX = x_vlaue;
                                startY = 0.0F;
                            } else if ((animTargetPosition + 1) % numColumns == 0) {
                                startX = -(numColumns - 1) * x_vlaue;
                                startY = y_value;
                            } else {
                                startX = x_vlaue;
                                startY = 0.0F;
                            }
                        }
                        ViewGroup v = (ViewGroup) getChildAt(animTargetPosition);

                        Animation localTranslateAnimation = createMoveAnimation(startX, startY);
                        v.startAnimation(localTranslateAnimation);

                        // Only the animation of the cell being replaced is tagged, so the data
                        // move runs once per reorder.
                        if (animTargetPosition == targetPosition) {
                            String animTag = localTranslateAnimation.toString();
                            lastAnimationTag = animTag;
                        }

                        localTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation paramAnonymousAnimation) {
                                // Moves the item in the adapter from its old slot to the target.
                                // Both positions then become the target, so the next reorder
                                // measures from the item's new slot.
                                if (paramAnonymousAnimation.toString().equalsIgnoreCase(lastAnimationTag)) {
                                    GridAdapter adapter = (GridAdapter) getAdapter();
                                    int fromId = originPosition;
                                    adapter.moveItem(fromId, targetPosition);
                                    originPosition = targetPosition;
                                    dragPosition = targetPosition;
                                    animating = false;
                                }

                            }

                            public void onAnimationRepeat(
                                    Animation paramAnonymousAnimation) {
                            }

                            public void onAnimationStart(
                                    Animation paramAnonymousAnimation) {
                                // Every slide sets the flag, but only the tagged animation's end
                                // clears it.
                                animating = true;
                            }
                        });

                    }
                }
            }
        }
    }

}
