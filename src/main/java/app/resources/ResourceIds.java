/*
 * Three fixed int identifiers declared as compile-time constants, so code that refers to them gets
 * their values copied in when it compiles.
 */
package app.resources;

public final class ResourceIds {
    public static final int resIdA = 0x7f0b0002;
    public static final int resIdB = 0x7f0b0023;
    public static final int resIdC = 0x7f0b003c;
}
