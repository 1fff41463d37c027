/*
 * Stand-in for the engagement SDK's com.moengage.push.PushHandler, which renders the SDK's own
 * push messages. The SDK's notification templates are not rebuilt: a payload is only logged.
 */
package com.moengage.push;

import android.content.Context;
import android.os.Bundle;

import com.moengage.core.Logger;

public class PushHandler {

    PushHandler() {
    }

    public void handlePushPayload(Context context, Bundle payload) {
        Logger.logVerbose("PushHandler handlePushPayload(): not shown: " + payload);
    }
}
