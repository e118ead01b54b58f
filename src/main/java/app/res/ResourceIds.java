/*
 * Holds Android resource ids as mutable static int fields, with one nested holder class per
 * resource type, plus styleable attribute arrays and index constants that point into them. It is
 * plain data with no methods, and private constructors stop the outer class and every holder from
 * being instantiated. Each id follows Android's 0xPPTTEEEE layout: the top byte is the package
 * (0x7f for the app, 0x01 for the platform), the next byte is the resource type, and the low two
 * bytes are the entry. So all ids in one holder share their top two bytes.
 */
package app.res;

// Resource ids; each field name carries its id in hex.
public final class ResourceIds {
    /**
     * Private so the class serves only as a namespace for its static nested holders.
     */
    private ResourceIds() {
    }

    /**
     * Attribute ids, type byte 0x04. Several of them reappear as literal entries of the styleable
     * arrays below, so a change here does not reach those arrays.
     */
    public static final class AttrIds {
        private AttrIds() {
        }

        /**
         * Worked example: 0x7f000000 (2130706432) + 0x040000 (262144) + 0x36 (54) = 2130968630,
         * which matches the value. The same sum checks any field in this file.
         */
        public static int attr7f040036 = 2130968630;
        public static int attr7f04010a = 2130968842;
        public static int attr7f04010b = 2130968843;
        public static int attr7f04010c = 2130968844;
        public static int attr7f04010d = 2130968845;
        public static int attr7f04010e = 2130968846;
        public static int attr7f040125 = 2130968869;
        /**
         * attr7f040127 through attr7f04012c also appear, in this order, as entries 0 to 5 of
         * StyleableIds.styleable7f040127Size7.
         */
        public static int attr7f040127 = 2130968871;
        public static int attr7f040128 = 2130968872;
        public static int attr7f040129 = 2130968873;
        public static int attr7f04012a = 2130968874;
        public static int attr7f04012b = 2130968875;
        public static int attr7f04012c = 2130968876;
        public static int attr7f04012e = 2130968878;
        public static int attr7f04012f = 2130968879;
        public static int attr7f040130 = 2130968880;
        public static int attr7f040162 = 2130968930;
        public static int attr7f04021e = 2130969118;
        public static int attr7f040225 = 2130969125;
        public static int attr7f040241 = 2130969153;
        public static int attr7f04024c = 2130969164;
        /**
         * Also the last entry (index 9) of styleable01010532Size10.
         */
        public static int attr7f0402aa = 2130969258;
    }

    /**
     * Color ids, type byte 0x06, so every value here starts from 0x7f060000 (2131099648).
     */
    public static final class ColorIds {
        private ColorIds() {
        }

        /**
         * 2131099648 plus 0x1f (31) gives 2131099679.
         */
        public static int color7f06001f = 2131099679;
        public static int color7f060020 = 2131099680;
        public static int color7f0600b7 = 2131099831;
        public static int color7f0600b8 = 2131099832;
        public static int color7f0600e6 = 2131099878;
        public static int color7f0600ec = 2131099884;
    }

    /**
     * Dimension ids, type byte 0x07, listed in ascending entry order with gaps between runs, such
     * as the jump from 0x80 to 0x89.
     */
    public static final class DimenIds {
        private DimenIds() {
        }

        /**
         * 0x7f070000 is 2131165184; adding 0x7a (122) gives 2131165306.
         */
        public static int dimen7f07007a = 2131165306;
        public static int dimen7f07007b = 2131165307;
        public static int dimen7f07007c = 2131165308;
        public static int dimen7f07007d = 2131165309;
        public static int dimen7f07007e = 2131165310;
        public static int dimen7f07007f = 2131165311;
        public static int dimen7f070080 = 2131165312;
        public static int dimen7f070089 = 2131165321;
        public static int dimen7f07008a = 2131165322;
        public static int dimen7f07008b = 2131165323;
        public static int dimen7f07009d = 2131165341;
        public static int dimen7f07009e = 2131165342;
        public static int dimen7f07009f = 2131165343;
        public static int dimen7f0700be = 2131165374;
        public static int dimen7f0700bf = 2131165375;
        public static int dimen7f0700c0 = 2131165376;
        public static int dimen7f0700c1 = 2131165377;
        public static int dimen7f0700c2 = 2131165378;
        public static int dimen7f0700c3 = 2131165379;
        public static int dimen7f0700c4 = 2131165380;
        public static int dimen7f0700c5 = 2131165381;
        public static int dimen7f0700c6 = 2131165382;
        public static int dimen7f0700c7 = 2131165383;
        public static int dimen7f0700c8 = 2131165384;
        public static int dimen7f0700c9 = 2131165385;
        public static int dimen7f0700ca = 2131165386;
        public static int dimen7f0700cb = 2131165387;
        public static int dimen7f0700cc = 2131165388;
    }

