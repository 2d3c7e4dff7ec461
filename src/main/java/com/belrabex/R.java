package com.belrabex;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_belrabex_logo;

        static {
            ic_belrabex_logo = 2131230830;
        }

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher;

        public static int ic_launcher_round;

        static {
            ic_launcher = 2131558400;
            ic_launcher_round = 2131558401;
        }

        private mipmap() {}
    }

    public static final class string {
        public static int action_lock;

        public static int action_sleep;

        public static int bio_power_title;

        public static int bio_unlock_title;

        public static int btn_cancel;

        public static int btn_edit;

        public static int btn_grant;

        public static int btn_grant_bt_connect;

        public static int btn_lock;

        public static int btn_pc_offline;

        public static int btn_rename;

        public static int btn_retry_connect;

        public static int btn_save;

        public static int btn_sleep;

        public static int btn_unbind_pc;

        public static int btn_unlock;

        public static int btn_unlock_sent;

        public static int btn_upgrade_pro;

        public static int cd_add_pc;

        public static int cd_back;

        public static int cd_clear_search;

        public static int cd_pc_detail;

        public static int cd_refresh;

        public static int cd_rename_pc;

        public static int cd_settings;

        public static int cd_torch;

        public static int channel_bt_short;

        public static int channel_lan_short;

        public static int detail_bt_missing;

        public static int detail_bt_title;

        public static int detail_bt_value;

        public static int detail_lan_title;

        public static int detail_lan_value;

        public static int detail_manual_ip_desc;

        public static int detail_manual_ip_title;

        public static int detail_name_title;

        public static int detail_section_manage;

        public static int detail_section_transport;

        public static int detail_security_title;

        public static int detail_security_value;

        public static int dialog_ip_label;

        public static int dialog_ip_title;

        public static int dialog_port_label;

        public static int dialog_rename_label;

        public static int dialog_rename_title;

        public static int err_action_cancelled;

        public static int err_bio_cancelled;

        public static int err_connect_detail;

        public static int err_connect_pc;

        public static int err_pair_exception;

        public static int err_pair_failed;

        public static int err_power_comm;

        public static int err_power_failed;

        public static int err_qr_invalid;

        public static int err_unlock_comm;

        public static int err_unlock_failed;

        public static int grace_seconds;

        public static int home_title;

        public static int notif_channel_desc;

        public static int notif_channel_name;

        public static int notif_guarding;

        public static int notif_left;

        public static int notif_scanning;

        public static int notif_title;

        public static int onboarding_cta;

        public static int onboarding_desc;

        public static int onboarding_req_biometric;

        public static int onboarding_req_network;

        public static int onboarding_req_pc;

        public static int onboarding_title;

        public static int plan_hint_free_direct;

        public static int plan_hint_free_direct_unlimited;

        public static int plan_hint_free_play;

        public static int plan_hint_free_play_unlimited;

        public static int quota_dialog_btn_ok;

        public static int quota_dialog_btn_website;

        public static int quota_dialog_title;

        public static int quota_err_auto_lock;

        public static int quota_err_bt_pro;

        public static int quota_err_daily_limit;

        public static int quota_err_max_pcs;

        public static int quota_err_quick_unlock;

        public static int scan_hint;

        public static int scan_manual_btn;

        public static int scan_manual_confirm;

        public static int scan_manual_title;

        public static int scan_perm_btn;

        public static int scan_perm_desc;

        public static int scan_title;

        public static int search_pc_empty;

        public static int search_pc_placeholder;

        public static int settings_autolock_desc;

        public static int settings_autolock_title;

        public static int settings_bt_disabled;

        public static int settings_bt_no_pc;

        public static int settings_bt_no_perm;

        public static int settings_bt_ready;

        public static int settings_bt_title;

        public static int settings_grace_title;

        public static int settings_pc_search_desc;

        public static int settings_pc_search_title;

        public static int settings_section_about;

        public static int settings_section_bt;

        public static int settings_title;

        public static int settings_version;

        public static int shortcut_unlock_long;

        public static int shortcut_unlock_short;

        public static int status_bt;

        public static int status_bt_guard;

        public static int status_lan;

        public static int status_offline;

        public static int status_offline_bt_off;

        public static int status_offline_bt_perm;

        public static int tile_label;

        public static int toast_autolock_off;

        public static int toast_autolock_on;

        public static int toast_bt_denied;

        public static int toast_bt_granted;

        public static int toast_bt_perm_needed;

        public static int toast_bt_turn_on;

        public static int toast_grace_updated;

        public static int toast_ip_updated;

        public static int toast_multi_online_pc;

        public static int toast_no_bt_pc;

        public static int toast_no_online_pc;

        public static int toast_paired_ok;

        public static int toast_pc_search_off;

        public static int toast_pc_search_on;

        public static int toast_power_sent;

        public static int toast_refreshing;

        public static int toast_renamed;

        public static int toast_unbound;

        public static int toast_unlocked;

        static {
            action_lock = 2131623963;
            action_sleep = 2131623964;
            bio_power_title = 2131623966;
            bio_unlock_title = 2131623967;
            btn_cancel = 2131623968;
            btn_edit = 2131623969;
            btn_grant = 2131623970;
            btn_grant_bt_connect = 2131623971;
            btn_lock = 2131623972;
            btn_pc_offline = 2131623973;
            btn_rename = 2131623974;
            btn_retry_connect = 2131623975;
            btn_save = 2131623976;
            btn_sleep = 2131623977;
            btn_unbind_pc = 2131623978;
            btn_unlock = 2131623979;
            btn_unlock_sent = 2131623980;
            btn_upgrade_pro = 2131623981;
            cd_add_pc = 2131623989;
            cd_back = 2131623990;
            cd_clear_search = 2131623991;
            cd_pc_detail = 2131623992;
            cd_refresh = 2131623993;
            cd_rename_pc = 2131623994;
            cd_settings = 2131623995;
            cd_torch = 2131623996;
            channel_bt_short = 2131623997;
            channel_lan_short = 2131623998;
            detail_bt_missing = 2131624023;
            detail_bt_title = 2131624024;
            detail_bt_value = 2131624025;
            detail_lan_title = 2131624026;
            detail_lan_value = 2131624027;
            detail_manual_ip_desc = 2131624028;
            detail_manual_ip_title = 2131624029;
            detail_name_title = 2131624030;
            detail_section_manage = 2131624031;
            detail_section_transport = 2131624032;
            detail_security_title = 2131624033;
            detail_security_value = 2131624034;
            dialog_ip_label = 2131624035;
            dialog_ip_title = 2131624036;
            dialog_port_label = 2131624037;
            dialog_rename_label = 2131624038;
            dialog_rename_title = 2131624039;
            err_action_cancelled = 2131624041;
            err_bio_cancelled = 2131624042;
            err_connect_detail = 2131624043;
            err_connect_pc = 2131624044;
            err_pair_exception = 2131624045;
            err_pair_failed = 2131624046;
            err_power_comm = 2131624047;
            err_power_failed = 2131624048;
            err_qr_invalid = 2131624049;
            err_unlock_comm = 2131624050;
            err_unlock_failed = 2131624051;
            grace_seconds = 2131624062;
            home_title = 2131624063;
            notif_channel_desc = 2131624125;
            notif_channel_name = 2131624126;
            notif_guarding = 2131624127;
            notif_left = 2131624128;
            notif_scanning = 2131624129;
            notif_title = 2131624130;
            onboarding_cta = 2131624131;
            onboarding_desc = 2131624132;
            onboarding_req_biometric = 2131624133;
            onboarding_req_network = 2131624134;
            onboarding_req_pc = 2131624135;
            onboarding_title = 2131624136;
            plan_hint_free_direct = 2131624137;
            plan_hint_free_direct_unlimited = 2131624138;
            plan_hint_free_play = 2131624139;
            plan_hint_free_play_unlimited = 2131624140;
            quota_dialog_btn_ok = 2131624141;
            quota_dialog_btn_website = 2131624142;
            quota_dialog_title = 2131624143;
            quota_err_auto_lock = 2131624144;
            quota_err_bt_pro = 2131624145;
            quota_err_daily_limit = 2131624146;
            quota_err_max_pcs = 2131624147;
            quota_err_quick_unlock = 2131624148;
            scan_hint = 2131624151;
            scan_manual_btn = 2131624152;
            scan_manual_confirm = 2131624153;
            scan_manual_title = 2131624154;
            scan_perm_btn = 2131624155;
            scan_perm_desc = 2131624156;
            scan_title = 2131624157;
            search_pc_empty = 2131624159;
            search_pc_placeholder = 2131624160;
            settings_autolock_desc = 2131624162;
            settings_autolock_title = 2131624163;
            settings_bt_disabled = 2131624164;
            settings_bt_no_pc = 2131624165;
            settings_bt_no_perm = 2131624166;
            settings_bt_ready = 2131624167;
            settings_bt_title = 2131624168;
            settings_grace_title = 2131624169;
            settings_pc_search_desc = 2131624170;
            settings_pc_search_title = 2131624171;
            settings_section_about = 2131624172;
            settings_section_bt = 2131624173;
            settings_title = 2131624174;
            settings_version = 2131624175;
            shortcut_unlock_long = 2131624176;
            shortcut_unlock_short = 2131624177;
            status_bt = 2131624182;
            status_bt_guard = 2131624183;
            status_lan = 2131624184;
            status_offline = 2131624185;
            status_offline_bt_off = 2131624186;
            status_offline_bt_perm = 2131624187;
            tile_label = 2131624191;
            toast_autolock_off = 2131624192;
            toast_autolock_on = 2131624193;
            toast_bt_denied = 2131624194;
            toast_bt_granted = 2131624195;
            toast_bt_perm_needed = 2131624196;
            toast_bt_turn_on = 2131624197;
            toast_grace_updated = 2131624198;
            toast_ip_updated = 2131624199;
            toast_multi_online_pc = 2131624200;
            toast_no_bt_pc = 2131624201;
            toast_no_online_pc = 2131624202;
            toast_paired_ok = 2131624203;
            toast_pc_search_off = 2131624204;
            toast_pc_search_on = 2131624205;
            toast_power_sent = 2131624206;
            toast_refreshing = 2131624207;
            toast_renamed = 2131624208;
            toast_unbound = 2131624209;
            toast_unlocked = 2131624210;
        }

        private string() {}
    }

    public static final class xml {
        public static int locales_config;

        public static int shortcuts;

        static {
            locales_config = 2131820544;
            shortcuts = 2131820545;
        }

        private xml() {}
    }
}
