/*
 * An activity with no behavior of its own beyond what Activity provides.
 */
package com.prideza.trafficsmart;

import android.app.Activity;

public class EmptyActivity extends Activity {
}
