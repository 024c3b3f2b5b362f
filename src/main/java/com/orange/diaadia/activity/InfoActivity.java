/*
 * Shows an information screen with a title, a version label built from the installed package's
 * version name, an HTML legal text whose links can be tapped, and buttons that open the gallery in
 * one of two modes, open a license page in an outside viewer, or go back. onCreate binds the
 * views, fills the texts, wires the click handlers through initListeners and then applies one
 * typeface loaded from assets to every label.
 */
package com.orange.diaadia.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;

public class InfoActivity extends DDBaseActivity {
    /**
     * All assigned in onCreate from the layout; initListeners dereferences them, so it must run
     * after the findViewById calls.
     */
    private TextView txtVersion,btnExplore,btnSample,btnLegal,txtLegal;
    private View lLayoutBack;


    //region LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);


        btnExplore = (TextView)findViewById(R.id.btnExplore);
        btnSample = (TextView)findViewById(R.id.btnSample);
        btnLegal = (TextView)findViewById(R.id.btnLegal);
        txtLegal = (TextView)findViewById(R.id.txtLegal);
        txtVersion = (TextView)findViewById(R.id.txtVersion);
        lLayoutBack = findViewById(R.id.lLayoutBack);


        // Html.fromHtml turns the resource markup into styled spans, and LinkMovementMethod is
        // what makes link spans react to taps; without it links render but do nothing.
        txtLegal.setText(Html.fromHtml(getResources().getString(R.string.txt_info)));
        txtLegal.setMovementMethod(LinkMovementMethod.getInstance());


        // Set app version
        try {
            // Looks up this app's own package, so the version name comes from the installed build
            // and is passed as the format argument of lbl_version.
            String version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
            txtVersion.setText(getResources().getString(R.string.lbl_version,version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, only a stack trace is printed and the version label keeps
            // whatever text the layout gave it.
            e.printStackTrace();
        }

        initListeners();

        // The font file name comes from a string resource; Typeface.createFromAsset throws if that
        // asset is missing, which would end onCreate here.
        Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));
        ((TextView)findViewById(R.id.txtInfoTitle)).setTypeface(typeFace);
        btnExplore.setTypeface(typeFace);
        btnSample.setTypeface(typeFace);
        btnLegal.setTypeface(typeFace);
        txtVersion.setTypeface(typeFace);
        txtLegal.setTypeface(typeFace);
        ((TextView)findViewById(R.id.txtBack)).setTypeface(typeFace);
    }
    //endregion

    //region PRIVATE CLASS METHODS
    private void initListeners(){
        btnExplore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), DDGalleryActivity.class);
                // Both buttons open DDGalleryActivity; the "type" extra (GALLERY_EXPLORE here,
                // GALLERY_SAMPLE for btnSample) is the only difference.
                i.putExtra("type", DDConstants.GALLERY_EXPLORE);
                startActivity(i);
            }
        });

        btnSample.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), DDGalleryActivity.class);
                i.putExtra("type", DDConstants.GALLERY_SAMPLE);
                startActivity(i);
            }
        });

        btnLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Implicit ACTION_VIEW intent, so the system chooses an app that handles the web
                // URI; if none exists, startActivity throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.projects.example/dailyapp/license.html"));
                startActivity(browserIntent);
            }
        });

        lLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back area behaves exactly like the hardware back key.
                onBackPressed();
            }
        });
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();
    }
}
