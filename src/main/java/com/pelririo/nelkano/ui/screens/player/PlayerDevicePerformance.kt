/*
 * Groups nullable CPU, memory, battery temperature and GPU readings for the player.
 */
package com.pelririo.nelkano.ui.screens.player

data class PlayerDevicePerformance(
    val cpuPercent: Int?,
    val memoryMb: Long?,
    val batteryTemperatureTenths: Int?,
    val gpuPercent: Int?,
)
