// Stand-in for the Google Maps v1 add-on's MapView: keeps centre and zoom, projects with Web Mercator, draws its overlays but no tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/** Places a child at a GeoPoint (MODE_MAP) or at pixel x, y (MODE_VIEW), aligned by alignment. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode = MODE_VIEW;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment = TOP_LEFT;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.alignment = alignment;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	private static final int TILE_SIZE = 256;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	private boolean traffic;
	private boolean builtInZoomControls;
	private ZoomButtonsController zoomButtonsController;
	private float downX, downY;

	/** Web Mercator: the world is TILE_SIZE << zoom pixels square; the centre is in the middle of the view. */
	private final Projection projection = new Projection() {
		@Override
		public GeoPoint fromPixels(int x, int y) {
			double size = worldSize();
			double wx = worldX(center) + x - getWidth() / 2.0;
			double wy = worldY(center) + y - getHeight() / 2.0;
			double lon = wx / size * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(worldX(in) - worldX(center) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in) - worldY(center) + getHeight() / 2.0);
			return out;
		}
	};

	/** Offers the overlays a draw, as a map does after it moves, for when no real draw comes. */
	private final Runnable overlayPass = new Runnable() {
		@Override
		public void run() {
			drawOverlays(new Canvas());
		}
	};

	/**
	 * No apiKey attribute is read or required here, unlike the add-on's MapView.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	/** Drawn first to last; taps go last to first. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public Projection getProjection() {
		return projection;
	}

	/**
	 * Only the flag is kept; no traffic layer is drawn, unlike the add-on.
	 */
	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
	}

	public boolean isTraffic() {
		return traffic;
	}

	/**
	 * Only the flag is kept; no zoom buttons appear on touch, unlike the add-on.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this);
			zoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
				@Override
				public void onZoom(boolean zoomIn) {
					controller.setZoom(zoomLevel + (zoomIn ? 1 : -1));
				}

				@Override
				public void onVisibilityChanged(boolean visible) {
				}
			});
		}
		return zoomButtonsController;
	}

	/** Called by MapController. */
	void moveTo(GeoPoint center, int zoomLevel) {
		this.center = center;
		this.zoomLevel = zoomLevel;
		requestLayout();
		postInvalidate();
	}

	@Override
	public void postInvalidate() {
		super.postInvalidate();
		removeCallbacks(overlayPass);
		post(overlayPass);
	}

	/** Public: map screens call it to make the map draw again. */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawOverlays(canvas);
	}

	private void drawOverlays(Canvas canvas) {
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, true);
		}
		for (int i = 0; i < overlays.size(); i++) {
			overlays.get(i).draw(canvas, this, false);
		}
	}

	/** A touch that lifts near where it went down is a tap on the map; it goes to the top overlay first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dragging never pans the map here, unlike the add-on; only a down and an up within touch
		// slop count as a tap, and every event is consumed.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this))
						break;
				}
			}
		}
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point pt = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.mode == LayoutParams.MODE_MAP) {
				projection.toPixels(lp.point, pt);
			} else {
				pt.set(lp.x, lp.y);
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL: pt.x -= w / 2; break;
			case Gravity.RIGHT: pt.x -= w; break;
			}
			switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL: pt.y -= h / 2; break;
			case Gravity.BOTTOM: pt.y -= h; break;
			}
			child.layout(pt.x, pt.y, pt.x + w, pt.y + h);
		}
	}

	private double worldSize() {
		return (double) TILE_SIZE * (1 << zoomLevel);
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}
}
