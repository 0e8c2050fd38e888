/*
 * Transfers money from the first seed account to the second through TransferActivity. Two attempts
 * are refused first: an amount one more than the balance, then a lone dot. A transfer of 10
 * returns to MainActivity and lowers the home balance by ten. The sender's history row is read by
 * position. After logging out and logging in as the receiver, the same time and amount must appear
 * as an incoming row.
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
 * A transfer of more than the balance, or of an amount that is no number, is refused; one
 * within it moves the money to the other account and shows, out and in, in the transfer history
 * of both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TransferJobTest {

    @Test
    public void transfersToAnotherAccount() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        BigDecimal before = homeBalance(r);
        r.click(R.id.tab_personal);
        assertEquals(TransferActivity.class, r.click(R.id.zhuaneng).getClass());
        r.type(R.id.transfer_phone, "13900139000");
        // The balance plus one is always over the balance, whatever amount the seed holds.
        r.type(R.id.transfer_amount, before.add(BigDecimal.ONE).toPlainString());
        r.type(R.id.user_password, "123456");
        r.click(R.id.transfer);
        assertEquals("余额不足", toast());
        // A lone dot gets the must-be-greater-than-zero toast, not a crash or a parse error.
        r.type(R.id.transfer_amount, ".");
        r.click(R.id.transfer);
        assertEquals("转赠金额必须大于0", toast());
        r.type(R.id.transfer_amount, "10");
        assertEquals(MainActivity.class, r.click(R.id.transfer).getClass());
        assertEquals("转赠成功", toast());
        assertEquals(before.subtract(BigDecimal.TEN), homeBalance(r));
        r.click(R.id.tab_personal);
        r.click(R.id.zhuaneng);
        assertEquals(TransferHistoryActivity.class, r.click(R.id.btn_transfer_history).getClass());
        // Indexes 2 to 5 of the screen texts are the first row's direction, counterpart, time and
        // amount; two texts come before the list.
        assertEquals(List.of("转出", "13900139000"), r.texts().subList(2, 4));
        // The time text is kept so the receiver's row can be matched to this very transfer.
        String when = r.texts().get(4);
        assertEquals("10.00", r.texts().get(5));

        // Two backs leave the history and transfer screens for the personal tab, where the
        // settings entry is.
        r.back();
        r.back();
        r.click(R.id.pc_setting);
        r.click(R.id.setting_logout);
        r.login("13900139000", "654321");
        r.click(R.id.tab_personal);
        r.click(R.id.zhuaneng);
        r.click(R.id.btn_transfer_history);
        // texts().toString() is the failure message, so a missing row prints the whole screen.
        assertTrue(r.texts().toString(), r.texts().containsAll(List.of("转入", "13800138000", when, "10.00")));
    }
}
