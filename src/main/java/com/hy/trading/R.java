package com.hy.trading;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int trading_dialog_enter = 2130772035;
        public static int trading_dialog_exit = 2130772036;
        public static int trading_dialog_slide_dismiss = 2130772037;
        public static int trading_dialog_slide_show = 2130772038;
        public static int trading_fade_enter = 2130772039;
        public static int trading_fade_exit = 2130772040;
        public static int trading_push_bottom_in = 2130772041;
        public static int trading_push_bottom_out = 2130772042;
        public static int trading_push_up_in = 2130772043;
        public static int trading_push_up_out = 2130772044;
    }

    public static final class color {
        private color() {
        }

        public static int permissionx_default_dialog_bg = 2131099943;
        public static int permissionx_split_line = 2131099944;
        public static int permissionx_text_color = 2131099945;
        public static int permissionx_tint_color = 2131099946;
        public static int purple_200 = 2131099974;
        public static int purple_500 = 2131099975;
        public static int purple_700 = 2131099976;
        public static int teal_200 = 2131100019;
        public static int teal_700 = 2131100020;
        public static int trading_color_main = 2131100029;
        public static int trading_sdk_black = 2131100030;
        public static int trading_sdk_white = 2131100031;
        public static int trading_text_bg_gray = 2131100032;
        public static int trading_tool_bar_color = 2131100033;
        public static int trading_transparent = 2131100034;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int permissionx_default_dialog_bg = 2131230912;
        public static int permissionx_ic_alert = 2131230913;
        public static int permissionx_ic_install = 2131230914;
        public static int permissionx_ic_notification = 2131230915;
        public static int permissionx_ic_setting = 2131230916;
        public static int selector_bt_commit = 2131230920;
        public static int shape_load_bg = 2131230934;
        public static int shape_white_corners_10 = 2131230936;
    }

    public static final class id {
        private id() {
        }

        public static int backToIconImg = 2131296368;
        public static int clipImageLayout = 2131296432;
        public static int glide_custom_view_target_tag = 2131296587;
        public static int inputEt = 2131296621;
        public static int iv_actionBar_back = 2131296631;
        public static int iv_image = 2131296634;
        public static int iv_item_check = 2131296635;
        public static int iv_item_gif = 2131296636;
        public static int iv_item_image = 2131296637;
        public static int iv_item_imageCover = 2131296638;
        public static int iv_main_play = 2131296640;
        public static int layout_actionBar = 2131296651;
        public static int ll_back = 2131296665;
        public static int ll_pre_select = 2131296666;
        public static int mWebView = 2131296691;
        public static int message = 2131296715;
        public static int messageText = 2131296718;
        public static int negativeBtn = 2131296756;
        public static int negativeLayout = 2131296757;
        public static int okTv = 2131296772;
        public static int permissionIcon = 2131296789;
        public static int permissionText = 2131296790;
        public static int permissionsLayout = 2131296791;
        public static int placeView = 2131296793;
        public static int positiveBtn = 2131296800;
        public static int positiveLayout = 2131296801;
        public static int rl_main_bottom = 2131296838;
        public static int rv_main_imageFolders = 2131296845;
        public static int rv_main_images = 2131296846;
        public static int srl_item = 2131296996;
        public static int statusView = 2131297005;
        public static int testTv = 2131297043;
        public static int toast = 2131297084;
        public static int tv_actionBar_commit = 2131297106;
        public static int tv_actionBar_title = 2131297107;
        public static int tv_image_time = 2131297120;
        public static int tv_item_folderName = 2131297121;
        public static int tv_item_imageSize = 2131297122;
        public static int tv_item_videoDuration = 2131297123;
        public static int tv_main_imageFolders = 2131297125;
        public static int tv_sure = 2131297154;
        public static int vp_main_preImage = 2131297198;
        public static int webRootLayout = 2131297202;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_crop_image = 2131492904;
        public static int activity_imagepicker = 2131492911;
        public static int activity_pre_image = 2131492924;
        public static int activity_trading_sdk_main = 2131492930;
        public static int dialog_input_trading = 2131492975;
        public static int include_layout_actionbar = 2131492980;
        public static int item_recyclerview_camera = 2131492983;
        public static int item_recyclerview_folder = 2131492984;
        public static int item_recyclerview_image = 2131492985;
        public static int item_recyclerview_video = 2131492986;
        public static int layout_loading_view = 2131492989;
        public static int permissionx_default_dialog_layout = 2131493040;
        public static int permissionx_permission_item = 2131493041;
        public static int pop_window_back_to = 2131493043;
        public static int pop_window_goods_shelves = 2131493044;
        public static int pop_window_goods_shelves_landscape = 2131493045;
        public static int pop_window_input = 2131493046;
        public static int pop_window_sdkh5 = 2131493047;
        public static int pop_window_sdkh5_landscape = 2131493048;
        public static int window_image_folders = 2131493129;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_loading = 2131558425;
        public static int icon_actionbar_back = 2131558426;
        public static int icon_album_index = 2131558427;
        public static int icon_gif = 2131558428;
        public static int icon_image_camera = 2131558429;
        public static int icon_image_check = 2131558430;
        public static int icon_image_checked = 2131558431;
        public static int icon_image_default = 2131558432;
        public static int icon_image_folder = 2131558433;
        public static int icon_image_folder_checked = 2131558434;
        public static int icon_video = 2131558435;
        public static int icon_video_play = 2131558436;
        public static int select_back = 2131558437;
        public static int trading_back_to_icon = 2131558438;
        public static int zanwushuju = 2131558562;
    }

    public static final class string {
        private string() {
        }

        public static int all_media = 2131755075;
        public static int all_video = 2131755076;
        public static int confirm = 2131755242;
        public static int confirm_msg = 2131755245;
        public static int image_num = 2131755316;
        public static int image_picker = 2131755317;
        public static int image_select = 2131755318;
        public static int loading_desc_str = 2131755339;
        public static int permission_toast = 2131755477;
        public static int permissionx_access_background_location = 2131755478;
        public static int permissionx_body_sensor_background = 2131755479;
        public static int permissionx_manage_external_storage = 2131755480;
        public static int permissionx_post_notification = 2131755481;
        public static int permissionx_request_install_packages = 2131755482;
        public static int permissionx_system_alert_window = 2131755483;
        public static int permissionx_write_settings = 2131755484;
        public static int scanner_image = 2131755766;
        public static int select_image_max = 2131755772;
        public static int single_type_choose = 2131755787;
        public static int take_photo = 2131755932;
    }

    public static final class style {
        private style() {
        }

        public static int LoadingDialog = 2131820794;
        public static int PermissionXDefaultDialog = 2131820817;
        public static int imageFolderAnimator = 2131821310;
        public static int tradingAnimBottom = 2131821326;
        public static int tradingAnimFade = 2131821327;
        public static int tradingAnimUp = 2131821328;
        public static int tradingBasicDialogAnim = 2131821329;
        public static int tradingCustomDialog = 2131821330;
        public static int tradingTransparentActivity = 2131821331;
        public static int trading_progress_dialog = 2131821332;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131951617;
        public static int image_picker = 2131951618;
    }
}
