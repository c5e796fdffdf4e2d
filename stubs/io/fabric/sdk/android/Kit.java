/*
 * Stand-in for the Fabric SDK's kit type, which no registry here serves: the common type of the
 * kits that Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
