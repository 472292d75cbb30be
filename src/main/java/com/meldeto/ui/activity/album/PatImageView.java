/*
 * Image view that the user can drag and pinch-zoom, and after a long press rotate with two
 * fingers, all through a matrix transform of the image. The touch listener keeps a mode: one
 * finger down starts a drag, and a second finger more than 10 pixels away starts zoom, or rotation
 * if a long press was reported. In each active mode, every move rebuilds the matrix from the copy
 * saved at the last down event. The change is thus measured from that gesture's start and does not
 * compound. Clicks are raised from the touch listener on each final finger lift.
 */
package com.meldeto.ui.activity.album;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldeto.common.SmartImageView;

public class PatImageView extends SmartImageView {
	protected static final String TAG = "PatImageView";
	private float oldDistance;
	private float oldAngle;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	private static int NONE = 0;
	private static int DRAG = 1;
	private static int ZOOM = 2;
	private static int ROTA = 3;
	private int mode = NONE;

	private PointF startPoint;
	private PointF middlePoint;

	/**
	 * Set by the detector's long press and cleared on each first finger down, so rotation needs a
	 * long press within the same gesture before the second finger lands.
	 */
	private boolean long_touch = false;

	private View.OnClickListener onClickListener;

	private GestureDetector gdetector;

	private Vibrator vibrator;

	public PatImageView(Context context) {
		super(context);
		matrix.setTranslate(0, 0);
		setScaleType(ImageView.ScaleType.MATRIX);
		setImageMatrix(matrix);

		startPoint = new PointF();
		middlePoint = new PointF();
		oldDistance = 1f;

		// Only onLongPress does work; the other callbacks just return true.
		gdetector = new GestureDetector(context,
				new GestureDetector.OnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {

						return true;
					}

					@Override
					public void onShowPress(MotionEvent e) {

					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						long_touch = true;
						vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return true;
					}

					@Override
					public boolean onDown(MotionEvent e) {

						return true;
					}
				});

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) { //多点触控使用ACTION_MASK
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					startPoint.set(event.getX(), event.getY());
					mode = DRAG;
					long_touch = false;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting one of two fingers ends zoom or rotation, and the remaining finger
					// does not resume dragging until a new first down.
					mode = NONE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					oldDistance = getDistance(event);
					oldAngle = getDegree(event);
					if (oldDistance > 10f) {
						savedMatrix.set(matrix);
						middlePoint = midPoint(event);
						if (!long_touch) {
							mode = ZOOM;
						} else {
							mode = ROTA;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					mode = NONE;
					// Fires after a drag or zoom too, since every final lift counts as a click.
					if (onClickListener != null) {
						onClickListener.onClick(PatImageView.this);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Any move cancels the long-press vibration if it is still running.
					if (vibrator != null) {
						vibrator.cancel();
					}
					if (mode == DRAG) {
						matrix.set(savedMatrix);
						matrix.postTranslate(event.getX() - startPoint.x,
								event.getY() - startPoint.y);
					}
					if (mode == ZOOM) {
						float newDistance = getDistance(event);
						if (newDistance > 10f) {
							matrix.set(savedMatrix);
							// Example: fingers 100 pixels apart at the second down and 150 now
							// give a scale of 1.5 around the midpoint saved then.
							float zoom = newDistance / oldDistance;
							matrix.postScale(zoom, zoom, middlePoint.x,
									middlePoint.y);
						}
					}
					if (mode == ROTA) {
						float newAngle = getDegree(event);
						matrix.set(savedMatrix);
						float degree = newAngle - oldAngle;
						Log.i(TAG, String.valueOf(degree));
						matrix.postRotate(degree, middlePoint.x, middlePoint.y);
					}
					break;
				}
				setImageMatrix(matrix);
				invalidate();
				// The detector sees each event after the mode switch above, so a long press only
				// affects the next second-finger down.
				gdetector.onTouchEvent(event);
				return true;
			}
		});

	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		onClickListener = listener;
	}

	private float getDistance(MotionEvent event) {
		// Example: fingers at (0,0) and (30,40) are 50 pixels apart.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * atan2 of dy and dx ranges from -180 to 180 degrees, so the angle follows the finger line all
	 * the way round. Example: dx 10, dy 10 gives 45.
	 */
	private float getDegree(MotionEvent event) {
		float delta_x = (event.getX(1) - event.getX(0));
		float delta_y = (event.getY(1) - event.getY(0));
		double radians = Math.atan2(delta_y, delta_x);

		return (float) Math.toDegrees(radians);
	}

	private PointF midPoint(MotionEvent event) {
		// Example: fingers at (0,0) and (100,50) give the midpoint (50,25).
		PointF point = new PointF();
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
		return point;
	}
}
