/*
 * Shows a list of PDF entries passed in by the launching intent and lets the user reorder, sort,
 * delete and open them, then hands the final order back to the caller. The list mAppList is the
 * one shared state: the adapter reads it on every call, while the sort menu, drag callbacks and
 * slide-delete callback all change it in place. A tap opens an entry in an external PDF viewer.
 * Pressing back or the action-bar home button returns mAppList under the extra "mListView" with
 * RESULT_OK. Entries are content URI strings from API 29 on and file paths before, so naming and
 * opening branch on the API level.
 */
package com.brirofen.pdf2jpg;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ItemDragActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener,
        SlideAndDragListView.OnDragDropListener,
        SlideAndDragListView.OnSlideListener,
        SlideAndDragListView.OnMenuItemClickListener,
        SlideAndDragListView.OnItemDeleteListener {
    private static final String TAG = "ItemDragActivity";
    /**
     * Entry captured when a drag starts and written back into the drop slot by onDragViewDown; it
     * is empty until the first drag.
     */
    private String mDraggedEntity = "";
    private SlideAndDragListView mListView;
    /**
     * Ordered entries shown by the adapter and returned to the caller; sorting, dragging and
     * deleting all change this one list in place.
     */
    public ArrayList<String> mAppList;
    public ArrayList<String> mAppArrayList;
    private Menu mMenu;
    private Toast mToast;

    /**
     * Queries the content resolver for the URI's DISPLAY_NAME column and returns the first row's
     * value. Any Throwable from parsing, querying or reading is swallowed, and the default name is
     * returned.
     */
    public String getFileNameFromUri(String uriString) {
        String fileName = "unknown_file_name.pdf";
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse(uriString);
            cursor = getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            cursor.close();
        } catch (Throwable tr) {
        }
        return fileName;
    }

    /**
     * Returns the text after the last '/', e.g. "/sdcard/Docs/a.pdf" gives "a.pdf" and "/x/" gives
     * "". A null or empty string, or one with no slash, gives "unknown_file_name.pdf".
     */
    public String getFileName(String urlString) {
        try {
            if (urlString != null && !urlString.equals("")) {
                int slashIndex = urlString.lastIndexOf("/");
                int endIndex = urlString.length();
                if (slashIndex != -1 && endIndex != -1) {
                    return urlString.substring(slashIndex + 1, endIndex);
                }
            }
        } catch (Exception e) {
        }
        return "unknown_file_name.pdf";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Below API 31 the saved language is applied before super.onCreate; from API 31 the same
        // block runs after it, before setContentView. Keep the two blocks' conditions in step. The
        // language is applied only when languageChangedPre is "1". Then "0" means the device default,
        // "zh-rCN" means zh_CN, and any other value is used as a language code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String str_language_pref = prefs.getString("languagePref", "0");
            String str_languageChanged_pref = prefs.getString("languageChangedPre", "0");
            if (str_language_pref != null && !str_language_pref.equals("") && str_languageChanged_pref!= null && str_languageChanged_pref.equals("1")) {
                Locale myLocale;
                if (str_language_pref.equals("zh-rCN")) {
                    myLocale = new Locale("zh", "CN");
                } else if (str_language_pref.equals("0")) {
                    myLocale = Locale.getDefault();
                }  else {
                    myLocale = new Locale(str_language_pref);
                }
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);
            }
        }
        super.onCreate(savedInstanceState);

        // The home button is handled as android.R.id.home in onOptionsItemSelected, which returns
        // the list to the caller.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Same language rule as the pre-API-31 block above, applied here before the title and
        // layout are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String str_language_pref = prefs.getString("languagePref", "0");
            String str_languageChanged_pref = prefs.getString("languageChangedPre", "0");
            if (str_language_pref != null && !str_language_pref.equals("") && str_languageChanged_pref!= null && str_languageChanged_pref.equals("1")) {
                Locale myLocale;
                if (str_language_pref.equals("zh-rCN")) {
                    myLocale = new Locale("zh", "CN");
                } else if (str_language_pref.equals("0")) {
                    myLocale = Locale.getDefault();
                }  else {
                    myLocale = new Locale(str_language_pref);
                }
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = myLocale;
                res.updateConfiguration(conf, dm);
            }
        }
        setTitle(R.string.activity_sort_title);
        setContentView(R.layout.activity_sdlv);
        // The list must be loaded before initUiAndListener attaches the adapter, since getCount
        // reads mAppList; initMenu must also run first, because setMenu uses mMenu.
        initData();
        initMenu();
        initUiAndListener();
    }

    /**
     * Codes accepted by performSortOperation; any other value leaves the list unchanged.
     */
    private static final int NAME_ASC = 0;
    private static final int NAME_DESC = 1;
    private static final int DATE_ASC = 2;
    private static final int DATE_DESC = 3;
    private static final int SIZE_ASC = 4;
    private static final int SIZE_DESC = 5;

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The sort menu is shown only below API 29, where entries are file paths; the date and
        // size sorts read entries through java.io.File. The home button still works on newer
        // versions because it does not come from this menu.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_sort, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Once the activity is finishing, every item falls through to the superclass.
        if (!isFinishing()) {
            if (itemId == R.id.menu_sortByNameASC) {
                performSortOperation(NAME_ASC, mAppList);
                // Each sort reorders mAppList in place, so the adapter only needs notifying to
                // redraw names and row numbers in the new order.
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (itemId == R.id.menu_sortByNameDESC) {
                performSortOperation(NAME_DESC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (itemId == R.id.menu_sortByDateASC) {
                performSortOperation(DATE_ASC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (itemId == R.id.menu_sortByDateDESC) {
                performSortOperation(DATE_DESC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (itemId == R.id.menu_sortBySizeASC) {
                performSortOperation(SIZE_ASC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (itemId == R.id.menu_sortBySizeDESC) {
                performSortOperation(SIZE_DESC, mAppList);
                mAdapter.notifyDataSetChanged();
                return true;
            } else if (itemId == android.R.id.home) {
                // Returns the current order to the caller, the same way onBackPressed does.
                Intent resultIntent = new Intent();
                resultIntent.putStringArrayListExtra("mListView", mAppList);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void initData() {
        mAppList = new ArrayList<String>();
        // Replaces the empty list with the caller's "mAppList" extra; this list object is what is
        // edited and later returned.
        mAppList = getIntent().getStringArrayListExtra("mAppList");
    }

    /**
     * Builds a single slide button. Its width is the dimension in pixels, cast to int, plus 30.
     * Direction -1 and its button index 0 match the check in onMenuItemClick.
     */
    public void initMenu() {
        mMenu = new Menu(true);
        // Delete button revealed by sliding (direction -1)
        mMenu.addItem(new com.yydcdut.sdlv.MenuItem.Builder().setWidth(
                ((int) getResources().getDimension(
                        R.dimen.slv_item_bg_btn_width) + 30)).setBackground(
                        Utils.getDrawable(this, R.drawable.btn_left0)).setDirection(
                        -1).setIcon(
                        getResources().getDrawable(R.drawable.ic_delete_forever_white_24dp)).build());
    }

    /**
     * Routes clicks, drags, slides, menu clicks and delete-animation ends on the list view to this
     * activity; mMenu and mAdapter must already exist.
     */
    public void initUiAndListener() {
        mListView = findViewById(R.id.lv_edit);
        mListView.setMenu(mMenu);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnDragDropListener(this);
        mListView.setOnSlideListener(this);
        mListView.setOnMenuItemClickListener(this);
        mListView.setOnItemDeleteListener(this);
        mListView.setOnScrollListener(this);
    }

    /**
     * Static dispatcher that sorts the given list in place with the comparator that matches the
     * code; it works on any list and does not touch the adapter.
     */
    public static void performSortOperation(int sortOperation,
                                            ArrayList<String> fileList){
        switch (sortOperation){
            case NAME_ASC:  sortByNameAsc(fileList);
                break;
            case NAME_DESC:  sortByNameDesc(fileList);
                break;
            case DATE_ASC:  sortByDateAsc(fileList);
                break;
            case DATE_DESC:  sortByDateDesc(fileList);
                break;
            case SIZE_ASC:  sortBySizeAsc(fileList);
                break;
            case SIZE_DESC:  sortBySizeDesc(fileList);
                break;
            default:break;
        }
    }

    /**
     * Compares the part from the last '/' onward, slash included, so folders are ignored. For
     * example "/b/zeta.pdf" and "/a/alpha.pdf" compare "/zeta.pdf" with "/alpha.pdf", and alpha
     * comes first. String.compareTo is case-sensitive, so uppercase names sort before lowercase
     * ones.
     */
    private static void sortByNameAsc(ArrayList<String> fileList) {
        Collections.sort(fileList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String Name1 = o1.substring(o1.lastIndexOf('/'));
                String Name2 = o2.substring(o2.lastIndexOf('/'));
                return Name1.compareTo(Name2);
            }
        });
    }

    /**
     * Same key as the ascending name sort, reversed by swapping the operands.
     */
    private static void sortByNameDesc(ArrayList<String> fileList) {
        Collections.sort(fileList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String Name1 = o1.substring(o1.lastIndexOf('/'));
                String Name2 = o2.substring(o2.lastIndexOf('/'));
                return Name2.compareTo(Name1);
            }
        });
    }

    /**
     * Orders by File.lastModified, which is 0 for a missing or unreadable file, so such entries
     * come first.
     */
    private static void sortByDateAsc(ArrayList<String> fileList) {
        Collections.sort(fileList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Long Date1 = new File(o1).lastModified();
                Long Date2 = new File(o2).lastModified();
                return Date1.compareTo(Date2);
            }
        });
    }

    /**
     * Same key as the ascending date sort, reversed by swapping the operands.
     */
    private static void sortByDateDesc(ArrayList<String> fileList) {
        Collections.sort(fileList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Long Date1 = new File(o1).lastModified();
                Long Date2 = new File(o2).lastModified();
                return Date2.compareTo(Date1);
            }
        });
    }

    /**
     * Orders by File.length, which is 0 for a missing file. For example, sizes 300 and 20 end up
     * as [20, 300].
     */
    private static void sortBySizeAsc(ArrayList<String> fileList) {
        Collections.sort(fileList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Long Size1 = new File(o1).length();
                Long Size2 = new File(o2).length();
                return Size1.compareTo(Size2);
            }
        });
    }

    /**
     * Same key as the ascending size sort, reversed by swapping the operands.
     */
    private static void sortBySizeDesc(ArrayList<String> fileList) {
        Collections.sort(fileList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Long Size1 = new File(o1).length();
                Long Size2 = new File(o2).length();
                return Size2.compareTo(Size1);
            }
        });
    }

    /**
     * Reads mAppList directly on every call, so in-place changes show once notifyDataSetChanged is
     * called.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mAppList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The ID is the entry's hashCode, so two identical entries share an ID.
            return mAppList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            CustomViewHolder holder;

            // Rows are recycled: the holder is created only when a row is inflated, then kept in
            // the view's tag for later binds.
            if (convertView == null) {
                holder = new CustomViewHolder();
                convertView = LayoutInflater.from(ItemDragActivity.this).inflate(R.layout.item_custom, null);
                holder.txtName = convertView.findViewById(R.id.txt_item_edit);
                holder.txtNum = convertView.findViewById(R.id.txt_item_num);
                holder.imgDragHandle = convertView.findViewById(R.id.img_item_edit2);
                holder.imgDragHandle.setOnTouchListener(mOnTouchListener);

                convertView.setTag(holder);
            } else {
                holder = (CustomViewHolder) convertView.getTag();
            }
            String entry = (String) getItem(position);
            // Entries are content URIs from API 29 on, file paths before
            String fileName = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                fileName = getFileNameFromUri(entry);
            } else {
                fileName = getFileName(entry);
            }
            holder.txtName.setText(fileName);

            holder.imgDragHandle.setImageDrawable(Utils.getDrawable(ItemDragActivity.this, R.drawable.ic_unfold_more_black_24dp));
            // The position tags are rewritten on every bind, so a recycled handle starts a drag
            // for the row it now shows.
            holder.imgDragHandle.setTag(position);
            // Row numbers are 1-based: position 0 shows "1:".
            holder.txtNum.setText((position + 1) + ":");
            holder.txtNum.setTag(position);
            return convertView;
        }

        // Starts a drag for the position stored in the handle's tag. It returns false, so the
        // touch is not consumed and the handle still gets it.
        private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Object obj = v.getTag();
                if (obj != null && obj instanceof Integer) {
                    mListView.startDrag((Integer) obj);
                }
                return false;
            }
        };

        /**
         * View holder for the views we need access to
         */
        class CustomViewHolder {
            public ImageView imgDragHandle;
            public TextView txtName;
            public TextView txtNum;
        }
    };

    /**
     * Builds the URI by API level. From 29 the entry is already a URI string. From 24 to 28 the
     * path is wrapped through the FileProvider authority APPLICATION_ID + ".fileprovider". Below
     * 24 a plain file URI is used. Any exception, including having no app for ACTION_VIEW, shows a
     * long toast instead.
     */
    private void openPdf(String path) {
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = Uri.parse(path);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(
                        ItemDragActivity.this,
                        BuildConfig.APPLICATION_ID + ".fileprovider",
                        new File(path));
            } else {
                uri = Uri.fromFile(new File(path));
            }

            Intent target = new Intent(Intent.ACTION_VIEW);
            target.addCategory(Intent.CATEGORY_DEFAULT);
            // Lets the receiving viewer read the content URI it is given.
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            target.setDataAndType(uri, "application/pdf");
            startActivity(target);
        } catch (Exception e) {
            Toast.makeText(ItemDragActivity.this, R.string.message_no_app_to_read, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends mAppList back under "mListView" so the caller receives the edited order.
        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra("mListView", mAppList);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The position indexes mAppList directly.
        openPdf(mAppList.get(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void onDragViewStart(int position) {
        // Remembers the dragged entry so onDragViewDown can place it at the drop slot.
        mDraggedEntity = mAppList.get(position);
    }

    @Override
    public void onDragDropViewMoved(int fromPosition, int toPosition) {
        // Moves one entry per step. For example, [A,B,C] from 0 to 2: remove gives [B,C], then add
        // at 2 gives [B,C,A].
        String entry = mAppList.remove(fromPosition);
        mAppList.add(toPosition, entry);
    }

    @Override
    public void onDragViewDown(int position) {
        // On drop, the entry remembered at drag start is written into the drop position, replacing
        // what is there.
        mAppList.set(position, mDraggedEntity);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onItemDeleteAnimationFinished(View view, int position) {
        // The position counts header views, but mAppList holds only entries, so the header count
        // is subtracted first.
        mAppList.remove(position - mListView.getHeaderViewsCount());
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSlideOpen(View view, View parentView, int position, int direction) {

    }

    @Override
    public void onSlideClose(View view, View parentView, int position, int direction) {

    }

    @Override
    public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
        // Only button 0 on the direction -1 side exists; returning 2 for it sets off the delete
        // animation, after which onItemDeleteAnimationFinished removes the entry.
        if (direction == -1) {
            switch (buttonPosition) {
                case 0:
                    // delete the item, animating from bottom to top
                    return 2;
            }
        }
        // do nothing
        return 0;
    }
}
