/*
 * Builds a horizontal, vertically centred bar that shows an indeterminate spinner next to a white,
 * shadowed text label on a nine-patch background loaded through AdUtils. Callers change only the
 * label, through setTips.
 */
package com.galrovel.android.sdk.zplayad.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovel.android.sdk.zplayad.utils.support.AdUtils;

public class ProgressView extends LinearLayout {

	private ProgressBar progressBar;
	private TextView tipsView;

	public ProgressView(Context context ) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackground(AdUtils.loadDrawable("zplayad_progress_bg.9", context));
		// These padding values are raw pixels, not dp, so the visible padding shrinks on denser
		// screens.
		setPadding(20, 5, 20, 5);

		progressBar = new ProgressBar(context);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		tipsView = new TextView(context);
		tipsView.setTextColor(Color.WHITE);
		// The size is given in sp, so the label follows the user's font-scale setting.
		tipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tipsView.setShadowLayer(5, 2, 2, Color.BLACK);
		addView(tipsView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	public final void setTips(String tips) {
		tipsView.setText(tips);
	}
}
