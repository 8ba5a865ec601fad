package com.pelranor.tvconnector.sdk.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Lays the screens out on a 1920x1080 design scaled to the real screen, looks resources up by
 * name and loads the screens' images.
 */
public class LayoutHelper {
	/**
	 * These stay 1 until init runs, so layout done before init uses design units as pixels.
	 */
	static float scaleX = 1, scaleY = 1;

	/** The states of a button, in the order the screens give them: normal, pressed, focused, other. */
	private static final int[][] STATES = {
			{android.R.attr.state_pressed},
			{android.R.attr.state_focused},
			{-android.R.attr.state_enabled},
			{}};

	public static void init(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// For example, 1280x720 gives 0.667 on both axes, and 1920x1200 gives 1 and 1.111.
		scaleX = dm.widthPixels / 1920f;
		scaleY = dm.heightPixels / 1080f;
		// Only the first init configures the image loader. Later calls only update the scale.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
		}
	}

	public static int getLayoutId(Context context, String name) {
		// Looked up by name in the app's package. The result is 0 when no such resource exists.
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	private static int scale(int size, float factor) {
		// Negative sizes pass through, since -1 and -2 are MATCH_PARENT and WRAP_CONTENT. For
		// example, 300 at 0.667 gives 200.
		return size < 0 ? size : Math.round(size * factor);
	}

	/**
	 * Places a view by width, height, left and top in design units; -1 and -2 (match and wrap)
	 * stay as they are. The last argument is the padding inside the view.
	 */
	public static void setLayout(View view, int width, int height, int left, int top, int padding) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = scale(width, scaleX);
		lp.height = scale(height, scaleY);
		// Margins are set only when the parent's params support them. Otherwise left and top are
		// ignored.
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) lp).leftMargin = scale(left, scaleX);
			((ViewGroup.MarginLayoutParams) lp).topMargin = scale(top, scaleY);
		}
		view.setLayoutParams(lp);
		// Padding uses the horizontal factor on all four sides.
		int pad = scale(padding, scaleX);
		view.setPadding(pad, pad, pad, pad);
	}

	public static void setTextSize(TextView view, int size) {
		// Text scales with screen height. For example, 36 design px on a 720-line screen gives 24
		// px.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scaleY);
	}

	private static Drawable drawable(View view, String uri, DisplayImageOptions options, boolean ninePatch) {
		// Synchronous: blocks the calling thread until the image is decoded or fails.
		Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri, options);
		if (bitmap == null) {
			return null;
		}
		// The guides are dropped and not used, so the result stretches as a plain bitmap. For
		// example, 42x30 becomes 40x28.
		if (ninePatch && bitmap.getWidth() > 2 && bitmap.getHeight() > 2) {
			// Drop the one-pixel guide border of a .9.png
			bitmap = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
		}
		return new BitmapDrawable(view.getResources(), bitmap);
	}

	/**
	 * Loads an image uri (assets://...) into a view's background; ninePatch marks a .9.png.
	 */
	public static void loadBackground(View view, String uri, DisplayImageOptions options, boolean ninePatch) {
		Drawable d = drawable(view, uri, options, ninePatch);
		// A failed load keeps the view's current background.
		if (d != null) {
			view.setBackground(d);
		}
	}

	/**
	 * Shows an image url in an ImageView, or as another view's background; a null url leaves the
	 * view as it is.
	 */
	public static void loadImage(final View view, String url, DisplayImageOptions options) {
		if (url == null) {
			return;
		}
		if (view instanceof ImageView) {
			ImageLoader.getInstance().displayImage(url, (ImageView) view, options);
		} else {
			// Views other than ImageView get the bitmap as their background later, when loading
			// completes.
			ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
					view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
				}
			});
		}
	}

	public static void setImage(ImageView view, Drawable drawable) {
		view.setImageDrawable(drawable);
	}

	public static void setTextColors(TextView view, int normal, int pressed, int focused, int other) {
		// Colours are reordered to match STATES. Normal goes last because the empty set matches
		// any state, and the first match wins.
		view.setTextColor(new ColorStateList(STATES, new int[]{pressed, focused, other, normal}));
	}

	public static void loadButtonBackgrounds(View view, String normal, String pressed, String focused,
			String other, DisplayImageOptions options) {
		StateListDrawable states = new StateListDrawable();
		// Same order as STATES. A missing image leaves its state out, so that state falls through
		// to the next one that matches.
		String[] uris = {pressed, focused, other, normal};
		for (int i = 0; i < uris.length; i++) {
			Drawable d = drawable(view, uris[i], options, false);
			if (d != null) {
				states.addState(STATES[i], d);
			}
		}
		view.setBackground(states);
	}
}
