/*
 * Runs the options screen, where the user picks a marker colour, sets a personal picture and name,
 * and sets or clears a picture for each month, all kept through PreferenceUtil. onCreate binds the
 * views, tags them with marker constants or month indexes, applies the asset font, then calls
 * initGUI to draw the stored state and installListeners to wire the taps. A folder tap checks the
 * storage permission and starts ImagePickerActivity, and the personal row starts PictureActivity.
 * Both results come back through onActivityResult, which stores them and redraws. The settings row
 * opens SettingsActivity either directly or through a password dialog, depending on a stored flag.
 */
package com.orange.diaadia.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.utils.DDMonthUtils;
import com.orange.diaadia.utils.PreferenceUtil;

public class OptionsActivity extends DDBaseActivity {

    /**
     * Kept as a plain View because it is only used as a tap target that behaves like the back key.
     */
    private View lLayoutBack;
    private LinearLayout btnSettings, btnPersonal;
    private TextView txtPersonal;
    private ImageView imgPersonal;
    /**
     * Each marker view carries its DDConstants value as its tag, so one shared listener can serve
     * all four and tell them apart.
     */
    private ImageView markerRed, markerOrange, markerBlue, markerGreen;

    /**
     * Folder buttons start the image picker for one month. Their tag is the zero-based month
     * index.
     */
    private ImageView btnFolderJanuary, btnFolderFebruary, btnFolderMarch;
    private ImageView btnFolderApril, btnFolderMay, btnFolderJune;
    private ImageView btnFolderJuly, btnFolderAugust, btnFolderSeptember;
    private ImageView btnFolderOctober, btnFolderNovember, btnFolderDecember;

    /**
     * Reset buttons clear the stored picture for the month in their tag.
     */
    private ImageView btnResetJanuary, btnResetFebruary, btnResetMarch;
    private ImageView btnResetApril, btnResetMay, btnResetJune;
    private ImageView btnResetJuly, btnResetAugust, btnResetSeptember;
    private ImageView btnResetOctober, btnResetNovember, btnResetDecember;

    /**
     * Month previews. loadMonthImage reads the month from each view's tag, so these tags must
     * match the folder and reset tags of the same month.
     */
    private ImageView imgJanuary, imgFebruary, imgMarch;
    private ImageView imgApril, imgMay, imgJune;
    private ImageView imgJuly, imgAugust, imgSeptember;
    private ImageView imgOctober, imgNovember, imgDecember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        lLayoutBack = findViewById(R.id.lLayoutBack);
        btnSettings = (LinearLayout) findViewById(R.id.btnSettings);
        btnPersonal = (LinearLayout) findViewById(R.id.btnPersonal);
        imgPersonal = (ImageView) findViewById(R.id.imgPersonal);
        txtPersonal = (TextView) findViewById(R.id.txtPersonal);

        markerRed = (ImageView) findViewById(R.id.imgMarkerRed);
        // markerListener casts this tag back to Integer, so the constant must stay an int value.
        markerRed.setTag(DDConstants.MARKER_RED);

        markerOrange = (ImageView) findViewById(R.id.imgMarkerOrange);
        markerOrange.setTag(DDConstants.MARKER_ORANGE);

        markerBlue = (ImageView) findViewById(R.id.imgMarkerBlue);
        markerBlue.setTag(DDConstants.MARKER_BLUE);

        markerGreen = (ImageView) findViewById(R.id.imgMarkerGreen);
        markerGreen.setTag(DDConstants.MARKER_GREEN);

        btnFolderJanuary = (ImageView) findViewById(R.id.btnFolderJanuary);
        btnResetJanuary = (ImageView) findViewById(R.id.btnResetJanuary);
        imgJanuary = (ImageView) findViewById(R.id.imgJanuary);
        // The folder, reset and image views of one month share one zero-based index, from January
        // 0 up to December 11. All three listeners and loadMonthImage depend on these tags, so a
        // view given a wrong tag acts on another month.
        btnFolderJanuary.setTag(0);
        btnResetJanuary.setTag(0);
        imgJanuary.setTag(0);

        btnFolderFebruary = (ImageView) findViewById(R.id.btnFolderFebruary);
        btnResetFebruary = (ImageView) findViewById(R.id.btnResetFebruary);
        imgFebruary = (ImageView) findViewById(R.id.imgFebruary);
        btnFolderFebruary.setTag(1);
        btnResetFebruary.setTag(1);
        imgFebruary.setTag(1);

