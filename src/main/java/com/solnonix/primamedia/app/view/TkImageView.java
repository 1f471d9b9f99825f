/*
 * Image box that shows a centred progress spinner while ImageLoader fetches a picture by URL and
 * cache path. When the picture arrives it is revealed, optionally fading in or resizing the box's
 * height to the bitmap's aspect ratio. setBitmap records the request and starts loading at once if
 * the view has been laid out; otherwise the first onLayout posts the load. Each setBitmap creates
 * a new loadToken, so a posted load whose token is no longer current is dropped. Detaching hands
 * ImageLoader an empty request, and reattaching outside a ListView requests the same picture
 * again.
 */
package com.solnonix.primamedia.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.solnonix.primamedia.app.util.ImageLoader;

import java.lang.ref.WeakReference;

public class TkImageView extends RelativeLayout implements ImageLoader.OnLoadListener, Animation.AnimationListener {


    /**
     * Set by the first onLayout and never reset; it decides whether setBitmap can load
     * immediately.
     */
    boolean didLayout;
    private ImageView mImageView;
    private ProgressBar progressBar;
    private String url;
    private String relativePath;
    /**
     * Marks the current request and is compared only by reference.
     */
    private Object loadToken;
    private boolean detached;
    /**
     * True once ImageLoader has been asked for the current url; it stops onLayout from requesting
     * it again.
     */
    boolean didStartLoading;
    private Bundle extra;

    /**
     * 300 ms fade-in, with its duration set in every constructor; used only when animate is true.
     */
    AlphaAnimation animation = new AlphaAnimation(0f, 1f);

    Handler mHandler;
    /**
     * When true, onLoad sets this view's height from the bitmap's aspect ratio.
     */
    private boolean wrapByHeight;
    private boolean animate;

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public TkImageView(Context context) {
        super(context);
        animation.setDuration(300);
        mHandler = new Handler();
        initView();
    }

    /**
     * Constructors from XML
     */
    public TkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        animation.setDuration(300);
        mHandler = new Handler();
        initView();
    }

    public TkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animation.setDuration(300);
        mHandler = new Handler();
        initView();
    }

    public void setWrapByHeight(boolean wrapByHeight) {
        this.wrapByHeight = wrapByHeight;
    }

    private void initView() {
        setBackgroundColor(Color.BLACK);
        Context context = getContext();

        // Fails at construction rather than later, when the children are built.
        if (context == null)
            throw new NullPointerException();

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mImageView);
        mImageView.setLayoutParams(params);


        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
        // The spinner is added after the image, so it is drawn above it.
        addView(progressBar);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
    }

    public ImageView getImageView() {
        return mImageView;
    }


    @Override
    public void onAnimationStart(Animation animation) {
        // setBitmap hid the image; the fade makes it visible again as it starts.
        mImageView.setVisibility(VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onLoad() {
        boolean willRequestLayout = false;

        if (wrapByHeight) {
            Drawable drawable = mImageView.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    // Height = bitmap height * measured width / bitmap width. For example, an
                    // 800x600 bitmap in a view 400 pixels wide gives 300.
                    float width = getMeasuredWidth();
                    float bwidth = bitmap.getWidth();
                    float bheight = bitmap.getHeight();
                    int height = (int) (bheight * width / bwidth);
                    ViewGroup.LayoutParams params = getLayoutParams();
                    if (params == null)
                        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    else
                        params.height = height;
                    willRequestLayout = true;
                    // Hiding the spinner and requesting layout are posted together, so the new
                    // height is applied in a later layout pass.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(INVISIBLE);
                            TkImageView.this.requestLayout();
                        }
                    });
                }
            }
        }
        // With no relayout pending, the spinner is hidden right away.
        if (!willRequestLayout)
            progressBar.setVisibility(INVISIBLE);

        if (animate) {
            mImageView.clearAnimation();
            animation.setAnimationListener(this);
            mImageView.startAnimation(animation);
        } else {
            mImageView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onError() {
        progressBar.setVisibility(INVISIBLE);
    }

    public void setBitmap(String url, String relativePath, Bundle extra) {
        // The same URL with a bitmap already shown needs no reload.
        if (url != null
                && this.url != null
                && url.equals(this.url)
                && mImageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) mImageView.getDrawable()).getBitmap() != null) {
            return;
        }
        // The listener is detached before clearing, so a previous fade cannot make the freshly
        // hidden image visible again through onAnimationStart.
        animation.setAnimationListener(null);
        mImageView.clearAnimation();
        mImageView.setVisibility(INVISIBLE);
        // A new token invalidates any load that dispatchImageLoading posted for an earlier
        // request.
        loadToken = new Object();
        didStartLoading = false;
        this.url = url;
        this.relativePath = relativePath;
        this.extra = extra;

        if (url == null) {
            ImageLoader.setNullImage(mImageView);

            progressBar.setVisibility(INVISIBLE);
        } else if (didLayout) {// if view attached but not laid out, image will start load from onLayout();
            didStartLoading = true;

            progressBar.setVisibility(VISIBLE);

            ImageLoader.setImage(mImageView, url, relativePath, extra, this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        didLayout = true;
        // Each request is loaded at most once, and a null url is never loaded.
        if (didStartLoading || url == null)
            return;

        dispatchImageLoading();
    }

    private void dispatchImageLoading() {
        // Both references are weak. A collected view ends the task, and a token that no longer
        // matches means setBitmap has started a different request.
        final WeakReference<Object> loadTokenRef = new WeakReference<Object>(loadToken);
        final WeakReference<TkImageView> imageViewRef = new WeakReference<TkImageView>(this);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TkImageView imgView = imageViewRef.get();
                if (imgView == null)
                    return;

                if (loadTokenRef.get() != imgView.loadToken)
                    return;

                imgView.startLoadingImage();
            }
        });
    }

    private void startLoadingImage() {
        didStartLoading = true;
        ImageLoader.ImageSource imageSource = ImageLoader.setImage(mImageView, url, relativePath, extra, this);
        // The spinner is shown only when ImageLoader returns a source; a null result leaves it as
        // it is.
        if (imageSource != null)
            progressBar.setVisibility(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        // Reloads only after a real detach. Views whose parent is a ListView are not reloaded
        // here.
        if (detached && getParent() != null && !(getParent() instanceof ListView))
            setBitmap(url, relativePath, extra);

        detached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
        // Hands ImageLoader a null request for this ImageView, replacing the current one.
        if (mImageView != null)
            ImageLoader.setImage(mImageView, null, null, null, null);
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

}
