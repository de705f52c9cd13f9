// Stand-in for the image-loading library's request priority (see b_2).
package com.bumptech.glide

/**
 * Only IMMEDIATE exists in this stub, whereas the library's priority also has HIGH, NORMAL and
 * LOW.
 */
enum class h_2 {
    IMMEDIATE
}
