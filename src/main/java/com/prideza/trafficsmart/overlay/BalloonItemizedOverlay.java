package com.prideza.trafficsmart.overlay;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.prideza.trafficsmart.MyLog;
import com.prideza.trafficsmart.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

/**
* Extends the ItemizedOverlay to create a balloon popup upon touching the marker.
* On touching the balloon, fires notification via onBalloonTap(int, Item).
*/
public abstract class BalloonItemizedOverlay<Item extends MyOverlayItem> extends ItemizedOverlay<Item>
		implements ItemizedOverlay.OnFocusChangeListener {

    private static final String TAG = "BalloonItemizedOverlay";

	public static interface BalloonTapListener {
		public abstract void onBalloonTap(int itemIndex, MyOverlayItem item);
	}

	/** The view that pops up on tap. */
	private BalloonOverlayView<Item> balloonView;

	/** The region of the balloon view that reacts to clicks. */
	private View clickRegion;

	/** The index of the current selected map overlay item. */
	private int currentFocussedIndex;

	/** Reference to the MapView for which this overlay was created. */
	private MapView mapView;

	private BalloonTapListener balloonTapListener;

	/** The current selected map overlay item. */
	private Item currentFocussedItem;

	/**
	 * Registers itself as the focus listener, so a null focus from a map tap goes through
	 * onFocusChanged below.
	 */
	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);

		this.mapView = mapView;
		mc = mapView.getController();
		// Override the default ItemizedOverlay behavior
		setOnFocusChangeListener(this);
	}
	
	public void setBalloonTapListener(BalloonTapListener tapListener) {
		balloonTapListener = tapListener;
	}
	
	public BalloonTapListener getBalloonTapListener() {
		return balloonTapListener;
	}

	/**
	* Override this function to handle touches on the balloon view.
	* @return true if the event was handled.
	*/
	protected boolean onBalloonTap(int index, Item item) {
		if (balloonTapListener != null) {
			balloonTapListener.onBalloonTap(index, item);
		}
		return true;
	}

	final MapController mc;

	/**
	 * The index counts into whatever createItem serves, so it is only valid for the current item
	 * list. Returning true consumes the tap.
	 */
	@Override
	protected final boolean onTap(int index) {
		currentFocussedIndex = index;
		currentFocussedItem = createItem(index);
		setFocus(currentFocussedItem);
		// Pans the map so the tapped marker becomes the centre.
		mc.animateTo(currentFocussedItem.getPoint());
		return true;
	}
	
    /**
     * Creates the balloon view.  Override to create a sub-classed view that 
     * can populate additional sub-views.
     */
    protected BalloonOverlayView<Item> createBalloonOverlayView(int balloonBottomOffset) {
        return new BalloonOverlayView<Item>(getMapView().getContext(), balloonBottomOffset);
    }
    
    /**
     * Expose map view to subclasses.
     * Helps with creation of balloon views.
     */
    protected MapView getMapView() {
        return mapView;
    }
    
	/**
	* Hides the balloon view of this overlay.
	*/
	public void hideBalloon() {
        if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}

	/**
	* Hides the balloon view for any other BalloonItemizedOverlay instances that might be present on the MapView.
	*
	* @param overlays list of overlays (including this) on the MapView.
	*/
	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this) {
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
	}

	/**
	* Sets the visibility of this overlay's balloon view to GONE when the map is touched.
	*
	* Override this if you want the balloon to persist after a map touch.
	*/
	@Override
	public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
        MyLog.v(TAG, "onFocusChanged: " + newFocus);

        // A null focus, from a tap off any marker, is not applied at once. It is posted and
        // applied only if no setFocus has run in between, because setFocus clears focusUpdate. A
        // marker tap that follows immediately therefore keeps its balloon.
        if (newFocus == null) {
        	// make sure we don't remove current focus when setFocus is called
        	// note: the handler guarantee set sequence
        	focusUpdate = new Runnable() {
				@Override
                public void run() {
        			if (focusUpdate == this) {
        				setFocus(null);
        			}
                }
        	};
        	new Handler().post(focusUpdate);
        }
	}

	private View.OnTouchListener createBalloonTouchListener() {
		return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        };
	}

    @Override
    public Item getFocus() {
        return currentFocussedItem;
    }

    /**
     * Holds the pending deferred clear. Only the most recently posted runnable may act, and only
     * while this still refers to it.
     */
    private Runnable focusUpdate;

    /**
     * Every focus change goes through here, so the balloon is always hidden or shown to match the
     * focused item.
     */
    @Override
    public void setFocus(Item item) {
        super.setFocus(item);
        focusUpdate = null;
        currentFocussedItem = item;

        if (currentFocussedItem == null) {
            hideBalloon();
        }
        else {
            createAndDisplayBalloonOverlay(item.getBalloonBottomOffset());
        }
    }

    /**
     * Only called with a non-null focused item. The first call inflates the view and adds it to
     * the map. Later calls reuse it and just move it, and the return value says which path was
     * taken.
     */
    private boolean createAndDisplayBalloonOverlay(int balloonBottomOffset) {
        boolean isRecycled;
        if (balloonView == null) {
            balloonView = createBalloonOverlayView(balloonBottomOffset);
            clickRegion = balloonView.findViewById(R.id.balloon_main_layout);
            clickRegion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBalloonTap(currentFocussedIndex, currentFocussedItem);
                }
            });
            isRecycled = false;
        } else {
            balloonView.setBalloonBottomOffset(balloonBottomOffset);
            isRecycled = true;
        }

        // Kept hidden while its data is swapped and other overlays' balloons are closed, so only
        // one balloon shows on the map at a time.
        balloonView.setVisibility(View.GONE);
        List<Overlay> mapOverlays = mapView.getOverlays();
        if (mapOverlays.size() > 1) {
            hideOtherBalloons(mapOverlays);
        }

        if (currentFocussedItem != null) {
            balloonView.setData(currentFocussedItem);
        }

        GeoPoint point = currentFocussedItem.getPoint();
        MapView.LayoutParams params = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT, 
                MapView.LayoutParams.WRAP_CONTENT,
                point,
                MapView.LayoutParams.BOTTOM_CENTER);
        // MODE_MAP anchors the view to the geographic point, so the balloon stays with its marker
        // as the map pans. BOTTOM_CENTER puts its bottom centre on that point.
        params.mode = MapView.LayoutParams.MODE_MAP;

        balloonView.setVisibility(View.VISIBLE);
        if (isRecycled) {
            balloonView.setLayoutParams(params);
        } else {
            mapView.addView(balloonView, params);
        }
        return isRecycled;
    }
}
