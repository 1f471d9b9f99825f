/*
 * Shows a news item's pictures as swipeable full-size pages, with an HTML caption and a page
 * indicator. onFinishInflate looks up the pager, caption and indicator, and setNews must come
 * after it. setNews installs a new PMPagerAdapter that reads the shared news field, and wires a
 * page listener that refreshes the caption and indicator through checkViewState before passing the
 * event on to any external listener. The descriptionVisible flag decides whether setNews shows the
 * caption and whether a tap on a page toggles it.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.data.model.NewsImage;

public class PhotoGalleryView extends LinearLayout {

	private ViewPager mViewPager;
	private News news;
	private TextView mDescriptionView;
	/**
	 * Caption preference; it may be set before inflation, in which case onFinishInflate applies
	 * it.
	 */
	private boolean descriptionVisible;
	private OnPageChangeListener onPageChangeListener;
	private PagesIndicator mPagesIndicator;
	private OnItemClickListener mItemClickListener;

	public ViewPager getViewPager() {
		return mViewPager;
	}

	/**
	 * Jumps straight to the page, without the scroll animation.
	 */
	public void setPosition(int position) {
		mViewPager.setCurrentItem(position, false);
	}

	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}

	public void setDescriptionVisible(boolean visible) {
		descriptionVisible = visible;
		// The null check covers calls made before inflation; the stored flag is applied later in
		// onFinishInflate.
		if (mDescriptionView != null)
			mDescriptionView.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mItemClickListener = listener;
	}

	/**
	 * Builds one image page per picture, reading the enclosing news field on every call.
	 */
	private class PMPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// There is always at least one page: with no pictures, the single page shows the news
			// item's main image.
			return news.Images == null || news.Images.size() == 0 ? 1 : news.Images.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			TkImageView imgView = new TkImageView(getContext());
			imgView.getImageView().setBackgroundColor(Color.BLACK);
			imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			NewsImage img = null;
			// img stays null when there are no pictures, so the page falls back to news.Image and
			// DataManager.newsImagePath.
			if (news.Images != null && news.Images.size() != 0)
				img = news.Images.get(position);
			container.addView(imgView, 0);
			imgView.setBitmap(img == null ? news.Image : img.Url, img == null ? DataManager.newsImagePath(news)
					: DataManager.newsImagesPath(img), null);
			// A tap first reports the page position, then flips the caption between shown and
			// hidden, but only when captions are enabled.
			imgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mItemClickListener != null)
						mItemClickListener.onItemClicked(position);
					if (descriptionVisible)
						mDescriptionView.setVisibility(mDescriptionView.getVisibility() == GONE ? VISIBLE : GONE);
				}
			});
			return imgView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mDescriptionView = (TextView) findViewById(R.id.description);
		mPagesIndicator = (PagesIndicator) findViewById(R.id.pages_indicator);
		// Applies a setDescriptionVisible call made before inflation.
		mDescriptionView.setVisibility(descriptionVisible ? VISIBLE : GONE);
	}

	/**
	 * Fills the caption from the current picture's HTML description, using empty text when it is
	 * null. With no pictures the caption keeps its old text, and with a single picture the
	 * indicator is left alone.
	 */
	private void checkViewState() {
		int position = mViewPager.getCurrentItem();
		if (news.Images != null && news.Images.size() > 0) {
			NewsImage image = news.Images.get(position);
			String description = image.Description;
			mDescriptionView.setText(Html.fromHtml(description != null ? description : ""));
		}
		if (news.Images != null && news.Images.size() >= 2)
			mPagesIndicator.setCurrentPage(position);
	}

	/**
	 * Precondition: onFinishInflate has run, because the pager, caption and indicator views are
	 * used directly.
	 */
	public void setNews(News news) {
		this.news = news;
		// Without pictures there are no captions, so the caption is hidden regardless of
		// descriptionVisible.
		if (news.Images == null || news.Images.size() == 0)
			mDescriptionView.setVisibility(GONE);
		else if (descriptionVisible)
			mDescriptionView.setVisibility(VISIBLE);
		mViewPager.setAdapter(new PMPagerAdapter());
		// The external listener is read at each event, so setOnPageChangeListener may be called
		// before or after setNews.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (onPageChangeListener != null)
					onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				// The caption and indicator are updated before the external listener hears about
				// the new page.
				checkViewState();
				if (onPageChangeListener != null)
					onPageChangeListener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (onPageChangeListener != null)
					onPageChangeListener.onPageScrollStateChanged(state);
			}
		});
		// Matches getCount: zero or missing pictures still count as one page.
		mPagesIndicator.setPagesCount(news.Images != null && news.Images.size() > 0 ? news.Images.size() : 1);
		// Fills the caption and indicator for the first page, which gets no onPageSelected here.
		checkViewState();
	}

	public static interface OnItemClickListener {
		public void onItemClicked(int position);
	}

	/* ---------- constructors ---------- */

	public PhotoGalleryView(Context context) {
		super(context);
	}

	public PhotoGalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	public PhotoGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
