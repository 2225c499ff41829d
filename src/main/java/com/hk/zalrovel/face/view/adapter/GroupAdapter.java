/*
 * Lists course groups with start and end times, course name, lecturer, teacher avatar and an arc
 * that counts attendance records against the total. Each record must hold a "checkinStatisticsVO"
 * object, which onBindViewHolder reads after filling the text fields. A tap passes the list and
 * position to the OnItemClickListener, and setGroupAdapter replaces the list and rebinds all rows.
 */
package com.hk.zalrovel.face.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.hk.zalrovel.face.R;
import com.hk.zalrovel.face.view.custom.ArcProgressBar;
import com.pili.uiarch.widget.UIRadiusImageView;

import java.util.List;

import org.json.JSONObject;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<JSONObject> datas;
    private OnItemClickListener onItemClickListener;

    public GroupAdapter(Context context, List<JSONObject> datas) {
        this.context = context;
        this.datas = datas;
    }

    public void setGroupAdapter(List<JSONObject> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_group, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // getJSONObject throws when "checkinStatisticsVO" is missing or is not an object. The
        // catch then logs the error, keeps the fields already set, and skips the arc and the click
        // listener for that row.
        try{
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.start_time.setText(datas.get(position).optString("startTime"));
            itemHolder.end_time.setText(datas.get(position).optString("endTime"));
            itemHolder.course_name.setText(datas.get(position).optString("className"));
            itemHolder.teacher_name.setText("主讲：" + datas.get(position).optString("teacherName"));

            //如果头像为null，则用老师名取第一个字代替
            if (datas.get(position).isNull("teacherPhotoUrl") || datas.get(position).optString("teacherPhotoUrl").equals("")) {

                itemHolder.text_avatar.setVisibility(View.VISIBLE);
                itemHolder.avatar.setVisibility(View.GONE);

                // An empty teacher name gives "无"; otherwise its first character is shown.
                if (datas.get(position).optString("teacherName").length() == 0) {
                    itemHolder.text_avatar.setText("无");
                } else {
                    itemHolder.text_avatar.setText(datas.get(position).optString("teacherName").substring(0, 1));
                }

            } else {
                itemHolder.text_avatar.setVisibility(View.GONE);
                itemHolder.avatar.setVisibility(View.VISIBLE);

                // Relative paths are appended to the image-service prefix; full URLs load as they
                // are.
                if (datas.get(position).optString("teacherPhotoUrl").startsWith("http")) {
                    Glide.with(context).load(datas.get(position).optString("teacherPhotoUrl")).into(itemHolder.avatar);
                } else {
                    //相对地址拼接图片服务地址
                    final String domainURL = "https://images.example/tencent/faceCheckin/img?imgUrl=http:";
                    Glide.with(context).load(domainURL + datas.get(position).optString("teacherPhotoUrl")).into(itemHolder.avatar);
                }

            }

            // Missing counts inside the statistics object read as 0 through optInt.
            int totalNum = datas.get(position).getJSONObject("checkinStatisticsVO").optInt("totalNum");
            // For totalNum 30, checkinNum 20, leaveNum 3 and absenceNum 2, attendedNum is 25 and
            // the arc text reads "25/30".
            int attendedNum = datas.get(position).getJSONObject("checkinStatisticsVO").optInt("checkinNum") +
                    datas.get(position).getJSONObject("checkinStatisticsVO").optInt("leaveNum") +
                    datas.get(position).getJSONObject("checkinStatisticsVO").optInt("absenceNum");//签到 + 请假 + 缺勤
            itemHolder.arcProgressBar.setMaxProgress(totalNum);
            itemHolder.arcProgressBar.setProgress(attendedNum);
            itemHolder.arcProgressBar.setSecondText(attendedNum + "/" + totalNum);

            // position is fixed when the row is bound; the list is read from the adapter when the
            // row is tapped.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItem(datas, position);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * text_avatar and avatar share one slot, and binding makes only one of them visible.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView text_avatar, start_time, end_time, course_name, teacher_name;
        private UIRadiusImageView avatar;
        private ArcProgressBar arcProgressBar;

        public ItemViewHolder(View view) {
            super(view);
            text_avatar = view.findViewById(R.id.text_avatar);
            start_time = view.findViewById(R.id.start_time);
            end_time = view.findViewById(R.id.end_time);
            course_name = view.findViewById(R.id.course_name);
            teacher_name = view.findViewById(R.id.teacher_name);
            avatar = view.findViewById(R.id.avatar);
            arcProgressBar = view.findViewById(R.id.arcProgressBar);
        }

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {

        /**
         * Receives the adapter's current list and the bound position of the tapped row.
         */
        void onItem(List<JSONObject> datas, int position);

    }

}
