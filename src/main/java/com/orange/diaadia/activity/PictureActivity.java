/*
 * Lets the user pick a picture from the gallery or take one with the camera, give it a name, or
 * delete it, then hands the name (upper-cased), file path and id back to the caller. onCreate
 * reads type, id, file and name from the launching intent. initGUI adapts the texts to the type
 * and shows either the preview or the empty placeholder, and initListeners wires the gallery,
 * camera, delete and back controls. Gallery and camera results arrive in onActivityResult, which
 * swaps the current file, queues the replaced one in deleteFiles and refreshes the preview through
 * loadFile. A storage permission check guards both pickers, and a snackbar can send the user to
 * the app's settings.
 */
package com.orange.diaadia.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.utils.DDFileUtils;
import com.orange.diaadia.utils.UriFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Screen for choosing, capturing or removing the picture and name of one item; the outcome goes
 * back to the caller as "name", "file" and "id" extras. ENTRY_PHOTO, ENTRY_PLACES and
 * ENTRY_PEOPLE change texts and delete behaviour, any other value keeps the layout defaults.
 */
public class PictureActivity extends DDBaseActivity {

    /**
     * Default for the "type" extra and for the restored state when neither carries one.
     */
    public static final int PICTURE_PERSONAL = 0;

    private View lLayoutBack;
    private ImageView imgBook, imgCamera, imgPreview, imgPreviewBackground;
    private EditText edtName;
    private View llName;
    private LinearLayout btnDelete;

    /**
     * Selects the title, hint, delete message and which database delete runs, through the switches
     * in initGUI and the delete listener.
     */
    private int type = PICTURE_PERSONAL;
    /**
     * Absolute path of the picture currently shown; null or empty means no picture, which keeps
     * the placeholder visible and the name row hidden.
     */
    private String file = null;
    /**
     * Pictures replaced during this visit are queued here and removed only when the screen returns
     * its result through saveAndExit.
     */
    private ArrayList<String> deleteFiles = new ArrayList<>();
    private String name = null;
    /**
     * File the camera was asked to write into; onActivityResult takes it as the result only if a
     * file really exists at its path.
     */
    protected Uri cameraUri;
    /**
     * Zero marks an item that is not stored yet; any other value makes the delete control ask for
     * confirmation and remove the stored record.
     */
    protected Integer id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        // Read before initGUI runs, because initGUI switches on it.
        type = getIntent().getIntExtra("type", PICTURE_PERSONAL);
        // Each hasExtra guard keeps the field defaults (id 0, file null, name null) when the
        // caller sends nothing.
        if (getIntent().hasExtra("id")) {
            id = getIntent().getIntExtra("id", 0);
        }

        if (getIntent().hasExtra("file")) {
            file = getIntent().getStringExtra("file");
        }

        if (getIntent().hasExtra("name")) {
            this.name = getIntent().getStringExtra("name");
        }

