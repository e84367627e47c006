package com.galsaria.dungeonfree;

public final class R {
    public static final class attr {
        public static final int cameraBearing = 2130771969;
        public static final int cameraTargetLat = 2130771970;
        public static final int cameraTargetLng = 2130771971;
        public static final int cameraTilt = 2130771972;
        public static final int cameraZoom = 2130771973;
        public static final int mapType = 2130771968;
        public static final int uiCompass = 2130771974;
        public static final int uiRotateGestures = 2130771975;
        public static final int uiScrollGestures = 2130771976;
        public static final int uiTiltGestures = 2130771977;
        public static final int uiZoomControls = 2130771978;
        public static final int uiZoomGestures = 2130771979;
        public static final int useViewLifecycle = 2130771980;
        public static final int zOrderOnTop = 2130771981;
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131034121;
        public static final int common_signin_btn_dark_text_default = 2131034112;
        public static final int common_signin_btn_dark_text_disabled = 2131034114;
        public static final int common_signin_btn_dark_text_focused = 2131034115;
        public static final int common_signin_btn_dark_text_pressed = 2131034113;
        public static final int common_signin_btn_default_background = 2131034120;
        public static final int common_signin_btn_light_text_default = 2131034116;
        public static final int common_signin_btn_light_text_disabled = 2131034118;
        public static final int common_signin_btn_light_text_focused = 2131034119;
        public static final int common_signin_btn_light_text_pressed = 2131034117;
        public static final int common_signin_btn_text_dark = 2131034122;
        public static final int common_signin_btn_text_light = 2131034123;
    }

    public static final class drawable {
        public static final int a01 = 2130837504;
        public static final int boss1 = 2130837505;
        public static final int common_signin_btn_icon_dark = 2130837506;
        public static final int common_signin_btn_icon_disabled_dark = 2130837507;
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837508;
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837509;
        public static final int common_signin_btn_icon_disabled_light = 2130837510;
        public static final int common_signin_btn_icon_focus_dark = 2130837511;
        public static final int common_signin_btn_icon_focus_light = 2130837512;
        public static final int common_signin_btn_icon_light = 2130837513;
        public static final int common_signin_btn_icon_normal_dark = 2130837514;
        public static final int common_signin_btn_icon_normal_light = 2130837515;
        public static final int common_signin_btn_icon_pressed_dark = 2130837516;
        public static final int common_signin_btn_icon_pressed_light = 2130837517;
        public static final int common_signin_btn_text_dark = 2130837518;
        public static final int common_signin_btn_text_disabled_dark = 2130837519;
        public static final int common_signin_btn_text_disabled_focus_dark = 2130837520;
        public static final int common_signin_btn_text_disabled_focus_light = 2130837521;
        public static final int common_signin_btn_text_disabled_light = 2130837522;
        public static final int common_signin_btn_text_focus_dark = 2130837523;
        public static final int common_signin_btn_text_focus_light = 2130837524;
        public static final int common_signin_btn_text_light = 2130837525;
        public static final int common_signin_btn_text_normal_dark = 2130837526;
        public static final int common_signin_btn_text_normal_light = 2130837527;
        public static final int common_signin_btn_text_pressed_dark = 2130837528;
        public static final int common_signin_btn_text_pressed_light = 2130837529;
        public static final int fx = 2130837530;
        public static final int icon = 2130837531;
        public static final int joystick = 2130837532;
        public static final int logo = 2130837533;
        public static final int m01 = 2130837534;
        public static final int m01b = 2130837535;
        public static final int m02 = 2130837536;
        public static final int m03 = 2130837537;
        public static final int m04 = 2130837538;
        public static final int m05 = 2130837539;
        public static final int ouya_icon = 2130837540;
        public static final int player = 2130837541;
        public static final int player2 = 2130837542;
        public static final int playerbarbarian = 2130837543;
        public static final int playercloacked = 2130837544;
        public static final int playerknight = 2130837545;
        public static final int playerknight2 = 2130837546;
        public static final int playerrogue = 2130837547;
        public static final int playerrogue2 = 2130837548;
        public static final int playerwiz = 2130837549;
        public static final int playerwiz2 = 2130837550;
        public static final int speech = 2130837551;
        public static final int spl2 = 2130837552;
        public static final int t01 = 2130837553;
        public static final int t02 = 2130837554;
        public static final int t03 = 2130837555;
        public static final int t04 = 2130837556;
        public static final int t05 = 2130837557;
        public static final int t63 = 2130837558;
        public static final int t64 = 2130837559;
        public static final int t99 = 2130837560;
        public static final int uiachievements = 2130837561;
        public static final int uiback = 2130837562;
        public static final int uigame = 2130837563;
        public static final int uigamestick = 2130837564;
        public static final int uigreent = 2130837565;
        public static final int uinvidia = 2130837566;
        public static final int uiouya = 2130837567;
        public static final int uipowera = 2130837568;
        public static final int uipowerapro = 2130837569;
        public static final int uiquests = 2130837570;
        public static final int uixperiaplay = 2130837571;
        public static final int xperiaicon = 2130837572;
    }

