/*
 * Shows the after-returning-home guide: a fixed explanation text, two horizontal picture strips
 * whose items open PicDetaiActivity, and three text buttons that each ask for confirmation in a
 * dialog before opening a system settings screen. onCreate wires the buttons in initbutton first
 * and then fills the texts and strips in initView. The two methods touch different views, so their
 * order does not matter once setContentView has run. Both strips open the same detail screen. They
 * tell it which strip was tapped with the "from" extra (0 for the APN strip, 1 for the 4G strip)
 * and which picture with "position".
 */
package com.calnetia.zhuoyi.activity.calnetia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.BaseActivity;
import com.calnetia.zhuoyi.adapter.calnetia.HorizontalListViewAdapterForDakai4G;
import com.calnetia.zhuoyi.adapter.calnetia.HorizontalListViewAdapterForShanchuApn;
import com.calnetia.zhuoyi.fragment.voipcall.HorizontalListView;
import com.calnetia.zhuoyi.fragment.voipcall.PicDetaiActivity;

public class CalnetiaGuiGuoHouActivity extends BaseActivity {

    //归国后说明	
    private TextView mShuoming;

    //打开4G&关闭网络漫游	
    private TextView mOpen4g;
    private TextView mKaiqi4G;
    private TextView mGuanbiManyou;

    // 删除APN	
    private TextView mDelete4g;
    private TextView mShanchuApn;

    private HorizontalListView mListDakai4G;
    private HorizontalListView mListShanchuApn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initbutton and initView, because both resolve their views
        // with findViewById and would get null otherwise.
        setContentView(R.layout.activity_calnetia_gui_guo_hou);

        initbutton();
        initView();
    }

    /**
     * Sets the three heading texts in code and attaches an adapter and an item click handler to
     * each picture strip.
     */
    private void initView() {
        //归国后说明	
        mShuoming = (TextView) findViewById(R.id.shuoming);
        mShuoming
                .setText("欢迎回家！请您根据引导图删除您出国前安装的APN描述文件并且拔出卡槽换回国内原SIM卡。如果您还需要关闭数据漫游开关或者启用4G（LTE），请遵循“启用4G & 关闭数据漫游”引导图进行操作。");
        //打开4G&关闭网络漫游	
        mOpen4g = (TextView) findViewById(R.id.open4g);
        mOpen4g.setText("打开4G&关闭网络漫游");

        // 删除APN	
        mDelete4g = (TextView) findViewById(R.id.deleteapn);
        mDelete4g.setText("删除APN");

        //listView 
        mListShanchuApn = (HorizontalListView) findViewById(R.id.hlv);
        mListShanchuApn.setAdapter(new HorizontalListViewAdapterForShanchuApn(
                this));
        mListShanchuApn
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Intent i = new Intent(CalnetiaGuiGuoHouActivity.this,
                                PicDetaiActivity.class);
                        // position is the tapped item's index in the strip, so the third picture
                        // sends 2. With from set to 0, the detail screen can tell the tap came
                        // from this strip rather than the 4G strip.
                        i.putExtra("position", position);
                        i.putExtra("from", 0);
                        CalnetiaGuiGuoHouActivity.this.startActivity(i);
                        // Passing 0 for both the enter and exit animation turns the transition
                        // off, so the detail picture appears without a slide or fade.
                        overridePendingTransition(0 ,0);
                    }
                });


        //listView2
        mListDakai4G = (HorizontalListView) findViewById(R.id.hlv_2);
        mListDakai4G.setAdapter(new HorizontalListViewAdapterForDakai4G(
                this));
        mListDakai4G
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Intent i = new Intent(CalnetiaGuiGuoHouActivity.this,
                                PicDetaiActivity.class);
                        i.putExtra("position", position);
                        // from 1 marks the 4G strip. The same kind of position index is sent, so
                        // the pair (from, position) selects the picture.
                        i.putExtra("from", 1);
                        CalnetiaGuiGuoHouActivity.this.startActivity(i);
                        overridePendingTransition(0 ,0);
                    }
                });
    }

    /**
     * Attaches a confirmation dialog to each of the three action texts. Only the positive button
     * leaves this screen; the negative one just dismisses the dialog.
     */
    private void initbutton() {
        // 关闭网络漫游
        mGuanbiManyou = (TextView) findViewById(R.id.guanbishujumanyou);
        mGuanbiManyou.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(CalnetiaGuiGuoHouActivity.this).setTitle("关闭数据漫游")
                        .setMessage("是否关闭数据漫游？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Some devices have no activity for this settings action, and then
                                // startActivity throws ActivityNotFoundException. The catch turns
                                // that into a long toast asking the user to open the setting by
                                // hand instead of letting the screen crash.
                                try {
                                    Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(CalnetiaGuiGuoHouActivity.this, "无法打开网络操作设置，请尝试手动打开", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        // 开启4G
        mKaiqi4G = (TextView) findViewById(R.id.kaiqi4g);
        // Built the same way as the roaming button: the positive answer starts a settings intent
        // inside a try block and falls back to the same toast.
        mKaiqi4G.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(CalnetiaGuiGuoHouActivity.this).setTitle("开启4G")
                        .setMessage("是否开启4G？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(CalnetiaGuiGuoHouActivity.this, "无法打开网络操作设置，请尝试手动打开", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        // 删除APN
        mShanchuApn = (TextView) findViewById(R.id.shanchuapn);
        mShanchuApn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(CalnetiaGuiGuoHouActivity.this).setTitle("删除APN")
                        .setMessage("是否删除APN？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // ACTION_APN_SETTINGS opens the system access point list. The
                                    // code only opens that list; removing the profile is left to
                                    // the user there.
                                    Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Unlike the other two buttons, this failure text comes from a
                                    // string resource rather than a literal.
                                    Toast.makeText(CalnetiaGuiGuoHouActivity.this, R.string.unable_to_open_apn_setting, Toast.LENGTH_LONG).show();
                                }
                            }
                        }).setNegativeButton("否", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * Public with a single View parameter, which is the signature Android requires for a handler
     * named in a layout's onClick attribute. It just closes this screen.
     */
    public void onBackButtonClicked(View view) {
        finish();
    }
}
