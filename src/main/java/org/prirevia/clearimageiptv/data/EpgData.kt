/*
 * Bundles the parsed guide channels and programs with any non-fatal warnings.
 */
package org.prirevia.clearimageiptv.data

data class EpgData(
    val channels: List<EpgChannel>,
    val programs: List<EpgProgram>,
    val warnings: List<String> = emptyList()
)
