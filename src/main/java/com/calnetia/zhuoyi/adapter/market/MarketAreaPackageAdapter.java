/*
 * Lists the products of one area, each row showing an icon, a title, the product name and its
 * price. The title on every row is the "name" extra of the hosting activity's intent, so the
 * context must be an Activity started with that extra. The original price appears beside the
 * current price only when the two strings differ. Tapping a row turns the product into JSON with
 * Gson and passes it, with the same name, to AreaPackageItemActivity.
 */
package com.calnetia.zhuoyi.adapter.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.market.AreaPackageItemActivity;
import com.calnetia.zhuoyi.model.market.Product;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.util.List;

public class MarketAreaPackageAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Product> mProducts;

    public MarketAreaPackageAdapter(Context context ,List<Product> products){
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mProducts = products;
    }
    @Override
    public int getCount() {
        return mProducts.size();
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
    public View getView(int position, View convertView, ViewGroup parent){
        // Each call inflates a fresh row; convertView is not reused.
        View view = mInflater.inflate(R.layout.item_market_area_package_item, null);
        CircleImageView flag = (CircleImageView)view.findViewById(R.id.flag);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView description = (TextView) view.findViewById(R.id.description);
        TextView price = (TextView) view.findViewById(R.id.price);
        TextView originalPrice = (TextView) view.findViewById(R.id.original_price);
        RelativeLayout originalPriceLayout = (RelativeLayout)view.findViewById(R.id.original_price_layout);
        final Product product = mProducts.get(position);
        if(product != null){
            Picasso.with(mContext).load(product.getIconUrl()).into(flag);
            // This cast requires mContext to be an Activity, and every row gets the same title.
            title.setText(((Activity)mContext).getIntent().getStringExtra("name"));
            description.setText(product.getName());
            String priceStr = product.getPrice();
            String originalPriceStr = product.getOriginalPrice();
            // The comparison is on text, so "30" and "30.00" count as different. Equal strings
            // show only ￥ and the price, and GONE drops the original-price block from the layout.
            // For price 30 and original 50, the row shows the price label then ￥30, and the
            // original-price label then ￥50.
            if(priceStr.equals(originalPriceStr)){
                price.setText("￥"+priceStr);
                originalPriceLayout.setVisibility(View.GONE);
            }else {
                price.setText(mContext.getString(R.string.price)+"￥"+priceStr);
                originalPrice.setText(mContext.getString(R.string.original_price)+"￥"+originalPriceStr);
                originalPriceLayout.setVisibility(View.VISIBLE);
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The product travels as a JSON string in the extras, so the receiving screen has
                // to rebuild the object from JSON.
                Gson gson = new Gson();
                String productString = gson.toJson(product);
                Intent intent = new Intent(mContext, AreaPackageItemActivity.class);
                intent.putExtra("item_name",((Activity)mContext).getIntent().getStringExtra("name"));
                intent.putExtra("product", productString);
                mContext.startActivity(intent);
            }
        });
        return view;
    }

}
