package org.dorrovik;

public final class R {
    private R() {}

    public static final class attr {
        public static int fontPath = 2130903526;

        private attr() {}
    }
    public static final class color {
        public static int colorAccent = 2131034159;
        public static int colorPrimary = 2131034160;
        public static int colorPrimaryDark = 2131034161;

        private color() {}
    }
    public static final class dimen {
        public static int activity_horizontal_margin = 2131099729;
        public static int activity_vertical_margin = 2131099730;

        private dimen() {}
    }
    public static final class drawable {
        public static int agent_stats = 2131165303;
        public static int ic_cloud_done_white_48dp = 2131165349;
        public static int ic_cloud_off_white_48pt = 2131165350;
        public static int ic_cloud_upload_white_48dp = 2131165351;
        public static int ic_dots_vertical = 2131165352;
        public static int preview_foreground = 2131165435;

        private drawable() {}
    }
    public static final class id {
        public static int accountTextView = 2131230768;
        public static int album_overflow_rename = 2131230791;
        public static int centerImageView = 2131230817;
        public static int centerProgressBar = 2131230819;
        public static int centerTextView = 2131230820;
        public static int changeAccountButton = 2131230825;
        public static int commentEditText = 2131230835;
        public static int creditsTextView = 2131230846;
        public static int defaultActivityLayout = 2131230855;
        public static int deleteScreenshotButton = 2131230857;
        public static int hintTextView = 2131230920;
        public static int imageView = 2131230931;
        public static int imageView2 = 2131230932;
        public static int layoutLogo = 2131230943;
        public static int loginButton = 2131230953;
        public static int nonVideoLayout = 2131231022;
        public static int previewImageView = 2131231061;
        public static int relativeLayout = 2131231067;
        public static int revealFrameLayout = 2131231069;
        public static int revealRelativeLayout = 2131231070;
        public static int showAgentStateButton = 2131231102;
        public static int statsInfoTextView = 2131231130;
        public static int swipeContainer = 2131231135;
        public static int textView = 2131231157;
        public static int textView2 = 2131231158;
        public static int uploadButton = 2131231191;
        public static int uploadRelativeLayout = 2131231192;
        public static int viewCreditsAndLicenseButton = 2131231194;
        public static int viewSettingsButton = 2131231195;
        public static int webView = 2131231205;

        private id() {}
    }
    public static final class layout {
        public static int activity_dorrovik = 2131427356;
        public static int activity_credits_and_license = 2131427357;
        public static int activity_upload_profile = 2131427358;

        private layout() {}
    }
    public static final class menu {
        public static int main_menu = 2131558400;

        private menu() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {}
    }
    public static final class string {
        public static int agent_stats = 2131755035;
        public static int change_account = 2131755051;
        public static int comment = 2131755056;
        public static int credits_and_license = 2131755075;
        public static int default_web_client_id = 2131755076;
        public static int delete_after_upload = 2131755077;
        public static int error_occurred = 2131755080;
        public static int firebase_database_url = 2131755084;
        public static int gcm_defaultSenderId = 2131755085;
        public static int google_api_key = 2131755086;
        public static int google_app_id = 2131755087;
        public static int google_crash_reporting_api_key = 2131755088;
        public static int google_storage_bucket = 2131755089;
        public static int lang_code = 2131755093;
        public static int no_account_selected = 2131755194;
        public static int paste_found = 2131755196;
        public static int paste_found_title = 2131755197;
        public static int paste_no = 2131755198;
        public static int paste_yes = 2131755199;
        public static int paste_yes_comment = 2131755200;
        public static int project_id = 2131755205;
        public static int select_account_and_try_again = 2131755210;
        public static int settings_pref_clear_clipboard = 2131755211;
        public static int settings_pref_delete_screenshot = 2131755212;
        public static int settings_pref_never_comment = 2131755213;
        public static int settings_upload_clear_clipboard_summary = 2131755214;
        public static int settings_upload_clear_clipboard_title = 2131755215;
        public static int settings_upload_delete_screenshot_summary = 2131755216;
        public static int settings_upload_delete_screenshot_title = 2131755217;
        public static int settings_upload_never_comment_summary = 2131755218;
        public static int settings_upload_never_comment_title = 2131755219;
        public static int settings_upload_section_title = 2131755220;
        public static int title_activity_license = 2131755224;
        public static int title_activity_settings = 2131755225;
        public static int upload = 2131755226;
        public static int upload_by_sharing_it_with_agent_stats = 2131755227;
        public static int view_credits_and_license = 2131755228;
        public static int view_stats = 2131755229;

        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131820555;
        public static int AppTheme_translucent = 2131820556;
        public static int Theme_DorroVik = 2131821069;

        private style() {}
    }
    public static final class styleable {
        public static int FontPath_fontPath;
        public static int[] FontPath = {
            2130903526
        };

        private styleable() {}
    }
    public static final class xml {
        public static int app_preferences = 2131951616;

        private xml() {}
    }
}
