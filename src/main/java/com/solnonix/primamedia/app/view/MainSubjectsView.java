/*
 * Pages through up to five subjects, one per page, with arrow images shown only when another page
 * lies in that direction. The adapter is installed during inflation. It loads the subject list
 * from DataManager the first time its count is asked for, then keeps it in a field shared with the
 * click handlers and the arrow logic. Tapping a subject opens a news fragment for that subject in
 * the hosting activity.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.Subject;
import com.solnonix.primamedia.app.fragment.NewsFragment;

import java.util.ArrayList;

public class MainSubjectsView extends LinearLayout {

    private android.support.v4.view.ViewPager mViewPager;
    private ImageView mLeftScroll;
    private ImageView mRightScroll;
    private PMPagerAdapter mAdapter;

    /**
     * Null until the adapter's first count. After that it holds the list from DataManager, or
     * stays null if that returned null, in which case the load is tried again on the next count.
     */
    private ArrayList<Subject> subjects;

    public android.support.v4.view.ViewPager getViewPager() {
        return mViewPager;
    }

    public void setPosition(int position) {
        mViewPager.setCurrentItem(position, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewPager = (android.support.v4.view.ViewPager) findViewById(R.id.pager);
        mLeftScroll = (ImageView) findViewById(R.id.left_scroll);
        mRightScroll = (ImageView) findViewById(R.id.right_scroll);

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
        // The arrows reach the adapter's count only when subjects already has two or more entries.
        // While it is null, both arrows are hidden.
        checkViewState();
    }


    private class PMPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Loaded lazily on first use. A null result leaves the load to be tried again on the
            // next call.
            if (subjects == null) {
                subjects = DataManager.getSubjects(getContext());
            }
            // At most five pages: eight subjects give 5, and three give 3.
            return subjects == null ? 0 : Math.min(subjects.size(), 5);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            final Context c = getContext();
            if (c == null) {
                throw new NullPointerException();
            }
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SubjectListItemView subjectListItemView = (SubjectListItemView) inflater.inflate(R.layout.subjects_list_item, container, false);
            if (subjectListItemView == null) {
                throw new NullPointerException();
            }
            subjectListItemView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The page index is the subject index. It stays in range because the count never
            // exceeds the list size.
            subjectListItemView.setSubject(subjects.get(position));
            subjectListItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The subject is looked up again at tap time from the shared list by the
                    // captured position.
                    Subject subject = subjects.get(position);
                    NewsFragment newsFragment = new NewsFragment();
                    // The fragment gets the subject news layout, the subject title and the subject
                    // before it is pushed. The context must be the main activity for the cast to
                    // hold.
                    newsFragment.setLayoutId(R.layout.fragment_subject_news);
                    newsFragment.setTitle(subject.title);
                    newsFragment.setMore(null, subject);
                    ((MainActivity) c).pushFragment(newsFragment);
                }
            });

            // Added at index 0 and returned as its own page key.
            container.addView(subjectListItemView, 0);

            return subjectListItemView;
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

    public MainSubjectsView(Context context) {
        super(context);
    }

    public MainSubjectsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both arrows are hidden for fewer than two subjects. Otherwise left is hidden on page 0 and
     * right on the last page. With 7 subjects the count is 5, so right disappears on page 4.
     */
    private void checkViewState() {
        int position = mViewPager.getCurrentItem();
        if (subjects == null || subjects.size() < 2) {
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


}
