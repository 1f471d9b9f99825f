/*
 * Shows one news item as a list of typed rows, and loads it in stages driven by local broadcasts.
 * onCreateView registers the receiver and asks DataManager to download the item. When ACTION_NEWS
 * arrives for the current id, the adapter rebuilds its rows from stored data, and "more" lists are
 * requested: subject first, then category. Each matching ACTION_MORE reply makes
 * ContentAdapter.loadNews add its block of related news. Links in the body that point to a news
 * path on the region host reopen this fragment in place with a fresh adapter, instead of leaving
 * the app.
 */
package com.solnonix.primamedia.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.GalleryActivity;
import com.solnonix.primamedia.app.activity.MainActivity;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.FavoritesManager;
import com.solnonix.primamedia.app.data.SettingsManager;
import com.solnonix.primamedia.app.data.model.Banner;
import com.solnonix.primamedia.app.data.model.Category;
import com.solnonix.primamedia.app.data.model.News;
import com.solnonix.primamedia.app.view.EmptyView;
import com.solnonix.primamedia.app.view.NewsListItemView;
import com.solnonix.primamedia.app.view.PhotoGalleryView;
import com.solnonix.primamedia.app.view.TkImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NewsContentFragment extends BaseFragment implements
	PhotoGalleryView.OnItemClickListener {

	/**
	 * Identifies the gallery's reply in onActivityResult.
	 */
	private static final short GALLERY_REQUEST_CODE = 15734;

	/**
	 * Id of the item on screen; broadcasts for any other id are ignored, and the favourites icon
	 * is looked up by it.
	 */
	private String newsId;
	private String title;
	/**
	 * The receiver sets these two flags; getCount reads them to choose what the empty view shows.
	 */
	private boolean successLoadData;
	private boolean didLoadData;

	/**
	 * Holds the gallery last inflated by getView, so onActivityResult can move it to the position
	 * the full-screen gallery ended on.
	 */
	private PhotoGalleryView mGalleryView;

	/**
	 * Parses the feed's date text, whose day and month names are English, which is why Locale.US
	 * is used.
	 */
	private static final DateFormat inputDateFormat = new SimpleDateFormat(
		"EEE, d MMMM yyyy HH:mm:ss Z", Locale.US);
	/**
	 * Both output formats print Russian month names; they share one zone, set below, so the day
	 * and the hour come from the same instant.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat(
		"d MMMM", new Locale("RU"));
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm",
		new Locale("RU"));

	{
		// An instance initializer: each new fragment sets the zone on the shared static date and
		// time formatters, so that day and time agree.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1100"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+1100"));
	}

	/**
	 * Replaced, never refilled, when openNews switches to another item, so its rows and banner
	 * rotation start over.
	 */
	private ContentAdapter mAdapter;

	private ListView mListView;
	private EmptyView mEmptyView;
	private ImageButton backButton;
	private ImageButton toFavsButton;
	private AppCompatTextView titleTextView;

	/**
	 * One row of the list. The constructor used decides the row type: news is set only for
	 * OTHER_NEWS rows and title only for OTHER_HEADER rows, and the click handler depends on this.
	 */
	private static class ListItem {

		public final ListItemType type;
		public final News news;
		public final String title;

		public ListItem(ListItemType type) {
			this.type = type;
			news = null;
			title = null;
		}

		public ListItem(News news) {
			type = ListItemType.OTHER_NEWS;
			this.news = news;
			title = null;
		}

		public ListItem(String title) {
			type = ListItemType.OTHER_HEADER;
			this.title = title;
			news = null;
		}
	}

	/**
	 * The ordinals double as ListView view types, so adding a constant also raises
	 * getViewTypeCount.
	 */
	private enum ListItemType {
		DATE,
		TITLE,
		SUBTITLE,
		GALLERY,
		CONTENT,
		ACTIONS,
		BANNER,
		OTHER_HEADER,
		OTHER_NEWS,
		DIVIDER;
	}

	/**
	 * Builds the rows lazily from DataManager's stored data rather than from the broadcasts'
	 * contents.
	 */
	private class ContentAdapter extends BaseAdapter {

		/**
		 * Fixed rows first, then the subject block inserted at newsOffset, then the category block
		 * appended at the end.
		 */
		private ArrayList<ListItem> items = new ArrayList<ListItem>();
		private News news;
		private ArrayList<Banner> banners;
		/**
		 * Next banner to show; getView advances it each time a banner row is bound, so banners
		 * rotate as the row scrolls back into view.
		 */
		private int bannerIndex;
		private boolean didLoadCategories;
		private boolean didLoadSubjects;
		/**
		 * Index just past the fixed rows. The subject block goes here, so it comes before the
		 * category block whichever one loads first.
		 */
		private int newsOffset;

		/**
		 * This runs from notifyDataSetChanged and, until the news is found, from getCount (rows that
		 * getCount adds unannounced make the ListView throw), so it must be safe to repeat. The
		 * fixed rows are built only once, the first time the news is found. Each "other news"
		 * block is added only once: its flag is set only when a non-empty list is found, so an
		 * empty result is retried on later calls.
		 */
		private void loadNews() {
			if (getActivity() != null && newsId != null) {
				if (news == null) {
					news = DataManager.getNews(getActivity(), newsId);
					banners = DataManager.getBanners(getActivity());

					if (news != null) {
						((MainActivity) getActivity()).setCurrentNews(news);

						// Rows are added only for fields that are present, so the number of fixed
						// rows varies from item to item; the three dividers and the actions row
						// are always there.
						if (news.Date != null) {
							items.add(new ListItem(ListItemType.DATE));
						}
						if (news.Title != null) {
							items.add(new ListItem(ListItemType.TITLE));
						}
						if (news.Subtitle != null) {
							items.add(new ListItem(ListItemType.SUBTITLE));
						}
						// One main image or a non-empty image list is enough for a gallery row.
						if (news.Image != null
							|| (news.Images != null && news.Images.size() > 0)) {
							items.add(new ListItem(ListItemType.GALLERY));
						}
						if (news.Content != null) {
							items.add(new ListItem(ListItemType.CONTENT));
						}

						items.add(new ListItem(ListItemType.DIVIDER));
						items.add(new ListItem(ListItemType.ACTIONS));
						items.add(new ListItem(ListItemType.DIVIDER));

						if (banners != null && banners.size() > 0) {
							items.add(new ListItem(ListItemType.BANNER));
						}
						items.add(new ListItem(ListItemType.DIVIDER));

						// With date, title, content, three dividers, actions and a banner, this is
						// 8; it marks where related news begins.
						newsOffset = items.size();
					}
				}

				if (news != null) {
					// A SubjectId or CategoryId of zero or less means there is no group, so no
					// request is made and no block is added.
					if (!didLoadSubjects && news.SubjectId > 0) {
						ArrayList<News> subjectNews = DataManager
							.moreForType(
								getActivity(),
								DataManager.MoreType.subject,
								Integer.toString(news.SubjectId), null);

						if (subjectNews != null && subjectNews.size() > 0) {
							didLoadSubjects = true;

							ArrayList<ListItem> subjectItems = new ArrayList<ListItem>();
							subjectItems.add(new ListItem(getResources().getString(
								R.string.other_subject_news)));
							// i walks the whole result while j counts rows taken, so skipping the
							// current item does not use up one of the three places. Example: if
							// the current item is second in the list, results 1, 3 and 4 are
							// shown.
							for (int i = 0, j = 0; i < subjectNews.size()
								&& j < 3; i++) {
								News n = subjectNews.get(i);
								if (!n.id.equals(news.id)) {
									subjectItems.add(new ListItem(n));
									subjectItems.add(new ListItem(
										ListItemType.DIVIDER));
									j++;
								}
							}

							// Inserting rather than appending keeps this block above the category
							// block when the category block has already been added.
							items.addAll(newsOffset, subjectItems);
						}
					}

					// Same selection as the subject block, but up to five rows, added at the end
					// of the list.
					if (!didLoadCategories && news.CategoryId > 0) {
						ArrayList<News> categoryNews = DataManager
							.moreForType(
								getActivity(),
								DataManager.MoreType.category,
								Integer.toString(news.CategoryId), null);

						if (categoryNews != null && categoryNews.size() > 0) {
							didLoadCategories = true;
							items.add(new ListItem(getResources().getString(
								R.string.other_rubric_news)));
							for (int i = 0, j = 0; i < categoryNews.size()
								&& j < 5; i++) {
								News n = categoryNews.get(i);
								if (!n.id.equals(news.id)) {
									items.add(new ListItem(n));
									items.add(new ListItem(
										ListItemType.DIVIDER));
									j++;
								}
							}
						}
					}
				}
			}
		}

		/**
		 * getItemId uses each ListItem's identity hash code, which stays the same for a given row
		 * object while other rows are inserted around it.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Rebuilds the rows before the ListView is told to re-read them, so the new count and rows
		 * are seen together.
		 */
		@Override
		public void notifyDataSetChanged() {
			loadNews();
			super.notifyDataSetChanged();
		}

		/**
		 * Also drives the empty view: while there are no rows it shows progress until a download
		 * reply arrives, then a "no news" or "download failed" message.
		 */
		@Override
		public int getCount() {
			if (getActivity() == null)
				return 0;

			// Lets the item show at once when it is already stored, before any broadcast arrives.
			if (news == null) loadNews();

			int count = items.size();

			if (count == 0) {
				if (didLoadData) {
					mEmptyView
						.showMessage(successLoadData ? R.string.no_news
							: R.string.failed_to_download_news);
				} else {
					mEmptyView.showProgress();
				}
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * The ListView hands back only a convertView of the same type, so getView can fill content
		 * rows once, when they are inflated.
		 */
		@Override
		public int getViewTypeCount() {
			return ListItemType.values().length;
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type.ordinal();
		}

		@Override
		public long getItemId(int position) {
			// Rows have no backing objects, so getItem returns null; clicks read mAdapter.items
			// directly.
			return items.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getActivity() == null) {
				return new View(parent.getContext());
			}

			ListItem item = items.get(position);

			// Content rows are filled only when inflated. Banner, header and related-news rows are
			// rebound below on every call, because their content changes with the position or the
			// rotation.
			if (convertView == null) {
				switch (item.type) {
				case DATE: {
					convertView = getActivity().getLayoutInflater().inflate(
						R.layout.news_content_date_layout, parent, false);

					// If the date cannot be parsed, the catch leaves both fields blank instead of
					// failing the row.
					try {
						assert (convertView != null);
						TextView date = (TextView) convertView
							.findViewById(R.id.date);
						TextView time = (TextView) convertView
							.findViewById(R.id.time);
						date.setText(dateFormat.format(inputDateFormat
							.parse(news.Date)));
						time.setText(timeFormat.format(inputDateFormat
							.parse(news.Date)));
					}
					catch (Throwable t) {
					}
				}
				break;
				case TITLE: {
					convertView = getActivity().getLayoutInflater().inflate(
						R.layout.news_content_title, parent, false);
					if (convertView != null) {
						((TextView) convertView).setText(Html
							.fromHtml(news.Title));
					}
				}
				break;
				case SUBTITLE: {
					convertView = getActivity().getLayoutInflater().inflate(
						R.layout.news_content_subtitle, parent, false);
					if (convertView != null) {
						TextView textView = (TextView) convertView;
						textView.setText(Html.fromHtml(news.Subtitle));
						textView.setMovementMethod(LinkMovementMethod
							.getInstance());
					}
				}
				break;
				case GALLERY: {
					mGalleryView = (PhotoGalleryView) getActivity()
						.getLayoutInflater().inflate(
							R.layout.photo_gallery_layout, parent, false);
					if (mGalleryView != null) {
						mGalleryView.setOnItemClickListener(NewsContentFragment.this);
						ViewGroup.LayoutParams params = mGalleryView
							.getViewPager().getLayoutParams();
						if (params != null) {
							// Gives the pager a 3:2 shape from the list width. Example: width 900
							// gives 900 / 1.5 = 600 pixels high.
							params.height = (int) (parent
								.getMeasuredWidth() / (3.0 / 2.0));
						}
						mGalleryView.setNews(news);
					}

					convertView = mGalleryView;
				}
				break;
				case CONTENT: {
					convertView = getActivity().getLayoutInflater().inflate(
						R.layout.news_content_text, parent, false);
					if (convertView instanceof TextView) {
						TextView textView = (TextView) convertView;

						// The saved setting is an index into these sizes in sp, so it must be 0, 1
						// or 2.
						int[] textSizes = new int[] {16, 20, 24};
						textView.setTextSize(textSizes[SettingsManager
							.getTextSize(getActivity())]);
						textView.setLinkTextColor(getResources().getColor(
							R.color.tint));

						// Catches link taps in the body so that links to other items open here;
						// any other touch or link falls through to the normal link handling.
						MovementMethod mm = new LinkMovementMethod() {

							@Override
							public boolean onTouchEvent(TextView widget,
								Spannable buffer, MotionEvent event) {
								int action = event.getAction();

								if (action == MotionEvent.ACTION_UP) {
									int x = (int) event.getX();
									int y = (int) event.getY();

									// Turns the touch point into text coordinates: padding is
									// removed and scroll added, then the layout maps the line and
									// x to a character offset.
									x -= widget.getTotalPaddingLeft();
									y -= widget.getTotalPaddingTop();

									x += widget.getScrollX();
									y += widget.getScrollY();

									Layout layout = widget.getLayout();
									int line = layout.getLineForVertical(y);
									int off = layout
										.getOffsetForHorizontal(line, x);

									URLSpan[] link = buffer.getSpans(off, off,
										URLSpan.class);

									if (link.length != 0) {
										String url = link[0].getURL();
										if (url.startsWith("http://") || url.startsWith("https://")) {
											Uri uri = Uri.parse(url.toLowerCase());
											if (uri.getHost().equals(DataManager.getRegionTitle(getActivity()).toLowerCase())) {
												// The URL was lowercased, so the id is too. Example:
												// the path "/news/a/b/123" splits to "", "news",
												// "a", "b", "123"; there are 5 parts, parts[1] is
												// "news" and the id is "123".
												String[] parts = uri.getPath().split("/");
												if (parts.length > 4) {
													String name = parts[1];
													String linkedNewsId = parts[4];
													if (name.equals("news")) {
														openNews(linkedNewsId);
														return true;
													}
												}
											}
										}
									}
								}

								return super.onTouchEvent(widget, buffer,
									event);
							}
						};
						textView.setMovementMethod(mm);

						// The marker in the body shows where a tappable "open video" label goes;
						// the video URL only replaces it when some app can open it.
						if (news.Video != null
							&& news.Content.contains("##HTML##")) {
							boolean found = false;
							String videoUrl = news.Video;
							// A scheme-relative URL such as "//host/clip" gets "http:" so it can
							// be parsed and resolved.
							if (videoUrl.startsWith("//")) {
								videoUrl = "http:" + videoUrl;
							}
							if (videoUrl.trim().length() > 0
								&& videoUrl.startsWith("http")) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(videoUrl));
								PackageManager packageManager = getActivity()
									.getPackageManager();
								List<ResolveInfo> list = packageManager == null ? null
									: packageManager.queryIntentActivities(
										intent, 0);
								found = list != null && list.size() > 0;
							}
							// If no app can handle the video, the marker is removed and the body
							// is shown whole; break ends this case.
							if (!found) {
								textView.setText(Html.fromHtml(news.Content
									.replace("##HTML##", "")));
								break;
							}

							final String clickUrl = videoUrl;
							// The limit of -1 keeps a trailing empty part, and contains() above
							// ensures the marker is present, so parts[1] always exists.
							String[] parts = news.Content.split("##HTML##", -1);

							textView.setText(Html.fromHtml(parts[0]));

							SpannableString ss = new SpannableString(
								getResources().getString(R.string.open_video)
									.toUpperCase());
							ss.setSpan(new NoUnderlineClickableSpan() {
								public void onClick(View widget) {
									getActivity()
										.startActivity(
											new Intent(Intent.ACTION_VIEW, Uri
												.parse(clickUrl)));
								}
							}, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							ss.setSpan(new ForegroundColorSpan(getResources()
								.getColor(R.color.tint)), 0, ss.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							ss.setSpan(new StyleSpan(Typeface.BOLD), 0,
								ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							textView.append(ss);

							textView.append(Html.fromHtml("<br><br>"));
							textView.append(Html.fromHtml(parts[1]));
						} else {
							textView.setText(Html.fromHtml(news.Content));
						}
					}
				}
				break;
				case ACTIONS: {
					convertView = getActivity().getLayoutInflater().inflate(
						R.layout.news_content_actions_layout, parent, false);
					if (convertView != null) {
						int count = 0;
						// An unparsable count stays 0, so only the label is shown. Example: " 12 "
						// trims and parses to 12, and the label then ends with ": 12".
						if (news.CommCount != null) {
							try {
								count = Integer.parseInt(news.CommCount
									.trim());
							}
							catch (Throwable ignore) {
							}
						}
						TextView tv = (TextView) convertView
							.findViewById(R.id.comments);
						tv.setText(getResources().getString(R.string.comments)
							+ (count > 0 ? ": " + count : ""));
					}
				}
				break;
				case BANNER: {
					convertView = new TkImageView(getActivity());
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// the banner currently shown by this view
							Banner banner = (Banner) view.getTag();
							Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(banner.Url));
							PackageManager packageManager = getActivity()
								.getPackageManager();
							List<ResolveInfo> list = packageManager == null ? null
								: packageManager
								.queryIntentActivities(
									intent, 0);
							if (list != null && list.size() > 0) {
								startActivity(intent);
							}
						}
					});
				}
				break;
				case OTHER_HEADER: {
					convertView = getActivity().getLayoutInflater().inflate(
						R.layout.news_content_other_news_header, parent, false);
				}
				break;
				case OTHER_NEWS: {
					convertView = getActivity().getLayoutInflater().inflate(
						R.layout.news_list_item, parent, false);
				}
				break;
				case DIVIDER: {
					convertView = new View(getActivity());
					// Half a dip in pixels, cast down. At density 1 this is 0, so a minimum of 1
					// pixel keeps the line visible; at density 3, 1.5 becomes 1.
					final int minHeight = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 0.5f, getResources()
							.getDisplayMetrics());
					convertView
						.setMinimumHeight(minHeight == 0 ? 1 : minHeight);
					convertView
						.setBackgroundResource(R.drawable.list_divider_bg);
				}
				break;
				}
			}

			// Null for row types whose view is not a TextView; only OTHER_HEADER uses it below.
			TextView textView = (convertView instanceof TextView) ? (TextView) convertView
				: null;

			switch (item.type) {
			case BANNER: {
				if (convertView instanceof TkImageView) {
					TkImageView imageView = (TkImageView) convertView;
					imageView.setBackgroundColor(Color.WHITE);
					imageView.setWrapByHeight(true);
					// The tag ties the view to the banner it shows, so the click listener opens
					// that banner's Url.
					final Banner banner = banners.get(bannerIndex);
					imageView.setTag(banner);
					imageView.setBitmap(banner.Image,
						DataManager.bannerImagePath(banner),
						null);
					// Wraps around: with 3 banners the index goes 0, 1, 2, 0.
					bannerIndex = (bannerIndex + 1) % banners.size();
				}
			}
			break;
			case OTHER_HEADER:
				assert (textView != null);
				textView.setText(item.title);
				break;
			case OTHER_NEWS: {
				NewsListItemView newsListItemView = (convertView instanceof NewsListItemView) ? (NewsListItemView) convertView
					: null;
				assert (newsListItemView != null);
				newsListItemView.setNews(item.news);
			}
			break;
			}

			return convertView;
		}
	}

	/**
	 * Also refreshes the favourites icon, since membership is looked up by id.
	 */
	public void setNewsId(String id) {
		newsId = id;
		checkToFavsButton();
	}

	/**
	 * Starts over for another item: the flags are cleared so the empty view shows progress, and a
	 * new adapter drops the old rows. The download reply then drives loading through the receiver.
	 */
	private void openNews(String id) {
		setNewsId(id);
		successLoadData = false;
		didLoadData = false;
		mListView.setAdapter(mAdapter = new ContentAdapter());
		DataManager.downloadNews(getActivity(), id);
	}

	/**
	 * Gives the fragment an arguments bundle from the start, before it is added.
	 */
	public NewsContentFragment() {
		super();
		setArguments(new Bundle());
	}

	/**
	 * Stores the text so that onCreateView can apply it if the header view does not exist yet.
	 */
	public void setTitle(String t) {
		title = t;

		if (titleTextView != null) {
			titleTextView.setText(Html.fromHtml(title));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Both actions are needed: ACTION_NEWS starts the item's rows and ACTION_MORE adds the
		// related blocks. The registration is undone in onDestroyView.
		IntentFilter filter = new IntentFilter(DataManager.ACTION_MORE);
		filter.addAction(DataManager.ACTION_NEWS);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
			receiver, filter);

		final View view = inflater.inflate(R.layout.fragment_news_content, container,
			false);
		assert (view != null);

		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setEmptyView(mEmptyView = (EmptyView) view
			.findViewById(android.R.id.empty));
		// setAdapter reads getCount, which may already load a stored item; the check on
		// mAdapter.news below depends on this.
		mListView.setAdapter(mAdapter = new ContentAdapter());

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
				// Only related-news rows carry a News, so taps on the other rows do nothing.
				ListItem item = mAdapter.items.get(position);
				if (item.news != null) {
					openNews(item.news.id);
				}
			}
		});

		titleTextView = (AppCompatTextView) view
			.findViewById(R.id.header_title);
		if (title != null && titleTextView != null) {
			titleTextView.setText(Html.fromHtml(title));
		}
		backButton = (ImageButton) view.findViewById(R.id.back);
		// Leaves room for the back button's width on both sides. Example: 1080 minus 2 × 144 gives
		// 792. The layout listener below corrects this once real widths are known.
		titleTextView.setMaxWidth(container.getMeasuredWidth()
			- backButton.getMeasuredWidth() * 2);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).popFragment();
			}
		});
		toFavsButton = (ImageButton) view.findViewById(R.id.to_favs);
		toFavsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggling waits until the item is loaded, because adding needs the News object,
				// while removing needs only the id.
				if (mAdapter != null && mAdapter.news != null) {
					if (FavoritesManager.isInFavorites(getActivity(), newsId)) {
						FavoritesManager.removeFromFavorites(getActivity(),
							newsId);
					} else {
						FavoritesManager.addToFavorites(getActivity(),
							mAdapter.news);
					}
					checkToFavsButton();
				}
			}
		});

		checkToFavsButton();

		ViewTreeObserver vto = view.getViewTreeObserver();
		assert (vto != null);
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Only a changed width is set: setMaxWidth requests another layout.
				if (backButton != null && titleTextView.getMaxWidth() != view.getMeasuredWidth() - backButton.getMeasuredWidth() * 2) {
					titleTextView.setMaxWidth(view.getMeasuredWidth()
						- backButton.getMeasuredWidth() * 2);
				}
			}
		});

		// A stored item lets the header show its category title now. Otherwise a download is
		// requested, and the reply is handled by the receiver.
		if (mAdapter.news == null) {
			DataManager.downloadNews(getActivity(), newsId);
		} else {
			// Prefers the category list's entry and falls back to the category carried by the
			// item, then to a generic label.
			Category category = DataManager.getCategory(getActivity(),
				Integer.toString(mAdapter.news.CategoryId));
			if (category == null) {
				category = mAdapter.news.Category;
			}
			if (category != null) {
				setTitle(category.title);
			} else {
				setTitle(getResources().getString(R.string.unknown_rubric_news));
			}
		}

		return view;
	}

	/**
	 * Shows a filled or an empty icon depending on whether the id is in favourites; before the
	 * view exists this does nothing.
	 */
	private void checkToFavsButton() {
		if (toFavsButton != null && newsId != null && getActivity() != null) {
			toFavsButton
				.setImageDrawable(getResources()
					.getDrawable(
						FavoritesManager.isInFavorites(getActivity(), newsId) ? R.drawable.ic_action_important
							: R.drawable.ic_action_not_important));
		}
	}

	/**
	 * Tells MainActivity which item is current when it was already loaded before the activity
	 * finished creating; loadNews does the same when it loads later.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mAdapter != null && mAdapter.news != null) {
			((MainActivity) getActivity()).setCurrentNews(mAdapter.news);
		}
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
			receiver);
		super.onDestroyView();
	}

	/**
	 * Clears the current item in MainActivity so it does not keep pointing at this fragment's
	 * news.
	 */
	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
			receiver);
		((MainActivity) getActivity()).setCurrentNews(null);
		super.onDestroy();
	}

	/**
	 * Does nothing once isDestroyed reports true or there is no activity, since both branches use
	 * getActivity.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action == null || isDestroyed()) {
					return;
				}

				Activity activity = getActivity();
				if (activity == null) {
					return;
				}

				// Replies for other ids are dropped, so a late reply for an item opened earlier
				// cannot change this one.
				if (action.equals(DataManager.ACTION_NEWS)) {
					String id = intent.getStringExtra(DataManager.EXTRA_NEWS_ID);
					assert (id != null);
					if (!id.equals(newsId))
						return;
					successLoadData = intent.getBooleanExtra(
						DataManager.EXTRA_SUCCESS, false);
					didLoadData = true;
					mAdapter.notifyDataSetChanged();
					// Only one request is sent here: the subject list if there is one, otherwise
					// the category list. The ACTION_MORE branch then requests the category list
					// after the subject reply.
					if (mAdapter.news != null) {
						if (mAdapter.news.SubjectId > 0) {
							DataManager.downloadMore(activity,
								DataManager.MoreType.subject,
								Integer.toString(mAdapter.news.SubjectId), null);
						} else if (mAdapter.news.CategoryId > 0) {
							DataManager.downloadMore(activity,
								DataManager.MoreType.category,
								Integer.toString(mAdapter.news.CategoryId),
								null);
						}
					}
				}
				// The type is sent as a MoreType ordinal and turned back into the constant here.
				if (action.equals(DataManager.ACTION_MORE)) {
					String id = intent
						.getStringExtra(DataManager.EXTRA_MORE_ID);
					assert (id != null);
					DataManager.MoreType type = DataManager.MoreType
						.values()[intent
						.getIntExtra(DataManager.EXTRA_MORE_TYPE, -1)];
					String last = intent
						.getStringExtra(DataManager.EXTRA_MORE_LAST_TIME);
					// Only the first page counts (no last-time extra), and only for this item's
					// category or subject id, so paging replies for other lists are ignored.
					if (last == null && mAdapter.news != null) {
						if (type == DataManager.MoreType.category
							&& id.equals(Integer
								.toString(mAdapter.news.CategoryId))
							|| type == DataManager.MoreType.subject
							&& id.equals(Integer
								.toString(mAdapter.news.SubjectId))) {
							mAdapter.notifyDataSetChanged();
							// Chains the category request after the subject reply, so the two
							// blocks load one after the other.
							if (type == DataManager.MoreType.subject
								&& mAdapter.news.CategoryId > 0) {
								DataManager
									.downloadMore(
										activity,
										DataManager.MoreType.category,
										Integer.toString(mAdapter.news.CategoryId),
										null);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Opens the full-screen gallery at the tapped image. GalleryActivity loads the item by id, and
	 * its reply sends back the position it ended on.
	 */
	@Override
	public void onItemClicked(final int position) {
		Intent i = new Intent(getActivity(), GalleryActivity.class);
		i.putExtra("news", newsId);
		i.putExtra("item_position", position);
		startActivityForResult(i, GALLERY_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == GALLERY_REQUEST_CODE && data != null) {
			// Posted rather than run at once, so the gallery moves on a later pass of the main
			// thread's message loop, after the current work is done.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					mGalleryView.setPosition(data.getIntExtra("position", 0));
				}
			});
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Keeps the colour and other drawing from the base span and removes only the underline, so the
	 * video label looks like a plain bold tinted word.
	 */
	private abstract static class NoUnderlineClickableSpan extends ClickableSpan {
		public NoUnderlineClickableSpan() {
			super();
		}
		@Override
		public void updateDrawState(TextPaint drawState) {
			super.updateDrawState(drawState);
			drawState.setUnderlineText(false);
		}
	}
}
