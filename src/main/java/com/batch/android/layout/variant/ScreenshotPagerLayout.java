/*
 * Fills a screenshot-carousel ad screen already inflated in the AdActivity from the ad's content
 * JSON. show first builds one ImageView for each key screenshot1 to screenshot5 that is present,
 * then sets the icon, the upper-cased subtitle, the title, an HTML description sized by message
 * length, and the call-to-action button. The screenshot views go to the ViewPager inside a
 * PagerContainer through an adapter backed by the same list, and a page-change listener dims every
 * page except the selected one. The container is kept in a field so that release can remove that
 * listener after the base class frees bitmaps and the web view.
 */
package com.batch.android.layout.variant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.AdMoment;
import com.batch.android.R;
import com.batch.android.layout.Ad;
import com.batch.android.layout.AdLayoutBase;
import com.batch.android.view.PagerContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenshotPagerLayout extends AdLayoutBase
{
    /**
     * Pager container
     */
    private PagerContainer pagerContainer;

    @Override
    public void show(final AdActivity activity, final Ad ad, final AdMoment scope) throws RuntimeException
    {
        // CLOSE LISTENER
        ((Button) activity.findViewById(R.id.layout1closeButton)).setOnClickListener(createCloseListener(activity, ad, scope));

        /*
         * Screenshots below
         */

        // Fill the pager
        // === DATA
        JSONObject tmpContent = ad.getContent();
        // Shared by the adapter and the page listener below. Its order follows the key numbers and
        // skips absent keys, so screenshot1 and screenshot3 become pages 0 and 1.
        final List<ImageView> screenshotsViews = new ArrayList<ImageView>();

        try {
            String tmpCurrentScreenshotKey;
            for (int i = 1; i <= 5; i++) {
                tmpCurrentScreenshotKey = "screenshot" + i;

                // Screenshots are optional. A missing key is skipped, while the other keys read
                // below with getString are required and throw JSONException when absent.
                if (tmpContent.has(tmpCurrentScreenshotKey)) {
                    screenshotsViews.add(createScreenshotView(ad, activity, tmpContent.getString(tmpCurrentScreenshotKey)));
                }
            }

            /*
             * DATA
             */

            // Icon
            loadImage((ImageView) activity.findViewById(R.id.layout1icon), ad, activity, tmpContent.getString("icon"));

            // Category
            ((TextView) activity.findViewById(R.id.layout1appcategorytext)).setText(tmpContent.getString("subtitle").toUpperCase(Locale.US));

            // Title
            ((TextView) activity.findViewById(R.id.layout1apptitletext)).setText(tmpContent.getString("title"));

            // Message
            String message = tmpContent.getString("message");
            int length = message.length();

            int fontSize;
            // Dynamic font size
            if (length <= 50) {
                // Short messages get larger text: 50 characters gives 18 px, 51 gives 16 px.
                fontSize = 18;
            } else {
                fontSize = 16;
            }

            // HTML text view
            FrameLayout webViewContainer = (FrameLayout) activity.findViewById(R.id.layout1webviewcontainer);
            // Created through the base class so that release detaches it from its parent, which is
            // why it is added to webViewContainer below.
            WebView descriptionWebView = createWebView(activity);
            // Disable touch
            descriptionWebView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Returning true consumes every touch event, so the description neither
                    // scrolls nor reacts to taps.
                    return true;
                }
            });

            descriptionWebView.setFocusable(false);
            descriptionWebView.setEnabled(false);
            webViewContainer.addView(descriptionWebView);

            // The message goes into the body as is, so any markup it holds is rendered in white at
            // the size chosen above.
            descriptionWebView.loadDataWithBaseURL(null, "<!DOCTYPE html><head>" + " <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" + " <meta charset=\"utf-8\"></head><body style=\"text-align:justify;" + "color:white;background:transparent;font-size:" + fontSize + "px;" + "margin:0;padding:0;" + "-webkit-touch-callout:none;-webkit-user-select:none;\">" + message + "</body></html>", "text/html", "utf-8", null);
            // Colour 0 is fully transparent, so the container behind the transparent HTML body
            // shows through.
            descriptionWebView.setBackgroundColor(0);

            // Call to action
            Button callToActionButton = (Button) activity.findViewById(R.id.layout1calltoactionbutton);
            // Locale.US makes the upper-casing the same whatever the device locale is.
            callToActionButton.setText(tmpContent.getString("callToAction").toUpperCase(Locale.US));
            callToActionButton.setOnClickListener(createCallToActionListener(activity, ad, scope));
        } catch (JSONException e) {
            throw new RuntimeException("Error while reading content json", e);
        }

        // Stored for release, which removes the page listener registered on it below.
        this.pagerContainer = (PagerContainer) activity.findViewById(R.id.layout1ScreenshotPager);
        final ViewPager pager = pagerContainer.getViewPager();

        // Keep all the screenshot pages alive
        pager.setOffscreenPageLimit(screenshotsViews.size());

        // Change page margin
        pager.setPageMargin(activity.getResources().getDimensionPixelSize(R.dimen.ba_view_pager_margin));

        // Create the adapter
        pager.setAdapter(new PagerAdapter()
        {
            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                // Pages are the ImageViews themselves, so an identity comparison matches a page to
                // its view.
                return view == (ImageView) object;
            }

            @Override
            public int getCount()
            {
                return screenshotsViews.size();
            }

            // Pages are never removed from the pager, which matches the offscreen limit that keeps
            // every screenshot alive. Their bitmaps are freed by release instead.
            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // Do nothing
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                // Returns the prebuilt view without adding it to container, because each view is
                // added to the pager directly further down.
                return screenshotsViews.get(position);
            }
        });

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @SuppressLint("NewApi")
            @Override
            public void onPageSelected(int position)
            {
                // API 11 and later use the float alpha. Older levels use ImageView's int overload
                // on a 0 to 255 scale, where 153 is 0.6 of 255.
                if (Build.VERSION.SDK_INT >= 11) {
                    for (int i = 0; i < screenshotsViews.size(); i++) {
                        ImageView tmpView = screenshotsViews.get(i);
                        if (position == i) {
                            tmpView.setAlpha(1f);
                        } else {
                            tmpView.setAlpha(0.6f);
                        }
                    }
                } else {
                    for (int i = 0; i < screenshotsViews.size(); i++) {
                        ImageView tmpView = screenshotsViews.get(i);
                        if (position == i) {
                            tmpView.setAlpha(255);
                        } else {
                            tmpView.setAlpha(153);
                        }
                    }
                }
            }
        };
        // Registered on the container rather than on the pager, and cleared again in release.
        pagerContainer.setOnPageChangeListener(pageChangeListener);

        for (ImageView tmp : screenshotsViews) {
            // This is where each page joins the view hierarchy, since instantiateItem only returns
            // the view.
            pager.addView(tmp);
        }

        // Select the index 1 when there are at least 3 screenshots, and force a viewchange
        int index = 0;
        // With 3 or more screenshots, the second page starts selected without animation. With 5
        // screenshots, page 1 shows at full opacity and pages 0, 2, 3 and 4 at 0.6.
        if (screenshotsViews.size() >= 3) {
            pager.setCurrentItem(1, false);
            index = 1;
        }
        // Called directly so the opacities are applied at once for the starting page. With no
        // screenshots both loops do nothing.
        pageChangeListener.onPageSelected(index);
    }

    @Override
    public void release(AdActivity activity, Ad ad, AdMoment scope)
    {
        // The base release runs first to recycle tracked bitmaps and detach the web view. The
        // listener is cleared only if show got far enough to set pagerContainer.
        super.release(activity, ad, scope);
        if (pagerContainer != null) {
            pagerContainer.setOnPageChangeListener(null);
        }
    }

    /**
     * Create a screenshot view and track it to make sure it will be cleaned
     * 
     * @param ad
     * @param activity
     * @param path
     * @return the new view
     */
    private ImageView createScreenshotView(Ad ad, Activity activity, String path)
    {
        // Create image view
        ImageView tmpR = new ImageView(activity);

        // Set the potential media in it
        loadImage(tmpR, ad, activity, path);

        return tmpR;
    }

    @Override
    protected ImageView getStarView(AdActivity activity, double rating)
    {
        // There are no stars in this layout. Null is the base contract for no rating support, so
        // setRating must not be called from here.
        return null;
    }
}
