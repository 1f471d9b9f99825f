/*
 * Binds one chat entry to a list row. After inflation it looks up a title, a time and a preview
 * image view, and setChat fills them. A chat set before inflation is kept and applied once
 * onFinishInflate has found the child views, so the two calls may come in either order.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.data.model.Chat;

public class ChatItemView extends LinearLayout {

    private TextView titleTextView;
    private TextView timeTextView;
    private TkImageView preview;

    private Chat chat;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = (TextView) findViewById(R.id.title);
        timeTextView = (TextView) findViewById(R.id.time);
        preview = (TkImageView) findViewById(R.id.preview);
        preview.setWrapByHeight(true);
        // setChat may have run before the children existed, so it is replayed here with the stored
        // chat.
        if (chat != null) {
            setChat(chat);
        }
    }


    public ChatItemView(Context context) {
        super(context);
    }

    public ChatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setChat(Chat chat) {
        this.chat = chat;
        // Before inflation only the chat is stored, and the views are filled later from
        // onFinishInflate.
        if (titleTextView != null) {
            titleTextView.setText(Html.fromHtml(chat.title));
            // A failure while setting the time is only logged, and the preview is still filled.
            try {
                timeTextView.setText(chat.Date);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // An image counts only if, after trimming, it is non-blank and starts with "http".
            // Anything else, including null, hides the preview so the row collapses.
            if (chat.Image != null && chat.Image.trim().length() != 0 && chat.Image.trim().startsWith("http")) {
                preview.setVisibility(View.VISIBLE);
                preview.setBitmap(chat.Image.trim(), null, null);
            } else {
                preview.setVisibility(View.GONE);
            }

        }
    }
}
