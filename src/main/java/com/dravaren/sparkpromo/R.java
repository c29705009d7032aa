package com.dravaren.sparkpromo;

public final class R {
	public static final class drawable {
		public static final int splashscreen = 0x7f02002b;
	}
	public static final class id {
		public static final int splashscreen = 0x7f090022;
		public static final int webview = 0x7f090009;
	}
	public static final class layout {
		public static final int splashscreen = 0x7f040002;
		public static final int webhost = 0x7f040004;
	}
	public static final class mipmap {
		public static final int icon = 0x7f030000;
		public static final int notif_icon = 0x7f030001;
	}
	public static final class string {
		public static final int app_name = 0x7f060014;
		public static final int low_memory_warning = 0x7f060013;
	}
	public static final class style {
		public static final int SplashScreen = 0x7f080002;
		public static final int WebHost = 0x7f080003;
	}
}
