/*
 * Groups integer constants into nested holder classes by kind: attribute, color, dimension,
 * drawable, id, integer, layout, string, style and styleable, read elsewhere by class and field
 * name. No class here can be instantiated, since each has only a private constructor. Fields are
 * public static but not final, so they are read at run time rather than inlined as compile-time
 * constants, and any assignment changes the value for every reader. The StyleableIds counters
 * restart at 0 in runs whose lengths match the arrays declared after them.
 */
package resources;

public final class ResourceIds {
    /**
     * Private constructor blocks instantiation, so the outer class serves only as a namespace for
     * its nested holders.
     */
    private ResourceIds() {

    }

    /**
     * Several of these values reappear inside the StyleableIds arrays. For example, attr1's
     * 2130968630 is the fourth entry of styleableArray1, and attr2's 2130968869 is the sixth entry
     * of styleableArray3.
     */
    public static final class AttrIds {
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

        private AttrIds() {

        }
    }

    public static final class ColorIds {
        public static int color1 = 2131099831;
        public static int color2 = 2131099832;
        public static int color3 = 2131099878;
        public static int color4 = 2131099884;

        private ColorIds() {

        }
    }

    /**
     * Two consecutive runs: dimen1 to dimen7 go from 2131165306 to 2131165312, and dimen8 to
     * dimen22 go from 2131165374 to 2131165388.
     */
    public static final class DimenIds {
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

        private DimenIds() {

        }
    }

    public static final class DrawableIds {
        public static int drawable1 = 2131230958;
        public static int drawable2 = 2131230960;
        public static int drawable3 = 2131230961;
        public static int drawable4 = 2131230962;
        public static int drawable5 = 2131230963;
        public static int drawable6 = 2131230964;
        public static int drawable7 = 2131230965;
        public static int drawable8 = 2131230967;
        public static int drawable9 = 2131230968;
        public static int drawable10 = 2131230969;
        public static int drawable11 = 2131230970;
        public static int drawable12 = 2131230971;

        private DrawableIds() {

        }
    }

    /**
     * Field order does not follow value order. id1 and id2 hold the two largest values, while id3
     * onward rise from 2131296329, so no code may assume idN is smaller than idN+1.
     */
    public static final class IdIds {
        public static int id1 = 2131297448;
        public static int id2 = 2131297450;
        public static int id3 = 2131296329;
        public static int id4 = 2131296331;
        public static int id5 = 2131296332;
        public static int id6 = 2131296338;
        public static int id7 = 2131296339;
        public static int id8 = 2131296438;
        public static int id9 = 2131296540;
        public static int id10 = 2131296646;
        public static int id11 = 2131296789;
        public static int id12 = 2131296848;
        public static int id13 = 2131296854;
        public static int id14 = 2131296888;
        public static int id15 = 2131296894;
        public static int id16 = 2131297004;
        public static int id17 = 2131297005;
        public static int id18 = 2131297073;
        public static int id19 = 2131297078;
        public static int id20 = 2131297079;
        public static int id21 = 2131297080;
        public static int id22 = 2131297202;
        public static int id23 = 2131297203;
        public static int id24 = 2131297379;
        public static int id25 = 2131297380;
        public static int id26 = 2131297381;
        public static int id27 = 2131297395;
        public static int id28 = 2131297397;

        private IdIds() {

        }
    }

    public static final class IntegerIds {
        public static int integer1 = 2131361801;

        private IntegerIds() {

        }
    }

    /**
     * These six values equal CompatLayoutIds.layout2 to layout7, so the same field name points to
     * different numbers in the two files.
     */
    public static final class LayoutIds {
        public static int layout1 = 2131493070;
        public static int layout2 = 2131493071;
        public static int layout3 = 2131493080;
        public static int layout4 = 2131493081;
        public static int layout5 = 2131493085;
        public static int layout6 = 2131493086;

        private LayoutIds() {

        }
    }

    public static final class StringIds {
        public static int string1 = 2131756297;

        private StringIds() {

        }
    }

    public static final class StyleIds {
        public static int style1 = 2131820797;
        public static int style2 = 2131820798;
        public static int style3 = 2131820800;
        public static int style4 = 2131820803;
        public static int style5 = 2131820805;
        public static int style6 = 2131820920;
        public static int style7 = 2131820921;

        private StyleIds() {

        }
    }

    /**
     * Values restart at 0 five times: styleable1 to 12 run 0 to 11, 13 to 14 run 0 to 1, 15 to 19
     * run 0 to 4, 20 to 26 run 0 to 6, and 27 to 36 run 0 to 9. Those counts of 12, 2, 5, 7 and 10
     * match the lengths of styleableArray4, 5, 1, 2 and 3.
     */
    public static final class StyleableIds {
        public static int styleable1 = 0;
        public static int styleable2 = 1;
        public static int styleable3 = 2;
        public static int styleable4 = 3;
        public static int styleable5 = 4;
        public static int styleable6 = 5;
        public static int styleable7 = 6;
        public static int styleable8 = 7;
        public static int styleable9 = 8;
        public static int styleable10 = 9;
        public static int styleable11 = 10;
        public static int styleable12 = 11;
        public static int styleable13 = 0;
        public static int styleable14 = 1;
        public static int styleable15 = 0;
        public static int styleable16 = 1;
        public static int styleable17 = 2;
        public static int styleable18 = 3;
        public static int styleable19 = 4;
        public static int styleable20 = 0;
        public static int styleable21 = 1;
        public static int styleable22 = 2;
        public static int styleable23 = 3;
        public static int styleable24 = 4;
        public static int styleable25 = 5;
        public static int styleable26 = 6;
        public static int styleable27 = 0;
        public static int styleable28 = 1;
        public static int styleable29 = 2;
        public static int styleable30 = 3;
        public static int styleable31 = 4;
        public static int styleable32 = 5;
        public static int styleable33 = 6;
        public static int styleable34 = 7;
        public static int styleable35 = 8;
        public static int styleable36 = 9;
        /**
         * Each array is one shared mutable object, so writing an element changes it for every
         * reader of this field.
         */
        public static int[] styleableArray1 = {16843173, 16843551, 16844359, 2130968630, 2130968924};
        /**
         * The first six entries equal attr3 to attr8 of AttrIds; the last entry, 2130968877, has
         * no AttrIds field.
         */
        public static int[] styleableArray2 = {2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968877};
        /**
         * The last five entries equal attr2 and attr9 to attr12 of AttrIds, in that order.
         */
        public static int[] styleableArray3 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968869, 2130968878, 2130968879, 2130968880, 2130969258};
        public static int[] styleableArray4 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] styleableArray5 = {16843173, 16844052};

        private StyleableIds() {

        }
    }
}
