// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: draws a list of OverlayItem markers and turns taps on them into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public static interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable defaultMarker;
	/** The items as of the last populate(); taps and draws use these indexes. */
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;
	private int lastFocusedIndex = -1;
	private OnFocusChangeListener onFocusChangeListener;

	/** Calls nothing overridable: a subclass is not set up yet. */
	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Puts (0,0) of the drawable's bounds at its bottom centre, where it touches its point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through size() and createItem. */
	protected final void populate() {
		items.clear();
		for (int i = 0, n = size(); i < n; i++) {
			items.add(createItem(i));
		}
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	public Item getFocus() {
		return focus;
	}

	public void setFocus(Item item) {
		if (item == focus)
			return;
		focus = item;
		if (onFocusChangeListener != null)
			onFocusChangeListener.onFocusChanged(this, item);
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		onFocusChangeListener = listener;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * Hands a tap on an item's marker to onTap(index), the item drawn last (on top) first. A tap
	 * elsewhere drops the focus and tells the listener.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pt = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			projection.toPixels(item.getPoint(), pt);
			if (markerOf(item).getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
				return onTap(i);
			}
		}
		// Dropped here rather than through setFocus(null), so an overriding setFocus decides
		// through the listener when to follow.
		if (focus != null) {
			focus = null;
			if (onFocusChangeListener != null)
				onFocusChangeListener.onFocusChanged(this, null);
		}
		return false;
	}

	/** Draws each item's marker at its point; there are no shadows. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point pt = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), pt);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}
}
