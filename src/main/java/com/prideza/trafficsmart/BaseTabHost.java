package com.prideza.trafficsmart;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * TabHost that asks an optional listener before changing tabs.
 */
public class BaseTabHost extends TabHost {
    
    private OnTabPreChangeListener listener;
    
    public interface OnTabPreChangeListener {
        public boolean onTabPreChanged(int fromIndex, int toIndex);
    }
 
    public BaseTabHost(Context context) {
        super(context);
    }

    public BaseTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTabPreChangeListener(OnTabPreChangeListener listener) {
        this.listener = listener;
    }
    
    /**
     * Every switch, including programmatic ones, passes through here. A false from the listener
     * leaves the current tab unchanged.
     */
    @Override
    public void setCurrentTab(int index) {
        //Only set the current tab if either there is no Listener, or if there is, check
        //the return value of onTabPreChanged
        if ((listener == null) || listener.onTabPreChanged(getCurrentTab(), index)) {
            super.setCurrentTab(index);
        }
    }
}
