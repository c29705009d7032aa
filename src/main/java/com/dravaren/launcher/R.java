package com.dravaren.launcher;

public final class R {
    public static final class attr {
        public static final int force_lines = 0x7f010006;
    }
    public static final class drawable {
        public static final int button=0x7f020000;
        public static final int button_disabled=0x7f020001;
        public static final int button_focused=0x7f020002;
        public static final int button_normal=0x7f020003;
        public static final int button_pressed=0x7f020004;
        public static final int custom_error_progress_bar_horizontal=0x7f020020;
        public static final int custom_pause_progress_bar_horizontal=0x7f020021;
        public static final int custom_progress_bar_horizontal=0x7f020022;
        public static final int notify_panel_notification_icon_bg=0x7f020029;
        public static final int splash_am=0x7f02002a;
    }
    public static final class id {
        public static final int appIcon=0x7f090024;
        public static final int cancel_download_button=0x7f090018;
        public static final int description=0x7f090029;
        public static final int error_progress_bar=0x7f090011;
        public static final int logo=0x7f09000b;
        public static final int notificationLayout=0x7f090023;
        public static final int pause_cancel_buttons=0x7f090016;
        public static final int pause_download_button=0x7f090017;
        public static final int pause_progress_bar=0x7f090010;
        public static final int progress_bar=0x7f09000f;
        public static final int progress_bar_frame=0x7f090028;
        public static final int progress_bar_left_spacing=0x7f09000e;
        public static final int progress_bar_right_spacing=0x7f090012;
        public static final int progress_bar_row=0x7f09000d;
        public static final int progress_bar_row_bottom_spacing=0x7f090015;
        public static final int progress_bar_row_middle_spacing=0x7f090013;
        public static final int progress_bar_row_top_spacing=0x7f09000c;
        public static final int progress_text=0x7f090025;
        public static final int progress_time_remaining=0x7f090014;
        public static final int retry_buttons=0x7f090019;
        public static final int retry_download_button=0x7f09001a;
        public static final int root=0x7f09000a;
        public static final int status_group=0x7f09001b;
        public static final int status_text=0x7f09001f;
        public static final int status_text_bottom_spacing=0x7f090020;
        public static final int status_text_row=0x7f09001d;
        public static final int status_text_row_left_spacing=0x7f09001c;
        public static final int status_text_row_right_spacing=0x7f090021;
        public static final int status_text_top_spacing=0x7f09001e;
        public static final int time_remaining=0x7f090027;
        public static final int title=0x7f090026;
    }
    public static final class layout {
        public static final int main=0x7f040001;
        public static final int status_bar_ongoing_event_progress_bar=0x7f040003;
    }
    public static final class string {
        public static final int kilobytes_per_second=0x7f060035;
        public static final int notification_additional_data=0x7f060019;
        public static final int notification_download_complete=0x7f060016;
        public static final int notification_download_failed=0x7f060017;
        public static final int notification_time_remaining=0x7f060018;
        public static final int permission_retry_rationale=0x7f060037;
        public static final int permission_settings_rationale=0x7f060038;
        public static final int state_completed=0x7f06001f;
        public static final int state_connecting=0x7f06001d;
        public static final int state_downloading=0x7f06001e;
        public static final int state_failed=0x7f06002b;
        public static final int state_failed_cancelled=0x7f06002a;
        public static final int state_failed_fetching_url=0x7f060028;
        public static final int state_failed_sdcard_full=0x7f060029;
        public static final int state_failed_unlicensed=0x7f060027;
        public static final int state_fetching_url=0x7f06001c;
        public static final int state_idle=0x7f06001b;
        public static final int state_paused_by_request=0x7f060022;
        public static final int state_paused_network_setup_failure=0x7f060021;
        public static final int state_paused_network_unavailable=0x7f060020;
        public static final int state_paused_roaming=0x7f060025;
        public static final int state_paused_sdcard_unavailable=0x7f060026;
        public static final int state_paused_wifi_disabled=0x7f060024;
        public static final int state_paused_wifi_unavailable=0x7f060023;
        public static final int state_unknown=0x7f06001a;
        public static final int text_button_cancel=0x7f060033;
        public static final int text_button_pause=0x7f060030;
        public static final int text_button_resume=0x7f060031;
        public static final int text_button_resume_cellular=0x7f06002e;
        public static final int text_button_retry=0x7f060032;
        public static final int text_button_settings=0x7f060034;
        public static final int text_button_wifi_settings=0x7f06002f;
        public static final int text_paused_cellular=0x7f06002c;
        public static final int text_paused_cellular_2=0x7f06002d;
        public static final int time_remaining=0x7f060036;
    }
    public static final class style {
        public static final int ButtonBackground=0x7f08000a;
        public static final int CustomErrorProgressBar=0x7f08000d;
        public static final int CustomPauseProgressBar=0x7f08000c;
        public static final int CustomProgressBar=0x7f08000b;
        public static final int GameActivityTheme=0x7f080005;
        public static final int NotificationText=0x7f080007;
        public static final int NotificationTextSecondary=0x7f08000e;
        public static final int NotificationTextShadow=0x7f080008;
        public static final int NotificationTitle=0x7f080009;
        public static final int general=0x7f080006;
    }
    public static final class styleable {
        public static final int[] AutoResizeTextView = {
            0x7f010006
        };
        public static final int AutoResizeTextView_force_lines = 0;
    }
}
