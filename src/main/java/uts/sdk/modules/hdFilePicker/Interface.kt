package uts.sdk.modules.hdFilePicker

import io.dcloud.uts.UTSJSONObject

/** Options of fileSlect: called with the answer on success or failure, and when done. */
open class InfoOptions(
    open var success: ((res: Any) -> Unit)? = null,
    open var fail: ((res: Any) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
)

/** The options as the JSON object a JS page hands to fileSlectByJs. */
open class InfoOptionsJSONObject(
    open var success: ((res: Any) -> Unit)? = null,
    open var fail: ((res: Any) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSJSONObject()
