// Stand-in for an opened saved game in Google Play Games, which is not served here: not the real
// library.
package com.google.android.gms.games.snapshot;

public class a {
    private final e metadata;
    private final b contents;

    public a(e metadata, byte[] bytes) {
        this.metadata = metadata;
        this.contents = new b(bytes);
    }

    public e a0() {
        return metadata;
    }

    public b G1() {
        return contents;
    }
}
