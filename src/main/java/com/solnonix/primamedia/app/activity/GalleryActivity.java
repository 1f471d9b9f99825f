/*
 * Shows the images of one news item full screen, one pager page per image, each drawn by a WebView
 * as a black page with the image scaled to fit. The activity looks the news up by the id in its
 * "news" extra. If the news is not stored, it shows a progress dialog, registers a local receiver
 * and asks DataManager to download it, then rebuilds the pager when the matching broadcast
 * arrives. The adapter creates one fragment per page and either gives it a stored file path at
 * once or lets ImageLoader report back through onLoad or onError. Taps toggle the action bar and
 * caption, and page changes update the caption, the indicator and the result returned to the
 * caller.
 */
package com.solnonix.primamedia.app.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.data.model.NewsImage;
import com.solnonix.primamedia.app.util.ImageLoader;
import com.solnonix.primamedia.app.view.EmptyView;
import com.solnonix.primamedia.app.view.PagesIndicator;

import java.util.Date;

public class GalleryActivity extends ActionBarActivity {
	/**
	 * One page: shows a local image file in a WebView, tells single taps apart from drags and
	 * double taps, and gets the result of an asynchronous download through
	 * ImageLoader.OnLoadListener.
	 */
	public static class GalleryWebViewFragment extends Fragment implements ImageLoader.OnLoadListener {
		private WebView mWebView;
		/**
		 * Position and time of the last ACTION_DOWN; prevDownTime keeps the one before it, so the
		 * gap between them reveals a double tap.
		 */
		private PointF downPoint;
		private Date downTime;
		private Date prevDownTime;
		private View.OnClickListener onClickListener;
		/**
		 * Path received before the view could show it; onActivityCreated applies it.
		 */
		private String pendingPath;
		private EmptyView mEmptyView;
		/**
		 * DataManager path of this page's image, turned into a file path with
		 * ImageLoader.imagePath once the download finishes.
		 */
		private String targetPath;
		/**
		 * Posted with a 200 ms delay so that the next touch event can still cancel it.
		 */
		private Runnable singleTapAction = new Runnable() {
			@Override
			public void run() {
				// Passes a null view. The listener is set by the pager adapter when it creates or
				// restores the fragment.
				onClickListener.onClick(null);
			}
		};
		private Handler handler = new Handler();

