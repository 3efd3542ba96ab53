package com.prideza.trafficsmart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the section at its top pinned there as the list scrolls; the
 * next section's header pushes it up. Its adapter must be an AmazingAdapter.
 */
public class AmazingListView extends ListView {

	private AmazingAdapter adapter;
	private View headerView;
	private boolean headerVisible;

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		// The header covers the top edge, which would otherwise fade.
		setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = (AmazingAdapter) adapter;
		setOnScrollListener(this.adapter);
		super.setAdapter(adapter);
	}

	/**
	 * Shows the header for the section of position, the first visible row.
	 */
	public void configureHeaderView(int position) {
		if (headerView == null || adapter == null) {
			return;
		}
		int top = 0;
		int alpha = 255;
		switch (adapter.getPinnedHeaderState(position)) {
		case AmazingAdapter.PINNED_HEADER_GONE:
			headerVisible = false;
			return;
		case AmazingAdapter.PINNED_HEADER_PUSHED_UP:
			// The first row is the last of its section: the header moves up with its bottom. Rows
			// are not there yet while an adapter is being set.
			View first = getChildAt(0);
			int height = headerView.getMeasuredHeight();
			int bottom = (first != null) ? first.getBottom() : height;
			if (bottom < height) {
				top = bottom - height;
				alpha = 255 * Math.max(bottom, 0) / height;
			}
			break;
		}
		adapter.configurePinnedHeader(headerView, position, alpha);
		headerView.layout(0, top, headerView.getMeasuredWidth(), top + headerView.getMeasuredHeight());
		headerVisible = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		configureHeaderView(getFirstVisiblePosition());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
