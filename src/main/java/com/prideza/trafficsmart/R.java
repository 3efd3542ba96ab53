package com.prideza.trafficsmart;

public final class R {
    public static final class array {
        public static final int camera_gps_location=0x7f050000;
        public static final int defaultMyRoutes=0x7f050007;
        public static final int favActionMenu=0x7f050003;
        public static final int maps_starting_lat_lng=0x7f050001;
        public static final int maps_starting_zoom=0x7f050002;
        public static final int routeActionMenu=0x7f050004;
        public static final int upgradeCityMenu=0x7f050006;
        public static final int upgradeFreeTrialMenu=0x7f050005;
    }
    public static final class attr {
        public static final int dragndrop_background=0x7f010007;
        public static final int expanded_height=0x7f010005;
        public static final int grabber=0x7f010006;
        public static final int mapViewStyle=0x7f010000;
        public static final int normal_height=0x7f010004;
        public static final int remove_mode=0x7f010008;
        public static final int state_focused=0x7f010001;
        public static final int state_pressed=0x7f010003;
        public static final int state_selected=0x7f010002;
    }
    public static final class color {
        public static final int moreitemtext=0x7f090000;
        public static final int tab_text=0x7f090001;
    }
    public static final class drawable {
        public static final int arrowdown=0x7f020000;
        public static final int arrowdown_disabled=0x7f020001;
        public static final int arrowdown_normal=0x7f020002;
        public static final int arrowleft=0x7f020003;
        public static final int arrowright=0x7f020004;
        public static final int arrowup=0x7f020005;
        public static final int arrowup_disabled=0x7f020006;
        public static final int arrowup_normal=0x7f020007;
        public static final int balloon_overlay_bg_selector=0x7f020008;
        public static final int balloon_overlay_close=0x7f020009;
        public static final int balloon_overlay_focused=0x7f02000a;
        public static final int balloon_overlay_unfocused=0x7f02000b;
        public static final int btn_add=0x7f02000c;
        public static final int btn_add_fav=0x7f02000d;
        public static final int btn_check_on=0x7f02000e;
        public static final int btn_check_on1=0x7f02000f;
        public static final int btn_dropdown=0x7f020010;
        public static final int btn_favourites=0x7f020011;
        public static final int btn_myl=0x7f020012;
        public static final int btn_myroute=0x7f020013;
        public static final int btn_on_map=0x7f020014;
        public static final int btn_on_map_normal=0x7f020015;
        public static final int btn_on_map_pressed=0x7f020016;
        public static final int btn_refresh=0x7f020017;
        public static final int btn_search=0x7f020018;
        public static final int btn_show_camera=0x7f020019;
        public static final int btn_show_layers=0x7f02001a;
        public static final int btn_show_myl=0x7f02001b;
        public static final int btn_show_traffic=0x7f02001c;
        public static final int btn_slideshow=0x7f02001d;
        public static final int button_bg=0x7f02001e;
        public static final int button_buy1=0x7f02001f;
        public static final int button_buy2=0x7f020020;
        public static final int compass_arrow=0x7f020021;
        public static final int compass_base=0x7f020022;
        public static final int delete=0x7f020023;
        public static final int email=0x7f020024;
        public static final int expander=0x7f020025;
        public static final int facebook_icon=0x7f020026;
        public static final int fastervideo=0x7f020027;
        public static final int favourite=0x7f020028;
        public static final int favourite3=0x7f020029;
        public static final int grabber=0x7f02002a;
        public static final int grabber2=0x7f02002b;
        public static final int ic_add=0x7f02002c;
        public static final int ic_delete=0x7f02002d;
        public static final int ic_maps_indicator_current_position=0x7f02002e;
        public static final int ic_maps_indicator_current_position_anim=0x7f02002f;
        public static final int ic_maps_indicator_current_position_anim1=0x7f020030;
        public static final int ic_maps_indicator_current_position_anim2=0x7f020031;
        public static final int ic_maps_indicator_current_position_anim3=0x7f020032;
        public static final int imageunavailable=0x7f020033;
        public static final int list_selector_background_focus=0x7f020034;
        public static final int listitemheader_bg=0x7f020035;
        public static final int loading_tile_android=0x7f020036;
        public static final int logo=0x7f020037;
        public static final int logo2=0x7f020038;
        public static final int logolarge=0x7f020039;
        public static final int map_pin_no1=0x7f02003a;
        public static final int map_pin_no10=0x7f02003b;
        public static final int map_pin_no11=0x7f02003c;
        public static final int map_pin_no12=0x7f02003d;
        public static final int map_pin_no13=0x7f02003e;
        public static final int map_pin_no14=0x7f02003f;
        public static final int map_pin_no15=0x7f020040;
        public static final int map_pin_no16=0x7f020041;
        public static final int map_pin_no17=0x7f020042;
        public static final int map_pin_no18=0x7f020043;
        public static final int map_pin_no19=0x7f020044;
        public static final int map_pin_no2=0x7f020045;
        public static final int map_pin_no20=0x7f020046;
        public static final int map_pin_no21=0x7f020047;
        public static final int map_pin_no22=0x7f020048;
        public static final int map_pin_no23=0x7f020049;
        public static final int map_pin_no24=0x7f02004a;
        public static final int map_pin_no25=0x7f02004b;
        public static final int map_pin_no26=0x7f02004c;
        public static final int map_pin_no27=0x7f02004d;
        public static final int map_pin_no28=0x7f02004e;
        public static final int map_pin_no29=0x7f02004f;
        public static final int map_pin_no3=0x7f020050;
        public static final int map_pin_no30=0x7f020051;
        public static final int map_pin_no31=0x7f020052;
        public static final int map_pin_no32=0x7f020053;
        public static final int map_pin_no33=0x7f020054;
        public static final int map_pin_no34=0x7f020055;
        public static final int map_pin_no35=0x7f020056;
        public static final int map_pin_no36=0x7f020057;
        public static final int map_pin_no37=0x7f020058;
        public static final int map_pin_no38=0x7f020059;
        public static final int map_pin_no39=0x7f02005a;
        public static final int map_pin_no4=0x7f02005b;
        public static final int map_pin_no40=0x7f02005c;
        public static final int map_pin_no41=0x7f02005d;
        public static final int map_pin_no42=0x7f02005e;
        public static final int map_pin_no43=0x7f02005f;
        public static final int map_pin_no44=0x7f020060;
        public static final int map_pin_no45=0x7f020061;
        public static final int map_pin_no46=0x7f020062;
        public static final int map_pin_no47=0x7f020063;
        public static final int map_pin_no48=0x7f020064;
        public static final int map_pin_no49=0x7f020065;
        public static final int map_pin_no5=0x7f020066;
        public static final int map_pin_no50=0x7f020067;
        public static final int map_pin_no6=0x7f020068;
        public static final int map_pin_no7=0x7f020069;
        public static final int map_pin_no8=0x7f02006a;
        public static final int map_pin_no9=0x7f02006b;
        public static final int mapfunctionbar_bg=0x7f02006c;
        public static final int mapfunctionbutton_bg=0x7f02006d;
        public static final int mapmarker=0x7f02006e;
        public static final int mapmarker_camera_fast=0x7f02006f;
        public static final int mapmarker_camera_slow=0x7f020070;
        public static final int mapmarker_city=0x7f020071;
        public static final int maps_google_logo=0x7f020072;
        public static final int morecellcontent_bg=0x7f020073;
        public static final int mute=0x7f020074;
        public static final int no_tile_256=0x7f020075;
        public static final int play=0x7f020076;
        public static final int plus=0x7f020077;
        public static final int progress1=0x7f020078;
        public static final int progress2=0x7f020079;
        public static final int refresh=0x7f02007a;
        public static final int refresh_bg=0x7f02007b;
        public static final int reticle=0x7f02007c;
        public static final int search_editbox_background=0x7f02007d;
        public static final int small_addphoto_button=0x7f02007e;
        public static final int sound=0x7f02007f;
        public static final int splash_backdrop=0x7f020080;
        public static final int splash_logo=0x7f020081;
        public static final int splash_poweredby=0x7f020082;
        public static final int splash_trafficsmart=0x7f020083;
        public static final int stat_notify_sync=0x7f020084;
        public static final int tab_bg=0x7f020085;
        public static final int tab_bg_unused=0x7f020086;
        public static final int tab_cameras=0x7f020087;
        public static final int tab_cameras_selected=0x7f020088;
        public static final int tab_cameras_selected1=0x7f020089;
        public static final int tab_cameras_unselected=0x7f02008a;
        public static final int tab_cameras_unselected1=0x7f02008b;
        public static final int tab_favourites=0x7f02008c;
        public static final int tab_favourites_selected=0x7f02008d;
        public static final int tab_favourites_unselected=0x7f02008e;
        public static final int tab_list=0x7f02008f;
        public static final int tab_list_selected=0x7f020090;
        public static final int tab_list_unselected=0x7f020091;
        public static final int tab_more=0x7f020092;
        public static final int tab_my_routes=0x7f020093;
        public static final int tab_my_routes_selected=0x7f020094;
        public static final int tab_my_routes_unselected=0x7f020095;
        public static final int tab_myroute=0x7f020096;
        public static final int tab_myroute_selected=0x7f020097;
        public static final int tab_myroute_unselected=0x7f020098;
        public static final int tab_near_me=0x7f020099;
        public static final int tab_near_me_selected=0x7f02009a;
        public static final int tab_near_me_unselected=0x7f02009b;
        public static final int tab_near_me_unselected2=0x7f02009c;
        public static final int tabbutton=0x7f02009d;
        public static final int title_bg=0x7f02009e;
    }
    public static final class id {
        public static final int amazinglistview=0x7f060006;
        public static final int balloon_inner_layout=0x7f060008;
        public static final int balloon_item_snippet=0x7f06000a;
        public static final int balloon_item_title=0x7f060009;
        public static final int balloon_main_layout=0x7f060007;
        public static final int btnAddCamera=0x7f06001f;
        public static final int btnCameraMoveDown=0x7f060022;
        public static final int btnCameraMoveUp=0x7f060021;
        public static final int btnDeleteCamera=0x7f060020;
        public static final int btnMyLocation=0x7f06001e;
        public static final int btnsound=0x7f060037;
        public static final int button_action=0x7f06002a;
        public static final int button_delete=0x7f060011;
        public static final int button_favourite=0x7f06003b;
        public static final int buyprogress=0x7f06003d;
        public static final int buytext=0x7f06003e;
        public static final int cameralist=0x7f06001d;
        public static final int cancel=0x7f060030;
        public static final int currentcity=0x7f060032;
        public static final int featurecity=0x7f060024;
        public static final int featurefastvideo=0x7f060026;
        public static final int featureflow=0x7f060027;
        public static final int featuretrial=0x7f060023;
        public static final int featureusa=0x7f060025;
        public static final int fling=0x7f060001;
        public static final int gallery=0x7f060034;
        public static final int galleryimage=0x7f060016;
        public static final int galleryloading=0x7f060017;
        public static final int grabber=0x7f060015;
        public static final int imageview=0x7f060012;
        public static final int likewebview=0x7f060028;
        public static final int listitemheader=0x7f06001a;
        public static final int listitemsubtitle=0x7f060014;
        public static final int listitemtitle=0x7f060013;
        public static final int mapfunctionbar=0x7f06000f;
        public static final int mapfunctiontext=0x7f060029;
        public static final int mapmode=0x7f06000d;
        public static final int mapview=0x7f06000e;
        public static final int mapview2=0x7f06003c;
        public static final int marker_progress=0x7f060018;
        public static final int modebutton=0x7f06002c;
        public static final int nearest=0x7f060031;
        public static final int none=0x7f060000;
        public static final int playPanel=0x7f060036;
        public static final int routeemptytext=0x7f06002d;
        public static final int routelist=0x7f06002e;
        public static final int search=0x7f06002f;
        public static final int slide=0x7f060002;
        public static final int slideLeft=0x7f060004;
        public static final int slideRight=0x7f060003;
        public static final int slideshow=0x7f06000c;
        public static final int subtitle=0x7f06000b;
        public static final int tabsIcon=0x7f060039;
        public static final int tabsLayout=0x7f060038;
        public static final int tabsText=0x7f06003a;
        public static final int textview=0x7f060019;
        public static final int title=0x7f06002b;
        public static final int titlePanel=0x7f060035;
        public static final int txtEmpty=0x7f06001c;
        public static final int txtRoute=0x7f06001b;
        public static final int txtaboutversion=0x7f060005;
        public static final int txtroutename=0x7f060010;
        public static final int upgradefastervideo=0x7f060033;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int amazinglistview=0x7f030001;
        public static final int balloon_overlay=0x7f030002;
        public static final int camera=0x7f030003;
        public static final int cameralistitem=0x7f030004;
        public static final int cameralistitemadd=0x7f030005;
        public static final int dialogtitle=0x7f030006;
        public static final int galleryimage=0x7f030007;
        public static final int galleryimage1=0x7f030008;
        public static final int init=0x7f030009;
        public static final int listitem=0x7f03000a;
        public static final int listitemheader=0x7f03000b;
        public static final int listmode=0x7f03000c;
        public static final int main=0x7f03000d;
        public static final int manageroute=0x7f03000e;
        public static final int more=0x7f03000f;
        public static final int recentlistitem=0x7f030010;
        public static final int routeedit=0x7f030011;
        public static final int routelistitem=0x7f030012;
        public static final int routelistitemadd=0x7f030013;
        public static final int routemanage=0x7f030014;
        public static final int searchbox=0x7f030015;
        public static final int selectcamera=0x7f030016;
        public static final int selectcity=0x7f030017;
        public static final int selectroute=0x7f030018;
        public static final int showcamera=0x7f030019;
        public static final int slideshow=0x7f03001a;
        public static final int splash=0x7f03001b;
        public static final int tabview=0x7f03001c;
        public static final int test=0x7f03001d;
        public static final int upgrade=0x7f03001e;
        public static final int upgradefastvideo=0x7f03001f;
    }
    public static final class raw {
        public static final int cities_gps=0x7f040000;
        public static final int imagelist=0x7f040001;
        public static final int shutter=0x7f040002;
        public static final int states=0x7f040003;
        public static final int trafficlandcamera=0x7f040004;
        public static final int tx_data=0x7f040005;
    }
    public static final class string {
        public static final int about_disclaimer_content=0x7f070031;
        public static final int about_version=0x7f070030;
        public static final int abouttrafficsmart=0x7f0700c3;
        public static final int aboutus=0x7f0700c2;
        public static final int add=0x7f07006a;
        public static final int add_favourite_error_duplicate=0x7f070075;
        public static final int add_favourite_error_no_selection=0x7f070074;
        public static final int add_favourite_ok=0x7f070076;
        public static final int addcameratoroute=0x7f07006d;
        public static final int addnewcamera=0x7f0700a6;
        public static final int addnewroute=0x7f070091;
        public static final int alreadyinyourfav=0x7f0700ab;
        public static final int alreadyinyourlist=0x7f0700aa;
        public static final int app_name=0x7f0700d0;
        public static final int billing_not_supported_message=0x7f07004a;
        public static final int billing_not_supported_title=0x7f070049;
        public static final int button_cancel=0x7f07007b;
        public static final int button_done=0x7f07007c;
        public static final int button_edit=0x7f07007d;
        public static final int button_no=0x7f07007f;
        public static final int button_nothanks=0x7f070080;
        public static final int button_ok=0x7f07007a;
        public static final int button_yes=0x7f07007e;
        public static final int buy=0x7f07004f;
        public static final int buynow=0x7f070050;
        public static final int camera_temporarily_disabled=0x7f070077;
        public static final int cameralayer=0x7f07006f;
        public static final int cameras=0x7f070054;
        public static final int camoff=0x7f070067;
        public static final int camon=0x7f070066;
        public static final int cancel=0x7f07005f;
        public static final int cannot_connect_message=0x7f07004c;
        public static final int cannot_connect_title=0x7f07004b;
        public static final int cannotchangeroute=0x7f0700a7;
        public static final int city=0x7f07005b;
        public static final int config_app_expiry_date=0x7f0700cb;
        public static final int config_applog_url=0x7f0700c6;
        public static final int config_camera_cache_size=0x7f070004;
        public static final int config_camera_refresh_time=0x7f070003;
        public static final int config_camera_url=0x7f070002;
        public static final int config_city_url=0x7f070001;
        public static final int config_dallas_refresh_time=0x7f070017;
        public static final int config_dallas_url=0x7f070016;
        public static final int config_default_city=0x7f070005;
        public static final int config_default_slideshow_zoom=0x7f070007;
        public static final int config_default_zoom=0x7f070006;
        public static final int config_expiredmsg_url=0x7f0700ca;
        public static final int config_facebook_like_url=0x7f070014;
        public static final int config_fake_buy=0x7f0700cc;
        public static final int config_freetrial_url=0x7f0700c7;
        public static final int config_gaid=0x7f0700c5;
        public static final int config_group_distance=0x7f07000c;
        public static final int config_log_app_name=0x7f0700c4;
        public static final int config_map_apikey=0x7f070000;
        public static final int config_map_show_zoom=0x7f07000f;
        public static final int config_market_public_key=0x7f070015;
        public static final int config_max_camera_in_list=0x7f070013;
        public static final int config_max_fast_cam_refresh_rate=0x7f070009;
        public static final int config_max_history_size=0x7f070012;
        public static final int config_max_refresh_time=0x7f07000b;
        public static final int config_nearby_city_distance=0x7f070008;
        public static final int config_nearby_lat=0x7f070010;
        public static final int config_nearby_lon=0x7f070011;
        public static final int config_nearest_count=0x7f07000e;
        public static final int config_product_id_prefix=0x7f0700c8;
        public static final int config_purchased_items=0x7f0700cd;
        public static final int config_show_all_zoom=0x7f07000d;
        public static final int config_slow_refresh_rate=0x7f07000a;
        public static final int config_sysmsg_url=0x7f0700c9;
        public static final int config_tempdis_threshold=0x7f070018;
        public static final int config_upgrade_package=0x7f0700ce;
        public static final int config_upgrade_pref=0x7f0700cf;
        public static final int confirmdeletecamera=0x7f0700a8;
        public static final int confirmdeleteroute=0x7f070092;
        public static final int currentcity=0x7f070063;
        public static final int defaultroutename=0x7f07009a;
        public static final int description=0x7f070047;
        public static final int donotshow=0x7f07006b;
        public static final int download_cameraxml_error=0x7f070029;
        public static final int download_cameraxml_retry=0x7f070028;
        public static final int download_error=0x7f07001e;
        public static final int duplicateroutetitle=0x7f070097;
        public static final int editing=0x7f0700a9;
        public static final int email=0x7f07002e;
        public static final int emptycamerainfav=0x7f0700a1;
        public static final int emptycamerainroute=0x7f0700a2;
        public static final int emptycameralist=0x7f0700a0;
        public static final int emptyroutelist=0x7f070090;
        public static final int emptyroutetitle=0x7f070096;
        public static final int exit_dialog_message=0x7f070020;
        public static final int exit_dialog_title=0x7f07001f;
        public static final int exitappexpired=0x7f070045;
        public static final int exitfreetrial=0x7f07003a;
        public static final int facebook=0x7f0700c1;
        public static final int failed_to_get_user_location=0x7f070073;
        public static final int fastervideo=0x7f0700bb;
        public static final int favourites=0x7f070057;
        public static final int feature_city=0x7f0700b7;
        public static final int feature_fastvideo=0x7f0700b8;
        public static final int feature_flow=0x7f0700ba;
        public static final int feature_usa=0x7f0700b9;
        public static final int followme=0x7f070085;
        public static final int followme_started=0x7f07008a;
        public static final int followme_stopped=0x7f07008b;
        public static final int freetrial=0x7f0700b6;
        public static final int gallery=0x7f07009d;
        public static final int hide=0x7f07009e;
        public static final int image_download_incomplete=0x7f07002c;
        public static final int import_message=0x7f07001c;
        public static final int import_title=0x7f07001b;
        public static final int inputroutetitle=0x7f070095;
        public static final int layers=0x7f07006e;
        public static final int learn_more=0x7f07004d;
        public static final int loading=0x7f07002d;
        public static final int location_in_progress=0x7f070071;
        public static final int location_provider_error=0x7f070072;
        public static final int map=0x7f07009c;
        public static final int market_help_url=0x7f07004e;
        public static final int mode_list=0x7f070059;
        public static final int mode_map=0x7f07005a;
        public static final int more=0x7f070058;
        public static final int myroute=0x7f07008d;
        public static final int myroute_listitem_subtitle_edit=0x7f07008f;
        public static final int myroute_listitem_subtitle_list=0x7f07008e;
        public static final int myroutes=0x7f070056;
        public static final int nearcitystring=0x7f070065;
        public static final int nearest=0x7f070062;
        public static final int nearme=0x7f070055;
        public static final int no_camera_in_state=0x7f070078;
        public static final int no_routes_created=0x7f070088;
        public static final int no_routes_selected=0x7f07008c;
        public static final int nocamerasinroute=0x7f0700ae;
        public static final int notnow=0x7f070051;
        public static final int othercities=0x7f0700a4;
        public static final int pleaseselectcamera=0x7f0700af;
        public static final int promptviewcameras=0x7f0700b0;
        public static final int recentcameras=0x7f0700b3;
        public static final int recents=0x7f0700b2;
        public static final int refresh=0x7f070083;
        public static final int restore_transactions_error=0x7f07001d;
        public static final int routeappended=0x7f070099;
        public static final int routecopyname=0x7f070093;
        public static final int routereversed=0x7f070094;
        public static final int routes=0x7f07009b;
        public static final int savechangesprompt=0x7f0700a3;
        public static final int search=0x7f07005c;
        public static final int searchcamera=0x7f07005d;
        public static final int searchcity=0x7f07005e;
        public static final int searchroute=0x7f070087;
        public static final int selectappendroute=0x7f070098;
        public static final int selectcamera=0x7f0700b1;
        public static final int selectcity=0x7f070061;
        public static final int selectcitynearyou=0x7f070064;
        public static final int selectroute=0x7f070089;
        public static final int selectstate=0x7f070060;
        public static final int sendfeedback=0x7f0700c0;
        public static final int sendfeedback_email=0x7f07002f;
        public static final int sendfeedback_subject=0x7f0700d8;
        public static final int share=0x7f07002a;
        public static final int share_about_applink=0x7f0700d6;
        public static final int share_about_applink2=0x7f0700d7;
        public static final int share_content=0x7f0700d3;
        public static final int share_content_mimetype=0x7f07002b;
        public static final int share_error=0x7f0700d9;
        public static final int share_subject=0x7f0700d2;
        public static final int sharing=0x7f0700bc;
        public static final int show_camera_prompt=0x7f070079;
        public static final int show_camera_slideshow_title=0x7f070081;
        public static final int show_camera_subtitle=0x7f070082;
        public static final int showall=0x7f07009f;
        public static final int showcamerasprompt=0x7f0700a5;
        public static final int showroute=0x7f07006c;
        public static final int slideshow=0x7f070084;
        public static final int splash_poweredby=0x7f070019;
        public static final int stop=0x7f070086;
        public static final int supportus=0x7f0700be;
        public static final int sysmsg_type1_btn1=0x7f070022;
        public static final int sysmsg_type1_btn2=0x7f070023;
        public static final int sysmsg_type2_btn1=0x7f070024;
        public static final int sysmsg_type2_btn2=0x7f070025;
        public static final int sysmsg_type3_btn1=0x7f070026;
        public static final int sysmsg_type4_btn1=0x7f070027;
        public static final int tellafriend=0x7f0700bd;
        public static final int tellafriend_content=0x7f0700d5;
        public static final int tellafriend_subject=0x7f0700d4;
        public static final int too_many_tempdis_message=0x7f070021;
        public static final int toomanycamerasinfav=0x7f0700ad;
        public static final int toomanycamerasinlist=0x7f0700ac;
        public static final int trafficlayer=0x7f070070;
        public static final int trafficoff=0x7f070069;
        public static final int trafficon=0x7f070068;
        public static final int upgradeapp=0x7f070053;
        public static final int upgradecity=0x7f070034;
        public static final int upgradecity2=0x7f070035;
        public static final int upgradecountry=0x7f070032;
        public static final int upgradecountrycamera=0x7f070033;
        public static final int upgradedescriptiontext=0x7f070048;
        public static final int upgradeflow=0x7f070036;
        public static final int upgradefreetrial=0x7f070037;
        public static final int upgradefreetrial2=0x7f070038;
        public static final int upgradefreetrial3=0x7f070039;
        public static final int upgradesuccess_city=0x7f070041;
        public static final int upgradesuccess_city0city_video=0x7f070043;
        public static final int upgradesuccess_city0usa=0x7f07003f;
        public static final int upgradesuccess_city_video0usa_video=0x7f07003e;
        public static final int upgradesuccess_flowcity=0x7f07003b;
        public static final int upgradesuccess_flowcity_city=0x7f070042;
        public static final int upgradesuccess_flowusa=0x7f07003c;
        public static final int upgradesuccess_flowusa_usa=0x7f070040;
        public static final int upgradesuccess_usa=0x7f07003d;
        public static final int upgradesuccess_usa0usa_video=0x7f070044;
        public static final int upgradetitletext=0x7f070046;
        public static final int upgrades=0x7f0700b4;
        public static final int upgraded=0x7f070052;
        public static final int welcome_content=0x7f0700d1;
        public static final int welcome_title=0x7f07001a;
        public static final int writereview=0x7f0700bf;
        public static final int yourselections=0x7f0700b5;
    }
    public static final class style {
        public static final int ApplicationBlackTheme=0x7f080001;
        public static final int ApplicationTheme=0x7f080000;
        public static final int BarButton=0x7f080007;
        public static final int Button=0x7f080008;
        public static final int ListItemButton=0x7f080014;
        public static final int ListView=0x7f080012;
        public static final int MapButton=0x7f080011;
        public static final int MapFunctionBar=0x7f080015;
        public static final int MapFunctionButton=0x7f080016;
        public static final int MoreCellContent=0x7f080018;
        public static final int MoreCellContentDivider=0x7f08001a;
        public static final int MoreCellContentItem=0x7f080019;
        public static final int MoreCellHeader=0x7f080017;
        public static final int PlayPanelButton=0x7f080013;
        public static final int RouteMenu=0x7f080010;
        public static final int RouteMenuLayout=0x7f08000f;
        public static final int SearchBox=0x7f08000e;
        public static final int SingleTitleText=0x7f08000b;
        public static final int SmallButton=0x7f080009;
        public static final int SubtitleText=0x7f08000d;
        public static final int TabButtonLayout=0x7f080003;
        public static final int TabImage=0x7f080004;
        public static final int TabText=0x7f080005;
        public static final int TabWidget=0x7f080002;
        public static final int TitleBar=0x7f080006;
        public static final int TitleText=0x7f08000c;
        public static final int ToggleButton=0x7f08000a;
        public static final int UpgradeDescriptionText=0x7f08001c;
        public static final int UpgradeTitleText=0x7f08001b;
    }
    /** Attributes that can be used with a TouchListView.
        <p>Includes the following attributes:</p>
        <table>
        <colgroup align="left" />
        <colgroup align="left" />
        <tr><th>Attribute</th><th>Description</th></tr>
        <tr><td><code>{@link #TouchListView_normal_height com.prideza.trafficsmart:normal_height}</code></td><td></td></tr>
        <tr><td><code>{@link #TouchListView_expanded_height com.prideza.trafficsmart:expanded_height}</code></td><td></td></tr>
        <tr><td><code>{@link #TouchListView_grabber com.prideza.trafficsmart:grabber}</code></td><td></td></tr>
        <tr><td><code>{@link #TouchListView_dragndrop_background com.prideza.trafficsmart:dragndrop_background}</code></td><td></td></tr>
        <tr><td><code>{@link #TouchListView_remove_mode com.prideza.trafficsmart:remove_mode}</code></td><td></td></tr>
        </table>
        @see #TouchListView_dragndrop_background
        @see #TouchListView_expanded_height
        @see #TouchListView_grabber
        @see #TouchListView_normal_height
        @see #TouchListView_remove_mode
     */
    public static final class styleable {
        /**
           <p>This symbol is the offset where the {@link com.prideza.trafficsmart.R.attr#dragndrop_background}
           attribute's value can be found in the {@link #TouchListView} array.
        */
        public static final int TouchListView_dragndrop_background = 3;
        /**
           <p>This symbol is the offset where the {@link com.prideza.trafficsmart.R.attr#expanded_height}
           attribute's value can be found in the {@link #TouchListView} array.
        */
        public static final int TouchListView_expanded_height = 1;
        /**
           <p>This symbol is the offset where the {@link com.prideza.trafficsmart.R.attr#grabber}
           attribute's value can be found in the {@link #TouchListView} array.
        */
        public static final int TouchListView_grabber = 2;
        /** This symbol is the offset where the {@link com.prideza.trafficsmart.R.attr#normal_height}
           attribute's value can be found in the {@link #TouchListView} array.
        */
        public static final int TouchListView_normal_height = 0;
        /**
           <p>This symbol is the offset where the {@link com.prideza.trafficsmart.R.attr#remove_mode}
           attribute's value can be found in the {@link #TouchListView} array.
        */
        public static final int TouchListView_remove_mode = 4;
        public static final int[] TouchListView = {
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008
        };
    }
}
