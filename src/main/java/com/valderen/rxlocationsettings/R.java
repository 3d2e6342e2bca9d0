package com.valderen.rxlocationsettings;

public final class R {

    public static final class attr {

        public static final int buttonSize = 0x7f040048;
        public static final int circleCrop = 0x7f040059;
        public static final int colorScheme = 0x7f040068;
        public static final int imageAspectRatio = 0x7f0400ef;
        public static final int imageAspectRatioAdjust = 0x7f0400f0;
        public static final int scopeUris = 0x7f04019e;
    }

    public static final class color {

        public static final int common_google_signin_btn_text_dark = 0x7f060036;
        public static final int common_google_signin_btn_text_dark_default = 0x7f060037;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f060038;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f060039;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f06003a;
        public static final int common_google_signin_btn_text_light = 0x7f06003b;
        public static final int common_google_signin_btn_text_light_default = 0x7f06003c;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f06003d;
        public static final int common_google_signin_btn_text_light_focused = 0x7f06003e;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f06003f;
    }

    public static final class drawable {

        public static final int common_full_open_on_phone = 0x7f0800a0;
        public static final int common_google_signin_btn_icon_dark = 0x7f0800a1;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f0800a2;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800a3;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800a4;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f0800a5;
        public static final int common_google_signin_btn_icon_light = 0x7f0800a6;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f0800a7;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f0800a8;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f0800a9;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f0800aa;
        public static final int common_google_signin_btn_text_dark = 0x7f0800ab;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f0800ac;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0800ad;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0800ae;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f0800af;
        public static final int common_google_signin_btn_text_light = 0x7f0800b0;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f0800b1;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0800b2;
        public static final int common_google_signin_btn_text_light_normal = 0x7f0800b3;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f0800b4;
    }

    public static final class id {

        public static final int adjust_height = 0x7f0a0026;
        public static final int adjust_width = 0x7f0a0027;
        public static final int auto = 0x7f0a002f;
        public static final int dark = 0x7f0a0072;
        public static final int icon_only = 0x7f0a00c2;
        public static final int light = 0x7f0a00fd;
        public static final int none = 0x7f0a0123;
        public static final int standard = 0x7f0a016c;
        public static final int wide = 0x7f0a0199;
    }

    public static final class integer {

        public static final int google_play_services_version = 0x7f0b0003;
    }

    public static final class string {

        public static final int common_google_play_services_enable_button = 0x7f0f0055;
        public static final int common_google_play_services_enable_text = 0x7f0f0056;
        public static final int common_google_play_services_enable_title = 0x7f0f0057;
        public static final int common_google_play_services_install_button = 0x7f0f0058;
        public static final int common_google_play_services_install_text = 0x7f0f0059;
        public static final int common_google_play_services_install_title = 0x7f0f005a;
        public static final int common_google_play_services_notification_ticker = 0x7f0f005b;
        public static final int common_google_play_services_unknown_issue = 0x7f0f005c;
        public static final int common_google_play_services_unsupported_text = 0x7f0f005d;
        public static final int common_google_play_services_update_button = 0x7f0f005e;
        public static final int common_google_play_services_update_text = 0x7f0f005f;
        public static final int common_google_play_services_update_title = 0x7f0f0060;
        public static final int common_google_play_services_updating_text = 0x7f0f0061;
        public static final int common_google_play_services_wear_update_text = 0x7f0f0062;
        public static final int common_open_on_phone = 0x7f0f0063;
        public static final int common_signin_button_text = 0x7f0f0064;
        public static final int common_signin_button_text_long = 0x7f0f0065;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {0x7f040059, 0x7f0400ef, 0x7f0400f0};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = {0x7f040048, 0x7f040068, 0x7f04019e};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

    }
}
