/*
 * Tab strip that sizes its tabs to their content and sits inside the nested HorizontalScrollView.
 * onMeasure first measures the tabs at their natural width. If their total is narrower than the
 * parent, it spreads them to fill it; otherwise it keeps them wrapped and reports the full content
 * width, so the scroll view can scroll. onTabChanged records the selected index.
 * checkScrollPosition runs on tab change, after layout, on attach and three seconds after a touch
 * ends, and smooth-scrolls the parent until the selected tab sits at least 20dp inside both edges.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.lang.ref.WeakReference;

public class TabView  extends TabWidget implements TabHost.OnTabChangeListener {

    /**
     * Found lazily in onMeasure when the direct parent is the nested HorizontalScrollView. It
     * stays null otherwise, which turns every scroll check into a no-op.
     */
    HorizontalScrollView scrollView;
    private String curTabId;
    /**
     * Index from the last onTabChanged, parsed from the tab id.
     */
    private int curTab;

    private void initView() {

    }

    public TabView(Context context) {
        super(context);
        initView();
    }

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (scrollView == null) {
            View parent = (View) getParent();
            if (parent instanceof HorizontalScrollView) {
                scrollView = (HorizontalScrollView) parent;
            }
        }

        // find total width
        resetChildrenLayout();
        // The first pass measures every tab at WRAP_CONTENT so checkViewLayout sees their natural
        // widths; the second pass applies the layout it chose.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        checkViewLayout();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int cwidth = 0;
        for (int i = 0; i < getTabCount(); i++) {
            View view = getChildTabViewAt(i);
            assert view != null;
            cwidth += view.getMeasuredWidth();
        }

        // The strip is never narrower than the space offered: a short strip fills its parent, and
        // a longer one reports its content width and becomes scrollable.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (cwidth < width)
            cwidth = width;

        setMeasuredDimension(cwidth, getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Posted, so the check reads tab positions after this layout pass has finished.
        dispatchCheckScrollPosition();
    }

    @Override
    public void addView(View child) {
        // Every added tab is forced to wrap its content with no weight, overriding any width in
        // its own params, so measuring starts from natural sizes.
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (lp == null)
            lp = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.weight = 0;

        child.setLayoutParams(lp);

        super.addView(child);
    }

    private void checkViewLayout() {

        int cwidth = 0;
        for (int i = 0; i < getTabCount(); i++) {
            View view = getChildTabViewAt(i);
            assert view != null;
            cwidth += view.getMeasuredWidth();
        }

        View parent = (View) getParent();
        assert parent != null;

        int pwidth = parent.getMeasuredWidth();
        // If the tabs fit, they are spread over the parent; if not, they keep their natural widths
        // and scroll.
        if (cwidth < pwidth)
            setEvenlyChildrenLayout();
        else
            resetChildrenLayout();
    }

    private void setEvenlyChildrenLayout() {

        int maxWidth = 0;
        int childrenWidth = 0;

        for (int i = 0; i < getTabCount(); i++) {
            View view = getChildTabViewAt(i);
            assert view != null;
            if (view.getMeasuredWidth() > maxWidth)
                maxWidth = view.getMeasuredWidth();
            childrenWidth += view.getMeasuredWidth();
        }


        View parent = (View) getParent();
        assert parent != null;
        int pwidth = parent.getMeasuredWidth();


        // If every tab could be as wide as the widest one, all tabs share the width equally by
        // weight. For example, widths 100 and 150 in a 400 parent give 2*150 < 400, so each tab
        // gets half.
        if (getTabCount() * maxWidth < pwidth) {
            for (int i = 0; i < getTabCount(); i++) {
                View view = getChildTabViewAt(i);
                assert view != null;
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                assert lp != null;
                lp.width = 0;
                lp.weight = 1;
            }
        } else {
            // Otherwise each tab keeps its width plus an equal share of the leftover space. For
            // example, widths 100, 150 and 200 in a 500 parent give (500-450)/3 = 16, so 116, 166
            // and 216, and the integer division leaves 2 pixels unused.
            int additionWidth = (pwidth - childrenWidth) / getTabCount();
            for (int i = 0; i < getTabCount(); i++) {
                View view = getChildTabViewAt(i);
                assert view != null;
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                assert lp != null;
                lp.width = view.getMeasuredWidth() + additionWidth;
                lp.weight = 0;
            }
        }
    }

    private void resetChildrenLayout() {
        for (int i = 0; i < getTabCount(); i++) {
            View view = getChildTabViewAt(i);
            assert view != null;
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            assert lp != null;
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.weight = 0;
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        curTabId = tabId;
        // Tab ids must be decimal integers that match the tab indexes; anything else throws
        // NumberFormatException.
        curTab = Integer.parseInt(tabId);
        checkScrollPosition();
    }

    @Override
    public void setCurrentTab(int index) {
        super.setCurrentTab(index);

        // Runs the scroll check again when the same index as the last reported change is set
        // again.
        if (index == curTab
                && curTabId != null) {
            onTabChanged(curTabId);
        }
    }

    public void dispatchCheckScrollPosition() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkScrollPosition();
            }
        });
    }

    public void checkScrollPosition() {
        if (scrollView == null)
            return;

        View view = getChildTabViewAt(curTab);

        if (view == null)
            return;

        Resources resources = getResources();
        assert resources != null;
        // 20dp converted to pixels for the current screen density.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics());
        int width = view.getMeasuredWidth();
        // A width of 0 means the tab has not been measured yet, so its position is not usable.
        if (width == 0)
            return;
        int xPos = view.getLeft();
        int scrollX = scrollView.getScrollX();
        int scrollWidth = scrollView.getMeasuredWidth();

        // Right-edge check. For example, a 300-wide scroll view at scrollX 0 with a tab at 250 of
        // width 100 and a 20px margin gives -70, so the view scrolls right by 70.
        int calc = scrollWidth + scrollX - xPos - width - margin;
        if (calc < 0) {
            scrollView.smoothScrollBy(-calc, 0);
        }

        // The left-edge check uses the scrollX read before the first scroll; a negative result
        // scrolls left by that amount.
        calc = xPos - margin - scrollX;
        if (calc < 0) {
            scrollView.smoothScrollBy(calc, 0);
        }
    }

    /**
     * Scroll container for TabView that brings the selected tab back into view three seconds after
     * the user stops touching it. setTabView must be called before any touch arrives, because it
     * creates the handler that dispatchTouchEvent uses.
     */
    public static class HorizontalScrollView extends android.widget.HorizontalScrollView {

        private TabView tabView;
        Handler handler;
        Runnable callBack = new Runnable() {
            // Reads the scroll view through a weak reference, and does nothing if it has been
            // cleared or no tab view is set.
            WeakReference<HorizontalScrollView> thisRef = new WeakReference<HorizontalScrollView>(HorizontalScrollView.this);

            @Override
            public void run() {
                HorizontalScrollView hview = thisRef.get();
                if (hview == null
                        || hview.tabView == null)
                    return;

                hview.tabView.checkScrollPosition();
            }
        };

        public HorizontalScrollView(Context context) {
            super(context);
        }

        public HorizontalScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public HorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public void setTabView(TabView tabView) {
            this.tabView = tabView;
            handler = new Handler();
            tabView.checkScrollPosition();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Every touch event cancels a pending re-scroll, and only lifting the finger schedules
            // a new one, so the three-second delay restarts with each gesture.
            if (callBack != null)
                handler.removeCallbacks(callBack);
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                handler.postDelayed(callBack, 3000);
            }

            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Runs the scroll check again on each attach, once a tab view is linked.
            if (tabView != null)
                tabView.checkScrollPosition();
        }
    }
}
