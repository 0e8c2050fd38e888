/*
 * Abstract marker over ElvavoBaseIQ that adds no fields or behavior.
 */
package com.elvavo.channel.packet;

public abstract class AbstractElvavoIQ extends ElvavoBaseIQ {}
