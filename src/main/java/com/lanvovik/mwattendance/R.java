package com.lanvovik.mwattendance;

/** Resource ID namespaces for layouts, IDs, colors, etc. */
public final class R {
    private R() {}

    public static final class color {
        public static int accent_blue = 2131034137;
        public static int accent_green = 2131034138;
        public static int accent_red = 2131034141;
        public static int accent_yellow = 2131034142;
        public static int background = 2131034145;
        public static int black = 2131034150;
        public static int bottom_nav_color = 2131034151;
        public static int card_shadow = 2131034162;
        public static int dark_background = 2131034178;
        public static int dark_card = 2131034179;
        public static int dark_card_border = 2131034180;
        public static int dark_surface = 2131034181;
        public static int error = 2131034224;
        public static int primary = 2131035058;
        public static int primary_container = 2131035059;
        public static int primary_dark = 2131035060;
        public static int primary_light = 2131035063;
        public static int secondary = 2131035072;
        public static int success = 2131035077;
        public static int surface = 2131035078;
        public static int text_primary = 2131035085;
        public static int text_secondary = 2131035086;
        public static int warning = 2131035089;
        public static int white = 2131035090;

        private color() {}
    }

    public static final class drawable {
        public static int bg_avatar = 2131165306;
        public static int bg_chip = 2131165307;
        public static int bg_chip_blue = 2131165308;
        public static int bg_chip_gray = 2131165309;
        public static int bg_chip_green = 2131165310;
        public static int bg_chip_selected = 2131165311;
        public static int bg_chip_yellow = 2131165312;
        public static int bg_filter_btn = 2131165313;
        public static int bg_hero_gradient = 2131165314;
        public static int bg_icon_blue = 2131165315;
        public static int bg_icon_dark = 2131165316;
        public static int bg_icon_green = 2131165317;
        public static int bg_login_header = 2131165318;
        public static int ic_attendance = 2131165357;
        public static int ic_check_circle = 2131165364;
        public static int ic_email = 2131165367;
        public static int ic_history = 2131165370;
        public static int ic_launcher = 2131165372;
        public static int ic_launcher_background = 2131165373;
        public static int ic_launcher_foreground = 2131165374;
        public static int ic_leave = 2131165375;
        public static int ic_loans = 2131165376;
        public static int ic_location = 2131165377;
        public static int ic_lock = 2131165378;
        public static int ic_logout = 2131165379;
        public static int ic_person = 2131165392;
        public static int ic_settings = 2131165394;
        public static int ic_summary = 2131165395;
        public static int logo = 2131165396;

        private drawable() {}
    }

