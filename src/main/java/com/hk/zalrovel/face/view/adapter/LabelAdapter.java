/*
 * Shows Label tags as text chips in a RecyclerView. A label of type 1 is drawn with the bg_btn
 * background and blue text, and every other type with bg_btn_nocheck and dark text. A tapped row
 * reports its position to an optional OnItemClickListener. setLabelAdapter swaps in a new list and
 * redraws every row.
 */
package com.hk.zalrovel.face.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.common.Label;

import java.util.List;

/**
 * 标签
 */
public class LabelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied. The list must be non-null, since getItemCount reads its size.
     */
    private List<Label> datas;
    private OnItemClickListener onItemClickListener;

    public LabelAdapter(Context context, List<Label> datas) {
        this.context = context;
        this.datas = datas;
    }

    public void setLabelAdapter(List<Label> datas) {
        this.datas = datas;
        // A full refresh, because the new list may differ in any row.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_label, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.tag_name.setText(datas.get(position).getTagName());
        // type 1 是选中的标签
        if (datas.get(position).getType() == 1) {
            itemHolder.tag_name.setBackgroundResource(R.drawable.bg_btn);
            itemHolder.tag_name.setTextColor(Color.parseColor("#409EFF"));
        } else {
            itemHolder.tag_name.setBackgroundResource(R.drawable.bg_btn_nocheck);
            itemHolder.tag_name.setTextColor(Color.parseColor("#202020"));
        }
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    // Reports the position captured when the row was bound. The listener looks the
                    // label up itself.
                    onItemClickListener.onItem(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView tag_name;

        public ItemViewHolder(View view) {
            super(view);
            tag_name = view.findViewById(R.id.tag_name);
        }

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {

        /**
         * Receives the adapter position of the tapped chip.
         */
        void onItem(int position);

    }
}
