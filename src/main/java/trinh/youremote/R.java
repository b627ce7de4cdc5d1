package trinh.youremote;

public final class R {
    private R() {}

    public static final class color {
        public static final int app_primary = 0x7f05001d;
        public static final int app_primary_accent = 0x7f05001e;
        public static final int app_primary_dark = 0x7f05001f;
        public static final int black = 0x7f050024;
        public static final int black_item = 0x7f050025;
        public static final int black_overlay = 0x7f050026;
        public static final int daynight_grayColor = 0x7f050042;
        public static final int daynight_mainBackground = 0x7f050043;
        public static final int daynight_textColor = 0x7f050044;
        public static final int purple_200 = 0x7f050287;
        public static final int purple_500 = 0x7f050288;
        public static final int purple_700 = 0x7f050289;
        public static final int secondary_text_material_light = 0x7f050290;
        public static final int teal_200 = 0x7f050297;
        public static final int teal_700 = 0x7f050298;
        public static final int white = 0x7f05029b;

        private color() {}
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060051;
        public static final int activity_vertical_margin = 0x7f060052;
        public static final int fab_margin = 0x7f060094;
        public static final int nav_header_height = 0x7f0602b0;
        public static final int nav_header_vertical_spacing = 0x7f0602b1;

        private dimen() {}
    }

    public static final class drawable {
        public static final int add = 0x7f070078;
        public static final int addlist = 0x7f070079;
        public static final int addplaying = 0x7f07007a;
        public static final int addplaylist = 0x7f07007b;
        public static final int blank = 0x7f070080;
        public static final int bnv_tab_item_foreground = 0x7f070081;
        public static final int border = 0x7f070082;
        public static final int button1 = 0x7f07008b;
        public static final int i3dots = 0x7f0700a6;
        public static final int ic_ab_back_material_light = 0x7f0700a7;
        public static final int ic_account = 0x7f0700a8;
        public static final int ic_channels = 0x7f0700aa;
        public static final int ic_home = 0x7f0700ad;
        public static final int ic_launcher = 0x7f0700af;
        public static final int ic_launcher_background = 0x7f0700b0;
        public static final int ic_launcher_foreground = 0x7f0700b1;
        public static final int ic_search = 0x7f0700b9;
        public static final int item_selector = 0x7f0700bb;
        public static final int list = 0x7f0700bc;
        public static final int loading = 0x7f0700bd;
        public static final int loading2 = 0x7f0700be;
        public static final int loading3 = 0x7f0700bf;
        public static final int music = 0x7f0700fa;
        public static final int nav_item_background = 0x7f0700fb;
        public static final int nav_item_color = 0x7f0700fc;
        public static final int placeholder = 0x7f07010a;
        public static final int play = 0x7f07010b;
        public static final int play_music = 0x7f07010c;
        public static final int playlist = 0x7f07010d;
        public static final int remote = 0x7f07010e;
        public static final int remote_bg = 0x7f07010f;
        public static final int remote_icon = 0x7f070110;
        public static final int side_nav_bar = 0x7f070111;
        public static final int television = 0x7f070112;
        public static final int tv_bg = 0x7f070116;
        public static final int voiceicon = 0x7f070117;
        public static final int voicesearch = 0x7f070118;
        public static final int wait = 0x7f070119;

        private drawable() {}
    }

