/*
 * Fetches sticker categories synchronously and hands them, with their expiry date, to a callback
 * on the same thread; on failure the callback still runs, with an empty list and 0.
 */
package com.altarel.IMP.stickers.network;

import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class StickerFetcher
{

	public void fetch(final Callback callback)
	{

		// Runs callbacks directly on the calling thread
		class CurrentThreadExecutor implements Executor
		{
			@Override
			public void execute(Runnable r)
			{
				// Running inline keeps any Retrofit callbacks on the thread that called fetch.
				r.run();
			}
		}

		final Executor current = new CurrentThreadExecutor();

		List<StickerCategory> result = new ArrayList<StickerCategory>();
		StickerClient client = new StickerClient(current);

		long expirationDate = client.fetchCategories(result);
		callback.onResult(result, expirationDate);

	}

	public interface Callback
	{
		void onResult(List<StickerCategory> categories, long expirationDate);
	}

}