    /**
     * String ids, type byte 0x10, with a single entry.
     */
    public static final class StringIds {
        private StringIds() {
        }

        /**
         * 0x7f100000 is 2131755008; adding 0x509 (1289) gives 2131756297.
         */
        public static int string7f100509 = 2131756297;
    }

    /**
     * Drawable ids, type byte 0x08. The sequence skips entries 0xef and 0xf6.
     */
    public static final class DrawableIds {
        private DrawableIds() {
        }

        /**
         * 0x7f080000 is 2131230720; adding 0xee (238) gives 2131230958.
         */
        public static int drawable7f0800ee = 2131230958;
        public static int drawable7f0800f0 = 2131230960;
        public static int drawable7f0800f1 = 2131230961;
        public static int drawable7f0800f2 = 2131230962;
        public static int drawable7f0800f3 = 2131230963;
        public static int drawable7f0800f4 = 2131230964;
        public static int drawable7f0800f5 = 2131230965;
        public static int drawable7f0800f7 = 2131230967;
        public static int drawable7f0800f8 = 2131230968;
        public static int drawable7f0800f9 = 2131230969;
        public static int drawable7f0800fa = 2131230970;
        public static int drawable7f0800fb = 2131230971;
    }

    /**
     * View ids, type byte 0x09, the largest holder. Entries 0x10 through 0x30 form one unbroken
     * run, and the rest are scattered.
     */
    public static final class ViewIds {
        private ViewIds() {
        }

        /**
         * 0x7f090000 is 2131296256; adding 0x10 (16) gives 2131296272, and each later field in the
         * run adds one.
         */
        public static int view7f090010 = 2131296272;
        public static int view7f090011 = 2131296273;
        public static int view7f090012 = 2131296274;
        public static int view7f090013 = 2131296275;
        public static int view7f090014 = 2131296276;
        public static int view7f090015 = 2131296277;
        public static int view7f090016 = 2131296278;
        public static int view7f090017 = 2131296279;
        public static int view7f090018 = 2131296280;
        public static int view7f090019 = 2131296281;
        public static int view7f09001a = 2131296282;
        public static int view7f09001b = 2131296283;
        public static int view7f09001c = 2131296284;
        public static int view7f09001d = 2131296285;
        public static int view7f09001e = 2131296286;
        public static int view7f09001f = 2131296287;
        public static int view7f090020 = 2131296288;
        public static int view7f090021 = 2131296289;
        public static int view7f090022 = 2131296290;
        public static int view7f090023 = 2131296291;
        public static int view7f090024 = 2131296292;
        public static int view7f090025 = 2131296293;
        public static int view7f090026 = 2131296294;
        public static int view7f090027 = 2131296295;
        public static int view7f090028 = 2131296296;
        public static int view7f090029 = 2131296297;
        public static int view7f09002a = 2131296298;
        public static int view7f09002b = 2131296299;
        public static int view7f09002c = 2131296300;
        public static int view7f09002d = 2131296301;
        public static int view7f09002e = 2131296302;
        public static int view7f09002f = 2131296303;
        public static int view7f090030 = 2131296304;
        /**
         * From here the entries jump: 0x49 is 73, so the value is 2131296256 + 73 = 2131296329.
         */
        public static int view7f090049 = 2131296329;
        public static int view7f09004b = 2131296331;
        public static int view7f09004c = 2131296332;
        public static int view7f090052 = 2131296338;
        public static int view7f090053 = 2131296339;
        public static int view7f0900b6 = 2131296438;
        public static int view7f09011c = 2131296540;
        public static int view7f090186 = 2131296646;
        public static int view7f0901ca = 2131296714;
        public static int view7f090215 = 2131296789;
        public static int view7f090250 = 2131296848;
        public static int view7f090256 = 2131296854;
        public static int view7f090278 = 2131296888;
        public static int view7f09027e = 2131296894;
        public static int view7f09028d = 2131296909;
        public static int view7f0902ec = 2131297004;
        public static int view7f0902ed = 2131297005;
        public static int view7f090331 = 2131297073;
        public static int view7f090336 = 2131297078;
        public static int view7f090337 = 2131297079;
        public static int view7f090338 = 2131297080;
        public static int view7f0903b2 = 2131297202;
        public static int view7f0903b3 = 2131297203;
        public static int view7f09045a = 2131297370;
        public static int view7f09045b = 2131297371;
        public static int view7f09045c = 2131297372;
        public static int view7f09045d = 2131297373;
        public static int view7f090461 = 2131297377;
        public static int view7f090463 = 2131297379;
        public static int view7f090464 = 2131297380;
        public static int view7f090465 = 2131297381;
        public static int view7f090473 = 2131297395;
        public static int view7f090475 = 2131297397;
        public static int view7f0904a8 = 2131297448;
        /**
         * The highest view entry: 0x4aa is 1194, so the value is 2131296256 + 1194 = 2131297450.
         */
        public static int view7f0904aa = 2131297450;
    }

