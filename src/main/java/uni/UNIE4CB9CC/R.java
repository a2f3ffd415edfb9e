package uni.UNIE4CB9CC;

public final class R {
  private R() {}

  public static final class drawable {
    public static int icon=0x7f0700c5;

    private drawable() {}
  }

  public static final class string {
    public static int app_name=0x7f0f001c;
    public static int dcloud_permission_write_external_storage_message=0x7f0f00f9;

    private string() {}
  }

  public static final class style {
    public static int DCloudActivityTheme=0x7f1000a4;
    public static int DCloudTranslucentTheme=0x7f1000a7;

    private style() {}
  }
}
