package com.gallavio.android.controller

import io.reactivex.functions.Function
import java.io.File

/**
 * Only wraps the path; the file is not checked for existence here.
 */
internal class PathToFileMapper : Function<String, File> {
    override fun apply(t: String): File {
        return File(t)
    }

    companion object {
        val instance = PathToFileMapper()
    }
}
