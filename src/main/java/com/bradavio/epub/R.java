package com.bradavio.epub;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrowup=0x7f020000;
        public static final int book=0x7f020001;
        public static final int epub=0x7f020002;
        public static final int folderopen=0x7f020003;
        public static final int ic_menu_bookmarks=0x7f020004;
        public static final int ic_menu_home=0x7f020005;
        public static final int ic_menu_info_details=0x7f020006;
        public static final int ic_menu_toc=0x7f020007;
    }
    public static final class id {
        public static final int about=0x7f06000f;
        public static final int browserItemIcon=0x7f060001;
        public static final int browserItemText=0x7f060002;
        public static final int browserTabHost=0x7f060000;
        public static final int cancelDownload=0x7f060009;
        public static final int doDownload=0x7f060008;
        public static final int introtext1=0x7f060003;
        public static final int introtext2=0x7f060004;
        public static final int introtext3=0x7f060005;
        public static final int lang_label=0x7f060006;
        public static final int lang_spinner=0x7f060007;
        public static final int mainMenuContent=0x7f06000c;
        public static final int mainMenuInfo=0x7f06000e;
        public static final int mainMenuReturnToIndex=0x7f06000b;
        public static final int mainMenuRights=0x7f06000d;
        public static final int webview=0x7f06000a;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int browser=0x7f030001;
        public static final int browseritem=0x7f030002;
        public static final int download=0x7f030003;
        public static final int main=0x7f030004;
    }
    public static final class menu {
        public static final int menu_main=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int app_name_long=0x7f040001;
        public static final int menu_about=0x7f040007;
        public static final int menu_content=0x7f040004;
        public static final int menu_info=0x7f040006;
        public static final int menu_quit=0x7f040008;
        public static final int menu_return=0x7f040003;
        public static final int menu_right=0x7f040005;
        public static final int prompt_lang=0x7f040002;
    }
}
