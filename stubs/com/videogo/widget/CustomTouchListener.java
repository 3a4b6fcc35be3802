// Stand-in for the Ezviz camera SDK (com.videogo): the touch listener of the play view. Two fingers
// pinch the picture between 1x and the max scale (onZoomChange with the whole and the shown part); one
// finger pans a zoomed picture, or else drags (0 up, 1 down, 2 left, 3 right); taps are clicks.
package com.videogo.widget;

import android.view.MotionEvent;
import android.view.View;

public abstract class CustomTouchListener implements View.OnTouchListener {
	private float maxScale = 1, scale = 1, startDist, startScale, lastX, lastY, centerX, centerY;
	private int width, height;
	private boolean moved;
	private long lastTap;

	public abstract boolean canZoom(float scale);

	public abstract boolean canDrag(int direction);

	public abstract void onZoom(float scale);

	public abstract void onDrag(int direction, float xspeed, float yspeed);

	public abstract void onEnd(int mode);

	public abstract void onZoomChange(float scale, CustomRect oRect, CustomRect curRect);

	public abstract void onDoubleClick(MotionEvent e);

	public abstract void onSingleClick();

	public void setSacaleRect(float maxScale, int left, int top, int right, int bottom) {
		this.maxScale = maxScale;
		width = right - left;
		height = bottom - top;
		centerX = width / 2f;
		centerY = height / 2f;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			lastY = e.getY();
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDist = distance(e);
			startScale = scale;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			startDist = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() > 1 && startDist > 0) {
				float s = Math.max(1f, Math.min(maxScale, startScale * distance(e) / startDist));
				moved = true;
				if (canZoom(s)) {
					scale = s;
					onZoom(s);
					zoomChange();
				}
			} else if (e.getPointerCount() == 1) {
				float dx = e.getX() - lastX, dy = e.getY() - lastY;
				if (Math.abs(dx) + Math.abs(dy) < 20) {
					break;
				}
				moved = true;
				lastX = e.getX();
				lastY = e.getY();
				if (scale > 1) {
					centerX -= dx / scale;
					centerY -= dy / scale;
					zoomChange();
				} else {
					int direction = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
					if (canDrag(direction)) {
						onDrag(direction, dx, dy);
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (moved) {
				onEnd(scale > 1 ? 1 : 0);
			} else if (e.getEventTime() - lastTap < 300) {
				lastTap = 0;
				onDoubleClick(e);
			} else {
				lastTap = e.getEventTime();
				onSingleClick();
			}
			break;
		}
		return true;
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	private void zoomChange() {
		float w = width / scale / 2, h = height / scale / 2;
		centerX = Math.max(w, Math.min(width - w, centerX));
		centerY = Math.max(h, Math.min(height - h, centerY));
		onZoomChange(scale, new CustomRect(0, 0, width, height),
				new CustomRect(centerX - w, centerY - h, centerX + w, centerY + h));
	}
}