		/**
		 * A null path is ignored. The path is always stored first and is only loaded when the view
		 * exists; otherwise it waits in pendingPath.
		 */
		public void setPath(String path) {
			if (path != null) {
				Log.d(GalleryActivity.class.getName(), "setPath: " + path);
				pendingPath = path;
				if (getView() != null) {
					pendingPath = null;
					mEmptyView.setVisibility(View.GONE);
					mWebView.getSettings().setLoadsImagesAutomatically(true);
					mWebView.getSettings().setSupportZoom(true);
					// setDisplayZoomControls exists from Honeycomb on; with it, pinch zoom works
					// while the on-screen zoom buttons stay hidden.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						mWebView.getSettings().setDisplayZoomControls(false);
					}
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.getSettings().setAllowFileAccess(true);
					mWebView.getSettings().setUseWideViewPort(true);
					mWebView.getSettings().setLoadWithOverviewMode(true);
					// The body fills the viewport and uses background-size contain, centered, so
					// the whole image fits without cropping; the path is placed inside a
					// double-quoted CSS url().
					mWebView.loadDataWithBaseURL("file://", "<!DOCTYPE html><html><head><style>html,body { background-" +
							"color:black; width: 100%; height: 100%; margin:0px; padding:0px; }.img_container {width:100%; height:100%;" +
							" background-image: url(\"file://" + path + "\");  background-repeat: no-repeat;" +
							"  background-size: contain; background-position: center;}</style></head><body class='img_container'></body></html>", "text/html", "utf-8", null);
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// When the view is recreated, the old WebView is still held in the field and is
			// destroyed before a new one is inflated.
			if (mWebView != null) {
				mWebView.destroy();
			}
			View v = inflater.inflate(R.layout.web_fragment_layout, container, false);
			if (v == null) {

				throw new RuntimeException();
			}
			mEmptyView = (EmptyView)v.findViewById(android.R.id.empty);
			mWebView = (WebView) v.findViewById(R.id.web);
			mWebView.setBackgroundColor(Color.BLACK);
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Every event cancels a pending single tap, so a second down within 200 ms, or
					// a pinch, stops the first tap's action.
					handler.removeCallbacks(singleTapAction);
					// Only single-pointer events are examined; multi-touch is left to the WebView
					// zoom.
					if (event.getPointerCount() < 2) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							prevDownTime = downTime;
							downTime = new Date();
							downPoint = new PointF(event.getX(), event.getY());
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							PointF upPoint = new PointF(event.getX(), event.getY());
							float dx = upPoint.x - downPoint.x;
							float dy = upPoint.y - downPoint.y;
							// Gap between this down and the previous one, 0 when there was none.
							// Downs at 1000 and 1150 ms give 150, a double tap; at 1000 and 1300
							// ms, 300, so a single tap is scheduled.
							float interval = (prevDownTime != null && downTime != null) ? downTime.getTime() - prevDownTime.getTime() : 0;
							// A move of dx 30, dy 40 is exactly 50 pixels and still counts as a
							// tap; dx 31, dy 40 does not.
							if (Math.sqrt(dx * dx + dy * dy) > 50) {
								// finger moved too far: not a tap
							} else if (prevDownTime != null && downTime != null && interval < 200) {
								// second tap of a double tap: leave it to the zoom
							} else {
								handler.postDelayed(singleTapAction, 200);
							}
						}
					}
					// Returning false lets the WebView still receive the event for its own zoom
					// and scrolling.
					return false;
				}
			});
			// A page that the pager restored after the activity was recreated has lost its
			// fields, so it loads its image again from its arguments, as the adapter does.
			if (targetPath == null && getArguments() != null) {
				targetPath = getArguments().getString("path");
				// When the image already comes from storage its file path is known now; otherwise
				// the fragment waits for onLoad or onError.
				if (ImageLoader.setImage(getActivity().getApplicationContext(), null, getArguments().getString("url"), targetPath, null, this) == ImageLoader.ImageSource.storage) {
					pendingPath = ImageLoader.imagePath(getActivity(), targetPath);
				}
			}
			if (pendingPath != null) {
				// getView() is still null inside onCreateView, so this call only keeps the path in
				// pendingPath.
				setPath(pendingPath);
			}
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (pendingPath != null) {
				// The view now exists, so a kept path is loaded into the WebView here.
				setPath(pendingPath);
			}
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		@Override
		public void onDestroy() {
			// The WebView is released only when the fragment itself is destroyed, not when its
			// view is.
			if (mWebView != null) {
				mWebView.destroy();
				mWebView = null;
			}
			super.onDestroy();
		}

		@Override
		public void onLoad() {
			// A download can finish after the fragment left its activity; the null check skips it
			// then.
			if (getActivity() != null) {
				setPath(ImageLoader.imagePath(getActivity(), targetPath));
			}
		}

		@Override
		public void onError() {
			if (getActivity() != null) {
				mEmptyView.showMessage(R.string.failed_to_download_photo);
			}
		}
	}


	/**
	 * Handles only ACTION_NEWS broadcasts for the id in this activity's "news" extra; it is
	 * registered only when onCreate found no stored news.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals(DataManager.ACTION_NEWS)) {
					String id = intent.getStringExtra(DataManager.EXTRA_NEWS_ID);
					if (id != null) {
						String newsId = getIntent().getStringExtra("news");
						if (id.equals(newsId)) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							news = DataManager.getNews(getApplicationContext(), newsId);
							// Success needs both stored news and EXTRA_SUCCESS true; a missing
							// extra counts as failure.
							if (news != null && intent.getBooleanExtra(DataManager.EXTRA_SUCCESS, false)) {
								mAdapter.notifyDataSetChanged();
								initView();
								// At least one page is counted, because a news item without an
								// image list shows its main image.
								mPagesIndicator.setPagesCount(news.Images != null && news.Images.size() > 0 ? news.Images.size() : 1);
								checkViewState();
							} else {
								Toast.makeText(GalleryActivity.this, R.string.failed_to_download_single_news, Toast.LENGTH_SHORT).show();
								finish();
							}
						}

					}
				}
			}
		}
	};
	private News news;

	/**
	 * Requires non-null news. The caption shows the current image's Description rendered as HTML,
	 * or empty text when it is null.
	 */
	private void checkViewState() {
		int position = mViewPager.getCurrentItem();
		if (news.Images != null && news.Images.size() > 0) {
			final NewsImage newsImage = news.Images.get(position);
			mDescriptionView.setText(Html.fromHtml(newsImage.Description != null ? newsImage.Description : ""));
		}
		mPagesIndicator.setCurrentPage(position);
	}

	private class PMPagerAdapter extends FragmentStatePagerAdapter {
		public PMPagerAdapter() {
			super(GalleryActivity.this.getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			// Zero pages before the news is loaded. Three images give 3; no images give 1, whether
			// the main image or an empty-list fallback is shown.
			return news == null ? 0 : (showNewsImage ? 1 : (news.Images != null && news.Images.size() != 0 ? news.Images.size() : 1));
		}

		/**
		 * One listener shared by all pages; the caption is toggled only when there is an image
		 * list.
		 */
		private final View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!showNewsImage) {
					mDescriptionView.setVisibility(mDescriptionView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
				if (GalleryActivity.this.getSupportActionBar().isShowing()) {
					GalleryActivity.this.getSupportActionBar().hide();
				} else {
					GalleryActivity.this.getSupportActionBar().show();
				}
			}
		};

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages restored after the activity was recreated do not come from getItem.
			GalleryWebViewFragment fragment = (GalleryWebViewFragment) super.instantiateItem(container, position);
			fragment.onClickListener = onClickListener;
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			GalleryWebViewFragment fragment = new GalleryWebViewFragment();
			fragment.onClickListener = onClickListener;
			String urlString = null;
			String path = null;
			// Without an image list, or in single-image mode, the page uses the news's main image
			// and its path.
			if (!showNewsImage && news.Images != null && news.Images.size() != 0) {
				NewsImage newsImage = news.Images.get(position);
				urlString = newsImage.Url;
				path = DataManager.newsImagesPath(newsImage);
			} else {
				urlString = news.Image;
				path = DataManager.newsImagePath(news);
			}
			// Also set in the arguments so a page restored after recreation can find its image
			// again.
			fragment.targetPath = path;
			Bundle arguments = new Bundle();
			arguments.putString("url", urlString);
			arguments.putString("path", path);
			fragment.setArguments(arguments);
			String imagePath = ImageLoader.imagePath(GalleryActivity.this.getApplicationContext(), path);

			if (ImageLoader.setImage(GalleryActivity.this.getApplicationContext(), null, urlString, path, null, fragment) == ImageLoader.ImageSource.storage) {
				// The fragment has no view yet, so setPath only stores the path for later.
				fragment.setPath(imagePath);
			}

			return fragment;
		}
	}

	private ProgressDialog mProgressDialog;
	PMPagerAdapter mAdapter;
	private ViewPager mViewPager;
	private TextView mDescriptionView;
	/**
	 * True when the news is not a photo item and has no images, so the pager shows only
	 * news.Image.
	 */
	private boolean showNewsImage;
	private PagesIndicator mPagesIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_gallery_fs_layout);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		findViewById(android.R.id.content).setBackgroundColor(Color.BLACK);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mDescriptionView = (TextView) findViewById(R.id.description);
		mPagesIndicator = (PagesIndicator) findViewById(R.id.pages_indicator);

		String newsId = getIntent().getStringExtra("news");
		news = DataManager.getNews(this, newsId);

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.photo);

		// Must run before the adapter is set so showNewsImage is known when the pager first asks
		// for its page count.
		initView();
		mViewPager.setAdapter(mAdapter = new PMPagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				checkViewState();
				//remember page index
				Intent returnIntent = new Intent();
				returnIntent.putExtra("position", position);
				// setResult replaces any earlier result, so the caller receives the last page
				// shown.
				setResult(RESULT_CANCELED, returnIntent);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		if (news == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			mProgressDialog.show();
			// Registered before the download starts so that its broadcast is not missed.
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(DataManager.ACTION_NEWS));
			DataManager.downloadNews(this, newsId);
		} else {
			// Opens at the page the caller passed in "item_position", or 0.
			mViewPager.setCurrentItem(getIntent().getIntExtra("item_position", 0));
			mPagesIndicator.setPagesCount(news.Images != null && news.Images.size() > 0 ? news.Images.size() : 1);
			checkViewState();
		}
	}

	private void initView() {
		if (news != null) {
			// A non-empty image list makes the caption visible; otherwise it is hidden.
			showNewsImage = !news.IsPhotos && (news.Images == null || news.Images.size() == 0);
			if (news.Images != null && news.Images.size() != 0) {
				mDescriptionView.setVisibility(View.VISIBLE);
			} else {
				mDescriptionView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gallery, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including Up, returns "open_news" true to the caller and closes the
		// gallery.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("open_news", true);
		setResult(RESULT_CANCELED, returnIntent);
		// The result is set first: finish() hands on the result that is set at that moment.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		finish();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Removes the receiver registered in onCreate so it cannot fire after the activity is
		// gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