        btnFolderMarch = (ImageView) findViewById(R.id.btnFolderMarch);
        btnResetMarch = (ImageView) findViewById(R.id.btnResetMarch);
        imgMarch = (ImageView) findViewById(R.id.imgMarch);
        btnFolderMarch.setTag(2);
        btnResetMarch.setTag(2);
        imgMarch.setTag(2);

        btnFolderApril = (ImageView) findViewById(R.id.btnFolderApril);
        imgApril = (ImageView) findViewById(R.id.imgApril);
        btnResetApril = (ImageView) findViewById(R.id.btnResetApril);
        btnFolderApril.setTag(3);
        imgApril.setTag(3);
        btnResetApril.setTag(3);

        btnFolderMay = (ImageView) findViewById(R.id.btnFolderMay);
        imgMay = (ImageView) findViewById(R.id.imgMay);
        btnResetMay = (ImageView) findViewById(R.id.btnResetMay);
        btnFolderMay.setTag(4);
        imgMay.setTag(4);
        btnResetMay.setTag(4);

        btnFolderJune = (ImageView) findViewById(R.id.btnFolderJune);
        imgJune = (ImageView) findViewById(R.id.imgJune);
        btnResetJune = (ImageView) findViewById(R.id.btnResetJune);
        btnFolderJune.setTag(5);
        imgJune.setTag(5);
        btnResetJune.setTag(5);

        btnFolderJuly = (ImageView) findViewById(R.id.btnFolderJuly);
        imgJuly = (ImageView) findViewById(R.id.imgJuly);
        btnResetJuly = (ImageView) findViewById(R.id.btnResetJuly);
        btnFolderJuly.setTag(6);
        imgJuly.setTag(6);
        btnResetJuly.setTag(6);

        btnFolderAugust = (ImageView) findViewById(R.id.btnFolderAugust);
        imgAugust = (ImageView) findViewById(R.id.imgAugust);
        btnResetAugust = (ImageView) findViewById(R.id.btnResetAugust);
        btnFolderAugust.setTag(7);
        imgAugust.setTag(7);
        btnResetAugust.setTag(7);

        btnFolderSeptember = (ImageView) findViewById(R.id.btnFolderSeptember);
        imgSeptember = (ImageView) findViewById(R.id.imgSeptember);
        btnResetSeptember = (ImageView) findViewById(R.id.btnResetSeptember);
        btnFolderSeptember.setTag(8);
        imgSeptember.setTag(8);
        btnResetSeptember.setTag(8);

        btnFolderOctober = (ImageView) findViewById(R.id.btnFolderOctober);
        btnResetOctober = (ImageView) findViewById(R.id.btnResetOctober);
        imgOctober = (ImageView) findViewById(R.id.imgOctober);
        btnFolderOctober.setTag(9);
        btnResetOctober.setTag(9);
        imgOctober.setTag(9);

        btnFolderNovember = (ImageView) findViewById(R.id.btnFolderNovember);
        btnResetNovember = (ImageView) findViewById(R.id.btnResetNovember);
        imgNovember = (ImageView) findViewById(R.id.imgNovember);
        btnFolderNovember.setTag(10);
        btnResetNovember.setTag(10);
        imgNovember.setTag(10);

        btnFolderDecember = (ImageView) findViewById(R.id.btnFolderDecember);
        btnResetDecember = (ImageView) findViewById(R.id.btnResetDecember);
        imgDecember = (ImageView) findViewById(R.id.imgDecember);
        btnFolderDecember.setTag(11);
        btnResetDecember.setTag(11);
        imgDecember.setTag(11);

        String font = getString(R.string.font_name);
        // The typeface is loaded from the asset named in the font_name string. It is applied to
        // the title, the twelve month labels and the back label. showPasswordDialog loads it again
        // for its own view.
        Typeface font_type = Typeface.createFromAsset(getApplicationContext().getAssets(), font);

        TextView txtTtlOptions = (TextView) findViewById(R.id.txtTtlOptions);
        txtTtlOptions.setTypeface(font_type);

        TextView txtOptionsJanuary = (TextView) findViewById(R.id.txtOptionsJanuary);
        txtOptionsJanuary.setTypeface(font_type);

        TextView txtOptionsFebruary = (TextView) findViewById(R.id.txtOptionsFebruary);
        txtOptionsFebruary.setTypeface(font_type);

        TextView txtOptionsMarch = (TextView) findViewById(R.id.txtOptionsMarch);
        txtOptionsMarch.setTypeface(font_type);

