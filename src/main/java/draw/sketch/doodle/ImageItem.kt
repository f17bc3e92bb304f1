package draw.sketch.doodle

/**
 * A row of the folders table (itemType 0, a tab) or of the files table (itemType 1, an image whose
 * parent is its tab's id). The fields are read as fields from Java.
 */
class ImageItem {
    @JvmField var id: String? = null
    @JvmField var name: String? = null
    @JvmField var parent: String? = null
    @JvmField var files: String? = null
    @JvmField var modified: Long = 0
    @JvmField var added: Long = 0
    @JvmField var itemType: Int = 0
}
