/*
 * Shows main news images one per page in a pager, with the current item's title below and a page
 * indicator kept in step. setNews installs the adapter and a page-change listener and sizes the
 * indicator. Each page selection rereads the title and moves the indicator. A tap on an image
 * opens that news item's content in the hosting activity. Every intercepted touch is also
 * forwarded to the registered touch listener, so an outer handler sees touches that child views
 * would otherwise take.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.fragment.NewsContentFragment;

import java.util.ArrayList;

public class MainNewsView extends LinearLayout {

    private android.support.v4.view.ViewPager mViewPager;
    private PagesIndicator mPagesIndicator;
    private TextView mDescriptionView;


    private ArrayList<News> news;

    public android.support.v4.view.ViewPager getViewPager() {
        return mViewPager;
    }

    public void setPosition(int position) {
        mViewPager.setCurrentItem(position, false);
    }

    public PagesIndicator getPagesIndicator() {
        return mPagesIndicator;
    }

    /**
     * Kept so onInterceptTouchEvent can pass touches to it as well.
     */
    private OnTouchListener onTouchListener;

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        onTouchListener = listener;
        super.setOnTouchListener(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener sees each event before the children do. Its return value is ignored, and
        // interception is left to the default.
        if (onTouchListener != null) {
            onTouchListener.onTouch(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children cannot take focus.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Setting a click listener, even an empty one, makes this view clickable.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mViewPager = (android.support.v4.view.ViewPager) findViewById(R.id.pager);
        mDescriptionView = (TextView) findViewById(R.id.description);
        mPagesIndicator = (PagesIndicator) findViewById(R.id.pages_indicator);
    }


    public MainNewsView(Context context) {
        super(context);
    }

    public MainNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainNewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    private class PMPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per news item.
            return news == null ? 0 : news.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TkImageView imgView = new TkImageView(getContext());
            imgView.getImageView().setBackgroundColor(Color.BLACK);
            imgView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // The page index is the news index. The view is added at index 0 and returned as the
            // page key.
            final News n = news.get(position);
            container.addView(imgView, 0);
            imgView.setBitmap(n.Image, DataManager.newsImagePath(n), null);
            imgView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context is cast to the main activity, so the view must sit in that
                    // activity. The content fragment is pushed with the item's id.
                    MainActivity activity = (MainActivity) getContext();
                    if (activity != null) {
                        NewsContentFragment contentFragment = new NewsContentFragment();
                        contentFragment.setNewsId(n.id);
                        activity.pushFragment(contentFragment);
                    }
                }
            });
            return imgView;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public interface OnItemClickListener {
        public void onItemClicked(int position);
    }

    /**
     * Reads the item at the pager's current page, and a null title shows as empty text. With an
     * empty or missing list the title is left as it was, but the indicator is still moved.
     */
    private void checkViewState() {
        int position = mViewPager.getCurrentItem();
        if (news != null && news.size() > 0) {
            News n = news.get(position);
            mDescriptionView.setText(Html.fromHtml(n.Title != null ? n.Title : ""));
        }
        mPagesIndicator.setCurrentPage(position);
    }

    public void setNews(ArrayList<News> newsList) {
        news = newsList;
        mViewPager.setAdapter(new PMPagerAdapter());
        mViewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                checkViewState();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The indicator never gets fewer than one page: a null or empty list counts as one, which
        // it shows without dots. Five items give five.
        mPagesIndicator.setPagesCount(newsList == null ? 1 : (newsList.size() > 0 ? newsList.size() : 1));
        checkViewState();
    }
}
