/*
 * Declares no state beyond its serialVersionUID, so any two instances carry the same data.
 */
package com.elvavo.channel.packet.store.dto;

import java.io.Serializable;

/**
 * A category of the store. This client reads none of its fields.
 */
public class ServerCategory implements Serializable {

    private static final long serialVersionUID = -8433081262591389525L;
}
