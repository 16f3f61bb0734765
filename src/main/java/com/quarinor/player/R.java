package com.quarinor.player;

public final class R {

  private R() {}

  public static final class color {

    public static int accent;
    public static int accent_light;
    public static int bg;
    public static int btn_text;
    public static int live;
    public static int muted;
    public static int profile_name;
    public static int splash_bg;
    public static int surface;
    public static int surface2;
    public static int tab_text;
    public static int text;
    public static int text2;
    public static int yellow;
    static {
      accent = 0x7f060019;
      accent_light = 0x7f06001a;
      bg = 0x7f060023;
      btn_text = 0x7f06002a;
      live = 0x7f060040;
      muted = 0x7f06004d;
      profile_name = 0x7f060059;
      splash_bg = 0x7f060060;
      surface = 0x7f060061;
      surface2 = 0x7f060062;
      tab_text = 0x7f060069;
      text = 0x7f06006a;
      text2 = 0x7f06006b;
      yellow = 0x7f06006e;
    }

    private color() {}
  }

  public static final class drawable {

    public static int av_01;
    public static int av_02;
    public static int av_03;
    public static int av_04;
    public static int av_05;
    public static int av_06;
    public static int av_07;
    public static int av_08;
    public static int av_09;
    public static int av_10;
    public static int av_11;
    public static int av_12;
    public static int badge_live;
    public static int banner;
    public static int bg_home;
    public static int btn_bg;
    public static int card_bg;
    public static int card_focus;
    public static int crown;
    public static int crown_shine;
    public static int episode_row_bg;
    public static int guide_bg;
    public static int guide_row_bg;
    public static int home_btn_bg;
    public static int ic_crown;
    public static int ic_edit;
    public static int ic_lock;
    public static int ic_no_signal;
    public static int ic_play_circle;
    public static int ic_search;
    public static int more_bg;
    public static int next_bg;
    public static int nosig_pill;
    public static int play_btn_bg;
    public static int profile_add;
    public static int profile_dim;
    public static int profile_focus;
    public static int round_btn_bg;
    public static int search_bg;
    public static int season_btn_bg;
    public static int shade_card;
    public static int shade_hero;
    public static int shade_osd;
    public static int shade_top;
    public static int shine_00;
    public static int shine_01;
    public static int shine_02;
    public static int shine_03;
    public static int shine_04;
    public static int shine_05;
    public static int shine_06;
    public static int shine_07;
    public static int sk_block;
    public static int splash_crown_gold;
    public static int tab_bg;
    public static int toast_bg;
    static {
      av_01 = 0x7f08004f;
      av_02 = 0x7f080050;
      av_03 = 0x7f080051;
      av_04 = 0x7f080052;
      av_05 = 0x7f080053;
      av_06 = 0x7f080054;
      av_07 = 0x7f080055;
      av_08 = 0x7f080056;
      av_09 = 0x7f080057;
      av_10 = 0x7f080058;
      av_11 = 0x7f080059;
      av_12 = 0x7f08005a;
      badge_live = 0x7f08005b;
      banner = 0x7f08005c;
      bg_home = 0x7f08005d;
      btn_bg = 0x7f08005e;
      card_bg = 0x7f080067;
      card_focus = 0x7f080068;
      crown = 0x7f080069;
      crown_shine = 0x7f08006a;
      episode_row_bg = 0x7f08006b;
      guide_bg = 0x7f0800bd;
      guide_row_bg = 0x7f0800be;
      home_btn_bg = 0x7f0800bf;
      ic_crown = 0x7f0800c6;
      ic_edit = 0x7f0800c7;
      ic_lock = 0x7f0800c8;
      ic_no_signal = 0x7f0800c9;
      ic_play_circle = 0x7f0800ca;
      ic_search = 0x7f0800cb;
      more_bg = 0x7f0800cc;
      next_bg = 0x7f0800cd;
      nosig_pill = 0x7f0800ce;
      play_btn_bg = 0x7f0800dc;
      profile_add = 0x7f0800dd;
      profile_dim = 0x7f0800de;
      profile_focus = 0x7f0800df;
      round_btn_bg = 0x7f0800e0;
      search_bg = 0x7f0800e1;
      season_btn_bg = 0x7f0800e2;
      shade_card = 0x7f0800e3;
      shade_hero = 0x7f0800e4;
      shade_osd = 0x7f0800e5;
      shade_top = 0x7f0800e6;
      shine_00 = 0x7f0800e7;
      shine_01 = 0x7f0800e8;
      shine_02 = 0x7f0800e9;
      shine_03 = 0x7f0800ea;
      shine_04 = 0x7f0800eb;
      shine_05 = 0x7f0800ec;
      shine_06 = 0x7f0800ed;
      shine_07 = 0x7f0800ee;
      sk_block = 0x7f0800ef;
      splash_crown_gold = 0x7f0800f0;
      tab_bg = 0x7f0800f1;
      toast_bg = 0x7f0800f3;
    }

