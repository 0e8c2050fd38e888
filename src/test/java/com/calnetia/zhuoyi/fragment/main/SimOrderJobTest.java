/*
 * Walks a SIM card order through the app against the local server. The buy button stays disabled
 * until a region, city and address are filled. A quantity the balance cannot cover sends the
 * payment on to the top-up screen. A smaller quantity is paid, and the home balance must drop by
 * exactly the order total, which the balance records then list.
 */
package com.calnetia.zhuoyi.fragment.main;

import static com.calnetia.zhuoyi.JobSteps.answer;
import static com.calnetia.zhuoyi.JobSteps.homeBalance;
import static com.calnetia.zhuoyi.JobSteps.tap;
import static com.calnetia.zhuoyi.JobSteps.toast;
import static com.calnetia.zhuoyi.JobSteps.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.activity.calnetia.AccountRechargeActivity;
import com.calnetia.zhuoyi.activity.market.RegionActivity;
import com.calnetia.zhuoyi.activity.market.SIMPaymentActivity;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.List;

/**
 * A SIM card order (SIMFragment, RegionActivity, SIMPaymentActivity) paid with the balance;
 * an order the balance does not cover leads to the top-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SimOrderJobTest {

    @Test
    public void ordersTwoCardsToAProvince() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        // Read before ordering, so the last check measures the drop rather than an absolute
        // balance.
        BigDecimal before = homeBalance(r);
        r.click(R.id.calnetia_guonei);
        r.click(R.id.tab_by_sim);
        // The form shows the account holder and number in brackets, plus the price figures the
        // totals below are computed from.
        assertTrue(r.texts().containsAll(List.of("[张明]", "[13800138000]", "30.0", "10.0", "5.0", "35.0")));
        assertFalse(r.view(R.id.goto_buy).isEnabled());
        assertEquals(RegionActivity.class, r.click(R.id.region_layout).getClass());
        tap(r, "广东省");
        r.type(R.id.city, "深圳市");
        r.type(R.id.receiver_address, "南山区科技园1号");
        assertTrue(r.texts().contains("广东省") && r.view(R.id.goto_buy).isEnabled());

        // 20 cards: (30 - 5) * 20 + 10 is more than the balance.
        r.type(R.id.quantity, "20");
        // The total is checked only after a touch on its field, so the figure reflects the
        // quantity just typed.
        touch(r, r.view(R.id.total));
        assertTrue(r.texts().contains("510.0"));
        r.click(R.id.goto_buy);
        assertEquals(SIMPaymentActivity.class, answer(r, AlertDialog.BUTTON_POSITIVE).getClass());
        r.click(R.id.sim_payment_pay);
        // Paying shows a dialog, and its positive answer leads to the top-up because 510.0 is more
        // than the balance.
        assertEquals(AccountRechargeActivity.class, answer(r, AlertDialog.BUTTON_POSITIVE).getClass());
        // Two backs leave the top-up and payment screens, landing on the form with region and
        // address still filled.
        r.back();
        r.back();

        r.type(R.id.quantity, "2");
        touch(r, r.view(R.id.total));
        r.click(R.id.goto_buy);
        assertEquals(SIMPaymentActivity.class, answer(r, AlertDialog.BUTTON_POSITIVE).getClass());
        // 2 cards at 30 - 5 each make 50, and adding 10 gives 60.00. The address is province, city
        // and street run together.
        assertTrue(r.texts().containsAll(List.of("2", "张明", "广东省深圳市南山区科技园1号", "60.00")));
        assertEquals(MainActivity.class, r.click(R.id.sim_payment_pay).getClass());
        assertEquals("下单成功，我们会尽快为您寄出", toast());
        // BigDecimal equality also compares scale, so homeBalance must return two decimals for
        // this to hold.
        assertEquals(before.subtract(new BigDecimal("60.00")), homeBalance(r));
        r.click(R.id.text_balance);
        String records = String.join("|", r.texts());
        // Joining the texts with "|" makes the first check require the order's label to end one
        // text exactly.
        assertTrue(records, records.contains("捷游宝卡 ×2|") && records.contains("- 60.00"));
    }
}
