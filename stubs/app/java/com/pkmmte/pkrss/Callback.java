// Stand-in for the PkRSS feed library, which no registry here serves: it really fetches and parses RSS.
package com.pkmmte.pkrss;

import java.util.List;

/**
 * Stand-in for PkRSS's Callback (the library is not served by any registry here): told before a
 * feed loads, with its articles, or that it failed.
 */
public interface Callback {
    void onPreload();

    void onLoaded(List<Article> newArticles);

    void onLoadFailed();
}
