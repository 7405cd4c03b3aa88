package com.unity3d.scar.adapter.common;

/**
 * An error that the adapter reports: its code, its message (may be null) and the params that go
 * with it, in a domain that each kind of error names.
 */
public abstract class m {
    private final c code;
    private final String message;
    private final Object[] params;

    public m(c code, String message, Object... params) {
        this.code = code;
        this.message = message;
        this.params = params;
    }

    public c getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object[] getParams() {
        return params;
    }

    public abstract String getDomain();
}
