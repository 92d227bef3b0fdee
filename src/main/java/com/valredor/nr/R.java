package com.valredor.nr;

public final class R {
    public static final class anim {
        public static final int popup_enter=0x7f040000;
        public static final int popup_exit=0x7f040001;
        public static final int rotate_indefinitely=0x7f040002;
        public static final int slide_in=0x7f040003;
        public static final int slide_in_top=0x7f040004;
        public static final int slide_out=0x7f040005;
        public static final int slide_out_top=0x7f040006;
        public static final int wiggle=0x7f040007;
        public static final int zoom_enter=0x7f040008;
        public static final int zoom_exit=0x7f040009;
    }
    public static final class array {
        public static final int prefixes=0x7f060000;
        public static final int suffixes=0x7f060001;
        public static final int search_options_list=0x7f060002;
    }
    public static final class attr {
        public static final int shelfBackground=0x7f010000;
        public static final int name=0x7f010001;
        public static final int label=0x7f010002;
        public static final int storeClass=0x7f010003;
        public static final int labelerClass=0x7f010004;
        public static final int labelerFormat=0x7f010005;
        public static final int childWidth=0x7f010006;
        public static final int childHeight=0x7f010007;
    }
    public static final class color {
        public static final int translucent_dark=0x7f070000;
        public static final int translucenter_dark=0x7f070001;
        public static final int bright_foreground_dark=0x7f070002;
        public static final int cell_grey=0x7f070003;
        public static final int white=0x7f070004;
        public static final int toc_row_bg=0x7f070005;
    }
    public static final class dimen {
        public static final int custom_row_height=0x7f080000;
    }
    public static final class drawable {
        public static final int background_paper=0x7f020000;
        public static final int background_shelf=0x7f020001;
        public static final int bottom_gradient=0x7f020002;
        public static final int bottomnavleft=0x7f020003;
        public static final int bottomnavright=0x7f020004;
        public static final int checkmark_latest=0x7f020005;
        public static final int checkmarkred=0x7f020006;
        public static final int custom_button=0x7f020007;
        public static final int delete=0x7f020008;
        public static final int details_paper=0x7f020009;
        public static final int detailspatch=0x7f02000a;
        public static final int drop_s=0x7f02000b;
        public static final int ebscoblank=0x7f02000c;
        public static final int gareth=0x7f02000d;
        public static final int header=0x7f02000e;
        public static final int ic_btn_search=0x7f02000f;
        public static final int ic_menu_account=0x7f020010;
        public static final int ic_menu_add=0x7f020011;
        public static final int ic_menu_articles=0x7f020012;
        public static final int ic_menu_book=0x7f020013;
        public static final int ic_menu_check=0x7f020014;
        public static final int ic_menu_scan=0x7f020015;
        public static final int ic_menu_search=0x7f020016;
        public static final int icon=0x7f020017;
        public static final int left_shadow=0x7f020018;
        public static final int mpax=0x7f020019;
        public static final int print_sub=0x7f02001a;
        public static final int right_shadow=0x7f02001b;
        public static final int search_plate=0x7f02001c;
        public static final int shadow_source=0x7f02001d;
        public static final int shape_background_gray=0x7f02001e;
        public static final int shelf_blank=0x7f02001f;
        public static final int shelf_panel=0x7f020020;
        public static final int shelfpatch=0x7f020021;
        public static final int slider_back=0x7f020022;
        public static final int spinner=0x7f020023;
        public static final int table_of_contents=0x7f020024;
        public static final int unknown_book=0x7f020025;
        public static final int unknown_cover=0x7f020026;
        public static final int unknown_cover_no_shadow=0x7f020027;
        public static final int web_left=0x7f020028;
        public static final int web_right=0x7f020029;
        public static final int wood_background=0x7f02002a;
        public static final int wood_background_backup=0x7f02002b;
        public static final int wood_fullscreen=0x7f02002c;
    }
    public static final class id {
        public static final int SearchLayout=0x7f0d001d;
        public static final int btnDelete=0x7f0d006e;
        public static final int btnEnddate=0x7f0d0022;
        public static final int btnNRDLogin=0x7f0d000b;
        public static final int btnNRDLogout=0x7f0d0006;
        public static final int btnNRDSubsribe=0x7f0d000a;
        public static final int btnNavLeft=0x7f0d0012;
        public static final int btnNavRight=0x7f0d0014;
        public static final int btnPrintLogin=0x7f0d000c;
        public static final int btnPurchaseSingleIssue=0x7f0d0007;
        public static final int btnReadPrimary=0x7f0d0032;
        public static final int btnReadSecondary=0x7f0d003c;
        public static final int btnRestoreIssues=0x7f0d0008;
        public static final int btnSearch=0x7f0d0023;
        public static final int btnStartdate=0x7f0d0021;
        public static final int btnStep1Confirm=0x7f0d0044;
        public static final int btnStep2ValidateSubscriberNumber=0x7f0d004e;
        public static final int btnStep3Complete=0x7f0d005b;
        public static final int btnStep3ExpirationDate=0x7f0d0054;
        public static final int btnStepOnePointFiveNotSubscriber=0x7f0d0049;
        public static final int btnStepOnePointFiveSubscriber=0x7f0d0048;
        public static final int btnTOC=0x7f0d0010;
        public static final int button_cancel=0x7f0d0060;
        public static final int centerHolder=0x7f0d002c;
        public static final int context_menu_item_buy=0x7f0d0076;
        public static final int context_menu_item_delete=0x7f0d0077;
        public static final int context_menu_item_view=0x7f0d0075;
        public static final int cover=0x7f0d0016;
        public static final int dateDisplay=0x7f0d0017;
        public static final int dateSliderButLayout=0x7f0d0019;
        public static final int dateSliderCancelButton=0x7f0d001b;
        public static final int dateSliderContainer=0x7f0d000d;
        public static final int dateSliderOkButton=0x7f0d001a;
        public static final int dateSliderTitleText=0x7f0d001c;
        public static final int detailsCoverView1=0x7f0d002f;
        public static final int ebscoAuthor=0x7f0d006c;
        public static final int ebscoLabel=0x7f0d0024;
        public static final int ebscoListView=0x7f0d0025;
        public static final int ebscoTitle=0x7f0d006d;
        public static final int filterLabel=0x7f0d0062;
        public static final int filterListView=0x7f0d0029;
        public static final int filterRowSecondaryTitle=0x7f0d0027;
        public static final int filterRowTitle=0x7f0d0026;
        public static final int filterScreenTitle=0x7f0d0028;
        public static final int grid_shelves=0x7f0d0063;
        public static final int header=0x7f0d0001;
        public static final int imgCvr=0x7f0d006b;
        public static final int imgCvr1=0x7f0d0035;
        public static final int imgCvr2=0x7f0d0038;
        public static final int imgLatest=0x7f0d0068;
        public static final int imgReadInShelf=0x7f0d0030;
        public static final int issue_details_layout=0x7f0d002b;
        public static final int issue_details_two_covers_layout=0x7f0d0033;
        public static final int label_details_issuedate=0x7f0d002d;
        public static final int label_details_issuedate2=0x7f0d003a;
        public static final int label_details_title=0x7f0d0031;
        public static final int label_details_title2=0x7f0d003b;
        public static final int label_import=0x7f0d005e;
        public static final int layoutMaster=0x7f0d0061;
        public static final int layoutRightSidePrimary=0x7f0d0036;
        public static final int layoutRightSideSecondary=0x7f0d0039;
        public static final int lblStepOnePointFivePriceLabel=0x7f0d0047;
        public static final int lineItem=0x7f0d006f;
        public static final int logged_in_layout=0x7f0d0000;
        public static final int loginResultLabel=0x7f0d0040;
        public static final int mainlayout=0x7f0d002e;
        public static final int menu_item_account=0x7f0d0078;
        public static final int menu_item_downloaded_issues=0x7f0d007b;
        public static final int menu_item_issues_by_year=0x7f0d007c;
        public static final int menu_item_my_articles=0x7f0d007a;
        public static final int menu_item_recent_issues=0x7f0d0079;
        public static final int message=0x7f0d0015;
        public static final int not_logged_in_layout=0x7f0d0009;
        public static final int nrd_account_login_layout=0x7f0d003d;
        public static final int nrd_account_subscribe_step_1_layout=0x7f0d0041;
        public static final int nrd_account_subscribe_step_1_point_5_layout=0x7f0d0046;
        public static final int nrd_account_subscribe_step_2_layout=0x7f0d004b;
        public static final int nrd_account_subscribe_step_3_layout=0x7f0d0050;
        public static final int page_control=0x7f0d0011;
        public static final int panel_add=0x7f0d0065;
        public static final int panel_import=0x7f0d0067;
        public static final int pickDate=0x7f0d0018;
        public static final int print_login_layout=0x7f0d005c;
        public static final int print_sub=0x7f0d004f;
        public static final int progress=0x7f0d005f;
        public static final int shelfViewLayout=0x7f0d006a;
        public static final int step1Point5ResultLabel=0x7f0d004a;
        public static final int step1ResultLabel=0x7f0d0045;
        public static final int stub_add=0x7f0d0064;
        public static final int stub_import=0x7f0d0066;
        public static final int swipe_view=0x7f0d000e;
        public static final int text=0x7f0d002a;
        public static final int titleg=0x7f0d0069;
        public static final int tocEntryAuthor=0x7f0d0071;
        public static final int tocEntryTitle=0x7f0d0070;
        public static final int tocListView=0x7f0d0073;
        public static final int tocTitle=0x7f0d0072;
        public static final int topItem=0x7f0d0034;
        public static final int topItem2=0x7f0d0037;
        public static final int topnav_control=0x7f0d000f;
        public static final int tvCurrentPage=0x7f0d0013;
        public static final int tvLoggedInEndDate=0x7f0d0005;
        public static final int tvLoggedInStartDate=0x7f0d0004;
        public static final int tvMessage=0x7f0d0003;
        public static final int tvTitle=0x7f0d0002;
        public static final int txtAuthor=0x7f0d0020;
        public static final int txtBillingAddress1=0x7f0d0055;
        public static final int txtBillingAddress2=0x7f0d0056;
        public static final int txtBillingCVV=0x7f0d0053;
        public static final int txtBillingCardNumber=0x7f0d0052;
        public static final int txtBillingCity=0x7f0d0057;
        public static final int txtBillingCountry=0x7f0d005a;
        public static final int txtBillingName=0x7f0d0051;
        public static final int txtBillingState=0x7f0d0059;
        public static final int txtBillingZip=0x7f0d0058;
        public static final int txtEmail=0x7f0d0042;
        public static final int txtKeyword=0x7f0d001e;
        public static final int txtPassword=0x7f0d003f;
        public static final int txtPasswordConfirm=0x7f0d0043;
        public static final int txtPrintSubscriberNumber=0x7f0d004c;
        public static final int txtSubscriberNumber=0x7f0d005d;
        public static final int txtTitle=0x7f0d001f;
        public static final int txtUsername=0x7f0d003e;
        public static final int txtZipCode=0x7f0d004d;
        public static final int webviewSignup=0x7f0d0074;
    }
    public static final class layout {
        public static final int account_logged_in=0x7f030000;
        public static final int account_not_logged_in=0x7f030001;
        public static final int altdateslider=0x7f030002;
        public static final int articles=0x7f030003;
        public static final int articles_no_margins=0x7f030004;
        public static final int book_notification=0x7f030005;
        public static final int customdateslider=0x7f030006;
        public static final int date_picker=0x7f030007;
        public static final int datetimeslider=0x7f030008;
        public static final int defaultdateslider=0x7f030009;
        public static final int dialogbuttons=0x7f03000a;
        public static final int dialogtitle=0x7f03000b;
        public static final int ebsco_search_view=0x7f03000c;
        public static final int filter_row_view=0x7f03000d;
        public static final int filter_view=0x7f03000e;
        public static final int grid_position=0x7f03000f;
        public static final int issue_details=0x7f030010;
        public static final int issue_details_two_covers_landscape=0x7f030011;
        public static final int issue_details_two_covers_portrait=0x7f030012;
        public static final int monthyeardateslider=0x7f030013;
        public static final int nrd_account_login=0x7f030014;
        public static final int nrd_account_subscribe_step_1=0x7f030015;
        public static final int nrd_account_subscribe_step_1_point_5=0x7f030016;
        public static final int nrd_account_subscribe_step_2=0x7f030017;
        public static final int nrd_account_subscribe_step_3=0x7f030018;
        public static final int print_login=0x7f030019;
        public static final int progress_overlay=0x7f03001a;
        public static final int screen_shelves=0x7f03001b;
        public static final int shelf_view=0x7f03001c;
        public static final int toc_row_view=0x7f03001d;
        public static final int toc_view=0x7f03001e;
        public static final int websignup=0x7f03001f;
    }
    public static final class menu {
        public static final int book=0x7f0c0000;
        public static final int shelves=0x7f0c0001;
    }
    public static final class plurals {
        public static final int search_results=0x7f0a0000;
    }
    public static final class string {
        public static final int app_name=0x7f090001;
        public static final int application_name=0x7f090000;
        public static final int activity_preferences=0x7f090002;
        public static final int activity_book_details=0x7f090003;
        public static final int activity_add_book=0x7f090004;
        public static final int bookstore_all=0x7f090005;
        public static final int bookstore_amazon=0x7f090006;
        public static final int bookstore_google=0x7f090007;
        public static final int error_missing_barcode_scanner=0x7f090008;
        public static final int error_import_in_progress=0x7f090009;
        public static final int error_search_in_progress=0x7f09000a;
        public static final int error_missing_import_file=0x7f09000b;
        public static final int error_adding_book=0x7f09000c;
        public static final int error_book_exists=0x7f09000d;
        public static final int success_imported=0x7f09000e;
        public static final int success_added=0x7f09000f;
        public static final int success_book_not_found=0x7f090010;
        public static final int success_book_deleted=0x7f090011;
        public static final int success_found=0x7f090012;
        public static final int menu_item_account_label=0x7f090013;
        public static final int menu_item_my_articles_label=0x7f090014;
        public static final int menu_item_recent_issues_label=0x7f090015;
        public static final int menu_item_downloaded_issues_label=0x7f090016;
        public static final int menu_item_issues_by_year_label=0x7f090017;
        public static final int context_menu_item_view_label=0x7f090018;
        public static final int context_menu_item_buy_label=0x7f090019;
        public static final int context_menu_item_delete_label=0x7f09001a;
        public static final int add_label=0x7f09001b;
        public static final int import_label=0x7f09001c;
        public static final int cancel_label=0x7f09001d;
        public static final int search_label=0x7f09001e;
        public static final int search_hint=0x7f09001f;
        public static final int search_title=0x7f090020;
        public static final int search_add_hint=0x7f090021;
        public static final int search_progress=0x7f090022;
        public static final int label_pages=0x7f090023;
        public static final int dialog_add_message=0x7f090024;
        public static final int dialog_add_ok=0x7f090025;
        public static final int dialog_add_cancel=0x7f090026;
        public static final int preferences_category_bookstore=0x7f090027;
        public static final int preferences_bookstore=0x7f090028;
        public static final int preferences_bookstore_summary=0x7f090029;
        public static final int preferences_bookstore_dialog_title=0x7f09002a;
        public static final int preferences_category_data=0x7f09002b;
        public static final int preferences_import=0x7f09002c;
        public static final int preferences_import_summary=0x7f09002d;
        public static final int preferences_backup=0x7f09002e;
        public static final int preferences_backup_summary=0x7f09002f;
        public static final int preferences_restore=0x7f090030;
        public static final int preferences_restore_summary=0x7f090031;
        public static final int menu_search=0x7f090032;
        public static final int settings_description=0x7f090033;
        public static final int search_instructions=0x7f090034;
        public static final int no_results=0x7f090035;
        public static final int restoring_transactions=0x7f090036;
        public static final int learn_more=0x7f090037;
        public static final int help_url=0x7f090038;
        public static final int buy=0x7f090039;
        public static final int select_item=0x7f09003a;
        public static final int edit_payload=0x7f09003b;
        public static final int edit_payload_title=0x7f09003c;
        public static final int edit_payload_accept=0x7f09003d;
        public static final int edit_payload_clear=0x7f09003e;
        public static final int items_for_sale=0x7f09003f;
        public static final int items_you_own=0x7f090040;
        public static final int recent_transactions=0x7f090041;
        public static final int dateSliderTitle=0x7f090042;
    }
    public static final class style {
        public static final int PopupAnimation=0x7f0b0000;
        public static final int WhiteLabel=0x7f0b0001;
        public static final int BrownLabel=0x7f0b0002;
        public static final int BrownLabel_Small=0x7f0b0003;
        public static final int BrownLabel_Medium=0x7f0b0004;
        public static final int BrownLabel_Large=0x7f0b0005;
        public static final int Scroller=0x7f0b0006;
        public static final int Theme_Shelves=0x7f0b0007;
    }
    public static final class styleable {
        public static final int[] ShelvesView={
            0x7f010000
        };
        public static final int ShelvesView_shelfBackground=0;
        public static final int[] ScrollLayout={
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
        };
        public static final int ScrollLayout_labelerClass=0;
        public static final int ScrollLayout_labelerFormat=1;
        public static final int ScrollLayout_childWidth=2;
        public static final int ScrollLayout_childHeight=3;
        public static final int[] BookStore={
            0x7f010001, 0x7f010002, 0x7f010003
        };
        public static final int BookStore_name=0;
        public static final int BookStore_label=1;
        public static final int BookStore_storeClass=2;
    }
    public static final class xml {
        public static final int bookstores=0x7f050000;
        public static final int preferences=0x7f050001;
        public static final int searchable=0x7f050002;
    }
}
