package com.meldeto;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