    private drawable() {}
  }

  public static final class font {

    public static int inter_extrabold;
    public static int inter_regular;
    public static int inter_semibold;
    static {
      inter_extrabold = 0x7f090000;
      inter_regular = 0x7f090001;
      inter_semibold = 0x7f090002;
    }

    private font() {}
  }

  public static final class id {

    public static int account;
    public static int ambient;
    public static int backdrop;
    public static int badge;
    public static int brand;
    public static int btnEps;
    public static int btnNext;
    public static int btnPrev;
    public static int btnZoom;
    public static int caption;
    public static int catCount;
    public static int catSearch;
    public static int catTitle;
    public static int codeBig;
    public static int codeBox;
    public static int copyBtn;
    public static int credits;
    public static int crownBox;
    public static int dialogInput;
    public static int dim;
    public static int dimmer;
    public static int edit;
    public static int empty;
    public static int epDesc;
    public static int epDur;
    public static int epList;
    public static int epNum;
    public static int epPanel;
    public static int epPlay;
    public static int epProg;
    public static int epProgFill;
    public static int epSeasonBtn;
    public static int epThumb;
    public static int epTitle;
    public static int epsList;
    public static int epsSection;
    public static int errorText;
    public static int fallback;
    public static int fav;
    public static int favHint;
    public static int glyph;
    public static int grid;
    public static int guide;
    public static int guideCats;
    public static int guideChannels;
    public static int guideEpg;
    public static int guideHint;
    public static int guideSearch;
    public static int guideTitle;
    public static int heading;
    public static int hero;
    public static int heroCredits;
    public static int heroDesc;
    public static int heroLogo;
    public static int heroMeta;
    public static int heroTitle;
    public static int homeInfo;
    public static int homeSub;
    public static int image;
    public static int loadCrown;
    public static int logo;
    public static int manageBtn;
    public static int meta;
    public static int name;
    public static int nextEp;
    public static int noSignal;
    public static int nsHint;
    public static int nsTitle;
    public static int num;
    public static int osd;
    public static int osdEpg;
    public static int osdHint;
    public static int osdNumber;
    public static int osdTitle;
    public static int payCode;
    public static int payStatus;
    public static int paySteps;
    public static int paySub;
    public static int payTitle;
    public static int pctl;
    public static int pixCode;
    public static int pixQr;
    public static int play;
    public static int playLoading;
    public static int playerView;
    public static int plot;
    public static int profilesRow;
    public static int progressFill;
    public static int progressRest;
    public static int progressTrack;
    public static int qr;
    public static int qrBox;
    public static int qrLink;
    public static int qrStatus;
    public static int query;
    public static int railList;
    public static int railTitle;
    public static int rails;
    public static int rank;
    public static int recDesc;
    public static int recMeta;
    public static int recTitle;
    public static int recs;
    public static int recsSection;
    public static int refreshBtn;
    public static int results;
    public static int scroll;
    public static int searchBtn;
    public static int searchInfo;
    public static int seasonBtn;
    public static int shine;
    public static int splashName;
    public static int splashRoot;
    public static int status;
    public static int subscribeBtn;
    public static int tabs;
    public static int title;
    public static int updateBtn;
    static {
      account = 0x7f0a0027;
      ambient = 0x7f0a0040;
      backdrop = 0x7f0a0042;
      badge = 0x7f0a0043;
      brand = 0x7f0a0047;
      btnEps = 0x7f0a0048;
      btnNext = 0x7f0a0049;
      btnPrev = 0x7f0a004a;
      btnZoom = 0x7f0a004b;
      caption = 0x7f0a004e;
      catCount = 0x7f0a004f;
      catSearch = 0x7f0a0050;
      catTitle = 0x7f0a0051;
      codeBig = 0x7f0a0057;
      codeBox = 0x7f0a0058;
      copyBtn = 0x7f0a005d;
      credits = 0x7f0a005e;
      crownBox = 0x7f0a005f;
      dialogInput = 0x7f0a0064;
      dim = 0x7f0a0066;
      dimmer = 0x7f0a0067;
      edit = 0x7f0a0069;
      empty = 0x7f0a006c;
      epDesc = 0x7f0a006f;
      epDur = 0x7f0a0070;
      epList = 0x7f0a0071;
      epNum = 0x7f0a0072;
      epPanel = 0x7f0a0073;
      epPlay = 0x7f0a0074;
      epProg = 0x7f0a0075;
      epProgFill = 0x7f0a0076;
      epSeasonBtn = 0x7f0a0077;
      epThumb = 0x7f0a0078;
      epTitle = 0x7f0a0079;
      epsList = 0x7f0a007a;
      epsSection = 0x7f0a007b;
      errorText = 0x7f0a007c;
      fallback = 0x7f0a00b1;
      fav = 0x7f0a00b2;
      favHint = 0x7f0a00b3;
      glyph = 0x7f0a00ba;
      grid = 0x7f0a00bb;
      guide = 0x7f0a00bd;
      guideCats = 0x7f0a00be;
      guideChannels = 0x7f0a00bf;
      guideEpg = 0x7f0a00c0;
      guideHint = 0x7f0a00c1;
      guideSearch = 0x7f0a00c2;
      guideTitle = 0x7f0a00c3;
      heading = 0x7f0a00c4;
      hero = 0x7f0a00c5;
      heroCredits = 0x7f0a00c6;
      heroDesc = 0x7f0a00c7;
      heroLogo = 0x7f0a00c8;
      heroMeta = 0x7f0a00c9;
      heroTitle = 0x7f0a00ca;
      homeInfo = 0x7f0a00ce;
      homeSub = 0x7f0a00cf;
      image = 0x7f0a00d3;
      loadCrown = 0x7f0a00dc;
      logo = 0x7f0a00dd;
      manageBtn = 0x7f0a00de;
      meta = 0x7f0a00e2;
      name = 0x7f0a00e5;
      nextEp = 0x7f0a00e7;
      noSignal = 0x7f0a00e8;
      nsHint = 0x7f0a00ee;
      nsTitle = 0x7f0a00ef;
      num = 0x7f0a00f0;
      osd = 0x7f0a00f4;
      osdEpg = 0x7f0a00f5;
      osdHint = 0x7f0a00f6;
      osdNumber = 0x7f0a00f7;
      osdTitle = 0x7f0a00f8;
      payCode = 0x7f0a00fa;
      payStatus = 0x7f0a00fb;
      paySteps = 0x7f0a00fc;
      paySub = 0x7f0a00fd;
      payTitle = 0x7f0a00fe;
      pctl = 0x7f0a00ff;
      pixCode = 0x7f0a0100;
      pixQr = 0x7f0a0101;
      play = 0x7f0a0102;
      playLoading = 0x7f0a0103;
      playerView = 0x7f0a0104;
      plot = 0x7f0a0105;
      profilesRow = 0x7f0a0107;
      progressFill = 0x7f0a0108;
      progressRest = 0x7f0a0109;
      progressTrack = 0x7f0a010a;
      qr = 0x7f0a010d;
      qrBox = 0x7f0a010e;
      qrLink = 0x7f0a010f;
      qrStatus = 0x7f0a0110;
      query = 0x7f0a0111;
      railList = 0x7f0a0113;
      railTitle = 0x7f0a0114;
      rails = 0x7f0a0115;
      rank = 0x7f0a0116;
      recDesc = 0x7f0a0117;
      recMeta = 0x7f0a0118;
      recTitle = 0x7f0a0119;
      recs = 0x7f0a011a;
      recsSection = 0x7f0a011b;
      refreshBtn = 0x7f0a011c;
      results = 0x7f0a011e;
      scroll = 0x7f0a0122;
      searchBtn = 0x7f0a0126;
      searchInfo = 0x7f0a0127;
      seasonBtn = 0x7f0a0132;
      shine = 0x7f0a0134;
      splashName = 0x7f0a013c;
      splashRoot = 0x7f0a013d;
      status = 0x7f0a0142;
      subscribeBtn = 0x7f0a0146;
      tabs = 0x7f0a0149;
      title = 0x7f0a015d;
      updateBtn = 0x7f0a0165;
    }

