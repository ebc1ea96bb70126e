package com.syvonor.PaveTheWay;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_of_the_day=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
        public static final int chartboost_id=0x7f030001;
        public static final int chartboost_sign=0x7f030002;
        public static final int app_of_the_day_message=0x7f030003;
    }
}
