/*
 * Holds one File, set when the object is built and read through a getter.
 */
package com.evnelix.plugdj.android.avatar;

import java.io.File;

public final class AvatarFile {
    private File file;

    public AvatarFile(File file) {
        this.file = file;
    }

    public final File getFile() {
        return file;
    }
}
