/*
 * Lets the user pick a camera from the cities near the city named by the "currentcity" intent
 * extra, returning the chosen camera's code as the "selectedcamera" result. onCreate finishes at
 * once if that city is not found; otherwise setCurrentCity gathers the cameras of the nearby
 * cities into data, sorts them and feeds them to the adapter. Typing in the search box filters the
 * adapter, and focus changes toggle the cancel button and hint.
 */
package com.prideza.trafficsmart;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;
import com.prideza.trafficsmart.view.AmazingListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(R.layout.selectcamera)
public class SelectCameraActivity extends BaseActivity implements TextWatcher, View.OnFocusChangeListener, AdapterView.OnItemClickListener {
	private static final String TAG = "SelectCameraActivity";
	@InjectView(R.id.cancel)
	Button btnCancel;
	@InjectView(R.id.amazinglistview)
	AmazingListView lstView;
	@InjectView(R.id.search)
	EditText txtSearch;
	@InjectView(R.id.subtitle)
	TextView txtSubtitle;

	@Inject
	TrafficSmartApplication app;
	@Inject
	CameraAdapter camera;

	private String tempDisString;
	private City currentCity;
	private TSListAdapter adapter;

	private List<City> cities;
	private List<CameraData> data;
	private int nearbyDistance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		City city = camera.findCity(getIntent().getStringExtra("currentcity"));
		if (city == null) {
			finish();
		} else {
			tempDisString = getString(R.string.camera_temporarily_disabled);
			data = new ArrayList<CameraData>();

			// The nearby-city radius comes from a string resource; Integer.parseInt throws if that
			// text is not an integer.
			nearbyDistance = Integer.parseInt(getString(R.string.config_nearby_city_distance));

			txtSearch.setOnFocusChangeListener(this);
			txtSearch.addTextChangedListener(this);
			// Called once by hand so the cancel button and hint match the box's initial focus
			// before any focus event arrives.
			onFocusChange(txtSearch, txtSearch.hasFocus());

			lstView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.listitemheader, lstView, false));
			lstView.setOnItemClickListener(this);
			// The adapter starts empty and is filled by setCurrentCity below.
			adapter = new TSListAdapter(this, Collections.<TSListItem>emptyList(), app.getListSelectedDrawable());
			lstView.setAdapter(adapter);
			
			setCurrentCity(city);
		}
	}

	private final void setCurrentCity(City city) {
		currentCity = city;

		cities = camera.getNeighborhoodCities(currentCity.getLat(), currentCity.getLon(), nearbyDistance);
		data = new ArrayList<CameraData>();
		// Each findCityCameras call is given the same data list, and the whole list is sorted by
		// CameraData's natural order afterwards.
		for (City c: cities) {
			camera.findCityCameras(c.getCode(), data);
		}
		Collections.sort(data);
		
		txtSubtitle.setText(currentCity.getName());
		List<TSListItem> list = new ArrayList<TSListItem>(data.size());
		for (CameraData d: data) {
			// Temporarily disabled cameras carry the disabled text as their second line; others
			// pass null.
			list.add(new TSListItem(d.getKey(), d.getName(), d.isTempDis() ? tempDisString : null));
		}
		adapter.updateList(list);
		lstView.setSelection(0);
		lstView.clearFocus();
	}

	private final void clearSearch() {
		txtSearch.setText("");
		txtSearch.clearFocus();
	}

	/**
	 * The id is parsed into a CameraKey and its webid compared with each camera's ID; a null id or
	 * no match returns null.
	 */
	private final CameraData findCameraFromList(String id) {
		if (id != null) {
			CameraKey key = new CameraKey(id);
			id = key.webid;
			for (CameraData data: this.data) {
				if (data.getID().equals(id)) {
					return data;
				}
			}
		}
		return null;
	}

	public void cancelSearch(View v) {
		MyLog.v(TAG, "cancelSearch");
		clearSearch();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == txtSearch) {
			MyLog.v(TAG, "search box focus: " + hasFocus);
			btnCancel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			txtSearch.setHint(hasFocus ? "" : getString(R.string.searchcamera));
			if (!hasFocus) {
				Util.hideSoftKeyboard(this, v);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		MyLog.v(TAG, "textchanged: " + s);
		// Filtering runs on each text change, and the list is scrolled back to the top so results
		// start from the first match.
		adapter.getFilter().filter(s);
		lstView.setSelection(0);
		lstView.clearFocus();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row view's tag is read as the camera code and handed back with RESULT_OK.
		String code = (String)view.getTag();
		MyLog.v(TAG, "click here: " + code);
		setResult(RESULT_OK, new Intent().putExtra("selectedcamera", code));
		finish();
	}
}
