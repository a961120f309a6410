/*
 * Exception that keeps an HTTP status and puts it into its Spanish message.
 */
package com.pelririo.nelkano.community

class CommunityHttpError(val status: Int) :
    Exception("No se pudo completar la operación (HTTP $status)")
