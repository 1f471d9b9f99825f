/*
 * Shows the saved favorites and lets the user open an item with a tap, or delete it by dragging it
 * sideways and confirming. The root view is inflated only once and returned again on each later
 * onCreateView; after onDestroyView a delayed runnable detaches it if the fragment has been
 * destroyed by then. ContentAdapter loads its cursor lazily in getCount and treats
 * notifyDataSetChanged as a reload, closing and dropping the cursor, which onResume uses to pick
 * up changes. Each row is a NewsListItemView wrapped in a LinearLayout, whose touch listener moves
 * the item by changing its left margin.
 */
package com.solnonix.primamedia.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.FavoritesManager;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.util.Json;
import com.solnonix.primamedia.app.view.EmptyView;
import com.solnonix.primamedia.app.view.NewsListItemView;

public class FavoritesFragment extends BaseFragment {

    private EmptyView mEmptyView;
    private ListView mListView;
    private ContentAdapter mAdapter;
    private AppCompatTextView titleTextView;


    /**
     * Kept after the view is destroyed so that the next onCreateView can return it instead of
     * inflating again.
     */
    private View view;
    private Handler handler = new Handler();
    private Runnable postDestroyRunnable = new Runnable() {
        @Override
        public void run() {
            // Detaches the kept view only when isDestroyed() reports true and the view still has a
            // parent.
            if (isDestroyed() && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        }
    };

    public FavoritesFragment() {
        // An empty Bundle makes getArguments return a bundle rather than null even if the caller
        // sets none.
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Stops a pending detach from removing the view that is about to be returned.
        handler.removeCallbacks(postDestroyRunnable);

        // A reused view may still sit in its old container, and a view that has a parent cannot be
        // added to another one.
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_favorites, container, false);
            assert view != null;
            mListView = (ListView) view.findViewById(android.R.id.list);
            mEmptyView = (EmptyView) view.findViewById(android.R.id.empty);
            mListView.setAdapter(mAdapter = new ContentAdapter());
            titleTextView = (AppCompatTextView) view.findViewById(R.id.header_title);
            if (titleTextView != null)
                titleTextView.setText(Html.fromHtml(getResources().getString(R.string.favorites)));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the old cursor so the next getCount queries again, which shows favorites added or
        // removed while the fragment was away.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After 500 ms postDestroyRunnable checks the fragment and drops the kept view from its
        // parent.
        new Handler().postDelayed(postDestroyRunnable, 500);
    }

    @Override
    public void onDestroy() {
        // The adapter owns the cursor, so it is closed here when the fragment goes away.
        if (mAdapter.cursor != null) mAdapter.cursor.close();
        super.onDestroy();
    }

    private class ContentAdapter extends BaseAdapter {

        /**
         * Null means the data must be reloaded; it is set in getCount and cleared in
         * notifyDataSetChanged.
         */
        Cursor cursor;

        @Override
        public void notifyDataSetChanged() {
            // Closing before dropping the reference keeps the old query from staying open.
            if (cursor != null) cursor.close();
            cursor = null;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // getCount runs before any getView or getItem call, so the cursor is loaded by the
            // time getItem moves it.
            if (cursor == null) cursor = FavoritesManager.getFavorites(getActivity());
            int n = cursor == null ? 0 : cursor.getCount();
            // The empty view is switched on each count, so its state follows every reload.
            if (n == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.showMessage(R.string.no_news_in_favs);
            } else mEmptyView.setVisibility(View.GONE);
            return n;
        }

