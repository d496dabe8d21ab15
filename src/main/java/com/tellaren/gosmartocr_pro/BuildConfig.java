package com.tellaren.gosmartocr_pro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
