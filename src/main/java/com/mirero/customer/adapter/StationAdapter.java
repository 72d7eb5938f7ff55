/*
 * Feeds a list view from a fastjson array of station objects, one row per element, reading each
 * element's time, stationName and id. Each row shows the time as converted by DateUtil.minuteToStr
 * and the station name. It also shows an image, which is visible only on the row whose id equals
 * the id given to setSelectId, so the mark moves only when the list redraws after setSelectId.
 */
package com.mirero.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.mirero.customer.R;
import com.mirero.customer.utils.DateUtil;

/**
 * 站点列表的Adapter
 */
public class StationAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference and not copied; getCount reads its size on each call, so the row count
     * follows changes made to this array.
     */
    private JSONArray stationArr;
    private String selectId;

    public StationAdapter(Context context, JSONArray stationArr) {
        this.context = context;
        this.stationArr = stationArr;
    }

    public void setSelectId(String id) {
        this.selectId = id;
    }

    public String getSelectId() {
        return selectId;
    }

    @Override
    public int getCount() {
        return stationArr.size();
    }

    @Override
    public Object getItem(int position) {
        return stationArr.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they are not stable when elements are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = new ViewHolder();

        // A null view means there is no row to recycle. The layout is inflated and its holder
        // stored as the tag, so a recycled row gets its looked-up views back from getTag.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_station, null);
            holder.tvTime = view.findViewById(R.id.tv_time);
            holder.tvName = view.findViewById(R.id.tv_name);
            holder.iv = view.findViewById(R.id.iv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.tvTime.setText(DateUtil.minuteToStr(stationArr.getJSONObject(position).getIntValue("time")));
        holder.tvName.setText(stationArr.getJSONObject(position).getString("stationName"));
        // selectId must be set before the first row is drawn, since equals is called on it.
        // INVISIBLE rather than GONE keeps the image's space, so rows line up.
        if (selectId.equals(stationArr.getJSONObject(position).getString("id")))
            holder.iv.setVisibility(View.VISIBLE);
        else
            holder.iv.setVisibility(View.INVISIBLE);
        return view;
    }

    static class ViewHolder {
        TextView tvTime;
        TextView tvName;
        ImageView iv;
    }
}
