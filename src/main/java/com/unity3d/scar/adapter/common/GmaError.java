/*
 * Builds errors in the "GMA" domain: each static factory pairs a fixed code from c with a message
 * and a params list, then hands them to the superclass m. The factories that take ad metadata pass
 * the metadata's c() and d() values followed by the message as params; the others pass only the
 * values they receive.
 */
package com.unity3d.scar.adapter.common;

public class GmaError extends m {
    public GmaError(c errorCode, String message, Object... params) {
        super(errorCode, message, params);
    }

    /**
     * The message passed to m is null; only the params carry detail.
     */
    public GmaError(c errorCode, Object... params) {
        super(errorCode, null, params);
    }

    public static GmaError adNotLoaded(com.unity3d.scar.adapter.common.scarads.c scarAdMetadata) {
        String message = String.format("Cannot show ad that is not loaded for placement %s", scarAdMetadata.c());
        return new GmaError(c.AD_NOT_LOADED_ERROR, message, scarAdMetadata.c(), scarAdMetadata.d(), message);
    }

    public static GmaError unsupported(String message) {
        return new GmaError(c.SCAR_UNSUPPORTED, message);
    }

    public static GmaError loadError(com.unity3d.scar.adapter.common.scarads.c scarAdMetadata, String message) {
        return new GmaError(c.INTERNAL_LOAD_ERROR, message, scarAdMetadata.c(), scarAdMetadata.d(), message);
    }

    public static GmaError showError(com.unity3d.scar.adapter.common.scarads.c scarAdMetadata, String message) {
        return new GmaError(c.INTERNAL_SHOW_ERROR, message, scarAdMetadata.c(), scarAdMetadata.d(), message);
    }

    public static GmaError signalsError(String message) {
        // The message is both the error text and the only param.
        return new GmaError(c.INTERNAL_SIGNALS_ERROR, message, message);
    }

    public static GmaError noAdError(String placementId, String adUnitId, String errorMessage) {
        // Takes the placement and ad unit ids directly, with no metadata object.
        return new GmaError(c.NO_AD_ERROR, errorMessage, placementId, adUnitId, errorMessage);
    }

    public static GmaError missingQueryInfo(com.unity3d.scar.adapter.common.scarads.c scarAdMetadata) {
        String message = String.format("Missing queryInfoMetadata for ad %s", scarAdMetadata.c());
        return new GmaError(c.QUERY_NOT_FOUND_ERROR, message, scarAdMetadata.c(), scarAdMetadata.d(), message);
    }

    @Override
    public String getDomain() {
        return "GMA";
    }
}
