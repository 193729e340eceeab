package com.veltevex.server.arguments;

/**
 * Which page of the server's KML list to fetch.
 */
public class KmlPageArg {
    /**
     * Entries skipped before the page begins; mTake is how many follow.
     */
    public final int mSkip;
    public final int mTake;

    public KmlPageArg(int skip, int take) {
        mSkip = skip;
        mTake = take;
    }
}
