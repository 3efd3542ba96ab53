/*
 * Scrolls a `ListView` so the row at `index` sits `offset` pixels below the list's top when run;
 * the values are fixed at construction.
 */
package com.prideza.trafficsmart;

import android.widget.ListView;

public class ListViewRepositionRunnable implements Runnable {

	ListView lstView;
	int index;
	int offset;

	public ListViewRepositionRunnable(ListView lstView, int index, int offset) {
		this.lstView = lstView;
		this.index = index;
		this.offset = offset;
	}

	@Override
	public void run() {
		lstView.setSelectionFromTop(index, offset);
	}
}