    private id() {}
  }

  public static final class layout {

    public static int activity_browse;
    public static int activity_category;
    public static int activity_detail;
    public static int activity_main;
    public static int activity_player;
    public static int activity_search;
    public static int activity_splash;
    public static int avatar_cell;
    public static int card_episode;
    public static int card_live;
    public static int card_locked;
    public static int card_more_live;
    public static int card_more_poster;
    public static int card_poster;
    public static int card_profile;
    public static int card_progress;
    public static int card_rank;
    public static int dialog_paywall;
    public static int dialog_qr;
    public static int guide_row;
    public static int rail;
    public static int row_episode;
    public static int tab;
    static {
      activity_browse = 0x7f0d001c;
      activity_category = 0x7f0d001d;
      activity_detail = 0x7f0d001e;
      activity_main = 0x7f0d001f;
      activity_player = 0x7f0d0020;
      activity_search = 0x7f0d0021;
      activity_splash = 0x7f0d0022;
      avatar_cell = 0x7f0d0023;
      card_episode = 0x7f0d0024;
      card_live = 0x7f0d0025;
      card_locked = 0x7f0d0026;
      card_more_live = 0x7f0d0027;
      card_more_poster = 0x7f0d0028;
      card_poster = 0x7f0d0029;
      card_profile = 0x7f0d002a;
      card_progress = 0x7f0d002b;
      card_rank = 0x7f0d002c;
      dialog_paywall = 0x7f0d002e;
      dialog_qr = 0x7f0d002f;
      guide_row = 0x7f0d003a;
      rail = 0x7f0d004c;
      row_episode = 0x7f0d004d;
      tab = 0x7f0d0052;
    }

    private layout() {}
  }

  public static final class mipmap {

    public static int ic_launcher;
    static {
      ic_launcher = 0x7f0e0000;
    }

    private mipmap() {}
  }

  public static final class string {

    public static int app_name;
    static {
      app_name = 0x7f10001c;
    }

    private string() {}
  }

  public static final class style {

    public static int RowTitle;
    public static int Tab;
    public static int Theme_QuariNor;
    public static int Theme_QuariNor_Player;
    public static int Theme_QuariNor_Splash;
    static {
      RowTitle = 0x7f1100cb;
      Tab = 0x7f1100dd;
      Theme_QuariNor = 0x7f110131;
      Theme_QuariNor_Player = 0x7f110132;
      Theme_QuariNor_Splash = 0x7f110133;
    }

    private style() {}
  }

  public static final class xml {

    public static int file_paths;
    static {
      file_paths = 0x7f130000;
    }

    private xml() {}
  }
}
