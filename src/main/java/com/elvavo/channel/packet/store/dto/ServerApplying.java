/*
 * A plain bean that Jackson fills from the server's applyings; every field has a getter and
 * setter, and toString prints them all. The product field uses ServerItem.Product, whose fromValue
 * turns a string it does not know into null instead of failing the whole object.
 */
package com.elvavo.channel.packet.store.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * An item the user owns (an applying): the transaction that bought it and what the item is.
 */
public class ServerApplying implements Serializable {

    private static final long serialVersionUID = 4722001361185826215L;

    protected String transactionId;
    protected String item;
    /**
     * A primitive boolean, so it stays false when the JSON leaves it out.
     */
    protected boolean consumable;
    protected ServerItem.Product product;
    /**
     * Item names by language.
     */
    protected Map<String, String> name;
    /**
     * Kept as the raw string the server sends; nothing here resolves or loads it.
     */
    protected String icon;
    /**
     * Declared as a Collection, unlike ServerItem's Set, so a category name that is repeated is
     * kept as often as it was sent.
     */
    protected Collection<String> categories;
    /**
     * Stored as text and never parsed here; callers that compare or sort purchases must parse it
     * themselves.
     */
    protected String purchaseTimestamp;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    public ServerItem.Product getProduct() {
        return product;
    }

    public void setProduct(ServerItem.Product product) {
        this.product = product;
    }

    public Map<String, String> getName() {
        return name;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Collection<String> getCategories() {
        return categories;
    }

    public void setCategories(Collection<String> categories) {
        this.categories = categories;
    }

    public String getPurchaseTimestamp() {
        return purchaseTimestamp;
    }

    public void setPurchaseTimestamp(String purchaseTimestamp) {
        this.purchaseTimestamp = purchaseTimestamp;
    }

    /**
     * product prints as null whenever fromValue did not recognise the server's value.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("transactionId", transactionId)
                .add("item", item)
                .add("consumable", consumable)
                .add("product", product)
                .add("name", name)
                .add("icon", icon)
                .add("categories", categories)
                .add("purchaseTimestamp", purchaseTimestamp)
                .toString();
    }
}
