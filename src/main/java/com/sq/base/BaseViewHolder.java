/*
 * Wraps an inflated item view and caches child views looked up by id.
 */
package com.sq.base;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public SparseArray<View> mViews;
    public View mItemView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        this.mItemView = itemView;
        mViews = new SparseArray();
    }

    /**
     * The first lookup for an id searches the item view and caches the result for later calls; a
     * wrong T fails with ClassCastException at the caller.
     */
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mItemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public View getItemView() {
        return mItemView;
    }
}
