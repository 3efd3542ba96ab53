/*
 * Runnable that shows a bitmap in an ImageView, or a stub resource when the bitmap is null, and
 * then tells an optional listener whether a real bitmap was shown.
 */
package com.prideza.trafficsmart;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapDisplayer implements Runnable {
	public interface OnBitmapDisplayDoneListener {
		void onBitmapDisplayDone(ImageView iv, boolean success);
	}

	Bitmap bitmap;
    int stub_id;
    ImageView imageView;
    Object tag;
	OnBitmapDisplayDoneListener listener;

    public BitmapDisplayer(Bitmap b, int id, ImageView iv) {
    	this(b, id, iv, null, null);
    }

    public BitmapDisplayer(Bitmap b, int id, ImageView iv, Object tag) {
    	this(b, id, iv, tag, null);
    }

    public BitmapDisplayer(Bitmap b, int id, ImageView iv, Object t, OnBitmapDisplayDoneListener l) {
        bitmap = b;
        stub_id = id;
        imageView = iv;
        tag = t;
        listener = l;
    }
    
    /**
     * With a non-null tag, nothing is drawn and the listener is not called unless the tag equals
     * the view's current tag, so a view since reused for another image keeps that image.
     */
    public void run() {
        // show bitmap on UI
        if(tag == null || tag.equals(imageView.getTag())){
	        if(bitmap != null){
	        	imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            imageView.setImageBitmap(bitmap);
	        }else{
	            imageView.setImageResource(stub_id);
	        }

	        if(listener != null){
	        	listener.onBitmapDisplayDone(imageView, bitmap != null);
	        }
        }
    }
}