    public static final class id {
        public static int balanceRow1 = 2131230815;
        public static int balanceRow2 = 2131230816;
        public static int bottomNav = 2131230825;
        public static int btnCheckOut = 2131230830;
        public static int btnClearFilter = 2131230831;
        public static int btnExplainFines = 2131230832;
        public static int btnLogin = 2131230833;
        public static int btnLogout = 2131230834;
        public static int btnMarkAttendance = 2131230835;
        public static int btnNextMonth = 2131230836;
        public static int btnPrevMonth = 2131230837;
        public static int btnSingleDate = 2131230838;
        public static int calendarGrid = 2131230846;
        public static int calendarWeekHeader = 2131230847;
        public static int cardAttendance = 2131230850;
        public static int cardDetails = 2131230851;
        public static int cardFilter = 2131230852;
        public static int cardLoansSummary = 2131230853;
        public static int cardLocation = 2131230854;
        public static int cardLogin = 2131230855;
        public static int cardMap = 2131230856;
        public static int cardProfile = 2131230857;
        public static int cardProfileInfo = 2131230858;
        public static int chipAll = 2131230870;
        public static int chipMonth = 2131230871;
        public static int chipToday = 2131230872;
        public static int chipWeek = 2131230873;
        public static int chipsRow = 2131230874;
        public static int etEmail = 2131230944;
        public static int etPassword = 2131230945;
        public static int fabRecheckLocation = 2131230949;
        public static int fragmentContainer = 2131230964;
        public static int headerBg = 2131230976;
        public static int headerRow = 2131230977;
        public static int inputEmail = 2131230998;
        public static int inputPassword = 2131230999;
        public static int ivAttendanceIcon = 2131231004;
        public static int ivAvatar = 2131231005;
        public static int ivIpIcon = 2131231006;
        public static int ivLocationIcon = 2131231007;
        public static int ivLogo = 2131231008;
        public static int ivProfileAvatar = 2131231009;
        public static int ivSettings = 2131231010;
        public static int ivSmallLogo = 2131231011;
        public static int layoutAlwaysTrack = 2131231016;
        public static int layoutAutoDetect = 2131231017;
        public static int main = 2131231028;
        public static int mapView = 2131231029;
        public static int monthNavRow = 2131231058;
        public static int nav_checkin = 2131231089;
        public static int nav_history = 2131231090;
        public static int nav_leave = 2131231091;
        public static int nav_loans = 2131231092;
        public static int nav_summary = 2131231093;
        public static int networkPill = 2131231104;
        public static int progressBar = 2131231154;
        public static int progressHistory = 2131231155;
        public static int progressLeave = 2131231156;
        public static int progressLoans = 2131231157;
        public static int progressSummary = 2131231158;
        public static int radarView = 2131231161;
        public static int rvHistory = 2131231174;
        public static int rvLeave = 2131231175;
        public static int rvLoans = 2131231176;
        public static int statsRow = 2131231234;
        public static int switchAlwaysTrack = 2131231240;
        public static int switchAutoDetect = 2131231241;
        public static int textCol = 2131231260;
        public static int topBar = 2131231281;
        public static int tvAbsent = 2131231296;
        public static int tvAbsentFines = 2131231297;
        public static int tvActiveLoans = 2131231298;
        public static int tvAnnualBal = 2131231299;
        public static int tvAppName = 2131231300;
        public static int tvAppVersion = 2131231301;
        public static int tvAttendanceLabel = 2131231302;
        public static int tvAttendanceStatus = 2131231303;
        public static int tvBalAnnual = 2131231304;
        public static int tvBalMaternity = 2131231305;
        public static int tvBalPaternity = 2131231306;
        public static int tvBalSick = 2131231307;
        public static int tvCalendarLegend = 2131231308;
        public static int tvDistance = 2131231309;
        public static int tvEmptyHistory = 2131231310;
        public static int tvEmptyIcon = 2131231311;
        public static int tvError = 2131231312;
        public static int tvExpectedDeduction = 2131231313;
        public static int tvFilterLabel = 2131231314;
        public static int tvGreeting = 2131231315;
        public static int tvHistoryCount = 2131231316;
        public static int tvHistorySubtitle = 2131231317;
        public static int tvHistoryTitle = 2131231318;
        public static int tvHolidays = 2131231319;
        public static int tvIpStatus = 2131231320;
        public static int tvItemDate = 2131231321;
        public static int tvItemDuration = 2131231322;
        public static int tvItemFine = 2131231323;
        public static int tvItemLogin = 2131231324;
        public static int tvItemLogout = 2131231325;
        public static int tvItemStatus = 2131231326;
        public static int tvItemWeekday = 2131231327;
        public static int tvLate = 2131231328;
        public static int tvLateFines = 2131231329;
        public static int tvLeave = 2131231330;
        public static int tvLeaveDates = 2131231331;
        public static int tvLeaveDays = 2131231332;
        public static int tvLeaveEmpty = 2131231333;
        public static int tvLeaveReason = 2131231334;
        public static int tvLeaveStatus = 2131231335;
        public static int tvLeaveSubtitle = 2131231336;
        public static int tvLeaveTitle = 2131231337;
        public static int tvLeaveType = 2131231338;
        public static int tvLoanAmount = 2131231339;
        public static int tvLoanBalance = 2131231340;
        public static int tvLoanDate = 2131231341;
        public static int tvLoanDeduction = 2131231342;
        public static int tvLoanMonthly = 2131231343;
        public static int tvLoanStatus = 2131231344;
        public static int tvLoanType = 2131231345;
        public static int tvLoansActiveCount = 2131231346;
        public static int tvLoansEmpty = 2131231347;
        public static int tvLoansOutstanding = 2131231348;
        public static int tvLoansSubtitle = 2131231349;
        public static int tvLoansTitle = 2131231350;
        public static int tvLocationLabel = 2131231351;
        public static int tvLocationStatus = 2131231352;
        public static int tvLoginSubtitle = 2131231353;
        public static int tvMaternityBal = 2131231354;
        public static int tvMonthLabel = 2131231355;
        public static int tvOff = 2131231356;
        public static int tvOutstanding = 2131231357;
        public static int tvPaternityBal = 2131231358;
        public static int tvPresent = 2131231359;
        public static int tvProfileBranch = 2131231360;
        public static int tvProfileBranchLabel = 2131231361;
        public static int tvProfileEmail = 2131231362;
        public static int tvProfileEmailLabel = 2131231363;
        public static int tvProfileName = 2131231364;
        public static int tvProfilePhone = 2131231365;
        public static int tvProfilePhoneLabel = 2131231366;
        public static int tvProfileRole = 2131231367;
        public static int tvProfileRoleLabel = 2131231368;
        public static int tvProfileRoleValue = 2131231369;
        public static int tvProfileTitle = 2131231370;
        public static int tvSettingsTitle = 2131231371;
        public static int tvSickBal = 2131231372;
        public static int tvStatDays = 2131231373;
        public static int tvStatFines = 2131231374;
        public static int tvStatLate = 2131231375;
        public static int tvSummarySubtitle = 2131231376;
        public static int tvSummaryTitle = 2131231377;
        public static int tvTagline = 2131231378;
        public static int tvTodayDate = 2131231379;
        public static int tvTopTitle = 2131231380;
        public static int tvUserName = 2131231381;
        public static int tvUserRole = 2131231382;
        public static int tvWelcome = 2131231383;

