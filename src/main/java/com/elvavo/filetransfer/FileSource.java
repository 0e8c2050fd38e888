/*
 * Describes a file to transfer by its path, name and size. An optional display name replaces the
 * real name, and the static factories wrap a path or a File as a LocalFile.
 */
package com.elvavo.filetransfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.annotation.Nonnull;

public abstract class FileSource {
    /**
     * Package-visible so that LocalFile.getName can use it when set.
     */
    String displayName;

    public static FileSource fromPath(@Nonnull String path)
            throws FileNotFoundException {
        return new LocalFile(path);
    }

    public static FileSource fromFile(@Nonnull File file)
            throws FileNotFoundException {
        return new LocalFile(file);
    }

    public final void setDisplayName(String name) {
        displayName = name;
    }

    abstract public long getSize();

    @Nonnull
    abstract public String getPath();

    @Nonnull
    abstract public String getName();

    abstract public void close() throws IOException;
}
