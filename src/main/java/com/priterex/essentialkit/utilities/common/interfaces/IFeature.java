/*
 * A feature that can report its name, as the example prints.
 */
package com.priterex.essentialkit.utilities.common.interfaces;

public interface IFeature
{
    String getFeatureName();
}
