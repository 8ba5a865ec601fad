/*
 * Builds a title-less dialog from the tvuoosdk_dialog layout, which LayoutHelper looks up by name
 * at run time. The confirm button dismisses the dialog, launches the class named by the fclz
 * property as a MAIN/LAUNCHER intent, then finishes the owning activity. The close button only
 * dismisses, and it is shown only when closable is true.
 */
package com.pelranor.tvconnector.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelranor.tvconnector.sdk.ui.layout.LayoutHelper;
import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

/**
 * Asks to start the game. Its confirm button starts the fclz class and finishes the screen; with
 * closable set, a second button only closes the dialog.
 */
public class ConfirmDialog extends Dialog {

	public ConfirmDialog(final Activity activity, boolean closable) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutHelper.getLayoutId(activity, "tvuoosdk_dialog"));
		// Back and outside touches can't dismiss it, so one of the two buttons is the only way
		// out.
		setCancelable(false);
		Button confirm = (Button) findViewById(LayoutHelper.getViewId(activity, "tvuoosdk_dialog_confirm"));
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				try {
					Intent intent = new Intent(activity, Class.forName(ConfigUtils.getValue("fclz")));
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setAction(Intent.ACTION_MAIN);
					activity.startActivity(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				// This runs even when the class lookup failed, so the screen closes with nothing
				// started.
				activity.finish();
			}
		});
		Button close = (Button) findViewById(LayoutHelper.getViewId(activity, "tvuoosdk_dialog_close"));
		close.setVisibility(closable ? View.VISIBLE : View.GONE);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
