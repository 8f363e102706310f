package tw.drarinia.clock;

public final class R {

    private R() {}

    public static final class drawable {

        private drawable() {}
        
        public static int analog_dial_t0 = 0x7f010000;
        public static int analog_dial_t1 = 0x7f010001;
        public static int analog_dial_t10 = 0x7f010002;
        public static int analog_dial_t11 = 0x7f010003;
        public static int analog_dial_t12 = 0x7f010004;
        public static int analog_dial_t13 = 0x7f010005;
        public static int analog_dial_t2 = 0x7f010006;
        public static int analog_dial_t3 = 0x7f010007;
        public static int analog_dial_t4 = 0x7f010008;
        public static int analog_dial_t5 = 0x7f010009;
        public static int analog_dial_t6 = 0x7f01000a;
        public static int analog_dial_t7 = 0x7f01000b;
        public static int analog_dial_t8 = 0x7f01000c;
        public static int analog_dial_t9 = 0x7f01000d;
        
        public static int analog_hour_t0 = 0x7f01000e;
        public static int analog_hour_t1 = 0x7f01000f;
        public static int analog_hour_t10 = 0x7f010010;
        public static int analog_hour_t11 = 0x7f010011;
        public static int analog_hour_t12 = 0x7f010012;
        public static int analog_hour_t13 = 0x7f010013;
        public static int analog_hour_t2 = 0x7f010014;
        public static int analog_hour_t3 = 0x7f010015;
        public static int analog_hour_t4 = 0x7f010016;
        public static int analog_hour_t5 = 0x7f010017;
        public static int analog_hour_t6 = 0x7f010018;
        public static int analog_hour_t7 = 0x7f010019;
        public static int analog_hour_t8 = 0x7f01001a;
        public static int analog_hour_t9 = 0x7f01001b;
        
        public static int analog_min_t0 = 0x7f01001c;
        public static int analog_min_t1 = 0x7f01001d;
        public static int analog_min_t10 = 0x7f01001e;
        public static int analog_min_t11 = 0x7f01001f;
        public static int analog_min_t12 = 0x7f010020;
        public static int analog_min_t13 = 0x7f010021;
        public static int analog_min_t2 = 0x7f010022;
        public static int analog_min_t3 = 0x7f010023;
        public static int analog_min_t4 = 0x7f010024;
        public static int analog_min_t5 = 0x7f010025;
        public static int analog_min_t6 = 0x7f010026;
        public static int analog_min_t7 = 0x7f010027;
        public static int analog_min_t8 = 0x7f010028;
        public static int analog_min_t9 = 0x7f010029;
        
        public static int ic_stat = 0x7f01002a;
        
        public static int widget_bg_t0 = 0x7f01002b;
        public static int widget_bg_t1 = 0x7f01002c;
        public static int widget_bg_t10 = 0x7f01002d;
        public static int widget_bg_t11 = 0x7f01002e;
        public static int widget_bg_t12 = 0x7f01002f;
        public static int widget_bg_t13 = 0x7f010030;
        public static int widget_bg_t2 = 0x7f010031;
        public static int widget_bg_t3 = 0x7f010032;
        public static int widget_bg_t4 = 0x7f010033;
        public static int widget_bg_t5 = 0x7f010034;
        public static int widget_bg_t6 = 0x7f010035;
        public static int widget_bg_t7 = 0x7f010036;
        public static int widget_bg_t8 = 0x7f010037;
        public static int widget_bg_t9 = 0x7f010038;
        
    }

    public static final class font {

        private font() {}
        public static int old_brush = 0x7f020000;
        
    }

    public static final class id {

        private id() {}
        
        public static int a_clock = 2130903040;
        
        public static int d_date = 2130903041;
        
        public static int d_time = 2130903042;
        
        public static int root = 2130903043;
        
    }
    
    public static final class layout {

        private layout() {}
        
        public static int widget_analog_t0 = 2130968576;
        
        public static int widget_analog_t1 = 2130968577;
        
        public static int widget_analog_t10 = 2130968578;
        
        public static int widget_analog_t11 = 2130968579;
        
        public static int widget_analog_t12 = 2130968580;
        
        public static int widget_analog_t13 = 2130968581;
        
        public static int widget_analog_t2 = 2130968582;
        
        public static int widget_analog_t3 = 2130968583;
        
        public static int widget_analog_t4 = 2130968584;
        
        public static int widget_analog_t5 = 2130968585;
        
        public static int widget_analog_t6 = 2130968586;
        
        public static int widget_analog_t7 = 2130968587;
        
        public static int widget_analog_t8 = 2130968588;
        
        public static int widget_analog_t9 = 2130968589;
        
        public static int widget_digital = 2130968590;
        
        public static int widget_digital_glass = 2130968591;
        
        public static int widget_digital_old = 2130968592;
        
        public static int widget_digital_tech = 2130968593;
    }

    public static final class mipmap {

        private mipmap() {}
        
        public static int ic_launcher = 2131034112;
        
    }

    public static final class raw {

        private raw() {}
        
        public static int a_ascend = 2131099648;

		public static int a_beep = 2131099649;

		public static int a_bell = 2131099650;

		public static int a_bird = 2131099651;

		public static int a_bugle = 2131099652;

		public static int a_chip = 2131099653;

		public static int a_classic = 2131099654;

		public static int a_dig2 = 2131099655;

		public static int a_dig4 = 2131099656;

		public static int a_digfast = 2131099657;

		public static int a_ding = 2131099658;

		public static int a_groove = 2131099659;

		public static int a_harp = 2131099660;

		public static int a_march = 2131099661;

		public static int a_phone = 2131099662;

		public static int a_rush = 2131099663;

		public static int a_siren = 2131099664;

		public static int a_soft = 2131099665;

		public static int a_sunrise = 2131099666;

		public static int a_wood = 2131099667;

		public static int c_beep = 2131099668;

		public static int c_bell_1 = 2131099669;

		public static int c_bell_10 = 2131099670;

		public static int c_bell_11 = 2131099671;

		public static int c_bell_12 = 2131099672;

		public static int c_bell_2 = 2131099673;

		public static int c_bell_3 = 2131099674;

		public static int c_bell_4 = 2131099675;

		public static int c_bell_5 = 2131099676;

		public static int c_bell_6 = 2131099677;

		public static int c_bell_7 = 2131099678;

		public static int c_bell_8 = 2131099679;

		public static int c_bell_9 = 2131099680;

		public static int c_bird = 2131099681;

		public static int c_ding = 2131099682;

		public static int c_harp = 2131099683;

		public static int c_soft = 2131099684;

		public static int c_wood = 2131099685;
        
    }

    public static final class string {

        private string() {}
        
        public static int app_name = 2131165184;
        
        public static int w_analog = 2131165185;
        
        public static int w_analog_desc = 2131165186;
        
        public static int w_digital = 2131165187;
        
        public static int w_digital_desc = 2131165188;
        
        public static int w_pick = 2131165189;
    }

    public static final class style {

        private style() {}
        
        public static int AppTheme = 2131230720;
        
        public static int ConfigTheme = 2131230721;
        
        public static int RingTheme = 2131230722;
        
    }

    public static final class xml {

        private xml() {}
        
        public static int widget_analog_info = 2131296256;
        
        public static int widget_digital_info = 2131296257;
        
    }
}
