// Stand-in for the PkRSS feed library, which no registry here serves: it really fetches and parses RSS.
package com.pkmmte.pkrss;

import android.content.Context;

/**
 * Stand-in for PkRSS (the library is not served by any registry here): with(context).load(url)
 * gives a request that fetches and parses the RSS 2.0 document at that URL.
 */
public class PkRSS {

    private PkRSS() {
    }

    public static PkRSS with(Context context) {
        return new PkRSS();
    }

    public RequestCreator load(String url) {
        return new RequestCreator(url);
    }
}
