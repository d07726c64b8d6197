package com.pelnetro.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
