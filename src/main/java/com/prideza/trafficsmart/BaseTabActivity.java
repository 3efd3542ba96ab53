/*
 * Tab container activity that reports each lifecycle step to the shared application object, always
 * after calling the framework's own handler. In onCreate it registers itself as the pre-change
 * listener of its tab host. When that host is a BaseTabHost, every setCurrentTab call first asks
 * onTabPreChanged. That method passes the decision to the activity shown in the current tab if it
 * implements the listener interface, and otherwise lets the switch happen.
 */
package com.prideza.trafficsmart;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;

public abstract class BaseTabActivity extends TabActivity implements BaseTabHost.OnTabPreChangeListener {
    
	//Our Application Context
	private static TrafficSmartApplication app;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.v(getClass().getSimpleName(), "onCreate");

		// The application object is kept in a static field that all instances share, so it is
		// fetched only on the first create.
		if(app == null) {
			app = (TrafficSmartApplication) getApplicationContext();
		}

        super.onCreate(savedInstanceState);
		app.onActivityCreated(this, savedInstanceState);
        
        TabHost tabhost = getTabHost();
        
        // Only a BaseTabHost can veto tab switches; a plain TabHost gets no listener, and its tabs
        // always change.
        if (tabhost instanceof BaseTabHost) {
            ((BaseTabHost)tabhost).setOnTabPreChangeListener(this);            
        }
    }

    @Override
    protected void onStart() {
        MyLog.v(getClass().getSimpleName(), "onStart");

        super.onStart();
		app.onActivityStarted(this);
    }
    
    @Override
    protected void onResume() {
        MyLog.v(getClass().getSimpleName(), "onResume");

        super.onResume();
		app.onActivityResumed(this);                
    }

    @Override
    protected void onPause() {
        MyLog.v(getClass().getSimpleName(), "onPause");

        super.onPause();
		app.onActivityPaused(this);        
    }

    //Called after onPause was called and the activity is no longer visible to the user
    @Override
    protected void onStop() {
        MyLog.v(getClass().getSimpleName(), "onStop");

        super.onStop();
		app.onActivityStopped(this);        
    }
    
    @Override
    protected void onDestroy() {
        MyLog.v(getClass().getSimpleName(), "onDestroy");

        super.onDestroy();
		app.onActivityDestroyed(this);  
    }

    //Overridden to fwd the onTabPreChanged method call to the current child tab
    @Override
    public boolean onTabPreChanged(int fromIndex, int toIndex) {
        // The activity in the current tab is found by that tab's tag; if none is found, the null
        // fails the instanceof test and the switch is allowed.
        Activity cur_activity = getLocalActivityManager().getActivity(getTabHost().getCurrentTabTag());
        
        if (cur_activity instanceof BaseTabHost.OnTabPreChangeListener) {
            return ((BaseTabHost.OnTabPreChangeListener)cur_activity).onTabPreChanged(fromIndex, toIndex);
        }

        return true;
    }    
}
