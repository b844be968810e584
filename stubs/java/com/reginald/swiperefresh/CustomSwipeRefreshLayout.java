// Stand-in for reginald's CustomSwipeRefreshLayout: only the members this app calls; holds one content child and a head view, pulls the content down when it is at its top, and calls the listener when pulled past the trigger distance.
package com.reginald.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull distance and trigger distance are measured in pixels here, and a drag moves the content by
 * half of the finger's travel.
 */
public class CustomSwipeRefreshLayout extends ViewGroup {

    public interface CustomSwipeRefreshHeadLayout {
        void onStateChange(State lastState, State currentState);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public static class State {
        public static final int STATE_NORMAL = 0;
        public static final int STATE_READY = 1;
        public static final int STATE_REFRESHING = 2;
        public static final int STATE_COMPLETE = 3;

        private final int refreshState;
        private final float percent;

        State(int refreshState, float percent) {
            this.refreshState = refreshState;
            this.percent = percent;
        }

        public int getRefreshState() {
            return refreshState;
        }

        /** How far the content is pulled, as a share of the trigger distance. */
        public float getPercent() {
            return percent;
        }
    }

    private View head;
    private OnRefreshListener listener;
    private int triggerDistance;
    private final int touchSlop;
    private State state = new State(State.STATE_NORMAL, 0);
    private int offset;
    private float downY;
    private boolean dragging;

    public CustomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setTriggerDistance(100);
    }

    public void setCustomHeadview(View headView) {
        if (head != null) removeView(head);
        head = headView;
        addView(head);
    }

    /** In dp. */
    public void setTriggerDistance(int distance) {
        triggerDistance = Math.max(1, (int) (distance * getResources().getDisplayMetrics().density));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * This stub sets the complete state and then the normal state in the same call, so the head
     * never stays in the complete state and the content jumps straight back to the top with no
     * delay or animation.
     */
    public void refreshComplete() {
        setState(State.STATE_COMPLETE, offset);
        setState(State.STATE_NORMAL, 0);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != head) return getChildAt(i);
        }
        return null;
    }

    private void setState(int refreshState, int newOffset) {
        State last = state;
        state = new State(refreshState, newOffset / (float) triggerDistance);
        offset = newOffset;
        if (head instanceof CustomSwipeRefreshHeadLayout) {
            ((CustomSwipeRefreshHeadLayout) head).onStateChange(last, state);
        }
        requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (state.getRefreshState() != State.STATE_REFRESHING && ev.getY() - downY > touchSlop
                        && (content == null || !content.canScrollVertically(-1))) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state.getRefreshState() == State.STATE_REFRESHING) return true;
                int pulled = Math.max(0, (int) ((ev.getY() - downY) / 2));
                setState(pulled >= triggerDistance ? State.STATE_READY : State.STATE_NORMAL, pulled);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (state.getRefreshState() == State.STATE_READY) {
                    setState(State.STATE_REFRESHING, triggerDistance);
                    if (listener != null) listener.onRefresh();
                } else if (state.getRefreshState() != State.STATE_REFRESHING) {
                    setState(State.STATE_NORMAL, 0);
                }
                return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View content = content();
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        if (head != null) {
            head.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop() + offset;
        View content = content();
        if (content != null) {
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
        if (head != null) {
            int headTop = Math.max(getPaddingTop(), top - head.getMeasuredHeight());
            head.layout(left, headTop, left + head.getMeasuredWidth(), top);
        }
    }
}
