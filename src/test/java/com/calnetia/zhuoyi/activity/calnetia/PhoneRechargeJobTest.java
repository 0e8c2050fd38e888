/*
 * Buys a data package for the logged-in number and a credit package for a second number, paying
 * for both from the account balance. The balance is read on the home screen before and after the
 * purchases. JobSteps helpers wait for the carrier lookup, answer the confirm dialog and read the
 * latest toast, and each purchase ends back on MainActivity. The balance must fall by exactly the
 * two prices, and the balance page must list both spends.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import static com.calnetia.zhuoyi.JobSteps.answer;
import static com.calnetia.zhuoyi.JobSteps.homeBalance;
import static com.calnetia.zhuoyi.JobSteps.toast;
import static com.calnetia.zhuoyi.JobSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.List;

/**
 * Topping up phone numbers from the balance: data for the own number, credit for another
 * one, each with the packages of the number's carrier, which the lookup names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PhoneRechargeJobTest {

    @Test
    public void topsUpDataAndCreditOfTwoNumbers() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        BigDecimal before = homeBalance(r);
        r.click(R.id.tab_personal);
        assertEquals(PhoneRechargeActivity.class, r.click(R.id.guoneishoujichongzhi).getClass());
        // The carrier label appears only after the lookup completes, so the package list is
        // checked only once that label shows.
        waitFor(r, "（移动）");
        assertTrue(r.texts().containsAll(List.of("[13800138000]", "本机绑定号码", "100M", "价格：￥9.50", "1G")));
        r.click(R.id.recharge);
        // Recharging with no package selected is refused with a toast before any dialog appears.
        assertEquals("请选择流量", toast());
        r.click(R.id.recharge_0);
        r.click(R.id.recharge);
        assertEquals(MainActivity.class, answer(r, AlertDialog.BUTTON_POSITIVE).getClass());
        assertEquals("充值成功", toast());

        r.click(R.id.guoneishoujichongzhi);
        // The second tab sells credit instead of data, and typing a number that is not in the
        // contacts starts a new lookup.
        r.click(R.id.tab_by_money);
        r.type(R.id.phone, "13012345678");
        waitFor(r, "（联通）");
        assertTrue(r.texts().containsAll(List.of("不在通讯录中", "10元", "价格：￥9.98")));
        r.click(R.id.money_0);
        r.click(R.id.recharge);
        answer(r, AlertDialog.BUTTON_POSITIVE);
        assertEquals("充值成功", toast());

        r.click(R.id.tab_home);
        // 9.50 for the data package plus 9.98 for the credit package gives 19.48. BigDecimal
        // equals also compares scale, so the home balance must be read with two decimals.
        assertEquals(before.subtract(new BigDecimal("19.48")), homeBalance(r));
        r.click(R.id.text_balance);
        assertTrue(r.texts().containsAll(List.of("流量充值 100M 13800138000", "- 9.50", "话费充值 10元 13012345678", "- 9.98")));
    }
}
