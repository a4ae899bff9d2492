package com.altarel.IMP.featuredtracks.network;

import com.altarel.IMP.featuredtracks.AuthUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the authorization header to every request of the featured track and sticker services.
 */
public final class AuthInterceptor implements Interceptor
{
	@Override
	public Response intercept(Chain chain) throws IOException
	{
		Request request = chain.request().newBuilder()
				.header("X-RSL-AUTHORIZATION", AuthUtils.createAuthToken())
				.build();
		return chain.proceed(request);
	}
}
