/*
 * Reports whether a heartbeat is due for an SDK, globally, for both or for neither, with
 * COMBINED's code 3 equal to SDK 1 plus GLOBAL 2.
 */
package app.heartbeat;

public interface HeartbeatInfo {
    HeartbeatResult getHeartbeatResult(String sdkName);

    public enum HeartbeatResult {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int code;

        HeartbeatResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }
}
