package com.zentavo.themecontents.theme_10000151;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int preview=0x7f020001;
    }
    public static final class id {
        public static final int theme_storage_external=0x7f060002;
        public static final int theme_storage_external_text=0x7f060004;
        public static final int theme_storage_internal=0x7f060001;
        public static final int theme_storage_internal_text=0x7f060003;
        public static final int theme_storage_radiogroup=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int storage_select_dialog=0x7f030001;
    }
    public static final class raw {
        public static final int theme=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int install_progress_message=0x7f05000b;
        public static final int zentavo_progress_message=0x7f05000d;
        public static final int zentavo_update_message=0x7f05000e;
        public static final int theme=0x7f050002;
        public static final int theme_name=0x7f050001;
        public static final int theme_storage_external=0x7f050011;
        public static final int theme_storage_internal=0x7f050010;
        public static final int theme_storage_residual_memory=0x7f050012;
        public static final int theme_storage_title=0x7f05000f;
        public static final int themepackage_progress_message=0x7f05000c;
        public static final int toast_error_external=0x7f050005;
        public static final int toast_error_external_memory=0x7f050007;
        public static final int toast_error_internal=0x7f050004;
        public static final int toast_error_io=0x7f050003;
        public static final int toast_error_provider=0x7f050008;
        public static final int toast_install_fail=0x7f050009;
        public static final int toast_install_not_support_device=0x7f05000a;
        public static final int toast_out_of_memory=0x7f050006;
    }
}
