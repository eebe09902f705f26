package ru.ok.tracer.lite.performance.metrics;

public final class R {
  private R() {}

  public static final class raw {
    private raw() {}

    public static int rootca_ssl_rsa2022 = 2131689476;

    public static int ru_ok_tracer_keep = 2131689477;
  }
}
