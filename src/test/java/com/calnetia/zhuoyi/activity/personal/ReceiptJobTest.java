package com.calnetia.zhuoyi.activity.personal;

import static com.calnetia.zhuoyi.JobSteps.answer;
import static com.calnetia.zhuoyi.JobSteps.tap;
import static com.calnetia.zhuoyi.JobSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.calnetia.zhuoyi.R;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * For an account of its own: invoices by amount (more than is invoiceable, or no number, is
 * refused) and by two purchases, one of quantity 2, each counted at what it cost (a third tick past
 * what is invoiceable is refused) (ReceiptApplyActivity); both lower what is still invoiceable by
 * the amount shown, and the invoiced purchases leave the choice and show in the invoice history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ReceiptJobTest {

    @Test
    public void invoicesAnAmountAndTwoPurchases() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13700137000", "123456");
        r.click(R.id.tab_personal);
        assertEquals(ReceiptActivity.class, r.click(R.id.pc_receipt).getClass());
        double rest = Double.parseDouble(((TextView) r.view(R.id.money_all)).getText().toString());
        assertEquals(145, rest, 0.001);
        r.type(R.id.receipt_money, String.valueOf(rest + 1));
        r.type(R.id.receipt_title, "卓易科技有限公司");
        r.type(R.id.receiver, "张明");
        r.type(R.id.receiver_phone, "13700137000");
        r.type(R.id.receiver_address, "深圳市南山区科技园1号");
        r.click(R.id.apply_receipt);
        assertEquals("不能大于可开金额", toast());
        r.type(R.id.receipt_money, ".");
        r.click(R.id.apply_receipt);
        assertEquals("开票金额必须大于0", toast());
        r.type(R.id.receipt_money, "10");
        r.click(R.id.apply_receipt);
        answer(r, AlertDialog.BUTTON_POSITIVE);
        assertEquals("开票成功，我们会尽快给您邮寄发票", toast());

        r.click(R.id.tab_by_bill);
        assertTrue(r.texts().toString(), r.texts().containsAll(List.of("40.00", "45.00", "60.00")));
        tap(r, "香港接听包");
        tap(r, "法国拨打包");
        tap(r, "美国通话包");
        assertEquals("超出可用金额了", toast());
        assertEquals(ReceiptApplyActivity.class, r.click(R.id.goto_apply).getClass());
        assertTrue(r.texts().contains("85.0"));
        r.type(R.id.receipt_apply_title, "卓易科技有限公司");
        r.type(R.id.receipt_apply_receiver, "张明");
        r.type(R.id.receipt_apply_phone, "13700137000");
        r.type(R.id.receipt_apply_address, "深圳市南山区科技园1号");
        assertEquals(ReceiptActivity.class, r.click(R.id.receipt_apply_submit).getClass());
        assertEquals(r.top().getString(R.string.receipt_apply_success), toast());

        r.back();
        r.click(R.id.pc_receipt);
        assertEquals(rest - 10 - 85, Double.parseDouble(((TextView) r.view(R.id.money_all)).getText().toString()), 0.001);
        r.click(R.id.tab_by_bill);
        assertFalse(r.texts().contains("香港接听包") || r.texts().contains("法国拨打包"));
        assertEquals(ReceiptHistoryActivity.class, r.click(R.id.btn_receipt_history).getClass());
        assertTrue(r.texts().containsAll(List.of("香港接听包", "￥40.00", "法国拨打包", "￥45.00")));
    }

    /**
     * Purchases of 0.10 and 0.20: both fit the 0.30 that may be invoiced, and once both are
     * unticked nothing is left to invoice.
     */
    @Test
    public void purchasesInCentsAddUpExactly() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13700137001", "123456");
        r.click(R.id.tab_personal);
        r.click(R.id.pc_receipt);
        r.click(R.id.tab_by_bill);
        tap(r, "澳洲接听包");
        tap(r, "澳洲拨打包");
        List<String> texts = r.texts();
        assertEquals("0.3", texts.get(texts.indexOf("已选金额（元）") + 1));
        tap(r, "澳洲接听包");
        tap(r, "澳洲拨打包");
        assertEquals(ReceiptActivity.class, r.click(R.id.goto_apply).getClass());
        assertEquals("开票金额必须大于0", toast());
    }
}
