package com.jaldedex.repartidor;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f020002;
    public static int purple_200 = 0x7f020012;
    public static int purple_500 = 0x7f020013;
    public static int purple_700 = 0x7f020014;
    public static int teal_200 = 0x7f020015;
    public static int teal_700 = 0x7f020016;
    public static int white = 0x7f020019;
  }

  public static final class drawable {
    private drawable() {}

    public static int brand_original = 0x7f040001;
    public static int brand_transparent = 0x7f040002;
    public static int ic_brand = 0x7f040018;
    public static int ic_camera = 0x7f04001f;
    public static int ic_gallery = 0x7f040020;
    public static int ic_launcher_background = 0x7f040021;
    public static int ic_launcher_foreground = 0x7f040022;
    public static int ic_whatsapp = 0x7f040023;
    public static int launcher_black = 0x7f040024;
    public static int launcher_black_foreground = 0x7f040025;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_black = 0x7f080001;
    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class style {
    private style() {}

    public static int Theme_JaldeDexRepartidor = 0x7f0a0008;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
    public static int network_security_config = 0x7f0c0002;
    public static int photo_paths = 0x7f0c0003;
  }
}
