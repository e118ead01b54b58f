/*
 * Holds integer resource identifiers grouped by resource kind in nested static holder classes. The
 * outer class and every holder have private constructors, so none can be instantiated. The fields
 * are public static but not final, so they are not compile-time constants: they can't be used as
 * switch case labels or annotation values, and any code can reassign them. Styleable pairs int
 * arrays of attribute identifiers with runs of index fields that count from zero into those
 * arrays.
 */
package resources;

/**
 * R文件的简单代替类
 */
public final class R2 {
    private R2() {

    }

    /**
     * Values rise in declaration order, and several appear again inside Styleable arrays.
     */
    public static final class Attr {
        private Attr() {
        }

        /**
         * Equal to the fourth entry of Styleable.styleableArrayA.
         */
        public static int attrA = 2130968630;
        /**
         * attrB, and attrI through attrL below, are the last five entries of
         * Styleable.styleableArrayO, in the same order.
         */
        public static int attrB = 2130968869;
        /**
         * attrC through attrH are consecutive values and the first six entries of
         * Styleable.styleableArrayG, in the same order.
         */
        public static int attrC = 2130968871;
        public static int attrD = 2130968872;
        public static int attrE = 2130968873;
        public static int attrF = 2130968874;
        public static int attrG = 2130968875;
        public static int attrH = 2130968876;
        public static int attrI = 2130968878;
        public static int attrJ = 2130968879;
        public static int attrK = 2130968880;
        public static int attrL = 2130969258;
    }

    public static final class Bool {
        private Bool() {
        }

        public static int boolA = 2131099831;
        public static int boolB = 2131099832;
        public static int boolC = 2131099878;
        public static int boolD = 2131099884;
    }

    /**
     * The values form two consecutive runs, colorA through colorG and colorH through colorV, with
     * no field for the gap between them.
     */
    public static final class Color2 {
        private Color2() {
        }

        public static int colorA = 2131165306;
        public static int colorB = 2131165307;
        public static int colorC = 2131165308;
        public static int colorD = 2131165309;
        public static int colorE = 2131165310;
        public static int colorF = 2131165311;
        public static int colorG = 2131165312;
        public static int colorH = 2131165374;
        public static int colorI = 2131165375;
        public static int colorJ = 2131165376;
        public static int colorK = 2131165377;
        public static int colorL = 2131165378;
        public static int colorM = 2131165379;
        public static int colorN = 2131165380;
        public static int colorO = 2131165381;
        public static int colorP = 2131165382;
        public static int colorQ = 2131165383;
        public static int colorR = 2131165384;
        public static int colorS = 2131165385;
        public static int colorT = 2131165386;
        public static int colorU = 2131165387;
        public static int colorV = 2131165388;
    }

    public static final class Dimen {
        private Dimen() {
        }

        public static int dimenA = 2131230958;
        public static int dimenB = 2131230960;
        public static int dimenC = 2131230961;
        public static int dimenD = 2131230962;
        public static int dimenE = 2131230963;
        public static int dimenF = 2131230964;
        public static int dimenG = 2131230965;
        public static int dimenH = 2131230967;
        public static int dimenI = 2131230968;
        public static int dimenJ = 2131230969;
        public static int dimenK = 2131230970;
        public static int dimenL = 2131230971;
    }

    /**
     * Declaration order is not numeric order: idLargeA and idLargeB sit among smaller values.
     */
    public static final class Id {
        private Id() {
        }

        public static int idA = 2131296329;
        public static int idLargeA = 2131297448;
        public static int idB = 2131296331;
        public static int idC = 2131296332;
        public static int idLargeB = 2131297450;
        public static int idD = 2131296338;
        public static int idE = 2131296339;
        public static int idF = 2131296438;
        public static int idG = 2131296540;
        public static int idH = 2131296646;
        public static int idI = 2131296789;
        public static int idJ = 2131296848;
        public static int idK = 2131296854;
        public static int idL = 2131296888;
        public static int idM = 2131296894;
        public static int idN = 2131297004;
        public static int idO = 2131297005;
        public static int idP = 2131297073;
        public static int idQ = 2131297078;
        public static int idR = 2131297079;
        public static int idS = 2131297080;
        public static int idT = 2131297202;
        public static int idU = 2131297203;
        public static int idV = 2131297379;
        public static int idW = 2131297380;
        public static int idX = 2131297381;
        public static int idY = 2131297395;
        public static int idZ = 2131297397;
    }