        lLayoutBack = findViewById(R.id.lLayoutBack);
        imgBook = (ImageView) findViewById(R.id.imgBook);
        imgCamera = (ImageView) findViewById(R.id.imgCamera);
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        imgPreviewBackground = (ImageView) findViewById(R.id.imgPreviewBackground);
        btnDelete = (LinearLayout) findViewById(R.id.btnDelete);
        edtName = (EditText) findViewById(R.id.editPicName);
        llName = findViewById(R.id.llName);
        // The font is loaded from assets under a name taken from a string resource and applied to
        // the title, delete and back labels.
        Typeface typeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font_name));
        ((TextView) findViewById(R.id.txtPictureTitle)).setTypeface(typeFace);
        ((TextView) findViewById(R.id.txtPictureDelete)).setTypeface(typeFace);
        ((TextView) findViewById(R.id.txtBack)).setTypeface(typeFace);

        // initGUI needs the views found above and the extras read before it, since it fills
        // edtName and toggles llName and the preview.
        initGUI();
        initListeners();
    }

    /**
     * Keeps type, id, file, name and the camera's output Uri across recreation, which can happen
     * while the gallery or camera is in front.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putInt("id", id);
        outState.putString("file", file);
        outState.putString("name", this.name);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        type = savedInstanceState.getInt("type", PICTURE_PERSONAL);
        id = savedInstanceState.getInt("id", 0);
        file = savedInstanceState.getString("file");
        this.name = savedInstanceState.getString("name");
        cameraUri = savedInstanceState.getParcelable("cameraUri");
        // The views were rebuilt, so the preview is reloaded from the restored path.
        loadFile();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initListeners() {
        // Request code 100 is the one onActivityResult matches for a gallery pick.
        View.OnClickListener folderListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without permission, checkPermissions requests it or shows the snackbar and
                // nothing is launched; the user has to tap again once it is granted.
                if (checkPermissions()) {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(i, 100);
                }
            }
        };

        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stored items go through a confirmation dialog; new items are cleared at once in
                // the else branch.
                if (id != 0) {
                    // Skips the dialog when the activity is already finishing.
                    if (!isFinishing()) {
                        // Stays empty for any type other than the three handled below, so the
                        // dialog then shows only its title.
                        String message = "";
                        switch (type) {
                            case DDConstants.ENTRY_PHOTO:
                                message = getString(R.string.msg_delete_photo);
                                break;
                            case DDConstants.ENTRY_PLACES:
                                message = getString(R.string.msg_delete_place);
                                break;
                            case DDConstants.ENTRY_PEOPLE:
                                message = getString(R.string.msg_delete_person);
                                break;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(PictureActivity.this);
                        builder.setTitle(getString(R.string.msg_alert));
                        builder.setMessage(message);
                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DBManager db = new DBManager(getApplicationContext());
                                try {
                                    // Only places and persons are removed from the database;
                                    // a photo shows its own message but only its file is deleted.
                                    switch (type) {
                                        case DDConstants.ENTRY_PLACES:
                                            db.deletePlace(id);
                                            break;
                                        case DDConstants.ENTRY_PEOPLE:
                                            db.deletePerson(id);
                                            break;
                                    }

                                    // The picture file is deleted for every type once the user
                                    // confirms.
                                    if (file != null && !file.isEmpty()) {
                                        File f = new File(file);
                                        f.delete();
                                    }
                                } catch (Exception e) {

                                } finally {
                                    db.close();
                                }

                                // This result carries only the id, with no name or file, and the
                                // deleteFiles queue is not processed on this path.
                                Intent data = new Intent();
                                data.putExtra("id", id);
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.no), null);
                        builder.show();
                    }
                } else {
                    // A new item has no record, so only its file is deleted, without confirmation;
                    // the screen is reset and saveAndExit returns an empty name and a null file.
                    if (file != null && !file.isEmpty()) {
                        File f = new File(file);
                        f.delete();
                    }
                    file = null;
                    edtName.setText("");
                    llName.setVisibility(View.GONE);
                    imgPreview.setImageDrawable(null);
                    imgPreviewBackground.setVisibility(View.VISIBLE);
                    saveAndExit();
                }
            }
        });

        imgBook.setOnClickListener(folderListener);

        imgCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    if (checkPermissions()) {
                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        // The file is named by seconds since the epoch; for example
                        // currentTimeMillis 1234567 gives 1234.jpg inside the app's folder.
                        String path = Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + File.separator + "DiaADia" + File.separator + (int) (System.currentTimeMillis() / 1000) + ".jpg";
                        String folder = Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + File.separator + "DiaADia";
                        File dir = new File(folder);

                        // mkdir creates only the last level, so the external storage root must
                        // already exist.
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        File f = new File(path);

                        // Set before the camera starts so that onActivityResult, possibly after
                        // the activity is recreated, can look for the captured file.
                        cameraUri = Uri.fromFile(f);
                        // EXTRA_OUTPUT is added only on the branches below; without it the camera
                        // returns the picture in the result intent, which onActivityResult handles
                        // as data or a thumbnail.
                        Boolean isNexus = new Boolean("null".equalsIgnoreCase(MediaStore.ACTION_IMAGE_CAPTURE));
                        if (isNexus) {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        } else if (Build.BRAND.equalsIgnoreCase("google")) {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        }
                        startActivityForResult(cameraIntent, DDConstants.REQUEST_CAMERA);
                    }
                } catch (Exception e) {
                    // The exception is only logged, and the camera is not started.
                    Crashlytics.logException(e);
                }
            }
        });

        lLayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back saves the current name and picture the same way as any other exit.
                saveAndExit();
            }
        });
    }

    /**
     * The name is upper-cased, e.g. "casa" becomes "CASA", and file may be null when no picture is
     * set. Replaced pictures are deleted only here, after the result is set, so leaving by another
     * path leaves them on disk.
     */
    private void saveAndExit() {
        Intent data = new Intent();
        data.putExtra("name", edtName.getText().toString().toUpperCase());
        data.putExtra("file", file);
        data.putExtra("id", id);
        setResult(Activity.RESULT_OK, data);
        //borro los ficheros eliminados
        for (String path : this.deleteFiles) {
            File f = new File(path);
            f.delete();
        }
        // Finishes the screen so that the result set above reaches the caller.
        onBackPressed();
    }

    private void initGUI() {
        // Stored items get the eraser label on the delete control instead of the layout's default
        // text.
        if (id != 0) {
            TextView txtPictureDelete = (TextView) findViewById(R.id.txtPictureDelete);
            txtPictureDelete.setText(R.string.lbl_eraser);
        }
        switch (type) {
            case DDConstants.ENTRY_PHOTO:
                ((EditText) findViewById(R.id.editPicName)).setHint(getString(R.string.lbl_title));
                break;
            case DDConstants.ENTRY_PLACES:
                ((TextView) findViewById(R.id.txtPictureTitle)).setText(getString(R.string.lbl_edit_place));
                ((EditText) findViewById(R.id.editPicName)).setHint(getString(R.string.lbl_edit_place_hint));
                break;
            case DDConstants.ENTRY_PEOPLE:
                ((TextView) findViewById(R.id.txtPictureTitle)).setText(getString(R.string.lbl_edit_person));
                ((EditText) findViewById(R.id.editPicName)).setHint(getString(R.string.lbl_edit_person_hint));
                break;
        }

        // An empty or missing name leaves the field empty so the type's hint shows.
        if (this.name != null && !this.name.equals("")) {
            edtName.setText(this.name);
        }

        // Without a picture the name row is hidden, so a name can only be entered once a picture
        // is chosen.
        if (file != null && !file.equals("")) {
            loadFile();
        } else {
            llName.setVisibility(View.GONE);
            imgPreview.setImageDrawable(null);
            imgPreviewBackground.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Matches the request code used by the gallery listener.
            if (requestCode == 100 && resultCode == Activity.RESULT_OK) {//cargar de galeria
                // Kept so the previous picture can be restored and taken off the delete queue if
                // the copy below fails.
                String previous = file;
                if (file != null && !file.isEmpty()) {
                    this.deleteFiles.add(file);
                }
                // Resolves the picked content Uri to a filesystem path, which becomes the source
                // of the copy.
                Uri orgUri = data.getData();
               file = UriFileUtils.getPath(this,orgUri);
                String imageFolder = "DiaADia";
                try {
                    File directory = new File(Environment.getExternalStorageDirectory() + File.separator + imageFolder);
                    // The return value is ignored; a folder that cannot be created makes the copy
                    // throw and the rollback below run.
                    directory.mkdirs();

                    // The copy keeps the source file name, e.g. /sdcard/DCIM/a.jpg becomes
                    // <storage>/DiaADia/a.jpg, or "a.jpg Copy" when that name is taken, so no
                    // stored picture is overwritten.
                    String[] split = file.split("/");
                    String newimagename = DDFileUtils.unusedPath(Environment.getExternalStorageDirectory() + File.separator + imageFolder + File.separator + split[split.length - 1]);
                    DDFileUtils.copyFile(new File(file), new File(newimagename));

                    // Reached only when the copy succeeds.
                    file = newimagename;
                } catch (Exception e) {
                    // The pick failed: the previous picture stays and is no longer queued, and
                    // the gallery's own file is never taken over.
                    this.deleteFiles.remove(previous);
                    file = previous;
                } 

                // Runs after both a successful copy and a rollback, so the preview always matches
                // file.
                loadFile();
            } else if (requestCode == DDConstants.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) { // FOTO
                // Unlike the gallery branch, the old picture stays queued even when no new path is
                // found below.
                if (file != null && !file.isEmpty()) {
                    this.deleteFiles.add(file);
                }
                String imageFolder = "DiaADia";
                // Sources are tried in order: the file written to cameraUri, then the Uri in the
                // result intent, then the thumbnail bitmap in the "data" extra.
                if (cameraUri != null && new File(cameraUri.getPath()).exists()) {
                    file = cameraUri.getPath();
                } else {
                    Uri capturedImageUri = data.getData();

                    if (capturedImageUri != null) {
                        file = DDFileUtils.getRealPathFromURI(this, capturedImageUri);
                    } else {
                        try {
                            // The thumbnail is stored as a quality-100 JPEG named by the current
                            // milliseconds; any failure is ignored and file keeps its value.
                            Bitmap photo = (Bitmap) data.getExtras().get("data");
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                            file = DDFileUtils.saveFileBitmap(bytes, imageFolder, System.currentTimeMillis() + ".jpg", true);
                            photo.recycle();
                            bytes.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // Without a usable path the name is cleared and the placeholder comes back.
                if (file != null && !file.equals("")) {
                    loadFile();
                } else {
                    edtName.setText("");
                    llName.setVisibility(View.GONE);
                    imgPreview.setImageDrawable(null);
                    imgPreviewBackground.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == DDConstants.CROP_FROM_CAMERA) {
                // Reloads the preview whatever the result code is.
                loadFile();
            }
        } catch (Exception e) {
            // Any exception from the branches above is shown to the user as a long toast with its
            // text.
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void loadFile() {
        ImageLoader.getInstance().displayImage("file://" + file, imgPreview);
        imgPreviewBackground.setVisibility(View.GONE);
        llName.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermissions() {
        boolean retorno = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showStoragePermissionDenied();
                } else {
                    // The answer arrives in onRequestPermissionsResult under
                    // PERMISSIONS_REQUEST_STORAGE.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DDConstants.PERMISSIONS_REQUEST_STORAGE);
                }
            } else {
                retorno = true;
            }
        } else {
            retorno = true;
        }
        return retorno;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The audio request code is accepted, but nothing is done with its result.
            case DDConstants.PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                }
                break;
            }
            case DDConstants.PERMISSIONS_REQUEST_STORAGE: {
                // The snackbar appears only when the request was denied and a rationale is still
                // due; after "don't ask again" shouldShowRequestPermissionRationale returns false,
                // so nothing is shown. A grant does not reopen the picker.
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Permission Granted
                } else {
                    showStoragePermissionDenied();
                }
            }
            // The storage case falls through to here, which only breaks.
            default:
                break;

        }
    }

    /**
     * The snackbar is anchored to the view with id main, and its action opens this app's details
     * page in the system settings, where storage access can be granted by hand.
     */
    public void showStoragePermissionDenied() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.main), getResources().getString(R.string.message_no_storage_permission_snackbar), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a "package:" Uri with this app's package name, which the settings action
                // needs to open the right app page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        snackbar.show();
    }
}
