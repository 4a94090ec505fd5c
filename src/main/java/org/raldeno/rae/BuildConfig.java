package org.raldeno.rae;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
