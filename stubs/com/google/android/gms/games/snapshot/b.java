// Stand-in for a saved game's contents in Google Play Games, which is not served here: not the real
// library.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class b {
    private byte[] bytes;

    public b(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] R() throws IOException {
        return bytes.clone();
    }

    public boolean j0(byte[] bytes) {
        this.bytes = bytes.clone();
        return true;
    }
}
