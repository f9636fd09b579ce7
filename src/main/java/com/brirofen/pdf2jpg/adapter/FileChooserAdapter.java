/*
 * Adapts a list of FileInfo rows to a ListView, showing only each entry's fileName in an item_file
 * row. The adapter keeps the caller's list object itself, so rows change only after the caller
 * refills that list and calls notifyDataSetChanged.
 */
package com.brirofen.pdf2jpg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirofen.pdf2jpg.R;

import java.util.ArrayList;

/**
 * Shows the file names of the list it is given; the caller refills that list and notifies.
 */
public class FileChooserAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<FileInfo> mFileLists;

    public FileChooserAdapter(Context context, ArrayList<FileInfo> fileLists) {
        mContext = context;
        mFileLists = fileLists;
    }

    @Override
    public int getCount() {
        return mFileLists.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return mFileLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not follow its file when the list is refilled or
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; the cast below requires item_file's root view to
        // be a TextView.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_file, parent, false);
        ((TextView) convertView).setText(getItem(position).fileName);
        return convertView;
    }
}
