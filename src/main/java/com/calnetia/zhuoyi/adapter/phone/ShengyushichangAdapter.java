/*
 * Shows a list of plans, each row with a Picasso-loaded icon, carrier, name, validity period and
 * remaining-minutes text whose layout depends on the plan's numeric type. Rows are built from the
 * caller's list by position.
 */
package com.calnetia.zhuoyi.adapter.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.util.List;

public class ShengyushichangAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Plan> planList;

    public ShengyushichangAdapter(Context mContext, List<Plan> data) {
        this.mContext = mContext;
        planList = data;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return planList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View planView = mInflater.inflate(R.layout.item_shengyushichang_list, null);
        CircleImageView icon = (CircleImageView) planView.findViewById(R.id.flag);
        TextView carrier = (TextView) planView.findViewById(R.id.title);
        TextView name = (TextView) planView.findViewById(R.id.description);
        TextView startEnd = (TextView) planView.findViewById(R.id.youxiaoqi);
        TextView callinMinRemain = (TextView) planView.findViewById(R.id.jietingshijian);
        TextView calloutMinRemain = (TextView) planView.findViewById(R.id.shengyushijian);
        Plan plan = planList.get(position);
        Picasso.with(mContext).load(plan.getIconUrl()).into(icon);
        carrier.setText(plan.getCarrier());
        name.setText(plan.getName());
        startEnd.setText(mContext.getString(R.string.period_of_validity) + plan.getStartEnd());
        // Type 210 fills only the first minutes field and hides the second with INVISIBLE, which
        // keeps its space; 211 does the reverse. Type 212 fills both, each with its own prefix, so
        // a 212 plan with 30 and 15 minutes left shows both counts.
        if (plan.getType() == 210) {
            // The minute count sits between the prefix and suffix literals exactly as the plan
            // getter returns it, with no formatting.
            callinMinRemain.setText("剩余" + plan.getCallInMinRemain() + "分钟");
            calloutMinRemain.setVisibility(View.INVISIBLE);
        } else if (plan.getType() == 211) {
            callinMinRemain.setVisibility(View.INVISIBLE);
            calloutMinRemain.setText("剩余" + plan.getCallOutMinRemain() + "分钟");
        } else if (plan.getType() == 212) {
            callinMinRemain.setText("接听剩余" + plan.getCallInMinRemain() + "分钟");
            calloutMinRemain.setText("拨打剩余" + plan.getCallOutMinRemain() + "分钟");
        } else {
            callinMinRemain.setVisibility(View.GONE);
            calloutMinRemain.setVisibility(View.GONE);
        }

        return planView;
    }
}
