/*
 * Checks that GmaError keeps the domain, code, message and params it is given, both from a factory
 * fed ad metadata and from the constructor called with params only.
 */
package com.unity3d.scar.adapter.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GmaErrorTest {
    @Test
    public void factoryErrorCarriesItsCodeMessageAndParams() {
        GmaError error = GmaError.adNotLoaded(new com.unity3d.scar.adapter.common.scarads.c("home", "unit-1"));

        String message = "Cannot show ad that is not loaded for placement home";
        assertEquals("GMA", error.getDomain());
        assertEquals(c.AD_NOT_LOADED_ERROR, error.getCode());
        assertEquals(message, error.getMessage());
        // The params are expected to be the two metadata values with the built message appended as
        // a third entry.
        assertArrayEquals(new Object[]{"home", "unit-1", message}, error.getParams());
    }

    @Test
    public void constructorWithoutMessageKeepsOnlyTheParams() {
        GmaError error = new GmaError(c.NO_AD_ERROR, new Object[]{"home", "unit-1"});

        // With no message given, nothing is appended to the params.
        assertNull(error.getMessage());
        assertArrayEquals(new Object[]{"home", "unit-1"}, error.getParams());
    }
}
