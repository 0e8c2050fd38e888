/*
 * Converts between dp and px with the app's display density; at density 2.0, for example, 10 dp
 * gives 20 px and 20 px gives 10 dp.
 */
package com.calnetia.zhuoyi.util;

import com.calnetia.zhuoyi.AppController;

public class DesityUtil {

    public static float dp2px(float dbValue) {

        float scale = AppController.getInstance().getResources()
                .getDisplayMetrics().density;

        return (dbValue * scale);

    }

    public static float px2dp(float pxValue) {

        float scale = AppController.getInstance().getResources()
                .getDisplayMetrics().density;

        return (pxValue / scale);

    }
}
