package com.zalsanix.dailytargum;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