    /**
     * Integer ids, type byte 0x0a.
     */
    public static final class IntegerIds {
        private IntegerIds() {
        }

        /**
         * 0x7f0a0000 is 2131361792; adding 9 gives 2131361801.
         */
        public static int integer7f0a0009 = 2131361801;
    }

    /**
     * Style ids, type byte 0x11.
     */
    public static final class StyleIds {
        private StyleIds() {
        }

        /**
         * 0x7f110000 is 2131820544; adding 0xfd (253) gives 2131820797.
         */
        public static int style7f1100fd = 2131820797;
        public static int style7f1100fe = 2131820798;
        public static int style7f110100 = 2131820800;
        public static int style7f110103 = 2131820803;
        public static int style7f110105 = 2131820805;
        public static int style7f110178 = 2131820920;
        public static int style7f110179 = 2131820921;
    }

    /**
     * Layout ids, type byte 0x0c.
     */
    public static final class LayoutIds {
        private LayoutIds() {
        }

        /**
         * 0x7f0c0000 is 2131492864; adding 0x87 (135) gives 2131492999.
         */
        public static int layout7f0c0087 = 2131492999;
        public static int layout7f0c00ce = 2131493070;
        public static int layout7f0c00cf = 2131493071;
        public static int layout7f0c00d8 = 2131493080;
        public static int layout7f0c00d9 = 2131493081;
        public static int layout7f0c00dd = 2131493085;
        public static int layout7f0c00de = 2131493086;
    }

    // Arrays are named after their first attribute id and size; index fields after
    // their array and the attribute id found at that index.
    public static final class StyleableIds {
        /**
         * Private; only the static arrays and index constants are meant to be reached.
         */
        private StyleableIds() {
        }