    public static final class id {
        public static final int LinearLayout_stop = 0x7f080005;
        public static final int adLayout = 0x7f080047;
        public static final int adView = 0x7f080048;
        public static final int add_button = 0x7f08004a;
        public static final int alert_text = 0x7f08004e;
        public static final int app_bar_main = 0x7f080058;
        public static final int audioView = 0x7f08005c;
        public static final int button_actions = 0x7f080072;
        public static final int button_add_to_playlist = 0x7f080073;
        public static final int button_addplaylist = 0x7f080074;
        public static final int button_addto = 0x7f080075;
        public static final int button_auto_play = 0x7f080076;
        public static final int button_back = 0x7f080077;
        public static final int button_cancel = 0x7f080078;
        public static final int button_clear_list = 0x7f080079;
        public static final int button_clear_search = 0x7f08007a;
        public static final int button_down = 0x7f08007b;
        public static final int button_favorite = 0x7f08007c;
        public static final int button_insert_to_queues = 0x7f08007d;
        public static final int button_logout = 0x7f08007e;
        public static final int button_my_likes = 0x7f08007f;
        public static final int button_my_videos = 0x7f080080;
        public static final int button_next = 0x7f080081;
        public static final int button_ok = 0x7f080082;
        public static final int button_pause = 0x7f080083;
        public static final int button_play = 0x7f080084;
        public static final int button_play_local = 0x7f080085;
        public static final int button_playall = 0x7f080086;
        public static final int button_prev = 0x7f080087;
        public static final int button_reload = 0x7f080088;
        public static final int button_scan = 0x7f080089;
        public static final int button_server = 0x7f08008a;
        public static final int button_subscribe = 0x7f08008b;
        public static final int button_up = 0x7f08008c;
        public static final int button_volumn = 0x7f08008d;
        public static final int channels = 0x7f08009a;
        public static final int checkBox_karaoke = 0x7f08009b;
        public static final int checkbox_private = 0x7f08009d;
        public static final int container = 0x7f0800aa;
        public static final int description = 0x7f0800bf;
        public static final int device_list = 0x7f0800c5;
        public static final int drawer_layout = 0x7f0800d6;
        public static final int editText_title = 0x7f0800dc;
        public static final int fullscreen_content = 0x7f0800f7;
        public static final int icon = 0x7f080108;
        public static final int image = 0x7f08010e;
        public static final int imageView = 0x7f08010f;
        public static final int imageView2 = 0x7f080110;
        public static final int imageView3 = 0x7f080111;
        public static final int imageView_thumbnail = 0x7f080112;
        public static final int imageview = 0x7f080113;
        public static final int iv_image = 0x7f08011c;
        public static final int label = 0x7f08011f;
        public static final int layout_controls = 0x7f080122;
        public static final int layoutplaylist = 0x7f080123;
        public static final int linear_center = 0x7f08012b;
        public static final int listview_addplaylist = 0x7f08012e;
        public static final int loading = 0x7f08012f;
        public static final int mobile_navigation = 0x7f08014f;
        public static final int nav_close_player = 0x7f08016f;
        public static final int nav_host_fragment_activity_main = 0x7f080171;
        public static final int nav_left_view = 0x7f080173;
        public static final int nav_open_youtube = 0x7f080174;
        public static final int nav_show_devices = 0x7f080175;
        public static final int nav_view = 0x7f080176;
        public static final int navigation_account = 0x7f080177;
        public static final int navigation_channel = 0x7f08017e;
        public static final int navigation_home = 0x7f080180;
        public static final int navigation_queues = 0x7f080181;
        public static final int navigation_search = 0x7f080182;
        public static final int play_button = 0x7f0801a0;
        public static final int player = 0x7f0801a1;
        public static final int playlist = 0x7f0801a2;
        public static final int playlisticon = 0x7f0801a3;
        public static final int rl_select = 0x7f0801b1;
        public static final int scrollView_desc = 0x7f0801be;
        public static final int search_input = 0x7f0801c7;
        public static final int search_layout = 0x7f0801c8;
        public static final int seekBar_play = 0x7f0801da;
        public static final int seekBar_volumn = 0x7f0801db;
        public static final int textView = 0x7f08021c;
        public static final int textView10 = 0x7f08021d;
        public static final int textView3 = 0x7f08021e;
        public static final int textView4 = 0x7f08021f;
        public static final int textView5 = 0x7f080220;
        public static final int textView7 = 0x7f080221;
        public static final int textView8 = 0x7f080222;
        public static final int textViewCount = 0x7f080223;
        public static final int textViewStatus = 0x7f080224;
        public static final int textView_created_date = 0x7f080225;
        public static final int textView_description = 0x7f080226;
        public static final int textView_duration = 0x7f080227;
        public static final int textView_info = 0x7f080228;
        public static final int textView_like_count = 0x7f080229;
        public static final int textView_showtime = 0x7f08022a;
        public static final int textView_title = 0x7f08022b;
        public static final int textView_view_count = 0x7f08022c;
        public static final int textview_alert = 0x7f080236;
        public static final int title = 0x7f080238;
        public static final int toolbar = 0x7f08023c;
        public static final int toolbar_wrap = 0x7f08023d;
        public static final int tv_folder = 0x7f080249;
        public static final int tv_folder2 = 0x7f08024a;
        public static final int videoView = 0x7f080251;
        public static final int video_list = 0x7f080252;
        public static final int video_type = 0x7f080253;
        public static final int voice_button = 0x7f08025c;
        public static final int webview = 0x7f08025d;

        private id() {}
    }

