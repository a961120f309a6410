package com.pelririo.nelkano.extensions.runtime.android;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int component_transfer_downloading = 2131492904;
    public static int component_transfer_uploading = 2131492905;
    public static int component_transfer_cancelling = 2131492902;
    public static int component_transfer_channel = 2131492903;
  }
}
