/*
 * Binds each PDFFileInfo to an item_pdf row through BaseQuickAdapter: the name, the size as text
 * from Formatter.formatFileSize, and the check box state from the item's select flag.
 */
package com.brirofen.pdf2jpg.searcher;

import android.text.format.Formatter;
import android.widget.CheckBox;

import com.brirofen.pdf2jpg.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

/**
 * A row per PDF: its name, its size and whether it is marked.
 */
public class PDFAdapter extends BaseQuickAdapter<PDFFileInfo, BaseViewHolder> {

    public PDFAdapter(List<PDFFileInfo> data) {
        super(R.layout.item_pdf, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, PDFFileInfo item) {
        holder.setText(R.id.tv_name, item.getFileName());
        // formatFileSize picks the unit and the locale's format from the context; a 5-byte file
        // shows as "5 B", as the searcher test expects.
        holder.setText(R.id.tv_size, Formatter.formatFileSize(getContext(), item.getFileSize()));
        ((CheckBox) holder.getView(R.id.cb_select)).setChecked(item.isSelect());
    }
}
