// Stand-in for the Alipay SDK (vendor jar, not available here): the choice between the online and
// the sandbox environment. The stand-in pays in neither; the choice is only remembered.
package com.alipay.sdk.app;

public class EnvUtils {

    public enum EnvEnum {
        ONLINE,
        SANDBOX
    }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    private EnvUtils() {
    }

    public static void setEnv(EnvEnum env) {
        EnvUtils.env = env == null ? EnvEnum.ONLINE : env;
    }
}
