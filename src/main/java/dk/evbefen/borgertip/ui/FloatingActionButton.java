/*
 * Draws a round button itself: a filled circle in the button colour with an optional icon centred
 * at its own size. The Builder collects the colour, icon, gravity, size and margins in dp,
 * converts them to pixels with the display density and adds the view to the given FrameLayout.
 * Clicks go through the normal View listener. The pressed look works because a change in drawable
 * state triggers a redraw, and onDraw reads isPressed each time.
 */
package dk.evbefen.borgertip.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * A round button: a filled circle in the button colour with the icon in its centre. Made and
 * placed in a FrameLayout by the Builder.
 */
public class FloatingActionButton extends android.view.View {

	/**
	 * Its colour is set once by the Builder; its alpha is changed on every draw.
	 */
	private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable mDrawable;

	public FloatingActionButton(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The smaller side sets the radius so the circle fits. A 56 dp button at density 2 is 112
		// px square, giving a radius of 56 px.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		// Paler while pressed, so a tap shows
		mButtonPaint.setAlpha(isPressed() ? 200 : 255);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mButtonPaint);
		if (mDrawable != null) {
			// The icon keeps its intrinsic size and is centred; a 48 px icon in a 112 px view gets
			// left = top = 32. An icon larger than the view gets negative offsets and spills past
			// the circle.
			int left = (getWidth() - mDrawable.getIntrinsicWidth()) / 2;
			int top = (getHeight() - mDrawable.getIntrinsicHeight()) / 2;
			mDrawable.setBounds(left, top, left + mDrawable.getIntrinsicWidth(), top + mDrawable.getIntrinsicHeight());
			mDrawable.draw(canvas);
		}
	}

	/**
	 * Without this invalidate, pressing the button would not redraw it, and the alpha change would
	 * not show.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	/**
	 * Collects the button's look and place; create() adds the button to the given FrameLayout.
	 * Sizes and margins are in dp.
	 */
	public static class Builder {

		private final Activity mActivity;
		private final FrameLayout mContainer;
		private Drawable mDrawable;
		/**
		 * Defaults: white, bottom right, 56 dp, zero margins.
		 */
		private int mColor = Color.WHITE;
		private int mGravity = Gravity.BOTTOM | Gravity.RIGHT;
		private int mSize = 56;
		private int mLeft, mTop, mRight, mBottom;

		public Builder(Activity activity, FrameLayout container) {
			mActivity = activity;
			mContainer = container;
		}

		public Builder withDrawable(Drawable drawable) {
			mDrawable = drawable;
			return this;
		}

		public Builder withButtonColor(int color) {
			mColor = color;
			return this;
		}

		public Builder withGravity(int gravity) {
			mGravity = gravity;
			return this;
		}

		public Builder withMargins(int left, int top, int right, int bottom) {
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
			return this;
		}

		public Builder withButtonSize(int size) {
			mSize = size;
			return this;
		}

		public FloatingActionButton create() {
			FloatingActionButton button = new FloatingActionButton(mActivity);
			button.mButtonPaint.setColor(mColor);
			button.mDrawable = mDrawable;
			float density = mActivity.getResources().getDisplayMetrics().density;
			// The cast drops any fraction: 56 dp at density 1.5 is exactly 84 px, and at density
			// 1.33 it is 74 px.
			int size = (int) (mSize * density);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, mGravity);
			params.setMargins((int) (mLeft * density), (int) (mTop * density), (int) (mRight * density), (int) (mBottom * density));
			// Each create() call adds another button to the container.
			mContainer.addView(button, params);
			return button;
		}
	}
}
