package ca.evratec.wlednativeandroid;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int deviceListBackgroundColor = 0x7f030146;
        public static int deviceListOnBackgroundColor = 0x7f030147;

        private attr() {
        }
    }

    public static final class color {
        public static int ic_launcher_rgb_background = 0x7f050088;
        public static int md_theme_dark_background = 0x7f0500ab;
        public static int md_theme_dark_error = 0x7f0500ac;
        public static int md_theme_dark_errorContainer = 0x7f0500ad;
        public static int md_theme_dark_inverseOnSurface = 0x7f0500ae;
        public static int md_theme_dark_inversePrimary = 0x7f0500af;
        public static int md_theme_dark_inverseSurface = 0x7f0500b0;
        public static int md_theme_dark_onBackground = 0x7f0500b1;
        public static int md_theme_dark_onError = 0x7f0500b2;
        public static int md_theme_dark_onErrorContainer = 0x7f0500b3;
        public static int md_theme_dark_onPrimary = 0x7f0500b4;
        public static int md_theme_dark_onPrimaryContainer = 0x7f0500b5;
        public static int md_theme_dark_onSecondary = 0x7f0500b6;
        public static int md_theme_dark_onSecondaryContainer = 0x7f0500b7;
        public static int md_theme_dark_onSurface = 0x7f0500b8;
        public static int md_theme_dark_onSurfaceVariant = 0x7f0500b9;
        public static int md_theme_dark_onTertiary = 0x7f0500ba;
        public static int md_theme_dark_onTertiaryContainer = 0x7f0500bb;
        public static int md_theme_dark_outline = 0x7f0500bc;
        public static int md_theme_dark_primary = 0x7f0500bd;
        public static int md_theme_dark_primaryContainer = 0x7f0500be;
        public static int md_theme_dark_secondary = 0x7f0500bf;
        public static int md_theme_dark_secondaryContainer = 0x7f0500c0;
        public static int md_theme_dark_success = 0x7f0500c1;
        public static int md_theme_dark_surface = 0x7f0500c2;
        public static int md_theme_dark_surfaceVariant = 0x7f0500c3;
        public static int md_theme_dark_tertiary = 0x7f0500c4;
        public static int md_theme_dark_tertiaryContainer = 0x7f0500c5;
        public static int md_theme_light_background = 0x7f0500c6;
        public static int md_theme_light_error = 0x7f0500c7;
        public static int md_theme_light_errorContainer = 0x7f0500c8;
        public static int md_theme_light_inverseOnSurface = 0x7f0500c9;
        public static int md_theme_light_inversePrimary = 0x7f0500ca;
        public static int md_theme_light_inverseSurface = 0x7f0500cb;
        public static int md_theme_light_onBackground = 0x7f0500cc;
        public static int md_theme_light_onError = 0x7f0500cd;
        public static int md_theme_light_onErrorContainer = 0x7f0500ce;
        public static int md_theme_light_onPrimary = 0x7f0500cf;
        public static int md_theme_light_onPrimaryContainer = 0x7f0500d0;
        public static int md_theme_light_onSecondary = 0x7f0500d1;
        public static int md_theme_light_onSecondaryContainer = 0x7f0500d2;
        public static int md_theme_light_onSurface = 0x7f0500d3;
        public static int md_theme_light_onSurfaceVariant = 0x7f0500d4;
        public static int md_theme_light_onTertiary = 0x7f0500d5;
        public static int md_theme_light_onTertiaryContainer = 0x7f0500d6;
        public static int md_theme_light_outline = 0x7f0500d7;
        public static int md_theme_light_primary = 0x7f0500d8;
        public static int md_theme_light_primaryContainer = 0x7f0500d9;
        public static int md_theme_light_secondary = 0x7f0500da;
        public static int md_theme_light_secondaryContainer = 0x7f0500db;
        public static int md_theme_light_success = 0x7f0500dc;
        public static int md_theme_light_surface = 0x7f0500dd;
        public static int md_theme_light_surfaceVariant = 0x7f0500de;
        public static int md_theme_light_tertiary = 0x7f0500df;
        public static int md_theme_light_tertiaryContainer = 0x7f0500e0;

        private color() {
        }
    }

    public static final class drawable {
        public static int baseline_add_task_24 = 0x7f080059;
        public static int baseline_battery_0_bar_24 = 0x7f08005a;
        public static int baseline_battery_1_bar_24 = 0x7f08005b;
        public static int baseline_battery_2_bar_24 = 0x7f08005c;
        public static int baseline_battery_3_bar_24 = 0x7f08005d;
        public static int baseline_battery_4_bar_24 = 0x7f08005e;
        public static int baseline_battery_5_bar_24 = 0x7f08005f;
        public static int baseline_battery_6_bar_24 = 0x7f080060;
        public static int baseline_battery_full_24 = 0x7f080061;
        public static int baseline_coffee_24 = 0x7f080062;
        public static int baseline_download_24 = 0x7f080063;
        public static int baseline_error_outline_24 = 0x7f080064;
        public static int baseline_help_24 = 0x7f080065;
        public static int baseline_update_24 = 0x7f080066;
        public static int baseline_update_disabled_24 = 0x7f080067;
        public static int baseline_visibility_24 = 0x7f080068;
        public static int baseline_wifi_find_24 = 0x7f080069;
        public static int ic_baseline_router_24 = 0x7f080097;
        public static int ic_baseline_visibility_off_24 = 0x7f080098;
        public static int ic_launcher_ravewear_fg = 0x7f0800a1;
        public static int ic_launcher_ravewear_mono = 0x7f0800a2;
        public static int ic_twotone_check_circle_outline_24 = 0x7f0800a7;
        public static int outline_history_24 = 0x7f0800cb;
        public static int outline_power_settings_new_24 = 0x7f0800cc;
        public static int outline_refresh_24 = 0x7f0800cd;
        public static int outline_wifi_off_24 = 0x7f0800ce;
        public static int rw_pixel_suit = 0x7f0800d0;
        public static int splash_bg = 0x7f0800d1;
        public static int twotone_signal_wifi_0_bar_24 = 0x7f0800d6;
        public static int twotone_signal_wifi_1_bar_24 = 0x7f0800d7;
        public static int twotone_signal_wifi_2_bar_24 = 0x7f0800d8;
        public static int twotone_signal_wifi_3_bar_24 = 0x7f0800d9;
        public static int twotone_signal_wifi_4_bar_24 = 0x7f0800da;
        public static int twotone_signal_wifi_connected_no_internet_0_24 = 0x7f0800db;
        public static int widget_circle_fill = 0x7f0800dc;
        public static int widget_circle_outline = 0x7f0800dd;
        public static int widget_power_glow = 0x7f0800de;

        private drawable() {
        }
    }

    public static final class font {
        public static int long_shot = 0x7f090000;

        private font() {
        }
    }

    public static final class id {
        public static int chronometer = 0x7f0a00ca;
        public static int history_icon = 0x7f0a0316;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_last_updated = 0x7f0d050e;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher_monochrome = 0x7f0e0000;
        public static int ic_launcher_rgb = 0x7f0e0001;
        public static int ic_launcher_rgb_foreground = 0x7f0e0002;
        public static int ic_launcher_rgb_round = 0x7f0e0003;

        private mipmap() {
        }
    }

    public static final class plurals {
        public static int offline_days = 0x7f0f0001;
        public static int offline_hours = 0x7f0f0002;
        public static int offline_minutes = 0x7f0f0003;
        public static int rw_pair_buddies_nearby = 0x7f0f0004;
        public static int rw_pair_online_summary = 0x7f0f0005;

        private plurals() {
        }
    }

    public static final class string {
        public static int add = 0x7f11001b;
        public static int add_a_device = 0x7f11001c;
        public static int add_adding_device = 0x7f11001d;
        public static int add_device_added = 0x7f11001e;
        public static int add_device_error = 0x7f11001f;
        public static int app_logo = 0x7f110023;
        public static int app_name = 0x7f110024;
        public static int are_you_sure = 0x7f110026;
        public static int automatically_discover_new_devices = 0x7f110027;
        public static int awkward_akemi_character = 0x7f110028;
        public static int battery_percentage = 0x7f110029;
        public static int beta = 0x7f11002a;
        public static int cancel = 0x7f110034;
        public static int check_for_update = 0x7f110038;
        public static int checking_progress_update = 0x7f110039;
        public static int control_off = 0x7f11003e;
        public static int control_on = 0x7f11003f;
        public static int custom_name = 0x7f110041;
        public static int dark = 0x7f110042;
        public static int deep_link_error_mac_not_found = 0x7f110043;
        public static int deep_link_error_title = 0x7f110044;
        public static int deep_link_error_unreachable = 0x7f110045;
        public static int deep_link_loading = 0x7f110046;
        public static int default_device_name = 0x7f110047;
        public static int delete = 0x7f11004a;
        public static int deleting_device = 0x7f11004b;
        public static int description_back_button = 0x7f11004c;
        public static int description_menu_button = 0x7f11004d;
        public static int device_ap_mode_detected = 0x7f11004f;
        public static int device_ap_mode_detected_click = 0x7f110050;
        public static int device_error_message = 0x7f110051;
        public static int device_error_title = 0x7f110052;
        public static int device_is_hidden = 0x7f110053;
        public static int device_is_visible = 0x7f110054;
        public static int device_offline_update_message = 0x7f110055;
        public static int device_offline_update_title = 0x7f110056;
        public static int device_update_disclaimer_part1 = 0x7f110057;
        public static int device_update_disclaimer_part2 = 0x7f110058;
        public static int device_update_disclaimer_part3 = 0x7f110059;
        public static int discovering_devices = 0x7f11005a;
        public static int dismiss = 0x7f11005b;
        public static int done = 0x7f11005c;
        public static int download_completed = 0x7f11005d;
        public static int download_failed = 0x7f11005e;
        public static int download_not_supported_old_android = 0x7f11005f;
        public static int download_scheme_not_supported = 0x7f110060;
        public static int downloading_file = 0x7f110061;
        public static int downloading_version = 0x7f110062;
        public static int edit_device = 0x7f110064;
        public static int edit_device_with_name = 0x7f110065;
        public static int error_saving_file = 0x7f110067;
        public static int file_creation_failed = 0x7f11006c;
        public static int from_version_to_version = 0x7f11006d;
        public static int help = 0x7f110071;
        public static int hidden_status = 0x7f110072;
        public static int hide_error = 0x7f110074;
        public static int hide_hidden_devices = 0x7f110075;
        public static int install = 0x7f110079;
        public static int install_update = 0x7f11007a;
        public static int installing_update = 0x7f11007b;
        public static int invalid_data_uri = 0x7f11007c;
        public static int ip_address_or_url = 0x7f11007d;
        public static int is_offline = 0x7f11007e;
        public static int last_updated = 0x7f110080;
        public static int later = 0x7f110081;
        public static int leave_this_empty_to_use_the_device_name = 0x7f110082;
        public static int light = 0x7f110083;
        public static int listing_options = 0x7f110084;
        public static int mac_address_present = 0x7f1100d8;
        public static int network_status = 0x7f110114;
        public static int no_compatible_version_found = 0x7f110115;
        public static int no_compatible_version_found_details = 0x7f110116;
        public static int no_release_notes_provided = 0x7f110117;
        public static int non_base64_not_supported = 0x7f110118;
        public static int offline_devices = 0x7f11011b;
        public static int offline_less_than_minute = 0x7f11011c;
        public static int open = 0x7f11011d;
        public static int ota_install_failed_device_locked = 0x7f11011e;
        public static int please_do_not_close_the_app_or_turn_off_the_device = 0x7f110124;
        public static int please_enter_valid_value = 0x7f110125;
        public static int please_enter_value = 0x7f110126;
        public static int refresh_page = 0x7f11012a;
        public static int retry_connection = 0x7f11012b;
        public static int rw_add = 0x7f11012c;
        public static int rw_add_by_ip = 0x7f11012d;
        public static int rw_add_by_ip_added = 0x7f11012e;
        public static int rw_add_by_ip_field = 0x7f11012f;
        public static int rw_add_by_ip_hint = 0x7f110130;
        public static int rw_advanced = 0x7f110131;
        public static int rw_batt_optim_fix = 0x7f110132;
        public static int rw_batt_optim_warning = 0x7f110133;
        public static int rw_bpm_fmt = 0x7f110134;
        public static int rw_brand_colors = 0x7f110135;
        public static int rw_brand_colors_desc = 0x7f110136;
        public static int rw_brand_random = 0x7f110137;
        public static int rw_brand_slot_fmt = 0x7f110138;
        public static int rw_buddies_online_fmt = 0x7f110139;
        public static int rw_buddy_error = 0x7f11013a;
        public static int rw_buddy_ignore = 0x7f11013b;
        public static int rw_buddy_list = 0x7f11013c;
        public static int rw_buddy_offline = 0x7f11013d;
        public static int rw_buddy_radar = 0x7f11013e;
        public static int rw_buddy_reconnecting = 0x7f11013f;
        public static int rw_buddy_rename = 0x7f110140;
        public static int rw_buddy_rename_title = 0x7f110141;
        public static int rw_cancel = 0x7f110142;
        public static int rw_delete_all = 0x7f110143;
        public static int rw_delete_all_confirm_msg = 0x7f110144;
        public static int rw_delete_all_confirm_title = 0x7f110145;
        public static int rw_firmware_auto_check = 0x7f110146;
        public static int rw_firmware_auto_install = 0x7f110147;
        public static int rw_firmware_auto_install_hint = 0x7f110148;
        public static int rw_firmware_channel_desc = 0x7f110149;
        public static int rw_firmware_channel_name = 0x7f11014a;
        public static int rw_firmware_check = 0x7f11014b;
        public static int rw_firmware_checking = 0x7f11014c;
        public static int rw_firmware_devices = 0x7f11014d;
        public static int rw_firmware_flashed = 0x7f11014e;
        public static int rw_firmware_force_flash = 0x7f1101f8;
        public static int rw_firmware_manifest_error = 0x7f11014f;
        public static int rw_firmware_no_devices = 0x7f110150;
        public static int rw_firmware_notif_text = 0x7f110151;
        public static int rw_firmware_notif_title = 0x7f110152;
        public static int rw_firmware_refresh = 0x7f110153;
        public static int rw_firmware_server_version = 0x7f110154;
        public static int rw_firmware_target = 0x7f110155;
        public static int rw_firmware_title = 0x7f110156;
        public static int rw_firmware_unknown = 0x7f110157;
        public static int rw_firmware_up_to_date = 0x7f110158;
        public static int rw_firmware_update = 0x7f110159;
        public static int rw_firmware_working = 0x7f11015a;
        public static int rw_go = 0x7f11015b;
        public static int rw_language = 0x7f11015c;
        public static int rw_language_de = 0x7f11015d;
        public static int rw_language_en = 0x7f11015e;
        public static int rw_language_fr = 0x7f11015f;
        public static int rw_language_system = 0x7f110160;
        public static int rw_lights_off = 0x7f110161;
        public static int rw_live = 0x7f110162;
        public static int rw_menu = 0x7f110163;
        public static int rw_mic_label_fmt = 0x7f110164;
        public static int rw_mode_beat = 0x7f110165;
        public static int rw_mode_prefix = 0x7f110166;
        public static int rw_mode_slow = 0x7f110167;
        public static int rw_mode_stby = 0x7f110168;
        public static int rw_motion_bpm_fmt = 0x7f110169;
        public static int rw_motion_bpm_idle = 0x7f11016a;
        public static int rw_motion_label_fmt = 0x7f11016b;
        public static int rw_no_buddies_added = 0x7f11016c;
        public static int rw_no_buddies_online = 0x7f11016d;
        public static int rw_notif_text = 0x7f11016e;
        public static int rw_notif_title = 0x7f11016f;
        public static int rw_one_buddy_online = 0x7f110170;
        public static int rw_pair_add = 0x7f110171;
        public static int rw_pair_ap_fmt = 0x7f110172;
        public static int rw_pair_back = 0x7f110173;
        public static int rw_pair_bt_enable = 0x7f110174;
        public static int rw_pair_bt_off = 0x7f110175;
        public static int rw_pair_buddy = 0x7f110176;
        public static int rw_pair_buddy_fallback = 0x7f110177;
        public static int rw_pair_cancel = 0x7f110178;
        public static int rw_pair_close = 0x7f110179;
        public static int rw_pair_connect_all_fmt = 0x7f11017a;
        public static int rw_pair_connecting_fmt = 0x7f11017b;
        public static int rw_pair_dbm_fmt = 0x7f11017c;
        public static int rw_pair_done = 0x7f11017d;
        public static int rw_pair_err = 0x7f11017e;
        public static int rw_pair_failed = 0x7f11017f;
        public static int rw_pair_header_auto_done = 0x7f110180;
        public static int rw_pair_header_auto_progress = 0x7f110181;
        public static int rw_pair_header_error = 0x7f110182;
        public static int rw_pair_header_manual = 0x7f110183;
        public static int rw_pair_header_progress = 0x7f110184;
        public static int rw_pair_header_scan = 0x7f110185;
        public static int rw_pair_header_success = 0x7f110186;
        public static int rw_pair_header_wifi = 0x7f110187;
        public static int rw_pair_hotspot_stays_fmt = 0x7f110188;
        public static int rw_pair_intro = 0x7f110189;
        public static int rw_pair_ip_fmt = 0x7f11018a;
        public static int rw_pair_ip_hint = 0x7f11018b;
        public static int rw_pair_listening = 0x7f11018c;
        public static int rw_pair_manual_hint = 0x7f11018d;
        public static int rw_pair_manual_title = 0x7f11018e;
        public static int rw_pair_name = 0x7f11018f;
        public static int rw_pair_name_hint = 0x7f110190;
        public static int rw_pair_ok = 0x7f110191;
        public static int rw_pair_online_at_fmt = 0x7f110192;
        public static int rw_pair_online_failed_suffix_fmt = 0x7f110193;
        public static int rw_pair_online_pending = 0x7f110194;
        public static int rw_pair_pending = 0x7f110195;
        public static int rw_pair_preparing_hotspot = 0x7f110196;
        public static int rw_pair_retry = 0x7f110197;
        public static int rw_pair_retrying = 0x7f110198;
        public static int rw_pair_save = 0x7f110199;
        public static int rw_pair_send = 0x7f11019a;
        public static int rw_pair_start_rave = 0x7f11019b;
        public static int rw_pair_tap = 0x7f11019c;
        public static int rw_pair_try_again = 0x7f11019d;
        public static int rw_pair_unknown_error = 0x7f11019e;
        public static int rw_pair_waiting_join = 0x7f11019f;
        public static int rw_pair_wifi_hint = 0x7f1101a0;
        public static int rw_pair_wifi_password = 0x7f1101a1;
        public static int rw_pair_wifi_ssid = 0x7f1101a2;
        public static int rw_pattern_page_beat = 0x7f1101a3;
        public static int rw_pattern_page_slow = 0x7f1101a4;
        public static int rw_pattern_page_stby = 0x7f1101a5;
        public static int rw_patterns = 0x7f1101a6;
        public static int rw_perm_body = 0x7f1101a7;
        public static int rw_perm_grant = 0x7f1101a8;
        public static int rw_perm_skip = 0x7f1101a9;
        public static int rw_perm_title = 0x7f1101aa;
        public static int rw_photo_mode = 0x7f1101ab;
        public static int rw_photo_mode_active = 0x7f1101ac;
        public static int rw_pipe_auto = 0x7f1101ad;
        public static int rw_pipe_mic = 0x7f1101ae;
        public static int rw_pipe_motion = 0x7f1101af;
        public static int rw_pipe_vj = 0x7f1101b0;
        public static int rw_pixel_suit_desc = 0x7f1101b1;
        public static int rw_powersave_fix = 0x7f1101b2;
        public static int rw_powersave_warning = 0x7f1101b3;
        public static int rw_radar = 0x7f1101b4;
        public static int rw_radar_dist_far = 0x7f1101b5;
        public static int rw_radar_dist_meters_fmt = 0x7f1101b6;
        public static int rw_radar_empty = 0x7f1101b7;
        public static int rw_radar_intro = 0x7f1101b8;
        public static int rw_radar_status_foreign = 0x7f1101b9;
        public static int rw_radar_status_known = 0x7f1101ba;
        public static int rw_radar_status_online = 0x7f1101bb;
        public static int rw_radar_title = 0x7f1101bc;
        public static int rw_rave_mode = 0x7f1101bd;
        public static int rw_save = 0x7f1101be;
        public static int rw_select_effect = 0x7f1101bf;
        public static int rw_silent_suffix = 0x7f1101c0;
        public static int rw_slogan = 0x7f1101c1;
        public static int rw_standby = 0x7f1101c2;
        public static int rw_still_suffix = 0x7f1101c3;
        public static int rw_stop = 0x7f1101c4;
        public static int rw_tap_tempo = 0x7f1101c5;
        public static int rw_vj_auto = 0x7f1101c6;
        public static int rw_vj_manual = 0x7f1101c7;
        public static int rw_wear_your_light = 0x7f1101c8;
        public static int see_update_details = 0x7f1101ca;
        public static int select_a_device = 0x7f1101cb;
        public static int select_a_device_from_the_list = 0x7f1101cc;
        public static int settings = 0x7f1101ce;
        public static int show_error = 0x7f1101cf;
        public static int show_hidden_devices = 0x7f1101d0;
        public static int show_offline_devices_last = 0x7f1101d1;
        public static int signal_strength = 0x7f1101d2;
        public static int skip_this_version = 0x7f1101d3;
        public static int some_devices_hidden = 0x7f1101d5;
        public static int stable = 0x7f1101d6;
        public static int starting_up = 0x7f1101d7;
        public static int success = 0x7f1101dc;
        public static int support_me = 0x7f1101de;
        public static int system_default = 0x7f1101e0;
        public static int theme = 0x7f1101e3;
        public static int unknown_error = 0x7f1101e6;
        public static int update_available = 0x7f1101e7;
        public static int update_channel = 0x7f1101e8;
        public static int update_completed = 0x7f1101e9;
        public static int update_failed = 0x7f1101ea;
        public static int update_source = 0x7f1101eb;
        public static int updating = 0x7f1101ec;
        public static int version_v_num = 0x7f1101ef;
        public static int websocket_connected = 0x7f1101f0;
        public static int websocket_connecting = 0x7f1101f1;
        public static int websocket_disconnected = 0x7f1101f2;
        public static int widget_description = 0x7f1101f3;
        public static int widget_please_configure = 0x7f1101f4;
        public static int widget_single_device_name = 0x7f1101f5;
        public static int you_dont_have_any_visible_devices = 0x7f1101f6;
        public static int your_device_is_up_to_date = 0x7f1101f7;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_SplashFullscreen = 0x7f1201d0;
        public static int Theme_App_Starting = 0x7f1201d1;
        public static int Theme_WLEDNativeAndroid = 0x7f120222;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f140000;
        public static int wled_widget_info = 0x7f140006;

        private xml() {
        }
    }
}
