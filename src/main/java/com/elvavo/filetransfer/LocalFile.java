/*
 * A FileSource backed by a java.io.File: size, path and name are read from the File on each call,
 * and close does nothing.
 */
package com.elvavo.filetransfer;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

class LocalFile extends FileSource {
    File file;

    LocalFile(String path) {
        file = new File(path);
    }

    LocalFile(File file) {
        this.file = file;
    }

    @Override
    public long getSize() {
        // File.length returns 0 for a missing file.
        return file.length();
    }

    @Override
    @Nonnull
    public String getPath() {
        return file.getPath();
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public String getName() {
        return displayName != null ? displayName : file.getName();
    }
}
