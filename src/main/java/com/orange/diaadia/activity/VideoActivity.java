/*
 * Lets the user choose a video from the gallery or record a new one, previews it, and returns the
 * chosen path to the calling screen. The current video is held as a path in file, seeded from the
 * "file" intent extra and kept across recreation through the saved instance state. Picker and
 * recorder results come back through onActivityResult, which resolves a path and calls loadFile to
 * show it. Leaving through the back row copies the video into an app folder on external storage
 * and returns it with action 1. The delete button returns action -1. Both picker buttons first
 * pass through a storage permission check.
 */
package com.orange.diaadia.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.utils.DDFileUtils;
import com.orange.diaadia.utils.UriFileUtils;
import com.orange.diaadia.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoActivity extends DDBaseActivity {

    /**
     * Default for type when neither the intent nor the saved state supplies one.
     */
    public static final int PICTURE_PERSONAL = 0;

    private ImageView imgBook;
    private ImageView imgCamera;
    private ImageView imgPreview;
    private ImageView imgOverlay;
    private ImageView imgPreviewBackground;
    private View lLayoutBack;
    private LinearLayout btnDelete;
    protected Uri cameraUri;
    /**
     * Output Uri handed to the recorder through EXTRA_OUTPUT. It is set only when the camera
     * button takes that branch, and onActivityResult tries it first.
     */
    protected Uri fileUri;


    private int type = PICTURE_PERSONAL;

    /**
     * Absolute path of the current video. Null or empty means no video, and initGUI then shows the
     * empty background instead of a preview.
     */
    private String file = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        type = getIntent().getIntExtra("type", PICTURE_PERSONAL);

        // Without the extra, file stays null and the screen opens empty.
        if (getIntent().hasExtra("file")) {
            file = getIntent().getStringExtra("file");
        }

        lLayoutBack = findViewById(R.id.lLayoutBack);

        imgBook = (ImageView) findViewById(R.id.imgBook);
        imgCamera = (ImageView) findViewById(R.id.imgCamera);
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        imgOverlay = (ImageView) findViewById(R.id.imgOverlay);
        imgPreviewBackground = (ImageView) findViewById(R.id.imgPreviewBackground);
        btnDelete = (LinearLayout) findViewById(R.id.btnDelete);


        Typeface typeBold = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));
        TextView header = (TextView) findViewById(R.id.txtPictureTitle);
        header.setTypeface(typeBold);

        TextView reset = (TextView) findViewById(R.id.txtPictureDelete);
        reset.setTypeface(typeBold);

        TextView txtBack = (TextView) findViewById(R.id.txtBack);
        txtBack.setTypeface(typeBold);
        // initGUI reads the view fields and file, so it must follow the findViewById calls and the
        // intent parsing above.
        initGUI();
        initListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // type, file and the recorder's output Uri survive recreation. onRestoreInstanceState
        // reads them back.
        outState.putInt("type", type);
        outState.putString("file", file);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Always call the superclass so it can restore the view hierarchy

        file = savedInstanceState.getString("file");
        type = savedInstanceState.getInt("type", PICTURE_PERSONAL);
        fileUri = savedInstanceState.getParcelable("fileUri");

        // onCreate has already run with the intent's values. This second initGUI call redraws the
        // preview from the restored file.
        initGUI();
    }


    private void initListeners() {

        View.OnClickListener folderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkPermissions()) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickerIntent.setType("video/*");
                    startActivityForResult(photoPickerIntent, 100);
                }
            }
        };

        // Signals removal with action -1 and no fileName extra; the caller tells the two outcomes
        // apart by action.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("action", -1);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();

            }
        });

        imgBook.setOnClickListener(folderListener);

        imgCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {


                    if (checkPermissions()) {
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);


                        // Only for one brand and one device model does the recorder get a
                        // timestamped output file. On other devices fileUri keeps whatever value
                        // it already had, and the recorder picks the storage location, which
                        // onActivityResult then recovers from the returned data.
                        if (Build.BRAND.equalsIgnoreCase("google")) {
                            fileUri = getOutputMediaFile();
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                        } else if (Build.MODEL.equalsIgnoreCase("HTC Desire HD A9191")) {
                            fileUri = getOutputMediaFile();
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                        }


                        // Per MediaStore, a quality of 1 asks for high quality, where 0 would ask
                        // for low.
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                        // REQUEST_VIDEO is matched in onActivityResult as a recording.
                        startActivityForResult(intent, DDConstants.REQUEST_VIDEO);


                    }
                } catch (Exception e) {
                    // Any failure while preparing or launching the recorder is logged to
                    // Crashlytics and nothing is shown to the user.
                    Crashlytics.logException(e);
                }

            }
        });

        lLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });

        imgOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The overlay is visible only after loadFile, so file normally holds a path here,
                // and Utils.getVideoIntent builds the player intent from it.
                String path = file;
                startActivity(Utils.getVideoIntent(path));

            }
        });


    }

    /**
     * Copies the video into the app folder and returns it. For example, "/sdcard/DCIM/clip.mp4"
     * becomes "<external root>/DiaADia/clip.mp4". When file is null, the split throws inside the
     * try, the result still goes out with a null fileName and action 1, and any other exception
     * likewise leaves file unchanged.
     */
    private void saveAndExit() {

        Toast.makeText(this, R.string.saving_video, Toast.LENGTH_LONG).show();
        try {
            String fname = "DiaADia";
            File myDir = new File(Environment
                    .getExternalStorageDirectory()
                    + File.separator
                    + fname);
            // The mkdirs result is not checked; an existing folder returns false and the copy goes
            // ahead regardless.
            myDir.mkdirs();
            // The copy keeps the last path segment as its name, with " Copy" appended while that
            // name is taken, so no stored video is overwritten. A video already there is kept as
            // it is.
            String[] data = file.split("/");
            String newimagename = Environment
                    .getExternalStorageDirectory()
                    + File.separator
                    + fname
                    + File.separator
                    + data[data.length - 1];

            if (!newimagename.equals(file)) {
                newimagename = DDFileUtils.unusedPath(newimagename);
                DDFileUtils.copyFile(new File(file), new File(newimagename));
            }
            // From here on, file points at the copy, and that path is what the caller receives.
            file = newimagename;



        } catch (Exception e) {
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("fileName", file);
        returnIntent.putExtra("action", 1);
        setResult(Activity.RESULT_OK, returnIntent);
        // setResult must come before this call, because onBackPressed finishes the activity and
        // the result is delivered as it stands at that point.
        onBackPressed();
    }

    /**
     * Builds a Uri for "VID_<date>_<time>.mp4" in a SMW_VIDEO folder under the public Movies
     * directory. It returns null when that folder is missing and cannot be created. The file
     * itself is not created here; the recorder writes it.
     */
    public Uri getOutputMediaFile() {

        Uri photo = null;

        if (Environment.getExternalStorageState() != null) {

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "SMW_VIDEO");
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("DiaADia", "failed to create directory");
                } else {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
                    photo = Uri.fromFile(mediaFile);
                }
            } else {

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
                photo = Uri.fromFile(mediaFile);
            }

        }
        return photo;
    }

    /**
     * Chooses between preview and placeholder purely on whether file is null or empty.
     */
    private void initGUI() {


        if (file != null && !file.equals("")) {
            loadFile();
        } else {
            imgPreview.setImageDrawable(null);
            imgOverlay.setVisibility(View.GONE);
            imgPreviewBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery result: the content Uri is resolved to a filesystem path with
        // UriFileUtils.getPath. A cancelled pick or any unmatched request code leaves file
        // unchanged.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();

            String orgRealPath = UriFileUtils.getPath(this, selectedImageUri);

            file = orgRealPath;

            loadFile();
        } else if (requestCode == DDConstants.REQUEST_VIDEO && resultCode == RESULT_OK) {


            String fname = "DiaADia";
            // A recording's path is looked up in order. First the EXTRA_OUTPUT file (fileUri) if
            // it exists, then the returned Uri resolved to a path, and last the "data" Bitmap
            // extra saved as a JPEG.
            if (fileUri != null && new File(fileUri.getPath()).exists()) {
                file = fileUri.getPath();
            } else {
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    file = DDFileUtils.getRealPathFromURI(this, selectedImageUri);
                } else {
                    try {

                        // No URI was returned, only a Bitmap in the extras
                        Bitmap photo = (Bitmap) data.getExtras().get("data");

                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Quality 100 is the highest JPEG setting, so the fallback image is stored
                        // with the least compression loss.
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                        file = DDFileUtils.saveFileBitmap(bytes, fname, System.currentTimeMillis() + ".jpg", true);

                        // The bitmap is recycled only after compress has copied its pixels into
                        // the stream.
                        photo.recycle();
                        bytes.close();
                    } catch (Exception e) {


                    }
                }

            }

            // Same choice as initGUI, so a recording whose path could not be found shows the empty
            // state.
            if (file != null && !file.equals("")) {
                loadFile();
            } else {
                imgPreview.setImageDrawable(null);
                imgOverlay.setVisibility(View.GONE);
                imgPreviewBackground.setVisibility(View.VISIBLE);
            }

        }
    }


    private void loadFile() {

        ImageLoader.getInstance().displayImage("file://" + file, imgPreview);

        imgOverlay.setVisibility(View.VISIBLE);
        imgPreviewBackground.setVisibility(View.GONE);
    }


    /**
     * Below Android M, permissions are granted at install, so this returns true at once. On M and
     * above it returns true only when WRITE_EXTERNAL_STORAGE is already granted. Otherwise it
     * shows the explanation or requests the permission with PERMISSIONS_REQUEST_STORAGE, and
     * returns false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions() {

        boolean permission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //  Check writing permission
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Show explanation
                    showStoragePermissionDenied();

                } else {
                    // Permission has not been granted yet. Request it directly.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DDConstants.PERMISSIONS_REQUEST_STORAGE);

                }

            } else {
                permission = true;
            }
        } else {
            permission = true;
        }
        return permission;
    }


    /**
     * The audio case has no effect. A storage grant launches nothing either, so the user taps the
     * button again. A storage refusal shows the snackbar only while the system still allows a
     * rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case DDConstants.PERMISSIONS_REQUEST_RECORD_AUDIO: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                }
                break;
            }
            case DDConstants.PERMISSIONS_REQUEST_STORAGE: {// Writing permission

                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showStoragePermissionDenied();
                    }

                }
                break;
            }
        }
    }

    /**
     * Long snackbar anchored on the R.id.main view. Its action opens this app's details page in
     * system settings, where the user can grant storage access by hand.
     */
    public void showStoragePermissionDenied() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main), getResources().getString(R.string.message_no_video_permission_snackbar), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" scheme Uri naming this app's own package selects its details page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        snackbar.show();
    }


}
