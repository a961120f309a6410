package com.pelririo.nelkano.adapters.nativebridge;

public final class R {
    private R() { }
}
