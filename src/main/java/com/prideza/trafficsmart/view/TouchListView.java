package com.prideza.trafficsmart.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.prideza.trafficsmart.R;

/**
 * ListView whose rows are dragged by their grabber view (attribute grabber) to a new place, or
 * removed by a sideways fling or slide (attribute remove_mode). While a row is dragged a picture of
 * it, on the dragndrop_background colour, floats in a window of its own (see setWindowManager), the
 * row itself closes up and the row above the place it would land opens to expanded_height; rows
 * are normal_height otherwise.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	// values of the remove_mode attribute (res/values/attrs.xml)
	private static final int REMOVE_NONE = -1;
	private static final int REMOVE_FLING = 0;
	private static final int REMOVE_SLIDE = 1;
	private static final int REMOVE_SLIDE_RIGHT = 2;
	private static final int REMOVE_SLIDE_LEFT = 3;

	private final int normalHeight;
	private final int expandedHeight;
	private final int grabberId;
	private final int dragndropBackground;
	private final int removeMode;
	private final GestureDetector flingDetector;

	private WindowManager windowManager;
	private DropListener dropListener;
	private RemoveListener removeListener;

	/** The floating picture of the dragged row, null when no row is dragged. */
	private ImageView dragView;
	private WindowManager.LayoutParams dragParams;
	private int dragFrom;
	private int dragTo;
	/** Where the row was touched, inside the row. */
	private int dragPointX, dragPointY;
	/** Screen position of this list. */
	private int listX, listY;
	private boolean flung;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		normalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
		expandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, 0);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, View.NO_ID);
		dragndropBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
		removeMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
		a.recycle();

		// A row that leaves the screen while it is closed up or open comes back normal.
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				setRow(view, normalHeight, VISIBLE);
			}
		});

		final int minFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity() / 8;
		flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				flung = Math.abs(velocityX) > minFlingVelocity && Math.abs(velocityX) > 2 * Math.abs(velocityY);
				return flung;
			}
		});
	}

	/**
	 * The window manager the dragged row floats in: one of a window that is shown, which a screen
	 * inside an ActivityGroup does not have of its own.
	 */
	public void setWindowManager(WindowManager windowManager) {
		this.windowManager = windowManager;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/**
	 * A touch on a row's grabber starts a drag; the list then takes the gesture from the row.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				ViewGroup row = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(grabberId);
				if (grabber != null && grabber.getVisibility() == VISIBLE) {
					Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
					row.offsetDescendantRectToMyCoords(grabber, r);
					if (r.contains(x - row.getLeft(), y - row.getTop())) {
						startDrag(row, position, ev);
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null) {
			return super.onTouchEvent(ev);
		}
		if (removeMode == REMOVE_FLING) {
			flingDetector.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			moveDrag((int) ev.getX(), (int) ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			stopDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(false);
			break;
		}
		return true;
	}

	private void startDrag(View row, int position, MotionEvent ev) {
		dragFrom = dragTo = position;
		flung = false;
		dragPointX = (int) ev.getX() - row.getLeft();
		dragPointY = (int) ev.getY() - row.getTop();
		listX = (int) (ev.getRawX() - ev.getX());
		listY = (int) (ev.getRawY() - ev.getY());

		Bitmap picture = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(picture));
		dragView = new ImageView(getContext());
		dragView.setBackgroundColor(dragndropBackground);
		dragView.setImageBitmap(picture);

		dragParams = new WindowManager.LayoutParams();
		dragParams.gravity = Gravity.TOP | Gravity.LEFT;
		dragParams.x = listX + row.getLeft();
		dragParams.y = listY + row.getTop();
		dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		dragParams.format = PixelFormat.TRANSLUCENT;
		windowManager.addView(dragView, dragParams);
		layoutRows();
	}

	private void moveDrag(int x, int y) {
		// The picture follows the finger, sideways only where a slide removes the row.
		int dx = x - dragPointX;
		if (removeMode == REMOVE_SLIDE_RIGHT) {
			dx = Math.max(dx, 0);
		} else if (removeMode == REMOVE_SLIDE_LEFT) {
			dx = Math.min(dx, 0);
		} else if (removeMode != REMOVE_SLIDE) {
			dx = 0;
		}
		int top = y - dragPointY;
		dragParams.x = listX + dx;
		dragParams.y = listY + top;
		windowManager.updateViewLayout(dragView, dragParams);

		// Near the top or bottom edge the list scrolls on.
		int edge = getHeight() / 6;
		if (y < edge) {
			scrollListBy(-normalHeight / 4);
		} else if (y > getHeight() - edge) {
			scrollListBy(normalHeight / 4);
		}

		// The place under the picture's middle, counted in rows of normal height from the first
		// row shown, so that rows opening and closing do not move it.
		int slot = normalHeight + getDividerHeight();
		int to = getFirstVisiblePosition() + Math.floorDiv(top + normalHeight / 2 - getChildAt(0).getTop(), slot);
		dragTo = Math.max(0, Math.min(to, getCount() - 1));
		layoutRows();
	}

	/**
	 * While dragging, the dragged row is a gap in its place, or closed up once the row is over
	 * another place; the row above that place then opens below its content. Otherwise every row is
	 * normal.
	 */
	private void layoutRows() {
		int first = getFirstVisiblePosition();
		int opened = (dragTo > dragFrom) ? dragTo : dragTo - 1;
		for (int i = 0; i < getChildCount(); ++i) {
			View row = getChildAt(i);
			int position = first + i;
			int height = normalHeight;
			int visibility = VISIBLE;
			if (dragView != null) {
				if (position == dragFrom) {
					visibility = INVISIBLE;
					if (dragTo != dragFrom) {
						height = 1;
					}
				} else if (position == opened && dragTo != dragFrom) {
					height = expandedHeight;
				}
			}
			setRow(row, height, visibility);
		}
	}

	private static void setRow(View row, int height, int visibility) {
		ViewGroup.LayoutParams lp = row.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			row.setLayoutParams(lp);
		}
		row.setVisibility(visibility);
	}

	/**
	 * Ends the drag: the row is removed if it was flung or slid more than half the width away,
	 * moved to dragTo otherwise; a cancelled drag does neither.
	 */
	private void stopDrag(boolean drop) {
		windowManager.removeView(dragView);
		dragView = null;
		layoutRows();
		if (!drop) {
			return;
		}
		boolean slidAway = removeMode >= REMOVE_SLIDE && Math.abs(dragParams.x - listX) > getWidth() / 2;
		if (flung || slidAway) {
			if (removeListener != null) {
				removeListener.remove(dragFrom);
			}
		} else if (dropListener != null) {
			dropListener.drop(dragFrom, dragTo);
		}
	}
}
