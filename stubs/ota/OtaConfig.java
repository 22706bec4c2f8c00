// Stand-in for the OTA SDK's configuration (the SDK is not served by any registry here).
package ota;

public class OtaConfig {
    final boolean debug;
    final boolean autoUpdate;
    final String directory;

    private OtaConfig(Builder builder) {
        debug = builder.debug;
        autoUpdate = builder.autoUpdate;
        directory = builder.directory;
    }

    public static class Builder {
        private boolean debug;
        private boolean autoUpdate;
        private String directory = "OTA";

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setAutoUpdate(boolean autoUpdate) {
            this.autoUpdate = autoUpdate;
            return this;
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public OtaConfig build() {
            return new OtaConfig(this);
        }
    }
}
