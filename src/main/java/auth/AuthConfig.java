package auth;

import android.content.Context;
import android.net.Uri;

import com.teltetix.ezcastpro.R;

import net.openid.appauth.AuthorizationServiceConfiguration;

/**
 * An OpenID provider the app signs in with through AppAuth: its discovery document, the app's client id and
 * redirect URI there (resources; an empty client id means none is configured), and the scope asked for.
 */
public class AuthConfig {

    public static final AuthConfig GOOGLE = new AuthConfig("Google",
            "https://accounts.google.com/.well-known/openid-configuration",
            R.string.google_auth_client_id, R.string.google_auth_redirect_uri, "openid email profile");

    public final String name;
    private final String discoveryUri;
    private final int clientIdRes;
    private final int redirectUriRes;
    private final String scope;
    private String clientId;
    private Uri redirectUri;

    private AuthConfig(String name, String discoveryUri, int clientIdRes, int redirectUriRes, String scope) {
        this.name = name;
        this.discoveryUri = discoveryUri;
        this.clientIdRes = clientIdRes;
        this.redirectUriRes = redirectUriRes;
        this.scope = scope;
    }

    /** Reads the app's client values and fetches the provider's configuration; the callback gets it or the error. */
    public void initiate(Context context, AuthorizationServiceConfiguration.RetrieveConfigurationCallback callback) {
        String id = context.getString(clientIdRes);
        clientId = id.isEmpty() ? null : id;
        redirectUri = Uri.parse(context.getString(redirectUriRes));
        AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse(discoveryUri), callback);
    }

    public String getClientId() {
        return clientId;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }
}
