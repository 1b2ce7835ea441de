/*
 * Safe to call many times: the provider is registered only when it is absent, so tests and every
 * ImPeer may call start freely. StubServers.start runs on every call.
 */
package sj.im.iron;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

import sj.im.iron.stub.StubServers;

/**
 * What a phone gives the app and this JVM lacks: BouncyCastle (the app asks for "RSA/None/PKCS1Padding",
 * which Android's providers serve), and the stand-in servers on loopback that the settings point at.
 * Runs before the app's first class that reads a setting.
 */
public final class Host {

    private Host() {
    }

    public static void start() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        StubServers.start();
    }
}
