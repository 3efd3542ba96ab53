/*
 * Shows the cameras of one route as a list. `setCurrentRoute` rebuilds `currentRouteData` from the
 * route's camera keys, and the inner adapter reads that field on every call. Each row's image is
 * bound through the shared `CameraAsyncUpdate`, which is refreshed with the list and cleared on
 * pause. Tapping a row, or the slide-show handler, opens `SlideShowActivity` at the selected
 * camera. The index it returns is highlighted and scrolled into view. `selectRoute` offers
 * favourites, history and the user's routes in a dialog, and the chosen route goes back through
 * `setCurrentRoute`.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.trafficsmart.framework.Async;
import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@ContentView(R.layout.listmode)
public class ListModeActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		DialogInterfaceHandler.OnDialogListener {

	/**
	 * Reads `currentRouteData` afresh on every call, so replacing that list and calling
	 * `notifyDataSetChanged` is enough to show a new route.
	 */
	public class MyCameraListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return currentRouteData.size();
		}

		@Override
		public CameraData getItem(int position) {
			// Positions past the end give null instead of throwing.
			return (position >= currentRouteData.size()) ? null : currentRouteData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyLog.v(TAG, "getView: " + position + ", " + (convertView != null));
			
			// Recycled rows are reused. A new row is inflated against `parent` without attaching,
			// because the `ListView` adds the row itself.
			if (convertView == null) {
				// inflate it
				convertView = LayoutInflater.from(ListModeActivity.this)
						.inflate(R.layout.recentlistitem, parent, false);
			}

			CameraData d = currentRouteData.get(position);
			// The row's tag holds its position in `currentRouteData`.
			convertView.setTag(position);
			// Both branches set a background, because a recycled row may still carry the highlight
			// from another position.
			if (position == listSelectedIdx) {
				convertView.setBackgroundDrawable(app.getListSelectedDrawable());
			} else {
				convertView.setBackgroundResource(android.R.drawable.list_selector_background);
			}
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview);
			// set image
			cameraupdate.update(imageView, d);

			TextView txt = (TextView) convertView.findViewById(R.id.listitemtitle);
			txt.setText(d.getName());

			TextView txt1 = (TextView) convertView.findViewById(R.id.listitemsubtitle);
			String cityname = cityNameMap.get(d.getCityCode());
			// An unknown city code shows an empty subtitle, so a recycled row never keeps another
			// camera's city.
			if (cityname == null) {
				cityname = "";
			}
			txt1.setText(cityname);
			
			return convertView;
		}
	}

	static final int REQUEST_SLIDE_SHOW = 1;
	static final int DIALOG_SELECT_ROUTE_POPUP = 1;
	private static final String TAG = "ListModeActivity";

	@InjectView(R.id.txtEmpty)
	TextView txtEmpty;
	@InjectView(R.id.txtRoute)
	TextView txtRoute;
	@InjectView(R.id.cameralist)
	ListView lstView;

	@Inject
	TrafficSmartApplication app;
	@Inject
	CameraAdapter camera;
	/**
	 * Created in `onCreate` from the injected app and camera adapter, and shared by every row of
	 * the list.
	 */
	private CameraAsyncUpdate cameraupdate;
	private Map<String, String> cityNameMap;
	private MyCameraListAdapter adapter = new MyCameraListAdapter();
	private MyRoute currentRoute;
	private List<CameraData> currentRouteData;
	/**
	 * Row to highlight and to start the slide show from; -1 means no selection.
	 */
	private int listSelectedIdx;
	/**
	 * True only for the favourite route named as the recents string; sent to the slide show as
	 * "nohistory".
	 */
	private boolean nohistory;

	/**
	 * Runs the shared updater under the framework's `Async` handling.
	 */
	@Async(auto = true)
	void downloadImage() {
		cameraupdate.run();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cameraupdate = new CameraAsyncUpdate(app, camera);

		cityNameMap = app.getCityNameMap();

		// set current route
		setCurrentRoute(app.getFavouriteAsMyRoute());

		// set list adapter
		lstView.setAdapter(adapter);

		// register on item click
		lstView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Looks the route up again by favourite flag and name, since another screen may have
		// changed or removed it while this one was hidden.
		MyRoute r = app.getMyRoute(currentRoute.isFavourite(), currentRoute.getName());
		// change of favourite
		if (r != null) {
			if (!r.equals(currentRoute)) {
				// The route differs from the stored clone under `equals`, so the camera list is
				// rebuilt.
				setCurrentRoute(r);
			} else {
				// simply cameras update
				adapter.notifyDataSetChanged();
			}
		} else {
			// A route that is no longer found falls back to the favourites route.
			setCurrentRoute(app.getFavouriteAsMyRoute());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clears the image updater's pending work while the activity is not visible.
		cameraupdate.clear();
	}

	/**
	 * Resets the selection, stores a clone of the route, and fills `currentRouteData` via
	 * `app.findCameras` from the route's key list. Keys without a found camera give no rows, so
	 * the list can hold fewer entries than the route has keys.
	 */
	protected final void setCurrentRoute(MyRoute route) {
		listSelectedIdx = -1;
		currentRoute = route.clone();
		currentRouteData = new ArrayList<CameraData>();
		app.findCameras(currentRoute.getList(), currentRouteData);

		// set route name
		if (txtRoute != null) {
			// `txtRoute` is checked for null because the layout may not provide that view.
			txtRoute.setText(currentRoute.getName());
		}

		// show / hide display of empty camera list
		txtEmpty.setVisibility(currentRouteData.isEmpty() ? View.VISIBLE : View.GONE);
		// The favourites message is used only when the route is a favourite and its name equals
		// the favourites string. A favourite route with any other name gets the route message.
		txtEmpty.setText(route.isFavourite() && route.getName().equals(getString(R.string.favourites)) ? R.string.emptycamerainfav
				: R.string.emptycamerainroute);

		// Setting the adapter again makes the list rebuild from the new `currentRouteData`.
		lstView.setAdapter(adapter);
		
		// no history for the recents route
		nohistory = (route.isFavourite() && route.getName().equals(getString(R.string.recents)));
		
		// Called with null because `refreshCamera` has a click-handler signature.
		refreshCamera(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listSelectedIdx = position;
		runSlideShow(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQUEST_SLIDE_SHOW:
				// The slide show reports the index it ended on. A missing extra gives -1, which
				// clears the highlight and skips scrolling.
				listSelectedIdx = data.getIntExtra("selectedindex", -1);
				if (listSelectedIdx >= 0) {
					// Places that row half the list's height below its top. With an 800 px list,
					// the offset is 400 and the row's top sits mid-list.
					app.postRunnable(new ListViewRepositionRunnable(lstView, listSelectedIdx,
							lstView.getHeight() / 2));
				}
				break;
			}
			break;
		}
	}

	public void refreshCamera(View v) {
		cameraupdate.refresh();
		adapter.notifyDataSetChanged();
	}

	public void runSlideShow(View v) {
		// Checks the route's key list, not the found cameras, so a route whose keys match no
		// camera still opens the slide show.
		if (currentRoute.getList().isEmpty()) {
			Toast.makeText(
					this,
					(currentRoute.isFavourite() && currentRoute.getName().equals(
							getString(R.string.favourites))) ? R.string.emptycamerainfav
							: R.string.emptycamerainroute, Toast.LENGTH_SHORT).show();
		} else {
			int startIdx = 0;
			// A selection of -1 (none) starts at 0, for example when the slide-show button is
			// pressed without a tapped row.
			if (listSelectedIdx > 0) {
				startIdx = listSelectedIdx;
			}
			MyLog.v(TAG, "runSlideShow: " + currentRoute.getName() + ", startIdx: " + startIdx);
			// The route is passed as its key list in string form, with the start index and the
			// no-history flag.
			Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class)
					.putExtra("route", CameraKey.stringifyList(currentRoute.getList()))
					.putExtra("startidx", startIdx)
					.putExtra("nohistory", nohistory);
			startActivityForResult(intent, REQUEST_SLIDE_SHOW);
		}
	}

	public void selectRoute(View v) {
		List<MyRoute> myroutes = new ArrayList<MyRoute>();
		// first two routes are default routes
		myroutes.add(app.getFavouriteAsMyRoute());
		myroutes.add(app.getHistoryAsMyRoute());
		// Favourites always come first and history second, followed by the user's routes.
		// `list[i]` names `myroutes.get(i)`, so a tapped item index maps straight into `myroutes`.
		myroutes.addAll(app.getMyRoutes());
		String[] list = new String[myroutes.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = myroutes.get(i).getName();
		}
		// The route list travels as the handler's tag and comes back in `onDialogClick`.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_SELECT_ROUTE_POPUP, myroutes, this);
		new AlertDialog.Builder(getDialogContext()).setTitle(R.string.selectroute)
				.setItems(list, listener).setOnCancelListener(listener).show();
	}

	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton) {
		switch (type) {
		case DIALOG_SELECT_ROUTE_POPUP:
			// List items report their index (0 or more). Negative values are dialog buttons and
			// are ignored.
			if (whichButton >= 0) {
				@SuppressWarnings("unchecked")
				List<MyRoute> myroutes = (List<MyRoute>) tag;
				MyRoute r = myroutes.get(whichButton);
				setCurrentRoute(r);
			}
			break;
		}
		// Every click closes the dialog, whatever its type.
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int type, Object tag, DialogInterface dialog) {
	}
}
