/*
 * Lists the image files in the app's output folder, newest first, and offers open, delete, rename
 * and share actions on each one. onCreate applies a saved language choice and reads the output
 * folder from shared preferences, falling back to PDF2JPG on external storage. It then fills a
 * ListView through updateFileItems, which filters, sorts and refreshes the shared mFileLists that
 * backs the adapter. Tapping a file opens a dialog whose choice goes to openAllImages,
 * deleteFile2, renameFile or shareFile. Opening runs the file through a media scan and views the
 * resulting Uri, with openImage as the fallback.
 */
package com.brirofen.pdf2jpg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.brirofen.pdf2jpg.adapter.FileChooserAdapter;
import com.brirofen.pdf2jpg.adapter.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class OutputFileActivity extends AppCompatActivity {
    /**
     * Folder most recently passed to updateFileItems; openAllImages lists this folder again to
     * find the tapped file.
     */
    private String mLastFilePath;
    /**
     * Output folder fixed in onCreate; delete and rename reload this folder, not mLastFilePath.
     */
    private String mSdcardRootPath;
    private FileChooserAdapter mAdapter;
    /**
     * One list instance shared with the adapter: updateFileItems clears and refills it in place,
     * so notifyDataSetChanged is enough to show new contents.
     */
    private ArrayList<FileInfo> mFileLists;

    private ListView lvOutputFiles;

    /**
     * Output folder path from the "settings_text" preference, trimmed; getPreference replaces it
     * with the default when blank.
     */
    public String settingText = "";
    /**
     * Filled by openAllImages with the unfiltered listing of mLastFilePath; filePosition is the
     * tapped file's index in it, or 0 when not found.
     */
    private File[] allFiles;
    private int filePosition = 0;

    //check if a folder exists, creating it if it is missing
    boolean isFolderExists(String strFolder) {
        File file = new File(strFolder);

        // mkdir creates only the last path segment, so a missing parent makes this return false;
        // an existing path returns true even if it is a plain file.
        if (!file.exists()) {
            if (file.mkdir()) {
                return true;
            } else
                return false;
        }

        return true;
    }

    //set the default system folder to PDF2JPG
    public void setDefaultFolder() {
        File sdcard = Environment.getExternalStorageDirectory();
        // The trailing slash stays in the stored value; java.io.File drops it when the path is
        // later listed.
        settingText = sdcard.toString() + "/PDF2JPG/";

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor prefEdit = pref.edit();

        prefEdit.putString("settings_text", settingText);

        // commit writes synchronously, so the preference is stored before this method returns.
        prefEdit.commit();

        return;
    }

    //get preferences
    public void getPreference() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        settingText = pref.getString("settings_text", "");
        // Trimming makes a value of only spaces count as blank, which resets it to the default
        // folder.
        settingText = settingText.trim();

        if (settingText == null || "".equals(settingText)) {
            setDefaultFolder();
        }
    }

    // Called when the activity is first created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String languagePref = pref.getString("languagePref", "0");
        String languageChangedPre = pref.getString("languageChangedPre", "0");

        // The locale is applied before super.onCreate so views inflated afterwards use it, and
        // only when languageChangedPre is "1". "0" means the device default, "zh-rCN" maps to
        // Chinese/China, and any other value is taken as a language code, e.g. "de" gives new
        // Locale("de").
        if (languagePref != null && !"".equals(languagePref)) {
            if (languageChangedPre != null && languageChangedPre.equals("1")) {
                Locale myLocale = null;
                if (languagePref.equals("zh-rCN")) {
                    myLocale = new Locale("zh", "CN");
                } else if (languagePref.equals("0")) {
                    myLocale = Locale.getDefault();
                } else {
                    myLocale = new Locale(languagePref);
                }

                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);
            }
        }

        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.activity_output_title);
        setContentView(R.layout.activity_output_list);

        // getPreference must run first so the folder created and listed is the resolved one; a
        // folder that still cannot be made lists as null and leaves the list empty.
        getPreference();
        isFolderExists(settingText);
        this.mSdcardRootPath = settingText;

        lvOutputFiles = findViewById(R.id.lvOutputFiles);
        // The listener field is initialised at declaration, so it is already set when onCreate
        // runs.
        lvOutputFiles.setOnItemClickListener(mItemClickListener);

        setListViewAdapter(mSdcardRootPath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setListViewAdapter(String filePath) {
        // The list is filled before the adapter is built, so the adapter starts with the current
        // contents.
        updateFileItems(filePath);

        mAdapter = new FileChooserAdapter(OutputFileActivity.this, mFileLists);
        lvOutputFiles.setAdapter(mAdapter);
    }

    private void updateFileItems(String filePath) {
        mLastFilePath = filePath;
        if (mFileLists == null)
            mFileLists = new ArrayList<FileInfo>();

        if (!mFileLists.isEmpty())
            mFileLists.clear();

        // listFiles returns null for a missing path or a non-directory; the method then returns
        // with the list already cleared.
        File[] files = folderScan(filePath);

        if (files == null)
            return;

        for (int i = 0; i < files.length; i++) {
            // Hidden entries and zero-length entries are dropped before the name test.
            if (files[i].isHidden())
                continue;
            if (files[i].length() == 0)
                continue;
            // Extensions are matched as substrings anywhere in the lowercased name, so "page1.png"
            // passes and so does "page1.jpg.tmp"; ".jpeg" is not in this set.
            if ((files[i].getName().toLowerCase().indexOf(".jpg") != -1) || (files[i].getName().toLowerCase().indexOf(".png") != -1) || (files[i].getName().toLowerCase().indexOf(".webp") != -1) || (files[i].getName().toLowerCase().indexOf(".heic") != -1) || (files[i].getName().toLowerCase().indexOf(".heif") != -1) || (files[i].getName().toLowerCase().indexOf(".avif") != -1)) {
                String fileAbsolutePath = files[i].getAbsolutePath();
                String fileName = files[i].getName();
                // A directory whose name matches is listed too, and onItemClick navigates into it.
                boolean isDirectory = files[i].isDirectory();
                long fileLastModified = files[i].lastModified();
                FileInfo fileInfo = new FileInfo(fileAbsolutePath, fileName, isDirectory, fileLastModified);

                mFileLists.add(fileInfo);
            }
        }

        Collections.sort(mFileLists, new ItemFileNameComparator());

        // On the first call from setListViewAdapter the adapter does not exist yet, so
        // notification is skipped and the adapter is built afterwards from the filled list.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        // Jumps to the top row, which after the sort is the newest entry.
        lvOutputFiles.setSelection(0);
    }

    private File[] folderScan(String path) {
        File dir = new File(path);
        return dir.listFiles();
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            FileChooserAdapter adapter = (FileChooserAdapter) parent.getAdapter();
            FileInfo fileInfo = adapter.getItem(position);

            // A directory is listed in place, which also updates mLastFilePath; a file gets the
            // action dialog, and any exception from it is swallowed.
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

    // newest first, by modification time then type and name
    private class ItemFileNameComparator implements Comparator<FileInfo> {
        /**
         * Each side becomes "time-flag-name", with flag 1 for a directory and 0 for a file. The
         * keys compare as text, so for equal-length millisecond times such as 1700000000500
         * against 1700000000100 the later time sorts first. At equal times a directory precedes a
         * file, and names fall back to reverse alphabetical order, so "b.jpg" comes before
         * "a.jpg".
         */
        public int compare(FileInfo lhs, FileInfo rhs) {
            String str1 = "";
            String str2 = "";
            if (lhs.fileType == FileInfo.FileType.DIRECTORY)
                str1 = String.valueOf(lhs.fileDatetime) + "-1-" + lhs.fileName.toLowerCase();
            else
                str1 = String.valueOf(lhs.fileDatetime) + "-0-" + lhs.fileName.toLowerCase();

            if (rhs.fileType == FileInfo.FileType.DIRECTORY)
                str2 = String.valueOf(rhs.fileDatetime) + "-1-" + rhs.fileName.toLowerCase();
            else
                str2 = String.valueOf(rhs.fileDatetime) + "-0-" + rhs.fileName.toLowerCase();

            // Arguments are swapped to give descending order.
            return str2.compareTo(str1);
        }
    }

    void openImage(String filePath) {
        try {
            // From Android N on, the file is shared as a FileProvider content Uri with a read
            // grant; getUriForFile throws if no provider with this authority covers the path, and
            // the catch below swallows that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri pictureUri = FileProvider.getUriForFile(
                        OutputFileActivity.this,
                        "com.brirofen.pdf2jpg.fileprovider", new File(filePath));

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(pictureUri, "image/*");
                startActivity(intent);
            } else {
                File imageFile = new File(filePath);
                // Before N, only an existing regular file is opened, through a plain file Uri.
                if (imageFile.isFile()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(imageFile);
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }

    // opens the file through the media scanner; falls back to a direct view on error
    void openAllImages(String filePath) {
        try {
            File targetDirectory = new File(mLastFilePath);

            // This checks or creates the configured output folder, not targetDirectory; if that
            // fails, nothing opens and no message is shown.
            boolean result = isFolderExists(settingText);
            if (!result) {
                return;
            }

            allFiles = targetDirectory.listFiles();

            if (allFiles == null) {
                return;
            }

            // Reset on every call, so a path missing from the listing scans the first entry
            // instead.
            filePosition = 0;

            for (int i = 0; i < allFiles.length; i++) {
                if (allFiles[i].getAbsolutePath().equals(filePath)) {
                    filePosition = i;
                    break;
                }
            }

            // An empty listing makes this index throw, which lands in the openImage fallback;
            // otherwise the scanner's callbacks finish the job asynchronously.
            new SingleMediaScanner(this, allFiles[filePosition]);
        } catch (Exception e) {
            openImage(filePath);
        }
    }

    public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        /**
         * Connection and file held between the asynchronous connect and its callbacks.
         */
        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            try {
                mFile = f;
                mMs = new MediaScannerConnection(context, this);
                // connect returns at once; onMediaScannerConnected is called once the service is
                // bound.
                mMs.connect();
            } catch (Exception e) {
            }
        }

        public void onMediaScannerConnected() {
            try {
                // A null MIME type lets the scanner infer the type from the file name.
                mMs.scanFile(mFile.getAbsolutePath(), null);
            } catch (Exception e) {
            }

        }


        public void onScanCompleted(String path, Uri uri) {
            try {
                // Disconnect runs first, so a failure to start the viewer leaves no connection bound.
                mMs.disconnect();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The Uri is the one the scan reported for the file, so the viewer receives a
                // media store entry rather than a file path.
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    private void shareFile(String filePath) {
        try {
            Uri pictureUri;
            // Uses the same Uri choice as openImage, so the receiving app can read the file on N
            // and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pictureUri = FileProvider.getUriForFile(
                        OutputFileActivity.this,
                        "com.brirofen.pdf2jpg.fileprovider", new File(filePath));
            } else {
                pictureUri = Uri.fromFile(new File(filePath));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check the image file attached.");
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, pictureUri);
            // The read grant is needed for the receiving app to open a content Uri.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "Sharing"));
        } catch (Exception e) {
        }
    }

    void deleteFile2(final String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.menu_delete_file);
        builder.setMessage(R.string.message_are_you_sure_to_delete);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                File f = new File(fileName);

                // If the file is already gone, the dialog simply closes with no message.
                if (f.exists()) {
                    if (f.delete()) {
                        // The root folder is relisted, then the removed path is passed to the
                        // media scanner so its stale entry can be dropped.
                        updateFileItems(mSdcardRootPath);
                        String[] paths = {fileName};
                        MediaScannerConnection.scanFile(OutputFileActivity.this,
                                paths, null, null);

                        Toast.makeText(OutputFileActivity.this, R.string.message_file_is_deleted, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(OutputFileActivity.this, R.string.message_failed_to_delete, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    private void renameFile(final String fileName) {
        final EditText input = new EditText(this);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        builder.setTitle(R.string.menu_rename_file).setView(input);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();

                        if (value == null || "".equals(value)) {
                            Toast.makeText(OutputFileActivity.this, R.string.message_filename_cannot_be_blank, Toast.LENGTH_LONG).show();
                            return;
                        }

                        File oldEntry = new File(fileName);
                        String parentPath = "";
                        // Rebuilds the parent path from the segments before the last one:
                        // "/storage/x/a.jpg" splits into "", "storage", "x" and "a.jpg", giving
                        // "//storage/x", and java.io.File collapses the doubled slash.
                        String[] oldEntryParts = fileName.split("/");
                        for (int n1 = 0; n1 < oldEntryParts.length - 1; n1++) {
                            parentPath += "/" + oldEntryParts[n1];
                        }

                        String newFilePath = parentPath;

                        // ".jpg" is appended only when no known extension appears anywhere in the
                        // input: "page1" becomes "page1.jpg", while "page1.png" is kept as typed.
                        if (value.toLowerCase().indexOf(".jpeg") == -1) {
                            if (value.toLowerCase().indexOf(".jpg") == -1) {
                                if (value.toLowerCase().indexOf(".png") == -1) {
                                    if (value.toLowerCase().indexOf(".webp") == -1) {
                                        if (value.toLowerCase().indexOf(".heic") == -1) {
                                            if (value.toLowerCase().indexOf(".heif") == -1) {
                                                if (value.toLowerCase().indexOf(".avif") == -1) {
                                                    value += ".jpg";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        newFilePath += "/" + value;
                        File newEntry = new File(newFilePath);

                        //do rename, refusing a name that another file already has
                        boolean renamed = !newEntry.exists() && oldEntry.renameTo(newEntry);

                        if (renamed) {
                            // On success the root folder is relisted, so a file renamed inside a
                            // subfolder is shown from the root view.
                            updateFileItems(mSdcardRootPath);
                            Toast.makeText(OutputFileActivity.this, R.string.message_file_is_renamed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(OutputFileActivity.this, R.string.message_failed_to_rename, Toast.LENGTH_LONG).show();
                        }
                    }
                }

        ).

                show();
    }

    void showImageActions(final String fileName) {
        // The array order fixes the item indices used in the click handler below: 0 open, 1
        // delete, 2 rename, 3 share.
        final CharSequence[] items = {getString(R.string.menu_open_file),
                getString(R.string.menu_delete_file),
                getString(R.string.menu_rename_file),
                getString(R.string.menu_share_file)};

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OutputFileActivity.this);

        builder.setTitle(R.string.menu_action);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    openAllImages(fileName);
                } else if (item == 1) {
                    deleteFile2(fileName);
                } else if (item == 2) {
                    renameFile(fileName);
                } else if (item == 3) {
                    shareFile(fileName);
                }

            }
        });

        androidx.appcompat.app.AlertDialog actions = builder.create();
        actions.show();
    }
}
