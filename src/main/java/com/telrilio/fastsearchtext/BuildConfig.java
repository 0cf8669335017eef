package com.telrilio.fastsearchtext;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
