package bg.childcare;

public final class R {
  private R() {}

  public static final class drawable {
    public static int brand_owl = 2131099648;
    public static int good_night_cradle = 2131099668;
    public static int helper_dragon = 2131099671;
    public static int helper_dragon_frame_01 = 2131099672;
    public static int helper_dragon_frame_02 = 2131099673;
    public static int helper_dragon_frame_03 = 2131099674;
    public static int helper_dragon_frame_04 = 2131099675;
    public static int helper_dragon_frame_05 = 2131099676;
    public static int helper_dragon_frame_06 = 2131099677;
    public static int helper_dragon_pout = 2131099678;
    public static int helper_owl = 2131099679;
    public static int helper_pencil = 2131099680;
    public static int home_background_temporary = 2131099681;
    public static int launcher_owl_foreground = 2131099688;
    public static int owl_home = 2131099702;
    public static int owl_success_poster = 2131099703;
    public static int owl_wrong_poster = 2131099704;
    public static int pencil_lesson_pointing = 2131099705;
    public static int pencil_lesson_thumbs_up = 2131099706;
    public static int pencil_lesson_wink = 2131099707;
    public static int pencil_lesson_wooden_v3 = 2131099708;
    public static int witch_approved_poster = 2131099709;
    public static int witch_wrong_poster = 2131099710;
    public static int wizard_premium_poster = 2131099711;
    public static int wizard_wrong_poster = 2131099712;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher_owl = 2131361792;

    private mipmap() {}
  }

  public static final class raw {
    public static int owl_hint_transparent = 2131427330;
    public static int owl_hint_voice = 2131427331;
    public static int owl_success_transparent = 2131427332;
    public static int owl_success_voice = 2131427333;
    public static int owl_wrong_transparent = 2131427334;
    public static int owl_wrong_voice = 2131427335;
    public static int witch_success_transparent = 2131427336;
    public static int witch_success_voice = 2131427337;
    public static int witch_wrong_transparent = 2131427338;
    public static int witch_wrong_voice = 2131427339;
    public static int wizard_success_transparent = 2131427340;
    public static int wizard_success_voice = 2131427341;
    public static int wizard_wrong_transparent = 2131427342;
    public static int wizard_wrong_voice = 2131427343;

    private raw() {}
  }

  public static final class string {
    public static int accessibility_disclosure_accept = 2131492864;
    public static int accessibility_disclosure_decline = 2131492865;
    public static int accessibility_disclosure_message = 2131492866;
    public static int accessibility_disclosure_title = 2131492867;
    public static int accessibility_setup_failed = 2131492868;
    public static int app_blocking_description = 2131492870;
    public static int app_blocking_label = 2131492871;
    public static int app_name = 2131492872;
    public static int blocking_battery_instructions = 2131492873;
    public static int blocking_disable_with_pin = 2131492874;
    public static int blocking_good_night_until = 2131492875;
    public static int blocking_invalid_pin = 2131492876;
    public static int blocking_setup_disclosure = 2131492877;
    public static int blocking_setup_status = 2131492878;
    public static int blocking_volume_exit_instructions = 2131492879;
    public static int forgot_parent_pin = 2131492910;
    public static int home_artwork_description = 2131492911;
    public static int home_title = 2131492912;
    public static int invalid_parent_pin = 2131492915;
    public static int night_schedule_explanation = 2131492974;
    public static int night_until_message = 2131492975;
    public static int no_content_button = 2131492976;
    public static int parent_restore = 2131492978;
    public static int parent_restore_description = 2131492979;
    public static int parent_settings = 2131492980;
    public static int parent_unlock_message = 2131492981;
    public static int permission_disabled_label = 2131492982;
    public static int permission_enabled_label = 2131492983;
    public static int pool_unavailable_with_emergency = 2131492984;
    public static int recovery_code_instructions = 2131492987;
    public static int safe_fallback = 2131492988;
    public static int selected_school_weeks = 2131492990;
    public static int session_summary = 2131492991;
    public static int settings_save_failed = 2131492992;
    public static int solve_task = 2131492993;
    public static int subject_bel_label = 2131492998;
    public static int subject_math_label = 2131492999;
    public static int task_context_label = 2131493002;
    public static int wrong_answer_extra_tasks = 2131493006;

    private string() {}
  }

  public static final class style {
    public static int Theme_Childcare = 2131558410;

    private style() {}
  }

  public static final class xml {
    public static int app_blocking_service = 2131689472;
    public static int backup_rules = 2131689473;
    public static int data_extraction_rules = 2131689475;
    public static int device_admin_receiver = 2131689476;

    private xml() {}
  }
}
