package com.zenrimex.chat;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background=0x7f0800ea;
    public static int ic_launcher_foreground=0x7f0800eb;
    public static int ic_stat_achat=0x7f0800f7;
    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading=0x7f080193;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f080194;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f080195;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f080196;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f080197;
    public static int node_modules_reactnavigation_bottomtabs_node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f080198;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backicon=0x7f080199;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_backiconmask=0x7f08019a;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_clearicon=0x7f08019b;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_closeicon=0x7f08019c;
    public static int node_modules_reactnavigation_nativestack_node_modules_reactnavigation_elements_lib_module_assets_searchicon=0x7f08019d;
    public static int rn_edit_text_material=0x7f0801af;
    public static int splash_background=0x7f0801b1;
    public static int splash_screen=0x7f0801b2;
    public static int src_assets_achatmark=0x7f0801b3;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port=0x7f0b0047;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f100000;
    public static int ic_launcher_round=0x7f100001;

    private mipmap() {}
  }

  public static final class raw {
    public static int god_save_the_queen=0x7f120000;
    public static int incallmanager_ringback=0x7f120001;
    public static int keep=0x7f120002;
    public static int msg_beep_1=0x7f120003;
    public static int msg_beep_4=0x7f120004;
    public static int msg_beep_5=0x7f120005;
    public static int msg_beep_6=0x7f120006;
    public static int msg_beep_7=0x7f120007;
    public static int msg_beep_8=0x7f120008;
    public static int poka=0x7f120009;
    public static int privet=0x7f12000a;

    private raw() {}
  }

  public static final class string {
    public static int app_name=0x7f13001d;
    public static int react_native_dev_server_ip=0x7f130142;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=0x7f14000d;

    private style() {}
  }

  public static final class xml {
    public static int provider_paths=0x7f160006;

    private xml() {}
  }
}
