/*
 * An IOException subclass that carries only a message string.
 */
package org.prirevia.clearimageiptv.data

import java.io.IOException

class IptvException(message: String) : IOException(message)
