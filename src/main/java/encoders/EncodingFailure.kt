/*
 * An IOException raised when no encoder can write a value.
 */
package encoders

import java.io.IOException

class EncodingFailure(message: String) : IOException(message)
