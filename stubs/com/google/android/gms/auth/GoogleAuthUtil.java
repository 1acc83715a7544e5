// Stand-in for Google sign-in, a service that is not rebuilt here: it hands out a fresh token for
// a Google account that the device's AccountManager holds, and refuses any other account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, Account account, String scope) throws IOException {
        // Like the real service, it blocks and so refuses the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getToken called on the main thread");
        }
        if (!Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")).contains(account)) {
            throw new IOException("No Google account " + account.name + " on this device");
        }
        return UUID.randomUUID().toString();
    }
}
