/*
 * Account authenticator that never acts: every operation returns null, so no account can be added
 * through it, no credentials are checked or updated, and no auth token, token label or feature
 * answer is ever produced. The constructor only passes the context on to the platform base class.
 */
package ru.talmefen.tadriver.nonmarket;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator for the "talmefen.ru" account that only exists so the sync adapter can run. The
 * account has no password or tokens, so every request gets no result.
 */
class SyncAuthenticator extends AbstractAccountAuthenticator {

    /**
     * No state is kept here; the context goes only to AbstractAccountAuthenticator.
     */
    SyncAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * With no token, any caller that asks AccountManager for one gets no result for this account.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
