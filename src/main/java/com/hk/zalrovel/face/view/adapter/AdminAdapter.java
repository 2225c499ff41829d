/*
 * Shows a list of JSON records as rows with a one-character text avatar and the full name, both
 * read from each record's "name" key. The list is given in the constructor and can be replaced by
 * setAdminAdapter, which rebinds every row. RecyclerView calls onCreateViewHolder for new rows and
 * onBindViewHolder to fill them.
 */
package com.hk.zalrovel.face.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hk.zalrovel.face.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 管理员
 */
public class AdminAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<JSONObject> datas;

    public AdminAdapter(Context context, List<JSONObject> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Stores the passed list reference rather than a copy, then redraws every row; later changes
     * to that list show only after another notify.
     */
    public void setAdminAdapter(List<JSONObject> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, because RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_admin, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder) holder;

        //取名字首个字头像
        if (!datas.get(position).optString("name").equals("")) {
            // The first character of the name is the text avatar. An empty name shows "无", so
            // substring(0, 1) never runs on an empty string.
            itemHolder.avatar.setText(datas.get(position).optString("name").substring(0, 1));
        } else {
            itemHolder.avatar.setText("无");
        }

        // For a name "Chen", the avatar shows "C" and this line shows "Chen".
        itemHolder.name.setText(datas.get(position).optString("name"));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView avatar, name;

        public ItemViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
        }

    }
}
