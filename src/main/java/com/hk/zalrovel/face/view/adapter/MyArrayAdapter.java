/*
 * Keeps its own allItems and shownItems lists and overrides getCount, getItem and getView so that
 * only shownItems is displayed. ArrayAdapter's internal list from the constructor is not what the
 * rows show. The Filter snapshots allItems under the lock, filters the snapshot on the filter
 * thread, then publishResults replaces shownItems and records filterText. setMyArrayAdapter
 * reapplies that last filterText to new data, so the dropdown keeps showing matches for what is
 * already typed. getView hands filterText to ListItemText and adds a grey suffix to rows the
 * listener marks through selectedWx.
 */
package com.hk.zalrovel.face.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion adapter for an AutoCompleteTextView whose filtering, texts and clicks come from an
 * OnItemTextListener: filterItem decides which items match the typed text, ListItemText gives a
 * row's text, selectedItemText the text a completion puts into the field, selectedWx marks the
 * rows of companies bound to WeChat, and onItemClickListener receives a tapped row's item.
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {

    public interface OnItemTextListener<T> {
        void onItemClickListener(@Nullable T data);

        CharSequence selectedItemText(@Nullable T data);

        CharSequence ListItemText(@Nullable T data, String text);

        boolean filterItem(@NonNull T data, String text);

        boolean selectedWx(@NonNull T data);
    }

    private final LayoutInflater inflater;
    private final int resource;
    private final int textViewResourceId;
    private final Object lock = new Object();
    /** Every item; the filter reads a copy of it on its own thread. */
    private List<T> allItems;
    /** The items matching filterText, the ones shown. */
    private List<T> shownItems;
    /** The text of the last filtering. */
    private String filterText = "";
    private OnItemTextListener<T> onItemTextListener;
    private Filter filter;

    public MyArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        // The constructor copies objects into both lists, so later changes to the caller's list
        // are not seen until setMyArrayAdapter is called.
        super(context, resource, textViewResourceId, objects);
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.allItems = new ArrayList<>(objects);
        this.shownItems = new ArrayList<>(objects);
    }

    public void setOnItemTextListener(OnItemTextListener<T> onItemTextListener) {
        this.onItemTextListener = onItemTextListener;
    }

    /**
     * Replaces the items with a copy of list and shows the ones matching the last filter text.
     */
    public void setMyArrayAdapter(List<T> list) {
        // The lock only guards the swap of allItems against the snapshot taken in
        // performFiltering.
        synchronized (lock) {
            allItems = new ArrayList<>(list);
        }
        // Filters on the calling thread with the last text. For example, after typing "ab" the new
        // list shows only the items filterItem accepts for "ab".
        shownItems = filterList(allItems, filterText);
        notifyDataSetChanged();
    }

    private List<T> filterList(List<T> items, String text) {
        // Empty text, or no listener to judge matches, shows a copy of every item.
        if (text.length() == 0 || onItemTextListener == null) {
            return new ArrayList<>(items);
        }
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (onItemTextListener.filterItem(item, text)) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Nullable
    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        // A textViewResourceId of 0 means the inflated layout itself is the TextView.
        TextView textView = textViewResourceId == 0 ? (TextView) view : (TextView) view.findViewById(textViewResourceId);
        final T item = getItem(position);
        // Without a listener a row shows String.valueOf(item), and no click handler is set.
        if (onItemTextListener == null) {
            textView.setText(String.valueOf(item));
            return view;
        }
        // Passing filterText lets the listener mark the typed part in the row text.
        CharSequence text = onItemTextListener.ListItemText(item, filterText);
        if (onItemTextListener.selectedWx(item)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            // The span starts where the base text ends, so only the suffix turns grey. A
            // 4-character name spans 4 to 10, since the suffix is 6 characters.
            int start = builder.length();
            builder.append("（企业微信）");
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#888888")), start,
                    builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text = builder;
        }
        textView.setText(text);
        // Each bind sets a new click listener bound to this row's item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemTextListener != null) {
                    onItemTextListener.onItemClickListener(item);
                }
            }
        });
        return view;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // Created once and reused by every later filtering.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<T> items;
                    synchronized (lock) {
                        // Copying under the lock lets setMyArrayAdapter replace allItems while
                        // filtering runs on the filter thread.
                        items = new ArrayList<>(allItems);
                    }
                    List<T> result = filterList(items, constraint == null ? "" : constraint.toString());
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filterText = constraint == null ? "" : constraint.toString();
                    shownItems = (List<T>) results.values;
                    // An empty result is reported as invalidated rather than changed.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @SuppressWarnings("unchecked")
                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    if (onItemTextListener != null) {
                        // The listener decides what text a chosen suggestion puts into the field.
                        return onItemTextListener.selectedItemText((T) resultValue);
                    }
                    return super.convertResultToString(resultValue);
                }
            };
        }
        return filter;
    }
}
