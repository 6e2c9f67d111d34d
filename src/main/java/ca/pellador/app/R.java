package ca.pellador.app;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bg = 2130968578;
        public static int divider = 2130968579;
        public static int good = 2130968587;
        public static int icon_background = 2130968588;
        public static int maple_red = 2130968589;
        public static int maple_red_dark = 2130968590;
        public static int maple_red_light = 2130968591;
        public static int maple_red_soft = 2130968592;
        public static int paypal_gold = 2130968596;
        public static int paypal_gold_dark = 2130968597;
        public static int paypal_navy = 2130968598;
        public static int surface = 2130968601;
        public static int surface2 = 2130968602;
        public static int surface_focus = 2130968603;
        public static int text = 2130968604;
        public static int text2 = 2130968605;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int guide_channel_col = 2131034157;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int banner = 2131099648;
        public static int banner_wordmark = 2131099649;
        public static int bg_badge = 2131099650;
        public static int bg_button = 2131099651;
        public static int bg_button_primary = 2131099652;
        public static int bg_card = 2131099653;
        public static int bg_chan_col = 2131099654;
        public static int bg_drawer = 2131099655;
        public static int bg_edge_tab = 2131099656;
        public static int bg_epg_cell = 2131099657;
        public static int bg_input = 2131099658;
        public static int bg_now_bar = 2131099659;
        public static int bg_overlay = 2131099660;
        public static int bg_paypal = 2131099661;
        public static int bg_preview = 2131099662;
        public static int bg_qr = 2131099663;
        public static int bg_row = 2131099664;
        public static int bg_segment = 2131099665;
        public static int bg_tile = 2131099666;
        public static int ic_launcher_background = 2131099748;
        public static int ic_launcher_foreground = 2131099749;
        public static int ic_launcher_mono = 2131099750;
        public static int ic_maple_leaf = 2131099751;
        public static int ic_rec = 2131099752;
        public static int ic_star = 2131099753;
        public static int ic_star_outline = 2131099754;
        public static int ic_tv = 2131099755;
        public static int progress_thin = 2131099768;
        public static int qr_paypal = 2131099769;
    }

    public static final class id {
        private id() {
        }

        public static int about = 2131230720;
        public static int aboutCard = 2131230721;
        public static int aboutCredit = 2131230722;
        public static int aboutDisclaimer = 2131230723;
        public static int aboutMade = 2131230724;
        public static int aboutName = 2131230725;
        public static int active = 2131230765;
        public static int alarmNote = 2131230766;
        public static int backupButtons = 2131230770;
        public static int btnAdd = 2131230773;
        public static int btnAlarms = 2131230774;
        public static int btnBack = 2131230775;
        public static int btnCategory = 2131230776;
        public static int btnClearGuide = 2131230777;
        public static int btnDelete = 2131230778;
        public static int btnDonate = 2131230779;
        public static int btnEarlier = 2131230780;
        public static int btnEdit = 2131230781;
        public static int btnEditProvider = 2131230782;
        public static int btnExport = 2131230783;
        public static int btnFav = 2131230784;
        public static int btnGenerateMac = 2131230785;
        public static int btnGuide = 2131230786;
        public static int btnImport = 2131230787;
        public static int btnLater = 2131230788;
        public static int btnLayoutMode = 2131230789;
        public static int btnMenu = 2131230790;
        public static int btnNext = 2131230791;
        public static int btnNow = 2131230792;
        public static int btnPaypal = 2131230793;
        public static int btnPlay = 2131230794;
        public static int btnPrev = 2131230795;
        public static int btnProviders = 2131230796;
        public static int btnRecWhere = 2131230797;
        public static int btnRecordings = 2131230798;
        public static int btnRefreshGuide = 2131230799;
        public static int btnRetry = 2131230800;
        public static int btnSave = 2131230801;
        public static int btnSettings = 2131230802;
        public static int btnStartOver = 2131230803;
        public static int btnTest = 2131230804;
        public static int btnWatch = 2131230805;
        public static int buffering = 2131230806;
        public static int catList = 2131230808;
        public static int categories = 2131230809;
        public static int cells = 2131230810;
        public static int chName = 2131230812;
        public static int chanCol = 2131230813;
        public static int channels = 2131230814;
        public static int clock = 2131230816;
        public static int content = 2131230817;
        public static int count = 2131230818;
        public static int desc = 2131230819;
        public static int detail = 2131230820;
        public static int detailChannel = 2131230821;
        public static int detailDesc = 2131230822;
        public static int detailHint = 2131230823;
        public static int detailTime = 2131230824;
        public static int detailTitle = 2131230825;
        public static int deviceId = 2131230826;
        public static int drawer = 2131230828;
        public static int drawerHint = 2131230829;
        public static int drawerList = 2131230830;
        public static int duration = 2131230831;
        public static int edgeTab = 2131230832;
        public static int epgHint = 2131230834;
        public static int epgUrl = 2131230835;
        public static int episodes = 2131230836;
        public static int errorText = 2131230837;
        public static int facts = 2131230888;
        public static int fav = 2131230889;
        public static int focusSink = 2131230894;
        public static int formatAuto = 2131230896;
        public static int formatGroup = 2131230897;
        public static int formatHls = 2131230898;
        public static int formatTs = 2131230899;
        public static int grid = 2131230900;
        public static int gridEmpty = 2131230901;
        public static int guideChannels = 2131230902;
        public static int guideInfo = 2131230903;
        public static int guideSubtitle = 2131230904;
        public static int header = 2131230905;
        public static int info = 2131230908;
        public static int layoutText = 2131230912;
        public static int leaf = 2131230913;
        public static int list = 2131230916;
        public static int liveSection = 2131230917;
        public static int loading = 2131230918;
        public static int loadingText = 2131230919;
        public static int logo = 2131230920;
        public static int mac = 2131230921;
        public static int main = 2131230922;
        public static int messageBox = 2131230925;
        public static int messageText = 2131230926;
        public static int movieButtons = 2131230927;
        public static int name = 2131230928;
        public static int next = 2131230930;
        public static int nextTitle = 2131230931;
        public static int now = 2131230937;
        public static int nowBar = 2131230938;
        public static int nowProgress = 2131230939;
        public static int nowTitle = 2131230940;
        public static int number = 2131230941;
        public static int numberEntry = 2131230942;
        public static int overlay = 2131230945;
        public static int password = 2131230946;
        public static int pausedText = 2131230947;
        public static int paypalNote = 2131230948;
        public static int people = 2131230949;
        public static int playerView = 2131230950;
        public static int plot = 2131230951;
        public static int poster = 2131230953;
        public static int previewBadge = 2131230954;
        public static int previewBox = 2131230955;
        public static int previewError = 2131230956;
        public static int previewIdle = 2131230957;
        public static int previewIdleText = 2131230958;
        public static int previewSpin = 2131230959;
        public static int previewView = 2131230960;
        public static int profileName = 2131230961;
        public static int profiles = 2131230962;
        public static int progress = 2131230963;
        public static int qr = 2131230964;
        public static int rating = 2131230965;
        public static int recButtons = 2131230966;
        public static int recWhere = 2131230967;
        public static int remoteHint = 2131230968;
        public static int root = 2131230971;
        public static int row = 2131230972;
        public static int schedEmpty = 2131230973;
        public static int schedHeader = 2131230974;
        public static int schedule = 2131230975;
        public static int scrim = 2131230976;
        public static int scroll = 2131230977;
        public static int search = 2131230978;
        public static int seasons = 2131230979;
        public static int section = 2131230980;
        public static int sectionTitle = 2131230981;
        public static int serial = 2131230982;
        public static int showPassword = 2131230983;
        public static int spacer = 2131230984;
        public static int stalkerGroup = 2131230986;
        public static int stateBox = 2131230987;
        public static int stateButton = 2131230988;
        public static int statePanel = 2131230989;
        public static int stateRetry = 2131230990;
        public static int stateSpin = 2131230991;
        public static int stateText = 2131230992;
        public static int status = 2131230993;
        public static int testResult = 2131231009;
        public static int time = 2131231013;
        public static int timeBar = 2131231014;
        public static int timeCorner = 2131231015;
        public static int timeRow = 2131231016;
        public static int title = 2131231017;
        public static int top = 2131231018;
        public static int topArea = 2131231019;
        public static int touchControls = 2131231020;
        public static int typeGroup = 2131231021;
        public static int typeM3u = 2131231022;
        public static int typeStalker = 2131231023;
        public static int typeXtream = 2131231024;
        public static int url = 2131231025;
        public static int urlLabel = 2131231026;
        public static int userAgent = 2131231027;
        public static int username = 2131231028;
        public static int vodTitle = 2131231031;
        public static int watched = 2131231032;
        public static int windowLabel = 2131231034;
        public static int xtreamGroup = 2131231035;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_guide = 2131361792;
        public static int activity_guide_grid = 2131361793;
        public static int activity_home = 2131361794;
        public static int activity_main = 2131361795;
        public static int activity_main_tv = 2131361796;
        public static int activity_player = 2131361797;
        public static int activity_profile_edit = 2131361798;
        public static int activity_profiles = 2131361799;
        public static int activity_recordings = 2131361800;
        public static int activity_settings = 2131361801;
        public static int activity_support = 2131361802;
        public static int activity_support_tv = 2131361803;
        public static int activity_vod = 2131361804;
        public static int activity_vod_detail = 2131361805;
        public static int activity_vod_player = 2131361806;
        public static int channels_panel = 2131361807;
        public static int guide_header = 2131361819;
        public static int guide_schedule = 2131361820;
        public static int item_category = 2131361821;
        public static int item_category_tv = 2131361822;
        public static int item_channel = 2131361823;
        public static int item_channel_tile = 2131361824;
        public static int item_episode = 2131361825;
        public static int item_guide_row = 2131361826;
        public static int item_guide_row_phone = 2131361827;
        public static int item_poster = 2131361828;
        public static int item_profile = 2131361829;
        public static int item_program = 2131361830;
        public static int vod_controls = 2131361846;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
    }

    public static final class bool {
        private bool() {
        }

        public static int landscape = 2130903040;
    }

    public static final class string {
        private string() {
        }

        public static int about = 2131558400;
        public static int about_credit = 2131558401;
        public static int about_made = 2131558402;
        public static int all_channels = 2131558403;
        public static int app_menu = 2131558404;
        public static int app_name = 2131558405;
        public static int back_glyph = 2131558406;
        public static int categories = 2131558407;
        public static int disclaimer = 2131558408;
        public static int donate = 2131558409;
        public static int donate_about = 2131558410;
        public static int earlier = 2131558411;
        public static int edge_glyph = 2131558412;
        public static int edit_provider = 2131558413;
        public static int favourite = 2131558466;
        public static int favourites = 2131558467;
        public static int hint_drawer_phone = 2131558468;
        public static int hint_drawer_tv = 2131558469;
        public static int hint_guide_tv = 2131558470;
        public static int hint_home_guide_phone = 2131558471;
        public static int hint_home_guide_tv = 2131558472;
        public static int hint_home_tv = 2131558473;
        public static int hint_player_phone = 2131558474;
        public static int hint_player_tv = 2131558475;
        public static int later = 2131558476;
        public static int layout_mode = 2131558477;
        public static int loading_short = 2131558478;
        public static int logo = 2131558479;
        public static int maple_leaf_path = 2131558480;
        public static int menu_glyph = 2131558481;
        public static int movies = 2131558482;
        public static int no_guide = 2131558483;
        public static int now = 2131558484;
        public static int paused = 2131558485;
        public static int paypal_url = 2131558486;
        public static int play = 2131558487;
        public static int poster = 2131558488;
        public static int preview = 2131558489;
        public static int preview_idle = 2131558490;
        public static int providers = 2131558491;
        public static int qr_desc = 2131558492;
        public static int rec_blocked = 2131558493;
        public static int rec_cancelled = 2131558494;
        public static int rec_channel = 2131558495;
        public static int rec_cut_short = 2131558496;
        public static int rec_interrupted = 2131558497;
        public static int rec_missed = 2131558498;
        public static int rec_no_provider = 2131558499;
        public static int rec_note_many = 2131558500;
        public static int rec_note_one = 2131558501;
        public static int rec_nothing = 2131558502;
        public static int rec_stopped_early = 2131558503;
        public static int recordings = 2131558504;
        public static int retry = 2131558505;
        public static int search_hint = 2131558506;
        public static int search_movies = 2131558507;
        public static int search_shows = 2131558508;
        public static int settings = 2131558509;
        public static int shows = 2131558510;
        public static int tv_guide = 2131558512;
    }

    public static final class style {
        private style() {
        }

        public static int Maple = 2131623968;
        public static int Maple_Button = 2131623969;
        public static int Maple_Button_Primary = 2131623970;
        public static int Maple_Button_Tv = 2131623971;
        public static int Maple_Input = 2131623972;
        public static int Maple_Input_Tv = 2131623973;
        public static int Maple_Label = 2131623974;
        public static int Maple_Segment = 2131623975;
        public static int Theme_Maple = 2131623986;
        public static int Theme_Maple_Player = 2131623987;
        public static int Theme_Maple_Tv = 2131623988;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131755008;
        public static int network_security_config = 2131755009;
        public static int update_paths = 2131755010;
    }
}
