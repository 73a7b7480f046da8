package bz.agl.itrack1;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int white = 0x7f0502f0;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f0700a0;

    public static int ic_launcher_foreground = 0x7f0700a1;

    private drawable() {}
  }

  public static final class id {
    public static int barcode_text = 0x7f080059;

    public static int btnScanType = 0x7f080065;

    public static int btnSyncData = 0x7f080066;

    public static int cDamaged = 0x7f080068;

    public static int damagedIcon = 0x7f08008f;

    public static int extended_info = 0x7f0800bd;

    public static int fab = 0x7f0800be;

    public static int item_barcode_entry = 0x7f0800ec;

    public static int location_text = 0x7f0800fb;

    public static int my_recycler_view = 0x7f080138;

    public static int saveIcon = 0x7f08016c;

    public static int timestamp_text = 0x7f0801d7;

    public static int tvBarcodeValue = 0x7f0801e7;

    public static int tvExtendedInfo = 0x7f0801e8;

    public static int tvTimestamp = 0x7f0801e9;

    public static int txtLocation = 0x7f0801ea;

    public static int txtUserInfo = 0x7f0801eb;

    public static int validate_button = 0x7f0801f1;

    public static int view3 = 0x7f0801f3;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int item_barcode_entry = 0x7f0b002d;

    public static int table_row_layout = 0x7f0b006b;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int archive_scans = 0x7f0f001e;

    public static int archived_successfully = 0x7f0f001f;

    public static int back_to_scan_mode = 0x7f0f0020;

    public static int cancel = 0x7f0f0027;

    public static int change_account = 0x7f0f0028;

    public static int change_name = 0x7f0f0029;

    public static int change_scan_type = 0x7f0f002a;

    public static int choose_archive = 0x7f0f002e;

    public static int damaged = 0x7f0f0042;

    public static int default_account_code = 0x7f0f0043;

    public static int default_employee_code = 0x7f0f0044;

    public static int default_scan_type = 0x7f0f0045;

    public static int delivery_scan = 0x7f0f0046;

    public static int edit = 0x7f0f0047;

    public static int enter_initials = 0x7f0f0048;

    public static int hi = 0x7f0f004e;

    public static int invalid_barcode = 0x7f0f0051;

    public static int load_scan = 0x7f0f0053;

    public static int location_label = 0x7f0f0054;

    public static int location_not_found = 0x7f0f0055;

    public static int location_permission_denied = 0x7f0f0056;

    public static int location_permission_granted = 0x7f0f0057;

    public static int min_length = 0x7f0f007d;

    public static int no = 0x7f0f00bc;

    public static int not_scanned = 0x7f0f00bd;

    public static int ok = 0x7f0f00be;

    public static int overage_scan = 0x7f0f00bf;

    public static int pickup_scan = 0x7f0f00c5;

    public static int receive_scan = 0x7f0f00c6;

    public static int recycle_scan = 0x7f0f00c7;

    public static int save = 0x7f0f00c8;

    public static int searching = 0x7f0f00cb;

    public static int sync = 0x7f0f00d1;

    public static int two_to_five_letters = 0x7f0f00d2;

    public static int unknown_scan = 0x7f0f00d3;

    public static int view_archive = 0x7f0f00d4;

    public static int where_am_i = 0x7f0f00d5;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_MyApplication = 0x7f100072;

    public static int Theme_MyApplication = 0x7f100269;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;

    private xml() {}
  }
}
