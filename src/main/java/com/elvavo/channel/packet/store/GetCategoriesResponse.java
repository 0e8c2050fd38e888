/*
 * Store response listing ServerCategory entries under the Jackson type name GetCategoriesResponse.
 * Its list starts empty, and the setter rejects null.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.elvavo.channel.packet.store.dto.ServerCategory;

import java.util.List;

import javax.annotation.Nonnull;

@JsonTypeName("GetCategoriesResponse")
public class GetCategoriesResponse extends StoreResponse {

    private static final long serialVersionUID = -8258732848523512366L;

    /**
     * Default empty list, so a response whose JSON omits categories reads as empty rather than
     * null.
     */
    protected List<ServerCategory> categories = Lists.newArrayList();

    @Nonnull
    public List<ServerCategory> getCategories() {
        return categories;
    }

    public void setCategories(@Nonnull List<ServerCategory> categories) {
        // Throws NullPointerException with the message categories is null, so an explicit JSON
        // null for this property fails here.
        Preconditions.checkNotNull(categories, "categories is null.");
        this.categories = categories;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("categories", categories)
                .toString();
    }
}
