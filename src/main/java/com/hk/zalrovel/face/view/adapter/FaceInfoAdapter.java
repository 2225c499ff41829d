/*
 * Lists person records for face enrolment and picks, per row, between a letter-avatar layout and a
 * photo layout. getItemViewType decides from the "thumbAvatar" and "avatar" keys,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder by the
 * same test, so the three must stay in step. Both layouts show the name, an administrator badge
 * and whether a face image id is recorded. A tap passes the position and list to the
 * OnItemClickListener, and setFaceInfoAdapter replaces the list and rebinds all rows.
 */
package com.hk.zalrovel.face.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hk.zalrovel.face.R;
import com.pili.uiarch.widget.UIRadiusImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * 人脸信息
 */
public class FaceInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The two values only need to differ from each other; getItemViewType returns them and both
     * create and bind compare against them.
     */
    private static final int CUSTOMARY_AVATAR = 100;//默认头像
    private static final int HAVE_AVATAR = 200;//已有头像

    private Context context;
    private List<JSONObject> datas;
    private OnItemClickListener onItemClickListener;

    public FaceInfoAdapter(Context context, List<JSONObject> datas) {
        this.context = context;
        this.datas = datas;
    }

    public void setFaceInfoAdapter(List<JSONObject> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == CUSTOMARY_AVATAR) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_faceinfo, parent, false);
            return new ItemViewHolder(view);
        } else if (viewType == HAVE_AVATAR) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_faceinfo_have, parent, false);
            return new ItemHaveViewHolder(view);
        }
        // Reached only for a view type other than the two constants, and getItemViewType returns
        // no other.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == CUSTOMARY_AVATAR) {

            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            //取名字首个字头像
            if (!datas.get(position).optString("name").trim().equals("")) {
                itemHolder.avatar.setText(datas.get(position).optString("name").substring(0, 1));
            } else {
                itemHolder.avatar.setText("无");
            }
            itemHolder.name.setText(datas.get(position).optString("name"));

            // An "isAdministrator" of 1 shows the badge; any other value or a missing key hides
            // it, which also clears a badge left on a recycled row.
            if (datas.get(position).optInt("isAdministrator") == 1) {
                itemHolder.img_manager.setVisibility(View.VISIBLE);
            } else {
                itemHolder.img_manager.setVisibility(View.GONE);
            }

            // A non-empty "faceImgId" counts as enrolled and is shown in grey; an empty or missing
            // one is shown in red as not enrolled.
            if (datas.get(position).optString("faceImgId") != null && !datas.get(position).optString("faceImgId").equals("")) {
                itemHolder.status.setText("已录入");
                itemHolder.status.setTextColor(Color.parseColor("#888888"));
            } else {
                itemHolder.status.setText("未录入");
                itemHolder.status.setTextColor(Color.parseColor("#EC3636"));
            }

            // The listener reads the adapter's list at tap time, while position is fixed when the
            // row is bound.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItem(position, datas);
                    }
                }
            });

        } else if (getItemViewType(position) == HAVE_AVATAR) {

            // Binding prefers the thumbnail: with "thumbAvatar" "" and "avatar" "a.jpg" the large
            // image is loaded, and with both set only the thumbnail is loaded. Both empty never
            // reaches this branch, because getItemViewType sends that case to the letter layout.
            ItemHaveViewHolder itemHaveHolder = (ItemHaveViewHolder) holder;

            //默认图片为缩略图，未找到缩略图用大图替代
            if (datas.get(position).optString("thumbAvatar").equals("")) {
                // Full URLs load directly; relative paths are appended to the image-service
                // prefix.
                if (datas.get(position).optString("avatar").startsWith("http")) {
                    Glide.with(context).load(datas.get(position).optString("avatar")).into(itemHaveHolder.thumb_avatar);
                } else {
                    final String domainURL = "https://images.example/tencent/faceCheckin/img?imgUrl=http:";
                    Glide.with(context).load(domainURL + datas.get(position).optString("avatar")).into(itemHaveHolder.thumb_avatar);
                }
            } else {
                if (datas.get(position).optString("thumbAvatar").startsWith("http")) {
                    Glide.with(context).load(datas.get(position).optString("thumbAvatar")).into(itemHaveHolder.thumb_avatar);
                } else {
                    //相对地址拼接图片服务地址
                    final String domainURL = "https://images.example/tencent/faceCheckin/img?imgUrl=http:";
                    Glide.with(context).load(domainURL + datas.get(position).optString("thumbAvatar")).into(itemHaveHolder.thumb_avatar);
                }
            }

            itemHaveHolder.name.setText(datas.get(position).optString("name"));

            if (datas.get(position).optInt("isAdministrator") == 1) {
                itemHaveHolder.img_manager.setVisibility(View.VISIBLE);
            } else {
                itemHaveHolder.img_manager.setVisibility(View.GONE);
            }

            if (datas.get(position).optString("faceImgId") != null && !datas.get(position).optString("faceImgId").equals("")) {
                itemHaveHolder.status.setText("已录入");
                itemHaveHolder.status.setTextColor(Color.parseColor("#888888"));
            } else {
                itemHaveHolder.status.setText("未录入");
                itemHaveHolder.status.setTextColor(Color.parseColor("#EC3636"));
            }

            itemHaveHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItem(position, datas);
                    }
                }
            });
        }
    }

    /**
     * CUSTOMARY_AVATAR 为默认头像，HAVE_AVATAR 为已有的头像
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        // Returns CUSTOMARY_AVATAR only when both image keys are empty or missing; one non-empty
        // key is enough for HAVE_AVATAR.
        if (datas.get(position).optString("thumbAvatar").equals("") && datas.get(position).optString("avatar").equals("")) {
            return CUSTOMARY_AVATAR;
        } else {
            return HAVE_AVATAR;
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Holder for the letter-avatar layout, whose avatar is a text view.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView avatar, name, status;
        private ImageView img_manager;

        public ItemViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
            status = view.findViewById(R.id.status);
            img_manager = view.findViewById(R.id.img_manager);
        }

    }

    /**
     * Holder for the photo layout; Glide loads the image into thumb_avatar.
     */
    private static class ItemHaveViewHolder extends RecyclerView.ViewHolder {

        private UIRadiusImageView thumb_avatar;
        private TextView name, status;
        private ImageView img_manager;

        public ItemHaveViewHolder(View view) {
            super(view);
            thumb_avatar = view.findViewById(R.id.thumb_avatar);
            name = view.findViewById(R.id.name);
            status = view.findViewById(R.id.status);
            img_manager = view.findViewById(R.id.img_manager);
        }

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {

        /**
         * Receives the row's bind-time position and the adapter's current list.
         */
        void onItem(int position, List<JSONObject> datas);

    }
}
