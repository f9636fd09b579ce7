/*
 * Lets the user pick PDF files found on the device and returns the picked paths to the activity
 * that started it. onCreate applies the saved language and reads earlier picks from the "mAppList"
 * extra, then initViews shows a progress dialog and starts a background thread that queries
 * MediaStore for paths ending in .pdf and fills pdfData. That thread posts message 1 to handler,
 * so initRecyclerView runs on the main thread, marks entries whose path is in mAppList as selected
 * and dismisses the dialog. Taps toggle selection; Done, the back arrow and system back rebuild
 * mAppList from the selections and return it under "mListView", with "isDoneButtonTapped" set to
 * "Yes" only for Done.
 */
package com.brirofen.pdf2jpg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirofen.pdf2jpg.searcher.PDFAdapter;
import com.brirofen.pdf2jpg.searcher.PDFFileInfo;
import com.brirofen.pdf2jpg.searcher.PDFUtil;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class PDFSearcherActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private Button btnDone;
    private ImageView imgBack;
    private TextView tvTitle;
    private TextView tvFinish;
    /**
     * Holds the caller's picked paths on entry and the current picks on exit.
     */
    public ArrayList<String> mAppList;
    /**
     * Filled by the background search thread and read on the main thread only after message 1
     * arrives.
     */
    private ArrayList<PDFFileInfo> pdfData = new ArrayList<>();
    private ProgressDialog progressDialog;
    private PDFAdapter pdfAdapter;


    /**
     * Created without a Looper during activity construction, so it is bound to the main thread and
     * initRecyclerView runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                initRecyclerView();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String currentLanguage = sharedPref.getString("languagePref", "0");
        String languageChangedPre = sharedPref.getString("languageChangedPre", "0");

        // Applied only when languageChangedPre is "1" and languagePref is non-empty, before
        // super.onCreate inflates anything.
        if (currentLanguage != null && !currentLanguage.equals("") && languageChangedPre != null && languageChangedPre.equals("1")) {

            Locale locale;

            if (currentLanguage.equals("zh-rCN"))
                locale = new Locale("zh", "CN");
            else if (currentLanguage.equals("0"))
                locale = Locale.getDefault();
            else
                locale = new Locale(currentLanguage);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
        }
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_pdf_searcher);
        // Must come before setContentView; the window title is hidden and the layout's own tvTitle
        // shows the heading instead.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pdf_select);

        mAppList = new ArrayList<>();
        Intent intent = getIntent();
        // Replaces the empty list with the caller's picks; initRecyclerView checks it for null
        // before matching against it.
        mAppList = intent.getStringArrayListExtra("mAppList");

        initViews();
        initListener();
    }

    /**
     * A plain thread keeps the MediaStore query and per-file reads off the main thread; results
     * reach the UI only through handler.
     */
    private void searchFile() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                getFolderData();
            }
        }.start();
    }

    private void initViews() {
        mRecyclerView = findViewById(R.id.rv_pdf);
        imgBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        tvFinish = findViewById(R.id.tv_right);
        tvTitle.setText(R.string.activity_pdf_searcher);
        btnDone = findViewById(R.id.commit);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds mAppList from the current toggles before it is put in the result.
                reCreateList();
                Intent intent = new Intent();
                intent.putStringArrayListExtra("mListView", mAppList);
                intent.putExtra("isDoneButtonTapped", "Yes");
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reCreateList();
                Intent intent = new Intent();
                intent.putStringArrayListExtra("mListView", mAppList);
                intent.putExtra("isDoneButtonTapped", "No");
                // The current selections are returned even when cancelled.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // The dialog is shown before the search starts and is dismissed at the end of
        // initRecyclerView.
        showDialog();
        searchFile();
    }

    private void showDialog() {
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(getString(R.string.message_searching_pdf_files));
        progressDialog.show();
    }


    private void initRecyclerView() {
        // Starts with no data; it later gets either pdfData or the empty view.
        pdfAdapter = new PDFAdapter(null);
        View emptyView = getLayoutInflater().inflate(R.layout.pdf_empty_view, (ViewGroup) mRecyclerView.getParent(), false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(pdfAdapter);

        pdfAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {


                // Flips only the tapped entry, e.g. tapping position 2 when it is selected
                // deselects it and leaves all others as they were.
                for (int i = 0; i < pdfData.size(); i++) {
                    if (i == position) {
                        if (pdfData.get(i).isSelect()) {
                            pdfData.get(i).setSelect(false);

                        } else {

                            pdfData.get(i).setSelect(true);

                        }

                    }
                }
                adapter.notifyDataSetChanged();

                btnDone.setText(getString(R.string.btn_done_with_number, getSelectNumber()));


            }
        });

        // Marks an entry selected exactly when its path equals one of the caller's paths, compared
        // as whole strings.
        if (pdfData != null && pdfData.size() > 0) {

            Boolean foundTrue = false;
            for (int i = 0; i < pdfData.size(); i++) {

                // Reset for each entry so a match on one file does not carry over to the next.
                foundTrue = false;

                if (mAppList != null && mAppList.size() > 0) {
                    for (int j = 0; j < mAppList.size(); j++) {
                        if (pdfData.get(i).getFilePath().equals(mAppList.get(j))) {
                            foundTrue = true;
                            break;
                        }
                    }
                }

                if (foundTrue) {
                    pdfData.get(i).setSelect(true);

                } else {
                    pdfData.get(i).setSelect(false);

                }
            }

            pdfAdapter.setNewData(pdfData);
            btnDone.setText(getString(R.string.btn_done_with_number, getSelectNumber()));

        } else {
            pdfAdapter.setEmptyView(emptyView);
        }

        // Any exception from dismiss is caught and ignored.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }

    private void initListener() {


    }

    /**
     * Rebuilds mAppList in pdfData order from selected entries, so a caller path that the search
     * did not find is not returned.
     */
    public void reCreateList() {

        mAppList.clear();

        for (int i = 0; i < pdfData.size(); i++) {
            if (pdfData.get(i).isSelect())
                mAppList.add(pdfData.get(i).getFilePath());
        }

    }

    /**
     * Runs on the background thread; the message is sent even if the query failed, so the dialog
     * is still dismissed and an empty list shows.
     */
    public void getFolderData() {
        getDocumentData();
        handler.sendEmptyMessage(1);
    }


    public void getDocumentData() {
        try {
            Cursor cursor;
            int column_index_data;
            String absolutePathOfFile = null;
            Uri uri;
            String sortOrder = null;
            uri = MediaStore.Files.getContentUri("external");

            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.DATA};

            sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
            // Selects rows whose DATA path ends in .pdf; SQLite LIKE ignores ASCII case, so .PDF
            // also matches. Newest modified files come first.
            cursor = getContentResolver().query(uri, projection, "(" + MediaStore.Files.FileColumns.DATA + " LIKE '%.pdf')", null, sortOrder);

            if (null != cursor) {
                column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            } else {
                column_index_data = 0;
            }

            while (cursor != null && cursor.moveToNext()) {
                absolutePathOfFile = cursor.getString(column_index_data);
                // Null paths are not handed to PDFUtil.
                PDFFileInfo pdfFileInfo = absolutePathOfFile == null ? null : PDFUtil.getFileInfoFromFile(new File(absolutePathOfFile));
                // Entries without a path, that could not be read, or that have zero size, are skipped.
                if (pdfFileInfo != null && pdfFileInfo.getFileSize() > 0)
                    pdfData.add(pdfFileInfo);
            }

            if (cursor != null)
                cursor.close();
        } catch (Exception e) {

        }

    }

    /**
     * Counts selected entries for the Done button label.
     */
    private int getSelectNumber() {
        int selectNumber = 0;
        for (int i = 0; i < pdfData.size(); i++) {
            if (pdfData.get(i).isSelect())
                selectNumber++;
        }
        return selectNumber;
    }

    /**
     * System back behaves like the back arrow: current picks are returned with RESULT_CANCELED and
     * "No".
     */
    @Override
    public void onBackPressed() {
        reCreateList();
        Intent intent = new Intent();
        intent.putStringArrayListExtra("mListView", mAppList);
        intent.putExtra("isDoneButtonTapped", "No");
        setResult(RESULT_CANCELED, intent);
        finish();
    }


}
