/*
 * Holds integer identifiers sorted by kind into nested holder classes, each with a private
 * constructor so that only its static fields are used. Every field is a public static int that is
 * not final, so its value is read from the field at run time rather than copied into calling code
 * as a compile-time constant, and any code can reassign it. StyleableIds ties the groups together:
 * its arrays repeat most of the AttrIds values, and its index fields count positions up from zero.
 */
package app.ids;

/**
 * The private constructor keeps this outer holder from being created, and it has no members
 * besides the nested classes.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    /**
     * Twenty-one attribute identifiers in ascending order. Every one except attrId02 also appears
     * inside one of the StyleableIds arrays; for example, attrId13 and attrId20 together make up
     * styleableArray02.
     */
    public static final class AttrIds {
        public static int attrId01 = 2130968630;
        public static int attrId02 = 2130968778;
        public static int attrId03 = 2130968869;
        public static int attrId04 = 2130968871;
        public static int attrId05 = 2130968872;
        public static int attrId06 = 2130968873;
        public static int attrId07 = 2130968874;
        public static int attrId08 = 2130968875;
        public static int attrId09 = 2130968876;
        public static int attrId10 = 2130968878;
        public static int attrId11 = 2130968879;
        public static int attrId12 = 2130968880;
        public static int attrId13 = 2130968922;
        public static int attrId14 = 2130968931;
        public static int attrId15 = 2130968932;
        public static int attrId16 = 2130968933;
        public static int attrId17 = 2130968980;
        public static int attrId18 = 2130968990;
        public static int attrId19 = 2130968991;
        public static int attrId20 = 2130969168;
        public static int attrId21 = 2130969258;

        private AttrIds() {
        }
    }


    public static final class BoolIds {
        public static int boolId01 = 2131099831;
        public static int boolId02 = 2131099832;
        public static int boolId03 = 2131099878;
        public static int boolId04 = 2131099884;

        private BoolIds() {
        }
    }

    /**
     * The values form two runs of consecutive numbers with a gap between them: colorId01 to
     * colorId07 is one run of seven, and colorId08 to colorId22 is one run of fifteen.
     */
    public static final class ColorIds {
        public static int colorId01 = 2131165306;
        public static int colorId02 = 2131165307;
        public static int colorId03 = 2131165308;
        public static int colorId04 = 2131165309;
        public static int colorId05 = 2131165310;
        public static int colorId06 = 2131165311;
        public static int colorId07 = 2131165312;
        public static int colorId08 = 2131165374;
        public static int colorId09 = 2131165375;
        public static int colorId10 = 2131165376;
        public static int colorId11 = 2131165377;
        public static int colorId12 = 2131165378;
        public static int colorId13 = 2131165379;
        public static int colorId14 = 2131165380;
        public static int colorId15 = 2131165381;
        public static int colorId16 = 2131165382;
        public static int colorId17 = 2131165383;
        public static int colorId18 = 2131165384;
        public static int colorId19 = 2131165385;
        public static int colorId20 = 2131165386;
        public static int colorId21 = 2131165387;
        public static int colorId22 = 2131165388;

        private ColorIds() {
        }
    }

    /**
     * The values climb by one, except that 2131230959 and 2131230966 are skipped, so the field
     * number and the value offset drift apart after dimenId01 and again after dimenId07.
     */
    public static final class DimenIds {
        public static int dimenId01 = 2131230958;
        public static int dimenId02 = 2131230960;
        public static int dimenId03 = 2131230961;
        public static int dimenId04 = 2131230962;
        public static int dimenId05 = 2131230963;
        public static int dimenId06 = 2131230964;
        public static int dimenId07 = 2131230965;
        public static int dimenId08 = 2131230967;
        public static int dimenId09 = 2131230968;
        public static int dimenId10 = 2131230969;
        public static int dimenId11 = 2131230970;
        public static int dimenId12 = 2131230971;

        private DimenIds() {
        }
    }

    /**
     * Declaration order differs from numeric order. idSlot27 to idSlot52 hold the lowest run,
     * 2131296272 through 2131296297, one apart. idSlot01 to idSlot07 continue that run from
     * 2131296298. idSlot53 to idSlot74 are declared interleaved with idSlot27 to idSlot48. Each
     * initializer is a literal, so the order of declaration changes no value.
     */
    public static final class ViewIds {
        public static int idSlot01 = 2131296298;
        public static int idSlot02 = 2131296299;
        public static int idSlot03 = 2131296300;
        public static int idSlot04 = 2131296301;
        public static int idSlot05 = 2131296302;
        public static int idSlot06 = 2131296303;
        public static int idSlot07 = 2131296304;
        public static int idSlot08 = 2131296329;
        public static int idSlot09 = 2131296331;
        public static int idSlot10 = 2131296332;
        public static int idSlot11 = 2131296338;
        public static int idSlot12 = 2131296339;
        public static int idSlot13 = 2131296438;
        public static int idSlot14 = 2131296540;
        public static int idSlot15 = 2131296553;
        public static int idSlot16 = 2131296646;
        public static int idSlot17 = 2131296714;
        public static int idSlot18 = 2131296766;
        public static int idSlot19 = 2131296789;
        public static int idSlot20 = 2131296848;
        public static int idSlot21 = 2131296854;
        public static int idSlot22 = 2131296888;
        public static int idSlot23 = 2131296894;
        public static int idSlot24 = 2131297000;
        public static int idSlot25 = 2131297004;
        public static int idSlot26 = 2131297005;
        public static int idSlot27 = 2131296272;
        public static int idSlot53 = 2131297072;
        public static int idSlot28 = 2131296273;
        public static int idSlot54 = 2131297073;
        public static int idSlot29 = 2131296274;
        public static int idSlot55 = 2131297078;
        public static int idSlot30 = 2131296275;
        public static int idSlot56 = 2131297079;
        public static int idSlot31 = 2131296276;
        public static int idSlot57 = 2131297080;
        public static int idSlot32 = 2131296277;
        public static int idSlot58 = 2131297198;
        public static int idSlot33 = 2131296278;
        public static int idSlot59 = 2131297202;
        public static int idSlot34 = 2131296279;
        public static int idSlot60 = 2131297203;
        public static int idSlot35 = 2131296280;
        public static int idSlot61 = 2131297324;
        public static int idSlot36 = 2131296281;
        public static int idSlot62 = 2131297370;
        public static int idSlot37 = 2131296282;
        public static int idSlot63 = 2131297371;
        public static int idSlot38 = 2131296283;
        public static int idSlot64 = 2131297372;
        public static int idSlot39 = 2131296284;
        public static int idSlot65 = 2131297373;
        public static int idSlot40 = 2131296285;
        public static int idSlot66 = 2131297377;
        public static int idSlot41 = 2131296286;
        public static int idSlot67 = 2131297379;
        public static int idSlot42 = 2131296287;
        public static int idSlot68 = 2131297380;
        public static int idSlot43 = 2131296288;
        public static int idSlot69 = 2131297381;
        public static int idSlot44 = 2131296289;
        public static int idSlot70 = 2131297395;
        public static int idSlot45 = 2131296290;
        public static int idSlot71 = 2131297397;
        public static int idSlot46 = 2131296291;
        public static int idSlot72 = 2131297448;
        public static int idSlot47 = 2131296292;
        public static int idSlot73 = 2131297450;
        public static int idSlot48 = 2131296293;
        public static int idSlot74 = 2131297467;
        public static int idSlot49 = 2131296294;
        public static int idSlot50 = 2131296295;
        public static int idSlot51 = 2131296296;
        public static int idSlot52 = 2131296297;

        private ViewIds() {
        }
    }

    public static final class IntegerIds {
        public static int integerId01 = 2131361798;
        public static int integerId02 = 2131361801;

        private IntegerIds() {
        }
    }

    /**
     * Seven layout identifiers: one lone value followed by three pairs of adjacent values.
     */
    public static final class LayoutIds {
        public static int layoutId01 = 2131492999;
        public static int layoutId02 = 2131493070;
        public static int layoutId03 = 2131493071;
        public static int layoutId04 = 2131493080;
        public static int layoutId05 = 2131493081;
        public static int layoutId06 = 2131493085;
        public static int layoutId07 = 2131493086;

        private LayoutIds() {
        }
    }

    public static final class StringIds {
        public static int stringId01 = 2131755399;
        public static int stringId02 = 2131756297;

        private StringIds() {
        }
    }

    public static final class StyleIds {
        public static int styleId01 = 2131820797;
        public static int styleId02 = 2131820798;
        public static int styleId03 = 2131820800;
        public static int styleId04 = 2131820803;
        public static int styleId05 = 2131820805;
        public static int styleId06 = 2131820920;
        public static int styleId07 = 2131820921;
        public static int styleId08 = 2131820922;

        private StyleIds() {
        }
    }

    public static final class StyleableIds {
        /**
         * styleableIndex01 has no initializer, so it takes Java's default of 0 and starts a run
         * from 0 to 9 that ends at styleableIndex10. Every index field here without an initializer
         * starts a new run the same way.
         */
        public static int styleableIndex01;
        public static int styleableIndex02 = 1;
        public static int styleableIndex03 = 2;
        public static int styleableIndex04 = 3;
        public static int styleableIndex05 = 4;
        public static int styleableIndex06 = 5;
        public static int styleableIndex07 = 6;
        public static int styleableIndex08 = 7;
        public static int styleableIndex09 = 8;
        public static int styleableIndex10 = 9;
        /**
         * styleableIndex11 restarts at 0, and this run reaches 11 at styleableIndex22. That makes
         * twelve positions, the same count as the twelve entries of styleableArray06; index 11
         * would fall outside any shorter array.
         */
        public static int styleableIndex11;
        public static int styleableIndex12 = 1;
        public static int styleableIndex13 = 2;
        public static int styleableIndex14 = 3;
        public static int styleableIndex15 = 4;
        public static int styleableIndex16 = 5;
        public static int styleableIndex17 = 6;
        public static int styleableIndex18 = 7;
        public static int styleableIndex19 = 8;
        public static int styleableIndex20 = 9;
        public static int styleableIndex21 = 10;
        public static int styleableIndex22 = 11;
        /**
         * The seven runs have lengths 10, 12, 2, 5, 2, 7 and 7. This is the same set of sizes as
         * the seven arrays below, though nothing in this file pairs a run with a specific array.
         */
        public static int styleableIndex23;
        public static int styleableIndex24 = 1;
        public static int styleableIndex25;
        public static int styleableIndex26 = 1;
        public static int styleableIndex27 = 2;
        public static int styleableIndex28 = 3;
        public static int styleableIndex29 = 4;
        public static int styleableIndex30;
        public static int styleableIndex31 = 1;
        public static int styleableIndex32;
        public static int styleableIndex33 = 1;
        public static int styleableIndex34 = 2;
        public static int styleableIndex35 = 3;
        public static int styleableIndex36 = 4;
        public static int styleableIndex37 = 5;
        public static int styleableIndex38 = 6;
        public static int styleableIndex39;
        public static int styleableIndex40 = 1;
        public static int styleableIndex41 = 2;
        public static int styleableIndex42 = 3;
        public static int styleableIndex43 = 4;
        public static int styleableIndex44 = 5;
        public static int styleableIndex45 = 6;

        /**
         * Each array lists its values in ascending order. Values from 2130968630 upward match
         * AttrIds fields, while the smaller ones occur only inside these arrays. styleableArray01
         * also holds 2130968924 and styleableArray04 ends with 2130968877; neither value has an
         * AttrIds field.
         */
        public static int[] styleableArray01 = {16843173, 16843551, 16844359, 2130968630, 2130968924};
        public static int[] styleableArray02 = {2130968922, 2130969168};
        public static int[] styleableArray03 = {16842931, 2130968931, 2130968932, 2130968933, 2130968980, 2130968990, 2130968991};
        public static int[] styleableArray04 = {2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877};
        public static int[] styleableArray05 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968869, 2130968878, 2130968879, 2130968880, 2130969258};
        public static int[] styleableArray06 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] styleableArray07 = {16843173, 16844052};

        private StyleableIds() {
        }
    }
}
