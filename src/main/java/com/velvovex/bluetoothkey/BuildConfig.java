package com.velvovex.bluetoothkey;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
