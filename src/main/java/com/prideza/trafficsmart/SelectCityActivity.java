/*
 * Lets the user pick a city in one of three ways: choose a state and then a city from a dialog,
 * type to filter a list of every non-empty city, or choose from the cities nearest a known
 * position. The list has a state mode and a city mode, and setMode reloads the adapter only when
 * the mode actually changes. The position comes from the "mylocation" extra or from a single
 * network fix that is requested in onResume. Every pick goes through prepareReturnResult, which
 * either downloads the city in a background task and then finishes with its code, or prompts for a
 * country upgrade.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;
import com.prideza.trafficsmart.view.AmazingListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(R.layout.selectcity)
public class SelectCityActivity extends BaseActivity implements TextWatcher, View.OnFocusChangeListener, AdapterView.OnItemClickListener, DialogInterfaceHandler.OnDialogListener, LocationListener {
	private static final String TAG = "SelectCityActivity";
	private static final int MODE_STATE = 1;
	private static final int MODE_CITY = 2;
	private final static int DIALOG_CHOOSE_CITY = 1;
	@InjectView(R.id.title) TextView txtTitle;
	@InjectView(R.id.currentcity) TextView txtCurrentCity;
	@InjectView(R.id.search) EditText txtSearch;
	@InjectView(R.id.cancel) Button btnCancel;
	@InjectView(R.id.amazinglistview) AmazingListView lstView;
	@Inject CameraAdapter camera;
	@Inject TrafficSmartApplication app;

	private TSListAdapter adapter;
	/**
	 * Starts at 0, which matches neither mode constant, so the first setMode(MODE_STATE) from
	 * cancelSearch always loads the states.
	 */
	private int mode;
	private int nearestCount;
	/**
	 * The download in flight. onPause cancels it, and the task subclass sets this to null again
	 * when it is cancelled or finishes.
	 */
	private MyDownloadNewCityTask task;
	/**
	 * True only when the passed-in current city was found, and it decides whether a pick must pass
	 * the whole-country check.
	 */
	private boolean checkUSA;
	private LocationManager lmgr;
	private Location mylocation; //current location (eg, for finding nearest cities)

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nearestCount = Integer.parseInt(getString(R.string.config_nearest_count));
		
		//passed-in current location?
		String locstr = getIntent().getStringExtra("mylocation");	//lat,lon
		if (locstr != null) {
			//yes, so save it in case user selects "nearest" without waiting for us to obtain our own
			String[] sa = locstr.split(",");
			// Only exactly two parts are accepted. Any other count leaves mylocation null, and
			// lmgr is not created on this branch.
			if (sa != null && sa.length == 2) {
				//got new position
				mylocation = new Location("reverseGeocoded");
				// parseDouble throws NumberFormatException if either part is not numeric.
				mylocation.setLatitude(Double.parseDouble(sa[0]));
				mylocation.setLongitude(Double.parseDouble(sa[1]));
			}
		} else { //nope, so wait for it
			mylocation = null;
			// A non-null lmgr means a fix is still wanted, and onResume and onPause both key off
			// it.
			lmgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}
		
		//show the name of the passed-in current city, if it is known
		City city = camera.findCity(getIntent().getStringExtra("currentcity"));
		if (city != null) {
			txtCurrentCity.setText(city.getName());
			txtCurrentCity.setVisibility(View.VISIBLE);
			checkUSA = true;
		} else {
			//unknown city, so don't show
			txtCurrentCity.setVisibility(View.GONE);
			checkUSA = false;
		}
		// Passing lstView as parent with attachToRoot false gives the header layout params without
		// adding it to the list.
		View pinnedHeaderView = LayoutInflater.from(this).inflate(R.layout.listitemheader, lstView, false);
		lstView.setPinnedHeaderView(pinnedHeaderView);

		lstView.setOnItemClickListener(this);
		adapter = new TSListAdapter(this, Collections.<TSListItem>emptyList());
		lstView.setAdapter(adapter);
		
		// Runs before the focus and text listeners are attached, so its setText and clearFocus do
		// not trigger filtering or switch to city mode.
		cancelSearch(txtSearch);
		txtSearch.setOnFocusChangeListener(this);
		txtSearch.addTextChangedListener(this);
		
		//jump immediately to nearest?
		MyLog.v(TAG, "selectnearest: " + getIntent().getStringExtra("selectnearest"));
		// Any value of the extra, even an empty string, opens the nearest dialog at once.
		if (getIntent().getStringExtra("selectnearest") != null)
			selectNearest(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Asks for updates at most every 60000 ms with no minimum distance. The first fix
		// unregisters and nulls lmgr, so later resumes skip this.
		if (lmgr != null)
			lmgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 0.0F, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Cancelling here stops a download from finishing and returning a result while the
		// activity is paused.
		if (task != null) {
			task.cancel(true);
			task = null;
		}

		if (lmgr != null)
			lmgr.removeUpdates(this);
	}

	/**
	 * Unlike cancelSearch, this leaves the hint, the cancel button and the mode as they are.
	 */
	private final void clearSearch() {
		txtSearch.setText("");
		txtSearch.clearFocus();
	}
	
    public void selectNearest(View v) {
    	if (mylocation == null) {
    		//no location yet, so show message until we have one
    		Toast.makeText(this, R.string.location_in_progress, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
		//list the nearest X cities
		List<City> chooseCity = camera.getNearestCities(mylocation.getLatitude(), mylocation.getLongitude(), nearestCount, true);
		// One Location is reused for each city to measure the distance from mylocation.
		Location loc = new Location("reverseGeocoded");
		String[] list = new String[chooseCity.size()];
		for (int i = 0; i < list.length; i++) {
			City city = chooseCity.get(i);
			loc.setLatitude(city.getLat());
			loc.setLongitude(city.getLon());
			//meters to miles
			int distance = (int)(mylocation.distanceTo(loc) * 0.000621371192);
			list[i] = getString(R.string.nearcitystring, city.getName(), distance);
		}
        
        DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_CHOOSE_CITY, chooseCity, this);
        new AlertDialog.Builder(getDialogContext())
                .setTitle(R.string.selectcitynearyou)
                .setItems(list, listener)
                .setOnCancelListener(listener)
                .show();
	}
    
	@SuppressWarnings("unused")
	public void cancelSearch(View v) {
		MyLog.v(TAG, "cancelSearch");
		txtSearch.setHint(getString(R.string.searchcity));
		txtSearch.setText("");
		txtSearch.clearFocus();
		btnCancel.setVisibility(View.GONE);
		setMode(MODE_STATE);
	}
	
	private final void setMode(int newmode) {
		// This guard stops repeated focus gains from reloading and resetting the list.
		if (mode != newmode) {
			mode = newmode;
			switch (mode) {
				case MODE_STATE:
					//load states
					List<State> states = camera.getStateList();
					Collections.sort(states);
					ArrayList<TSListItem> list = new ArrayList<TSListItem>(states.size());
					for (State state : states) {
						list.add(new TSListItem(state.getCode(), state.getName(), null));
					}
			        adapter.updateList(list);
			        lstView.setSelection(0);
			        lstView.clearFocus();
			        txtTitle.setText(R.string.selectstate);
					break;
				case MODE_CITY:
					//load all cities
					ArrayList<City> cities = new ArrayList<City>();
					for(City city: camera.cities()) {
						cities.add(city);
					}
					Collections.sort(cities);
					ArrayList<TSListItem> listitems = new ArrayList<TSListItem>();
					for(City city: cities) {
						// Cities for which isEmptyCity is true never appear in the searchable
						// list.
						if (!camera.isEmptyCity(city.getCode()))
							listitems.add(new TSListItem(city.getCode(), city.getName(), null));
					}
					
			        adapter.updateList(listitems);
			        lstView.setSelection(0);
			        lstView.clearFocus();
			        txtTitle.setText(R.string.selectcity);
					break;
			}
		}
	}
	
	private final void returnResult(String code) {
		// The caller reads the chosen code from the "selectedcity" extra.
		setResult(RESULT_OK, new Intent().putExtra("selectedcity", code));
		finish();
	}

	private final void prepareReturnResult(String code) {
		//city while still in USA?
		if (!checkUSA || app.hasWholeCountry()) {
			//nope, so download the city and then return the result
			task = new MyDownloadNewCityTask(getDialogContext(), camera, code);
			Util.startAsyncTask(task);
		} else
			app.promptUpgradeCountry();
	}

	/**
	 * Keeps the activity's task field in step with the download's lifecycle, and returns the
	 * result once it finishes.
	 */
	private class MyDownloadNewCityTask extends DownloadNewCityTask {
		public MyDownloadNewCityTask(Context context, CameraAdapter camera, String selectedcity) {
			super(context, camera, selectedcity);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			task = null;
		}
		
		@Override
		protected void onRetry(String code) {
			super.onRetry(code);
			// A retry replaces task with a new download for the code passed to onRetry.
			task = new MyDownloadNewCityTask(SelectCityActivity.this.getDialogContext(), camera, code);
			Util.startAsyncTask(task);
		}

		@Override
		protected void onFinished(boolean result, String code) {
			super.onFinished(result, code);
			task = null;
			// The activity returns the code and finishes whether result is true or false.
			returnResult(code);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == txtSearch) {
			MyLog.v(TAG, "search box focus: " + hasFocus);
			// Gaining focus switches to the full city list. Losing focus only hides the keyboard,
			// so the mode stays at city.
			if (hasFocus) {
				btnCancel.setVisibility(View.VISIBLE);
				txtSearch.setHint("");
				setMode(MODE_CITY);
			} else {
				Util.hideSoftKeyboard(this, v);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		//do nothing
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		MyLog.v(TAG, "textchanged: " + s);
		// Filters the current adapter list by the typed text and scrolls back to the top.
		adapter.getFilter().filter(s);
		lstView.setSelection(0);
		lstView.clearFocus();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Relies on the row view's tag holding the item's code.
		String code = (String)view.getTag();
		MyLog.v(TAG, "click: " + code);
		if (mode == MODE_CITY) {
			prepareReturnResult(code);
		} else if (mode == MODE_STATE) {
			//get cities in state
			List<City> chooseCity = camera.findStateCities(code);
			// A null or empty result shows a toast instead of a dialog.
			if (chooseCity == null || chooseCity.isEmpty())
				Toast.makeText(this, R.string.no_camera_in_state, Toast.LENGTH_SHORT).show();
			else {
			//show dialog to select city
				DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_CHOOSE_CITY, chooseCity, this);
				String[] list = new String[chooseCity.size()];
				for (int i = 0; i < list.length; i++) {
					list[i] = chooseCity.get(i).getName();
				}
		        new AlertDialog.Builder(getDialogContext())
	                .setTitle(R.string.selectcity)
	                .setItems(list, listener)
	                .setOnCancelListener(listener)
	                .show();
			}
		}
	}

	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton) {
    	switch (type) {
			case DIALOG_CHOOSE_CITY:
				// tag is the list given to the handler, and whichButton is the index of the
				// clicked row in that list's order.
				@SuppressWarnings("unchecked")
				List<City> chooseCity = (List<City>)tag;
	            MyLog.v(TAG, "Dialog onClick: " + whichButton);
	            prepareReturnResult(chooseCity.get(whichButton).getCode());
				break;
    	}
        //this dismisses the dialog
        dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int type, Object tag, DialogInterface dialog) {
		//do nothing
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix matters here. Updates stop, and lmgr is cleared so onResume will not
		// register again.
		mylocation = location;
		if (lmgr != null) {
			lmgr.removeUpdates(this);
			lmgr = null;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		//do nothing
	}

	@Override
	public void onProviderEnabled(String provider) {
		//do nothing
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		//do nothing
	}

}
