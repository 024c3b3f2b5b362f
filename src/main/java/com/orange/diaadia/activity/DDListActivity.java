/*
 * Abstract base for a list of picture objects whose selection is handed back to the caller. A true
 * "create" extra selects add mode: the add control is shown, editing is enabled and preselected
 * ids are taken from the intent. Otherwise the filter control is shown. onCreate calls
 * initListeners, populateObjectList and initList in that order, and subclasses must assign
 * mAdapter in initList because onCreate uses it straight afterwards. The filter controls stay
 * enabled only while the adapter's selection is non-empty, and onCheckedChanged keeps them in
 * step.
 */
package com.orange.diaadia.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.adapter.DDPicObjectAdapter;
import com.orange.diaadia.listeners.CheckedChangedListener;
import com.orange.diaadia.model.DDPicObject;

import java.util.ArrayList;

public abstract class DDListActivity extends DDFragmentActivity implements
		CheckedChangedListener {
	protected TextView navTitle;
	protected ImageView navIcon;
	protected View viewAdd;
	protected View viewFilter;

	protected abstract void populateObjectList();

	protected abstract void initList();

	protected ListView list;

	protected ArrayList<DDPicObject> objectList;
	protected DDPicObjectAdapter mAdapter;
	/**
	 * Selected ids passed to the adapter when initList builds it; replaced from the intent in add
	 * mode and from the saved state on restore.
	 */
	protected ArrayList<Integer> selecteds = new ArrayList<Integer>();
	protected boolean editionAvailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		list = (ListView) findViewById(android.R.id.list);

		navIcon = (ImageView) findViewById(R.id.navIcon);
		navTitle = (TextView) findViewById(R.id.navTitle);

		viewAdd = findViewById(R.id.viewAdd);
		viewFilter = findViewById(R.id.viewFilter);
		if (this.getIntent().getBooleanExtra("create", false)) {
			viewAdd.setVisibility(View.VISIBLE);
			viewFilter.setVisibility(View.GONE);
			selecteds = this.getIntent().getIntegerArrayListExtra("selecteds");
			editionAvailable = true;
		} else {
			viewAdd.setVisibility(View.GONE);
			viewFilter.setVisibility(View.VISIBLE);
		}

		// Runs after the views are bound, because subclass overrides attach listeners to viewAdd
		// and viewFilter.
		initListeners();

		// The list must exist before populateObjectList fills it, and initList then wraps that
		// same list in mAdapter.
		objectList = new ArrayList<DDPicObject>();
		populateObjectList();
		initList();

		mAdapter.setCheckedChangedListener(this);
		viewFilter.setEnabled(mAdapter.getSelected().size() > 0);
		((ImageView) findViewById(R.id.imgFilter)).setEnabled(mAdapter
				.getSelected().size() > 0);
		((TextView) findViewById(R.id.txtFilter)).setEnabled(mAdapter
				.getSelected().size() > 0);
		
		Typeface typeface = Typeface.createFromAsset(
				getApplicationContext().getAssets(),
				getString(R.string.font_name));
		((TextView) findViewById(R.id.txtFilter)).setTypeface(typeface);
		((TextView) findViewById(R.id.txtAdd)).setTypeface(typeface);
		((TextView) findViewById(R.id.navTitle)).setTypeface(typeface);
		((TextView) findViewById(R.id.txtBack)).setTypeface(typeface);
	}

	protected void initListeners() {
		findViewById(R.id.lLayoutBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Every back press, including the back control wired above, returns RESULT_OK with the
		// adapter's current selection.
		Intent data = new Intent();
		data.putExtra("selecteds", mAdapter.getSelected());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The mode is copied from the launching intent, so restore can show the same controls.
		outState.putBoolean("create", getIntent().getBooleanExtra("create",
				false));
		outState.putIntegerArrayList("selecteds", mAdapter.getSelected());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.getBoolean("create", false)) {
			viewAdd.setVisibility(View.VISIBLE);
			viewFilter.setVisibility(View.GONE);
			editionAvailable = true;
		} else {
			viewAdd.setVisibility(View.GONE);
			viewFilter.setVisibility(View.VISIBLE);
		}

		// The adapter is rebuilt with the restored ids, the listener is registered on the new
		// adapter, and the filter state is synced to its selection.
		selecteds = savedInstanceState.getIntegerArrayList("selecteds");
		initList();
		mAdapter.setCheckedChangedListener(this);
		onCheckedChanged();
	}

	@Override
	public void onCheckedChanged() {
		viewFilter.setEnabled(mAdapter.getSelected().size() > 0);
		((ImageView) findViewById(R.id.imgFilter)).setEnabled(mAdapter
				.getSelected().size() > 0);
		((TextView) findViewById(R.id.txtFilter)).setEnabled(mAdapter
				.getSelected().size() > 0);
	}

}
