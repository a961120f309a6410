/*
 * Stages of an update, from checking through downloading and installing, plus ERROR.
 */
package com.pelririo.nelkano.application

enum class AppUpdatePhase { IDLE, CHECKING, AVAILABLE, DOWNLOADING, READY, INSTALLING, ERROR }
