/*
 * Plain mutable holder for one deleted record's id, type code and deletion value, exposed as Java
 * fields.
 */
package draw.sketch.doodle

class DeletedRecord {
    @JvmField var mRecordId: String = ""
    @JvmField var mType: Int = 1
    @JvmField var mDeleted: Long = 0

}
