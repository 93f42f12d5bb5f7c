/*
 * An ImageView that, when told to adjust one or both sides, sizes itself from its drawable's
 * intrinsic aspect ratio. The constructor reads the adjust flags, ratios and reference view id
 * from XML attributes once. onMeasure turns the incoming measure specs into maximum content sizes
 * and may shrink them to a fraction of a chosen ancestor's size. It then hands ImageView's own
 * measuring exact specs built from those limits.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * With only adjustWidth the height is derived from the available width, with only adjustHeight
	 * the width is derived from the available height, and with both the drawable is scaled to fit
	 * inside both limits.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Id of an ancestor whose size, scaled by the ratios, caps the content size; View.NO_ID turns
	 * the cap off.
	 */
	private final int referenceViewId;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		final int adjust = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// adjust is a bit set: 1 flags width, 2 height, 3 both, and 0 leaves measuring to
		// ImageView.
		adjustWidth = ((adjust & 1) == 1);
		adjustHeight = ((adjust & 2) == 2);
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		// An unspecified side, such as a scroll container's, sets no limit.
		double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
		double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSize - paddingHeight;
		// The ancestor search runs only when a reference id is set and at least one ratio differs
		// from 1.0. With both ratios at their default of 1.0, the cap is skipped even if a
		// reference view is given.
		if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			View ancestor = (View) getParent();
			while (ancestor != null) {
				if (ancestor.getId() == referenceViewId) {
					final ViewGroup.LayoutParams ancestorLayoutParams = ancestor.getLayoutParams();
					if (ancestorLayoutParams != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit pixel
						// size is taken from the layout params; otherwise the ancestor's last
						// measured size is used.
						final int ancestorWidth = (ancestorLayoutParams.width > 0) ? ancestorLayoutParams.width : ancestor.getMeasuredWidth();
						final int ancestorHeight = (ancestorLayoutParams.height > 0) ? ancestorLayoutParams.height : ancestor.getMeasuredHeight();
						final double maxAllowedWidth = widthRatio * ancestorWidth - paddingWidth;
						final double maxAllowedHeight = heightRatio * ancestorHeight - paddingHeight;
						// A cap applies only if it is positive and tighter than the spec's limit.
						// Example: widthRatio 0.5, an 800 px ancestor and 20 px padding give 0.5 *
						// 800 - 20 = 380, which replaces a 1000 px limit. An unmeasured ancestor
						// of width 0 gives a negative value, so no cap is applied.
						if (maxAllowedWidth > 0 && maxWidth > maxAllowedWidth) {
							maxWidth = maxAllowedWidth;
						}
						if (maxAllowedHeight > 0 && maxHeight > maxAllowedHeight) {
							maxHeight = maxAllowedHeight;
						}
					}
					ancestor = null;
				} else {
					// The root's parent is not a view, and the walk ends there.
					ancestor = (ancestor.getParent() instanceof View) ? (View) ancestor.getParent() : null;
				}
			}
		}
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidth && adjustHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				// A drawable without an intrinsic size cannot be scaled, nor can one with no
				// limit on either side, so default measuring is used.
				if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0) || Double.isInfinite(Math.min(maxWidth, maxHeight))) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// The smaller scale keeps the drawable inside both limits. Example: limits of
					// 380 x 600 and a 200 x 100 drawable give scales of 1.9 and 6, so 1.9 is used
					// and the content becomes 380 x 190 before padding.
					final double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					final int finalWidth = (int) (intrinsicWidth * ratio + 0.5);
					final int finalHeight = (int) (intrinsicHeight * ratio + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight + paddingHeight, MeasureSpec.EXACTLY));
				}
			} else if (adjustWidth) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if ((intrinsicWidth <= 0) || Double.isInfinite(maxWidth)) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// The width spec is kept and only the height follows the drawable's shape. A
					// 380 px limit with a 200 x 100 drawable gives a height of 190 px.
					final int finalHeight = (int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight + paddingHeight, MeasureSpec.EXACTLY));
				}
			} else if (adjustHeight) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if ((intrinsicHeight <= 0) || Double.isInfinite(maxHeight)) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					final int finalWidth = (int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
