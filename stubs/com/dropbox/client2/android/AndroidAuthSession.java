/*
 * Stand-in for the Dropbox SDK's Android part (com.dropbox.client2.android), which no registry
 * serves. It is a plain session of the SDK's: Dropbox's web sign-in is not rebuilt, so
 * startAuthentication stands for the user approving, and the system property dropbox.server,
 * when set, names the host that answers for Dropbox's API and content servers.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AbstractSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession extends AbstractSession {
    private AccessTokenPair approvedPair = null;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
        super(appKeyPair, type);
    }

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        super(appKeyPair, type, accessTokenPair);
    }

    /** The user approves at once: a fresh access token pair awaits finishAuthentication. */
    public void startAuthentication(Context context) {
        // The context is ignored and no activity opens, whereas the startAuthentication of the SDK
        // launches its own sign-in activity.
        approvedPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
    }

    public boolean authenticationSuccessful() {
        return approvedPair != null;
    }

    public void finishAuthentication() {
        if (approvedPair == null) {
            throw new IllegalStateException("the sign-in has not succeeded");
        }
        setAccessTokenPair(approvedPair);
        approvedPair = null;
    }

    @Override
    public String getAPIServer() {
        return System.getProperty("dropbox.server", super.getAPIServer());
    }

    @Override
    public String getContentServer() {
        return System.getProperty("dropbox.server", super.getContentServer());
    }
}
