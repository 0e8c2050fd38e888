/*
 * Buys two area products with the balance of the first seed account. One area is reached by search
 * and the other by browsing its continent. The home balance is read once at the start and checked
 * after each purchase against the running total of prices. Asking for 100 days of the first
 * product costs more than the balance, so the confirm leads to a second dialog and then to
 * AccountRechargeActivity. Back on the pay screen, one day is bought instead. Afterwards the owned
 * plans and the spending records must show both purchases.
 */
package com.calnetia.zhuoyi.activity.market;

import static com.calnetia.zhuoyi.JobSteps.answer;
import static com.calnetia.zhuoyi.JobSteps.homeBalance;
import static com.calnetia.zhuoyi.JobSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.activity.MainActivity;
import com.calnetia.zhuoyi.activity.calnetia.AccountRechargeActivity;
import com.calnetia.zhuoyi.activity.calnetia.LiuliangTaocanActivity;
import com.calnetia.zhuoyi.activity.personal.BalanceActivity;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.List;

/**
 * The store lists the areas by continent; an area is found by search and another by its
 * continent; a product of each is bought with the balance, which becomes an owned plan and a
 * spending record. Asking for more days than the balance pays for leads to the top-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class StoreJobTest {

    @Test
    public void buysProductsOfTwoAreasWithTheBalance() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        BigDecimal before = homeBalance(r);
        r.click(R.id.calnetia_guonei);
        List<String> market = r.texts();
        // The market shows continents and their areas together in one list of texts.
        assertTrue(market.toString(), market.containsAll(List.of("亚洲", "日本", "香港", "北美洲", "美国", "欧洲", "法国")));

        // Area 1 by search (the pinyin of its name), its two products, too many days, then one.
        assertEquals(CountryListSearchActivity.class, r.click(R.id.serchlinler).getClass());
        r.type(R.id.edit_text, "ri");
        // settle lets the search filter that runs after typing finish before the results are read.
        AppRunner.settle();
        // Typing ri keeps 日本 in the results and drops 香港.
        assertTrue(r.texts().contains("日本") && !r.texts().contains("香港"));
        assertEquals(AreaPackageActivity.class, tap(r, "日本").getClass());
        assertTrue(r.texts().containsAll(List.of("日本4G流量日租", "日本7天畅游包")));
        tap(r, "日本4G流量日租");
        assertEquals(AreaPackagePayActivity.class, r.click(R.id.goto_pay).getClass());
        r.type(R.id.days, "100");
        r.click(R.id.goto_buy);
        // The first confirm starts the purchase. Because 100 days cost more than the balance, a
        // second dialog follows, and its positive button opens the top-up screen.
        answer(r, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AccountRechargeActivity.class, answer(r, AlertDialog.BUTTON_POSITIVE).getClass());
        r.back();
        // Back returns to the pay screen with its fields kept, so only the day count changes.
        r.type(R.id.days, "1");
        r.click(R.id.goto_buy);
        assertEquals(MainActivity.class, answer(r, AlertDialog.BUTTON_POSITIVE).getClass());
        // One day of the first product costs 25.00.
        assertEquals(before.subtract(new BigDecimal("25.00")), homeBalance(r));

        // Area 2 by its continent.
        r.click(R.id.calnetia_guonei);
        assertEquals(LiuliangTaocanActivity.class, tap(r, "欧洲").getClass());
        assertEquals(AreaPackageActivity.class, tap(r, "法国").getClass());
        tap(r, "欧洲多国流量日租");
        r.click(R.id.goto_pay);
        // The day field is left as it opens. This purchase costs 28.00, which brings the total to
        // 25.00 + 28.00 = 53.00.
        r.click(R.id.goto_buy);
        answer(r, AlertDialog.BUTTON_POSITIVE);
        assertEquals(before.subtract(new BigDecimal("53.00")), homeBalance(r));

        // Both are owned plans now, and spending records.
        r.click(R.id.calnetia_guonei);
        r.click(R.id.tab_yigoutaocan);
        List<String> plans = r.texts();
        // A count of 2 means the purchase added a row beside the one this product already had in
        // the account's list.
        assertEquals(plans.toString(), 2, plans.stream().filter("日本4G流量日租"::equals).count());
        assertTrue(plans.contains("欧洲多国流量日租"));
        r.back();
        assertEquals(BalanceActivity.class, r.click(R.id.text_balance).getClass());
        // Joining the texts with | checks that the product name is a whole text of its own,
        // followed by the next text.
        String records = String.join("|", r.texts());
        assertTrue(records, records.contains("欧洲多国流量日租|") && records.contains("- 28.00") && records.contains("- 25.00"));
    }
}
