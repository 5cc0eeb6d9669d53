package cm.ict4u.zbilling.net.pos;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070072;

    public static int ic_launcher_foreground = 0x7f070073;

    public static int ic_zbilling_mark = 0x7f070074;
  }

  public static final class font {
    private font() {}

    public static int space_mono_bold = 0x7f080000;

    public static int space_mono_regular = 0x7f080001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_ZBillingNetPOS = 0x7f0f010e;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;

    public static int file_paths = 0x7f110002;

    public static int network_security_config = 0x7f110003;
  }
}
