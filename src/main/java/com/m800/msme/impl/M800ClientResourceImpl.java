/*
 * Adapts a native MSMEClientResource to the M800ClientResource API. Every getter and setter
 * forwards directly to the wrapped object, which holds the host, port, type, protocol and
 * priority.
 */
package com.m800.msme.impl;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEClientResource;
import com.m800.msme.jni.StringMap;

public class M800ClientResourceImpl extends M800ClientConfiguration.M800ClientResource{
	private final MSMEClientResource resource;

	public M800ClientResourceImpl(){
		// A new native resource starts from an empty StringMap, while the protected constructor
		// instead wraps a resource that already exists.
		resource = MSMEClientResource.createResource(new StringMap());
	}
	
	protected M800ClientResourceImpl(MSMEClientResource resource){
		this.resource = resource;
	}
	
	/**
	 * Gives package code access to the wrapped native object.
	 */
	protected MSMEClientResource getResource(){
		return resource;
	}
	
	@Override
	public String getHost() {
		return resource.host();
	}
	
	@Override
	public void setHost(String host) {
		resource.setHost(host);
	}
	
	@Override
	public int getPort() {
		return resource.port();
	}
	
	@Override
	public void setPort(int port) {
		resource.setPort(port);
	}
	
	@Override
	public String getType() {
		return resource.type();
	}

	@Override
	public void setType(String type) {
		resource.setType(type);
	}
	
	@Override
	public String getProtocol() {
		return resource.protocol();
	}

	@Override
	public void setProtocol(String protocol) {
		resource.setProtocol(protocol);
	}
	
	@Override
	public String getPriority() {
		return resource.priority();
	}

	@Override
	public void setPriority(String priority) {
		resource.setPriority(priority);
	}
}
