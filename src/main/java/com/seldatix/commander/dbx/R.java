package com.seldatix.commander.dbx;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static final int icon = 2130771968;
		public static final int logo = 2130771969;
	}

	public static final class string {
		private string() {}

		public static final int app_descr = 2130837504;
		public static final int app_key = 2130837505;
		public static final int app_name = 2130837506;
		public static final int app_secret = 2130837507;
	}
}
