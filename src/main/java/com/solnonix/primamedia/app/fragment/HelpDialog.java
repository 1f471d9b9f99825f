/*
 * Shows a full-screen help overlay over MainActivity. The overlay darkens the screen except for
 * soft-edged holes over a menu button, a subjects tab strip and a photo pager, and draws arrows
 * and captions beside each hole. onCreateView gets the on-screen rectangles of the tab strip and
 * the pager from the activity's NewsSectionsFragment and shifts them into the dialog's
 * coordinates. It stores them in HelpOverlayView and then calls that view's reset methods, so the
 * shaders match the stored fields. The later lifecycle callbacks make the window transparent, turn
 * on tap-to-dismiss after a second, and recycle the view's arrow bitmaps.
 */
package com.solnonix.primamedia.app.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mobilein.pm.R;
import com.solnonix.primamedia.app.activity.MainActivity;

public class HelpDialog extends DialogFragment {

	/**
	 * Below this API level, holes are softened with a blur mask and a plain rounded rect instead
	 * of gradient shaders, and the backdrop alpha is 0.7 instead of 0.8.
	 */
	private static final int compatVersion = Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	HelpOverlayView overlayView;

	public HelpDialog() {
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		overlayView = new HelpOverlayView(getActivity());

		View contentView;

		Rect visibleFrame = new Rect();
		// visibleFrame.top is subtracted from the fragment's rectangles below, so they line up
		// with this dialog's content.
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

		int shiftTop = visibleFrame.top;
		MainActivity activity = (MainActivity) getActivity();
		NewsSectionsFragment sectionsFragment = activity.getNewsSectionsFragment();

		Rect subjectsRect = sectionsFragment.getSubjectsTabVisibleRects();

		// With no tab rect, an empty view is shown. overlayView was still built, so onDestroy can
		// recycle its bitmaps either way.
		if (subjectsRect == null) {
			contentView = new View(getActivity());
		} else {

			// Together these lines grow the rect 10dp up and down and shrink it 20dp on each side.
			// For example, with shiftTop 50 px and 1dp = 2 px, the rect (0,100,400,160) becomes
			// (40,30,360,130).
			subjectsRect.top -= shiftTop + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			subjectsRect.bottom -= shiftTop - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			subjectsRect.left += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
			subjectsRect.right -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

			overlayView.rubricX = subjectsRect.left;
			overlayView.rubricY = subjectsRect.top;
			overlayView.rubricW = subjectsRect.right - subjectsRect.left;
			overlayView.rubricH = subjectsRect.bottom - subjectsRect.top;
			// Must run after the four fields are set. On older APIs it also adjusts those fields.
			overlayView.resetRubricShader();

			Rect photoRect = sectionsFragment.getPhotoPagesVisibleRects();

			photoRect.top -= shiftTop;
			photoRect.bottom -= shiftTop;

			// The hole is centred in the pager with a radius of a fifth of its width; a 500 px
			// wide pager gives a radius of 100 px.
			overlayView.photoX = photoRect.left + ((photoRect.right - photoRect.left) / 2);
			overlayView.photoY = photoRect.top + ((photoRect.bottom - photoRect.top) / 2);
			overlayView.photoRadius = (photoRect.right - photoRect.left) / 5;
			overlayView.resetPhotoPagesShader();

			overlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			LinearLayout overlayLayout = new LinearLayout(getActivity());
			overlayLayout.addView(overlayView);
			contentView = overlayLayout;

		}

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Window w = getDialog().getWindow();
		// The window is transparent and not dimmed, so the only dimming is HelpOverlayView's own,
		// holes included. RGBA_8888 keeps the translucent gradients.
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		w.setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	public void onDestroy() {
		// The bitmaps are decoded in initView, and overlayView exists whichever branch
		// onCreateView took, so these calls never see a null field.
		overlayView.newsScrollingArrow.recycle();
		overlayView.photoArrow.recycle();
		overlayView.rubricArrow.recycle();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		final MainActivity activity = (MainActivity) getActivity();
		// Built during onResume on the main thread, so the runnable also runs on that thread's
		// looper.
		Handler h = new Handler();
		// For the first second taps do not dismiss. After that a tap on the shown view (the
		// overlay or the empty view) closes the dialog and the activity takes touches again.
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				// getView() is null if the view was torn down within the delay.
				if (getView() != null) {
					getView().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
				}
				// Runs even when the view is gone, so the activity always regains touches.
				activity.setIgnoreTouches(false);
			}
		}, 1000);
	}

	/**
	 * Draws the darkened backdrop, erases the holes with a CLEAR transfer mode, then draws arrows
	 * and labels on top. Its hole geometry comes from package access by HelpDialog, except the
	 * menu hole, which is fixed in dp.
	 */
	private static class HelpOverlayView extends View {
		private int bgColor;
		private Paint paint;
		private Rect fullRect;
		private BlurMaskFilter blurMaskFilter;
		private PorterDuffXfermode xfermode;

		private int menuRadius;
		private int menuX;
		private int menuY;

		private int rubricX;
		private int rubricY;
		private int rubricW;
		private int rubricH;

		private RadialGradient menuShader;
		private RadialGradient photoShader;
		private LinearGradient rubricShader;
		private RadialGradient rubricShaderR1;
		private RadialGradient rubricShaderR2;

		private RectF rubricRect;
		private float rrectRadius;

		private int photoX;
		private int photoY;
		private int photoRadius;

		private Bitmap rubricArrow;
		private Bitmap photoArrow;
		private Bitmap newsScrollingArrow;

		private int arrowX;
		private int arrowY;

		private int rubricTextOffsetX;
		private int newsScrollingOffsetY;

		private int newsScrollingTextOffsetX;
		private int newsScrollingTextOffsetY;

		private int textSize;

		private String rubrics;
		private String openMenu;
		private String photoScrolling;
		private String newsScrolling;

		private HelpOverlayView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initView();
		}

		private HelpOverlayView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView();
		}

		private HelpOverlayView(Context context) {
			super(context);
			initView();
		}

		/**
		 * Loads the captions and arrow bitmaps and converts every offset from dp to pixels once,
		 * so onDraw does no resource lookups.
		 */
		private void initView() {
			Resources res = getResources();
			if (res == null) {
				throw new NullPointerException();
			}

			rubrics = getResources().getString(R.string.rubrics);
			openMenu = getResources().getString(R.string.open_menu);
			newsScrolling = getResources().getString(R.string.news_scrolling);
			photoScrolling = getResources().getString(R.string.photo_scrolling);

			// This gives an alpha of 178 on older APIs and 204 otherwise, with black colour.
			bgColor = Color.argb((int) (255 * (Build.VERSION.SDK_INT < compatVersion ? 0.7 : 0.8)), 0, 0, 0);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fullRect = new Rect(0, 0, 0, 0);

			blurMaskFilter = new BlurMaskFilter((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, res.getDisplayMetrics()), BlurMaskFilter.Blur.NORMAL);

			// With CLEAR, covered pixels are erased instead of painted, which lets the activity
			// show through the holes.
			xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

			menuX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, res.getDisplayMetrics());
			menuY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics());
			menuRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics());
			// The colour goes opaque at the centre, fading to transparent at menuRadius, which
			// gives the menu hole its soft edge.
			menuShader = new RadialGradient(menuX, menuY, menuRadius, new int[] { 0xFF000000, 0xEE000000, 0x00000000 }, null, Shader.TileMode.CLAMP);

			rubricArrow = BitmapFactory.decodeResource(getResources(), R.drawable.help_menu_arrow);

			photoArrow = BitmapFactory.decodeResource(getResources(), R.drawable.help_photo_arrow);

			newsScrollingArrow = BitmapFactory.decodeResource(getResources(), R.drawable.help_scroll_arrows);

			// These are the rubric arrow's offset from the right end and the vertical middle of
			// the tab hole.
			arrowX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
			arrowY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10, res.getDisplayMetrics());

			textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, res.getDisplayMetrics());

			rubricTextOffsetX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());

			newsScrollingOffsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics());

			newsScrollingTextOffsetX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -14, res.getDisplayMetrics());
			newsScrollingTextOffsetY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -17, res.getDisplayMetrics());

			rrectRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
		}

		/**
		 * On older APIs the fields move in place: 2*rrectRadius further out on each side and
		 * rrectRadius in at top and bottom. With rrectRadius 20 px, x 40 w 320 y 30 h 100 becomes
		 * x 0 w 400 y 50 h 60. Repeated calls shift the fields again.
		 */
		public void resetRubricShader() {
			if (Build.VERSION.SDK_INT < compatVersion) {
				rubricX -= 2 * rrectRadius;
				rubricW += 4 * rrectRadius;
				rubricY += rrectRadius;
				rubricH -= 2 * rrectRadius;
			}
			// The vertical gradient is transparent at the top and bottom edges and opaque in the
			// middle, so the band fades out vertically.
			rubricShader = new LinearGradient(rubricX, rubricY, rubricX, rubricY + rubricH, new int[] { 0x00000000, 0xFF000000, 0xFF000000, 0xFF000000, 0x00000000 }, null,
					Shader.TileMode.CLAMP);

			// These are half-discs of radius rubricH/2 centred on the band's left and right edges,
			// which round the band's ends into a pill shape.
			rubricShaderR1 = new RadialGradient(rubricX, rubricY + (rubricH / 2), rubricH / 2, new int[] { 0xFF000000, 0xFF000000, 0x00000000 }, null, Shader.TileMode.CLAMP);
			rubricShaderR2 = new RadialGradient(rubricX + rubricW, rubricY + (rubricH / 2), rubricH / 2, new int[] { 0xFF000000, 0xFF000000, 0x00000000 }, null, Shader.TileMode.CLAMP);

			// Only the older-API path in onDraw uses this rect.
			rubricRect = new RectF(rubricX, rubricY, rubricX + rubricW, rubricY + rubricH);
		}

		public void resetPhotoPagesShader() {
			photoShader = new RadialGradient(photoX, photoY, photoRadius, new int[] { 0xFF000000, 0xFF000000, 0x00000000 }, null, Shader.TileMode.CLAMP);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			paint.setColor(bgColor);

			// fullRect is kept between draws, and only its right and bottom follow the current
			// size.
			fullRect.right = getMeasuredWidth();
			fullRect.bottom = getMeasuredHeight();

			canvas.drawRect(fullRect, paint);

			paint.setXfermode(xfermode);

			paint.setColor(Color.WHITE);

			// On older APIs the blur mask alone softens the edges, because no shader is set for
			// the menu circle there.
			if (Build.VERSION.SDK_INT < compatVersion) {
				paint.setMaskFilter(blurMaskFilter);
			}
			paint.setDither(true);

			if (Build.VERSION.SDK_INT >= compatVersion) {
				paint.setShader(menuShader);
			}
			canvas.drawCircle(menuX, menuY, menuRadius, paint);

			// The shader is null until resetRubricShader has run.
			if (rubricShader != null) {
				if (Build.VERSION.SDK_INT >= compatVersion) {
					paint.setShader(rubricShader);
					canvas.drawRect(rubricX, rubricY, rubricX + rubricW, rubricY + rubricH, paint);
					paint.setShader(rubricShaderR1);
					// Each cap square is rubricH wide, just outside the band, and filled by the
					// matching radial shader.
					canvas.drawRect(rubricX - rubricH, rubricY, rubricX, rubricY + rubricH, paint);
					paint.setShader(rubricShaderR2);
					canvas.drawRect(rubricX + rubricW, rubricY, rubricX + rubricW + rubricH, rubricY + rubricH, paint);
				} else {
					if (rubricRect != null)
						canvas.drawRoundRect(rubricRect, rrectRadius, rrectRadius, paint);
				}
			}
			if (photoShader != null) {
				paint.setShader(photoShader);
				canvas.drawCircle(photoX, photoY, photoRadius, paint);
			}
			// The paint must be returned to normal drawing before the bitmaps and text, or they
			// would erase instead of draw.
			paint.setXfermode(null);
			paint.setMaskFilter(null);
			paint.setShader(null);

			// On newer APIs the arrow skips past the right cap's extra rubricH/2. For example, x
			// 40, w 320, h 100 and arrowX 2 give 412.
			int rubricArrowX = rubricX + rubricW + (Build.VERSION.SDK_INT >= compatVersion ? rubricH / 2 : 0) + arrowX;
			int rubricArrowY = rubricY + (rubricH / 2) + arrowY;
			canvas.drawBitmap(rubricArrow, rubricArrowX, rubricArrowY, paint);

			// The photo arrow sits directly above the circle, shifted left by a third of its
			// width.
			int photoArrowX = photoX - (photoArrow.getWidth() / 3);
			int photoArrowY = photoY - photoRadius - photoArrow.getHeight();
			canvas.drawBitmap(photoArrow, photoArrowX, photoArrowY, paint);

			// The scroll arrows are centred horizontally, newsScrollingOffsetY above the bottom
			// edge.
			int scrollArrowX = getMeasuredWidth() / 2 - newsScrollingArrow.getWidth() / 2;
			int scrollArrowY = getMeasuredHeight() - newsScrollingArrow.getHeight() - newsScrollingOffsetY;
			canvas.drawBitmap(newsScrollingArrow, scrollArrowX, scrollArrowY, paint);

			paint.setTextSize(textSize);
			paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));

			// The paint colour is still white from before the holes were drawn, so the captions
			// are white.
			canvas.drawText(openMenu, menuX + menuRadius + rubricTextOffsetX, menuY, paint);

			canvas.drawText(rubrics, rubricArrow.getWidth() + rubricArrowX + rubricTextOffsetX, rubricArrowY + rubricArrow.getHeight(), paint);

			canvas.drawText(photoScrolling, photoArrowX, photoArrowY - textSize / 2, paint);

			// The translate below is undone by the restore, which keeps later drawing in view
			// coordinates.
			canvas.save();

			// Draw the label text
			TextPaint textPaint;
			StaticLayout textLayout;

			textPaint = new TextPaint();
			textPaint.setTextSize(textSize);
			textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
			textPaint.setColor(Color.WHITE);

			// The layout wraps the caption to the canvas width and is rebuilt on every draw.
			textLayout = new StaticLayout(newsScrolling, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

			// The negative offsets place the caption's top-left corner up and left of the scroll
			// arrows' vertical centre.
			canvas.translate(scrollArrowX + newsScrollingTextOffsetX, scrollArrowY + newsScrollingArrow.getHeight() / 2 + newsScrollingTextOffsetY);
			textLayout.draw(canvas);

			canvas.restore();

		}
	}
}
