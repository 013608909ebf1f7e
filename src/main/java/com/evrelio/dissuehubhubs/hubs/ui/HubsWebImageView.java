/*
 * Loads an ImageView's picture from a URL on a background AsyncTask. setImageUrl records the mode
 * and cancels any earlier task before starting a new one, so only the newest request is shown. The
 * task rewrites the URL: protocol-relative URLs get "http:", and most URLs go through a scaling
 * service at width 350, or 1920 for backgrounds. It then tries a cache chosen by mode, and
 * otherwise downloads, decodes and writes a JPEG copy to the disk cache. onPostExecute shows the
 * image only if the view is still shown, and then stores it in the in-memory cache that matches
 * the mode.
 */
package com.evrelio.dissuehubhubs.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.content.SimpleDiskCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HubsWebImageView extends ImageView {
	/**
	 * The last downloaded drawable shown; while it is null, a placeholder may be displayed.
	 */
	private Drawable image;
	private DownloadTask task = null;
	private Drawable placeholder;
	private String ref;
	private Boolean isBackground;
	private class TaskData{
		public String url;
		public BitmapDrawable image;
		public TaskData(String url, BitmapDrawable image){
			this.url = url;
			this.image = image;
		}
	}
	public HubsWebImageView(Context context) {
		super(context);
		
	} 
	public HubsWebImageView(Context context, AttributeSet attrs){
		super(context,attrs);
	}
	public HubsWebImageView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
	}
	
	/**
	 * The placeholder is displayed only while no downloaded image has been set.
	 */
	public void setPlaceholderImage(Drawable drawable){
		placeholder = drawable;
		if ( image == null){
			setImageDrawable(placeholder);
		}
		
	}
	public void setPlaceholderImage(int resid){
		placeholder = getResources().getDrawable(resid);
		if ( image == null){
			setImageDrawable(placeholder);
		}
		
	}
	public Boolean imageSet(){
		return image!=null?true:false;
	}
	
	/**
	 * Cancelling with interruption stops the task showing its result; the task also checks
	 * isCancelled before it downloads.
	 */
	public void cancel(){
		if (task!=null){
			task.cancel(true);
		}
	}
	@SuppressLint("NewApi")
	public void setImageUrl(String url, Boolean background,String ref) {
		this.isBackground = background;
		this.ref = ref;
		
		if ( task == null){
			task = new DownloadTask();
			
			// The thread-pool executor lets several views load at once where the API allows it;
			// older versions use plain execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}else{
				task.execute(url);
			}
		}else{
			
			// All three states do the same thing: cancel the old task and start a new one, so the
			// newest URL wins.
			switch ( task.getStatus()){
			case PENDING:
				task.cancel(true);
				task = new DownloadTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}else{
					task.execute(url);
				}
				break;
				
			case FINISHED:
				task.cancel(true);
				task = new DownloadTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}else{
					task.execute(url);
				}
				break;
				
			case RUNNING:
				task.cancel(true);
				task = new DownloadTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}else{
					task.execute(url);
				}
				break;
			
			}
			
		}
	}

private class DownloadTask extends AsyncTask<String, Void, TaskData > {
	String imageUrl;

	@Override
	protected void onPreExecute() {
		// The 10-entry cache for background images is created lazily on the UI thread before the
		// background work starts.
		if (AppDetails.hubExtraImages == null && isBackground){
			AppDetails.hubExtraImages =  new LruCache<String, BitmapDrawable>(10);
		}
	}
	@Override
    protected TaskData doInBackground(String... params) {
		TaskData data = null;
        if (isCancelled() == false) {

        	String url = params[0];
        	try{
	        	if (url.substring(0, 1).equalsIgnoreCase("/")){
	        		url = "http:"+url;
	        		
	        	}
        	}catch(Exception e){
        		
        	}
        	// Route images through the scaling service, except for hosts that already serve sized images
        	if ( isBackground == false ){
        		// URLs using https and the two listed hosts are fetched as they are.
        		if (!url.contains("img.newswhip.com") && !url.contains("twimg.com") && !url.contains("https://") ){
        			url = "http://img-scaler.example/imagescaler.php?src="+url+"?w=350";
        		}
        	}else if ( isBackground == true){
        		url = "http://img-scaler.example/imagescaler.php?src="+url+"?w=1920";
        		
        	}

        	imageUrl = url;
            BitmapDrawable image = null;
            // Cache keys are the rewritten URLs. Non-background images use the memory cache when
            // one exists, else the disk cache. Background images use only the 10-entry cache.
            if (AppDetails.cache != null && isBackground == false) {
                image = AppDetails.cache.get(imageUrl);
            }else if ( AppDetails.diskCache != null && isBackground == false){
            	
        		try {
        			SimpleDiskCache.BitmapEntry entry = AppDetails.diskCache.getBitmap(imageUrl);
    				if (entry!=null){
    					image = new BitmapDrawable(getResources(),entry.getBitmap());
    				}
    			} catch (IOException e) {
    			}
            }else if ( AppDetails.hubExtraImages != null && isBackground == true){
            	image = AppDetails.hubExtraImages.get(imageUrl);
            }

            if (image != null) {
                data = new TaskData(imageUrl, image);
            } else {

                try {
                	// Checked again just before the network fetch, which is the slow step.
                	if (isCancelled()) return null;

                	URL conn = new URL(imageUrl);
                    URLConnection urlConn = conn.openConnection();
                    InputStream is = urlConn.getInputStream();
                	if (is != null){
                		
                		image = new BitmapDrawable(getResources(), is);
                		is.close();
                        try{
	                    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                    	// Disk cache failures are ignored, and the decoded image is still
	                    	// returned.
	                    	image.getBitmap().compress(Bitmap.CompressFormat.JPEG, 2, bos);
	                        byte[] bitmapdata = bos.toByteArray();
	                        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
		                    if (AppDetails.diskCache != null)
		                    	AppDetails.diskCache.put(imageUrl,bs);
                        }catch(IOException e){
                        	
                        }
                	}
                    data = new TaskData(imageUrl, image);
                	
                } catch (Exception e) {
                	// Any failure leaves data null, so onPostExecute changes nothing and the
                	// earlier image or placeholder stays.
                	Log.d("Hubs Web image view","An exception occurred");
                }
			}
        }else{
        	Log.d("Hubs Web image view","might be cancelled");
        }
        return data;
    }

    @Override
    protected void onPostExecute(TaskData data) {
        if (data!=null && data.image!=null){
	        BitmapDrawable image = data.image;
	        String url = data.url;
	        // A view that is not shown when the load finishes gets no image, and nothing is put in
	        // the memory caches.
	        if ( image != null && HubsWebImageView.this.isShown()  && !isCancelled()) {
	        	if (url!=null){
	        		
		            HubsWebImageView.this.setImageDrawable(image);
		            HubsWebImageView.this.image = image;
		            if (url != null && AppDetails.cache != null && image!=null && isBackground == false ) {
		                AppDetails.cache.put(url, image);
		                
		               }
		            if(url != null && image!=null && isBackground == true){
		            	// hubExtraImages was created in onPreExecute for background loads, so it
		            	// exists here.
		            	AppDetails.hubExtraImages.put(url,image);
		            }
	        	}
	        }
	        
        }
    }
}

}