        TextView txtOptionsApril= (TextView) findViewById(R.id.txtOptionsApril);
        txtOptionsApril.setTypeface(font_type);

        TextView txtOptionsMay = (TextView) findViewById(R.id.txtOptionsMay);
        txtOptionsMay.setTypeface(font_type);

        TextView txtOptionsJune = (TextView) findViewById(R.id.txtOptionsJune);
        txtOptionsJune.setTypeface(font_type);

        TextView txtOptionsJuly = (TextView) findViewById(R.id.txtOptionsJuly);
        txtOptionsJuly.setTypeface(font_type);

        TextView txtOptionsAugust= (TextView) findViewById(R.id.txtOptionsAugust);
        txtOptionsAugust.setTypeface(font_type);

        TextView txtOptionsSeptember = (TextView) findViewById(R.id.txtOptionsSeptember);
        txtOptionsSeptember.setTypeface(font_type);

        TextView txtOptionsOctober = (TextView) findViewById(R.id.txtOptionsOctober);
        txtOptionsOctober.setTypeface(font_type);

        TextView txtOptionsNovember= (TextView) findViewById(R.id.txtOptionsNovember);
        txtOptionsNovember.setTypeface(font_type);

        TextView txtOptionsDecember = (TextView) findViewById(R.id.txtOptionsDecember);
        txtOptionsDecember.setTypeface(font_type);

        TextView txtBack = (TextView) findViewById(R.id.txtBack);
        txtBack.setTypeface(font_type);

        // initGUI must run after the bindings and setTag calls above, because setMarkerSelected
        // and loadMonthImage use the marker fields and read the month tags.
        initGUI();