    public static final class id {
        public static final int graphics = 2131099654;
        public static final int hybrid = 2131099652;
        public static final int mainLayout = 2131099653;
        public static final int none = 2131099648;
        public static final int normal = 2131099649;
        public static final int satellite = 2131099650;
        public static final int terrain = 2131099651;
    }

    public static final class layout {
        public static final int main = 2130903040;
    }

    public static final class raw {
        public static final int elfsecret = 2130968576;
        public static final int elftodie = 2130968577;
        public static final int femouch = 2130968578;
        public static final int femouch2 = 2130968579;
        public static final int fxachieve = 2130968580;
        public static final int fxbat = 2130968581;
        public static final int fxblip = 2130968582;
        public static final int fxchat = 2130968583;
        public static final int fxchat1 = 2130968584;
        public static final int fxchat2 = 2130968585;
        public static final int fxcoin = 2130968586;
        public static final int fxexplode = 2130968587;
        public static final int fxexplode2 = 2130968588;
        public static final int fxfire = 2130968589;
        public static final int fxfuelempty = 2130968590;
        public static final int fxghost = 2130968591;
        public static final int fxghoulshoot = 2130968592;
        public static final int fxghoulshoot2 = 2130968593;
        public static final int fxhit2 = 2130968594;
        public static final int fxlevelup = 2130968595;
        public static final int fxlightning = 2130968596;
        public static final int fxorb = 2130968597;
        public static final int fxpickup = 2130968598;
        public static final int fxpickup2 = 2130968599;
        public static final int fxpickup3 = 2130968600;
        public static final int fxpotion = 2130968601;
        public static final int fxquest = 2130968602;
        public static final int fxsecret = 2130968603;
        public static final int fxshine = 2130968604;
        public static final int fxshoot = 2130968605;
        public static final int fxspawn = 2130968606;
        public static final int fxsplash = 2130968607;
        public static final int fxstatue = 2130968608;
        public static final int fxswitch = 2130968609;
        public static final int fxteleport = 2130968610;
        public static final int fxvanish = 2130968611;
        public static final int key = 2130968612;
        public static final int ouch = 2130968613;
        public static final int ouch2 = 2130968614;
        public static final int tune1 = 2130968615;
        public static final int tune2 = 2130968616;
        public static final int tune3 = 2130968617;
        public static final int tune4 = 2130968618;
        public static final int valkyriedie = 2130968619;
        public static final int valsecret = 2130968620;
        public static final int warriordie = 2130968621;
        public static final int warsecret = 2130968622;
        public static final int wizarddie = 2130968623;
        public static final int wizsecret = 2130968624;
    }

    public static final class string {
        public static final int app_id = 2131165205;
        public static final int app_name = 2131165206;
        public static final int auth_client_availability_notification_title = 2131165199;
        public static final int auth_client_play_services_err_notification_msg = 2131165200;
        public static final int auth_client_requested_by_msg = 2131165201;
        public static final int common_google_play_services_enable_button = 2131165190;
        public static final int common_google_play_services_enable_text = 2131165189;
        public static final int common_google_play_services_enable_title = 2131165188;
        public static final int common_google_play_services_install_button = 2131165187;
        public static final int common_google_play_services_install_text_phone = 2131165185;
        public static final int common_google_play_services_install_text_tablet = 2131165186;
        public static final int common_google_play_services_install_title = 2131165184;
        public static final int common_google_play_services_unknown_issue = 2131165193;
        public static final int common_google_play_services_unsupported_text = 2131165195;
        public static final int common_google_play_services_unsupported_title = 2131165194;
        public static final int common_google_play_services_update_button = 2131165196;
        public static final int common_google_play_services_update_text = 2131165192;
        public static final int common_google_play_services_update_title = 2131165191;
        public static final int common_signin_button_text = 2131165197;
        public static final int common_signin_button_text_long = 2131165198;
        public static final int location_client_ulr_inactive_age_under_13 = 2131165202;
        public static final int location_client_ulr_inactive_age_unknown = 2131165203;
        public static final int location_client_ulr_inactive_unknown_restriction = 2131165204;
        public static final int versioninfo = 2131165209;
        public static final int versionupdate = 2131165208;
        public static final int xperiaplayoptimized_content = 2131165207;
    }

    public static final class style {
        public static final int Theme_NoBackground = 2131230720;
    }

    public static final class styleable {
        public static final int[] MapAttrs = {
            R.attr.mapType,
            R.attr.cameraBearing,
            R.attr.cameraTargetLat,
            R.attr.cameraTargetLng,
            R.attr.cameraTilt,
            R.attr.cameraZoom,
            R.attr.uiCompass,
            R.attr.uiRotateGestures,
            R.attr.uiScrollGestures,
            R.attr.uiTiltGestures,
            R.attr.uiZoomControls,
            R.attr.uiZoomGestures,
            R.attr.useViewLifecycle,
            R.attr.zOrderOnTop
        };
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
