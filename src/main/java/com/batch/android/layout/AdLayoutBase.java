package com.batch.android.layout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.batch.android.AdActivity;
import com.batch.android.AdMoment;
import com.batch.android.R;
import com.batch.android.module.AdsModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class that defines what an {@link Ad} layout should do
 */
public abstract class AdLayoutBase
{
    /**
     * All bitmaps by their view
     */
    private Map<ImageView, Bitmap> bitmapsByView = new HashMap<ImageView, Bitmap>();

    /**
     * All web views
     */
    private List<WebView> webViews = new ArrayList<WebView>();

    /**
     * Constructor
     */
    public AdLayoutBase()
    {
    }

    /**
     * Display an Ad inside the {@link AdActivity}
     * 
     * @param activity
     * @param ad
     * @param scope
     */
    public abstract void show(AdActivity activity, Ad ad, AdMoment scope);

    /**
     * Release the bitmaps and detach the web views created by this layout
     * 
     * @param activity
     * @param ad
     * @param scope
     */
    public void release(AdActivity activity, Ad ad, AdMoment scope)
    {
        // Bitmaps are detached from their views before being recycled, so no view keeps drawing a
        // recycled bitmap.
        if (bitmapsByView != null) {
            Set<ImageView> imageViews = bitmapsByView.keySet();
            for (ImageView tmp : imageViews) {
                tmp.setImageDrawable(null);
                Bitmap tmpB = bitmapsByView.get(tmp);
                if (tmpB != null) {
                    tmpB.recycle();
                }
            }
            // Clearing the map lets a second release call pass over the already recycled bitmaps
            // instead of recycling them twice.
            bitmapsByView.clear();
        }

        if (webViews != null) {
            for (WebView tmp : webViews) {
                // Every tracked web view must have a parent when this runs; a web view created but
                // never added to a container gives a null parent here.
                ViewGroup parent = (ViewGroup) tmp.getParent();
                parent.removeView(tmp);
            }
            // The list is emptied so a later release does not try to remove the same views again.
            webViews.clear();
        }
    }

    /**
     * Get the star view corresponding to a given rating
     * 
     * @param activity
     * @param rating
     * @return - null if the layout doesn't support rating - A view that will be set full / half / empty depending on
     *         the value
     */
    protected abstract ImageView getStarView(AdActivity activity, double rating);

    /**
     * Load an image from the ad resources inside a given view
     * 
     * @param imageView
     * @param ad
     * @param activity
     * @param path
     */
    protected void loadImage(ImageView imageView, Ad ad, Activity activity, String path)
    {
        // Delegate
        loadImage(imageView, ad, activity, path, 0);
    }

    /**
     * A blurRadius of 0 or less loads the image unchanged; a positive radius replaces it with a
     * blurred-shadow copy.
     */
    protected void loadImage(ImageView imageView, Ad ad, Activity activity, String path, int blurRadius)
    {
        // The result may be null when the resource cannot be loaded; a null bitmap is still passed
        // to setImage and tracked.
        Bitmap tmpResult = AdResourceCache.getBitmap(activity.getApplicationContext(), path, ad);

        // If we got a bitmap and we need to blur it, do it
        if (tmpResult != null && blurRadius > 0) {
            // The source is recycled once the shadow copy has been drawn, so only the returned
            // bitmap stays alive and tracked.
            Bitmap shadowBitmap = createShadowBitmap(tmpResult, blurRadius);
            tmpResult.recycle();
            tmpResult = shadowBitmap;
        }

        // Set the image
        setImage(imageView, tmpResult);
    }

    /**
     * Every bitmap set through here is owned by this layout and recycled on release, so it must
     * not be shared with another view.
     */
    protected void setImage(ImageView imageView, Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);