    public static final class Integers {
        private Integers() {
        }

        public static int integerA = 2131361801;
    }

    public static final class Layout2 {
        private Layout2() {
        }

        public static int layoutA = 2131493070;
        public static int layoutB = 2131493071;
        public static int layoutC = 2131493080;
        public static int layoutD = 2131493081;
        public static int layoutE = 2131493085;
        public static int layoutF = 2131493086;
    }

    public static final class Menu2 {
        private Menu2() {
        }

        public static int menuA = 2131756297;
    }

    public static final class StringRes {
        private StringRes() {
        }

        public static int stringA = 2131820797;
        public static int stringB = 2131820798;
        public static int stringC = 2131820800;
        public static int stringD = 2131820803;
        public static int stringE = 2131820805;
        public static int stringF = 2131820920;
        public static int stringG = 2131820921;
    }

    /**
     * Fields with no initializer default to 0 under Java rules, so each index run starts at 0. For
     * example, styleableArrayA[styleableD] reads index 2, which is 16844359.
     */
    public static final class Styleable {
        private Styleable() {
        }

        /**
         * styleableLargeA is 0, so the run styleableLargeA through styleableLargeL covers 0 to 11,
         * the same span as the twelve entries of styleableArrayZ.
         */
        public static int styleableLargeA;
        public static int styleableLargeB = 1;
        public static int styleableLargeC = 2;
        public static int styleableLargeD = 3;
        public static int styleableLargeE = 4;
        public static int styleableLargeF = 5;
        public static int styleableLargeG = 6;
        public static int styleableLargeH = 7;
        public static int styleableLargeI = 8;
        public static int styleableLargeJ = 9;
        public static int styleableLargeK = 10;
        public static int styleableLargeL = 11;
        /**
         * styleableLargeN is 0 and styleableLargeO is 1, covering the two entries of
         * styleableArrayLargeM.
         */
        public static int styleableLargeN;
        public static int styleableLargeO = 1;
        /**
         * styleableB through styleableF cover 0 to 4, the same span as the five entries of
         * styleableArrayA.
         */
        public static int styleableB;
        public static int styleableC = 1;
        public static int styleableD = 2;
        public static int styleableE = 3;
        public static int styleableF = 4;
        /**
         * styleableH through styleableN cover 0 to 6, the same span as the seven entries of
         * styleableArrayG.
         */
        public static int styleableH;
        public static int styleableI = 1;
        public static int styleableJ = 2;
        public static int styleableK = 3;
        public static int styleableL = 4;
        public static int styleableM = 5;
        public static int styleableN = 6;
        /**
         * styleableP through styleableY cover 0 to 9, the same span as the ten entries of
         * styleableArrayO.
         */
        public static int styleableP;
        public static int styleableQ = 1;
        public static int styleableR = 2;
        public static int styleableS = 3;
        public static int styleableT = 4;
        public static int styleableU = 5;
        public static int styleableV = 6;
        public static int styleableW = 7;
        public static int styleableX = 8;
        public static int styleableY = 9;
        /**
         * The fourth entry equals Attr.attrA; no Attr field holds the fifth.
         */
        public static int[] styleableArrayA = {
                16843173, 16843551, 16844359, 2130968630, 2130968924};
        /**
         * The seventh entry falls between Attr.attrH and Attr.attrI and has no Attr field of its
         * own.
         */
        public static int[] styleableArrayG = {
                2130968871, 2130968872, 2130968873, 2130968874, 2130968875,
                2130968876, 2130968877};
        public static int[] styleableArrayO = {
                16844082, 16844083, 16844095, 16844143, 16844144, 2130968869,
                2130968878, 2130968879, 2130968880, 2130969258};
        /**
         * None of these twelve entries equals an Attr field.
         */
        public static int[] styleableArrayZ = {
                16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
                16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        /**
         * The first entry is the same value as the first entry of styleableArrayA.
         */
        public static int[] styleableArrayLargeM = {
                16843173, 16844052};
    }
}
