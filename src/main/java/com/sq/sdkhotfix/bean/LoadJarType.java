package com.sq.sdkhotfix.bean;

/** How JarLoader brings the patch jar in; AUTO puts a DexClassLoader over it above the app's class loader. */
public enum LoadJarType {
    /**
     * The only mode this enum offers.
     */
    AUTO
}
