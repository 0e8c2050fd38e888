/*
 * Shows the abroad-mode main screen: it places CalnetiaFragment in a container and wires four
 * bottom menu items. The original-SIM and roaming-card items confirm in a dialog and then dial a
 * short code, and their other button opens HelpActivity. The message-fetch item either writes a
 * command through SmsHelper or dials a short code, depending on the STK version. The fourth item
 * always opens YiroaminGuoneiActivity. All wiring happens in onCreate; the fields declared at the
 * bottom are filled there and read by the listeners it creates.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.StkAppService;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.fragment.main.CalnetiaFragment;
import com.calnetia.zhuoyi.util.NetworkStateUtils;
import com.calnetia.zhuoyi.util.SmsHelper;

/**
 * Hosts CalnetiaFragment, with "isatguowai" set to true, plus a bottom menu. When the stored
 * "isyingka" flag is true, the three SIM items are disabled.
 */
public class CalnetiaGuowaiActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calnetia_guowai);

        // Created before any listener is attached, so the message-fetch handler can read the
        // signal level later.
        mNetworkState = new NetworkStateUtils(this);
        FragmentTransaction ftx = getSupportFragmentManager().beginTransaction();
        // After a configuration change, the fragment manager restores the fragment into its
        // container. So the fragment is looked up by container id first, and a new one is made
        // only when none is found.
        mYigoutaocanFragment = getSupportFragmentManager().findFragmentById(R.id.yigoutaocan_fragment_container);
        if (mYigoutaocanFragment == null) {
            mYigoutaocanFragment = CalnetiaFragment.newInstance();
        }
        // Arguments are set only on a fragment that is not yet added. A restored fragment keeps
        // the arguments it was saved with, and setArguments throws on a fragment whose state has
        // already been saved.
        if (!mYigoutaocanFragment.isAdded()) {
            ftx.add(R.id.yigoutaocan_fragment_container, mYigoutaocanFragment);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isatguowai", true);
            mYigoutaocanFragment.setArguments(bundle);
        }
        ftx.show(mYigoutaocanFragment);
        ftx.commit();
        mYuanSimka = (LinearLayout) findViewById(R.id.menu_master);
        mManyouka = (LinearLayout) findViewById(R.id.menu_backup);
        mYijianshouxin = (LinearLayout) findViewById(R.id.menu_getmsg);
        //增加对银卡的判断
        isYingkaState = getSharedPreferences("SIMTYPE", MODE_PRIVATE).getBoolean("isyingka", false);
        // In this state the items are only made non-clickable and given greyed icons. No listeners
        // are attached, so taps do nothing.
        if (isYingkaState) {
            mManyouka.setClickable(false);
            mYuanSimka.setClickable(false);
            mYijianshouxin.setClickable(false);
            yuansimka = (ImageView) findViewById(R.id.yuansimka);
            manyouka = (ImageView) findViewById(R.id.manyouka);
            yijianshouxin = (ImageView) findViewById(R.id.yijianshouxin);
            yuansimka.setImageResource(R.drawable.menu_shouji_blk);
            manyouka.setImageResource(R.drawable.menu_backup_blk);
            yijianshouxin.setImageResource(R.drawable.menu_duanxin_blk);
        } else {
            mYuanSimka.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(CalnetiaGuowaiActivity.this).setTitle(R.string.switch_to_original_sim)
                            .setMessage(R.string.switch_message)
                            .setPositiveButton(R.string.switch_immediately, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_CALL places the call directly, without the dialer's
                                    // confirmation. Without the call permission, startActivity
                                    // throws SecurityException; that is only printed, so the tap
                                    // then has no visible effect.
                                    String phoneString = "007";
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_CALL);
                                    intent.setData(Uri.parse("tel:" + phoneString));
                                    try {
                                        startActivity(intent);
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton(R.string.goto_help, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button leads to help rather than cancelling; the dialog
                            // still closes when it is pressed.
                            Intent intent = new Intent(CalnetiaGuowaiActivity.this, HelpActivity.class);
                            startActivity(intent);
                        }
                    }).show();
                }
            });
            mManyouka.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mContext is this activity, so dialogs and activities started through it
                    // behave as with CalnetiaGuowaiActivity.this.
                    new AlertDialog.Builder(mContext).setTitle(R.string.switch_to_calnetia)
                            .setMessage(R.string.switch_message)
                            .setPositiveButton(R.string.switch_immediately, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same flow as the original-SIM item, but it dials a different
                                    // short code and goes through mContext.
                                    String phoneString = "008";
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_CALL);
                                    intent.setData(Uri.parse("tel:" + phoneString));
                                    try {
                                        mContext.startActivity(intent);
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton(R.string.goto_help, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, HelpActivity.class);
                            mContext.startActivity(intent);
                        }
                    }).show();
                }
            });

            mYijianshouxin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(mContext).setTitle("一键收信")
                            .setMessage("该功能仅对原SIM卡开通国际漫游业务的客户有效。点击后可自动切换至国内原SIM卡进行短信收取，待60-90s后将自动切换回漫游卡进行使用。")
                            .setPositiveButton("确认收信", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // stkVer is compared as a String, character by character.
                                    // "v1.1" and "v1.2" pass and "v1.0" fails; "v1.10" also passes
                                    // because it starts with "v1.1". Versions that pass send the
                                    // switch command through SmsHelper instead of dialing.
                                    if ((StkAppService.stkVer.compareTo("v1.1") >= 0)) {
                                        // writeCMDSmall returning false leads to a short
                                        // switching-failed toast. On success nothing is shown.
                                        boolean result = SmsHelper.getInstance().writeCMDSmall("fefefe8100f9");
                                        if (!result) {
                                            Toast.makeText(mContext, R.string.switching_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (mNetworkState.getSignalStrengthLevel() != 0) {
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
                                        Toast.makeText(mContext, R.string.mobile_network_no_signal, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        // Left empty because AlertDialog dismisses itself after any button press,
                        // so cancel only closes it.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            });
        }

        // Wired outside the isyingka branch, so this item works in both states.
        mLiuliangchaoshi = (LinearLayout) findViewById(R.id.menu_video);
        mLiuliangchaoshi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CalnetiaGuowaiActivity.this, YiroaminGuoneiActivity.class);
                startActivity(i);
            }
        });

    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * The field initializer runs during construction, so mContext is this activity instance and
     * not the application context. Dialogs built from it need an activity context to show.
     */
    private Context mContext = this;
    private NetworkStateUtils mNetworkState;
    private LinearLayout mYuanSimka;
    private LinearLayout mManyouka;
    private LinearLayout mYijianshouxin;
    private LinearLayout mLiuliangchaoshi;
    private Fragment mYigoutaocanFragment;
    private ImageView yuansimka;
    private ImageView manyouka;
    private ImageView yijianshouxin;
    /**
     * Read once in onCreate. A later change to the preference takes effect only when the activity
     * is created again.
     */
    private boolean isYingkaState = false;
}
