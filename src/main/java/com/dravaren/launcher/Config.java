/*
 * Holds one compile-time constant flag, SHIPPING, which is set to true.
 */
package com.dravaren.launcher;

public final class Config
{
    public static final boolean SHIPPING = true;
}
