/*
 * Shows one entry's images, places or people as full-screen pages, starting at a given index.
 * onCreate loads the entry by its id and stores the entry, the type and the start index in static
 * fields. The static ImageSectionFragment reads these fields to pick which list and which item to
 * show. SectionsPagerAdapter counts pages from the same list. Each page shows its picture in a
 * zoomable GestureImageView and turns off pager swiping while the image is zoomed, so panning a
 * zoomed image does not change the page.
 */
package com.orange.diaadia.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.widget.ViewPagerDisable;
import com.polites.android.GestureImageView;
import com.viewpagerindicator.CirclePageIndicator;

public class GalleryActivity extends DDFragmentActivity {
	
	protected SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * Start page, read from the "index" extra; 0 when the extra is absent.
	 */
	public static int index;
	private View lLayoutBack;
	/**
	 * Shared with the static fragments and the adapter; it must be loaded before the adapter is
	 * attached to the pager.
	 */
	public static DDEntry entry;
	
	/**
	 * Selects which list of the entry is paged; getCount and ImageSectionFragment both switch on
	 * it.
	 */
	private static int type;
	
	static CirclePageIndicator mIndicator;
	static ViewPagerDisable mViewPager;
	
	static TextView txtEntryName;
	private static Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		
		try {
			setContentView(R.layout.activity_gallery);
			
			index = getIntent().getIntExtra("index", 0);
			// -1 marks a missing id.
			int entryId = getIntent().getIntExtra("id", -1);
			// ENTRY_PHOTO, ENTRY_PLACES or ENTRY_PEOPLE. Any other value shows images.
			type = getIntent().getIntExtra("type", -1);
			
			if (entryId == -1) {
				finish();
			}
			
			DBManager dbmanager = new DBManager(getApplicationContext());
			entry = dbmanager.readEntry(entryId);
			dbmanager.close();
			
			// Created after the entry is read, because getCount dereferences entry.
			mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

			mViewPager = (ViewPagerDisable) findViewById(R.id.pager);
			mViewPager.setAdapter(mSectionsPagerAdapter);
			
			mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
			txtEntryName = (TextView) findViewById(R.id.txtEntryName);
			lLayoutBack = findViewById(R.id.lLayoutBack);
			lLayoutBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GalleryActivity.this.onBackPressed();
				}
			});
			
			// The indicator is bound after the pager has its adapter, so it can read the page
			// count.
			mIndicator.setViewPager(mViewPager);
			
			Typeface face = Typeface.createFromAsset(getAssets(), getString(R.string.font_name));
			txtEntryName.setTypeface(face);
			((TextView) findViewById(R.id.txtBack)).setTypeface(face);
			
			// Set the index image
			mViewPager.setCurrentItem(index);
			
		} catch (Exception e) {
			finish();
		}
	}
	
	 
	@Override
    protected void onResume() { 
        
        super.onResume();
    }
	
	@Override
	 protected void onPause() {
         super.onPause();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.d("On Config Change", "LANDSCAPE");
		} else {
			Log.d("On Config Change", "PORTRAIT");
		}
	}
	 
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		
		// Keeps a reference to every fragment created
		private SparseArray<Fragment> hshFragment = new SparseArray<Fragment>();
		
		@SuppressLint("UseSparseArrays")
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			try 
			{
				// Reuses a fragment already built for this page; a new one is created only when
				// none is stored.
				fragment = hshFragment.get(position + 1);
				
				if (fragment == null) {
					Bundle args = new Bundle();
					fragment = new ImageSectionFragment();
					args.putInt(ImageSectionFragment.ARG_SECTION_NUMBER, position + 1);
					fragment.setArguments(args);
					
					// Store fragment in a map. POSITION + 1 because we refer to ViewPager positions
					hshFragment.put(position + 1, fragment);
				}
			} catch (Exception e) {
				// On any failure no fragment is returned for this position.
				fragment = null;
			}
			
			return fragment;
		}
		
		/**
		 * Expects the stored key, not the page index: clearing page 2 means passing 3.
		 */
		public void clearFragmentPosition(int position)
		{
				hshFragment.remove(position);
		}
		
		@Override
		public int getCount() {
			int size = 0;
			// An unrecognised type falls back to the image list, the same choice initComponents
			// makes.
			switch (type) {
			case DDConstants.ENTRY_PHOTO:
				size = entry.getImages().size();
				break;
			case DDConstants.ENTRY_PLACES:
				size = entry.getPlaces().size();
				break;
			case DDConstants.ENTRY_PEOPLE:
				size = entry.getPeople().size();;
				break;

			default:
				size = entry.getImages().size();;
				break;
			}
			
			return size;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed and rebuild it on
			// notifyDataSetChanged.
			return POSITION_NONE;
		}
		
	}
	
	
    /**
     * A fragment representing an image.
     */
    public static class ImageSectionFragment extends Fragment
    {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        public static final String ARG_SECTION_NUMBER = "section_number";
        
        private View rootView;
        private int mPosition;
        
        private GestureImageView imageView;
        private TextView txtImage;
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState)
        {
            rootView = inflater.inflate(R.layout.item_gallery, container, false);
            
            initComponents();
            initListeners();
            
            return rootView;
        }
        
        private void initComponents()
        {
            Bundle arguments = getArguments();
            
            try 
            {
                // The section number was stored as position plus one, so subtracting 1 gives the
                // list index. Section 1 is item 0.
                mPosition = arguments.getInt(ARG_SECTION_NUMBER) - 1;
                
                txtImage = (TextView) rootView.findViewById(R.id.txtImage);
                Typeface face = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_name));
                txtImage.setTypeface(face);
                
                imageView = (GestureImageView) rootView.findViewById(R.id.imgPhoto);
				// Users can shrink the image to 75% or zoom in up to ten times.
				imageView.setMaxScale(10.0f);
				imageView.setMinScale(0.75f);
                
				DDPicObject img;
				
				// Uses the same switch as getCount, so mPosition always indexes the list that was
				// counted.
				switch (type) {
				case DDConstants.ENTRY_PHOTO:
					img = entry.getImages().get(mPosition);
					break;
				case DDConstants.ENTRY_PLACES:
					img = entry.getPlaces().get(mPosition);
					break;
				case DDConstants.ENTRY_PEOPLE:
					img = entry.getPeople().get(mPosition);
					break;

				default:
					img = entry.getImages().get(mPosition);
					break;
				}
				
				txtImage.setText(img.getName());
                
                if (imageView != null)
                {
                    // Clears any previous drawable before the loader sets the new picture.
                    imageView.setImageDrawable(null);
                    ImageLoader.getInstance().displayImage("file://" + img.getFile(), imageView);  
                    ImageLoader.getInstance().displayImage("file://" + img.getFile(), imageView); 
                }
            } 
            catch (Exception e) {
                Log.e("DiaADia", "Error in initComponents (ImageSectionFragment): " + e.getMessage());
            }
        }
        
        private void initListeners()
        {
            try 
            {
				int position = getArguments().getInt(ImageSectionFragment.ARG_SECTION_NUMBER) - 1;
				
				imageView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						GestureImageView view = (GestureImageView) v;
                        // While zoomed, paging is disabled and the event is consumed so the image
                        // pans. When not zoomed, paging is re-enabled and this event is forwarded
                        // to the pager so a swipe can start at once. Returning false then lets
                        // GestureImageView handle the touch as well.
                        if (view.isZoomed()) {
                            mViewPager.setPagingEnabled(false);
                        } else {
                            if (!mViewPager.isPagingEnabled()) {
                                mViewPager.setPagingEnabled(true);
                                mViewPager.dispatchTouchEvent(event);
                            }
                            return false;
                        }
						return true;
					}
				});
            } 
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
}
