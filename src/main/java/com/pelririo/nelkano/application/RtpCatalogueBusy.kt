/*
 * IOException raised when a catalogue or version lock is held elsewhere.
 */
package com.pelririo.nelkano.application

import java.io.IOException

class RtpCatalogueBusy : IOException("Los recursos RTP se están actualizando. Inténtalo de nuevo.")
