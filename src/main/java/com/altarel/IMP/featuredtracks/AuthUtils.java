package com.altarel.IMP.featuredtracks;

import android.util.Base64;

import com.altarel.util.IMPUtil;

import java.nio.charset.Charset;

/**
 * Builds the value of the X-RSL-AUTHORIZATION header that the cloud, sticker and featured track
 * services receive: this installation's id and the time of the request, Base64 encoded.
 */
public final class AuthUtils
{
	private AuthUtils()
	{
	}

	public static String createAuthToken()
	{
		String token = IMPUtil.getDeviceId() + ":" + (System.currentTimeMillis() / 1000);
		return Base64.encodeToString(token.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
