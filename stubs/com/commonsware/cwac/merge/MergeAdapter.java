/*
 * Stand-in for CommonsWare's cwac-merge library, written from the app's calls: a BaseAdapter that
 * shows the items of its child adapters one after another, keeps their view types apart, and passes
 * their data set changes on to its own observers.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    private final List<ListAdapter> mAdapters = new ArrayList<ListAdapter>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mAdapters.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : mAdapters) {
            count += adapter.getCount();
        }
        return count;
    }

    /** The child adapter holding a position; the position is made relative to it in pos[0]. */
    private ListAdapter find(int[] pos) {
        for (ListAdapter adapter : mAdapters) {
            if (pos[0] < adapter.getCount()) {
                return adapter;
            }
            pos[0] -= adapter.getCount();
        }
        // A position past the end throws here, whereas the library's MergeAdapter returns null
        // from getItem, -1 from getItemId and null from getView for such a position.
        throw new IndexOutOfBoundsException("position past the end");
    }

    @Override
    public Object getItem(int position) {
        int[] pos = {position};
        return find(pos).getItem(pos[0]);
    }

    @Override
    public long getItemId(int position) {
        int[] pos = {position};
        return find(pos).getItemId(pos[0]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] pos = {position};
        return find(pos).getView(pos[0], convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter adapter : mAdapters) {
            count += adapter.getViewTypeCount();
        }
        return Math.max(1, count);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter adapter : mAdapters) {
            if (position < adapter.getCount()) {
                int type = adapter.getItemViewType(position);
                return type < 0 ? type : offset + type;
            }
            position -= adapter.getCount();
            offset += adapter.getViewTypeCount();
        }
        throw new IndexOutOfBoundsException("position past the end");
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] pos = {position};
        return find(pos).isEnabled(pos[0]);
    }
}
