package pro.jalvalin.resman;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_archive = 0x7f040000;
        public static int ic_arrow_up = 0x7f040001;
        public static int ic_close = 0x7f040008;
        public static int ic_copy = 0x7f040009;
        public static int ic_create_folder = 0x7f04000a;
        public static int ic_delete = 0x7f04000b;
        public static int ic_file = 0x7f04000c;
        public static int ic_folder = 0x7f04000d;
        public static int ic_launcher_background = 0x7f04000e;
        public static int ic_launcher_foreground = 0x7f04000f;
        public static int ic_launcher_monochrome = 0x7f040010;
        public static int ic_move = 0x7f040011;
        public static int ic_refresh = 0x7f040012;
        public static int ic_rename = 0x7f040013;
        public static int ic_search = 0x7f040014;
        public static int ic_select_all = 0x7f040015;
        public static int ic_sort = 0x7f040016;
        public static int ic_tune = 0x7f040017;
        public static int ic_unarchive = 0x7f040018;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int action_cancel = 0x7f090000;
        public static int action_close = 0x7f090001;
        public static int action_compress_zip = 0x7f090002;
        public static int action_confirm = 0x7f090003;
        public static int action_copy = 0x7f090004;
        public static int action_create = 0x7f090005;
        public static int action_delete = 0x7f090006;
        public static int action_extract_all = 0x7f090007;
        public static int action_extract_here = 0x7f090008;
        public static int action_extract_selected = 0x7f090009;
        public static int action_extract_to = 0x7f09000a;
        public static int action_move = 0x7f09000b;
        public static int action_new_folder = 0x7f09000c;
        public static int action_paste_here = 0x7f09000d;
        public static int action_refresh = 0x7f09000e;
        public static int action_rename = 0x7f09000f;
        public static int action_search = 0x7f090010;
        public static int action_select_all = 0x7f090011;
        public static int action_settings = 0x7f090012;
        public static int action_sort = 0x7f090013;
        public static int action_up = 0x7f090014;
        public static int app_name = 0x7f090018;
        public static int clipboard_copy_banner = 0x7f090020;
        public static int clipboard_move_banner = 0x7f090021;
        public static int conflict_keep_both = 0x7f090024;
        public static int conflict_overwrite = 0x7f090025;
        public static int conflict_skip = 0x7f090026;
        public static int dialog_conflict_message = 0x7f090029;
        public static int dialog_conflict_title = 0x7f09002a;
        public static int dialog_create_zip_title = 0x7f09002b;
        public static int dialog_delete_message = 0x7f09002c;
        public static int dialog_delete_title = 0x7f09002d;
        public static int dialog_new_folder_title = 0x7f09002e;
        public static int dialog_rename_title = 0x7f09002f;
        public static int dialog_zip_password_title = 0x7f090030;
        public static int empty_folder = 0x7f090032;
        public static int error_loading_directory = 0x7f090033;
        public static int extract_all_banner = 0x7f090034;
        public static int extract_selected_banner = 0x7f090035;
        public static int field_name_hint = 0x7f090036;
        public static int field_password_hint = 0x7f090037;
        public static int file_type_fallback = 0x7f090038;
        public static int folder_items_count = 0x7f090039;
        public static int folder_label = 0x7f09003a;
        public static int foundation_subtitle = 0x7f09003b;
        public static int foundation_title = 0x7f09003c;
        public static int language_english = 0x7f09003f;
        public static int language_russian = 0x7f090040;
        public static int language_section_title = 0x7f090041;
        public static int language_ukrainian = 0x7f090042;
        public static int operation_failed_message = 0x7f090087;
        public static int operation_in_progress = 0x7f090088;
        public static int permission_description = 0x7f090089;
        public static int permission_grant_button = 0x7f09008a;
        public static int permission_recheck_button = 0x7f09008b;
        public static int permission_title = 0x7f09008c;
        public static int retry = 0x7f09008f;
        public static int search_empty = 0x7f090090;
        public static int search_hint = 0x7f090091;
        public static int selected_count = 0x7f090093;
        public static int show_hidden_files = 0x7f090094;
        public static int sort_ascending = 0x7f090096;
        public static int sort_by_date = 0x7f090097;
        public static int sort_by_name = 0x7f090098;
        public static int sort_by_size = 0x7f090099;
        public static int sort_by_type = 0x7f09009a;
        public static int sort_descending = 0x7f09009b;
        public static int storage_root_label = 0x7f0900a0;
        public static int theme_dark = 0x7f0900a4;
        public static int theme_eink = 0x7f0900a5;
        public static int theme_light = 0x7f0900a6;
        public static int theme_section_title = 0x7f0900a7;
        public static int version_label = 0x7f0900aa;
        public static int zip_empty = 0x7f0900ab;
        public static int zip_extracted_message = 0x7f0900ac;

        private string() {}
    }

    public static final class style {
        public static int Theme_Resman = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int locales_config = 0x7f0c0000;

        private xml() {}
    }
}
