/*
 * Lists the stored people for selection, on top of the shared list base. The add control opens
 * PictureActivity, and a successful result inserts a new person through DBManager and appends it
 * to the list. The filter control sends the selected ids to CalendarActivity. A person-entry
 * result either updates or deletes the person, depending on whether a file came back, evicts the
 * old cached image and reloads the whole list.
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
import com.orange.diaadia.model.DDPerson;

import java.util.ArrayList;

public class DDPeopleActivity extends DDListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, which binds navTitle and navIcon.
		navTitle.setText(getResources().getString(R.string.ttl_people));
		navIcon.setImageResource(R.drawable.ic_icon_people);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		viewAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						PictureActivity.class);
				// ENTRY_PEOPLE marks people; the same number prefixes their image cache keys
				// ("6-" + id).
				i.putExtra("type", DDConstants.ENTRY_PEOPLE);
				startActivityForResult(i, DDConstants.REQUEST_IMAGE);
			}
		});

		findViewById(R.id.viewFilter).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The filter does nothing until at least one person is selected.
						if (mAdapter.getSelected().size() > 0) {
							Intent i = new Intent(getApplicationContext(),
									CalendarActivity.class);
							i.putExtra("type", DDConstants.REQUEST_SELECT_PEOPLE);
							i.putExtra("selecteds", mAdapter.getSelected());
							startActivity(i);
						}
					}
				});

	}

	@Override
	protected void populateObjectList() {
		// Each call opens its own DBManager and closes it in finally. The list is cleared in
		// place, so the adapter holding it sees the new contents; if readPeople returns null, the
		// old contents stay.
		DBManager dbManager = new DBManager(getApplicationContext());
		try {
			ArrayList<DDPerson> people = dbManager.readPeople();
			if (people != null) {
				objectList.clear();
				for (DDPerson per : people) {
					objectList.add(per);
				}
			}
		} catch (Exception ex) {
			Log.e("DiaADia", "Read people error: " + ex.getMessage());
		} finally {
			dbManager.close();
		}
	}

	@Override
	protected void initList() {
		mAdapter = new DDPicObjectAdapter(this, R.layout.list_item, objectList,
				selecteds, DDConstants.ENTRY_PEOPLE, editionAvailable);
		list.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_IMAGE adds a new person from the picture screen; REQUEST_ENTRY_PERSON edits
		// an existing one.
		if ((requestCode == DDConstants.REQUEST_IMAGE) && (resultCode == RESULT_OK)) {
			String file = data.getStringExtra("file");
			String name = data.getStringExtra("name");

			DBManager dbManager = new DBManager(getApplicationContext());
			try {
				DDPerson person = new DDPerson();
				person.setFile(file);
				person.setName(name);
				// Only a returned id of 0 or more counts as stored; otherwise the person is not
				// shown.
				int id = dbManager.addPerson(person);
				if (id > -1) {
					person.setId(id);
					// No explicit refresh is needed here, because the base onResume calls
					// notifyDataSetChanged after the result is delivered.
					objectList.add(person);
				}
			} catch (Exception ex) {
				Log.e("DiaADia", "Save person error: " + ex.getMessage());
			} finally {
				dbManager.close();
			}
		} else if ((requestCode == DDConstants.REQUEST_ENTRY_PERSON) && (resultCode == RESULT_OK)) {
			// A missing id defaults to 0.
			Integer id = data.getIntExtra("id", 0);
			String file = data.getStringExtra("file");
			String description = data.getStringExtra("name");

			DDPerson person = new DDPerson();
			person.setFile(file);
			person.setName(description);
			person.setId(id);

			DBManager dbManager = new DBManager(getApplicationContext());
			try {
				DDPerson oldPerson = dbManager.readPerson(id);
				// Evicts the old person's cached image under the key "6-" + id, so the changed
				// picture is loaded again.
				if ((oldPerson != null)
						&& (ImageLoader.getInstance().getMemoryCache()
								.get("6-" + oldPerson.getId()) != null)) {
					ImageLoader.getInstance().getMemoryCache()
							.remove("6-" + oldPerson.getId());
				}

				// A null or empty file means the entry was cleared, so the person is deleted
				// rather than updated.
				if ((file == null) || (file.isEmpty())) {
					dbManager.deletePerson(person);
				} else {
					dbManager.updatePerson(person);
				}
			} catch (Exception ex) {
				Log.e("DiaADia", "Error update person at adapter");
			}
			dbManager.close();

			// Reloads every person from the database instead of patching the single entry.
			populateObjectList();
			mAdapter.notifyDataSetChanged();
		}
	}
}
