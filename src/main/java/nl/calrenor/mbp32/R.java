package nl.calrenor.mbp32;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_mbp32 = 2130968576;
    }

    public static final class xml {
        private xml() {}
        public static int mbp32_printservice = 2131427328;
    }
}
