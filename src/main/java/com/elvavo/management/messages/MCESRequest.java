package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonSubTypes({
	@JsonSubTypes.Type(value = MCESEarnCreditRequest.class, name = "EarnCreditRequest"),
	@JsonSubTypes.Type(value = MCESInviteMappingRequest.class, name = "InviteMappingRequest"),
})
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.PROPERTY,
		property = "@type")
public abstract class MCESRequest implements Serializable {
	private static final long serialVersionUID = 7611570293787067410L;
	protected String requestId;
	protected String username;
	protected String carrierName;
	
	// These two fields are transient, so Java serialization drops them. After deserialization they
	// come back as false and null and must be set again by the receiver.
	protected transient boolean genericOrigins;
	protected transient String genericRequestId;
	
	
	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}
	/**
	 * @param requestId the requestId to set
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}
	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * @return the carrierName
	 */
	public String getCarrierName() {
		return carrierName;
	}
	/**
	 * @param carrierName the carrierName to set
	 */
	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}
	/**
	 * @return the genericOrigins
	 */
	public boolean isGenericOrigins() {
		return genericOrigins;
	}
	/**
	 * @param genericOrigins the genericOrigins to set
	 */
	public void setGenericOrigins(boolean genericOrigins) {
		this.genericOrigins = genericOrigins;
	}
	/**
	 * @return the genericRequestId
	 */
	public String getGenericRequestId() {
		return genericRequestId;
	}
	/**
	 * @param genericRequestId the genericRequestId to set
	 */
	public void setGenericRequestId(String genericRequestId) {
		this.genericRequestId = genericRequestId;
	}
}
