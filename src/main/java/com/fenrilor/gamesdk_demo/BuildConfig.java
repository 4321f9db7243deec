package com.fenrilor.gamesdk_demo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
