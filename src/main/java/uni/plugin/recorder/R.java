package uni.plugin.recorder;

public final class R {

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    private R() {
    }
}
