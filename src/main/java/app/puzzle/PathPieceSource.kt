package app.puzzle

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.gallavio.client.controller.Controller
import java.io.File
import java.io.FileNotFoundException

/**
 * A puzzle image read from a local file; the path may carry a "file://" scheme. The bitmap is
 * decoded on each call, subsampled so its longer side stays within MAX_SIDE.
 */
class PathPieceSource(private val path: String) : PieceSource {

    private val file: File
        get() = File(Uri.parse(path).path ?: path)

    override fun getBitmap(): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeFile(file.absolutePath, options)
            ?: throw FileNotFoundException("Unable to decode $path")
    }

    /**
     * An intent that shares the image file.
     */
    override fun intent(): Intent {
        val uri = Controller.getInstance().platformHelper.toUri(file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(send, null)
    }

    private companion object {
        const val MAX_SIDE = 2048
    }
}
