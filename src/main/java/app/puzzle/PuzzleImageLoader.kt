package app.puzzle

import app.db.SourceContext
import com.gallavio.client.controller.Controller
import com.gallavio.client.source.ThumbnailsProvider
import com.gallavio.client.source.StorageRecord
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class PuzzleImageLoader : ImageProvider {
	override fun get(): Single<PieceSource> =
			getThumbnail().retry(2).onErrorResumeNext { getItemPath() }.map(PathToSource)

	/**
	 * Looked up again from the controller on every access.
	 */
	private val galleryPlugin: SourceContext
		get() {
			val controller = Controller.getInstance()
			// 2048 selects the gallery plugin
			return controller.contentStore.getSourceById(2048)
		}

	private fun getItemPath(): Single<String> {
		// If no matching picture exists, the null record makes this Single emit an error instead
		// of a value.
		return Single.fromCallable<StorageRecord> { pickRandomFilePicture() }
				.subscribeOn(Schedulers.io())
				.map(ItemToPath)
	}

	private fun getThumbnail(): Single<String> {
		return Single.just(ThumbnailsProvider(galleryPlugin, Controller.getInstance()))
				.subscribeOn(Schedulers.io())
				.map { t -> t.getThumbnailPath(pickRandomPicture(), galleryPlugin.table) }
	}

	private fun pickRandomPicture(): StorageRecord? {
		// Orders by RANDOM() with limit 1 to fetch one row; yields null when the query returns
		// null.
		return galleryPlugin.table.query(null, null, "media_type = 'picture'",
				null, null, null, null, "RANDOM()", "1", false)?.use { it.nextElement() }
	}

	private fun pickRandomFilePicture(): StorageRecord? {
		return galleryPlugin.table.query(null, null,
				"media_type = 'picture' AND item_path LIKE 'file://%'", null, null, null, null,
				"RANDOM()", "1", false)?.use { it.nextElement() }
	}
}
