package com.prideza.trafficsmart.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Adapter of an AmazingListView: rows in sections, each section's first row showing its header,
 * and the header of the section at the top of the list pinned there while it scrolls.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

	public static final String TAG = AmazingAdapter.class.getSimpleName();

	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	/**
	 * The pinned header is pushed up by the next section's header when position is the last row of
	 * its section.
	 */
	public int getPinnedHeaderState(int position) {
		if (position < 0 || position >= getCount()) {
			return PINNED_HEADER_GONE;
		}
		if (position == getPositionForSection(getSectionForPosition(position) + 1) - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}
		return PINNED_HEADER_VISIBLE;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View res = getAmazingView(position, convertView, parent);
		bindSectionHeader(res, position, getPositionForSection(getSectionForPosition(position)) == position);
		return res;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof AmazingListView) {
			((AmazingListView) view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Asks for the next page of rows. Rows here come in one page, so nothing asks yet.
	 */
	protected abstract void onNextPageRequested(int page);

	/**
	 * Shows the section header in the row view when displaySectionHeader, hides it otherwise.
	 */
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

	public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

	/**
	 * Fills the pinned header for the section of position; alpha (0..255) fades it while it is
	 * pushed up.
	 */
	public abstract void configurePinnedHeader(View header, int position, int alpha);
}
