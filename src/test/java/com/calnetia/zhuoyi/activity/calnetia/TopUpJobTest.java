/*
 * Checks account top-up from the personal tab. The recharge screen shows the home balance, and a
 * money top-up needs an amount before it opens the payment screen. There each payment channel
 * fails or is cancelled and leaves the user on that screen. A short card key is refused, while a
 * full one adds 50.00 and returns to MainActivity. The balance is compared as a BigDecimal before
 * and after, and the history must list the new top-up.
 */
package com.calnetia.zhuoyi.activity.calnetia;

import static com.calnetia.zhuoyi.JobSteps.homeBalance;
import static com.calnetia.zhuoyi.JobSteps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * Topping up the account. By money the order reaches Alipay, UnionPay and WeChat, whose
 * stand-ins answer unpaid, so nothing is added; a short card key is refused; a card key adds its
 * value and shows in the top-up history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TopUpJobTest {

    @Test
    public void topsUpByCardWhilePaymentsStayUnpaid() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        BigDecimal before = homeBalance(r);
        r.click(R.id.tab_personal);
        assertEquals(AccountRechargeActivity.class, r.click(R.id.yimanyouchongzhi).getClass());
        // toPlainString matches the balance as the recharge screen prints it, without an exponent.
        assertTrue(r.texts().contains(before.toPlainString()));
        r.click(R.id.recharge_by_money);
        assertEquals("请选择充值金额", toast());
        r.click(R.id.recharge_50);
        // The same button that refused an empty choice opens the payment screen once 50 is picked.
        assertEquals(AccountPaymentActivity.class, r.click(R.id.recharge_by_money).getClass());
        r.click(R.id.alipay);
        assertEquals("支付失败", toast());
        // Each failed or cancelled payment keeps AccountPaymentActivity on top, so the next
        // channel can be tried in turn.
        assertEquals(AccountPaymentActivity.class, r.click(R.id.union_pay).getClass());
        assertEquals("支付已取消", toast());
        assertEquals(AccountPaymentActivity.class, r.click(R.id.weixin_pay).getClass());
        r.back();

        r.click(R.id.tab_by_card);
        // An eight-digit key is refused with the failure toast; the sixteen-digit key below
        // succeeds.
        r.type(R.id.card_key, "88001234");
        r.click(R.id.account_recharge_by_card);
        assertEquals("充值失败", toast());
        r.type(R.id.card_key, "8800123456785678");
        assertEquals(MainActivity.class, r.click(R.id.account_recharge_by_card).getClass());
        assertEquals("充值成功", toast());
        // Only the card's 50.00 reaches the balance; none of the payment attempts above adds
        // anything.
        assertEquals(before.add(new BigDecimal("50.00")), homeBalance(r));

        r.click(R.id.tab_personal);
        r.click(R.id.yimanyouchongzhi);
        assertEquals(AccountRechargeHistoryActivity.class, r.click(R.id.btn_account_recharge_history).getClass());
        // The history must hold the 50.00 just added and a 100.00 entry that this test did not
        // make. The screen texts serve as the failure message.
        assertTrue(r.texts().toString(), r.texts().containsAll(List.of("50.00", "100.00")));
    }
}
