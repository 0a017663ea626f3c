/* Stand-in for twitpic4j (see TwitPic.java): the answer to an upload. */
package com.harrison.lee.twitpic4j;

public class TwitPicResponse {
    private final String mMediaUrl;

    TwitPicResponse(String mediaUrl) {
        mMediaUrl = mediaUrl;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }
}
