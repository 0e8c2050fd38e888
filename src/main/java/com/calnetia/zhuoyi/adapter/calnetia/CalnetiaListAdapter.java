/*
 * Builds the home list as three fixed rows followed by one row per plan: position 0 is a two-page
 * swipeable menu, 1 is an image slider of banners, 2 is a section header, and each later position
 * shows the plan at position minus 3. getItemViewType maps a position to one of four type
 * constants, and getView dispatches on that type to a builder that inflates a new view. Menu items
 * open dialogs, place calls, send a command through SmsHelper or start other activities, while
 * banner and plan rows start WebAdActivity and PackageDetailActivity. mPageIndex is the one piece
 * of state carried between rebuilds of the menu row.
 */
package com.calnetia.zhuoyi.adapter.calnetia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.StkAppService;
import com.calnetia.zhuoyi.activity.calnetia.FeedbackActivity;
import com.calnetia.zhuoyi.activity.calnetia.HelpActivity;
import com.calnetia.zhuoyi.activity.calnetia.PackageDetailActivity;
import com.calnetia.zhuoyi.activity.calnetia.TransferActivity;
import com.calnetia.zhuoyi.activity.calnetia.WebAdActivity;
import com.calnetia.zhuoyi.model.calnetia.Banner;
import com.calnetia.zhuoyi.model.calnetia.Plan;
import com.calnetia.zhuoyi.util.ImageUtils;
import com.calnetia.zhuoyi.util.NetworkStateUtils;
import com.calnetia.zhuoyi.util.SmsHelper;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CalnetiaListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<Plan> mPlans;
    /**
     * Banners shown in the slider row; each entry becomes one slide, in the order of the list.
     */
    private List<Banner> mBanners;
    /**
     * Used only by the SMS menu item, to check the mobile signal level before it falls back to a
     * phone call.
     */
    private NetworkStateUtils mNetworkState;
    /**
     * Index of the menu pager page last selected; it outlives each menu view, so a rebuilt pager
     * reopens on the same page.
     */
    private int mPageIndex;

    /**
     * The four row types must stay within 0 to 3 to match getViewTypeCount, because ListView
     * indexes its recycled views by type.
     */
    private static final int ITEM_TYPE_MENU = 0;
    private static final int ITEM_TYPE_AD_BANNER = 1;
    private static final int ITEM_TYPE_SECTION_HEADER = 2;
    private static final int ITEM_TYPE_PACKAGE_ITEM = 3;

	public CalnetiaListAdapter(Context context, List<Plan> plans, List<Banner> banners) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mPlans = plans;
		mBanners = banners;
		mNetworkState = new NetworkStateUtils(context);
		mPageIndex = 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Any position from 3 upward falls through to the plan row type.
		int type = ITEM_TYPE_PACKAGE_ITEM;
		switch (position) {
		case 0:
			type = ITEM_TYPE_MENU;
			break;
		case 1:
			type = ITEM_TYPE_AD_BANNER;
			break;
		case 2:
			type = ITEM_TYPE_SECTION_HEADER;
			break;
		default:
			break;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getCount() {
		// Three fixed rows plus one per plan, so an empty plan list still shows the menu, banner
		// and header.
		return 3 + mPlans.size();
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
		// The default branch is never reached, since getItemViewType returns only the four types
		// handled above.
		View v = null;
		switch (getItemViewType(position)) {
		case ITEM_TYPE_MENU:
			v = getMenuView();
			break;
		case ITEM_TYPE_AD_BANNER:
			v = getADBannerView();
			break;
		case ITEM_TYPE_SECTION_HEADER:
			v = mInflater.inflate(R.layout.item_calnetia_section_header, null);
			break;
		case ITEM_TYPE_PACKAGE_ITEM:
			v = getPackageItemView(position);
			break;
		default:
			break;
		}
		return v;
	}

	private View getMenuView() {
		// Both menu pages are wired with click listeners here and then handed to GuidePagerAdapter
		// as the pages of the ViewPager built at the end.
		List<View> views = new ArrayList<View>();
        View v1 = mInflater.inflate(R.layout.item_calnetia_menu_1, null);
        View v2 = mInflater.inflate(R.layout.item_calnetia_menu_2, null);
		views.add(v1);
		views.add(v2);

		View phoneNumberMaster = v1.findViewById(R.id.menu_master);
		phoneNumberMaster.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for confirmation before switching: the positive button places a direct call
				// to a fixed short number, and the negative one opens HelpActivity instead.
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.switch_to_original_sim)
						.setMessage(R.string.switch_message)
						.setPositiveButton(R.string.switch_immediately,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										String phoneString = "007";

										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_CALL);
										intent.setData(Uri.parse("tel:"
												+ phoneString));

										// ACTION_CALL needs the call permission; without it the
										// SecurityException is printed and the tap has no visible
										// effect.
										try {
											mContext.startActivity(intent);
										} catch (SecurityException e) {
											e.printStackTrace();
										}
									}
								})
						.setNegativeButton(R.string.goto_help,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(mContext, HelpActivity.class);
										mContext.startActivity(intent);
									}
								}).show();
			}
		});

		View phoneNumberBackup = v1.findViewById(R.id.menu_backup);
		phoneNumberBackup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same dialog flow as the first menu item, differing only in the title and the
				// number dialled.
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.switch_to_calnetia)
						.setMessage(R.string.switch_message)
						.setPositiveButton(R.string.switch_immediately,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										String phoneString = "008";

										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_CALL);
										intent.setData(Uri.parse("tel:"
												+ phoneString));

										try {
											mContext.startActivity(intent);
										} catch (SecurityException e) {
											e.printStackTrace();
										}
									}
								})
						.setNegativeButton(R.string.goto_help,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(mContext, HelpActivity.class);
										mContext.startActivity(intent);
									}
								}).show();
			}
		});

		View sms = v1.findViewById(R.id.menu_getmsg);
		sms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean result = false;
				// String.compareTo orders versions character by character, so "v1.1" and "v1.2"
				// take the command path while "v1.0" takes the call path.
				result = StkAppService.stkVer.compareTo("v1.1") >= 0;
				if (result) {
					// SmsHelper receives a fixed command string, and a false return is reported to
					// the user as a failed switch.
					boolean sendResult = SmsHelper.getInstance().writeCMDSmall("fefefe8100f9");
					if (!sendResult) {
						Toast toast = Toast.makeText(mContext,
								R.string.switching_failed, Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					// Older versions switch by dialling instead, which is tried only when
					// getSignalStrengthLevel reports a nonzero level; level 0 shows a no-signal
					// toast.
					if (mNetworkState.getSignalStrengthLevel() != 0) {
						String phoneString = "009";

						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_CALL);
						intent.setData(Uri.parse("tel:" + phoneString));

						try {
							mContext.startActivity(intent);
						} catch (SecurityException e) {
							e.printStackTrace();
						}
					} else {
						Toast toast = Toast.makeText(mContext,
								R.string.mobile_network_no_signal,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});

		View video = v1.findViewById(R.id.menu_video);
		video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The WebView gets JavaScript, file access and wide-viewport layout, and its
				// client returns true from shouldOverrideUrlLoading, so the view loads no
				// navigated URL itself.
				WebView webview = new WebView(mContext);

				WebSettings webSettings = webview.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setAllowFileAccess(true);
				webSettings.setLoadWithOverviewMode(true);
				webSettings.setUseWideViewPort(true);
				webview.setVisibility(View.VISIBLE);

				webview.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onJsAlert(WebView view, String url,
											 String message, JsResult result) {
						return super.onJsAlert(view, url, message, result);
					}
				});

				webview.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
															String url) {
						return true;
					}
				});

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("https://media.example/video/video2.mp4"), "video/*");
				webview.getContext().startActivity(intent);
			}
		});

        // The second menu page holds the transfer and feedback entries, and each of them simply
        // starts its activity.
        View transferView = v2.findViewById(R.id.menu_transfer);
        transferView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TransferActivity.class);
                mContext.startActivity(intent);
            }
        });

		View serviceView = v2.findViewById(R.id.menu_feedback);
		serviceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FeedbackActivity.class);
				mContext.startActivity(intent);
			}
		});

		// The container layout hosts the ViewPager and two indicator images, one per menu page.
		View v = mInflater.inflate(R.layout.item_calnetia_menu, null);
		ViewPager vp = (ViewPager) v.findViewById(R.id.calnetia_menu_pager);
        GuidePagerAdapter adapter = new GuidePagerAdapter(views);
		vp.setAdapter(adapter);

		final ImageView iv1 = (ImageView) v.findViewById(R.id.page_indicator_1);
		final ImageView iv2 = (ImageView) v.findViewById(R.id.page_indicator_2);
        // Both indicator bitmaps are decoded once per menu build and shared by the listener below,
        // which swaps them on each page change.
        final Bitmap bmp_focused = ImageUtils.compressImageFromResource(mContext, R.drawable.page_indicator_focused);
        final Bitmap bmp = ImageUtils.compressImageFromResource(mContext, R.drawable.page_indicator);

		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float offset,
					int offsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mPageIndex = position;
				switch (position) {
				case 0:
                    iv1.setImageBitmap(bmp_focused);
                    iv2.setImageBitmap(bmp);
					break;
				case 1:
					iv1.setImageBitmap(bmp);
                    iv2.setImageBitmap(bmp_focused);
					break;
				default:
					break;
				}
			}
		});
		// Restores the page saved in mPageIndex; the indicators change only in onPageSelected, so
		// they keep the layout's defaults until a page change is reported.
		vp.setCurrentItem(mPageIndex);
		return v;
	}

	private View getADBannerView() {
		View bannerView = mInflater.inflate(R.layout.item_calnetia_banner, null);
		SliderLayout slider = (SliderLayout) bannerView.findViewById(R.id.slider);
        // Sets the slider's cycle duration to 3000 ms per slide.
        slider.setDuration(3000L);
		for (final Banner banner : mBanners) {
            final DefaultSliderView sliderView = new DefaultSliderView(mContext);
            sliderView.setPicasso(Picasso.with(mContext));
            sliderView.image(banner.getPicUrl()).setScaleType(
					BaseSliderView.ScaleType.Fit);
            // Tapping a slide opens WebAdActivity with the banner's reference URL under the
            // "adUrl" key.
            sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                @Override
                public void onSliderClick(BaseSliderView baseSliderView) {
                    Intent intent = new Intent(mContext, WebAdActivity.class);
                    intent.putExtra("adUrl", banner.getRefUrl());
                    mContext.startActivity(intent);
                }
            });

            // Drop the cached image when the server reports a newer version
            new Thread() {
                @Override
                public void run() {
                    // A zero on either side counts as unknown and skips the check; for example, a
                    // stored date of 1000 and a fetched date of 2000 evict the image from
                    // Picasso's cache, while equal dates keep it.
                    long oldDate = banner.getLastModifiedDate();
                    long newDate = ImageUtils.getHttpLastModifiedDate(banner.getPicUrl());
                    if (oldDate != 0 && newDate != 0 && oldDate != newDate) {
                        sliderView.getPicasso().invalidate(banner.getPicUrl());
                    }
                }
            }.start();

			// Slides are added in the order of mBanners, and one check thread is started per
			// banner each time this row is built.
			slider.addSlider(sliderView);

		}

		return bannerView;
	}

	private View getPackageItemView(int position) {
		View planView = mInflater.inflate(R.layout.item_calnetia_package_item, null);
		CircleImageView flag = (CircleImageView) planView.findViewById(R.id.flag);
		TextView title = (TextView) planView.findViewById(R.id.title);
		TextView description = (TextView) planView.findViewById(R.id.description);
		TextView status = (TextView) planView.findViewById(R.id.status);
		final TextView price = (TextView) planView.findViewById(R.id.price);
		TextView date = (TextView) planView.findViewById(R.id.date);
		// The first three rows are menu, banner and section header
		final Plan plan = mPlans.get(position - 3);
		// Price and quantity arrive as strings; Double.parseDouble throws NumberFormatException
		// for text that is not a number, which stops the row from being built.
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
				// The plan travels as Gson JSON, and the price extra carries the formatted total
				// text from the row, not the unit price.
				String planString = gson.toJson(plan);
				intent.putExtra("plan", planString);
				intent.putExtra("price", price.getText().toString());
				mContext.startActivity(intent);
			}
		});

		return planView;
	}

}
