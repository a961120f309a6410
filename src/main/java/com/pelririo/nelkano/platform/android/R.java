package com.pelririo.nelkano.platform.android;

public final class R {
  private R() {}
}
