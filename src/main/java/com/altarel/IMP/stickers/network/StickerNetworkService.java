package com.altarel.IMP.stickers.network;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Sticker service, relative to the configured stickers service URL.
 */
interface StickerNetworkService
{
	@GET("categories")
	Call<StickersResultJson> getCategories();
}
