/*
 * Inflates the balloon layout into this frame and fills its title and snippet from an overlay
 * item. The bottom padding sets how far the balloon's content sits above the frame's bottom edge,
 * and setBalloonBottomOffset can change it after construction.
 */
package com.prideza.trafficsmart.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prideza.trafficsmart.R;
import com.google.android.maps.OverlayItem;

/**
 * The balloon shown above a focused marker (layout balloon_overlay): the item's title and snippet,
 * each hidden when the item has none.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	private TextView title;
	private TextView snippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// Padding is 10 pixels on the left and right, and the offset at the bottom.
		setPadding(10, 0, 10, balloonBottomOffset);
		LayoutInflater.from(context).inflate(R.layout.balloon_overlay, this);
		title = (TextView) findViewById(R.id.balloon_item_title);
		snippet = (TextView) findViewById(R.id.balloon_item_snippet);
	}

	public void setBalloonBottomOffset(int balloonBottomOffset) {
		setPadding(10, 0, 10, balloonBottomOffset);
	}

	public void setData(Item item) {
		setText(title, item.getTitle());
		setText(snippet, item.getSnippet());
	}

	/**
	 * GONE rather than INVISIBLE, so a null title or snippet takes no space and the balloon
	 * shrinks to what is left.
	 */
	private static void setText(TextView view, String text) {
		if (text != null) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
}
