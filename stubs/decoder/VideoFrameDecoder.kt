// Stand-in for the image-loading library's video frame option (see com.bumptech.glide.b_2).
package decoder

object VideoFrameDecoder {
    /** The time of the frame to load, in milliseconds. */
    const val FRAME_TIME = "decoder.VideoFrameDecoder.FrameTime"
}
