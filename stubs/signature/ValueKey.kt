// Stand-in for the image-loading library's cache key (see com.bumptech.glide.b_2).
package signature

data class ValueKey(val value: Any?)
