/*
 * Photo-gallery list tile that shows a news item's HTML title, its photo count and its main image
 * fading in on a black background. setNews may be called before inflation: the item is stored, and
 * onFinishInflate replays it once the text views have been found.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.News;

public class PhotoNewsListItemView extends TkImageView {

	private News news;
	private TextView titleView;
	private TextView photosCountView;

	public void setNews(News news) {
		this.news = news;
		// The child views are not looked up yet; onFinishInflate calls setNews again with the
		// stored item.
		if (titleView == null)
			return;
		titleView.setText(Html.fromHtml(news.Title));
		photosCountView.setText(Integer.toString(news.CountPhoto));
		setAnimate(true);
		setBitmap(news.Image, DataManager.newsImagePath(news), null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView) findViewById(R.id.title);
		photosCountView = (TextView) findViewById(R.id.photos_count);
		if (news != null)
			setNews(news);
		getImageView().setBackgroundColor(Color.BLACK);
		setBackgroundColor(Color.BLACK);
	}

	public PhotoNewsListItemView(Context context) {
		super(context);
	}

	public PhotoNewsListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoNewsListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
