/*
 * Shows the stored places in a selectable list set up by DDListActivity. From this screen the user
 * can add a new place through PictureActivity, or open CalendarActivity for the selected places.
 * Results come back through onActivityResult. A REQUEST_IMAGE result inserts a new database row
 * and appends the place to objectList. A REQUEST_ENTRY_PLACE result updates or deletes the row,
 * then reloads objectList from the database. populateObjectList fills objectList, and initList
 * passes that list to DDPicObjectAdapter.
 */
package com.orange.diaadia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.adapter.DDPicObjectAdapter;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDPlace;

import java.util.ArrayList;

public class DDPlacesActivity extends DDListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		navTitle.setText(getResources().getString(R.string.ttl_places));
		navIcon.setImageResource(R.drawable.ic_icon_places);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		viewAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), PictureActivity.class);
				i.putExtra("type", DDConstants.ENTRY_PLACES);
				// REQUEST_IMAGE is handled in onActivityResult as "add a new place".
				startActivityForResult(i, DDConstants.REQUEST_IMAGE);
			}
		});
		
		findViewById(R.id.viewFilter).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The filter opens the calendar only when at least one place is selected; with no
				// selection the click does nothing.
				if (mAdapter.getSelected().size() > 0) {
					Intent i = new Intent(getApplicationContext(), CalendarActivity.class);
					i.putExtra("type", DDConstants.REQUEST_SELECT_PLACES);
					i.putExtra("selecteds", mAdapter.getSelected());
					startActivity(i);
				}
			}
		});
	}
	
	@Override
	protected void populateObjectList() {
		DBManager db = new DBManager(getApplicationContext());
		try {
			ArrayList<DDPlace> places = db.readPlaces();
			// A null result leaves the current list untouched; otherwise the list is cleared
			// before refilling, so reloading never duplicates entries.
			if (places != null) {
				objectList.clear();
				for (DDPlace p : places) {
					objectList.add(p);
				}
			}
		} catch (Exception e) {
			Log.e("DiaADia", "Read places error: " + e.getMessage());
		} finally {
			// The database is closed in finally, whether the read succeeds or throws.
			db.close();
		}
	}

	/*
	 * initList()
	 * 
	 * Initialize the list with a new adapter
	 */
	@Override
	protected void initList()
	{
    	mAdapter = new DDPicObjectAdapter(this, R.layout.list_item, objectList, selecteds, DDConstants.ENTRY_PLACES, editionAvailable);
    	list.setAdapter(mAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == DDConstants.REQUEST_IMAGE && resultCode == RESULT_OK) {
			String file = data.getStringExtra("file");
			String name = data.getStringExtra("name");
			
			DBManager db = new DBManager(getApplicationContext());
			try {
				DDPlace p = new DDPlace();
				p.setFile(file);
				p.setName(name);
				
				// addPlace returns the new row id, and only a value of -1 or more is treated as
				// inserted.
				int id = db.addPlace(p);
				
				// Update place object if is inserted
				if (id > -1) {
					p.setId(id);
					objectList.add(p);
				}
			} catch (Exception e) {
				Log.e("DiaADia", "Save place error: " + e.getMessage());
			} finally {
				db.close();
			}
		} else if (requestCode == DDConstants.REQUEST_ENTRY_PLACE && resultCode == RESULT_OK) {
			// A missing "id" extra defaults to 0.
			Integer id = data.getIntExtra("id", 0);
			String file = data.getStringExtra("file");
			String description = data.getStringExtra("name");
			
			DDPlace place = new DDPlace();
			place.setFile(file);
			place.setName(description);
			place.setId(id);
			
			DBManager db = new DBManager(getApplicationContext());
			
			try {
				// Delete old cache image
				DDPlace oldPlace = db.readPlace(id);
				
				if (oldPlace != null) {
					// The image loader's memory cache holds this place's picture under "5-" plus
					// its id. Removing it makes the edited picture load again instead of showing
					// the cached old one.
					if (ImageLoader.getInstance().getMemoryCache().get("5-" + oldPlace.getId()) != null) {
						ImageLoader.getInstance().getMemoryCache().remove("5-" + oldPlace.getId());
					}
				}
				
				// A null or empty file path from the editor deletes the place; any other path
				// updates it.
				if (file != null && !file.isEmpty()) {
					db.updatePlace(place);
				} else {
					db.deletePlace(place);
				}
			} catch (Exception e) {
				Log.e("DiaADia", "Error update place at adapter");
			}
			
			db.close();
			
			// The list is reloaded from the database and the adapter refreshed, so both updates
			// and deletions appear.
			populateObjectList();
			mAdapter.notifyDataSetChanged();
		}
	}
}
