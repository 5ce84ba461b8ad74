package com.brisalia.ascia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
