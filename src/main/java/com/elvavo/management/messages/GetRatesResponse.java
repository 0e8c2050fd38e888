/*
 * Response object whose load parses a JSON rates reply by hand with org.json. It keeps the raw
 * text, reads the two etags, builds ChargingRates from the "chargingRates" array and builds
 * ExchangeRates from "exchangeRates", which may come as a single object or as an array. Each read
 * is guarded, so malformed parts are logged and skipped instead of ending the load. The etag
 * getters and getResponseText never return null and give an empty string instead.
 */
package com.elvavo.management.messages;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoBaseIQ;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import proguard.annotation.KeepClassMembers;

@JsonTypeInfo(include=JsonTypeInfo.As.PROPERTY, property="@type", use=JsonTypeInfo.Id.NAME)
@JsonTypeName("GetRatesResponse")
@KeepClassMembers
public class GetRatesResponse extends ElvavoBaseIQ implements Serializable {
    private String chargingRateEtag;
    private String exchangeRateEtag;
    private List<ChargingRates> chargingRates;
    private List<ExchangeRates> exchangeRates;
    
    /**
     * Holds the raw text passed to load, which getResponseText returns.
     */
    private String mJsonData = null;
    
    public void load(String jsonData){
        // Null or empty input returns at once and keeps any earlier state, including the raw text.
        if(TextUtils.isEmpty(jsonData)) {
            return; // Cool, no issue
        }
        // Stored before parsing, so getResponseText still returns the text when it is not valid
        // JSON.
        mJsonData = jsonData;
        
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject (jsonData);
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        // Parsing failed: the raw text stays stored, but no other field changes.
        if (dataObj == null)
            return;
        
        try{
            // load never resets fields, so missing keys keep earlier values, and a second call
            // merges into the results of the first.
            if (dataObj.has("chargingRateEtag")) {
                this.chargingRateEtag = dataObj.getString("chargingRateEtag");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (dataObj.has("exchangeRateEtag")) {
                this.exchangeRateEtag = dataObj.getString("exchangeRateEtag");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        JSONArray jChargingRates = null;
        try{
            if (dataObj.has("chargingRates")){
                jChargingRates = dataObj.getJSONArray("chargingRates");
            }
        } catch (Exception e) {
            ElvavoLog.logException(e.toString(), e);
        }
        
        if (jChargingRates != null){
            this.chargingRates = new ArrayList<ChargingRates>();
            ChargingRates rate = null;
            // A null or non-object element throws from getJSONObject and is logged, unlike the
            // exchange-rate array below, which skips nulls without logging.
            for (int i = 0; i < jChargingRates.length(); i++){
                try{
                    rate = new ChargingRates();
                    rate.load(jChargingRates.getJSONObject(i));
                    this.chargingRates.add(rate);
                } catch (Exception e) {
                    ElvavoLog.logException(e.toString(), e);
                }
            }
        }
        
        try{
            if (dataObj.has("exchangeRates")){
                // The list is created as soon as the key exists, so a value that is neither an
                // object nor an array leaves an empty list rather than null.
                this.exchangeRates = new ArrayList<ExchangeRates>();
                
                // exchangeRates may be a single object or an array
                Object objExchangeRates = dataObj.get("exchangeRates");
                // Single-object form: exactly one ExchangeRates is added, and any failure here is
                // caught by the outer try, since this branch has none of its own.
                if (objExchangeRates instanceof JSONObject){                    
                    JSONObject exchObj = (JSONObject) objExchangeRates;
                    
                    ExchangeRates exchangeRate = new ExchangeRates();
                    exchangeRate.load(exchObj);
                    exchangeRates.add(exchangeRate);
                }
                else if (objExchangeRates instanceof JSONArray){                    
                    JSONArray jExchangeRates = (JSONArray) objExchangeRates;
                    
                    ExchangeRates exchangeRate = null;
                    for (int i = 0; i < jExchangeRates.length(); i++){
                        try{
                            exchangeRate = new ExchangeRates();
                            // Null entries are skipped without logging, and the ExchangeRates
                            // created for them is discarded.
                            if (!jExchangeRates.isNull(i)){
                                exchangeRate.load(jExchangeRates.getJSONObject(i));
                                exchangeRates.add(exchangeRate);
                            }
                        } catch (Exception e) {
                            ElvavoLog.logException(e.toString(), e);
                        }
                    }
                }
                else {
                    // Reached for JSON null, strings, numbers and booleans; the list stays empty.
                    ElvavoLog.error("exchangeRates not found");
                }
            }
        } catch (Exception e) {
            ElvavoLog.logException(e.toString(), e);
        }
    }

    public String getChargingRateEtag() {
        // Returns "" for both null and empty values, so callers can pass the result on without a
        // null check.
        return !TextUtils.isEmpty(chargingRateEtag) ? chargingRateEtag : "";
    }

    public void setChargingRateEtag(String chargingRateEtag) {
        this.chargingRateEtag = chargingRateEtag;
    }

    public String getExchangeRateEtag() {
        return !TextUtils.isEmpty(exchangeRateEtag) ? exchangeRateEtag : "";
    }

    public void setExchangeRateEtag(String exchangeRateEtag) {
        this.exchangeRateEtag = exchangeRateEtag;
    }

    public List<ChargingRates> getChargingRates() {
        return chargingRates;
    }

    public void setChargingRates(List<ChargingRates> chargingRates) {
        this.chargingRates = chargingRates;
    }

    public List<ExchangeRates> getExchangeRates() {
        return exchangeRates;
    }

    public void setExchangeRates(List<ExchangeRates> exchangeRates) {
        this.exchangeRates = exchangeRates;
    }
    
    public String getResponseText(){
        // Returns the raw text exactly as it was passed to load, or "" before any load with
        // non-empty input.
        return TextUtils.isEmpty(mJsonData) ? "" : mJsonData;
    }
}
