/*
 * Keeps the chosen PDFs in mAppList and routes that list between screens. choosePdfs either starts
 * PDFSearcherActivity with the list (below API 29) or opens the system picker. arrangePdfs sends
 * the list to ItemDragActivity. onActivityResult either adds picked URIs or replaces the whole
 * list with the returned "mListView" extra, and every path that changes the list ends in
 * showCount, which refreshes tv_count from the list size. The result handler can assign a new list
 * object to mAppList, so a reference taken earlier may stop matching the field.
 */
package com.brirofen.pdf2jpg;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The launcher. It holds the chosen PDFs, hands them to the other screens under "mAppList" and
 * takes them back from "mListView". Entries are file paths below API 29 and content URIs from
 * the system document picker from API 29 on.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * These codes tell the results apart in onActivityResult, but only REQUEST_PICK gets its own
     * branch; the searcher and arrange results share the branch that replaces the list.
     */
    private static final int REQUEST_SEARCH = 1;
    private static final int REQUEST_ARRANGE = 2;
    private static final int REQUEST_PICK = 3;

    public ArrayList<String> mAppList = new ArrayList<>();
    private TextView tvCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvCount = findViewById(R.id.tv_count);
        showCount();

        // Permissions are only requested below API 29, where the searcher reads file paths
        // directly; the check on WRITE alone decides whether both READ and WRITE are asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    private void showCount() {
        tvCount.setText(getString(R.string.message_chosen_pdfs, mAppList.size()));
    }

    public void choosePdfs(View view) {
        // Below Q the app's own searcher gets the current list so it can tick the PDFs already
        // chosen; the system picker knows nothing of the list, so its duplicates are filtered in
        // addUri instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Intent intent = new Intent(this, PDFSearcherActivity.class);
            intent.putStringArrayListExtra("mAppList", mAppList);
            startActivityForResult(intent, REQUEST_SEARCH);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            // With multiple selection allowed, several picks come back as ClipData rather than in
            // getData.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, REQUEST_PICK);
        }
    }

    public void arrangePdfs(View view) {
        Intent intent = new Intent(this, ItemDragActivity.class);
        intent.putStringArrayListExtra("mAppList", mAppList);
        startActivityForResult(intent, REQUEST_ARRANGE);
    }

    public void showOutputImages(View view) {
        startActivity(new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? OutputFileActivityAfterQ.class : OutputFileActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent, as when the picker is dismissed, leaves the list and the count untouched.
        if (data == null)
            return;
        if (requestCode == REQUEST_PICK) {
            if (resultCode != RESULT_OK)
                return;
            ClipData clipData = data.getClipData();
            // Several picks arrive as ClipData items, while a single pick may only set getData, so
            // both places are checked.
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++)
                    addUri(clipData.getItemAt(i).getUri().toString());
            } else if (data.getData() != null) {
                addUri(data.getData().toString());
            }
        } else {
            // PDFSearcherActivity returns its list with RESULT_CANCELED too.
            ArrayList<String> list = data.getStringArrayListExtra("mListView");
            // A missing extra keeps the old list; otherwise the returned list replaces mAppList
            // outright, so removals and reordering done on the other screen take effect.
            if (list != null)
                mAppList = list;
        }
        showCount();
    }

    private void addUri(String uri) {
        // Duplicates are found by comparing URI strings, so picking the same document twice keeps
        // one entry, while the same file reached through two different URIs is kept twice.
        if (!mAppList.contains(uri))
            mAppList.add(uri);
    }
}
