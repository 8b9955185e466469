package art.lazying.musia

import java.io.IOException

/**
 * An error from an API call, thrown as an [IOException].
 *
 * @property status the HTTP status code.
 * @property code   the error code string, which is also the exception message.
 */
class CreatorApiError(
    val status: Int,
    val code: String,
) : IOException(code)
