/*
 * Stand-in for the SlideAndDragListView library (com.yydcdut.sdlv), which no registry serves: only the
 * members that ItemDragActivity calls, written from that caller.
 */
package com.yydcdut.sdlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged to a new place after startDrag, and slid sideways to reveal the
 * buttons of its Menu. Each row wraps the adapter's view over the buttons of both sides.
 */
public class SlideAndDragListView extends ListView {
    /** What onMenuItemClick returns to have the row deleted. */
    private static final int DELETE = 2;

    public interface OnDragDropListener {
        void onDragViewStart(int beginPosition);

        /** Called for each one-row step of the dragged row. */
        void onDragDropViewMoved(int fromPosition, int toPosition);

        void onDragViewDown(int finalPosition);
    }

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    public interface OnMenuItemClickListener {
        /** Returns 2 to delete the row; the row's buttons close either way. */
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnItemDeleteListener {
        void onItemDeleteAnimationFinished(View view, int position);
    }

    private final int mTouchSlop;
    private Menu mMenu;
    private BaseAdapter mRows;
    private OnDragDropListener mOnDragDropListener;
    private OnSlideListener mOnSlideListener;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnItemDeleteListener mOnItemDeleteListener;

    private int mDragPosition = -1;
    private Row mSlidRow;
    private Row mOpenRow;
    private float mDownX, mDownY, mSlideStart;
    private boolean mTakenOver;

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(Menu menu) {
        mMenu = menu;
    }

    public void setOnDragDropListener(OnDragDropListener listener) {
        mOnDragDropListener = listener;
    }

    public void setOnSlideListener(OnSlideListener listener) {
        mOnSlideListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        mOnItemDeleteListener = listener;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        mRows = new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
                row.setContent(adapter.getView(position, row.content, row));
                if (row == mOpenRow)
                    mOpenRow = null;
                row.slideTo(0);
                return row;
            }
        };
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                mRows.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mRows.notifyDataSetInvalidated();
            }
        });
        super.setAdapter(mRows);
    }

    /**
     * Starts dragging the row at this adapter position; the finger then moves it until lifted.
     */
    public void startDrag(int position) {
        if (mDragPosition >= 0 || mSlidRow != null)
            return;
        mDragPosition = position;
        if (mOnDragDropListener != null)
            mOnDragDropListener.onDragViewStart(position);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mTakenOver = false;
            mDragPosition = -1;
            mSlidRow = null;
            if (mOpenRow != null && (mDownY < mOpenRow.getTop() || mDownY >= mOpenRow.getBottom()))
                closeOpenRow();
            return super.dispatchTouchEvent(ev);
        }
        if (mDragPosition < 0 && mSlidRow == null && action == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - mDownX;
            View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY) && child instanceof Row) {
                mSlidRow = (Row) child;
                mSlideStart = mSlidRow.content.getTranslationX();
            }
        }
        if (mDragPosition < 0 && mSlidRow == null)
            return super.dispatchTouchEvent(ev);

        if (!mTakenOver) {
            // The press no longer belongs to the list's click and scroll handling.
            mTakenOver = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (mDragPosition >= 0) {
            drag(ev, end);
        } else if (end) {
            settle(mSlidRow);
            mSlidRow = null;
        } else {
            mSlidRow.slideTo(mSlideStart + ev.getX() - mDownX);
        }
        return true;
    }

    private void drag(MotionEvent ev, boolean end) {
        if (end) {
            int finalPosition = mDragPosition;
            mDragPosition = -1;
            if (mOnDragDropListener != null)
                mOnDragDropListener.onDragViewDown(finalPosition);
            mRows.notifyDataSetChanged();
            return;
        }
        int target = pointToPosition((int) ev.getX(), (int) ev.getY()) - getHeaderViewsCount();
        if (target < 0 || target >= mRows.getCount() || target == mDragPosition)
            return;
        int step = target > mDragPosition ? 1 : -1;
        while (mDragPosition != target) {
            if (mOnDragDropListener != null)
                mOnDragDropListener.onDragDropViewMoved(mDragPosition, mDragPosition + step);
            mDragPosition += step;
        }
        mRows.notifyDataSetChanged();
    }

    /**
     * A row slid past half its buttons' width opens fully; any other closes.
     */
    private void settle(Row row) {
        float x = row.content.getTranslationX();
        int direction = x > 0 ? 1 : -1;
        View bar = row.bars[x > 0 ? 0 : 1];
        if (bar != null && Math.abs(x) > bar.getWidth() / 2f) {
            row.slideTo(direction * bar.getWidth());
            if (mOpenRow != row) {
                closeOpenRow();
                mOpenRow = row;
                if (mOnSlideListener != null)
                    mOnSlideListener.onSlideOpen(row, this, getPositionForView(row), direction);
            }
        } else if (row == mOpenRow) {
            closeOpenRow();
        } else {
            row.slideTo(0);
        }
    }

    private void closeOpenRow() {
        Row row = mOpenRow;
        if (row == null)
            return;
        mOpenRow = null;
        int direction = row.content.getTranslationX() > 0 ? 1 : -1;
        row.slideTo(0);
        if (mOnSlideListener != null)
            mOnSlideListener.onSlideClose(row, this, getPositionForView(row), direction);
    }

    private void onButtonClick(Row row, View button, int buttonPosition, int direction) {
        int position = getPositionForView(row);
        int result = mOnMenuItemClickListener == null ? 0
                : mOnMenuItemClickListener.onMenuItemClick(button, position - getHeaderViewsCount(), buttonPosition, direction);
        closeOpenRow();
        // Deletion is reported at once, with no animation run before
        // onItemDeleteAnimationFinished, whereas the library calls it when the row's delete
        // animation ends.
        if (result == DELETE && mOnItemDeleteListener != null)
            mOnItemDeleteListener.onItemDeleteAnimationFinished(row, position);
    }

    /**
     * A list row: the adapter's view on top of the left (direction 1) and right (direction -1) buttons.
     */
    private class Row extends FrameLayout {
        final LinearLayout[] bars = new LinearLayout[2];
        View content;

        Row(Context context) {
            super(context);
            if (mMenu == null)
                return;
            for (final MenuItem item : mMenu.items) {
                final int side = item.direction == 1 ? 0 : 1;
                if (bars[side] == null) {
                    bars[side] = new LinearLayout(context);
                    bars[side].setVisibility(INVISIBLE);
                    addView(bars[side], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                            side == 0 ? Gravity.LEFT : Gravity.RIGHT));
                }
                ImageView button = new ImageView(context);
                button.setBackground(item.background.getConstantState().newDrawable());
                button.setImageDrawable(item.icon.getConstantState().newDrawable());
                button.setScaleType(ImageView.ScaleType.CENTER);
                final int buttonPosition = bars[side].getChildCount();
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonClick(Row.this, v, buttonPosition, item.direction);
                    }
                });
                bars[side].addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            }
        }

        void setContent(View view) {
            if (view == content)
                return;
            if (content != null)
                removeView(content);
            content = view;
            addView(view);
        }

        /**
         * Moves the content sideways, no further than the buttons of that side (or the row with slideOver).
         */
        void slideTo(float x) {
            for (int side = 0; side < 2; side++) {
                int limit = bars[side] == null ? 0 : mMenu.slideOver ? getWidth() : bars[side].getWidth();
                x = side == 0 ? Math.min(x, limit) : Math.max(x, -limit);
            }
            content.setTranslationX(x);
            if (bars[0] != null)
                bars[0].setVisibility(x > 0 ? VISIBLE : INVISIBLE);
            if (bars[1] != null)
                bars[1].setVisibility(x < 0 ? VISIBLE : INVISIBLE);
        }
    }
}
