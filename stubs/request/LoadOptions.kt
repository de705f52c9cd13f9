// Stand-in for the image-loading library's request options (see com.bumptech.glide.b_2).
package request

import com.bumptech.glide.h_2

class LoadOptions {
    private val values = HashMap<String, Any>()

    fun set(option: String, value: Any): LoadOptions = apply { values[option] = value }

    fun get(option: String): Any? = values[option]

    /** This stand-in loads at once on the executor it is given, whatever the priority. */
    fun priority(p: h_2): LoadOptions = this
}
