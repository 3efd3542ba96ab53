package com.prideza.trafficsmart;

import android.content.Intent;

/**
 * A screen that runs inside a BaseActivityGroup: the result it set with setChildResult, and the way
 * the group hands it the result of a screen it started.
 */
public interface BaseActivityResult {

	public int getResultCode();

	public Intent getResultIntent();

	public void sendActivityResult(int requestCode, int resultCode, Intent data);
}
