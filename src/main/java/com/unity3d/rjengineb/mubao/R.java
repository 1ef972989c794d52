package com.unity3d.rjengineb.mubao;

/**
 * Wrapper class for accessing resources from this plugin application's resources.
 */
public final class R {

  private R() {}

  public static final class layout {
    public static int activity_splash = 0x7f0c0041;

    private layout() {}
  }

  public static final class mipmap {
    public static int app_icon = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class style {
    public static int BaseUnityTheme = 0x7f1100ea;
    public static int UnityThemeSelector = 0x7f110229;
    public static int UnityThemeSelector_Translucent = 0x7f11022a;

    private style() {}
  }

  public static final class id {
    public static int unitySurfaceView = 0x7f09038d;

    private id() {}
  }

  public static final class string {
    public static int game_id = 0x7f100128;
    public static int app_id = 0x7f1000c0;
    public static int app_key = 0x7f1000c1;
    public static int app_name = 0x7f1000c2;
    public static int channel_id = 0x7f1000d8;
    public static int game_view_content_description = 0x7f100129;

    private string() {}
  }
}
