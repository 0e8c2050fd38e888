/*
 * A plain Jackson bean for one checkout: the caller fills it through the setters, Jackson writes
 * it under its type name, and toString lists every field for logging. Nothing here checks which
 * fields are set or how they relate, so the caller picks the combination for the recipient the
 * checkout is meant for.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.channel.packet.store.enums.PaymentType;
import com.elvavo.channel.packet.store.enums.SocialType;

import java.util.Map;

/**
 * Asks the server to open a transaction for an item, for the user himself, for a beneficiary or
 * for a social network friend. The reply carries the transaction id.
 */
@JsonTypeName("CheckoutRequest")
public class CheckoutRequest extends StoreRequest {

    private static final long serialVersionUID = -4612384713400364520L;

    /**
     * The item being checked out, held as a plain string.
     */
    private String item;
    /**
     * One of PaymentType's two constants, Android or Free; null unless the caller sets it.
     */
    private PaymentType paymentType;
    /**
     * Free-form string pairs stored by reference as the caller hands them over, so later changes
     * to that map show up when the request is written.
     */
    private Map<String, String> attributes;
    private String beneficiaryName;
    /**
     * SocialType holds only FACEBOOK, so that is the one value this field can take besides null.
     */
    private SocialType socialType;
    /**
     * Each social id travels with the name stored beside it; nothing here checks that both or
     * neither are set.
     */
    private String socialId;
    private String socialName;
    private String beneficiarySocialId;
    private String beneficiarySocialName;

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public SocialType getSocialType() {
        return socialType;
    }

    public void setSocialType(SocialType socialType) {
        this.socialType = socialType;
    }

    public String getSocialId() {
        return socialId;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public String getSocialName() {
        return socialName;
    }

    public void setSocialName(String socialName) {
        this.socialName = socialName;
    }

    public String getBeneficiarySocialId() {
        return beneficiarySocialId;
    }

    public void setBeneficiarySocialId(String beneficiarySocialId) {
        this.beneficiarySocialId = beneficiarySocialId;
    }

    public String getBeneficiarySocialName() {
        return beneficiarySocialName;
    }

    public void setBeneficiarySocialName(String beneficiarySocialName) {
        this.beneficiarySocialName = beneficiarySocialName;
    }

    /**
     * Includes requestId from StoreRequest; a null field prints as null, and the attributes map
     * prints through its own toString.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("item", item)
                .add("paymentType", paymentType)
                .add("attributes", attributes)
                .add("beneficiaryName", beneficiaryName)
                .add("socialType", socialType)
                .add("socialId", socialId)
                .add("socialName", socialName)
                .add("beneficiarySocialId", beneficiarySocialId)
                .add("beneficiarySocialName", beneficiarySocialName)
                .toString();
    }
}
