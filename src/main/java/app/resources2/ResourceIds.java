/*
 * Holds public static int constants sorted into nested holder classes by kind; there is no
 * behaviour, and callers read the fields directly.
 */
package app.resources2;

public final class ResourceIds {

    /**
     * These fields are not final, so the compiler does not inline their values into callers, and
     * any code can reassign them at run time.
     */
    public static final class DimenIds {
        public static int first = 2131165272;
        public static int second = 2131165273;

        /**
         * The private constructor blocks instantiation, so each nested class serves only as a
         * namespace for its fields.
         */
        private DimenIds() {
        }
    }

    public static final class IdIds {
        public static int first = 2131296565;
        public static int second = 2131296566;
        public static int third = 2131296567;
        public static int fourth = 2131296568;
        public static int fifth = 2131296569;

        private IdIds() {
        }
    }

    public static final class IntegerIds {
        public static int first = 2131099716;
        public static int second = 2131099717;
        public static int third = 2131099718;
        public static int fourth = 2131099719;

        private IntegerIds() {
        }
    }

    public static final class LayoutIds {
        public static int first = 2131492980;
        public static int second = 2131492981;

        private LayoutIds() {
        }
    }

    public static final class StringIds {
        public static int first = 2131755418;
        public static int second = 2131755489;
        public static int third = 2131755490;
        public static int fourth = 2131755491;

        private StringIds() {
        }
    }

    public static final class StyleIds {
        public static int first = 2131951621;

        private StyleIds() {
        }
    }

    /**
     * The outer class is likewise never instantiated; only its nested holders are used.
     */
    private ResourceIds() {
    }
}
