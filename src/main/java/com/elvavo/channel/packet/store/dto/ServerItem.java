/*
 * A bean for one store item, filled by Jackson from the server and written back out by toData.
 * isFreeItem derives the payment path from the price string, toData serializes through the shared
 * JsonMapper and logs errors instead of throwing them, and the nested Product enum gives applyings
 * a lenient decoder.
 */
package com.elvavo.channel.packet.store.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.io.Serializable;
import java.util.Set;

/**
 * An item of the store as the server describes it.
 */
public class ServerItem implements Serializable {

    private static final long serialVersionUID = -1420151402744221651L;

    /**
     * Kind of product an item is, as applyings report it. This client reads no value of it.
     */
    public enum Product {
        ;

        /**
         * A value this enum does not hold reads as null, so it does not fail the whole item.
         */
        @JsonCreator
        public static Product fromValue(String value) {
            // Matches the constant name exactly, capitals included; a null value matches nothing.
            for (Product product : values()) {
                if (product.name().equals(value)) {
                    return product;
                }
            }
            return null;
        }
    }

    protected String identifier;
    /**
     * Kept as text as the server formats it; in this class only whether it is empty matters.
     */
    protected String price;
    protected String icon;
    /**
     * A Set, so a category listed twice is kept once.
     */
    protected Set<String> categories;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Set<String> getCategories() {
        return categories;
    }

    public void setCategories(Set<String> categories) {
        this.categories = categories;
    }

    /**
     * An item without a price is free; a priced one goes through the store's payment.
     */
    @JsonIgnore
    public boolean isFreeItem() {
        // Null and the empty string both count as free: "" gives true and "0.99" gives false,
        // while a blank "  " is not empty and so counts as priced.
        return Strings.isNullOrEmpty(price);
    }

    /**
     * The item as JSON, kept with a purchase in progress. Null when it cannot be written; the
     * error is logged.
     */
    public String toData() {
        try {
            // Goes through the shared mapper, so the JSON follows whatever settings JsonMapper
            // applies everywhere else.
            return JsonMapper.getMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            ElvavoLog.logError("ServerItem.toData", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("identifier", identifier)
                .add("price", price)
                .add("icon", icon)
                .add("categories", categories)
                .toString();
    }
}
