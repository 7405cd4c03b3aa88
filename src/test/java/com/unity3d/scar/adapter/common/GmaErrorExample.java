package com.unity3d.scar.adapter.common;

import java.util.Arrays;

import org.junit.Test;

/**
 * Makes a few GMA errors from ad metadata, as an ads adapter does, and prints each one.
 */
public class GmaErrorExample {
    @Test
    public void run() {
        com.unity3d.scar.adapter.common.scarads.c metadata = new com.unity3d.scar.adapter.common.scarads.c("home_screen", "ca-unit-1234");

        print(GmaError.adNotLoaded(metadata));
        print(GmaError.loadError(metadata, "No fill"));
        print(GmaError.noAdError("home_screen", "ca-unit-1234", "Timed out"));
        print(GmaError.signalsError("Signals unavailable"));
        print(new GmaError(c.QUERY_NOT_FOUND_ERROR, new Object[]{"home_screen", "ca-unit-1234"}));
    }

    private static void print(GmaError error) {
        System.out.println(error.getDomain() + " " + error.getCode() + ": " + error.getMessage() + " " + Arrays.toString(error.getParams()));
    }
}
