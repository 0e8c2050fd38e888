/*
 * Holds the provisioning data for an application: instance allocations, attributes, agreements, a
 * version upgrade, social networks and a device profile. Setting the attributes also rebuilds a
 * name-to-value map, so callers can look values up through getAttributeMap or through
 * getValueOfAttribute, which scans the collection instead. getAllocatedResource picks an
 * allocation by its type and by a priority attribute on that allocation. Failures in both lookups
 * are logged and reported as null rather than thrown.
 */
package com.elvavo.management.messages.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.elvavo.ElvavoLog;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMembers;

@KeepName
@KeepPublicClassMembers
public class MUMSApplicationProvisionalInformation {
	private Collection<MUMSInstanceAllocation> allocations;
	private Collection<MUMSAttribute> attributes;
	private Collection<Object> agreements;
	private MUMSVersionUpgrade versionUpgrade;
	private Collection<MUMSSocialNetwork> socialNetworks;
	private MUMSDeviceProfile deviceProfile;
	
	/**
	 * Derived from attributes and left out of JSON. It is filled only in setAttributes and is
	 * final, so getAttributeMap always hands out the same live map, whose contents each
	 * setAttributes call replaces.
	 */
	@JsonIgnore
	private final Map<String, String> attributeMap = Maps.newHashMap();

	public Collection<MUMSInstanceAllocation> getAllocations() {
		return allocations;
	}

	public void setAllocations(Collection<MUMSInstanceAllocation> allocations) {
		this.allocations = allocations;
	}

	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<MUMSAttribute> attributes) {
		this.attributes = attributes;
		
		// Cleared first so names from a previous collection don't linger, and a null collection
		// leaves the map empty. With duplicate names the last entry wins: [a=1, a=2] maps a to 2.
		attributeMap.clear();
		
		if (attributes != null)
		{
			for (MUMSAttribute attribute : attributes) {
				attributeMap.put(attribute.getName(), attribute.getValue());
			}
		}
	}

	public Collection<Object> getAgreements() {
		return agreements;
	}

	public void setAgreements(Collection<Object> agreements) {
		this.agreements = agreements;
	}

	public MUMSVersionUpgrade getVersionUpgrade() {
		return versionUpgrade;
	}

	public void setVersionUpgrade(MUMSVersionUpgrade versionUpgrade) {
		this.versionUpgrade = versionUpgrade;
	}

	public Collection<MUMSSocialNetwork> getSocialNetworks() {
		return socialNetworks;
	}

	public void setSocialNetworks(Collection<MUMSSocialNetwork> socialNetworks) {
		this.socialNetworks = socialNetworks;
	}
	
	public MUMSDeviceProfile getDeviceProfile() {
		return this.deviceProfile;
	}

	public void setDeviceProfile(MUMSDeviceProfile deviceProfile) {
		this.deviceProfile = deviceProfile;
	}
	
	public Map<String, String> getAttributeMap() {
		return attributeMap;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("allocations", allocations)
				.add("attributes", attributes)
				.add("agreements", agreements)
				.add("versionUpgrade", versionUpgrade)
				.add("socialNetworks", socialNetworks)
				.add("deviceProfile", deviceProfile)
			.toString();
	}

	/**
	 * Returns the value of the first attribute named name, so with [a=1, a=2] it gives 1 while the
	 * map gives 2. A null attributes collection or a null name raises an exception; that exception
	 * is logged and null is returned, the same result as no match.
	 */
	public String getValueOfAttribute(String name)
	{
		try 
		{
			String returnValue = null;
			for (Iterator<MUMSAttribute> iterator = attributes.iterator(); iterator.hasNext();)
			{
				MUMSAttribute element = iterator.next();
				if(name.equals(element.name))
				{
					returnValue = element.value; 
					break;
				}
			}
			return returnValue;
		} 
		catch (Exception e) 
		{
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
		}
		
		return null;
	}
	
	/**
	 * Returns the first allocation whose type equals type.getName() and whose
	 * "com.elvavo.resource.priority" attribute equals priority.name(). Returns null when none
	 * matches, when allocations is null, or on any exception, including a null priority.
	 */
	public MUMSInstanceAllocation getAllocatedResource(MUMSInstanceAllocation.Type type, MUMSInstanceAllocation.Priority priority)
	{
		// A null type throws here, outside the try. A null priority only reaches the catch and
		// yields null.
		Preconditions.checkNotNull(type);
		MUMSInstanceAllocation instanceAllocation = null;
		try 
		{
			boolean found = false;
			for (Iterator<MUMSInstanceAllocation> iterator = allocations.iterator(); iterator.hasNext();)
			{
				instanceAllocation = iterator.next();
				
				if(type.getName().equals(instanceAllocation.getType()))
				{
					// Only allocations of the requested type have their attributes scanned, and
					// found carries a match out to the outer loop. For example, with [A: type t,
					// priority p1; B: type t, priority p2] and a request for p2, A is rejected and
					// reset to null, then B is returned.
					for(Iterator<?> iterator2 = instanceAllocation.getAttributes().iterator();iterator2.hasNext();)
					{
						// An element that is not an MUMSAttribute throws ClassCastException here,
						// which the catch turns into a null result.
						MUMSAttribute element = (MUMSAttribute) iterator2.next();
						if("com.elvavo.resource.priority".equals(element.name) && priority.name().equals(element.value))
						{
							found = true;
							break;
						}
					}
				}
				
				if(found)
					break;
				
				// only an allocation matching both type and priority is returned
				instanceAllocation = null;
			}
		} 
		catch (Exception e) 
		{
			instanceAllocation = null;
			ElvavoLog.error("ElvavoConnect", e.getMessage(), e);
		}
		
		return instanceAllocation;
	}
	
}
