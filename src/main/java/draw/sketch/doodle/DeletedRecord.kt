package draw.sketch.doodle

/**
 * Plain holder whose defaults stand until set: empty id, type 1, deleted 0.
 */
class DeletedRecord {
    var mRecordId: String = ""
    var mType: Int = 1
    var mDeleted: Long = 0

}
