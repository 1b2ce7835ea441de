// Stand-in for the Alipay SDK (vendor jar, not available here): the choice between the online and
// the sandbox environment. The stand-in pays in neither; the choice is ignored.
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private EnvUtils() {
    }

    public static void setEnv(EnvEnum env) {
    }
}
