/*
 * A ProgressDialog that pins its Activity to the current portrait or landscape orientation while
 * shown and hands orientation back to the sensor on dismiss; the context must be an Activity, or
 * show and dismiss throw ClassCastException.
 */
package fr.galnevo.gsm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;

public class MyProgressDialog extends ProgressDialog {

	private Context mContext;

	public MyProgressDialog(Context context) {
		super(context);
		mContext = context;
	}

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	public void show() {
		if (mContext.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
		  ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.show();
	}

	@Override
	public void dismiss() {
		// Orientation is released only here, so a dialog shown but never dismissed keeps the
		// screen locked.
		super.dismiss();
		((Activity) mContext)
				.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
}
