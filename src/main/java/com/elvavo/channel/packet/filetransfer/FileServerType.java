/*
 * Holds only mfs, and the attribute text must match that constant name exactly.
 */
package com.elvavo.channel.packet.filetransfer;

/**
 * Kind of file server an allocation answers with. The constant names are the values of the
 * allocate element's type attribute.
 */
public enum FileServerType {
    mfs
}
