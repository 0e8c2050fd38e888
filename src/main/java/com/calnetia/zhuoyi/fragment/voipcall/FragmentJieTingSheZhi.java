/*
 * Shows three swipeable pages with the user's avatar, phone number and carrier, and offers buttons
 * that help the user turn call forwarding on or off. onActivityCreated runs initview, which sizes
 * the tab cursor, inflates the three page layouts, fills them from the "calnetia"
 * SharedPreferences and starts a carrier lookup for the stored phone. The lookup thread hands the
 * raw JSON reply to mHandler, which fills the carrier labels and sets mCarrierType. The forwarding
 * buttons on the first and third pages read mCarrierType to choose a stored code, copy it to the
 * clipboard and open the dialer. Page changes recolour the three tab labels and slide the cursor,
 * with currentItem holding the page being left.
 */
package com.calnetia.zhuoyi.fragment.voipcall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.util.ApiUrlHelper;
import com.calnetia.zhuoyi.util.ClipboardUtils;
import com.calnetia.zhuoyi.util.LogUtils;
import com.calnetia.zhuoyi.util.NetworkStateUtils;
import com.calnetia.zhuoyi.view.round.CircleImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentJieTingSheZhi extends Fragment {
    /**
     * Each widget group below has one field per page, because all three page layouts reuse the
     * same view ids and must be searched separately.
     */
    private CircleImageView mAvatar_qian,mAvatar_zhong,mAvatar_hou;
    private TextView mPhoneNum_qian,mPhoneNum_zhong,mPhoneNum__hou;
    private TextView mGuishudi_qian,mGuishudi_zhong,mGuishudi_hou;
    private HorizontalListView mListChuguoqian;
    private HorizontalListView mListGuiguhou;
    private HorizonViewPager mJietingshezhiViewPager;
    private TextView mHujiaozhuanyiBut;
    /**
     * Holds the three page views in adapter order; initview clears it before refilling, so it
     * never holds more than three.
     */
    private List<View> lists = new ArrayList<View>();
    private View viewPagerqian,viewPagerzhong,viewPagerhou;
    private Button mOK;
    private TextView mQuxiaoHujiaozhuanyi;
    private JietingshezhiPagerAdapter mAdapter;
    private Bitmap cursor;// 动画图片
    private Matrix matrix = new Matrix();
    /**
     * Half of the free width left in each tab slot once the cursor is drawn; set by initeCursor.
     */
    private int offSet;// 动画图片偏移量
    /**
     * Index of the page shown before the current change, which onPageSelected needs to pick the
     * start of the cursor slide.
     */
    private int currentItem;// 当前页面编号
    private int bmWidth;
    private TextView imageView;
    private TextView textView1, textView2,textView3;
    private Animation animation;//动画

    public static final int CARRIER_UNKNOWN = 0;
    public static final int CARRIER_CMCC    = 1;
    public static final int CARRIER_UNICOM  = 2;
    public static final int CARRIER_TELECOM = 3;
    /**
     * Stays CARRIER_UNKNOWN until a lookup reply names a known carrier, and the forwarding buttons
     * show a toast while it does.
     */
    private int mCarrierType = CARRIER_UNKNOWN;

    private boolean[] mSelected = {false,false,false};

    public static FragmentJieTingSheZhi newInstance() {
        return new FragmentJieTingSheZhi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only inflates the layout; the widgets are looked up later in initview, because getView()
        // returns null until this method has returned.
        return inflater.inflate(R.layout.layout_jietingshezhi, container, false);
    }

    private void initview() {
        // Runs first so that offSet and bmWidth are set before any page change builds a cursor
        // animation.
        initeCursor();
        mJietingshezhiViewPager = (HorizonViewPager) getView().findViewById(R.id.viewPager);
        imageView = (TextView) getView().findViewById(R.id.cursor);
        textView1 = (TextView) getView().findViewById(R.id.textView1);
        textView2 = (TextView) getView().findViewById(R.id.textView2);
        textView3 = (TextView) getView().findViewById(R.id.textView3);

        // Inflated with no parent; the pager adapter attaches them as pages.
        viewPagerqian = View.inflate(getActivity(), R.layout.layou_pager_chuguoqian, null);
        viewPagerzhong = View.inflate(getActivity(), R.layout.layou_pager_chuguozhong, null);
        viewPagerhou = View.inflate(getActivity(), R.layout.layou_pager_chuguohou, null);

        mAvatar_qian = (CircleImageView) viewPagerqian.findViewById(R.id.pc_avatar);
        mPhoneNum_qian = (TextView) viewPagerqian.findViewById(R.id.phone_number);
        mGuishudi_qian = (TextView) viewPagerqian.findViewById(R.id.guishudi);

        mAvatar_zhong = (CircleImageView) viewPagerzhong.findViewById(R.id.pc_avatar);
        mPhoneNum_zhong = (TextView) viewPagerzhong.findViewById(R.id.phone_number);
        mGuishudi_zhong = (TextView) viewPagerzhong.findViewById(R.id.guishudi);

        mAvatar_hou = (CircleImageView) viewPagerhou.findViewById(R.id.pc_avatar);
        mPhoneNum__hou = (TextView) viewPagerhou.findViewById(R.id.phone_number);
        mGuishudi_hou = (TextView) viewPagerhou.findViewById(R.id.guishudi);


        // A missing avatarUrl skips the Picasso loads, and a missing phone leaves the three number
        // labels empty.
        SharedPreferences sharepreference = getActivity().getSharedPreferences("calnetia", getActivity().MODE_PRIVATE);

        String avatarUrl = sharepreference.getString("avatarUrl", null);
        String phone = sharepreference.getString("phone", null);
        // Returns at once for a null or empty phone or when offline; no reply then arrives and
        // mCarrierType stays unknown.
        getCarrier(phone);
        if(avatarUrl != null){
            Picasso.with(getActivity()).load(avatarUrl).into(mAvatar_qian);
            Picasso.with(getActivity()).load(avatarUrl).into(mAvatar_zhong);
            Picasso.with(getActivity()).load(avatarUrl).into(mAvatar_hou);
        }

        mPhoneNum_qian.setText(phone);
        mPhoneNum_zhong.setText(phone);
        mPhoneNum__hou.setText(phone);

        mListChuguoqian = (HorizontalListView) viewPagerqian.findViewById(R.id.hlv);
        // The second constructor argument differs between the two image strips (0 here, 1 on the
        // third page), and their click handlers likewise send "from" as 2 or 3, so the detail
        // screen can tell the two strips apart.
        mListChuguoqian.setAdapter(new HorizontalListViewAdapter(getActivity(),0));
        mListChuguoqian.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), PicDetaiActivity.class);
                i.putExtra("position", position);
                i.putExtra("from", 2);
                startActivity(i);
                // Passing 0 for both animations opens the detail screen with no transition.
                getActivity().overridePendingTransition(0, 0);
            }
        });

        // The first page's button enables forwarding, so it reads the Enable codes.
        mHujiaozhuanyiBut = (TextView) viewPagerqian.findViewById(R.id.hujiaobut);
        mHujiaozhuanyiBut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneNumber = null;
                SharedPreferences sharepreference = getActivity().getSharedPreferences("calnetia", getActivity().MODE_PRIVATE);
                // Each known carrier reads its own key; an unknown carrier shows a toast and
                // leaves phoneNumber null. A known carrier with no stored code also leaves it null
                // and does nothing, with no toast.
                switch (mCarrierType){
                    case CARRIER_CMCC:
                        phoneNumber = sharepreference.getString("callForwardingCMCCEnableCode",null);
                    break;
                    case CARRIER_UNICOM :
                        phoneNumber = sharepreference.getString("callForwardingUnicomEnableCode",null);
                        break;
                    case CARRIER_TELECOM:
                        phoneNumber = sharepreference.getString("callForwardingTelecomEnableCode",null);
                        break;
                    default:
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.unable_to_set_call_forwarding),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                if(phoneNumber != null) {
                    // The code goes to the clipboard and the dialer opens with an empty "tel:"
                    // number, so the user pastes and dials the code by hand.
                    ClipboardUtils.copy(phoneNumber,getActivity());
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"));
                    startActivity(intent);
                }
            }
        });

        mListGuiguhou = (HorizontalListView) viewPagerhou.findViewById(R.id.hlv);
        mListGuiguhou.setAdapter(new HorizontalListViewAdapter(getActivity(),1));
        mListGuiguhou.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), PicDetaiActivity.class);
                i.putExtra("position", position);
                i.putExtra("from", 3);
                startActivity(i);
                getActivity().overridePendingTransition(0, 0);
            }
        });

        // The third page reuses the id hujiaobut for a button that disables forwarding, with the
        // same flow as the first page but reading the Disable codes.
        mQuxiaoHujiaozhuanyi = (TextView) viewPagerhou.findViewById(R.id.hujiaobut);
        mQuxiaoHujiaozhuanyi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneNumber = null;
                SharedPreferences sharepreference = getActivity().getSharedPreferences("calnetia", getActivity().MODE_PRIVATE);
                switch (mCarrierType){
                    case CARRIER_CMCC:
                        phoneNumber = sharepreference.getString("callForwardingCMCCDisableCode",null);
                        break;
                    case CARRIER_UNICOM :
                        phoneNumber = sharepreference.getString("callForwardingUnicomDisableCode",null);
                        break;
                    case CARRIER_TELECOM:
                        phoneNumber = sharepreference.getString("callForwardingTelecomDisableCode",null);
                        break;
                    default:
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.unable_to_set_call_forwarding),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                if(phoneNumber != null) {
                    ClipboardUtils.copy(phoneNumber,getActivity());
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:"));
                    startActivity(intent);
                }

            }
        });

        // The order of this list fixes the page indexes 0, 1 and 2 used by onPageSelected and the
        // three tab click handlers. A recreated view replaces the pages of the one before.
        lists.clear();
        lists.add(viewPagerqian);
        lists.add(viewPagerzhong);
        lists.add(viewPagerhou);
        mAdapter = new JietingshezhiPagerAdapter(lists);
        mJietingshezhiViewPager.setAdapter(mAdapter);
        mJietingshezhiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The cursor has three resting x positions: 0, offSet*2+bmWidth and
                // offSet*4+bmWidth*2. With offSet 120 and bmWidth 120 these are 0, 360 and 720, so
                // going from page 2 to page 0 slides from 720 back to 0.
                switch (position) {
                    case 0:
                        textView1.setTextColor(getResources().getColor(R.color.theme_color));
                        textView2.setTextColor(Color.parseColor("#747474"));
                        textView3.setTextColor(Color.parseColor("#747474"));
                        if (currentItem == 1) {
                                animation = new TranslateAnimation(offSet * 2 + bmWidth, 0, 0, 0);

                        } else if (currentItem == 2) {
                                animation = new TranslateAnimation(offSet * 4 + bmWidth * 2, 0, 0, 0);

                        }
                        break;
                    case 1:
                        textView1.setTextColor(Color.parseColor("#747474"));
                        textView2.setTextColor(getResources().getColor(R.color.theme_color));
                        textView3.setTextColor(Color.parseColor("#747474"));
                        if (currentItem == 0) {
                                animation = new TranslateAnimation(0, offSet * 2 + bmWidth, 0, 0);

                        } else if (currentItem == 2) {
                                animation = new TranslateAnimation(offSet * 4 + bmWidth * 2, offSet * 2 + bmWidth, 0, 0);

                        }
                        break;
                    case 2:
                        textView1.setTextColor(Color.parseColor("#747474"));
                        textView2.setTextColor(Color.parseColor("#747474"));
                        textView3.setTextColor(getResources().getColor(R.color.theme_color));
                        if (currentItem == 0) {
                                animation = new TranslateAnimation(0, offSet * 4 + bmWidth * 2, 0, 0);
                        } else if (currentItem == 1) {
                                animation = new TranslateAnimation(offSet * 2 + bmWidth, offSet * 4 + bmWidth * 2, 0, 0);
                        }
                        break;

                }
                // Updated only after the switch, because each branch compares against the page
                // being left.
                currentItem = position;
                animation.setDuration(150);
                // A TranslateAnimation moves only the drawing, not the view's layout, so
                // fill-after keeps the cursor at its end position instead of snapping back to 0.
                animation.setFillAfter(true);
                imageView.startAnimation(animation);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // The tab labels only change the page; onPageSelected then recolours the labels and moves
        // the cursor.
        textView1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mJietingshezhiViewPager.setCurrentItem(0);
            }
        });
        textView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mJietingshezhiViewPager.setCurrentItem(1);
            }
        });

        textView3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mJietingshezhiViewPager.setCurrentItem(2);
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because initview calls getView(), which is set
        // only after onCreateView returns.
        initview();
    }
    /**
     * Built with no looper argument, so it handles messages on the thread that creates the
     * fragment, which lets the lookup thread update views through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the fragment has left its activity has no labels to fill.
            if (!isAdded()) {
                return;
            }
            JSONObject jsonObject = null;
            try {
                // msg.obj is the whole response body as one string, with a CRLF after each line.
                jsonObject = new JSONObject(msg.obj.toString());
                int err = jsonObject.getInt("errNum");
                // A nonzero errNum leaves the labels and mCarrierType as they were.
                if(err == 0){
                    JSONObject retData = new JSONObject(jsonObject.getString("retData"));
                    // An empty carrier name keeps the existing label text; the matching below then
                    // sets CARRIER_UNKNOWN.
                    if(!retData.getString("carrier").isEmpty()) {
                        mGuishudi_qian.setText(retData.getString("carrier"));
                        mGuishudi_zhong.setText(retData.getString("carrier"));
                        mGuishudi_hou.setText(retData.getString("carrier"));
                    }
                    // The forwarding buttons pick their code by carrier, matched as
                    // CallForwardingActivity does.
                    String carr = retData.getString("carrier");
                    // Matching is by substring against string resources and is checked in a fixed
                    // order, so a name containing more than one resource text takes the first
                    // match.
                    if (carr.contains(getText(R.string.cmcc))) {
                        mCarrierType = CARRIER_CMCC;
                    } else if (carr.contains(getText(R.string.unicom))) {
                        mCarrierType = CARRIER_UNICOM;
                    } else if (carr.contains(getText(R.string.telecom))) {
                        mCarrierType = CARRIER_TELECOM;
                    } else {
                        mCarrierType = CARRIER_UNKNOWN;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Looks up the carrier for phoneNumber over HTTP on a new thread and sends the reply body to
     * mHandler. Each call starts its own thread, and nothing is sent if any step throws.
     */
    private void getCarrier(String phoneNumber) {
        if(phoneNumber == null || phoneNumber.isEmpty()) {
            return;
        }
        if(!NetworkStateUtils.isNetworkConnected(getContext())){
            return;
        }
        // The number is appended to the base URL exactly as stored, with no encoding.
        final String requestUrl = ApiUrlHelper.CARRIER_LOOKUP + phoneNumber;
        // Android does not allow network calls on the main thread, so the request runs on a plain
        // background thread.
        new Thread() {
            @Override
            public void run() {
                BufferedReader reader = null;
                String result = "";
                StringBuilder sbf = new StringBuilder();
                try {
                    URL url = new URL(requestUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // The service reads its key from a request header named apikey.
                    connection.setRequestProperty("apikey", "YOUR_API_KEY");
                    connection.connect();
                    InputStream is = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String strRead = null;
                    // Lines are joined with CRLF; the JSON parser ignores this whitespace.
                    while ((strRead = reader.readLine()) != null) {
                        sbf.append(strRead);
                        sbf.append("\r\n");
                    }
                    reader.close();
                    result = sbf.toString();
                    LogUtils.i(result);
                    Message msg = new Message();
                    msg.obj = result;
                    // Any exception above, including a non-success HTTP status from
                    // getInputStream, skips this send, so the screen never hears of a failed
                    // lookup.
                    mHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 游标
     */
    private void initeCursor(){
        // 2.计算偏移量
        cursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
        // Only the bitmap's width is used, to size the offsets of the cursor slide.
        bmWidth = cursor.getWidth();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Each of the three tab slots is one third of the screen, and offSet is the margin on each
        // side of the cursor within a slot. For example, with a width of 1080 and bmWidth 120 this
        // gives (1080 - 360) / 6 = 120, and one tab step, offSet*2+bmWidth, is 360.
        offSet = (dm.widthPixels - 3 * bmWidth) / (3 * 2);
        // 3.构造出偏移量，
        matrix.setTranslate(offSet, 0);
        // Matches the pager's first page, so the first slide starts from x 0.
        currentItem = 0;
    }
}
