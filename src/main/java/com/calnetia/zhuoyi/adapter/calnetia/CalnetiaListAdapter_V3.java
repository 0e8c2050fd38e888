/*
 * Shows plan rows only, one per entry of mPlans with no fixed header rows, so a position indexes
 * the list directly. Each row is filled the same way as the plan rows of CalnetiaListAdapter. A
 * tap opens PackageDetailActivity with the plan as Gson JSON, the displayed total, and the
 * isAtGuowai flag given at construction.
 */
package com.calnetia.zhuoyi.adapter.calnetia;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.calnetia.PackageDetailActivity;
import com.calnetia.zhuoyi.model.calnetia.Banner;
import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.calnetia.zhuoyi.util.NetworkStateUtils;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.util.List;

public class CalnetiaListAdapter_V3 extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Plan> mPlans;
    private List<Banner> mBanners;
    private NetworkStateUtils mNetworkState;
    private int mPageIndex;
    /**
     * Fixed for the adapter's lifetime and passed on unchanged to every detail screen opened from
     * it.
     */
    private boolean isAtGuowai;

	public CalnetiaListAdapter_V3(Context context, List<Plan> plans, List<Banner> banners, boolean isAtGuowai) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mPlans = plans;
		mBanners = banners;
		mNetworkState = new NetworkStateUtils(context);
		mPageIndex = 0;
        this.isAtGuowai = isAtGuowai;
	}

	@Override
	public int getCount() {
		// An empty plan list shows an empty list, because no fixed rows are added.
		return mPlans.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View planView = mInflater.inflate(R.layout.item_calnetia_package_item, null);
        CircleImageView flag = (CircleImageView) planView.findViewById(R.id.flag);
        TextView title = (TextView) planView.findViewById(R.id.title);
        TextView description = (TextView) planView.findViewById(R.id.description);
        TextView status = (TextView) planView.findViewById(R.id.status);
        final TextView price = (TextView) planView.findViewById(R.id.price);
        TextView date = (TextView) planView.findViewById(R.id.date);
        final Plan plan = mPlans.get(position);
        // Price or quantity text that is not a number makes Double.parseDouble throw, and the row
        // is not built.
        double dPrice = Double.parseDouble(plan.getPrice());
        double dQuantity = Double.parseDouble(plan.getQuantity());

        Picasso.with(mContext).load(plan.getIconUrl()).into(flag);
        title.setText(plan.getCarrier());
        description.setText(plan.getName());
        status.setText(plan.getStatusStr());
        price.setText("\uffe5" + String.format("%.2f", dPrice * dQuantity));
        date.setText(mContext.getString(R.string.period_of_validity) + plan.getStartEnd());

        planView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PackageDetailActivity.class);
                Gson gson = new Gson();
                String planString = gson.toJson(plan);
                intent.putExtra("plan", planString);
                // The detail screen receives the formatted total exactly as shown in the row,
                // rather than the unit price.
                intent.putExtra("price", price.getText().toString());
                intent.putExtra("isAtGuowai", isAtGuowai);
                mContext.startActivity(intent);
            }
        });

		return planView;
	}

}