        // Keep the ref
        bitmapsByView.put(imageView, bitmap);
    }

    /**
     * Returns null for a null input; otherwise returns a new ARGB_8888 bitmap the caller owns.
     */
    private Bitmap createShadowBitmap(Bitmap bitmap, int blurRadius)
    {
        Bitmap tmpR = null;

        if (bitmap != null) {
            Paint pa = new Paint();
            pa.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
            int[] offsetXY = new int[2];
            // extractAlpha writes a negative offset for the blur spread, e.g. {-6, -6} for a blur
            // that reaches 6 pixels past the edge.
            Bitmap shadowSource = bitmap.extractAlpha(pa, offsetXY);

            // Shadow
            offsetXY[0] = -offsetXY[0];
            // Negating turns the offset into a positive margin: 6 pixels added on each side of the
            // source image.
            offsetXY[1] = -offsetXY[1];

            // For a 100x80 source with a 6 pixel margin the result is 112x92, with room for the
            // blur on every side.
            tmpR = Bitmap.createBitmap(bitmap.getWidth() + 2 * offsetXY[0], bitmap.getHeight() + 2 * offsetXY[1], Bitmap.Config.ARGB_8888);
            // A density of 0 leaves the bitmap without a density, so it is not rescaled for the
            // screen density when drawn.
            tmpR.setDensity(0);
            Canvas canvas = new Canvas(tmpR);
            Paint pa2 = new Paint();
            pa2.setColor(Color.BLACK);
            // The blurred alpha mask is painted black at the origin to act as the shadow, then the
            // image is drawn on top at the margin offset.
            canvas.drawBitmap(shadowSource, 0, 0, pa2);
            // Image source
            canvas.drawBitmap(bitmap, offsetXY[0], offsetXY[1], new Paint());

            // The alpha mask is only needed while drawing, so it is freed right away.
            shadowSource.recycle();
        }

        return tmpR;
    }

    /**
     * Set a rating value
     * 
     * @param activity
     * @param rating
     */
    protected void setRating(AdActivity activity, double rating)
    {
        // Rating
        for (double i = 1; i < 6; i++) {
            // Subclasses that return null here must never call setRating, because the result is
            // used with no null check.
            ImageView tmpStarView = getStarView(activity, i);

            // Star i is full when rating >= i, half when rating is strictly between i-1 and i, and
            // empty otherwise; 3.5 gives three full stars, one half and one empty.
            if (rating >= i) {
                tmpStarView.setImageResource(R.drawable.ba_star_full);
            } else if (rating < i && rating > i - 1) {
                tmpStarView.setImageResource(R.drawable.ba_star_half);
            } else {
                tmpStarView.setImageResource(R.drawable.ba_star_empty);
            }
        }
    }

    /**
     * Create a new webview
     * 
     * @param activity
     * @return the new webview
     */
    protected WebView createWebView(AdActivity activity)
    {
        // The application context is used so the web view does not hold a reference to the
        // activity.
        WebView tmp = new WebView(activity.getApplicationContext());
        // Tracked so that release removes it from its parent; the caller must add it to a
        // container before release runs.
        webViews.add(tmp);

        return tmp;
    }

    /**
     * Create the generic close listener
     * 
     * @param activity
     * @param ad
     * @param scope
     * @return the listener
     */
    protected static View.OnClickListener createCloseListener(final AdActivity activity, final Ad ad, final AdMoment scope)
    {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // The cancel notification is sent before the dismissal.
                AdsModule.getInstance().notifyAdCancelled(ad, scope);

                activity.dismissAd();
            }
        };
    }

    /**
     * Create the call to action listener
     * 
     * @param activity
     * @param ad
     * @param scope
     * @return the listener
     */
    protected static View.OnClickListener createCallToActionListener(final AdActivity activity, final Ad ad, final AdMoment scope)
    {
        return new View.OnClickListener() {

            // CALL TO ACTION
            @Override
            public void onClick(View v)
            {
                // The click is notified before the activity is dismissed.
                AdsModule.getInstance().notifyAdClicked(ad, scope);

                // Open the store
                Intent tmpOpenStore = new Intent(Intent.ACTION_VIEW);
                // The target URL comes from the ads module for this ad and moment, not from the ad
                // content.
                tmpOpenStore.setData(AdsModule.getInstance().buildClickUrl(ad, scope));

                // Dismiss the ad
                activity.dismissAd();

                // Go to the store
                activity.startActivity(tmpOpenStore);
            }
        };
    }
}
