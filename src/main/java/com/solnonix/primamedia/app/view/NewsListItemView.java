/*
 * Binds one news item to a list row: an HTML title, a reformatted publish date, an optional
 * preview image and two optional marker labels. An item set before inflation is kept and applied
 * from onFinishInflate. Dates are parsed with a US-locale pattern and printed with a Russian
 * locale in a fixed GMT+11 zone.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.News;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsListItemView extends LinearLayout {

    private TextView titleTextView;
    private TextView dateTextView;
    private TextView urgentlyTextView;
    private TextView lightningTextView;
    private TkImageView preview;

    private News news;

    /**
     * Both formats are static and shared by all rows, so the zone set in either constructor
     * applies to every row's output.
     */
    private static final DateFormat inputDateFormat = new SimpleDateFormat("EEE, d MMMM yyyy HH:mm:ss Z", Locale.US);
    private static final DateFormat dateFormat = new SimpleDateFormat("d MMMM,  HH:mm", new Locale("RU"));

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = (TextView) findViewById(R.id.title);
        dateTextView = (TextView) findViewById(R.id.date);
        urgentlyTextView = (TextView) findViewById(R.id.urgently);
        lightningTextView = (TextView) findViewById(R.id.lightning);
        preview = (TkImageView) findViewById(R.id.preview);
        if (news != null) {
            setNews(news);
        }
    }


    public NewsListItemView(Context context) {
        super(context);
        // Sets the shared formatter's zone each time a row is built, always to the same value.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1100"));
    }

    public NewsListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1100"));
    }


    public void setNews(News news) {
        this.news = news;
        // Before inflation only the item is stored, and the views are filled later from
        // onFinishInflate.
        if (titleTextView != null) {
            titleTextView.setText(Html.fromHtml(news.Title));
            try {
                // A missing or unparsable date leaves the date view empty.
                Date date = new Date(inputDateFormat.parse(news.Date).getTime());
                dateTextView.setText(dateFormat.format(date));
            } catch (Throwable t) {
                dateTextView.setText("");
                t.printStackTrace();
            }
            // The preview is shown only for a trimmed, non-blank value starting with "http". It
            // gets the URL and its DataManager preview path. Otherwise the preview is removed from
            // the layout.
            if (news.Image266x136 != null && news.Image266x136.trim().length() != 0 && news.Image266x136.trim().startsWith("http")) {
                preview.setVisibility(View.VISIBLE);
                preview.setBitmap(news.Image266x136.trim(), DataManager.newsPreviewPath(news), null);
            } else {
                preview.setVisibility(View.GONE);
            }
            // Both markers are reset before the flags are read, so a view bound a second time does
            // not keep a marker from its previous item.
            urgentlyTextView.setVisibility(GONE);
            lightningTextView.setVisibility(GONE);

            if(news.IsUrgentlyMark) {
                urgentlyTextView.setVisibility(View.VISIBLE);
            }
            if(news.IsLightningMark) {
                lightningTextView.setVisibility(View.VISIBLE);
            }

        }
    }
}
