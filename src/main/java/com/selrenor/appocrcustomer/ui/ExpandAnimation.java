package com.selrenor.appocrcustomer.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view in a LinearLayout open or shut by moving its bottom margin. A visible view
 * collapses to a margin of -height and ends GONE; a hidden one is shown and opens to a margin of
 * 0, so the caller sets the margin to -height before expanding.
 */
public class ExpandAnimation extends Animation {

	private final View view;
	private final LinearLayout.LayoutParams layoutParams;
	private final int marginStart;
	private final int marginEnd;
	private final boolean wasVisible;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		this.view = view;
		layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		wasVisible = view.getVisibility() == View.VISIBLE;
		marginStart = layoutParams.bottomMargin;
		marginEnd = wasVisible ? -view.getHeight() : 0;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			layoutParams.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
		} else {
			layoutParams.bottomMargin = marginEnd;
			if (wasVisible) {
				view.setVisibility(View.GONE);
			}
		}
		view.requestLayout();
	}
}
