/*
 * Stand-in for KakaoTalk's KakaoLink helper (Kakao's SDK is served by no registry here). Builds
 * the kakaolink://sendurl intent that carries the link and message to the KakaoTalk app; it is
 * available only where an installed app handles that intent.
 */
package com.torvato.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KakaoLink {
	private final Context mContext;
	private final Intent mIntent;

	public KakaoLink(Context context, String url, String appId, String appVersion, String msg, String encoding)
			throws UnsupportedEncodingException {
		mContext = context;
		String uri = "kakaolink://sendurl?msg=" + URLEncoder.encode(msg, encoding)
				+ "&url=" + URLEncoder.encode(url, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVersion, encoding);
		mIntent = new Intent(Intent.ACTION_SEND, Uri.parse(uri));
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public boolean isAvailable() {
		return !mContext.getPackageManager().queryIntentActivities(mIntent, 0).isEmpty();
	}

	public Intent getIntent() {
		return mIntent;
	}
}
