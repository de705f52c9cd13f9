/*
 * A mutable holder for where a metadata root table and its vtable lie within buffer.
 */
package metadata

import java.nio.ByteBuffer

/** The root table of an emoji font's metadata list, and its vtable. */
class MetadataTable {
    lateinit var buffer: ByteBuffer
    var position = 0
    var vtableStart = 0
    var vtableSize = 0
}
