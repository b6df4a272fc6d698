package com.test.e38mTestappDF_04;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
    }
    public static final class id {
        public static final int account_id_edittext=0x7f070014;
        public static final int account_spinner=0x7f070015;
        public static final int buy_button=0x7f070002;
        public static final int buy_g1_subscription=0x7f070009;
        public static final int consume_button=0x7f070003;
        public static final int developer_payload=0x7f070001;
        public static final int get_buy_intent_extra_params_with_multiple_skus=0x7f07000a;
        public static final int iabv6_api_swtich=0x7f07000d;
        public static final int is_promo_eligible_button=0x7f07000b;
        public static final int is_promo_eligible_not_supported=0x7f07000c;
        public static final int menu_settings=0x7f07001a;
        public static final int price=0x7f070019;
        public static final int replace_skus_immediately_checkbox=0x7f07000f;
        public static final int replace_skus_prorated_checkbox=0x7f07000e;
        public static final int show_inapp_history_button=0x7f070013;
        public static final int show_sku_details_checkbox=0x7f070006;
        public static final int show_subs_history_button=0x7f070012;
        public static final int skip_start_buy_intent_checkbox=0x7f070005;
        public static final int sku=0x7f070017;
        public static final int sku_type=0x7f070018;
        public static final int skus_spinner=0x7f070000;
        public static final int test_mode_checkbox=0x7f070004;
        public static final int textView1=0x7f070016;
        public static final int trial_period_edittext=0x7f070011;
        public static final int upgrade_downgrade=0x7f070007;
        public static final int upgrade_downgrade_not_supported=0x7f070008;
        public static final int vr_mode_checkbox=0x7f070010;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int sku_spinner_item=0x7f030001;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int buy=0x7f040003;
        public static final int consume=0x7f040004;
        public static final int developer_payload=0x7f040005;
        public static final int is_promo_eligible=0x7f040007;
        public static final int is_promo_eligible_not_supported=0x7f040008;
        public static final int menu_settings=0x7f040001;
        public static final int replace_sku_not_supported=0x7f04000b;
        public static final int select_sku=0x7f04000a;
        public static final int show_sku_details=0x7f04000d;
        public static final int skip_start_buy_intent=0x7f04000c;
        public static final int test_mode=0x7f040006;
        public static final int title_activity_main=0x7f040002;
        public static final int upgrade_downgrade=0x7f040009;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