        /**
         * Ascending, like every array here: three platform attribute ids (0x01 prefix) come first,
         * then two app ids. 16843173 is 0x010101a5, 2130968630 is AttrIds.attr7f040036, and the
         * last value 2130968924 is 0x7f04015c, the id named by styleable010101a5Size5_7f04015c.
         */
        public static int[] styleable010101a5Size5 = {16843173, 16843551, 16844359, 2130968630, 2130968924};
        /**
         * Seven consecutive app attribute ids, from 0x7f040127 (2130968871) to 0x7f04012d
         * (2130968877). Their indexes are the styleable7f040127Size7_ constants further down.
         */
        public static int[] styleable7f040127Size7 = {2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877};
        /**
         * Five platform ids, then five app ids, with 0x01010532 (16844082) first and 0x7f0402aa
         * (2130969258) last.
         */
        public static int[] styleable01010532Size10 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968869, 2130968878, 2130968879, 2130968880, 2130969258};
        /**
         * All twelve entries are platform ids; the first, 0x0101019d, is 16842752 + 413 =
         * 16843165.
         */
        public static int[] styleable0101019dSize12 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * Each index constant holds the position of its suffix id within the named array. For
         * example, position 0 reads 16843165 (0x0101019d) and _01010513 at position 11 reads
         * 16844051. Reordering an array changes which id each constant reaches.
         */
        public static int styleable0101019dSize12_0101019d = 0;
        public static int styleable0101019dSize12_0101019e = 1;
        public static int styleable0101019dSize12_010101a1 = 2;
        public static int styleable0101019dSize12_010101a2 = 3;
        public static int styleable0101019dSize12_010101a3 = 4;
        public static int styleable0101019dSize12_010101a4 = 5;
        public static int styleable0101019dSize12_01010201 = 6;
        public static int styleable0101019dSize12_0101020b = 7;
        public static int styleable0101019dSize12_01010510 = 8;
        public static int styleable0101019dSize12_01010511 = 9;
        public static int styleable0101019dSize12_01010512 = 10;
        public static int styleable0101019dSize12_01010513 = 11;
        /**
         * Two platform ids; 16844052 is 0x01010514, the id at index 1.
         */
        public static int[] styleable010101a5Size2 = {16843173, 16844052};
        public static int styleable010101a5Size2_010101a5 = 0;
        public static int styleable010101a5Size2_01010514 = 1;
        /**
         * Three platform ids, then nine app ids, with 16842948 (0x010100c4) first.
         */
        public static int[] styleable010100c4Size12 = {16842948, 16842987, 16842993, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846, 2130968930, 2130969125, 2130969153, 2130969164};
        public static int styleable010100c4Size12_010100c4 = 0;
        public static int styleable010100c4Size12_010100eb = 1;
        public static int styleable010100c4Size12_010100f1 = 2;
        /**
         * The app-attribute indexes start at 3 because the three platform ids come first; index 3
         * reads 2130968842, which is AttrIds.attr7f04010a.
         */
        public static int styleable010100c4Size12_7f04010a = 3;
        public static int styleable010100c4Size12_7f04010b = 4;
        public static int styleable010100c4Size12_7f04010c = 5;
        public static int styleable010100c4Size12_7f04010d = 6;
        public static int styleable010100c4Size12_7f04010e = 7;
        public static int styleable010100c4Size12_7f040162 = 8;
        public static int styleable010100c4Size12_7f040225 = 9;
        public static int styleable010100c4Size12_7f040241 = 10;
        /**
         * The indexes for styleable010101a5Size5 start here, mixed in with the last index of the
         * twelve-entry array. Only each constant's value matters, not where it is declared.
         */
        public static int styleable010101a5Size5_010101a5 = 0;
        public static int styleable010100c4Size12_7f04024c = 11;
        public static int styleable010101a5Size5_0101031f = 1;
        public static int styleable010101a5Size5_01010647 = 2;
        public static int styleable010101a5Size5_7f040036 = 3;
        public static int styleable010101a5Size5_7f04015c = 4;
        /**
         * Indexes 0 to 6 follow the seven consecutive ids, so each one equals its id's entry minus
         * 0x127; for example, 0x12d - 0x127 = 6.
         */
        public static int styleable7f040127Size7_7f040127 = 0;
        public static int styleable7f040127Size7_7f040128 = 1;
        public static int styleable7f040127Size7_7f040129 = 2;
        public static int styleable7f040127Size7_7f04012a = 3;
        public static int styleable7f040127Size7_7f04012b = 4;
        public static int styleable7f040127Size7_7f04012c = 5;
        public static int styleable7f040127Size7_7f04012d = 6;
        /**
         * Indexes 5 to 9 cover the app ids, and index 9 reads 2130969258, which is
         * AttrIds.attr7f0402aa.
         */
        public static int styleable01010532Size10_01010532 = 0;
        public static int styleable01010532Size10_01010533 = 1;
        public static int styleable01010532Size10_0101053f = 2;
        public static int styleable01010532Size10_0101056f = 3;
        public static int styleable01010532Size10_01010570 = 4;
        public static int styleable01010532Size10_7f040125 = 5;
        public static int styleable01010532Size10_7f04012e = 6;
        public static int styleable01010532Size10_7f04012f = 7;
        public static int styleable01010532Size10_7f040130 = 8;
        public static int styleable01010532Size10_7f0402aa = 9;
    }
}
