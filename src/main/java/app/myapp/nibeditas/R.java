package app.myapp.nibeditas;

/**
 * Central holder of all resource IDs (layouts, strings, etc.).
 */
public final class R {

    private R() {}

    public static final class id {

        public static int btnClosePopup = 0x7f08006a;
        public static int btnCancelPopup = 0x7f080069;

        public static int rgPaperSize = 0x7f080185;        // RadioGroup in receipt preview popup
        // Receipt preview popup
        public static int tvReceiptPreview   = 0x7f080201;  // TextView showing the receipt text
        public static int scrollViewPreview  = 0x7f080195;  // ScrollView anchor for scrolling receipt preview

        // Printers list
        public static int printerListView    = 0x7f080179;  // ListView of printers in both popups

        public static int btnPrintReceipt = 0x7f08006d;

        public static int btnGoBackStore = 0x7f08006b;

        public static int btnNetworkSettings = 0x7f08006c;

        public static int tvPopupTitle = 0x7f080200;

        // Web + offline logic
        public static int webView = 0x7f080214;
        public static int offlineLayout = 0x7f080153;
        public static int btnRetry = 0x7f08006e;

        // Update screen
        public static int updateLayout = 0x7f080206;
        public static int btnUpdate = 0x7f08006f;


        public static int tvConnectionStatus = 0x7f0801ff;


        // Progress indicator and paper size options
        public static int progressBar = 0x7f08017a;
        public static int rb58mm      = 0x7f08017f;
        public static int rb80mm      = 0x7f080180;

        private id() {}
    }

    public static final class layout {
        // Printer selection popup
        public static int popup_printer_selection = 0x7f0b006a;
        public static int activity_main = 0x7f0b001c;

        // Receipt preview popup
        public static int popup_receipt_preview   = 0x7f0b006b;

        private layout() {}
    }

    /**
     * App theme styles.
     */
    public static final class style {
        public static int Theme_MyMonitor      = 0x7f1002b9;
        public static int Base_Theme_MyMonitor = 0x7f100077;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int file_paths = 0x7f120002;
        public static int network_security_config = 0x7f120007;
        private xml() {}
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int white = 0x7f0503b2;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070093;
        public static int ic_launcher_foreground = 0x7f070094;
        public static int logo = 0x7f07009e;

        private drawable() {}
    }

    public static final class anim {
        public static int fade_slide_up = 0x7f01001c;
        private anim() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

}
