/*
 * A horizontal pager: every child is exactly one view wide, children sit side by side, and the
 * view scrolls by whole widths. Without an adapter, all children are the pages. With an adapter,
 * only a window of up to three pages (previous, current, next) exists as children. mBaseScreen is
 * the page number of child 0, so child index = screen − mBaseScreen. Touch handling picks out
 * horizontal drags and vertical swipes; a released drag snaps through scrollToScreen, which
 * animates with a Scroller. computeScroll then commits the target through
 * setCurrentScreenInternal, which recycles child views via the adapter, and only after that calls
 * ViewChangeListener.onFinishedScroll.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;

public class ContentLayout extends ViewGroup {

    /**
     * While true, both touch handlers pass events straight to the ViewGroup defaults, so there is
     * no paging and no swipe detection.
     */
    public boolean is_zooming = false;

    /**
     * mTouchState values: 0 is idle, 1 is a horizontal drag, and this one is a vertical swipe.
     */
    private static final int TOUCH_STATE_VERTICAL_SWIPE = 2;

    private boolean mFirstLayout = true;

    private int mCurrentScreen;
    /**
     * Target screen of the running animation, or -1 when none is pending; computeScroll consumes
     * it.
     */
    private int mNextScreen = -1;
    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;

    private int mTouchState = 0;

    private float mLastMotionX;
    private float mLastMotionY;

    private ViewChangeListener mListener=null;

    private OnLongClickListener mLongClickListener;
    private boolean mAllowLongPress;

    private Adapter mAdapter=null;
    /**
     * Page number of child 0; it stays 0 when there is no adapter.
     */
    private int mBaseScreen;

    public ContentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(getContext());
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener is set on the children present now; setCurrentScreenInternal sets it again
        // on pages it adds later.
        mLongClickListener = l;
        updateOnLongClickListener();
    }

    private void updateOnLongClickListener() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setOnLongClickListener(mLongClickListener);
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller is running, each frame moves the scroll position and asks for another
        // frame. When it stops, the pending target is committed once.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != -1) {
            int n=mNextScreen;
            mNextScreen = -1;
            // The target is clamped to 0..count-1 again, in case the page count differs from when
            // the scroll started.
            n=Math.max(0, Math.min(n, getScreenCount()-1));

            setCurrentScreenInternal(n);

            //запускаем после внутреннего сет, чтобы можно было поменять контент
            if(mListener!=null)
                mListener.onFinishedScroll(getCurrentScreenView());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getMode(widthMeasureSpec);
        // Both dimensions must be EXACTLY; wrap_content or unspecified parents throw.
        if (width != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ContentLayout can only be used in EXACTLY mode.");
        }

        int height = MeasureSpec.getMode(heightMeasureSpec);
        if (height != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ContentLayout can only be used in EXACTLY mode.");
        }

        // Measure every child in this container.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();

            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                child.setLayoutParams(lp);
            }

            // Every child gets the parent's exact width spec, so each page is one view wide. Its
            // height follows its own params minus vertical padding.
            final int childWidthMeasureSpec = widthMeasureSpec;
            final int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), lp.height);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children start at mBaseScreen × width. With base 4 and width 1080, child 0 sits at
        // x=4320, so scrollX = screen × width lines up with the right child.
        int childLeft = mBaseScreen*getWidth();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, getPaddingTop(), childLeft + childWidth,
                        getPaddingTop() + child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }

        // On the first layout, scroll to the current screen.
        if (mFirstLayout) {
            // Only the first layout scrolls here; after that only setCurrentScreen and the
            // Scroller move the position.
            scrollTo(mCurrentScreen * getWidth(), 0);
            mFirstLayout = false;
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle,
                                                 boolean immediate) {
        int screen = indexOfChild(child);
        // Nothing is scrolled here. The result is true for a child that is not the current page,
        // or while an animation runs, and false only for the current page at rest.
        return screen != mCurrentScreen - mBaseScreen || !mScroller.isFinished();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction,
                                                  Rect previouslyFocusedRect) {
        // Give focus to the view at the current screen.
        if(getChildCount()>0){
            // During an animation, focus goes to the target page. The screen number is turned into
            // a child index.
            int n=mNextScreen==-1 ? mCurrentScreen : mNextScreen;
            int index=n-mBaseScreen;
            View nextFocus = getChildAt(index);
            nextFocus.requestFocus(direction, previouslyFocusedRect);
        }
        return false;
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        if (direction == View.FOCUS_LEFT) {
            // Arrow focus that leaves a page scrolls to the neighbouring screen, while one exists.
            if (getCurrentScreen() > 0) {
                scrollToScreen(getCurrentScreen() - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (getCurrentScreen() < getScreenCount() - 1) {
                scrollToScreen(getCurrentScreen() + 1);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction) {
        // Only the current page and, for left or right, the neighbouring child in that direction
        // add focusables.
        getChildAt(mCurrentScreen-mBaseScreen).addFocusables(views, direction);
        if (direction == View.FOCUS_LEFT) {
            if (mCurrentScreen-mBaseScreen> 0) {
                getChildAt(mCurrentScreen -mBaseScreen- 1).addFocusables(views, direction);
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (mCurrentScreen-mBaseScreen< getChildCount() - 1) {
                getChildAt(mCurrentScreen -mBaseScreen+ 1).addFocusables(views, direction);
            }
        }
    }

    /**
     * Set once a move sees more than one pointer. It blocks vertical-swipe detection until UP or
     * CANCEL.
     */
    boolean multitouch = false;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            mLastMotionX = x;
            mLastMotionY = y;
        }

        if (is_zooming)
            return super.onInterceptTouchEvent(ev);

        // Once a drag or swipe is recognised, the rest of the gesture is taken from the children.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != 0)
            return true;

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);

                // A mode is chosen only after movement passes the system touch slop. E.g. with
                // slop 24 px, dx 30 and dy 10 give a horizontal drag.
                final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

                boolean xMoved = xDiff > touchSlop;
                boolean yMoved = yDiff > touchSlop;

                if (!xMoved && !yMoved)
                    break;

                // A vertical swipe also needs y to dominate, a single pointer, no multitouch
                // earlier in the gesture, and the photo_swipe_close preference on.
                if (xMoved && !yMoved)
                    mTouchState = 1;
                else if (yDiff > xDiff && yMoved && MotionEventCompat.getPointerCount(ev) == 1 && multitouch==false && photoSwipeEnabled())
                    mTouchState = TOUCH_STATE_VERTICAL_SWIPE;
                else if(MotionEventCompat.getPointerCount(ev) > 1)
                    multitouch=true;

                // The first move past slop cancels any pending long press on the current page,
                // once per gesture.
                if(mAllowLongPress){
                    mAllowLongPress=false;
                    getChildAt(mCurrentScreen-mBaseScreen).cancelLongPress();
                }

                break;
            }

            case MotionEvent.ACTION_DOWN: {
                mAllowLongPress=true;
                // A touch landing during an animation becomes a drag at once, so the moving page
                // can be caught.
                mTouchState = mScroller.isFinished() ? 0 : 1;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release the drag.
                mTouchState = 0;
                multitouch=false;
                break;
        }

        // Returning true sends the rest of the gesture to onTouchEvent.
        return mTouchState == 0 ? false : true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            mLastMotionX = x;
            mLastMotionY = y;
        }

        if(is_zooming)
            return super.onTouchEvent(ev);

        // The tracker is created lazily and recycled after a horizontal drag is released.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (!mScroller.isFinished()){
                    mScroller.abortAnimation();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mTouchState == 1) {
                        // A positive dx means the finger moved left, so content scrolls right.
                        // Only X is tracked per move.
                        int dx = (int) (mLastMotionX - x);
                        mLastMotionX = x;
                        int scrollX = getScrollX();
                        if (dx < 0) {
                            if (scrollX > 0) {
                                // Clamped so scrollX never drops below 0, e.g. scrollX 30 and dx
                                // -50 give scrollBy(-30).
                                scrollBy(Math.max(-scrollX, dx), 0);
                            }
                        } else if (dx > 0) {
                            // Room left before the last child's right edge meets the view's right
                            // edge; dragging stops there.
                            final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                            if (availableToScroll > 0) {
                                scrollBy(Math.min(availableToScroll, dx), 0);
                            }
                        }
                    if(mListener!=null)
                        mListener.onScroll();

                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mTouchState = 0;
                break;
            case MotionEvent.ACTION_UP: {
                if (mTouchState == 1) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity in pixels per second; ±500 picks the fling direction.
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int) velocityTracker.getXVelocity();

                    if (velocityX > 500 && mCurrentScreen > 0) {
                        // Fling hard enough to move left.
                        // Don't fling across more than one screen at a time.
                        scrollToScreen(mCurrentScreen - 1);
                    } else if (velocityX < -500 && mCurrentScreen < getScreenCount() - 1) {
                        // Fling hard enough to move right
                        scrollToScreen(mCurrentScreen + 1);

                    } else {
                        // A slow release snaps to the nearest screen, e.g. width 1000 and scrollX
                        // 1600 give (1600+500)/1000 = 2.
                        final int whichScreen = (getScrollX()+getWidth()/2) / getWidth();

                        scrollToScreen(whichScreen);
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                } else if (mTouchState == TOUCH_STATE_VERTICAL_SWIPE) {
                    int dy=(int) (mLastMotionY - y);
                    // mLastMotionY is only set on DOWN, so this is the whole vertical travel of
                    // the gesture. It must exceed 100 dp in either direction.
                    if (Math.abs(dy)>Helper.getDIP(100))
                        if(mListener!=null)
                            mListener.onVerticalSwipe();
                }

                mTouchState = 0;
                break;
            }
        }

        // Every event is consumed, so the whole gesture keeps arriving here.
        return true;
    }

    public void scrollToScreen(int whichScreen){
        // Targeting the same screen still animates, which realigns a partially dragged page.
        whichScreen=Math.max(0, Math.min(whichScreen, getScreenCount()-1));

        boolean changingScreens = whichScreen != mCurrentScreen;

        mNextScreen = whichScreen;

        View focusedChild = getFocusedChild();
        // Focus is cleared only when it is inside the page being left.
        if (focusedChild != null && changingScreens && focusedChild == getChildAt(mCurrentScreen -mBaseScreen)) {
            focusedChild.clearFocus();
        }

        final int newX = whichScreen * getWidth();
        final int delta = newX - getScrollX();
        // 360 ms animation from the current scrollX to the target. The screen switch and the
        // listener call wait for computeScroll.
        mScroller.startScroll(getScrollX(), 0, delta, 0, 360);
        invalidate();
    }


    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    public View getCurrentScreenView(){
        return getChildAt(mCurrentScreen-mBaseScreen);
    }

    /**
     * Sets the current screen.
     */
    public void setCurrentScreen(int currentScreen) {
        // Jumps without animation: it commits the screen, sets scrollX directly, then notifies the
        // listener.
        currentScreen=Math.max(0, Math.min(currentScreen, getScreenCount()-1));

        setCurrentScreenInternal(currentScreen);

        scrollTo(mCurrentScreen * getWidth(), 0);

        //запускаем после внутреннего сет, чтобы можно было поменять контент
        if(mListener!=null)
            mListener.onFinishedScroll(getCurrentScreenView());

        invalidate();

    }

    /**
     * With an adapter, the child window is rebuilt around currentScreen. If there are no children
     * or the jump is more than one page, it rebuilds fully. A step of ±1 changes only one child.
     * E.g. 5→6: children were pages 4,5,6; page 4's view is removed and reused as convertView for
     * page 7, and base becomes 5.
     */
    private void setCurrentScreenInternal(int currentScreen) {
        int oldCurrentScreen=mCurrentScreen;
        mCurrentScreen = currentScreen;

        if(mAdapter==null){
            mBaseScreen=0;
            return;
        }

        if(mAdapter!=null) {
            if (currentScreen == 0)
                mBaseScreen=0;
            else
                mBaseScreen=currentScreen-1;

            if(getChildCount()==0 || Math.abs(mCurrentScreen-oldCurrentScreen)>1){
                View contentView_prev=null;
                View contentView_cur=null;
                View contentView_next=null;

                if(getChildCount()>0){
                    contentView_prev = getChildAt(0);
                }
                if(getChildCount()>1){
                    contentView_cur = getChildAt(1);
                }
                if(getChildCount()>2){
                    contentView_next = getChildAt(2);
                }

                // Old children were collected before removal so the adapter can reuse them as
                // convertViews in order.
                removeAllViews();

                View aView;
                if (mCurrentScreen>0){
                    aView=mAdapter.getView(mCurrentScreen - 1, contentView_prev, this);
                    addView(aView);

                    // Once the previous page has used child 0, the slots shift so the next call
                    // reuses child 1, and so on.
                    contentView_prev=contentView_cur;
                    contentView_cur=contentView_next;
                }

                aView=mAdapter.getView(mCurrentScreen, contentView_prev, this);
                addView(aView);

                contentView_prev=contentView_cur;

                if(mCurrentScreen<getScreenCount()-1){
                    aView=mAdapter.getView(mCurrentScreen + 1, contentView_prev, this);
                    addView(aView);
                }
            }else {

                // минимальные изменения для плавного скорливания
                if(mCurrentScreen-oldCurrentScreen==1){
                    // если current menьше, то это сч€ будет поcледний фрагмент, нужно убрать первый
                    View oldView=null;
                    if (getChildCount()>2){
                        oldView=getChildAt(0);
                        removeViewAt(0);
                    }

                    // если current что новый из видимых фрагментов - то просто добавл€ем
                    if(mCurrentScreen<getScreenCount()-1){
                        View aView=mAdapter.getView(mCurrentScreen + 1, oldView, this);
                        addView(aView);
                    }
                }else if(mCurrentScreen-oldCurrentScreen==-1){
                    // если current больше, то это будет первый видимый фрагмент, нужно убрать последний (если он есть)
                    View oldView=null;
                    if (getChildCount()>2){
                        oldView=getChildAt(2);
                        removeViewAt(2);
                    }

                    if (mCurrentScreen>0){
                        View aView=mAdapter.getView(mCurrentScreen - 1, oldView, this);
                        addView(aView, 0);
                    }
                }
            }

            // Pages added above get the long-click listener too, not only those present when it was set.
            if (mLongClickListener!=null)
                updateOnLongClickListener();
        }

    }

    /**
     * Returns the number of pages that currently hold content.
     *
     * @return the number of pages that currently hold content.
     */
    public int getScreenCount() {
        // With an adapter the count comes from it, even though at most three pages exist as
        // children.
        return mAdapter!=null ? mAdapter.getCount() : getChildCount();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * With no children left, the next setCurrentScreen or finished scroll takes the full-rebuild
     * path; pages appear only then.
     */
    public void setAdapter(Adapter mAdapter) {
        this.mAdapter=mAdapter;

        removeAllViews();
    }

    public void setViewChangeListener(ViewChangeListener listener) {
        mListener=listener;
    }

    public interface ViewChangeListener {
        void onFinishedScroll(View currentView);
        void onScroll();
        void onVerticalSwipe();
    }

    /**
     * Default shared preference photo_swipe_close; true when unset.
     */
    public static boolean photoSwipeEnabled(){
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("photo_swipe_close", true);
    }
}
