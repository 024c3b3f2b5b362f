/*
 * Shows a full-screen, swipeable pager of bundled images, with either the explore set or the
 * sample set chosen by the intent's "type" extra. The activity stores that value in the static
 * field type, which both the adapter's page count and each page fragment read. The adapter builds
 * one ImageSectionFragment per page and caches it in a SparseArray keyed by position + 1. Each
 * fragment decodes its picture downsampled against an 800x600 target and wires a touch listener.
 * The listener switches paging on the static pager off while the image is zoomed, so a pan does
 * not flip the page.
 */
package com.orange.diaadia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.utils.DDBitmapUtils;
import com.orange.diaadia.widget.ViewPagerDisable;
import com.polites.android.GestureImageView;

public class DDGalleryActivity extends DDFragmentActivity {
	/**
	 * Static, so the static nested fragments can read it; it is set in onCreate before the adapter
	 * is created and read again by getCount and initComponents.
	 */
	public static int type = 0;

	protected SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Static so the touch listener inside the static fragment class can switch paging on and off.
	 */
	static ViewPagerDisable mViewPager;

	private static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();

		// Any exception during layout or pager setup closes the activity instead of leaving it
		// half built.
		try {
			setContentView(R.layout.activity_photo_pager);

			// 0 -> explore images, 1 -> sample images
			type = getIntent().getIntExtra("type", 0);

			// Create the adapter that will return a fragment for each image.
			mSectionsPagerAdapter = new SectionsPagerAdapter(
					getSupportFragmentManager(), type);

			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPagerDisable) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);

		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The cached fragment for the visible page is dropped first, so when notifyDataSetChanged
		// rebuilds the pages (getItemPosition returns POSITION_NONE), getItem creates a fresh
		// fragment for it.
		int position = mViewPager.getCurrentItem();
		mSectionsPagerAdapter.clearFragmentPosition(position);
		mSectionsPagerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keys are position + 1, which matches the section number stored in each fragment's
		 * arguments.
		 */
		private SparseArray<Fragment> hshFragment = new SparseArray<Fragment>();
		@SuppressWarnings("unused")
		private boolean isMyAlbum;

		@SuppressLint("UseSparseArrays")
		public SectionsPagerAdapter(FragmentManager fm, int type) {
			super(fm);
			this.isMyAlbum = this.isMyAlbum;
		}
 
		@Override
		public Fragment getItem(int position) {
			// Reuses the cached fragment for this page or creates one whose ARG_SECTION_NUMBER is
			// position + 1; for example, position 0 gives key 1, and the fragment turns that back
			// into mPosition 0. Any exception makes it return null.
			Fragment frag = null;

			try {
				frag = hshFragment.get(position + 1);
				if (frag == null) {
					Bundle args = new Bundle();
					frag = new ImageSectionFragment();
					args.putInt(ImageSectionFragment.ARG_SECTION_NUMBER,
							position + 1);
					frag.setArguments(args);

					hshFragment.put(position + 1, frag);
				}
			} catch (Exception e) {
				frag = null;
			}

			return frag;
		}

		public void clearFragmentPosition(int position) {
			hshFragment.remove(position + 1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// A page the pager lets go of leaves the cache too, so only live pages stay held.
			hshFragment.remove(position + 1);
		}

		@Override
		public int getCount() {
			// The explore images for GALLERY_EXPLORE, and the sample images for any other type.
			return type == DDConstants.GALLERY_EXPLORE ? DDConstants.GALLERY_EXPLORE_NUM_PICS : DDConstants.GALLERY_SAMPLE_NUM_PICS;
		}

		/**
		 * POSITION_NONE marks every page as changed, so each notifyDataSetChanged destroys and
		 * recreates all attached pages.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * A fragment containing a photo view.
	 */
	public static class ImageSectionFragment extends Fragment {
		private int mPosition;
		public static final String ARG_SECTION_NUMBER = "section_number";
		private View rootView;
		private SharedPreferences preferences;
		private GestureImageView imageView;
		/**
		 * Maps a page position to the file path that ImageLoader decodes; only the default branch
		 * of initComponents writes to it.
		 */
		private SparseArray<String> hshPaths = new SparseArray<String>();

		// Memory Cache Image

		private static LruCache<String, Bitmap> mMemoryCache;

		static {
			// The cache gets 1/32 of the maximum heap; for example, a 64 MB heap gives 65536 KB /
			// 32 = 2048 KB. A bitmap with 3200-byte rows that is 600 pixels high costs 3200 * 600
			// / 1024 = 1875 KB.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int cacheSize = maxMemory / 32;

			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}

		/**
		 * Stores a bitmap only when key and bitmap are non-null and the key is not yet cached, so
		 * the first bitmap stored for a path stays. The inner lock on the static cache is shared
		 * across fragment instances, unlike the method-level lock.
		 */
		public synchronized void addBitmapToMemoryCache(String key,
				Bitmap bitmap) {
			synchronized (mMemoryCache) {
				if (key != null && bitmap != null
						&& getBitmapFromMemCache(key) == null) {
					mMemoryCache.put(key, bitmap);
				}
			}
		}

		public synchronized Bitmap getBitmapFromMemCache(String key) {
			return mMemoryCache.get(key);
		}

		public ImageSectionFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.activity_display_image,
					container, false);

			preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());

			initComponents();
			initListeners();

			return rootView;
		}

		private void initComponents() {
			Bundle args = getArguments();
			boolean tablet = false;
			try {
				int streamId = -1;
				// Converts the 1-based section number back to the 0-based page index.
				mPosition = args.getInt(ARG_SECTION_NUMBER) - 1;

				imageView = (GestureImageView) rootView
						.findViewById(R.id.imgPhoto);
				imageView.setMaxScale(10f);
				imageView.setMinScale(.75f);

				Bitmap bitmap = null;

				// Explore and sample types decode a bundled drawable synchronously; any other type
				// goes through ImageLoader with a path from hshPaths.
				switch (type) {
				case DDConstants.GALLERY_EXPLORE:
					// Pages 0 to 21 each have a drawable; any other index leaves streamId at -1.
					switch (mPosition) {
					case 0:
						streamId = R.drawable.explore_0;
						break;
					case 1:
						streamId = R.drawable.explore_1;
						break;
					case 2:
						streamId = R.drawable.explore_2;
						break;
					case 3:
						streamId = R.drawable.explore_3;
						break;
					case 4:
						streamId = R.drawable.explore_4;
						break;
					case 5:
						streamId = R.drawable.explore_5;
						break;
					case 6:
						streamId = R.drawable.explore_6;
						break;
					case 7:
						streamId = R.drawable.explore_7;
						break;
					case 8:
						streamId = R.drawable.explore_8;
						break;
					case 9:
						streamId = R.drawable.explore_9;
						break;
					case 10:
						streamId = R.drawable.explore_10;
						break;
					case 11:
						streamId = R.drawable.explore_11;
						break;
					case 12:
						streamId = R.drawable.explore_12;
						break;
					case 13:
						streamId = R.drawable.explore_13;
						break;
					case 14:
						streamId = R.drawable.explore_14;
						break;
					case 15:
						streamId = R.drawable.explore_15;
						break;
					case 16:
						streamId = R.drawable.explore_16;
						break;
					case 17:
						streamId = R.drawable.explore_17;
						break;
					case 18:
						streamId = R.drawable.explore_18;
						break;
					case 19:
						streamId = R.drawable.explore_19;
						break;
					case 20:
						streamId = R.drawable.explore_20;
						break;
					case 21:
						streamId = R.drawable.explore_21;
						break;
					} 

					// A bounds-only decode fills in the image size without allocating pixels, so a
					// sample size for the 800x600 target can be chosen before the real decode.
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(getResources(), streamId, opts);
					int sampleSize = DDBitmapUtils
							.calculateInSampleSize(opts, 800, 600);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = sampleSize;
					options.inPurgeable = true;
					options.inDither = false;

					bitmap = BitmapFactory.decodeResource(
							getResources(), streamId, options);

					// Retry with growing sample size until the image fits in memory
					while (bitmap == null) {
						options = new BitmapFactory.Options();
						options.inSampleSize = sampleSize;
						options.inPurgeable = true;
						options.inDither = false;
						try {
							if (sampleSize < 3) {
								throw new OutOfMemoryError();
							}
							bitmap = BitmapFactory.decodeResource(
									getResources(), streamId, options);
						} catch (OutOfMemoryError ex) {
							Log.e("DiaADia",
									"Out of memory exception in gallery: "
											+ ex.getMessage());
						}
						sampleSize++;
					}

					Drawable draw = null;
					draw = new BitmapDrawable(getResources(), bitmap);
					imageView.setImageDrawable(draw);
					break;

				// The sample set has pages 0 to 8 and decodes once without the retry loop. It
				// reuses sampleSize, options and draw, which are declared in the explore case
				// because both cases share one switch scope.
				case DDConstants.GALLERY_SAMPLE:
					switch (mPosition) {
					case 0:
						streamId = R.drawable.sample_0;
						break;
					case 1:
						streamId = R.drawable.sample_1;
						break;
					case 2:
						streamId = R.drawable.sample_2;
						break;
					case 3:
						streamId = R.drawable.sample_3;
						break;
					case 4:
						streamId = R.drawable.sample_4;
						break;
					case 5:
						streamId = R.drawable.sample_5;
						break;
					case 6:
						streamId = R.drawable.sample_6;
						break;
					case 7:
						streamId = R.drawable.sample_7;
						break;
					case 8:
						streamId = R.drawable.sample_8;
						break;
					}

					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inJustDecodeBounds = true;
					BitmapFactory
							.decodeResource(getResources(), streamId, o2);

					sampleSize = DDBitmapUtils.calculateInSampleSize(o2, 800,
							600);

					options = new BitmapFactory.Options();
					options.inSampleSize = sampleSize;
					options.inPurgeable = true;
					options.inDither = false;
					bitmap = BitmapFactory.decodeResource(getResources(),
							streamId, options);

					draw = new BitmapDrawable(getResources(), bitmap);
					imageView.setImageDrawable(draw);
					break;
				// Registers an empty path for this page and sets the view's id to the page index,
				// so the loader can later check that the view still belongs to this page. Since
				// tablet is false here, the async loader branch runs.
				default:
					hshPaths.put(mPosition, "");

					imageView.setId(mPosition);
					if (imageView != null) {
						if (tablet) {
							imageView.setImageDrawable(null);
							draw = new BitmapDrawable(getResources(), bitmap);
							imageView.setImageDrawable(draw);
						} else {
							new ImageLoader().execute(imageView, mPosition);
						}
					}
					break;
				}
			} catch (Exception ex) {
				Log.e("DiaADia",
						"Error in initComponents (ImageSectionFragment): "
								+ ex.getMessage());
			}
		}

		private void initListeners() {
			try {
				final int position = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

				// While the image is zoomed, paging is switched off and the touch is consumed, so
				// drags pan the image. Once it is unzoomed, paging is switched back on, the
				// current event is handed to the pager so a swipe can start without a new touch,
				// and false lets the event continue.
				imageView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = true;

						GestureImageView view = ((GestureImageView) v);
						if (view.isZoomed()) {
							mViewPager.setPagingEnabled(false);
						} else {
							if (!mViewPager.isPagingEnabled()) {
								mViewPager.setPagingEnabled(true);
								mViewPager.dispatchTouchEvent(event);
							}
							result = false;
						}

						return result;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Takes the view and an Integer page index as params. It decodes the page's path from
		 * hshPaths off the main thread, using an 800x600-sampled size, caches the bitmap under
		 * that path, and shows it in onPostExecute.
		 */
		class ImageLoader extends AsyncTask<Object, String, Bitmap> {
			private Bitmap bitmap = null;
			private ImageView view;
			private int id;

			@Override
			protected Bitmap doInBackground(Object... params) {
				try {
					view = (ImageView) params[0];
					id = ((Integer) params[1]).intValue();

					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					String path = hshPaths.get(id);

					BitmapFactory.decodeFile(path, o);

					int sampleSize = DDBitmapUtils.calculateInSampleSize(o,
							800, 600);

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = sampleSize;
					options.inPurgeable = true;
					options.inDither = false;
					bitmap = BitmapFactory.decodeFile(path, options);

					if (bitmap != null) {
						addBitmapToMemoryCache(path, bitmap);
					} else {
						Log.e("DiaADia", "Error loading image: " + path);
					}
				} catch (Exception e) {
					Log.e("DiaADia", "Error ImageLoader: " + e.getMessage());
				}

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap image) {
				try {
					// The image is set only if the view's id still equals the page index it was
					// started for and the task was not cancelled.
					if (view.getId() == id && image != null && view != null
							&& !isCancelled()) {
						view.setImageDrawable(null);
						Drawable draw = new BitmapDrawable(getResources(),
								image);
						view.setImageDrawable(draw);
					}
				} catch (Exception ex) {
					Log.e("DiaADia", "Error ImageLoader onPostExecute: "
							+ ex.getMessage());
				}
			}
		}
	}

	/**
	 * Only logs the new orientation; the pages are not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("On Config Change", "LANDSCAPE");
		} else {
			Log.d("On Config Change", "PORTRAIT");
		}
	}
}
