/*
 * Shows a progress dialog that cannot be cancelled while, in the background, any running camera
 * refresh is cancelled and the selected city's cameras are refreshed synchronously if expired. The
 * task counts as a success when the city is no longer expired afterwards. On success
 * onFinished(true) is called directly. On failure a yes/no dialog offers a retry: yes calls
 * onRetry, while no or cancelling shows an error toast and calls onFinished(false). onRetry and
 * onFinished do nothing here, so subclasses supply the follow-up.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Collections;

public class DownloadNewCityTask extends AsyncTask<Void, Void, Boolean>
        implements DialogInterfaceHandler.OnDialogListener {

    private static final String TAG = "DownloadNewCityTask";

    Context context;
    CameraAdapter camera;
    String selectedcity;
    ProgressDialog progressDialog;

    public DownloadNewCityTask(Context context, CameraAdapter camera,
            String selectedcity) {
        this.context = context;
        this.camera = camera;
        this.selectedcity = selectedcity;
    }

    @Override
    protected void onPreExecute() {
        MyLog.v(TAG, "downloadNewCityStart");
        progressDialog = ProgressDialog.show(context, null,
                context.getString(R.string.loading), true, false);
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        boolean result = false;
        MyLog.v(TAG, "downloadNewCity");
        try {
            // cancel any running camera refresh first
            camera.cancelRefreshCamera();
            // refresh the selected city's cameras if they are expired
            camera.checkRefreshCityCamera(Collections.singletonList(selectedcity), false);
            // Success is judged by the adapter's expiry check rather than by the refresh call. An
            // exception inside the refresh thread, which is only logged, therefore still yields
            // false here.
            result = !camera.isCityExpired(selectedcity);
        } catch (Exception e) {
            MyLog.e(TAG, "downloadNewCity error", e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        MyLog.v(TAG, "downloadNewCityDone: " + result);
        progressDialog.cancel();
        progressDialog = null;
        if (result) {
            onFinished(true, selectedcity);
        } else {
            // One handler serves both buttons and cancel; the type 0 and null tag are not used by
            // this listener.
            DialogInterfaceHandler handler = new DialogInterfaceHandler(0, null, this);
            new AlertDialog.Builder(context)
                    .setMessage(R.string.download_cameraxml_retry)
                    .setPositiveButton(R.string.button_yes, handler)
                    .setNegativeButton(R.string.button_no, handler)
                    .setOnCancelListener(handler)
                    .show();
        }
    }

    @Override
    protected void onCancelled() {
        MyLog.v(TAG, "downloadNewCityCancelled");
        progressDialog.cancel();
        progressDialog = null;
    }

    public void onDialogClick(int type, Object tag, DialogInterface dialog,
            int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            onRetry(selectedcity);
        } else {
            // Declining the retry takes the same path as cancelling, so both show the error toast.
            onDialogCancel(type, tag, dialog);
        }
        dialog.dismiss();
    }

    public void onDialogCancel(int type, Object tag, DialogInterface dialog) {
        Toast.makeText(context, R.string.download_cameraxml_error, Toast.LENGTH_SHORT).show();
        onFinished(false, selectedcity);
    }

    protected void onRetry(String selectedcity) {
    }

    protected void onFinished(boolean success, String city) {
    }
};
