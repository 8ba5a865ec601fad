/*
 * Fills a rating-style ad screen that the AdActivity has already inflated, finding each widget by
 * id and filling it from the ad's content JSON. show sizes the fixed-ratio container by
 * orientation and loads the icon and creative images through the base class, which records their
 * bitmaps for release. It then sets the title, an optional star rating, an HTML description in a
 * WebView that takes no input, and the call-to-action button. Star views come from getStarView,
 * which the base setRating calls once for each position from 1 to 5.
 */
package com.batch.android.layout.variant;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.batch.android.AdActivity;
import com.batch.android.AdMoment;
import com.batch.android.R;
import com.batch.android.layout.Ad;
import com.batch.android.layout.AdLayoutBase;
import com.batch.android.view.AutoResizeTextView;
import com.batch.android.view.FixedRatioRelativeLayout;
import com.batch.android.view.FixedRatioRelativeLayout.FixedType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingLayout extends AdLayoutBase
{
    public RatingLayout()
    {
    }

    @Override
    public void show(final AdActivity activity, Ad ad, AdMoment scope)
    {

        // CLOSE LISTENER
        ((Button) activity.findViewById(R.id.layout2closeButton)).setOnClickListener(createCloseListener(activity, ad, scope));

        // FIXED RATIO
        FixedRatioRelativeLayout tmpContainer = (FixedRatioRelativeLayout) activity.findViewById(R.id.layout2container);

        // Landscape keeps these values. Portrait replaces the size with a dimension resource in
        // pixels and keeps justify; landscape switches alignment to left below.
        int fontsize = 15;
        String align = "justify";

        // Check orientation
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            fontsize = activity.getResources().getDimensionPixelSize(R.dimen.ba_layout2webviewtextsize_port);
            tmpContainer.setRatio(0.75);
            tmpContainer.setRatioType(FixedType.HEIGHT);
        } else {
            tmpContainer.setRatio(0.5);
            tmpContainer.setRatioType(FixedType.WIDTH);
            align = "left";
        }

        // === DATA
        JSONObject tmpContent = ad.getContent();

        // Each getString below throws JSONException when its key is absent, so icon, creative1,
        // title, message and callToAction are required. Views filled before the failing key keep
        // their content.
        try {
            // Icon
            loadImage((ImageView) activity.findViewById(R.id.layout2icon), ad, activity, tmpContent.getString("icon"));

            // Big Image
            loadImage((ImageView) activity.findViewById(R.id.layout2creativeimageview), ad, activity, tmpContent.getString("creative1"));

            // Title
            AutoResizeTextView apptitletext = ((AutoResizeTextView) activity.findViewById(R.id.layout2apptitletext));
            apptitletext.setMaxLines(2);
            apptitletext.setText(tmpContent.getString("title"));
            
            // Rating
            if (tmpContent.has("rating") && !tmpContent.isNull("rating")) {
                // Rating is optional and is skipped when the key is absent or JSON null. For 3.5,
                // stars 1 to 3 are full, star 4 is half because 3.5 lies between 3 and 4, and star
                // 5 is empty.
                setRating(activity, tmpContent.getDouble("rating"));
            }

            // HTML text view
            FrameLayout webViewContainer = (FrameLayout) activity.findViewById(R.id.layout2webviewcontainer);
            // Created through the base class so that release can later detach it from its parent,
            // which is why it is added to webViewContainer below.
            WebView descriptionWebView = createWebView(activity);

            // Disable touch
            descriptionWebView.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch event, so the description neither
                    // scrolls nor reacts to taps.
                    return true;
                }
            });
            descriptionWebView.setFocusable(false);
            descriptionWebView.setEnabled(false);
            webViewContainer.addView(descriptionWebView);

            // The message goes into the body as is, so any markup it holds is rendered with the
            // alignment, black colour and font size chosen above.
            descriptionWebView.loadDataWithBaseURL(null, "<!DOCTYPE html><head>" + " <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" + " <meta charset=\"utf-8\"></head><body style=\"text-align:" + align + ";" + "color:black;background:transparent;" + "font-size:" + fontsize + "px;" + "margin:0;padding:0;" + "-webkit-touch-callout:none;-webkit-user-select:none;\">" + tmpContent.getString("message") + "</body></html>", "text/html", "utf-8", null);

            // Colour 0 is fully transparent, so the container behind the transparent HTML body
            // shows through.
            descriptionWebView.setBackgroundColor(0);
            descriptionWebView.setHorizontalScrollBarEnabled(false);

            // Call to action
            Button callToActionButton = (Button) activity.findViewById(R.id.layout2calltoactionbutton);
            // Locale.US makes the upper-casing the same whatever the device locale is.
            callToActionButton.setText(tmpContent.getString("callToAction").toUpperCase(Locale.US));
            callToActionButton.setOnClickListener(createCallToActionListener(activity, ad, scope));
        } catch (JSONException e) {
            throw new RuntimeException("Error while reading content json", e);
        }
    }

    @Override
    protected ImageView getStarView(AdActivity activity, double rating)
    {
        ImageView tmp = null;

        // setRating passes 1.0 to 5.0, and truncating to int maps these to layout2star1 to
        // layout2star5. Any other value falls through and returns null.
        if ((int) rating == 1) {
            tmp = (ImageView) activity.findViewById(R.id.layout2star1);
        } else if ((int) rating == 2) {
            tmp = (ImageView) activity.findViewById(R.id.layout2star2);
        } else if ((int) rating == 3) {
            tmp = (ImageView) activity.findViewById(R.id.layout2star3);
        } else if ((int) rating == 4) {
            tmp = (ImageView) activity.findViewById(R.id.layout2star4);
        } else if ((int) rating == 5) {
            tmp = (ImageView) activity.findViewById(R.id.layout2star5);
        }

        return tmp;
    }
}