        private id() {}
    }

    public static final class layout {
        public static int activity_home = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_main = 2131427358;
        public static int fragment_checkin = 2131427376;
        public static int fragment_history = 2131427377;
        public static int fragment_leave = 2131427378;
        public static int fragment_loans = 2131427379;
        public static int fragment_profile = 2131427380;
        public static int fragment_settings = 2131427381;
        public static int fragment_summary = 2131427382;
        public static int item_leave = 2131427385;
        public static int item_loan = 2131427386;
        public static int item_session_log = 2131427387;

        private layout() {}
    }

    public static final class menu {
        public static int menu_bottom_nav = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755038;
        public static int attendance = 2131755040;
        public static int attendance_failed = 2131755041;
        public static int attendance_success = 2131755042;
        public static int branch_hint = 2131755051;
        public static int cancel = 2131755069;
        public static int checking_location = 2131755073;
        public static int distance_format = 2131755095;
        public static int email_hint = 2131755096;
        public static int location_permission_required = 2131755119;
        public static int location_status = 2131755120;
        public static int login = 2131755121;
        public static int login_subtitle = 2131755122;
        public static int mark_attendance = 2131755145;
        public static int marked = 2131755146;
        public static int name_hint = 2131755236;
        public static int near_office = 2131755239;
        public static int not_marked = 2131755240;
        public static int not_near_office = 2131755241;
        public static int out_of_range = 2131755243;
        public static int password_hint = 2131755244;
        public static int recording = 2131755251;
        public static int role_hint = 2131755253;
        public static int save = 2131755255;
        public static int setup_profile = 2131755264;
        public static int setup_title = 2131755265;
        public static int user_not_setup = 2131755273;
        public static int welcome_back = 2131755274;
        public static int within_range = 2131755275;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_MWAttendance = 2131820632;
        public static int Theme_MWAttendance = 2131821164;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {}
    }
}
