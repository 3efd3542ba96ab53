/*
 * Backs an alphabetized, filterable list. It keeps the full item list and a shown subset, and for
 * the shown subset it records the index where each new uppercase initial begins. Those indexes
 * drive the row headers, the pinned header text and the fast-scroll section index. Filtering runs
 * through an inner Filter that matches titles against the full list and, on publish, swaps the
 * shown list and recomputes sections. Sections are runs of equal initials, so every title must be
 * non-empty, and unsorted input repeats letters.
 */
package com.prideza.trafficsmart;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.prideza.trafficsmart.view.AmazingAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TSListAdapter extends AmazingAdapter implements Filterable {

	Activity context;
	Filter filter;
	List<TSListItem> fulldata;
	List<TSListItem> showdata;
	int[] sectionPositions;
	/**
	 * Compared with each item's tag to decide which row is highlighted.
	 */
	Object selectedID;
	/**
	 * May be null (two-argument constructor), in which case a selected row just gets no
	 * background.
	 */
	Drawable selectedItemBg;

	public TSListAdapter(Activity context, List<TSListItem> data) {
		this(context, data, null);
	}

	public TSListAdapter(Activity context, List<TSListItem> data, Drawable selectedItemBg) {
		this.context = context;
		this.selectedItemBg = selectedItemBg;
		this.updateList(data);
	}

	public final void setSelectedID(Object id) {
		selectedID = id;
		notifyDataSetChanged();
	}

	public final void updateList(List<TSListItem> data) {
		this.fulldata = data;
		// Dropping the filter makes getFilter build a new one, so publishResults of any filter
		// still running sees this != filter and discards its stale results.
		this.filter = null;
		this.updateShowData(data);
	}

	private final void updateShowData(List<TSListItem> data) {
		MyLog.v(TAG, "updateShowData: " + data.size());

		showdata = data;
		int j = 0;
		final int sz = data.size();
		// Sized for the worst case, where every item starts its own section; only the first j
		// entries are kept below.
		int[] tmp = new int[sz];
		char lastch = 0;
		// record the position where each new initial letter starts
		for (int i=0; i<sz; ++i) {
			TSListItem d = data.get(i);
			// Example: titles "Apple", "avocado", "Banana" give initials A, A, B, so
			// sectionPositions becomes {0, 2}.
			char ch = Character.toUpperCase(d.title.charAt(0));
			if (ch != lastch) {
				tmp[j++] = i;
				lastch = ch;
			}
		}

		this.sectionPositions = new int[j];
		System.arraycopy(tmp, 0, sectionPositions, 0, j);

		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return showdata.size();
	}

	@Override
	public TSListItem getItem(int position) {
		return position < showdata.size() ? showdata.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the item's index in the full list rather than its shown position, so an item
		// keeps the same id while a filter is active; it is -1 when the item is not found.
		return fulldata.indexOf(getItem(position));
	}

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
		TextView lSectionTitle = (TextView)view.findViewById(R.id.listitemheader);
	    if (displaySectionHeader) {
	    	lSectionTitle.setVisibility(View.VISIBLE);
	    	// Uses the same uppercased first character as getSections, so row headers and the
	    	// section index agree.
	    	lSectionTitle.setText(showdata.get(position).title.substring(0, 1).toUpperCase());
	    } else {
	    	lSectionTitle.setVisibility(View.GONE);
	    }
	}

	@Override
	public View getAmazingView(int position, View convertView, ViewGroup parent) {

		View res = convertView;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate only when there is no recycled view to reuse.
		if (res == null) {
			res = layoutInflater.inflate(R.layout.listitem, null);
		}

		TextView txtview = (TextView)res.findViewById(R.id.listitemtitle);
		TSListItem d = showdata.get(position);
		txtview.setText(d.title);
		txtview = (TextView)res.findViewById(R.id.listitemsubtitle);
		if (d.subtitle != null) {
			txtview.setText(d.subtitle);
			txtview.setVisibility(View.VISIBLE);
		} else {
			txtview.setVisibility(View.GONE);
		}
		res.setTag(d.tag);
		// A null tag is never selected; the else branch clears the background because a recycled
		// view may still carry the highlight of an earlier row.
		if (d.tag != null && d.tag.equals(selectedID)) {
			res.setBackgroundDrawable(selectedItemBg);
		} else {
			res.setBackgroundDrawable(null);
		}
		return res;
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView)header;
		lSectionHeader.setText(showdata.get(position).title.substring(0, 1).toUpperCase());
		// Scales alpha from 0..255 into 0..236, e.g. 255 gives 236 and 128 gives 118, so the
		// header never becomes fully opaque.
		lSectionHeader.getBackground().setAlpha(alpha * 236 / 255);
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range sections are clamped to the first or last section.
		if (section < 0) {
			section = 0;
		}
		if (section >= sectionPositions.length) {
			section = sectionPositions.length - 1;
		}
		return sectionPositions[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		int idx = Arrays.binarySearch(sectionPositions, position);
		// binarySearch returns -(insertion point)-1 for a position that is not a section start, so
		// -idx-2 is the section that starts before it; with {0, 2}, position 3 gives -3 and then
		// 1.
		if (idx < 0) {
			idx = -idx-2;
		}
		return idx;
	}

	@Override
	public String[] getSections() {
		String[] res = new String[sectionPositions.length];
		for (int i=0; i<sectionPositions.length; ++i) {
			res[i] = showdata.get(sectionPositions[i]).title.substring(0, 1).toUpperCase();
		}
		return res;
	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new TSListFilter();
		return filter;
	}

	private class TSListFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults retval = new FilterResults();
			// An empty or null constraint yields the full list unchanged.
			retval.values = fulldata;
			retval.count = fulldata.size();
			if (constraint != null && constraint.length() > 0) {
				// Both sides are uppercased, so the match ignores case and may occur anywhere in
				// the title.
				String search = constraint.toString().toUpperCase();
				ArrayList<TSListItem> tmp = new ArrayList<TSListItem>(fulldata.size());
				for (TSListItem d : fulldata) {
					if (d.title.toUpperCase().contains(search))
						tmp.add(d);
				}
				retval.values = tmp;
				retval.count = tmp.size();
			}
			return retval;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// ignore results from a filter that has been replaced
			if (this == filter) {
				// Filter delivers results on the UI thread, so updating showdata here does not
				// race with the list drawing.
				updateShowData((List<TSListItem>) results.values);
			}
		}

	}
}
