/*
 * Reads a staged package file by passing a FileInputStream over it to readPackage.
 */
package com.pelririo.nelkano.extensions.runtime.android

import java.io.File
import java.io.FileInputStream

private fun AndroidExtensionOwner.readStagedPackage(file: File): VerifiedPackage =
    readPackage(FileInputStream(file))
