/*
 * Stand-in for Fabric's Kit (a retired sign-in service's library, not served here): the common
 * type of the kits passed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
