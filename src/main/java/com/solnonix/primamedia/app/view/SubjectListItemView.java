/*
 * List row for a Subject that shows its HTML title, the title of its news item, a formatted date
 * and an optional preview image. setSubject may run before inflation: the subject is kept, and
 * onFinishInflate replays it once the child views have been found.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.DataManager;
import com.solnonix.primamedia.app.data.model.Subject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SubjectListItemView extends LinearLayout {

    /**
     * One formatter is shared by every row and prints Russian month names. Each constructor sets
     * its time zone to the fixed GMT+04:00 offset.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat(
            "d MMMM,  HH:mm", new Locale("RU"));
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TkImageView preview;
    private Subject subject;
    private TextView dateTextView;

    /* ----- constructors ----- */
    public SubjectListItemView(Context context) {
        super(context);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0400"));
    }

    public SubjectListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0400"));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = (TextView) findViewById(R.id.title);
        subtitleTextView = (TextView) findViewById(R.id.subtitle);
        preview = (TkImageView) findViewById(R.id.preview);
        dateTextView = (TextView) findViewById(R.id.date);
        if (subject != null)
            setSubject(subject);
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
        // The child views are not looked up yet; onFinishInflate calls back with the stored
        // subject.
        if (titleTextView == null)
            return;

        titleTextView.setText(Html.fromHtml(subject.title));
        subtitleTextView.setText(Html.fromHtml(subject.TitleOfNewsItem));

        // date holds epoch seconds as a decimal string, so "60" becomes 60,000 ms. A non-numeric
        // value makes Long.parseLong throw NumberFormatException.
        if(subject.date!=null){
            dateTextView.setText(dateFormat.format(new Date(Long.parseLong(subject.date) * 1000)));
        } else {
            dateTextView.setText("");
        }

        // Only values whose trimmed form starts with "http" are loaded; blank or other values hide
        // the preview completely.
        if (subject.Image == null || subject.Image.trim().length() == 0
                || !subject.Image.trim().startsWith("http")) {
            preview.setVisibility(GONE);
        } else {
            preview.setVisibility(VISIBLE);
            preview.setBitmap(subject.Image.trim(),
                    DataManager.subjectPreviewPath(subject),
                    null);
        }
    }
}