        installListeners();
    }

    private void installListeners() {
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true flag puts the password dialog between the tap and SettingsActivity. A
                // false flag opens SettingsActivity at once.
                if (PreferenceUtil.getAccessSettingsAllowed(getApplicationContext())){
                    showPasswordDialog();
                } else {
                    Intent intent = new Intent(OptionsActivity.this, SettingsActivity.class);
                    OptionsActivity.this.startActivity(intent);
                }
            }
        });

        btnPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), PictureActivity.class);
                // Sends the stored picture path and name so PictureActivity starts with them. Its
                // result returns under REQUEST_IMAGE.
                i.putExtra("file", PreferenceUtil.getPersonalPic(getBaseContext()));
                i.putExtra("name", PreferenceUtil.getPersonalName(getBaseContext()));

                startActivityForResult(i, DDConstants.REQUEST_IMAGE);
            }
        });

        // One listener serves all four markers. It stores the tapped view's constant, then
        // setMarkerSelected reads the stored value back and swaps the icons, so the highlight
        // follows the preference and not the view. Example: tapping the orange marker stores
        // MARKER_ORANGE, then orange gets its selected drawable and red, blue and green get their
        // normal ones.
        View.OnClickListener markerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtil.setMarker(getBaseContext(), ((Integer)v.getTag()).intValue());
                setMarkerSelected();
            }
        };
        markerRed.setOnClickListener(markerListener);
        markerOrange.setOnClickListener(markerListener);
        markerBlue.setOnClickListener(markerListener);
        markerGreen.setOnClickListener(markerListener);

        View.OnClickListener folderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkPermissions returns false the picker is not opened. The permission
                // result for the storage request does not relaunch it either, so after granting the user
                // has to tap the folder button again.
                if(checkPermissions()){
                    Intent i = new Intent(getApplicationContext(), ImagePickerActivity.class);
                    // The month index comes from the view tag. The picker result is read under
                    // REQUEST_MONTH_IMAGE with "month" and "file" extras.
                    i.putExtra("month", ((Integer)v.getTag()).intValue());

                    startActivityForResult(i, DDConstants.REQUEST_MONTH_IMAGE);
                }
            }
        };
        btnFolderJanuary.setOnClickListener(folderListener);
        btnFolderFebruary.setOnClickListener(folderListener);
        btnFolderMarch.setOnClickListener(folderListener);
        btnFolderApril.setOnClickListener(folderListener);
        btnFolderMay.setOnClickListener(folderListener);
        btnFolderJune.setOnClickListener(folderListener);
        btnFolderJuly.setOnClickListener(folderListener);
        btnFolderAugust.setOnClickListener(folderListener);
        btnFolderSeptember.setOnClickListener(folderListener);
        btnFolderOctober.setOnClickListener(folderListener);
        btnFolderNovember.setOnClickListener(folderListener);
        btnFolderDecember.setOnClickListener(folderListener);


        // Removes the stored picture for the tapped month, then redraws all twelve previews.
        // Example: the March reset button has tag 2, so removeMonthImage runs for index 2, and
        // imgMarch then shows whatever DDMonthUtils.getMonthDrawable returns for index 2.
        View.OnClickListener resetListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtil.removeMonthImage(getBaseContext(), ((Integer)v.getTag()).intValue());
                loadMonthImages();
            }
        };
        btnResetJanuary.setOnClickListener(resetListener);
        btnResetFebruary.setOnClickListener(resetListener);
        btnResetMarch.setOnClickListener(resetListener);
        btnResetApril.setOnClickListener(resetListener);
        btnResetMay.setOnClickListener(resetListener);
        btnResetJune.setOnClickListener(resetListener);
        btnResetJuly.setOnClickListener(resetListener);
        btnResetAugust.setOnClickListener(resetListener);
        btnResetSeptember.setOnClickListener(resetListener);
        btnResetOctober.setOnClickListener(resetListener);
        btnResetNovember.setOnClickListener(resetListener);
        btnResetDecember.setOnClickListener(resetListener);

        lLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back row hands off to the activity's normal back handling.
                onBackPressed();
            }
        });
    }

    /**
     * Draws the stored state: the marker highlight, the twelve month previews, the personal name
     * and the personal picture.
     */
    private void initGUI() {
        setMarkerSelected();
        loadMonthImages();

        String file = PreferenceUtil.getPersonalPic(getBaseContext());
        String name = PreferenceUtil.getPersonalName(getBaseContext());
        // A null name and an empty name are both treated as no name, and the label is cleared.
        if (name != null && !name.equals("")){
            txtPersonal.setText(name);
        } else {
            txtPersonal.setText(null);
        }
        if (file != null && !file.equals("")) {
            ImageLoader.getInstance().displayImage("file://"+file, imgPersonal);
        } else {
            imgPersonal.setImageResource(R.drawable.ic_personal_placeholder);
        }
    }

    /**
     * Redraws every month, not only the changed one. It is called from initGUI, from the reset
     * listener and after a month picture comes back from the picker.
     */
    private void loadMonthImages() {
        loadMonthImage(imgJanuary);
        loadMonthImage(imgFebruary);
        loadMonthImage(imgMarch);

        loadMonthImage(imgApril);
        loadMonthImage(imgMay);
        loadMonthImage(imgJune);

        loadMonthImage(imgJuly);
        loadMonthImage(imgAugust);
        loadMonthImage(imgSeptember);

        loadMonthImage(imgOctober);
        loadMonthImage(imgNovember);
        loadMonthImage(imgDecember);
    }

    private void loadMonthImage(ImageView img) {
        // DDMonthUtils chooses the drawable from the month index in the view's tag.
        img.setImageDrawable(DDMonthUtils.getMonthDrawable(this, ((Integer)img.getTag()).intValue()));
    }

    /**
     * Compares the stored marker with each of the four constants. If the stored value matches none
     * of them, all four show their unselected icon.
     */
    private void setMarkerSelected() {
        int marker = PreferenceUtil.getMarker(this);
        markerRed.setImageResource(marker == DDConstants.MARKER_RED ? R.drawable.ic_marker_red_selected : R.drawable.ic_marker_red);
        markerOrange.setImageResource(marker == DDConstants.MARKER_ORANGE ? R.drawable.ic_marker_orange_selected : R.drawable.ic_marker_orange);
        markerBlue.setImageResource(marker == DDConstants.MARKER_BLUE ? R.drawable.ic_marker_blue_selected : R.drawable.ic_marker_blue);
        markerGreen.setImageResource(marker == DDConstants.MARKER_GREEN ? R.drawable.ic_marker_green_selected : R.drawable.ic_marker_green);
    }

    /**
     * No state is reloaded here, so the screen is not redrawn when the user returns from
     * SettingsActivity. It is only refreshed by initGUI and onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The month extra defaults to -1 when it is absent, and the month >= 0 check then skips
        // storing. Example: a result with month 4 stores the file under index 4 and redraws, so
        // the May preview changes.
        if (requestCode == DDConstants.REQUEST_MONTH_IMAGE && resultCode == RESULT_OK)			{
            String file = data.getStringExtra("file");
            int month = data.getIntExtra("month", -1);
            if (month >= 0) {
                PreferenceUtil.setMonthImage(this, month, file);
                loadMonthImages();
            }
        }

        // The name and the picture are each written both to the view and to the preferences. A
        // null or empty value removes the stored entry rather than saving an empty one, so initGUI
        // later shows a cleared label or the placeholder.
        if (requestCode == DDConstants.REQUEST_IMAGE && resultCode == RESULT_OK)			{
            String file = data.getStringExtra("file");
            String name = data.getStringExtra("name");
            if (name != null && !name.equals("")){
                txtPersonal.setText(name);
                PreferenceUtil.setPersonalName(getBaseContext(), name);
            } else {
                txtPersonal.setText(null);
                PreferenceUtil.removePersonalName(getBaseContext());
            }
            if (file != null && !file.equals("")) {
                ImageLoader.getInstance().displayImage("file://"+file, imgPersonal);
                PreferenceUtil.setPersonalPic(getBaseContext(), file);
            } else {
                imgPersonal.setImageResource(R.drawable.ic_personal_placeholder);
                PreferenceUtil.removePersonalPic(getBaseContext());
            }
        }

    }

    /**
     * Builds a new dialog on each call. The Retry button in the error alert calls this method
     * again, so each retry starts with an empty input field.
     */
    private void showPasswordDialog() {
        // Set an EditText view to get user input

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getApplicationContext());
        // The view is inflated with no parent because the AlertDialog supplies its own container
        // once setView is called.
        View promptsView = layoutInflaterAndroid.inflate(R.layout.dialog_password, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptsView);

        String font = getString(R.string.font_name);
        Typeface font_type = Typeface.createFromAsset(getApplicationContext().getAssets(), font);

        TextView txtDialogPassword = (TextView) promptsView.findViewById(R.id.txtDialogPassword);
        txtDialogPassword.setTypeface(font_type);

        // Declared final so the anonymous click listener below can read the typed text.
        final EditText userInput = (EditText) promptsView.findViewById(R.id.edtInput);

        // With setCancelable(false), the back key and taps outside the dialog do not close it, so
        // only the two buttons can. The OK label sits on the negative button and the Cancel label
        // on the positive one; each handler matches its label, not its slot.
        alertDialogBuilder.setCancelable(false).setNegativeButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String user_text = userInput.getText().toString();


                        // The input must match the stored password exactly, case and whitespace
                        // included. If the stored password is null, equals returns false and no
                        // input matches.
                        if (user_text.equals(PreferenceUtil.getSettingsPassword(getApplicationContext()))){
                            Intent intent = new Intent(OptionsActivity.this, SettingsActivity.class);
                            OptionsActivity.this.startActivity(intent);
                        } else {
                            Log.d("OptionsActivity","string is empty");

                            // On a mismatch an error alert is shown. Its OK button only closes it,
                            // and Retry opens a fresh password dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(OptionsActivity.this);
                            builder.setTitle(android.R.string.dialog_alert_title);
                            builder.setMessage(getString(R.string.msg_password_error));
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.setNegativeButton(R.string.retry,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            showPasswordDialog();
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                })
                .setPositiveButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * TargetApi(M) covers checkSelfPermission and the related calls for lint. The SDK_INT check
     * below guards them at run time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions(){

        // granted stays false on every path that shows the rationale snackbar or starts a request,
        // so the caller opens the picker only when the permission is already held.
        boolean granted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writeExternalStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                // The rationale flag is true after an earlier denial. In that case the snackbar
                // with a link to the app settings is shown instead of asking again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showStoragePermissionDenied();
                } else {
                    // The request code must match the case handled in onRequestPermissionsResult.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DDConstants.PERMISSIONS_REQUEST_STORAGE);
                }
            } else {
                granted = true;
            }
        } else { // permission granted on install for below API 23
            granted = true;
        }

        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case DDConstants.PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
            case DDConstants.PERMISSIONS_REQUEST_STORAGE: {
                // An empty grantResults array, which occurs when the request is interrupted, is
                // handled like a denial and goes to the rationale check.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showStoragePermissionDenied();
                }
                return;
            }
        }
    }

    /**
     * Shows a long snackbar anchored to the view with id main, explaining that storage access is
     * missing. Its action opens this app's page in the system settings, where the permission can
     * be granted by hand.
     */
    public void showStoragePermissionDenied(){
        Snackbar snackbar = Snackbar
                .make(findViewById(R.id.main), getResources().getString(R.string.message_no_storage_permission_snackbar), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.settings),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // Builds a "package:" URI from this app's package name.
                        // ACTION_APPLICATION_DETAILS_SETTINGS reads it to decide which app's
                        // details page to open.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        snackbar.show();
    }
}
