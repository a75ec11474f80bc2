/*
 * Stand-in for Fabric's Kit: the type of the services Fabric.with takes.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
