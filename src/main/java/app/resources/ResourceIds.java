/*
 * Holds integer resource identifiers in nested classes by kind, from AnimIds to StringIds, plus
 * StyleableIds, which pairs attribute-ID arrays with int index fields. Everything is static and no
 * methods are declared, so code reads these fields directly. The nested classes are independent
 * except that several StyleableIds array entries repeat AttrIds values as literals.
 */
package app.resources;

/**
 * The private constructor, repeated in every nested class, keeps any of these holders from being
 * instantiated, so fields are reached as, for example, ResourceIds.ViewIds.view1.
 */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class AnimIds {
        private AnimIds() {
        }

        /**
         * Every ID field in this file is static but not final, so none is a compile-time constant:
         * readers fetch the value at run time, it cannot serve as a switch case label, and an
         * assignment anywhere changes it for every reader.
         */
        public static int animation1 = 2130772001;
    }

    public static final class DrawableIds {
        private DrawableIds() {
        }

        /**
         * Six values one apart, but other groups such as DimenIds and StyleIds have gaps, so an ID
         * cannot be worked out from a neighbour's value.
         */
        public static int drawable1 = 2130837504;
        public static int drawable2 = 2130837505;
        public static int drawable3 = 2130837506;
        public static int drawable4 = 2130837507;
        public static int drawable5 = 2130837508;
        public static int drawable6 = 2130837509;
    }

    public static final class AttrIds {
        private AttrIds() {
        }

        /**
         * Several of these values reappear as literals inside the StyleableIds arrays, for example
         * attr1 in styleableBase and attr3 through attr8 in styleableGroup; the arrays copy the
         * numbers instead of referring to these fields, so editing one does not update the other.
         */
        public static int attr1 = 2130968630;
        public static int attr2 = 2130968869;
        public static int attr3 = 2130968871;
        public static int attr4 = 2130968872;
        public static int attr5 = 2130968873;
        public static int attr6 = 2130968874;
        public static int attr7 = 2130968875;
        public static int attr8 = 2130968876;
        public static int attr9 = 2130968878;
        public static int attr10 = 2130968879;
        public static int attr11 = 2130968880;
        public static int attr12 = 2130969258;
    }

    public static final class ColorIds {
        private ColorIds() {
        }

        public static int color1 = 2131099831;
        public static int color2 = 2131099832;
        public static int color3 = 2131099878;
        public static int color4 = 2131099884;
    }

    public static final class DimenIds {
        private DimenIds() {
        }

        /**
         * dimen1 to dimen7 run consecutively, then dimen8 to dimen22 form a second consecutive run
         * that starts 62 above dimen7.
         */
        public static int dimen1 = 2131165306;
        public static int dimen2 = 2131165307;
        public static int dimen3 = 2131165308;
        public static int dimen4 = 2131165309;
        public static int dimen5 = 2131165310;
        public static int dimen6 = 2131165311;
        public static int dimen7 = 2131165312;
        public static int dimen8 = 2131165374;
        public static int dimen9 = 2131165375;
        public static int dimen10 = 2131165376;
        public static int dimen11 = 2131165377;
        public static int dimen12 = 2131165378;
        public static int dimen13 = 2131165379;
        public static int dimen14 = 2131165380;
        public static int dimen15 = 2131165381;
        public static int dimen16 = 2131165382;
        public static int dimen17 = 2131165383;
        public static int dimen18 = 2131165384;
        public static int dimen19 = 2131165385;
        public static int dimen20 = 2131165386;
        public static int dimen21 = 2131165387;
        public static int dimen22 = 2131165388;
    }

    public static final class StyleIds {
        private StyleIds() {
        }

        /**
         * Values ascend but skip one number after style1 and another after style7, so field
         * numbering and value offsets drift apart.
         */
        public static int style1 = 2131230958;
        public static int style2 = 2131230960;
        public static int style3 = 2131230961;
        public static int style4 = 2131230962;
        public static int style5 = 2131230963;
        public static int style6 = 2131230964;
        public static int style7 = 2131230965;
        public static int style8 = 2131230967;
        public static int style9 = 2131230968;
        public static int style10 = 2131230969;
        public static int style11 = 2131230970;
        public static int style12 = 2131230971;
    }

    public static final class ViewIds {
        private ViewIds() {
        }

        public static int view1 = 2131296298;
        public static int view2 = 2131296299;
        public static int view3 = 2131296300;
        public static int view4 = 2131296301;
        public static int view5 = 2131296302;
        public static int view6 = 2131296303;
        public static int view7 = 2131296304;
        public static int view8 = 2131296329;
        public static int view9 = 2131296331;
        public static int view10 = 2131296332;
        public static int view11 = 2131296338;
        public static int view12 = 2131296339;
        public static int view13 = 2131296438;
        public static int view14 = 2131296540;
        public static int view15 = 2131296646;
        public static int view16 = 2131296714;
        public static int view17 = 2131296789;
        public static int view18 = 2131296792;
        public static int view19 = 2131296848;
        public static int view20 = 2131296854;
        public static int view21 = 2131296888;
        public static int view22 = 2131296894;
        public static int view23 = 2131297004;
        public static int view24 = 2131297005;
        public static int view25 = 2131297073;
        public static int view26 = 2131297078;
        /**
         * From here the fields alternate between two ranges: the odd-numbered ones through view67,
         * then view69 to view73, step up by one from this value to one below view1, and with view1
         * to view7 they form one unbroken run, so search by value rather than trusting declaration
         * order.
         */
        public static int view27 = 2131296272;
        public static int view28 = 2131297079;
        public static int view29 = 2131296273;
        public static int view30 = 2131297080;
        public static int view31 = 2131296274;
        public static int view32 = 2131297202;
        public static int view33 = 2131296275;
        public static int view34 = 2131297203;
        public static int view35 = 2131296276;
        public static int view36 = 2131297313;
        public static int view37 = 2131296277;
        public static int view38 = 2131297370;
        public static int view39 = 2131296278;
        public static int view40 = 2131297371;
        public static int view41 = 2131296279;
        public static int view42 = 2131297372;
        public static int view43 = 2131296280;
        public static int view44 = 2131297373;
        public static int view45 = 2131296281;
        public static int view46 = 2131297377;
        public static int view47 = 2131296282;
        public static int view48 = 2131297379;
        public static int view49 = 2131296283;
        public static int view50 = 2131297380;
        public static int view51 = 2131296284;
        public static int view52 = 2131297381;
        public static int view53 = 2131296285;
        public static int view54 = 2131297395;
        public static int view55 = 2131296286;
        public static int view56 = 2131297397;
        public static int view57 = 2131296287;
        public static int view58 = 2131297448;
        public static int view59 = 2131296288;
        public static int view60 = 2131297450;
        public static int view61 = 2131296289;
        public static int view62 = 2131297663;
        public static int view63 = 2131296290;
        public static int view64 = 2131297665;
        public static int view65 = 2131296291;
        public static int view66 = 2131297666;
        public static int view67 = 2131296292;
        public static int view68 = 2131297669;
        public static int view69 = 2131296293;
        public static int view70 = 2131296294;
        public static int view71 = 2131296295;
        public static int view72 = 2131296296;
        public static int view73 = 2131296297;
    }

    public static final class BoolIds {
        private BoolIds() {
        }

        public static int bool1 = 2131361801;
    }

    public static final class LayoutIds {
        private LayoutIds() {
        }

        /**
         * Ascending with gaps; layout2 is 71 above layout1.
         */
        public static int layout1 = 2131492999;
        public static int layout2 = 2131493070;
        public static int layout3 = 2131493071;
        public static int layout4 = 2131493080;
        public static int layout5 = 2131493081;
        public static int layout6 = 2131493085;
        public static int layout7 = 2131493086;
    }

    public static final class MipmapIds {
        private MipmapIds() {
        }

        public static int mipmap1 = 2131756297;
    }

    public static final class StringIds {
        private StringIds() {
        }

        public static int string1 = 2131820797;
        public static int string2 = 2131820798;
        public static int string3 = 2131820800;
        public static int string4 = 2131820803;
        public static int string5 = 2131820805;
        public static int string6 = 2131820920;
        public static int string7 = 2131820921;
    }

    // Attribute arrays and the index of each attribute within its array
    public static final class StyleableIds {
        private StyleableIds() {
        }

        /**
         * styleableFrame has two entries, so the only valid indexes into it are 0 and 1; using
         * secondValue, 2, on it would throw ArrayIndexOutOfBoundsException.
         */
        public static int firstValue = 1;
        public static int secondValue = 2;
        public static int[] styleableFrame = {16842755, 16842961};
        public static int zeroValue = 0;
        public static int flagOne = 1;
        /**
         * Twelve entries; the twelve index fields declared after it, noneValue through modeEleven,
         * take 0 to 11, one for each position.
         */
        public static int[] styleableMenu = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int noneValue = 0;
        public static int modeOne = 1;
        public static int modeTwo = 2;
        public static int modeThree = 3;
        public static int modeFour = 4;
        public static int modeFive = 5;
        public static int modeSix = 6;
        public static int modeSeven = 7;
        public static int modeEight = 8;
        public static int modeNine = 9;
        public static int modeTen = 10;
        public static int modeEleven = 11;
        /**
         * Two entries, so only indexes 0 and 1 apply, the values of unsetValue and flagTwo below.
         */
        public static int[] styleableToolbar = {16843173, 16844052};
        public static int unsetValue = 0;
        public static int flagTwo = 1;
        public static int defaultBase = 0;
        public static int codeOne = 1;
        public static int codeTwo = 2;
        public static int codeThree = 3;
        public static int codeFour = 4;
        public static int emptyCode = 0;
        public static int typeOne = 1;
        public static int typeTwo = 2;
        public static int typeThree = 3;
        public static int typeFour = 4;
        public static int typeFive = 5;
        public static int typeSix = 6;
        public static int unsetType = 0;
        public static int stateOne = 1;
        public static int stateTwo = 2;
        public static int stateThree = 3;
        public static int stateFour = 4;
        public static int stateFive = 5;
        public static int stateSix = 6;
        public static int stateSeven = 7;
        public static int stateEight = 8;
        public static int stateNine = 9;
        /**
         * Five entries drawn from two numeric ranges. defaultBase through codeFour run 0 to 4,
         * matching this length, just as emptyCode through typeSix (0 to 6) match styleableGroup's
         * seven entries and unsetType through stateNine (0 to 9) match styleableText's ten.
         */
        public static int[] styleableBase = {16843173, 16843551, 16844359, 2130968630, 2130968924};
        public static int[] styleableGroup = {2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877};
        public static int[] styleableText = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968869, 2130968878, 2130968879, 2130968880, 2130969258};
        /**
         * Three entries, so valid indexes are 0 to 2.
         */
        public static int[] styleableItem = {16842755, 16842960, 16842961};

        /**
         * Declared after the last array, with value 0, the first index of any array here.
         */
        public static int emptyValue = 0;
    }
}
