/*
 * Reasons reported to IExternalDataChangedListener when values change from outside.
 */
package com.priterex.essentialkit.cloudservices;

public enum ExternalChangeReason
{
    ServerSync,
    InitialSync,
    UserChange
}
