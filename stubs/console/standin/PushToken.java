/*
 * getToken completes at once with one token made at random for the whole run, whereas
 * FirebaseMessaging gets a registration token from the Firebase service.
 */
package standin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.security.SecureRandom;
import java.util.Base64;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services, the host program that hands firebase-messaging its push
 * registration token (a Robolectric shadow of FirebaseMessaging.getToken): the token is made once
 * a run, at random, and every request completes with it. Robolectric applies it only where the
 * package com.google.firebase.messaging is instrumented (@Config instrumentedPackages).
 */
@Implements(FirebaseMessaging.class)
public class PushToken {
    public static final String TOKEN = newToken();

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }

    private static String newToken() {
        byte[] id = new byte[16];
        byte[] key = new byte[96];
        SecureRandom random = new SecureRandom();
        random.nextBytes(id);
        random.nextBytes(key);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString(id) + ":" + base64.encodeToString(key);
    }
}
