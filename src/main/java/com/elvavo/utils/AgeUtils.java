/*
 * Computes a whole-year age from a "year-month-day" string such as "2000-05-20", measured against
 * the current calendar or a supplied one. The one-argument form delegates to the two-argument form
 * with Calendar.getInstance().
 */
package com.elvavo.utils;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;

import java.util.Calendar;

import javax.annotation.Nonnull;

public class AgeUtils {
    public static int getAge(@Nonnull String birth){
        return getAge(birth, Calendar.getInstance());
    }
    public static int getAge(@Nonnull String birth, Calendar today) {
        int age = 0;
        if(Strings.isNullOrEmpty(birth)){
            ElvavoLog.debug("birthday is null , return 0");
            return age;
        }
        Calendar birthDay = Calendar.getInstance();
        // Splitting on "-" needs at least three numeric parts. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-digit parts throw NumberFormatException.
        String[] bs = birth.split("-");
        int month = Integer.parseInt(bs[1]);
        if(1<=month&&month<=12){
            month--;
        }else{
            month = 0;
        }
        birthDay.set(Integer.parseInt(bs[0]),month,Integer.parseInt(bs[2]));
        int year = today.get(Calendar.YEAR);
        int monthNow = today.get(Calendar.MONTH);
        int dayOfMonthNow = today.get(Calendar.DAY_OF_MONTH);
        int yearBirth = birthDay.get(Calendar.YEAR);
        int monthBirth = birthDay.get(Calendar.MONTH);
        int dayOfMonthBirth = birthDay.get(Calendar.DAY_OF_MONTH);
        // Example: birth 2000-05-20 and today 2024-05-19 give 24 here; the months match and day 19
        // < 20, so the result becomes 23.
        age = year - yearBirth;
        if (monthNow < monthBirth) {
            age--;
        } else if (monthBirth==monthNow) { // Equal, difference is in days
            if (dayOfMonthNow < dayOfMonthBirth) {
                age--;
            }
        }
        return age;
    }
}
