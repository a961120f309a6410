/*
 * Pairs a zip entry with its list of string parts.
 */
package com.pelririo.nelkano.application

import java.util.zip.ZipEntry

private data class RtpZipEntry(val entry: ZipEntry, val parts: List<String>)
