/*
 * Serializable holder for a charging-rate set with id, carrier, start and end date strings, type,
 * an integer currency value and a list of rate entries. load fills it from an org.json object and
 * reads each key in its own try block, so a malformed value is logged and the remaining keys are
 * still read. Nested "rates" entries are parsed by ChargingRatesInfo.load and collected into a new
 * list. Absent keys leave the current values unchanged, so loading into an instance that already
 * holds data merges rather than resets.
 */
package com.elvavo.management.messages;

import com.elvavo.ElvavoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class ChargingRates implements Serializable {
    private String id;
    private String carrier;
    private String startDate;
    private String endDate;
    private String type;
    /**
     * Stays 0 when "currency" is missing or cannot be read.
     */
    private int currency;
    
    private List<ChargingRatesInfo> rates;
    
    public void load(JSONObject jObj){
        // A null object is ignored and the instance is left untouched.
        if(jObj == null) {
            return; // Cool, no issue
        }
        
        try{
            // Android's getString converts values that are not strings to text, so a numeric id of
            // 42 is stored as "42".
            if (jObj.has("id")) {
                this.id = jObj.getString("id");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("carrier")) {
                this.carrier = jObj.getString("carrier");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("startDate")) {
                this.startDate = jObj.getString("startDate");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("endDate")) {
                this.endDate = jObj.getString("endDate");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("type")) {
                this.type = jObj.getString("type");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            // getInt also accepts numeric strings and truncates fractions, so "3" and 3.7 both
            // give 3. Any other value throws, is logged and keeps the old value.
            if (jObj.has("currency")) {
                this.currency = jObj.getInt("currency");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        JSONArray jRates = null;
        try{
            if (jObj.has("rates")){
                // A "rates" value that is not an array throws here, and the rates field is left
                // unchanged.
                jRates = jObj.getJSONArray("rates");
            }
        } catch (Exception e) {
            ElvavoLog.logException(e.toString(), e);
        }
        
        // The list is replaced only when an array was read. An empty array yields an empty list,
        // while a missing key keeps the previous list, which is null on a new object.
        if (jRates != null){
            this.rates = new ArrayList<ChargingRatesInfo>();
            ChargingRatesInfo rate = null;
            for (int i = 0; i < jRates.length(); i++){
                // Each element has its own try: a number or a null entry makes getJSONObject
                // throw, is logged and is left out, so the list can be shorter than the array.
                try{
                    rate = new ChargingRatesInfo();
                    rate.load(jRates.getJSONObject(i));
                    this.rates.add(rate);
                } catch (Exception e) {
                    ElvavoLog.logException(e.toString(), e);
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }
    
    public List<ChargingRatesInfo> getRates() {
        return rates;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getRates.
     */
    public void setRates(List<ChargingRatesInfo> rates) {
        this.rates = rates;
    }
}