    public static final class layout {
        public static final int account_header = 0x7f0b001c;
        public static final int accountlocal_header = 0x7f0b001d;
        public static final int activity_main = 0x7f0b001e;
        public static final int activity_remote = 0x7f0b001f;
        public static final int adapter_photosfolder = 0x7f0b0020;
        public static final int autocomple_list_item = 0x7f0b0022;
        public static final int controls_bar = 0x7f0b0025;
        public static final int controls_volumn = 0x7f0b0026;
        public static final int dialog_open = 0x7f0b0037;
        public static final int dialog_search_voice = 0x7f0b0038;
        public static final int footer_videolist = 0x7f0b0039;
        public static final int fragment_account = 0x7f0b003a;
        public static final int fragment_channel = 0x7f0b003b;
        public static final int fragment_home = 0x7f0b003c;
        public static final int fragment_queues = 0x7f0b003d;
        public static final int fragment_search = 0x7f0b003e;
        public static final int nav_header_main = 0x7f0b0072;
        public static final int player_alert = 0x7f0b0079;
        public static final int player_local_audio = 0x7f0b007a;
        public static final int player_local_image = 0x7f0b007b;
        public static final int player_local_video = 0x7f0b007c;
        public static final int player_web = 0x7f0b007d;
        public static final int playlistitems = 0x7f0b007e;
        public static final int popup_addplaylist = 0x7f0b007f;
        public static final int popup_connecting = 0x7f0b0080;
        public static final int popup_createplaylist = 0x7f0b0081;
        public static final int popup_devices = 0x7f0b0082;
        public static final int popup_singleplay = 0x7f0b0083;
        public static final int row_device_item = 0x7f0b0084;
        public static final int row_list = 0x7f0b0085;
        public static final int row_list_channel = 0x7f0b0086;
        public static final int row_media_audio = 0x7f0b0087;
        public static final int row_media_image = 0x7f0b0088;
        public static final int row_video_full_image = 0x7f0b0089;
        public static final int row_video_list = 0x7f0b008a;
        public static final int toolbar = 0x7f0b008f;

        private layout() {}
    }

    public static final class menu {
        public static final int bottom_nav_menu = 0x7f0d0000;
        public static final int remote = 0x7f0d0001;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0e0000;
        public static final int ic_launcher_foreground = 0x7f0e0001;
        public static final int ic_launcher_round = 0x7f0e0002;

        private mipmap() {}
    }

    public static final class navigation {
        public static final int mobile_navigation = 0x7f0f0000;

        private navigation() {}
    }

