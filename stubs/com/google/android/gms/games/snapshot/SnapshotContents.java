// Stand-in for a saved game's contents in Google Play Games, which is not served here: not the real
// library.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] bytes;
    private boolean closed;

    public SnapshotContents(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] readFully() throws IOException {
        if (closed)
            throw new IOException("The contents are closed");
        return bytes.clone();
    }

    /** A committed, discarded or resolved snapshot's contents can't be read again. */
    public void close() {
        closed = true;
    }

    public boolean writeBytes(byte[] bytes) {
        this.bytes = bytes.clone();
        return true;
    }
}
