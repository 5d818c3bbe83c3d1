package de.jw69.todo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050035;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int about_action = 0x7f0d001b;

    public static int about_impressum = 0x7f0d001c;

    public static int about_legal_heading = 0x7f0d001d;

    public static int about_privacy = 0x7f0d001e;

    public static int about_terms = 0x7f0d001f;

    public static int about_title = 0x7f0d0020;

    public static int about_version = 0x7f0d0021;

    public static int app_name = 0x7f0d0023;

    public static int auth_back_to_login = 0x7f0d0024;

    public static int auth_browser_hint = 0x7f0d0025;

    public static int auth_closedbeta_notice = 0x7f0d0026;

    public static int auth_displayname = 0x7f0d0027;

    public static int auth_email = 0x7f0d0028;

    public static int auth_hide_password = 0x7f0d0029;

    public static int auth_language_label = 0x7f0d002a;

    public static int auth_password = 0x7f0d002b;

    public static int auth_password_confirm = 0x7f0d002c;

    public static int auth_password_hint = 0x7f0d002d;

    public static int auth_paused_accounts = 0x7f0d002e;

    public static int auth_paused_body = 0x7f0d002f;

    public static int auth_paused_retry = 0x7f0d0030;

    public static int auth_paused_retry_n = 0x7f0d0031;

    public static int auth_paused_title = 0x7f0d0032;

    public static int auth_register = 0x7f0d0033;

    public static int auth_server_change = 0x7f0d0034;

    public static int auth_server_field = 0x7f0d0035;

    public static int auth_server_hide = 0x7f0d0036;

    public static int auth_server_hint = 0x7f0d0037;

    public static int auth_server_show = 0x7f0d0038;

    public static int auth_server_title = 0x7f0d0039;

    public static int auth_server_url = 0x7f0d003a;

    public static int auth_show_password = 0x7f0d003b;

    public static int auth_sign_in = 0x7f0d003c;

    public static int auth_subtitle_login = 0x7f0d003d;

    public static int auth_subtitle_register = 0x7f0d003e;

    public static int auth_success_text = 0x7f0d003f;

    public static int auth_success_title = 0x7f0d0040;

    public static int auth_switch_login = 0x7f0d0041;

    public static int auth_switch_register = 0x7f0d0042;

    public static int auth_terms_accept = 0x7f0d0043;

    public static int auth_terms_notice = 0x7f0d0044;

    public static int auth_totp_hint = 0x7f0d0045;

    public static int auth_totp_label = 0x7f0d0046;

    public static int auth_totp_verify = 0x7f0d0047;

    public static int bug_action = 0x7f0d0048;

    public static int bug_close = 0x7f0d0049;

    public static int bug_err_desc = 0x7f0d004a;

    public static int bug_err_steps = 0x7f0d004b;

    public static int bug_err_title = 0x7f0d004c;

    public static int bug_field_desc = 0x7f0d004d;

    public static int bug_field_steps = 0x7f0d004e;

    public static int bug_field_title = 0x7f0d004f;

    public static int bug_sev_critical = 0x7f0d0050;

    public static int bug_sev_high = 0x7f0d0051;

    public static int bug_sev_low = 0x7f0d0052;

    public static int bug_sev_medium = 0x7f0d0053;

    public static int bug_severity = 0x7f0d0054;

    public static int bug_submit = 0x7f0d0055;

    public static int bug_submitting = 0x7f0d0056;

    public static int bug_success = 0x7f0d0057;

    public static int bug_title = 0x7f0d0058;

    public static int common_back = 0x7f0d0062;

    public static int common_loading = 0x7f0d0063;

    public static int common_logout = 0x7f0d0064;

    public static int common_menu = 0x7f0d0065;

    public static int common_refresh = 0x7f0d0066;

    public static int common_retry = 0x7f0d0067;

    public static int date_without = 0x7f0d0068;

    public static int delete_account_action = 0x7f0d006b;

    public static int delete_err_pw = 0x7f0d006c;

    public static int delete_export_hint = 0x7f0d006d;

    public static int delete_intro = 0x7f0d006e;

    public static int delete_sent = 0x7f0d006f;

    public static int delete_submit = 0x7f0d0070;

    public static int delete_submitting = 0x7f0d0071;

    public static int delete_title = 0x7f0d0072;

    public static int demo_seed_created = 0x7f0d0073;

    public static int demo_seed_failed = 0x7f0d0074;

    public static int demo_seed_present = 0x7f0d0075;

    public static int detail_close = 0x7f0d0076;

    public static int detail_done_at = 0x7f0d0077;

    public static int detail_due_with = 0x7f0d0078;

    public static int detail_notes = 0x7f0d0079;

    public static int detail_readonly = 0x7f0d007a;

    public static int detail_reminder_with = 0x7f0d007b;

    public static int detail_remove_date = 0x7f0d007c;

    public static int detail_remove_reminder = 0x7f0d007d;

    public static int detail_set_reminder = 0x7f0d007e;

    public static int detail_task = 0x7f0d007f;

    public static int detail_title = 0x7f0d0080;

    public static int dialog_cancel = 0x7f0d0081;

    public static int dialog_ok = 0x7f0d0082;

    public static int dlg_delete = 0x7f0d0083;

    public static int dlg_save = 0x7f0d0084;

    public static int drawer_account = 0x7f0d0085;

    public static int drawer_menu = 0x7f0d0086;

    public static int due_fmt_otheryear = 0x7f0d0088;

    public static int due_fmt_thisyear = 0x7f0d0089;

    public static int due_today = 0x7f0d008a;

    public static int due_tomorrow = 0x7f0d008b;

    public static int due_yesterday = 0x7f0d008c;

    public static int err_bad_response = 0x7f0d008d;

    public static int err_bugreport_unavailable = 0x7f0d008e;

    public static int err_conflict = 0x7f0d008f;

    public static int err_fallback = 0x7f0d0090;

    public static int err_forbidden = 0x7f0d0091;

    public static int err_invalid_credentials = 0x7f0d0092;

    public static int err_network = 0x7f0d0093;

    public static int err_not_found = 0x7f0d0094;

    public static int err_quota = 0x7f0d0095;

    public static int err_rate_limited = 0x7f0d0096;

    public static int err_registration_incomplete = 0x7f0d0097;

    public static int err_session_expired = 0x7f0d0098;

    public static int err_timeout = 0x7f0d0099;

    public static int err_totp = 0x7f0d009a;

    public static int err_totp_expired = 0x7f0d009b;

    public static int err_totp_locked = 0x7f0d009c;

    public static int err_unauthenticated = 0x7f0d009d;

    public static int err_validation = 0x7f0d009e;

    public static int export_action = 0x7f0d009f;

    public static int export_done = 0x7f0d00a0;

    public static int export_share_title = 0x7f0d00a1;

    public static int group_delete_text = 0x7f0d00a2;

    public static int group_delete_title = 0x7f0d00a3;

    public static int group_edit_title = 0x7f0d00a4;

    public static int group_menu = 0x7f0d00a5;

    public static int group_new_action = 0x7f0d00a6;

    public static int group_new_title = 0x7f0d00a7;

    public static int language_action = 0x7f0d00aa;

    public static int language_de = 0x7f0d00ab;

    public static int language_en = 0x7f0d00ac;

    public static int language_system = 0x7f0d00ad;

    public static int language_title = 0x7f0d00ae;

    public static int list_owner_by = 0x7f0d00af;

    public static int lists_color = 0x7f0d00b0;

    public static int lists_edit_title = 0x7f0d00b1;

    public static int lists_empty = 0x7f0d00b2;

    public static int lists_empty_hint = 0x7f0d00b3;

    public static int lists_group_empty = 0x7f0d00b4;

    public static int lists_icon = 0x7f0d00b5;

    public static int lists_icon_default = 0x7f0d00b6;

    public static int lists_name = 0x7f0d00b7;

    public static int lists_name_error = 0x7f0d00b8;

    public static int lists_name_required = 0x7f0d00b9;

    public static int lists_new = 0x7f0d00ba;

    public static int lists_new_title = 0x7f0d00bb;

    public static int lists_own = 0x7f0d00bc;

    public static int lists_role_editor = 0x7f0d00bd;

    public static int lists_role_owner = 0x7f0d00be;

    public static int lists_role_viewer = 0x7f0d00bf;

    public static int lists_shared = 0x7f0d00c0;

    public static int lists_shared_badge = 0x7f0d00c1;

    public static int lists_upcoming = 0x7f0d00c2;

    public static int loading_session = 0x7f0d00c3;

    public static int logout_confirm_text = 0x7f0d00c4;

    public static int logout_confirm_title = 0x7f0d00c5;

    public static int notif_reminder_channel = 0x7f0d0101;

    public static int notif_reminder_title = 0x7f0d0102;

    public static int notif_update_channel = 0x7f0d0103;

    public static int rem_day_fmt = 0x7f0d0106;

    public static int rem_hour = 0x7f0d0107;

    public static int rem_label_fmt = 0x7f0d0108;

    public static int rem_minute = 0x7f0d0109;

    public static int rem_time_at = 0x7f0d010a;

    public static int rem_time_title = 0x7f0d010b;

    public static int search_action = 0x7f0d010c;

    public static int search_clear = 0x7f0d010d;

    public static int search_hint = 0x7f0d010e;

    public static int search_none_hint = 0x7f0d0110;

    public static int search_none_title = 0x7f0d0111;

    public static int search_start_hint = 0x7f0d0112;

    public static int search_title = 0x7f0d0113;

    public static int share_link_chooser = 0x7f0d0115;

    public static int share_link_editor = 0x7f0d0116;

    public static int share_link_exists = 0x7f0d0117;

    public static int share_link_expiry = 0x7f0d0118;

    public static int share_link_invite = 0x7f0d0119;

    public static int share_link_note = 0x7f0d011a;

    public static int share_link_resend = 0x7f0d011b;

    public static int share_link_role = 0x7f0d011c;

    public static int share_link_rotate = 0x7f0d011d;

    public static int share_link_viewer = 0x7f0d011e;

    public static int share_loading = 0x7f0d011f;

    public static int share_no_shares = 0x7f0d0120;

    public static int share_offline = 0x7f0d0121;

    public static int share_owner_row = 0x7f0d0122;

    public static int share_perm_editor = 0x7f0d0123;

    public static int share_perm_viewer = 0x7f0d0124;

    public static int share_remove_cancel = 0x7f0d0125;

    public static int share_remove_confirm_text = 0x7f0d0126;

    public static int share_remove_confirm_title = 0x7f0d0127;

    public static int share_remove_ok = 0x7f0d0128;

    public static int share_title = 0x7f0d0129;

    public static int sync_error_prefix = 0x7f0d012f;

    public static int sync_offline = 0x7f0d0130;

    public static int sync_running = 0x7f0d0131;

    public static int sync_synced = 0x7f0d0132;

    public static int sync_synced_ok = 0x7f0d0133;

    public static int task_add = 0x7f0d0135;

    public static int task_add_hint = 0x7f0d0136;

    public static int task_clear_done_cancel = 0x7f0d0137;

    public static int task_clear_done_confirm_text = 0x7f0d0138;

    public static int task_clear_done_confirm_title = 0x7f0d0139;

    public static int task_clear_done_menu = 0x7f0d013a;

    public static int task_clear_done_ok = 0x7f0d013b;

    public static int task_delete_confirm = 0x7f0d013c;

    public static int task_delete_list_confirm_text = 0x7f0d013d;

    public static int task_delete_list_confirm_title = 0x7f0d013e;

    public static int task_due_date = 0x7f0d013f;

    public static int task_edit_menu = 0x7f0d0140;

    public static int task_leave_confirm_text = 0x7f0d0141;

    public static int task_leave_confirm_title = 0x7f0d0142;

    public static int task_leave_done = 0x7f0d0143;

    public static int task_leave_menu = 0x7f0d0144;

    public static int task_quick_due_chip = 0x7f0d0145;

    public static int task_quick_reminder_chip = 0x7f0d0146;

    public static int task_reminder = 0x7f0d0147;

    public static int task_share_menu = 0x7f0d0148;

    public static int task_sort_due = 0x7f0d0149;

    public static int task_sort_manual = 0x7f0d014a;

    public static int task_viewer_banner = 0x7f0d014b;

    public static int tasks_done_header = 0x7f0d014c;

    public static int tasks_empty_hint = 0x7f0d014d;

    public static int tasks_empty_title = 0x7f0d014e;

    public static int tasks_empty_viewer = 0x7f0d014f;

    public static int upcoming_empty_hint = 0x7f0d0153;

    public static int update_text = 0x7f0d0154;

    public static int update_title = 0x7f0d0155;

    public static int update_toast = 0x7f0d0156;

    public static int val_displayname_required = 0x7f0d0157;

    public static int val_email_required = 0x7f0d0158;

    public static int val_password_min = 0x7f0d0159;

    public static int val_password_mismatch = 0x7f0d015a;

    public static int val_password_number = 0x7f0d015b;

    public static int val_password_special = 0x7f0d015c;

    public static int val_terms_required = 0x7f0d015d;

    public static int val_totp_required = 0x7f0d015e;

    public static int action_back = 0x7f0d015f;

    public static int action_search_android_back = 0x7f0d0160;

    public static int addPlaceholder = 0x7f0d0161;

    public static int auth_btn_login = 0x7f0d0162;

    public static int auth_btn_register = 0x7f0d0163;

    public static int auth_pw_hide = 0x7f0d0164;

    public static int auth_pw_show = 0x7f0d0165;

    public static int auth_server_label = 0x7f0d0166;

    public static int auth_switch_to_login = 0x7f0d0167;

    public static int auth_switch_to_register = 0x7f0d0168;

    public static int back = 0x7f0d0169;

    public static int cancel = 0x7f0d016a;

    public static int cd_drag_list = 0x7f0d016b;

    public static int cd_search = 0x7f0d016c;

    public static int clear_done_menu = 0x7f0d016d;

    public static int clear_done_text = 0x7f0d016e;

    public static int clear_done_title = 0x7f0d016f;

    public static int close = 0x7f0d0170;

    public static int detail_clear_date = 0x7f0d0171;

    public static int detail_clear_reminder = 0x7f0d0172;

    public static int detail_delete = 0x7f0d0173;

    public static int detail_done = 0x7f0d0174;

    public static int detail_save = 0x7f0d0175;

    public static int done_header = 0x7f0d0176;

    public static int due = 0x7f0d0177;

    public static int due_clear = 0x7f0d0178;

    public static int language = 0x7f0d0179;

    public static int list_delete_text = 0x7f0d017a;

    public static int list_delete_title = 0x7f0d017b;

    public static int list_leave_failed = 0x7f0d017c;

    public static int list_leave_menu = 0x7f0d017d;

    public static int list_leave_text = 0x7f0d017e;

    public static int list_leave_title = 0x7f0d017f;

    public static int logout = 0x7f0d0180;

    public static int ok = 0x7f0d0181;

    public static int rem_time_hh = 0x7f0d0182;

    public static int rem_time_mm = 0x7f0d0183;

    public static int remind = 0x7f0d0184;

    public static int removeDueDate = 0x7f0d0185;

    public static int removeReminder = 0x7f0d0186;

    public static int save = 0x7f0d0187;

    public static int search_no_results = 0x7f0d0188;

    public static int share_can_edit = 0x7f0d0189;

    public static int share_can_view = 0x7f0d018a;

    public static int share_link_create_edit = 0x7f0d018b;

    public static int share_link_create_view = 0x7f0d018c;

    public static int share_link_editable = 0x7f0d018d;

    public static int share_link_expires = 0x7f0d018e;

    public static int share_link_failed = 0x7f0d018f;

    public static int share_link_generate = 0x7f0d0190;

    public static int share_link_read_only = 0x7f0d0191;

    public static int share_link_send = 0x7f0d0192;

    public static int share_load_failed = 0x7f0d0193;

    public static int share_menu = 0x7f0d0194;

    public static int share_needs_sync = 0x7f0d0195;

    public static int share_remove = 0x7f0d0196;

    public static int share_remove_confirm = 0x7f0d0197;

    public static int share_remove_failed = 0x7f0d0198;

    public static int sort_by_due = 0x7f0d0199;

    public static int sort_manual = 0x7f0d019a;

    public static int sync = 0x7f0d019b;

    public static int task_delete = 0x7f0d019c;

    public static int task_delete_title = 0x7f0d019d;

    public static int task_due_add = 0x7f0d019e;

    public static int task_new_hint = 0x7f0d019f;

    public static int task_notes_hint = 0x7f0d01a0;

    public static int task_reminder_add = 0x7f0d01a1;

    public static int task_title_hint = 0x7f0d01a2;

    public static int totp_field = 0x7f0d01a3;

    public static int totp_or_backup_placeholder = 0x7f0d01a4;

    public static int upcoming_title = 0x7f0d01a5;

    public static int viewer_readonly = 0x7f0d01a6;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
  }
}
