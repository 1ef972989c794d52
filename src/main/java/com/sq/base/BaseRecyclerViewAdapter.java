/*
 * Base RecyclerView adapter that keeps its items in a list and leaves view types and binding to
 * subclasses. Each item type doubles as the layout resource inflated in onCreateViewHolder, and
 * binding hands the subclass the item, its position and that type. The add and remove methods
 * change the list first and then send matching change notifications.
 */
package com.sq.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public List<T> mDatas;

    public Context mContext;

    public OnItemClickListener mOnItemClickListener;

    public BaseRecyclerViewAdapter(Context context) {
        this.mContext = context;
        mDatas = new ArrayList<>();
    }

    public BaseRecyclerViewAdapter(Context context, List<T> datas) {
        this.mContext = context;
        // A given list is kept as is, not copied, so the add and remove methods below change the
        // caller's list too.
        mDatas = datas == null ? new ArrayList<>() : datas;
    }

    // Falls back to a full refresh when the list holds exactly the given number of items
    private void compatibilityDataSizeChanged(int size) {
        final int dataSize = mDatas == null ? 0 : mDatas.size();
        // Called after inserting size items, the sizes match only when the list was empty before,
        // as when one item is added to an empty list (size 1 equals 1).
        if (dataSize == size) {
            notifyDataSetChanged();
        }
    }


    @Override
    public int getItemViewType(int position) {
        return getItemType(position);
    }

    public abstract int getItemType(int position);

    public abstract void onBindData(BaseViewHolder holder, T t, int position, int itemType);

    public void addData(int index, T t) {
        mDatas.add(index, t);
        notifyItemInserted(index);
        compatibilityDataSizeChanged(1);
    }

    public void addData(T t) {
        mDatas.add(t);
        notifyItemInserted(mDatas.size() - 1);
    }

    public void addDataToEnd(T t) {
        int lastIndex = mDatas.size();
        mDatas.add(t);
        notifyItemInserted(lastIndex);
        compatibilityDataSizeChanged(1);
    }

    public void addDatasToEnd(List<T> list) {
        int lastIndex = mDatas.size();
        mDatas.addAll(list);
        notifyItemRangeInserted(lastIndex, list.size());
        // Appending an empty list to an empty adapter still matches 0 == 0 and triggers a full
        // refresh.
        compatibilityDataSizeChanged(list.size());
    }

    public void setData(List<T> list) {
        if (null != mDatas) {
            mDatas.clear();
            // list must be non-null, since addAll is called on it.
            mDatas.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void remove(int position) {
        mDatas.remove(position);
        notifyItemRemoved(position);
        // Rebinds every item after the removed one so each receives its new position; removing
        // index 2 from five items leaves four and refreshes positions 2 and 3.
        notifyItemRangeChanged(position, mDatas.size() - position);
    }

    public List<T> getListData() {
        return mDatas;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(mContext).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (position < mDatas.size()) {
            onBindData(holder, mDatas.get(position), position, getItemViewType(position));
        }

    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }



    public interface OnItemClickListener<T> {
        void onItemClick(T t, int position);

        void onCloudPhoneRecharge(String virusFlag, String accountMobile, String padCode);

        void onCloudReboot(String userId, String padCode);

        void onCloudScreenShot(String accountMobile, String padCode, int isLand);
    }

    public interface OnItemLongClickListener<T> {
        boolean onItemLongClick(final T t, final int position);
    }
}
