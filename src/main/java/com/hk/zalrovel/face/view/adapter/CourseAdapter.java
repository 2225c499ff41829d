/*
 * Lists course records as rows showing course name, teacher avatar, lecturer line, time range and
 * a check-in state. Rows whose "checkinStatus" is 0 can be ticked and unticked by tap, and each
 * change goes to the OnItemClickListener through onAdd or onDel with the list and position.
 * Statuses 1, 2 and 3 show a fixed label and take no taps. setCurrentSelect turns on a select-all
 * mode that ticks and reports status-0 rows as they are bound, so it must be set before the rows
 * are bound again, for example by setCourseAdapter.
 */
package com.hk.zalrovel.face.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hk.zalrovel.face.R;
import com.pili.uiarch.widget.UIRadiusImageView;

import java.util.List;

import org.json.JSONObject;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<JSONObject> datas;
    /**
     * Receives tick and untick events; it may stay null, and then taps only change the icon.
     */
    private OnItemClickListener onItemClickListener;
    /**
     * While true, every selectable row that gets bound is drawn ticked and reported through onAdd.
     */
    private boolean isSelect = false;//当前非选择状态


    public CourseAdapter(Context context, List<JSONObject> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Swaps in the new list and rebinds every row; with select mode on, this rebinding is what
     * reports each status-0 row through onAdd.
     */
    public void setCourseAdapter(List<JSONObject> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_course, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        itemViewHolder.course_name.setText(datas.get(position).optString("className"));

        // isNull is checked as well, so an explicit JSON null counts as no photo; the letter
        // avatar then replaces the image view.
        if (datas.get(position).isNull("teacherPhotoUrl") || datas.get(position).optString("teacherPhotoUrl").equals("")) {

            itemViewHolder.text_avatar.setVisibility(View.VISIBLE);
            itemViewHolder.avatar.setVisibility(View.GONE);

            // An empty teacher name shows "无"; otherwise the first character is shown, so "Chen"
            // gives "C".
            if (datas.get(position).optString("teacherName").length() == 0) {
                itemViewHolder.text_avatar.setText("无");
            } else {
                itemViewHolder.text_avatar.setText(datas.get(position).optString("teacherName").substring(0, 1));
            }

        } else {
            itemViewHolder.text_avatar.setVisibility(View.GONE);
            itemViewHolder.avatar.setVisibility(View.VISIBLE);

            // Full URLs go to Glide as they are; anything else is treated as a relative path and
            // appended to the image-service prefix.
            if (datas.get(position).optString("teacherPhotoUrl").startsWith("http")) {
                Glide.with(context).load(datas.get(position).optString("teacherPhotoUrl")).into(itemViewHolder.avatar);
            } else {
                //相对地址拼接图片服务地址
                final String domainURL = "https://images.example/tencent/faceCheckin/img?imgUrl=http:";
                Glide.with(context).load(domainURL + datas.get(position).optString("teacherPhotoUrl")).into(itemViewHolder.avatar);
            }

        }

        itemViewHolder.teacher_name.setText("主讲：" + datas.get(position).optString("teacherName"));
        // For startTime "08:00" and endTime "09:40" this shows "08:00-09:40"; missing keys leave
        // empty strings around the dash.
        itemViewHolder.time.setText(datas.get(position).optString("startTime") + "-" + datas.get(position).optString("endTime"));
        //选择状态下为打勾状态
        if (isSelect && datas.get(position).optInt("checkinStatus") == 0) {
            itemViewHolder.state.setBackgroundResource(R.mipmap.icon_choice);
            itemViewHolder.tag = 1;
            if (onItemClickListener != null) {
                onItemClickListener.onAdd(datas, position);
            }
        } else {
            itemViewHolder.state.setBackgroundResource(R.mipmap.icon_no_choice);
            itemViewHolder.tag = 0;
        }
        // Only selectable rows take taps; a recycled holder would keep its last row's listener.
        itemViewHolder.itemView.setOnClickListener(null);

        // Status 0 means not yet checked in: the state view shows only the tick icon and the row
        // becomes tappable.
        if (datas.get(position).optInt("checkinStatus") == 0) {
            itemViewHolder.item.setBackgroundResource(R.drawable.bg_course);
            itemViewHolder.state.setText("");
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle reads the holder's tag, not the record, so the choice lives only
                    // in the bound view; position is the one captured when the row was bound.
                    if (itemViewHolder.tag == 0) {
                        itemViewHolder.state.setBackgroundResource(R.mipmap.icon_choice);
                        itemViewHolder.tag = 1;
                        //选中逻辑
                        if (onItemClickListener != null) {
                            onItemClickListener.onAdd(datas, position);
                        }
                    } else {
                        itemViewHolder.state.setBackgroundResource(R.mipmap.icon_no_choice);
                        itemViewHolder.tag = 0;
                        //删除选中逻辑
                        if (onItemClickListener != null) {
                            onItemClickListener.onDel(datas, position);
                        }
                    }
                }
            });
        } else if (datas.get(position).optInt("checkinStatus") == 1) {
            // Statuses 1, 2 and 3 are checked in, on leave and absent; each gets the grey row
            // background, a state badge and its label.
            itemViewHolder.item.setBackgroundResource(R.drawable.bg_course2);
            itemViewHolder.state.setBackgroundResource(R.drawable.bg_state);
            itemViewHolder.state.setText("已签到");
        } else if (datas.get(position).optInt("checkinStatus") == 2) {
            itemViewHolder.item.setBackgroundResource(R.drawable.bg_course2);
            itemViewHolder.state.setBackgroundResource(R.drawable.bg_state);
            itemViewHolder.state.setText("请假");
        } else if (datas.get(position).optInt("checkinStatus") == 3) {
            itemViewHolder.item.setBackgroundResource(R.drawable.bg_course2);
            itemViewHolder.state.setBackgroundResource(R.drawable.bg_state);
            itemViewHolder.state.setText("缺勤");
        }

    }

    /**
     * 选择状态
     *
     * @param isSelect
     */
    public void setCurrentSelect(boolean isSelect) {
        // Only stores the flag; rows already on screen keep their icons until they are bound
        // again.
        this.isSelect = isSelect;
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout item;
        private UIRadiusImageView avatar;
        private TextView text_avatar, course_name, teacher_name, time, state;
        /**
         * 0 means unticked and 1 ticked; every bind resets it from select mode and status.
         */
        private int tag = 0;

        public ItemViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.item);
            avatar = view.findViewById(R.id.avatar);
            text_avatar = view.findViewById(R.id.text_avatar);
            course_name = view.findViewById(R.id.course_name);
            teacher_name = view.findViewById(R.id.teacher_name);
            time = view.findViewById(R.id.time);
            state = view.findViewById(R.id.state);
        }

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {

        /**
         * Called with the adapter's whole list and the row's position when a row becomes ticked,
         * whether by a tap or by binding in select mode.
         */
        void onAdd(List<JSONObject> datas, int position);

        void onDel(List<JSONObject> datas, int position);

    }

}
