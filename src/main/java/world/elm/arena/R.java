package world.elm.arena;

public final class R {
  public static final class style { public static final int Arena = 0x7f050000; }
  public static final class drawable { public static final int arena_mark = 0x7f020000; }
  public static final class mipmap { public static final int ic_arena = 0x7f030000; }
  public static final class color {
    public static final int ink = 0x7f010000;
    public static final int lime = 0x7f010001;
  }
  public static final class string {
    public static final int allow = 0x7f040000;
    public static final int app_name = 0x7f040001;
    public static final int broadcast_stopped = 0x7f040002;
    public static final int browser_unavailable = 0x7f040003;
    public static final int cancel = 0x7f040004;
    public static final int capture_both = 0x7f040005;
    public static final int capture_camera = 0x7f040006;
    public static final int capture_mic = 0x7f040007;
    public static final int capture_title = 0x7f040008;
    public static final int checkout = 0x7f040009;
    public static final int checkout_host = 0x7f04000a;
    public static final int checkout_title = 0x7f04000b;
    public static final int connection_failed = 0x7f04000c;
    public static final int enter = 0x7f04000d;
    public static final int intro = 0x7f04000e;
    public static final int not_now = 0x7f04000f;
    public static final int open_vault = 0x7f040010;
    public static final int return_anytime = 0x7f040011;
  }
}
