package com.beldavan.solitaire2.resources;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        /**
         * 文字列リソース @string/app_name の ID。
         */
        public static final int app_name = 0x7f090000;
    }
}
