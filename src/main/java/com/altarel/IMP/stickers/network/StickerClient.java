/*
 * Builds a Retrofit service for the stickers endpoint and fetches the category list from it
 * synchronously. The constructor wires an OkHttp client with AuthInterceptor, a Gson converter and
 * the configured base URL. fetchCategories runs the call, converts each JSON category into a
 * StickerCategory, and returns the expiry date from the same response.
 */
package com.altarel.IMP.stickers.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.featuredtracks.network.AuthInterceptor;
import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

final class StickerClient
{

	public StickerNetworkService service;

	public StickerClient(Executor executor)
	{
		service = createRetrofit(executor, new AuthInterceptor()).create(StickerNetworkService.class);
	}

	private Retrofit createRetrofit(Executor executor, Interceptor interceptor)
	{
		final OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(interceptor);

		Gson gson = new GsonBuilder().create();
		String baseUrl = AppConfigProvider.getAppConfig().getStickersServiceUrl();
		// The executor only affects Retrofit's asynchronous callbacks; fetchCategories uses
		// execute, which runs on the calling thread.
		Retrofit retrofit = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create(gson)).callbackExecutor(
				executor).client(builder.build()).build();
		return retrofit;
	}

	public static Collection<? extends StickerCategory> toCategories(List<StickerCategoryJson> categories)
	{
		final ArrayList<StickerCategory> result = new ArrayList<StickerCategory>();
		for (StickerCategoryJson json : categories)
		{
			result.add(StickerCategoryJson.toStickerCategory(json));
		}
		return result;
	}

	public long fetchCategories(List<StickerCategory> result)
	{
		Call<StickersResultJson> callStickers = service.getCategories();

		try
		{
			final StickersResultJson body = callStickers.execute().body();
			// The whole list is converted before addAll, so a conversion failure leaves result
			// unchanged.
			result.addAll(toCategories(body.categories));
			return body.expiryDate;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, including a null body or category list, is printed and yields expiry 0
			// with nothing added.
			return 0;
		}
	}



}
