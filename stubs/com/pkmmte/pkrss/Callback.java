/*
 * Stand-in for the PkRSS library (com.pkmmte.pkrss), which no registry serves: see PkRSS.java.
 */
package com.pkmmte.pkrss;

import java.util.List;

/**
 * Told about one feed load, always on the main thread.
 */
public interface Callback {
    void onPreload();

    void onLoaded(List<Article> newArticles);

    void onLoadFailed();
}
