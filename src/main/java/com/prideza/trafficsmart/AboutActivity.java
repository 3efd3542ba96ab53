package com.prideza.trafficsmart;

import android.os.Bundle;
import android.widget.TextView;

import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.InjectView;

/**
 * The About screen opened from More: the app's version above the disclaimer.
 */
@ContentView(R.layout.about)
public class AboutActivity extends BaseActivity {

	@InjectView(R.id.txtaboutversion)
	TextView txtVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtVersion.setText(getString(R.string.about_version, Util.getVersionName(this)));
	}
}
