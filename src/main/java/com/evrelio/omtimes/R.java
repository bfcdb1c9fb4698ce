package com.evrelio.omtimes;

public final class R {
    public static final class animator {
        public static final int click=0x7f040000;
        public static final int fadein=0x7f040001;
    }
    public static final class attr {
    }
    public static final class bool {
        public static final int True=0x7f060000;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int bg_shadow=0x7f020001;
        public static final int bluestrip=0x7f020002;
        public static final int container_dropshadow=0x7f020003;
        public static final int dark_button=0x7f020004;
        public static final int delete=0x7f020005;
        public static final int download=0x7f020006;
        public static final int download_on_tap=0x7f020007;
        public static final int grey_back=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int ic_menu_edit=0x7f02000a;
        public static final int ico=0x7f02000b;
        public static final int left=0x7f02000c;
        public static final int left_shelf=0x7f02000d;
        public static final int light_button=0x7f02000e;
        public static final int line=0x7f02000f;
        public static final int middle_shelf=0x7f020010;
        public static final int phn_left_shelf=0x7f020011;
        public static final int phn_middle_shelf=0x7f020012;
        public static final int phn_right_shelf=0x7f020013;
        public static final int pub_left_shelf=0x7f020014;
        public static final int pub_middle_shelf=0x7f020015;
        public static final int pub_right_shelf=0x7f020016;
        public static final int right=0x7f020017;
        public static final int right_shelf=0x7f020018;
        public static final int shadow=0x7f020019;
        public static final int shadow9=0x7f02001a;
        public static final int tap=0x7f02001b;
        public static final int white_back=0x7f02001c;
    }
    public static final class id {
        public static final int AbsoluteLayout1=0x7f0a0005;
        public static final int btnIssues=0x7f0a0015;
        public static final int btnViewIssues=0x7f0a001a;
        public static final int btnViewLatest=0x7f0a0014;
        public static final int date=0x7f0a000d;
        public static final int dateLine=0x7f0a0013;
        public static final int downloadProgressBar=0x7f0a000e;
        public static final int download_msg=0x7f0a0010;
        public static final int frameLayout1=0x7f0a001c;
        public static final int grid_pub_view=0x7f0a0004;
        public static final int grid_view=0x7f0a0002;
        public static final int iSpinner=0x7f0a000a;
        public static final int imageView1=0x7f0a0006;
        public static final int issueName=0x7f0a000c;
        public static final int issueThumb=0x7f0a0009;
        public static final int issue_detail=0x7f0a0007;
        public static final int issue_detail_container=0x7f0a0000;
        public static final int issue_list=0x7f0a0001;
        public static final int lineDate=0x7f0a0017;
        public static final int lineName=0x7f0a0016;
        public static final int menu_edit=0x7f0a001d;
        public static final int nameLine=0x7f0a0012;
        public static final int pSpinner=0x7f0a0011;
        public static final int phnShadow=0x7f0a0019;
        public static final int pubShadow=0x7f0a000f;
        public static final int publication_list=0x7f0a0003;
        public static final int shadowIssue=0x7f0a000b;
        public static final int single_phn=0x7f0a0018;
        public static final int textView2=0x7f0a001b;
        public static final int tileFrame=0x7f0a0008;
    }
    public static final class layout {
        public static final int activity_issue_detail=0x7f030000;
        public static final int activity_issue_grid=0x7f030001;
        public static final int activity_issue_list=0x7f030002;
        public static final int activity_publication_grid=0x7f030003;
        public static final int activity_publication_list=0x7f03001a;
        public static final int activity_publication_lists=0x7f030004;
        public static final int activity_publication_twopane=0x7f030005;
        public static final int fragment_issue_detail=0x7f030006;
        public static final int phn_issue_delete=0x7f030007;
        public static final int phn_issue_download=0x7f030008;
        public static final int phn_issue_gridcell=0x7f030009;
        public static final int phn_pub_delete_left=0x7f03000a;
        public static final int phn_pub_delete_right=0x7f03000b;
        public static final int phn_pub_gridcell_left=0x7f03000c;
        public static final int phn_pub_gridcell_right=0x7f03000d;
        public static final int phn_pub_single=0x7f03000e;
        public static final int publication_grid=0x7f03000f;
        public static final int tab7_issue_delete_cell=0x7f030010;
        public static final int tab7_issue_download_cell=0x7f030011;
        public static final int tab7_issue_gridcell=0x7f030012;
        public static final int tab_issue_delete_cell=0x7f030013;
        public static final int tab_issue_download_cell=0x7f030014;
        public static final int tab_issue_gridcell=0x7f030015;
        public static final int tab_pub_delete_left=0x7f030016;
        public static final int tab_pub_delete_right=0x7f030017;
        public static final int tab_pub_left_grid=0x7f030018;
        public static final int tab_pub_right_grid=0x7f030019;
    }
    public static final class menu {
        public static final int main_menu=0x7f090000;
    }
    public static final class raw {
        public static final int index=0x7f050000;
        public static final int initial_phone=0x7f050001;
        public static final int initial_tablet=0x7f050002;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int cancel=0x7f070009;
        public static final int confirm_delete=0x7f070008;
        public static final int delete=0x7f070007;
        public static final int download_c=0x7f070014;
        public static final int download_f=0x7f070015;
        public static final int download_q=0x7f070016;
        public static final int downloading=0x7f070017;
        public static final int edit=0x7f070005;
        public static final int get_library=0x7f070011;
        public static final int issues=0x7f070013;
        public static final int loading_title=0x7f070010;
        public static final int magazine_error_message=0x7f07000f;
        public static final int magazine_error_title=0x7f07000e;
        public static final int network_error_message1=0x7f07000c;
        public static final int network_error_message2=0x7f07000d;
        public static final int network_error_title=0x7f07000b;
        public static final int ok=0x7f07000a;
        public static final int tap_to_delete=0x7f070006;
        public static final int tap_to_download=0x7f070004;
        public static final int title_issue_detail=0x7f070001;
        public static final int title_issue_list=0x7f070002;
        public static final int title_publication_list=0x7f070003;
        public static final int validating=0x7f070012;
        public static final int view_latest=0x7f070018;
    }
    public static final class style {
        public static final int AppTheme=0x7f080000;
    }
}
