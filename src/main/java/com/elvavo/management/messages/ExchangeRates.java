/*
 * Serializable holder for an exchange-rate set with an id, a carrier and a list of
 * ExchangeRatesInfo entries, filled from an org.json object by load. Each key is read in its own
 * try block, so a bad value is logged and the rest still load. Missing keys leave fields
 * unchanged. GetRatesResponse.load creates these from its "exchangeRates" value, whether that
 * value is one object or an array.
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
public class ExchangeRates implements Serializable {
    private String id;
    private String carrier;
    private List<ExchangeRatesInfo> rates;
    
    public void load(JSONObject jObj){
        // A null object returns at once and leaves every field as it was.
        if(jObj == null) {
            return; // Cool, no issue
        }
        
        try{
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
        
        JSONArray jRates = null;
        try{
            // A "rates" value that is not an array throws, is logged and leaves the list
            // unchanged.
            if (jObj.has("rates")){
                jRates = jObj.getJSONArray("rates");
            }
        } catch (Exception e) {
            ElvavoLog.logException(e.toString(), e);
        }
        
        // Only an array that was read successfully replaces rates, and [] gives an empty list.
        if (jRates != null){
            this.rates = new ArrayList<ExchangeRatesInfo>();
            ExchangeRatesInfo rate = null;
            for (int i = 0; i < jRates.length(); i++){
                // A non-object element throws from getJSONObject, is logged and left out, and
                // later elements are still loaded.
                try{
                    rate = new ExchangeRatesInfo();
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

    public List<ExchangeRatesInfo> getRates() {
        return rates;
    }

    public void setRates(List<ExchangeRatesInfo> rates) {
        this.rates = rates;
    }
}
