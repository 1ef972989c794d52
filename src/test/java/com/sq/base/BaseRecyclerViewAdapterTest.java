/*
 * Checks how BaseRecyclerViewAdapter notifies its observers: a batch added to an empty list causes
 * one full onChanged, and a later append to a non-empty list causes none.
 */
package com.sq.base;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseRecyclerViewAdapterTest {

    @Test
    public void addingSeveralItemsToAnEmptyListRefreshesEverything() {
        BaseRecyclerViewAdapter<String> adapter = new BaseRecyclerViewAdapter<String>(RuntimeEnvironment.getApplication()) {
            public int getItemType(int position) { return android.R.layout.simple_list_item_1; }
            public void onBindData(BaseViewHolder holder, String s, int position, int itemType) { }
            // mDatas is the adapter's own list, which addDatasToEnd appends to.
            public int getItemCount() { return mDatas.size(); }
        };
        int[] refreshes = new int[1];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        adapter.addDatasToEnd(List.of("a", "b", "c"));
        assertEquals(1, refreshes[0]);
        // The list already holds three items, so the count stays at 1.
        adapter.addDatasToEnd(List.of("d"));
        assertEquals(1, refreshes[0]);
    }
}
