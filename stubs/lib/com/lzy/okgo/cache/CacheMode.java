package com.lzy.okgo.cache;

/**
 * Stand-in for OkGo 2's cache modes (com.lzy.okgo.cache.CacheMode): only NO_CACHE, the one the app
 * sets; the stand-in caches nothing.
 */
public enum CacheMode {
    NO_CACHE
}
