/*
 * Declares an empty public class with no members, state or behavior.
 */
package org.prirevia.clearimageiptv.data

public class PlaylistParseResultExternalSyntheticBackport0 {
}