        @Override
        public Object getItem(int i) {
            cursor.moveToPosition(i);
            // Each call parses the stored JSON again, so the result is a new News object.
            return Json.fromJson(cursor.getString(1), News.class);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            if (view == null) {
                // The item is wrapped in a plain LinearLayout so that its left margin can push it
                // sideways inside the row.
                NewsListItemView newsView = (NewsListItemView) getActivity().getLayoutInflater().inflate(R.layout.news_list_item, viewGroup, false);

                if (newsView == null) throw new RuntimeException();

                LinearLayout linearLayout = new LinearLayout(getActivity());

                linearLayout.addView(newsView);

                view = linearLayout;
            }

            // Recycled rows arrive here too, and the news item and listener are set again on each
            // of them.
            if (view instanceof LinearLayout) {

                final LinearLayout layout = (LinearLayout) view;
                layout.setFocusable(true);

                final NewsListItemView itemView = (NewsListItemView) layout.getChildAt(0);
                if (itemView == null) throw new RuntimeException();
                final News news = (News) getItem(i);
                itemView.setNews(news);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                // A recycled row may keep an offset from an earlier drag, so the margin and full
                // width are reset.
                if (params != null) {params.leftMargin = 0; params.width = LinearLayout.LayoutParams.MATCH_PARENT;}

                layout.setOnTouchListener(new View.OnTouchListener() {

                    // Gesture state for this row: the point where the touch went down, and whether
                    // the row has taken a horizontal drag.
                    private float downX, downY;
                    private boolean catchTouches;
                    // Sets the margin to 0 at once and animates from the old offset, so the item
                    // appears to slide back; with leftMargin 120 it moves from 120 px to 0 over
                    // 300 ms, slowing down as it goes.
                    private void moveItemBack() {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                        TranslateAnimation translate = new TranslateAnimation(params.leftMargin, 0, 0, 0);
                        params.leftMargin = 0;
                        layout.requestLayout();
                        translate.setFillBefore(true);
                        translate.setFillAfter(true);
                        translate.setInterpolator(new DecelerateInterpolator());
                        translate.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation) {}
                        });
                        translate.setDuration(300);
                        itemView.startAnimation(translate);
                    }
                    // While disallow is true the ListView cannot take the gesture over for
                    // vertical scrolling.
                    private void disallowListIntercept(boolean disallow) {
                        mListView.requestDisallowInterceptTouchEvent(disallow);
                    }
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        // Both values are measured from the last down point and are positive when
                        // the finger moves left or up; on ACTION_DOWN they use the old point and
                        // are not read.
                        final float dX = downX - motionEvent.getX(), dY = downY - motionEvent.getY();

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            downX = motionEvent.getX();
                            downY = motionEvent.getY();
                            catchTouches = false;
                            disallowListIntercept(true);
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                            // When the finger has not moved vertically, the list is kept from
                            // taking the gesture.
                            if ((int) (downY - motionEvent.getY()) == 0) disallowListIntercept(true);

                            // Once the horizontal movement is more than three times the vertical,
                            // catchTouches stays set for the rest of the gesture. dX 30 and dY 5
                            // give 6, so the row is caught; dY 0 gives infinity and catches; dX
                            // and dY both 0 give NaN, which fails the test.
                            if (catchTouches || Math.abs(dX) / Math.abs(dY) > 3) {
                                catchTouches = true;
                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                                if (params != null) {
                                    // The margin follows the finger: 40 px to the right gives 40,
                                    // and a move to the left gives a negative value.
                                    params.leftMargin = (int) (motionEvent.getX() - downX);
                                    // A fixed width makes the item shift rather than shrink when
                                    // the margin grows.
                                    params.width = itemView.getMeasuredWidth();
                                }
                                disallowListIntercept(true);
                            } else {
                                // A mostly vertical move releases the gesture so the list can
                                // scroll.
                                disallowListIntercept(false);

                            }
                            layout.requestLayout();

                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();

                            // A total movement under 20 px counts as a tap: the item opens in
                            // NewsContentFragment, which is pushed through MainActivity.
                            if (Math.sqrt(dX * dX + dY * dY) < 20) {
                                NewsContentFragment fragment = new NewsContentFragment();
                                fragment.setNewsId(news.id);
                                fragment.setTitle(getResources().getString(R.string.favorites));
                                ((MainActivity) getActivity()).pushFragment(fragment);
                            } else if (Math.abs(params.leftMargin) < itemView.getMeasuredWidth() / 3) {
                                // A drag shorter than a third of the item's width springs back;
                                // with a width of 900 the limit is 300, so a margin of -250
                                // returns.
                                moveItemBack();
                            } else {
                                // A longer drag asks for confirmation; cancelling or answering no
                                // slides the item back into place.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.favorites_item_deletion)
                                        .setMessage(R.string.favorites_item_deletion_)
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                moveItemBack();
                                            }
                                        })
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FavoritesManager.removeFromFavorites(getActivity(), news.id);
                                        // This is the adapter's own override, so the cursor is
                                        // closed and queried again without the removed row.
                                        notifyDataSetChanged();
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        moveItemBack();
                                    }
                                })
                                        .show();

                            }

                            // Clears the gesture state so the next touch starts fresh.
                            disallowListIntercept(false);
                            catchTouches = false;

                        } else {
                            // Any other action, such as a cancel, clears the state and slides the
                            // item back.
                            disallowListIntercept(false);
                            catchTouches = false;
                            moveItemBack();
                        }

                        // Every event is consumed, so taps are handled only through the ACTION_UP
                        // check above and not as ordinary clicks.
                        return true;
                    }
                });
            }

            return view;
        }
    }
}
