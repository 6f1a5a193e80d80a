package com.privenex.filemanager.webstorage.dropbox;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