    public static final class string {
        public static final int PublishedAt = 0x7f110000;
        public static final int ad_banner_unit_id = 0x7f11001c;
        public static final int add_to_playlist = 0x7f11001d;
        public static final int add_to_queue = 0x7f11001e;
        public static final int addedtoplaylist = 0x7f11001f;
        public static final int addedtosubscribe = 0x7f110020;
        public static final int addnewplaylist = 0x7f110021;
        public static final int addto = 0x7f110022;
        public static final int addtoplayinglist = 0x7f110023;
        public static final int amount = 0x7f110024;
        public static final int app_name = 0x7f110026;
        public static final int auto_play = 0x7f110028;
        public static final int autoplay = 0x7f110029;
        public static final int cant_connect = 0x7f110030;
        public static final int clear_list = 0x7f110034;
        public static final int click_to_stop = 0x7f110036;
        public static final int commingsoon = 0x7f110037;
        public static final int connecting = 0x7f11004a;
        public static final int content_description_app_loading_image = 0x7f11004b;
        public static final int delete = 0x7f11004d;
        public static final int deleted_success = 0x7f11004e;
        public static final int devices = 0x7f11004f;
        public static final int done = 0x7f110050;
        public static final int done_text = 0x7f110051;
        public static final int doyouwantrate = 0x7f110052;
        public static final int error = 0x7f110053;
        public static final int error_init_failure = 0x7f110056;
        public static final int error_loading = 0x7f110057;
        public static final int error_player = 0x7f110058;
        public static final int error_player_service_update_required = 0x7f110059;
        public static final int error_player_youtube_required = 0x7f11005a;
        public static final int error_player_youtube_required2 = 0x7f11005b;
        public static final int error_please_try_again = 0x7f11005c;
        public static final int favorite = 0x7f110063;
        public static final int gallery = 0x7f110064;
        public static final int gallery_text = 0x7f110065;
        public static final int hello_blank_fragment = 0x7f110066;
        public static final int history = 0x7f110068;
        public static final int insert_to_queues = 0x7f11006a;
        public static final int intent_disabled = 0x7f11006b;
        public static final int karaoke = 0x7f11006d;
        public static final int later = 0x7f11006e;
        public static final int like = 0x7f11006f;
        public static final int liked = 0x7f110070;
        public static final int logout = 0x7f110071;
        public static final int music = 0x7f1100d1;
        public static final int music_text = 0x7f1100d2;
        public static final int my_videos = 0x7f1100d3;
        public static final int nav_close_player = 0x7f1100d9;
        public static final int nav_local_media = 0x7f1100da;
        public static final int nav_local_music = 0x7f1100db;
        public static final int nav_local_video = 0x7f1100dc;
        public static final int nav_open_youtube_app = 0x7f1100dd;
        public static final int nav_remove_ads = 0x7f1100de;
        public static final int nav_show_devices = 0x7f1100df;
        public static final int nav_show_help = 0x7f1100e0;
        public static final int nav_show_share = 0x7f1100e1;
        public static final int nav_show_support = 0x7f1100e2;
        public static final int navigation_drawer_close = 0x7f1100e3;
        public static final int navigation_drawer_open = 0x7f1100e4;
        public static final int network_error = 0x7f1100e5;
        public static final int newplaylist = 0x7f1100e6;
        public static final int no_video = 0x7f1100e7;
        public static final int no_wifi = 0x7f1100e8;
        public static final int not_playable = 0x7f1100e9;
        public static final int notfound = 0x7f1100ea;
        public static final int other_features = 0x7f1100f2;
        public static final int pause = 0x7f1100f8;
        public static final int pay = 0x7f1100f9;
        public static final int pay_to_remove_ads = 0x7f1100fa;
        public static final int play = 0x7f1100fb;
        public static final int play_all = 0x7f1100fc;
        public static final int play_local = 0x7f1100fd;
        public static final int play_playlist = 0x7f1100fe;
        public static final int play_video = 0x7f1100ff;
        public static final int player_not_support_seek = 0x7f110100;
        public static final int player_not_support_this_video_format = 0x7f110101;
        public static final int playlists = 0x7f110102;
        public static final int playlists_text = 0x7f110103;
        public static final int please_waiting_end_video = 0x7f110104;
        public static final int private_txt = 0x7f110105;
        public static final int queues = 0x7f110106;
        public static final int rate_now = 0x7f110107;
        public static final int reload = 0x7f110108;
        public static final int remote = 0x7f110109;
        public static final int remote_pc_text1 = 0x7f11010a;
        public static final int remote_pc_text2 = 0x7f11010b;
        public static final int remove = 0x7f11010c;
        public static final int say_something = 0x7f110114;
        public static final int scanning = 0x7f110115;
        public static final int scanning_alert1 = 0x7f110116;
        public static final int scanning_alert2 = 0x7f110117;
        public static final int scanning_alert3 = 0x7f110118;
        public static final int search_videos = 0x7f11011a;
        public static final int seconds = 0x7f11011e;
        public static final int share_label = 0x7f11011f;
        public static final int share_message = 0x7f110120;
        public static final int skip = 0x7f110123;
        public static final int skip_to = 0x7f110124;
        public static final int sms_remote = 0x7f110125;
        public static final int start_index = 0x7f110126;
        public static final int start_time = 0x7f110127;
        public static final int step1 = 0x7f110129;
        public static final int step1_text = 0x7f11012a;
        public static final int step2 = 0x7f11012b;
        public static final int step2_text = 0x7f11012c;
        public static final int step3 = 0x7f11012d;
        public static final int step3_text = 0x7f11012e;
        public static final int subscribe = 0x7f11012f;
        public static final int television_button = 0x7f110130;
        public static final int thank_you = 0x7f110131;
        public static final int this_video_not_support_rewind = 0x7f110132;
        public static final int time_delay = 0x7f110133;
        public static final int title = 0x7f110134;
        public static final int title_account = 0x7f110135;
        public static final int title_channel = 0x7f110136;
        public static final int title_home = 0x7f110137;
        public static final int title_search = 0x7f110138;
        public static final int update_app_alert = 0x7f110139;
        public static final int update_app_alert_local = 0x7f11013a;
        public static final int use_search = 0x7f11013b;
        public static final int video_list_title = 0x7f11013c;
        public static final int videos = 0x7f11013d;
        public static final int videos_text = 0x7f11013e;
        public static final int view_msg = 0x7f11013f;
        public static final int volume = 0x7f110140;
        public static final int watch_later = 0x7f110141;
        public static final int you_have_message = 0x7f110143;
        public static final int you_need_connect_first = 0x7f110144;
        public static final int yourdevicenotsupport_voice = 0x7f110145;
        public static final int youtube_computer = 0x7f110146;
        public static final int youtube_not_installed = 0x7f110147;
        public static final int youtube_remote = 0x7f110148;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f120009;
        public static final int AppTheme = 0x7f12000a;
        public static final int AppTheme_AppBarOverlay = 0x7f12000b;
        public static final int AppTheme_NoActionBar = 0x7f12000c;
        public static final int AppTheme_PopupOverlay = 0x7f12000d;
        public static final int ButtonBar = 0x7f12011e;
        public static final int ButtonBarButton = 0x7f12011f;
        public static final int FullscreenTheme = 0x7f120123;
        public static final int MyCustomTabLayout = 0x7f120138;
        public static final int MyCustomTextAppearance = 0x7f120139;
        public static final int Theme_YouRemote = 0x7f12026d;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f140000;
        public static final int data_extraction_rules = 0x7f140001;

        private xml() {}
    }
}
