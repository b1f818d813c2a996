package parsing

import java.io.IOException

/** Input that does not follow its format. */
class MalformedDataException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        /**
         * Returns the exception. The caller throws it.
         */
        @JvmStatic
        fun malformed(message: String?, cause: Throwable?) = MalformedDataException(message, cause)
    }
}
