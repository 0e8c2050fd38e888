/*
 * Serializable holder for one conversion entry: integer from and to currency values, a rate kept
 * as text, an integer precision and two display-format strings. load copies each key from an
 * org.json object in its own try block, so one malformed value is logged while the others still
 * load. Missing or unreadable keys keep the current values, which on a new object are 0 for the
 * ints and null for the strings.
 */
package com.elvavo.management.messages;

import com.elvavo.ElvavoLog;

import java.io.Serializable;

import org.json.JSONObject;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ExchangeRatesInfo implements Serializable {
    /**
     * Filled by getInt, which coerces its input, so "12" and 12.0 both give 12. Text that is not
     * numeric throws and is logged.
     */
    private int fromCurrency;
    private int toCurrency;
    /**
     * Kept as text: a JSON number 1.25 is stored as "1.25", and nothing in this class turns it
     * back into a number.
     */
    private String rate;
    /**
     * Read with getInt like the currency keys, so 2.9 is truncated to 2.
     */
    private int precision;
    /**
     * Both display formats are stored as given, and this class does not apply them.
     */
    private String displayFormatInDollar;
    private String displayFormatInCent;
    
    public void load(JSONObject jObj){
        // Returns at once for null, leaving all fields unchanged.
        if(jObj == null) {
            return; // Cool, no issue
        }
        
        try{
            if (jObj.has("fromCurrency")) {
                this.fromCurrency = jObj.getInt("fromCurrency");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("toCurrency")) {
                this.toCurrency = jObj.getInt("toCurrency");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("rate")) {
                this.rate = jObj.getString("rate");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("precision")) {
                this.precision = jObj.getInt("precision");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("displayFormatInDollar")) {
                this.displayFormatInDollar = jObj.getString("displayFormatInDollar");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("displayFormatInCent")) {
                this.displayFormatInCent = jObj.getString("displayFormatInCent");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
    }

    public int getFromCurrency() {
        return fromCurrency;
    }

    public void setFromCurrency(int fromCurrency) {
        this.fromCurrency = fromCurrency;
    }

    public int getToCurrency() {
        return toCurrency;
    }

    public void setToCurrency(int toCurrency) {
        this.toCurrency = toCurrency;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getDisplayFormatInDollar() {
        return displayFormatInDollar;
    }

    public void setDisplayFormatInDollar(String displayFormatInDollar) {
        this.displayFormatInDollar = displayFormatInDollar;
    }

    public String getDisplayFormatInCent() {
        return displayFormatInCent;
    }

    public void setDisplayFormatInCent(String displayFormatInCent) {
        this.displayFormatInCent = displayFormatInCent;
    }
}
