package thumbnail

import android.net.Uri

/** A video to take a thumbnail of: a file path or a content Uri, and the key of its result. */
class ThumbnailRequest(private val video: String, val key: String) {
    /** The video as the loader reads it; a plain path gives a Uri with no scheme. */
    fun source(): Uri = Uri.parse(video)
}
