package com.zenrimex.chat;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230954;
    public static int ic_launcher_foreground = 2131230955;
    public static int ic_stat_achat = 2131230967;
    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 2131231123;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231124;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231125;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231126;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231127;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231128;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231129;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231130;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231131;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231132;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231133;
    public static int rn_edit_text_material = 2131231151;
    public static int splash_background = 2131231153;
    public static int splash_screen = 2131231154;
    public static int src_assets_achatmark = 2131231155;
    public static int src_assets_achatmarkneontransparent = 2131231156;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427399;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_round = 2131755009;
  }

  public static final class raw {
    private raw() {}

    public static int god_save_the_queen = 2131886080;
    public static int incallmanager_ringback = 2131886081;
    public static int keep = 2131886082;
    public static int msg_beep_1 = 2131886083;
    public static int msg_beep_4 = 2131886084;
    public static int msg_beep_5 = 2131886085;
    public static int msg_beep_6 = 2131886086;
    public static int msg_beep_7 = 2131886087;
    public static int msg_beep_8 = 2131886088;
    public static int poka = 2131886089;
    public static int privet = 2131886090;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;
    public static int react_native_dev_server_ip = 2131951938;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;
  }

  public static final class xml {
    private xml() {}

    public static int provider_paths = 2132148230;
  }
}
