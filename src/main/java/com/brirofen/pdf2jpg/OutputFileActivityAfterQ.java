/*
 * Lists images from the shared image collection whose relative path contains the Pictures
 * directory name and whose display name contains a hyphen, newest first, and lets the user open,
 * delete or share each one. onCreate applies a saved language override and then builds the list
 * through setListViewAdapter, which fills mFileLists from a MediaStore query and wraps it in a
 * FileChooserAdapter. Tapping an item opens an action dialog that dispatches by index to
 * openImage, deleteFile2 or shareFile, and each item carries its content URI string as its file
 * path. A delete the app cannot make directly is repeated in onActivityResult after the user
 * consents, with the URI kept in mPendingDeleteName between the two steps.
 */
package com.brirofen.pdf2jpg;

import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brirofen.pdf2jpg.adapter.FileChooserAdapter;
import com.brirofen.pdf2jpg.adapter.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Uses MediaStore RELATIVE_PATH and RecoverableSecurityException, both of which exist only from
 * Android 10 (API 29) on.
 */
public class OutputFileActivityAfterQ extends AppCompatActivity {

    private String mSdcardRootPath;
    private String mLastFilePath;
    private ListView lvOutputFiles;
    public String settingText = "";
    private String SCAN_PATH;
    private int filePosition = 0;
    private FileChooserAdapter mAdapter;
    private ArrayList<FileInfo> mFileLists;
    String subFolder  = "PDF";
    private File[] allFiles;
    /**
     * Request code that ties the consent result in onActivityResult back to the delete started in
     * deleteFile2.
     */
    private static final int REQUEST_DELETE_CONSENT = 1;
    /**
     * Content URI string of the image awaiting delete consent, set just before the consent screen
     * is launched and read when its result arrives.
     */
    private String mPendingDeleteName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Below Android 12 the saved language is applied before super.onCreate. From Android 12
        // on, the same override runs after super.onCreate (see below). It applies only when
        // languageChangedPre is "1" and languagePref is non-empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // Both preferences are strings; languagePref defaults to "0", which maps to the device
            // default locale below.
            String currentLanguage = sharedPref.getString("languagePref", "0");
            String languageChangedPre = sharedPref.getString("languageChangedPre", "0");
            if(currentLanguage!=null && !currentLanguage.equals("") && languageChangedPre!=null && languageChangedPre.equals("1")) {
                Locale locale;
                // zh-rCN is split into language zh and country CN; any other code is used as a
                // bare language, so "fr" gives new Locale("fr") with no country.
                if (currentLanguage.equals("zh-rCN"))
                    locale = new Locale("zh", "CN");
                else if(currentLanguage.equals("0"))
                    locale = Locale.getDefault();
                else
                    locale = new Locale(currentLanguage);
                Resources resources = getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                // Writing the locale into the shared Configuration and pushing it with
                // updateConfiguration makes later resource lookups in this activity use the chosen
                // language.
                configuration.locale = locale;
                resources.updateConfiguration(configuration, displayMetrics);
            }
        }

        super.onCreate(savedInstanceState);
        // The up arrow enabled here is delivered as android.R.id.home to onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Same override as above, but for Android 12 and later it runs after super.onCreate, before
        // the title and layout are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String currentLanguage = sharedPref.getString("languagePref", "0");
            String languageChangedPre = sharedPref.getString("languageChangedPre", "0");

            if(currentLanguage!=null && !currentLanguage.equals("") && languageChangedPre!=null && languageChangedPre.equals("1")) {

                Locale locale;
                if (currentLanguage.equals("zh-rCN"))
                    locale = new Locale("zh", "CN");
                else if(currentLanguage.equals("0"))
                    locale = Locale.getDefault();
                else
                    locale = new Locale(currentLanguage);
                Resources resources = getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                resources.updateConfiguration(configuration, displayMetrics);



            }
        }

        // Title and layout are set after the locale override so their strings resolve in the
        // chosen language.
        setTitle(R.string.activity_output_title);
        setContentView(R.layout.activity_output_list);

        lvOutputFiles = findViewById(R.id.lvOutputFiles);
        lvOutputFiles.setOnItemClickListener(mItemClickListener);
        // Fills mFileLists first, then creates the adapter over it, so the list shows the query
        // result as soon as the adapter is attached.
        setListViewAdapter(mSdcardRootPath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this activity and returns to whatever started it; other
                // items go to the superclass.
                finish();
                ret = true;

                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;

    }

    /**
     * Queries before creating the adapter; later refreshes call updateFileItems alone, which
     * refills the same mFileLists object and notifies mAdapter.
     */
    private void setListViewAdapter(String filePath){
        updateFileItems(filePath);
        mAdapter = new FileChooserAdapter(OutputFileActivityAfterQ.this, mFileLists);
        lvOutputFiles.setAdapter(mAdapter);
    }

    private void updateFileItems(String filePath) {
        if (mFileLists == null)
            mFileLists = new ArrayList<FileInfo>();
        // The list is cleared in place rather than replaced, so the adapter built in
        // setListViewAdapter keeps seeing the same list object.
        if (!mFileLists.isEmpty()) {
            mFileLists.clear();
        }


        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.RELATIVE_PATH
        };

        // Both filters use LIKE with wildcards: the relative path must contain the Pictures
        // directory name anywhere, so Pictures/PDF/ matches, and the display name must contain a
        // hyphen, so doc-1.jpg matches while doc1.jpg does not.
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " like '%" + Environment.DIRECTORY_PICTURES + "%'" + " AND " + MediaStore.Images.Media.DISPLAY_NAME + " like '%-%'";


        // Newest additions come first, so position 0 after each refresh is the most recently added
        // matching image.
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        // try-with-resources closes the cursor even if a column lookup throws; query can return
        // null, which is checked below.
        try (Cursor cursor = getApplicationContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                null,
                sortOrder
        )) {
            if (cursor != null) {
                // Cache column indices.
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                // getColumnIndexOrThrow throws IllegalArgumentException rather than returning -1
                // if a requested column is absent.
                int nameColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int sizeColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int pathColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);

                while (cursor.moveToNext()) {
                    // Get values of columns for a given image.
                    long id = cursor.getLong(idColumn);
                    String name = cursor.getString(nameColumn);
                    cursor.getString(pathColumn);
                    int size = cursor.getInt(sizeColumn);

                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    String uriString = contentUri.toString();
                    // Query rows are always images, so every item here takes the action-dialog
                    // branch of the click listener.
                    boolean isDirectory = false;
                    FileInfo fileItem = new FileInfo(uriString, name, isDirectory, size);
                    mFileLists.add(fileItem);
                }
            }
        }

        // On the first call from setListViewAdapter the adapter is still null, so only later
        // refreshes notify it.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        // Scrolls back to the top after each rebuild.
        lvOutputFiles.setSelection(0);
    }

    /**
     * Directory items reload the list from their path; any other item opens the action dialog, and
     * an exception while showing it is caught and ignored.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            FileChooserAdapter adapter = (FileChooserAdapter) parent.getAdapter();
            FileInfo fileInfo = adapter.getItem(position);

            if (fileInfo.isDirectory()) {

                updateFileItems(fileInfo.getFilePath());


            } else {

                try {

                    showImageActions(fileInfo.getFilePath());

                } catch (Exception e) {
                }

            }
        }
    };

    void openImage(final String fileName) {

        try {
            Uri myUri = Uri.parse(fileName);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The viewer is started in a new task rather than on top of this activity's task.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            viewIntent.setDataAndType(myUri, "image/*");
            startActivity(viewIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Sends the content URI as EXTRA_STREAM through a system chooser, so the user always picks the
     * target app; the read grant lets that app open the URI.
     */
    private void shareFile(final String fileName) {

        try {
            Uri myUri = Uri.parse(fileName);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Share");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Check the image file attached.");
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, myUri);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sharingIntent, "Sharing"));

        } catch (Exception e) {

        }
    }

    /**
     * Deletes only after the user confirms; Cancel just closes the dialog.
     */
    void deleteFile2(final String name) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.menu_delete_file);
        alertDialogBuilder.setMessage(R.string.message_are_you_sure_to_delete);
        alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Uri myUri = Uri.parse(name);

                    // Deleting through the ContentResolver removes the MediaStore entry for the
                    // URI, and the list is queried again so the entry disappears.
                    getApplicationContext().getContentResolver().delete(myUri, null, null);
                    updateFileItems(mSdcardRootPath);
                } catch (SecurityException securityException) {
                    // An image that this app does not own needs the user's consent; the delete is
                    // made again in onActivityResult once it is given.
                    if (securityException instanceof RecoverableSecurityException) {
                        try {
                            // Stored first because onActivityResult receives only the request code
                            // and result, not the URI to delete.
                            mPendingDeleteName = name;
                            // The consent screen is the exception's own user action; launching it
                            // with REQUEST_DELETE_CONSENT routes the user's answer to
                            // onActivityResult.
                            startIntentSenderForResult(((RecoverableSecurityException) securityException).getUserAction().getActionIntent().getIntentSender(), REQUEST_DELETE_CONSENT, null, 0, 0, 0);
                            // Returns so the failure toast is not shown while consent is still
                            // pending.
                            return;
                        } catch (IntentSender.SendIntentException e) {
                        }
                    }
                    // Reached when the SecurityException is not recoverable or the consent screen
                    // could not be launched.
                    Toast.makeText(OutputFileActivityAfterQ.this, R.string.message_failed_to_delete, Toast.LENGTH_LONG).show();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Works on a plain file path, not a content URI, and renames with File.renameTo inside the
     * same parent directory.
     */
    private void renameFile(final String name) {

        final EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_rename_file)
                .setView(editText);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry shows the blank-name toast; a name of spaces is not empty and
                // passes.
                if (editText.getText() != null && !editText.getText().toString().equals("")) {
                    File f = new File(name);
                    String newFileName = editText.getText().toString();
                    String modifiedName, parentPath = "";
                    String[] pathParts = name.split("/");
                    for(int i=0; i< pathParts.length-1; i++)
                        parentPath = parentPath + "/" + pathParts[i];


                    // Appends .jpg unless the name already contains one of seven image extensions,
                    // checked case-insensitively anywhere in the name: "report" becomes
                    // "report.jpg", while "Report.PNG" stays unchanged.
                    if(newFileName.toLowerCase().indexOf(".jpeg") == -1 && newFileName.toLowerCase().indexOf(".jpg") == -1
                            && newFileName.toLowerCase().indexOf(".png") == -1 && newFileName.toLowerCase().indexOf(".webp") == -1
                            && newFileName.toLowerCase().indexOf(".heic") == -1 && newFileName.toLowerCase().indexOf(".heif") == -1
                            && newFileName.toLowerCase().indexOf(".avif") == -1 )
                        modifiedName = newFileName + ".jpg";
                    else
                        modifiedName = newFileName;

                    // renameTo reports failure by returning false rather than throwing, so the
                    // list is refreshed only on success.
                    boolean success = f.renameTo(new File(parentPath + "/" + modifiedName));
                    if (!success) {
                        Toast.makeText(OutputFileActivityAfterQ.this, R.string.message_failed_to_rename, Toast.LENGTH_LONG).show();

                    } else {
                        //Update file items
                        updateFileItems(mSdcardRootPath);
                        Toast.makeText(OutputFileActivityAfterQ.this, R.string.message_file_is_renamed, Toast.LENGTH_LONG).show();

                    }
                }else{
                    Toast.makeText(OutputFileActivityAfterQ.this, R.string.message_filename_cannot_be_blank, Toast.LENGTH_LONG).show();
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted consent repeats the delete and refreshes; a refusal leaves the image and
        // the list unchanged.
        if (requestCode == REQUEST_DELETE_CONSENT && resultCode == RESULT_OK) {
            getApplicationContext().getContentResolver().delete(Uri.parse(mPendingDeleteName), null, null);
            updateFileItems(mSdcardRootPath);
        }
    }

    void showImageActions(final String chosenFileName) {

        // The array order fixes the index the click handler receives: 0 opens, 1 deletes, 2
        // shares, so reordering items means changing the branches below too.
        String[] items = {getString(R.string.menu_open_file), getString(R.string.menu_delete_file), getString(R.string.menu_share_file)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu_action);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {

                    openImage(chosenFileName);

                } else if (which == 1) {
                    deleteFile2(chosenFileName);
                } else if (which == 2) {
                    // Share
                    shareFile(chosenFileName);
                }
            }
        });
        builder.show();

    }


}
