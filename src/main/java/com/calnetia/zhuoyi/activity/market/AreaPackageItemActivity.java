/*
 * Shows the details of one product. The product arrives as a Gson JSON string in the "product"
 * extra, and the "item_name" extra supplies both the header and the title. The price strings
 * decide whether an original-price line is shown. The pay button forwards the same two extras
 * unchanged to AreaPackagePayActivity.
 */
package com.calnetia.zhuoyi.activity.market;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.model.market.Product;
import com.calnetia.zhuoyi.view.round.CircleImageView;

public class AreaPackageItemActivity extends BaseActivity {

    private TextView mHeaderTitle;
    private TextView title;
    private CircleImageView flag;
    private TextView description;
    private TextView price;
    private TextView originalPrice;
    private RelativeLayout originalPriceLayout;
    private TextView sales;
    private WebView desc;
    private Button gotoPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market_area_package_item);
        Gson gson=new Gson();
        // The "product" extra is required: every view filled below reads from this parsed object.
        final Product product=gson.fromJson(getIntent().getStringExtra("product"),Product.class);

        mHeaderTitle=(TextView)findViewById(R.id.header_title);
        mHeaderTitle.setText(getIntent().getStringExtra("item_name"));

        title=(TextView)findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("item_name"));

        flag=(CircleImageView)findViewById(R.id.flag);
        Picasso.with(this).load(product.getIconUrl()).into(flag);

        description=(TextView)findViewById(R.id.description);
        description.setText(product.getName());

        price=(TextView)findViewById(R.id.price);
        originalPrice=(TextView)findViewById(R.id.original_price);
        originalPriceLayout=(RelativeLayout)findViewById(R.id.original_price_layout);
        String priceStr=product.getPrice();
        String originalPriceStr=product.getOriginalPrice();
        // Compares the strings exactly, so "9.9" and "9.90" count as different, and both prices
        // are shown with labels.
        if(priceStr.equals(originalPriceStr)){
            // When the two prices match, only the bare price is shown and the original-price row
            // is removed from the layout.
            price.setText("￥"+priceStr);
            originalPriceLayout.setVisibility(View.GONE);
        }else{
            price.setText(getString(R.string.price)+"￥"+priceStr);
            originalPrice.setText(getString(R.string.original_price)+"￥"+originalPriceStr);
            originalPriceLayout.setVisibility(View.VISIBLE);
        }

        sales=(TextView)findViewById(R.id.sales);
        sales.setText(product.getSales());

        desc=(WebView) findViewById(R.id.desc);
        // A null base URL loads the description HTML as a plain string, with no page origin for
        // relative links.
        desc.loadDataWithBaseURL(null, product.getDesc(), "text/html", "UTF-8", null);

        gotoPay=(Button)findViewById(R.id.goto_pay);
        gotoPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AreaPackageItemActivity.this,AreaPackagePayActivity.class);
                // Passes on the raw JSON extra rather than re-serializing product, so the pay
                // screen parses exactly what this screen received.
                intent.putExtra("product",getIntent().getStringExtra("product"));
                intent.putExtra("item_name", getIntent().getStringExtra("item_name"));
                startActivity(intent);
            }
        });
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

}
