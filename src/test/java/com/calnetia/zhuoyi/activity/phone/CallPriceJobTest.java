/*
 * Logs in and opens the call-price list, which is checked for letter order and for a jump from the
 * side index to Z. The filter is then tried with pinyin, with a Chinese name, with an unknown name
 * and with an empty text. Finally the test opens the remaining-minutes screen of the VoIP section
 * and checks that it lists only the account's call plan, its call-in line directly followed by its
 * call-out line.
 */
package com.calnetia.zhuoyi.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.calnetia.zhuoyi.R;
import com.calnetia.zhuoyi.view.SideBar;

import localserver.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The call prices of the server's voice areas under their letters, filtered by name or
 * pinyin; the remaining minutes of the account's phone plans, and of no other plan.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPriceJobTest {

    @Test
    public void pricesAreListedAndFilteredAndMinutesShown() throws Exception {
        AppRunner r = new AppRunner();
        r.login("13800138000", "123456");
        r.click(R.id.tab_phone);
        r.click(R.id.country_layout);
        ListView list = (ListView) r.view(R.id.list_view_call_price);
        // All six rows the adapter holds for the server's areas; the filters below are measured
        // against this count.
        assertEquals(6, list.getCount());
        List<String> texts = r.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("A", "澳大利亚", "0.99元/分钟", "F", "法国")));
        // Areas are ordered by letter, so 澳大利亚 comes before 法国.
        assertTrue(texts.indexOf("澳大利亚") < texts.indexOf("法国"));
        CallScreens.touchLetter((SideBar) r.view(R.id.side_bar), "Z");
        assertTrue(r.texts().containsAll(Arrays.asList("Z", "中国", "0.15元/分钟")));
        // The pinyin mei matches one area only.
        r.type(R.id.filter_edit, "mei");
        assertEquals(1, list.getCount());
        r.type(R.id.filter_edit, "法国");
        // Settling lets the filtered rows be laid out before their texts are read.
        AppRunner.settle();
        assertTrue(r.texts().contains("1.29元/分钟"));
        r.type(R.id.filter_edit, "火星"); // no such area: nothing listed
        assertEquals(0, list.getCount());
        // An empty filter brings back all six rows.
        r.type(R.id.filter_edit, "");
        assertEquals(6, list.getCount());
        r.back();

        r.click(R.id.tab_home);
        r.click(R.id.voipdianhua);
        r.click(R.id.shengyushichang);
        texts = r.texts();
        // The US call plan (type 212); the account's data plan is not among them.
        assertTrue(texts.toString(), texts.contains("美国通话包") && texts.contains("美国 T-Mobile"));
        assertFalse(texts.contains("日本4G流量日租"));
        // The texts are joined with | so that the regex sees the call-in line followed directly by
        // the call-out line.
        assertTrue(String.join("|", texts).matches(".*接听剩余\\d+分钟\\|拨打剩余\\d+分钟.*"));
    }
}
