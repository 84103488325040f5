package com.arcsoft.demo.piclear;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
