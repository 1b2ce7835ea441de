// Stand-in for the Getui push SDK (com.igexin.sdk, not available here): a pass-through
// ("transmit") message, handed to GTIntentService.onReceiveMessageData by
// PushManager.deliverTransmit.
package com.igexin.sdk.message;

/**
 * Holds only the payload, whereas the SDK's message also carries ids such as the task and message
 * id.
 */
public class GTTransmitMessage {

    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    /** The bytes the sender pushed. */
    public byte[] getPayload() {
        return payload;
    }
}
