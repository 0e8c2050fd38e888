/*
 * Keeps a store purchase as one row of the StoreTransaction table and updates the derived columns
 * as setters run. Each TransactionState has a collection priority, which is copied to
 * myCollectionPriority whenever the state is set. setItemId and setTransactionId give a record
 * whose two ids match a sorting value of 0 and the current time as purchase time. Otherwise,
 * setTransactionState stamps the purchase time for paid or claimed states and copies it, or the
 * current time, into transactionSortingValue. Names are stored as a JSON map, and store type,
 * state and product type are stored by enum name.
 */
package com.elvavo.database;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.channel.packet.store.enums.SocialType;
import com.elvavo.json.JsonMapper;
import com.elvavo.store.StoreType;

import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DBStoreTransaction extends DbRecord {

    /**
     * The states with a positive priority (Claimed 70, ClaimedNotViewed and ClaimedViewing 80,
     * DownloadAlready 60) are exactly the ones isClaimed accepts. CheckedOut, Paid,
     * ClaimedNotConsumed and Illegal have negative values.
     */
    public enum TransactionState {
        CheckedOut(-100000),
        Paid(-90000),
        ClaimedNotConsumed(-80000),
        Illegal(-1),
        Claimed(70),
        ClaimedNotViewed(80),
        ClaimedViewing(80),
        DownloadAlready(60);
        
        private final int mMyCollectionPriority;
        
        TransactionState(int priority) {
            mMyCollectionPriority = priority;
        }
        
        public int getPriority() {
            return mMyCollectionPriority;
        }
    }
    
    public final static ElvavoTable table = ElvavoTable.StoreTransaction;
    public final static String tableName = table.getTableName();

    /**
     * transactionId is UNIQUE, so the table holds at most one row per transaction id. If the
     * CREATE fails, index creation is skipped because both run in the same try.
     */
    protected static void createTable(SQLiteDatabase db) {
        final String tableSql = "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "itemId VARCHAR NOT NULL,"
                + "storeType VARCHAR,"
                + "transactionState VARCHAR NOT NULL,"
                + "transactionId VARCHAR NOT NULL,"
                + "purchasedTime INTEGER,"
                + "transactionSortingValue INTEGER,"
                + "names VARCHAR,"
                + "iconUrl VARCHAR,"
                + "productType VARCHAR,"
                + "beneficiaryType VARCHAR DEFAULT NULL,"
                + "beneficiarId VARCHAR DEFAULT NULL,"
                + "isConsumable INTEGER NOT NULL DEFAULT 0,"
                + "myCollectionPriority INTEGER,"
                + "UNIQUE(transactionId)"
                + ");";
        try {
            db.execSQL(tableSql);
            createIndexes(db);
        } catch (Exception e) {
            ElvavoLog.error("Error on create DBStoreTransaction", e);
        }
    }

    /**
     * Any failing statement throws out to createTable's catch, so the indexes after it are not
     * created.
     */
    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "_id"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "transactionId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "transactionSortingValue"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "itemId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "storeType"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "beneficiarId"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "beneficiaryType"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "isConsumable"));
        db.execSQL(ElvavoDatabaseHelper.createIndexSql(tableName, "myCollectionPriority"));
    }

    /**
     * All index drops share one try, so the first failure skips the rest of them. The table drop
     * has its own try and runs regardless.
     */
    protected static void dropTableAndIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "_id"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "transactionId"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "transactionSortingValue"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "itemId"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "storeType")); 
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "beneficiarId"));         
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "beneficiaryType"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "isConsumable"));
            db.execSQL(ElvavoDatabaseHelper.dropIndexSql(tableName, "myCollectionPriority"));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop index DBStoreTransaction", e);
        }
        try {
            db.execSQL(ElvavoDatabaseHelper.dropTableSql(tableName));
        } catch (Exception e) {
            ElvavoLog.error("Error on drop DBStoreTransaction", e);
        }
    }

    /**
     * Drops the table and creates it again, so every stored transaction is lost.
     */
    public static void recreateTable(SQLiteDatabase db) {
        dropTableAndIndexes(db);
        createTable(db);
    }

    protected DBStoreTransaction() {
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * A null id is ignored. When the new itemId equals the stored transactionId, the record gets
     * sorting value 0 and the current time as purchase time. For example, with transactionId
     * already "a", setting itemId "a" triggers it here; if itemId is set first, setTransactionId
     * triggers it.
     */
    public void setItemId(@Nonnull String itemId) {
        if (itemId != null) {
            setValue("itemId", itemId);
            if (isItemIdSameAsTransactionId()) {
                setTransactionSortingValue(0);
                setPurchasedTime(System.currentTimeMillis());
            }
        }
    }
    
    /**
     * Returns the itemId column.
     */
    public String getChatId() {
        return readValue("itemId");
    }
    
    public void setStoreType(@Nullable StoreType storeType) {
        setValue("storeType", storeType == null ? null : storeType.name());
    }

    public StoreType getStoreType() {
        final String stringStoreType = readValue("storeType");
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no StoreType
        // constant.
        return stringStoreType == null ? null : StoreType.valueOf(stringStoreType);
    }

    /**
     * A null state changes nothing. The id check uses the ids stored at call time, so a record
     * whose ids already match keeps its sorting value, such as the 0 set by setItemId.
     */
    public void setTransactionState(@Nonnull TransactionState state) {
        if (state != null) {
            if (!isItemIdSameAsTransactionId()) {
                switch (state) {
                    case Paid:
                    case ClaimedNotConsumed:
                    case Claimed:
                    case ClaimedNotViewed:
                    case ClaimedViewing:
                        // record the purchased time once paid or claimed, if not yet set
                        if (getPurchasedTime() == null) {
                            setPurchasedTime(System.currentTimeMillis());
                        }
                        break;
                    default:
                        break;
                }
                // A stored purchase time becomes the sorting value. With no purchase time yet, as
                // for a first CheckedOut, the current time is used and changes on each call.
                Long time = getPurchasedTime();
                
                if (time == null) {
                    setTransactionSortingValue(System.currentTimeMillis());
                } else {
                    setTransactionSortingValue(time);
                }
            }
            
            setValue("transactionState", state.name());
            // Keeps myCollectionPriority equal to the priority of the state just stored, for
            // example 70 for Claimed.
            setValue("myCollectionPriority", state.getPriority());
        }
    }

    public TransactionState getTransactionState() {
        final String stringTransactionState = readValue("transactionState");
        return stringTransactionState == null ? null : TransactionState.valueOf(stringTransactionState);
    }

    /**
     * The id is the table's unique key. The same matching-id rule as setItemId applies here,
     * checked against the stored itemId.
     */
    protected void setTransactionId(@Nonnull String transactionId) {
        if(transactionId != null) {
            setValue("transactionId", transactionId);
            if (isItemIdSameAsTransactionId()) {
                setTransactionSortingValue(0);
                setPurchasedTime(System.currentTimeMillis());
            }
        }
    }
    
    public String getTransactionId() {
        return readValue("transactionId");
    }

    public void setPurchasedTime(@Nonnegative long purchaseTime) {
        setValue("purchasedTime", purchaseTime);
    }

    public Long getPurchasedTime() {
        // Returns null when no purchase time is stored. setTransactionState relies on this to
        // stamp the time only once.
        return getLongOrNull("purchasedTime");
    }

    private void setTransactionSortingValue(@Nonnegative long sortingValue) {
        setValue("transactionSortingValue", sortingValue);
    }

    /**
     * A null map stores null. If Jackson fails to serialize, the error is logged and null is
     * stored too, which replaces any earlier names.
     */
    public void setNames(@Nullable Map<String, String> names) {
        String namesJson = null;
        if (names != null) {
            try {
                namesJson = JsonMapper.getMapper().writeValueAsString(names);
            } catch (JsonProcessingException e) {
                ElvavoLog.error("DBStoreTransaction.setName", e.getMessage(), e);
            }
        }
        
        setNamesJson(namesJson);
    }
    
    public void setNamesJson(@Nullable String json) {
        setValue("names", json);
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, String> getNames() {
        // Parses the names JSON back into a map. Missing JSON gives null, and unparseable JSON is
        // logged and also gives null.
        final String namesJson = readValue("names");
        if (namesJson != null) {
            try {
                return JsonMapper.getMapper().readValue(namesJson, Map.class);
            } catch (Exception ex) {
                ElvavoLog.error("DBStoreTransaction.getNames", ex.getMessage(), ex);
            }
        }

        return null;
    }

    public void setIconUrl(@Nullable String iconUrl) {
        setValue("iconUrl", iconUrl);
    }

    public String getIconUrl() {
        return readValue("iconUrl");
    }

    public void setProductType(@Nullable ServerItem.Product productType) {
        setValue("productType", productType == null ? null : productType.name());
    }

    public void setBeneficiarId(@Nullable String beneficiarId) {
        setValue("beneficiarId", beneficiarId);
    }

    public void setBeneficiaryType(@Nullable SocialType beneficiaryType) {
        setValue("beneficiaryType", beneficiaryType == null ? null : beneficiaryType.name());
    }
    
    public void setConsumable(boolean isConsumable) {
        // Stores the current time in milliseconds when consumable and 0 otherwise, so any non-zero
        // value means consumable.
        setValue("isConsumable", isConsumable ? System.currentTimeMillis(): 0);
    }

    /**
     * False whenever itemId is null, so a record with no ids set never counts as matching.
     */
    public boolean isItemIdSameAsTransactionId() {
        String itemId = getChatId();
        return itemId != null && itemId.equals(getTransactionId());
    }
    
    /**
     * True for Claimed, ClaimedNotViewed, ClaimedViewing and DownloadAlready. False for the other
     * states and when no state is stored.
     */
    public boolean isClaimed() {
        boolean isClaimed = false;
        TransactionState transactionState = getTransactionState();
        
        if (transactionState != null) {
            switch (transactionState) {
                case Claimed:
                case ClaimedNotViewed:
                case ClaimedViewing:
                case DownloadAlready:
                    isClaimed = true;
                    break;
                case CheckedOut:
                case ClaimedNotConsumed:
                case Illegal:
                case Paid:
                default:
                    break;
            }
        }
        return isClaimed;
    }
}
