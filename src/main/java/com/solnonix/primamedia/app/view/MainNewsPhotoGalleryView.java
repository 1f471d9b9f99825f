/*
 * Shows news photo galleries three per page in a horizontal pager, with left and right arrow
 * images that appear only when there is a page to scroll to. setNews stores the list, installs a
 * fresh adapter and a page-change listener, and then updates the arrows. The adapter reads the
 * shared news list each time it builds a page. Tapping a filled slot passes its news item to the
 * registered item listener. onFinishInflate must run before setNews or setPosition, since both use
 * the pager it looks up.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.graphics.Color;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.News;

import java.util.ArrayList;

public class MainNewsPhotoGalleryView extends LinearLayout {

    private android.support.v4.view.ViewPager mViewPager;
    private ImageView mLeftScroll;
    private ImageView mRightScroll;
    private PMPagerAdapter mAdapter;
    /**
     * Receives the news item behind a tapped slot. Set it before the first tap.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Shared with the adapter, whose getCount and instantiateItem read it on each call. Replacing
     * it goes through setNews, which builds a new adapter.
     */
    private ArrayList<News> news;

    public android.support.v4.view.ViewPager getViewPager() {
        return mViewPager;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    /**
     * The position is a page index, one per group of three news items, and the pager jumps there
     * without animation.
     */
    public void setPosition(int position) {
        mViewPager.setCurrentItem(position, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewPager = (android.support.v4.view.ViewPager) findViewById(R.id.pager);
        mLeftScroll = (ImageView) findViewById(R.id.left_scroll);
        mRightScroll = (ImageView) findViewById(R.id.right_scroll);
    }

    public MainNewsPhotoGalleryView(Context context) {
        super(context);
    }

    public MainNewsPhotoGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainNewsPhotoGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    private class PMPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Three per page, the last one possibly short: 7 items give 3 pages, and 2 items give 1.
            return news == null ? 0 : (news.size() + 2) / 3;
        }

        @SuppressWarnings("deprecation")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is one horizontal row: a 16 dp spacer before each of three slots, with the
            // slots sharing the width equally through zero width and weight 1.
            LinearLayout layout = new LinearLayout(getContext());
            layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Page 2 covers news indexes 6, 7 and 8. Indexes past the end of the list still get a
            // slot, made invisible, so a short last page keeps the same slot widths.
            for (int i = position * 3; i < position * 3 + 3; ++i) {
                View marginView = new View(getContext());
                Resources r = getResources();
                // Without resources the spacer is added with no explicit size instead of a 16 dp
                // width.
                if(r!=null) {
                    marginView.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics()), LayoutParams.MATCH_PARENT));
                }
                layout.addView(marginView);

                Context c = getContext();
                if (c == null) {
                    throw new RuntimeException();
                }
                LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row is passed as parent only to resolve layout parameters. It is not
                // attached, and the width and weight are set below.
                TkImageView imgView = (TkImageView) inflater.inflate(R.layout.main_section_photo_list_item, layout, false);
                if (imgView == null) {
                    throw new NullPointerException();
                }
                imgView.getImageView().setBackgroundColor(Color.BLACK);
                imgView.setBackgroundColor(Color.BLACK);
                LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                params.weight = 1;
                imgView.setLayoutParams(params);
                layout.addView(imgView);
                if (i < news.size()) {
                    final News n = news.get(i);
                    // The image view gets both the item's image URL and its DataManager path.
                    imgView.setBitmap(n.Image, DataManager.newsImagePath(n), null);
                    TextView photosCountView = (TextView) imgView.findViewById(R.id.photos_count);
                    // The slot's count label shows the item's CountPhoto value.
                    photosCountView.setText(Integer.toString(n.CountPhoto));
                    imgView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClickListener.onItemClick(n);
                        }
                    });
                } else {
                    imgView.setVisibility(View.INVISIBLE);
                }
                // Removing and re-adding on every pass leaves the row in the container exactly
                // once, at index 0. Adding a view that already has a parent would throw.
                container.removeView(layout);
                container.addView(layout, 0);
            }
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page key is the row view itself, so an identity comparison matches them.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(News news);
    }

    /**
     * Both arrows are hidden for a missing list or one with fewer than two items. Otherwise left
     * shows except on page 0, and right shows except on the last page. With 3 items there is a
     * single page 0, which is also the last, so both stay hidden.
     */
    private void checkViewState() {
        int position = mViewPager.getCurrentItem();
        if (news == null || news.size() < 2) {
            mLeftScroll.setVisibility(View.INVISIBLE);
            mRightScroll.setVisibility(View.INVISIBLE);
            return;
        }
        if (position == 0) {
            mLeftScroll.setVisibility(View.INVISIBLE);
        } else {
            mLeftScroll.setVisibility(View.VISIBLE);
        }
        if (position == mAdapter.getCount() - 1) {
            mRightScroll.setVisibility(View.INVISIBLE);
        } else {
            mRightScroll.setVisibility(View.VISIBLE);
        }
    }


    public void setNews(ArrayList<News> newsList) {
        news = newsList;
        // A new adapter makes the pager build its pages from the new list.
        mViewPager.setAdapter(mAdapter = new PMPagerAdapter());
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
        // Sets the arrows for the page showing now. The listener only updates them on later page
        // selections.
        checkViewState();
    }
}
