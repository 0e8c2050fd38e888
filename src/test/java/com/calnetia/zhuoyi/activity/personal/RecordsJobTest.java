/*
 * Logs in and opens the balance history, checking that its merged list of top-ups and spending
 * narrows under each popup filter. It then opens the purchase history, asks for a page past the
 * last one, and switches its status filter to apply and back to all. Each filter choice needs its
 * menu button clicked again first, because the popup closes after a pick.
 */
package com.calnetia.zhuoyi.activity.personal;

import static com.calnetia.zhuoyi.JobSteps.popup;
import static com.calnetia.zhuoyi.JobSteps.swipe;
import static com.calnetia.zhuoyi.JobSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.calnetia.zhuoyi.R;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The balance history merges top-ups and spending and filters them; the purchase history
 * pages through the purchases (the page after the last is empty) and filters by status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class RecordsJobTest {

    @Test
    public void balanceAndPurchaseHistories() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        r.click(R.id.tab_personal);
        assertEquals(BalanceActivity.class, r.click(R.id.pc_balance).getClass());
        // Top-ups show a plain amount and spending shows a minus sign and a space, both in one
        // list.
        assertTrue(r.texts().containsAll(List.of("充值卡", "100.00", "美国通话包", "- 60.00", "香港3天无限流量", "- 49.00")));
        r.click(R.id.btn_balance);
        popup(r, R.id.recharge_record);
        assertTrue(r.texts().contains("充值卡") && !r.texts().contains("美国通话包"));
        r.click(R.id.btn_balance);
        popup(r, R.id.buy_record);
        assertTrue(!r.texts().contains("充值卡") && r.texts().containsAll(List.of("美国通话包", "日本4G流量日租")));
        r.back();

        assertEquals(BillHistoryActivity.class, r.click(R.id.pc_bill_histroy).getClass());
        assertTrue(r.texts().containsAll(List.of("美国通话包", "￥60.00", "日本4G流量日租", "￥75.00", "香港3天无限流量", "￥49.00")));
        // Swiping down from the first row asks for the next page, which is empty, so the toast
        // reports that there are no more.
        swipe(r, ((ViewGroup) r.view(R.id.list_view_bills)).getChildAt(0), 300);
        assertEquals("没有更多订单了", toast());
        r.click(R.id.btn_bill_history);
        popup(r, R.id.bill_apply);
        // The apply filter leaves out 美国通话包.
        assertFalse(r.texts().contains("美国通话包"));
        r.click(R.id.btn_bill_history);
        popup(r, R.id.bill_all);
        assertTrue(r.texts().containsAll(List.of("美国通话包", "日本4G流量日租", "香港3天无限流量")));
    }
}
