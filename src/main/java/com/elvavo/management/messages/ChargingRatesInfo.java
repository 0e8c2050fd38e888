/*
 * Serializable holder for one rate entry: destination, name, package and area strings, a list of
 * destination prefixes, fee, rate and unit kept as text, and a blocked flag. load copies each
 * known key from an org.json object in its own try block, so an unreadable value is logged and the
 * other keys are still read. Absent keys keep their current values, and the prefix list accepts
 * two spellings of its key. ChargingRates.load builds one instance for each element of its "rates"
 * array.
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
public class ChargingRatesInfo implements Serializable {
    private String destinationCountryCode;
    private String name;
    private String packageId;
    private String homeArea;
    private String originArea;
    /**
     * The field and its accessors keep the "Prefixs" spelling, while load fills it from either
     * spelling of the key.
     */
    private List<String> destinationPrefixs;
    /**
     * The fee, rate and unit are stored as text, and nothing in this class parses them as numbers.
     */
    private String connectionFee;
    private String rate;
    private String rateUnit;
    /**
     * Defaults to false when "blocked" is missing or cannot be read.
     */
    private boolean blocked;
    
    public void load(JSONObject jObj){
        // Null input is ignored. No key read depends on another, so the order of reads does not
        // change the result.
        if(jObj == null) {
            return; // Cool, no issue
        }
        
        try{
            if (jObj.has("destinationCountryCode")) {
                this.destinationCountryCode = jObj.getString("destinationCountryCode");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("name")) {
                this.name = jObj.getString("name");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("packageId")) {
                this.packageId = jObj.getString("packageId");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("homeArea")) {
                this.homeArea = jObj.getString("homeArea");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if (jObj.has("originArea")) {
                this.originArea = jObj.getString("originArea");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        JSONArray jDestinationPrefixes = null;
        try{
            // The "destinationPrefixes" spelling wins when both keys are present;
            // "destinationPrefixs" is read only as a fallback.
            if (jObj.has("destinationPrefixes")){
                jDestinationPrefixes = jObj.getJSONArray("destinationPrefixes");
            }
            else if(jObj.has("destinationPrefixs")){
                jDestinationPrefixes = jObj.getJSONArray("destinationPrefixs");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        // An array that was read replaces the list, even when it is empty; otherwise the previous
        // list, or null, stays.
        if (jDestinationPrefixes != null) {
            this.destinationPrefixs = new ArrayList<String>();
            for (int i = 0; i < jDestinationPrefixes.length(); i++){
                // Each prefix is read on its own. getString turns a number into text, so 44 is
                // kept as "44", and an entry that fails is logged and skipped while the rest are
                // still added.
                try{
                    this.destinationPrefixs.add(jDestinationPrefixes.getString(i));
                } catch (Exception e){
                    ElvavoLog.logException(e.toString(), e);
                }
            }
        }
        
        try{
            // Read with getString, so a numeric 0.05 is stored as the string "0.05".
            if (jObj.has("connectionFee")) {
                this.connectionFee = jObj.getString("connectionFee");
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
            if (jObj.has("rateUnit")) {
                this.rateUnit = jObj.getString("rateUnit");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
        
        try{
            if(jObj.has("blocked")) {
                // getBoolean also accepts the strings "true" and "false" in any case. Other values
                // throw, are logged and leave blocked unchanged.
                this.blocked = jObj.getBoolean("blocked");
            }
        } catch (Exception e){
            ElvavoLog.logException(e.toString(), e);
        }
    }
    
    public String getDestinationCountryCode() {
        return destinationCountryCode;
    }
    public void setDestinationCountryCode(String destinationCountryCode) {
        this.destinationCountryCode = destinationCountryCode;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPackageId() {
        return packageId;
    }
    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }
    public String getHomeArea() {
        return homeArea;
    }
    public void setHomeArea(String homeArea) {
        this.homeArea = homeArea;
    }
    public String getOriginArea() {
        return originArea;
    }
    public void setOriginArea(String originArea) {
        this.originArea = originArea;
    }
    public List<String> getDestinationPrefixs() {
        return destinationPrefixs;
    }
    public void setDestinationPrefixs(List<String> destinationPrefixs) {
        this.destinationPrefixs = destinationPrefixs;
    }
    public String getConnectionFee() {
        return connectionFee;
    }
    public void setConnectionFee(String connectionFee) {
        this.connectionFee = connectionFee;
    }
    public String getRate() {
        return rate;
    }
    public void setRate(String rate) {
        this.rate = rate;
    }
    public String getRateUnit() {
        return rateUnit;
    }
    public void setRateUnit(String rateUnit) {
        this.rateUnit = rateUnit;
    }
    public boolean isBlocked() {
        return blocked;
    }
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
}
