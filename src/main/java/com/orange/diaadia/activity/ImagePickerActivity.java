/*
 * Lets the user pick one image, or one video when the "type" extra is not 0, from the device's
 * external media store. The tapped file's path and the given month are returned as the activity
 * result. An AsyncTask queries MediaStore in the background, keeps the ids and paths of files that
 * still exist, then attaches the grid adapter. getView shows a thumbnail from an LruCache keyed by
 * position, or a placeholder while it queues the ImageView on ImageLoaderQueue. A single thread
 * takes views from that queue and starts one ImageLoader task per view. Each task decodes a
 * downsampled, EXIF-rotated image or fetches a video thumbnail, caches it, and shows it only if
 * the view still holds that position.
 */
package com.orange.diaadia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.orange.diaadia.R;
import com.orange.diaadia.utils.DDBitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ImagePickerActivity extends DDBaseActivity {
	/**
	 * 0 selects images; any other value selects videos. The background task and the loaders read
	 * it as well.
	 */
	private static int typeMedia = 0;
	
	private View lLayoutBack;
	private Context mContext;
	
    /**
     * Video thumbnails are requested at MINI_KIND size.
     */
    private int mKind = MediaStore.Video.Thumbnails.MINI_KIND;

	/**
	 * Parallel to arrPath: the same index refers to the same media file, and grid position is that
	 * index.
	 */
	private ArrayList<Integer> fileIds;

	private ArrayList<String> arrPath;

	private GridView imagegrid;
	private ImageAdapter imageAdapter;
	
	private LruCache<String,Bitmap> mMemoryCache;
	
	/**
	 * Passed back unchanged in the result; -1 when the caller gave no month.
	 */
	private int month = -1;
    
	/**
	 * Built as a field initializer, so its loading thread starts when the activity object is
	 * created, before onCreate runs.
	 */
	private ImageLoaderQueue imgLoader = new ImageLoaderQueue();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
        	setContentView(R.layout.activity_picker);
        	
        	mContext = getApplicationContext();
            
            typeMedia = getIntent().getIntExtra("type", 0);
            month = getIntent().getIntExtra("month", -1);
            
            lLayoutBack = findViewById(R.id.lLayoutBack);
    		lLayoutBack.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				onBackPressed();
    			}
    		});
            
    		if (typeMedia == 0) {
    			((TextView)findViewById(R.id.txtPickerTitle)).setText(getString(R.string.ttl_picker));
    		} else {
    			((TextView)findViewById(R.id.txtPickerTitle)).setText(getString(R.string.ttl_picker_video));
    		}
    		
        	Typeface face = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));
    		((TextView)findViewById(R.id.txtPickerTitle)).setTypeface(face);
    		((TextView) findViewById(R.id.txtBack)).setTypeface(face);
    		
    		// Init the memory cache
        	final int memClass = (int)(Runtime.getRuntime().maxMemory() / 1024);
    		final int cacheSize = memClass / 32;
    		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) 
    		{
        		@Override
    			protected int sizeOf(String key, Bitmap bitmap) {
    			    // The cache size will be measured in kilobytes rather than
    			    // number of items.
    			    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    			};
    			// A bitmap replaced or removed from the cache is recycled and must not be drawn
    			// afterwards. An evicted one may still be shown in a cell, so it is left to the
    			// garbage collector.
    			@Override
    			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
    				super.entryRemoved(evicted, key, oldValue, newValue);
    				
    				if (!evicted && oldValue != null && !oldValue.isRecycled()) {
    					oldValue.recycle();
    				}
    			}
    		};
    		
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
                
                @Override
                protected Void doInBackground(Void... params) {
                    
                    final String[] columns, orderby;
                    
                    String mData;
                    String mId;
                    Uri mUri;
                    String mDate;
                    
                    // Images and videos use their own MediaStore columns and content URI; the
                    // query shape is otherwise the same.
                    if (typeMedia == 0) {
                    	mData = MediaStore.Images.Media.DATA;
                    	mId = MediaStore.Images.Media._ID;
                    	mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    	mDate = MediaStore.Images.Media.DATE_MODIFIED;
                    } else {
                    	mData = MediaStore.Video.Media.DATA;
                    	mId = MediaStore.Video.Media._ID;
                    	mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    	mDate = MediaStore.Video.Media.DATE_MODIFIED;
                    }
                    
                    columns = new String[] {
                    		mData, 
                    		mId
                    		};
                    orderby = new String[] { mDate };
                    // Rows come back sorted by modification date, oldest first.
                    final Cursor imagecursor = getContentResolver().query(mUri, 
                                    columns, 
                                    null, 
                                    null,
                                    orderby[0]);

                    final int image_column_index = imagecursor.getColumnIndex(mId);
                    int count = imagecursor.getCount();
                    fileIds = new ArrayList<Integer>();
                    arrPath = new ArrayList<String>();
                    for (int i = 0; i < count; i++) {
                        // Walks the cursor from the last row backwards, so the grid lists the
                        // newest files first. With 3 rows it reads positions 2, 1, 0.
                        imagecursor.moveToPosition(count - i - 1);
                        int id = imagecursor.getInt(image_column_index);
                        int dataColumnIndex = imagecursor.getColumnIndex(mData);
                        String path = imagecursor.getString(dataColumnIndex);
                        File f = new File(path);
                        // Files missing from disk are skipped in both lists together, so the lists
                        // stay the same length and aligned.
                        if (f.exists()) {
                        	fileIds.add(id);
                        	arrPath.add(path);
                        }
                    }
                    imagecursor.close();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                	// The adapter is only created once both lists are filled, since getCount reads
                	// arrPath.
                	imageAdapter = new ImageAdapter();
                	
                    imagegrid.setAdapter(imageAdapter);
                }
            };

            // Assigned before execute, so onPostExecute finds the grid.
            imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);

            task.execute(null, null, null);
        } catch (Exception e) {
        	Log.e("DiaADia", "Error GalleryActivity onCreate: " + e.getMessage());
        	finish();
        }
    }
    
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ImageAdapter() {
            mInflater = (LayoutInflater) ImagePickerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return arrPath.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
        	try {
        		ViewHolder holder;
        		
        		if (convertView == null) {
	                holder = new ViewHolder();

	                convertView = mInflater.inflate(R.layout.picker_item, null);
	                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
	                holder.overlayImage = (ImageView) convertView.findViewById(R.id.overlayImage);
	                
	                convertView.setTag(holder);
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
        		
        		holder.overlayImage.setVisibility(typeMedia == 0 ? View.GONE : View.VISIBLE);
        		// The view id carries the current position. The click handler uses it to pick the
        		// path, and ImageLoader uses it to detect a recycled cell.
        		holder.imageview.setId(position);
                holder.imageview.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    public void onClick(View v) 
                    {
                    	int id = v.getId();
                    	// Ignores ids past the end of the list.
                    	if (arrPath.size() > id) {
                    		Intent i = new Intent();
                    		i.putExtra("file", arrPath.get(id));
                    		i.putExtra("month", month);
                    		ImagePickerActivity.this.setResult(RESULT_OK, i);
                    		ImagePickerActivity.this.finish();
                    	}
                    }
                });
                
            	// Thumbnails are cached under the position as a string, the same key ImageLoader
            	// uses.
            	String imageKey = String.valueOf(position);
            	Bitmap bitmap = getBitmapFromMemCache(imageKey);
            	if (bitmap != null) {
            		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            		holder.imageview.setImageDrawable(drawable);
            	} else {
            		holder.imageview.setImageResource(R.drawable.ic_pic_placeholder);
            		
            		// Cells without a cached bitmap are queued for the background loader.
            		imgLoader.getQueue().add(holder.imageview);
            	}
                
                holder.id = position;
        	} catch (Exception e) {
        		Log.e("DiaADia", "Error FrontSection getView: " + e.getMessage());
        	}
        	
        	return convertView;
        }
    }
    
	/**
	 * One background thread drains the queue, starting at most one load every 100 ms, until
	 * onDestroy interrupts it.
	 */
	private class ImageLoaderQueue implements Runnable {

		/**
		 * Unbounded queue of cells waiting for a thumbnail; getView adds and the loader thread
		 * takes.
		 */
		private LinkedBlockingQueue<View> queue;
		private Thread thread;
		
		public ImageLoaderQueue() {
			try {
				queue = new LinkedBlockingQueue<View>();
				thread = new Thread(this);
				thread.start();
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			
		}
		
		@Override
		public void run() {
			// take blocks until a cell is queued. The 100 ms sleep spaces out task starts. An
			// interrupt while blocked or sleeping ends the thread.
			while(true) {
				try {
					View v = queue.take();
					Thread.sleep(100);
					// This ImageLoader is the inner AsyncTask below. The view's id is read when
					// the cell is dequeued, so it is the position the cell shows as loading
					// starts.
					new ImageLoader().execute(v, v.getId());
				} catch (InterruptedException e) {return;}
			}
		}
		
		public LinkedBlockingQueue<View> getQueue() {
			return queue;
		}
		
	}
	
	private class ImageLoader extends AsyncTask<Object, String, Bitmap> {

		private ImageView view;
		private int id;
		private Bitmap bitmap = null;
		
		@Override
		protected Bitmap doInBackground(Object... parameters) {
			try {
				view = (ImageView)parameters[0];
				id = (Integer)parameters[1];
				
				// Checked again, since another load for the same position may have finished
				// meanwhile.
				bitmap = getBitmapFromMemCache(String.valueOf(id));
				
				if (bitmap == null) {
					if (typeMedia == 0) {
						final BitmapFactory.Options options = new BitmapFactory.Options();
		    			// The first decode reads only the image size, without allocating pixels,
		    			// so a sample size can be chosen.
		    			options.inJustDecodeBounds = true;
		    			BitmapFactory.decodeFile(arrPath.get(id), options);
		    			
		        		// The target size is twice picture_height in both width and height.
		        		int sampleSize = DDBitmapUtils.calculateInSampleSize(options, (int)mContext.getResources().getDimension(R.dimen.picture_height) * 2, (int)mContext.getResources().getDimension(R.dimen.picture_height) * 2);
		        		
		        		final BitmapFactory.Options options2 = new BitmapFactory.Options();
		    			options2.inSampleSize = sampleSize; 
		    			options2.inPurgeable = true;
		    			options2.inDither = false;
		    			
		    			ExifInterface exif = new ExifInterface(arrPath.get(id));
		    			int rotate = 0;
		    			// Only the three plain rotation tags change the angle; every other
		    			// orientation value leaves it at 0.
		    			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		    			switch (orientation) {
		    			case ExifInterface.ORIENTATION_ROTATE_270:
		    				rotate = 270;
		    				break;
		    			case ExifInterface.ORIENTATION_ROTATE_180:
		    				rotate = 180;
		    				break;
		    			case ExifInterface.ORIENTATION_ROTATE_90:
		    				rotate = 90;
		    				break;

		    			default:
		    				break;
		    			}
		    			
		    			bitmap = BitmapFactory.decodeFile(arrPath.get(id), options2);
		    			
		    			// Rotate
		    			Matrix matrix = new Matrix();
		    			matrix.postRotate(rotate);
		    			
		    			// Produces a copy of the decoded bitmap turned by the EXIF angle; the
		    			// filter flag smooths the result.
		    			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		    			
					} else {
						// Video thumbnails are looked up by the media id stored at the same
						// position as the path.
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), 
		                			fileIds.get(id),
		                			mKind,
		                			null);
					}
                	// Cached under the position key; addBitmapToMemoryCache ignores a null bitmap
                	// and keeps an existing entry.
                	addBitmapToMemoryCache(String.valueOf(id), bitmap);
	            }

			} catch (Exception e) {
				Log.e("DiaADia", "Error FrontSection ImageLoader: " + e.getMessage());
			}
			
			return bitmap;
		}
		
		/**
		 * Runs on the UI thread; id is the position captured when the task started.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			try 
			{
				if (view.getId() == id) // Skip if the view was recycled
	            {
	                if (bitmap != null && view != null && !isCancelled()) 
	                {
	                	Drawable drawable = new BitmapDrawable(getResources(), bitmap);
	                	view.setImageDrawable(drawable);
	                }
	            }
			} catch (Exception e) {
				Log.e("DiaADia", "Error FrontSection IL onPostExecute: " + e.getMessage());
			}
		};
	}
	
	
	
    /**
     * Stored as the cell's tag so a recycled cell skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView imageview;
        ImageView overlayImage;
        
        int id;
    }
    
	@Override
	protected void onPause() {
		try {
			// Evicting empties the cache. Rebinding the grid puts placeholders in the cells and
			// queues new loads on its next getView calls.
			mMemoryCache.evictAll();
			if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
			System.gc();
		} catch (Exception e) { }
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Ends the loader thread's blocking loop; queued cells are then never loaded.
		imgLoader.thread.interrupt();
		super.onDestroy();
	}
    /**
     * Called from several background tasks at once. Checking and putting under one lock means a
     * key that is already cached is never replaced, so its bitmap is never recycled while it may
     * be shown.
     */
    public synchronized void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    	synchronized (mMemoryCache) {
    		if (key != null && bitmap != null && getBitmapFromMemCache(key) == null) {
            	mMemoryCache.put(key, bitmap);
            }
		}
    }
    /**
     * Read both from getView on the UI thread and from loader tasks, so it shares the activity
     * lock with addBitmapToMemoryCache.
     */
    public synchronized Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
