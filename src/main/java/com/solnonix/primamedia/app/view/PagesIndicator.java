/*
 * Draws a row of dots, one per page, with the current page highlighted. When the dots do not fit
 * the measured width, it falls back to a right-aligned text counter formatted from a string
 * resource. setPagesCount rebuilds the dots and resets to the first page. setCurrentPage then
 * updates either the dots or the counter, depending on which is attached. With fewer than two
 * pages nothing is shown in the row.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobilein.pm.R;

public class PagesIndicator extends LinearLayout {

    /**
     * Zero-based index of the highlighted dot.
     */
    private int currentPage;
    private int pagesCount;

    int dotSize;
    int margin;
    private TextView countView;
    private String format;

    private void initView() {
        setGravity(Gravity.CENTER);
        Context context = getContext();
        if (context == null) {
            throw new RuntimeException();
        }
        // 10 dp dots with 6 dp margins, converted to pixels once from the display density.
        dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        format = context.getResources().getString(R.string.photos_count_format);
        countView = new TextView(context);
        // The height equals a dot plus its top and bottom margins, so swapping the dots for the
        // counter keeps the row height.
        countView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dotSize + margin * 2));
        countView.setPadding(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()), 0);
        countView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        countView.setTextSize(13);
        countView.setTextColor(Color.WHITE);
    }

    public PagesIndicator(Context context) {
        super(context);
        initView();
    }

    public PagesIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PagesIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView();
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
        Context context = getContext();
        if (context == null) {
            throw new NullPointerException();
        }
        // Clears both the dots and the counter, so the next measure may choose dots again. The
        // new dots start from the first page.
        while (getChildCount() > 0) {
            removeViewAt(0);
        }
        currentPage = 0;
        // With zero or one page the row is left empty.
        if(pagesCount < 2) {
            return;
        }
        // Each dot is dotSize square, with margin above and below and half a margin on each side,
        // so it takes dotSize plus margin across.
        for (int i = 0; i < pagesCount; ++i) {
            View view = new View(getContext());
            LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.bottomMargin = margin;
            params.topMargin = margin;
            params.leftMargin = margin / 2;
            params.rightMargin = margin / 2;
            view.setLayoutParams(params);
            view.setBackgroundResource(R.drawable.page_indicator);
            addView(view);
        }
        if (pagesCount > 0) {
            setCurrentPage(0);
        }
        setVisibility(pagesCount > 1 ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Not enough room for the dots: replace them with a text counter
        if (countView.getParent() == null && pagesCount > 1 && getMeasuredWidth() < (margin + dotSize) * pagesCount) {
            // With 10 dp dots, 6 dp margins and 20 pages, the dots need 320 dp, and a narrower
            // width swaps in the counter. Once attached, the counter stays until setPagesCount
            // clears it.
            while (getChildCount() > 0) {
                removeViewAt(0);
            }
            addView(countView);
            // The counter is one-based: page index 2 of 5 is passed as 3 and 5.
            countView.setText(String.format(format, currentPage + 1, pagesCount));
            // Measured again so the size reflects the counter instead of the removed dots.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Ignored with fewer than two pages. In counter mode any page value is printed, and
     * currentPage is left unchanged. In dot mode an out-of-range page is ignored. Otherwise the
     * old dot is reset and the new one highlighted.
     */
    public void setCurrentPage(int page) {

        if (pagesCount < 2) {
            return;
        }

        if (countView.getParent() != null) {
            countView.setText(String.format(format, page + 1, pagesCount));
        } else {
            if (page < 0 || page > (pagesCount - 1)) {
                return;
            }
            View prev = getChildAt(currentPage);
            if (prev == null) {
                throw new NullPointerException();
            }
            View cur = getChildAt(page);
            if (cur == null) {
                throw new NullPointerException();
            }
            prev.setBackgroundResource(R.drawable.page_indicator);
            cur.setBackgroundResource(R.drawable.page_indicator_current);
            currentPage = page;
        }
    }
}
