/*
 * Runs an OpenID Connect login through the AppAuth library and reads an SSO code from a claim of
 * the returned id token. The AppAuth AuthState is saved as JSON in DbSettings after each change,
 * and the constructor reloads it, so it survives restarts. A first login calls startAuthorization,
 * which fetches the server configuration and launches the authorization activity. The caller then
 * passes the returned response to handleAuthorizationResponse, which exchanges the code for
 * tokens. Later logins call login, which refreshes tokens from the stored state when needed. Both
 * handleAuthorizationResponse and login end with either onTokenReceived carrying the code or
 * onLoginResult with LoginResultNotAuthenticated.
 */
package app.sync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.util.StringUtils;

import auth.OpenIdConfig;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.model.referential.DbSettings;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientSecretPost;
import net.openid.appauth.TokenResponse;

import session.AppSettings;


public class SsoAuthenticator
{
    /**
     * onTokenReceived carries the SSO code read from the id token claim, not the access token that
     * its parameter name suggests.
     */
    public interface LoginCallback
    {
        void onTokenReceived(String accessToken);
        void onLoginResult(LoginResult result);
    }

    public enum LoginResult
    {
        LoginResultSuccess,
        LoginResultNotAuthenticated,
        LoginResultNetworkError
    }

    /**
     * authState is shared by all three flows and written back to DbSettings after each change.
     * startAuthorization replaces the whole object rather than updating it.
     */
    OpenIdConfig config;
    AuthState authState;

    public SsoAuthenticator(OpenIdConfig openIdConfig)
    {
        // A null config fails here, at construction, instead of inside a later asynchronous
        // callback.
        if (openIdConfig == null)
            throw new NullPointerException("null SSOConfig provided");

        config = openIdConfig;
        authState = loadAuthState();
    }

    /**
     * Falls back to an empty, unauthorized AuthState when nothing is stored or the stored JSON
     * cannot be read. An unreadable setting therefore forces a fresh login instead of making
     * construction fail.
     */
    private AuthState loadAuthState()
    {
        try
        {
            String json = DbSettings.getSetting("SSOAuthState");

            if (!StringUtils.isEmpty(json))
                return AuthState.jsonDeserialize(json);
        }
        catch (Exception ignored)
        {
        }

        return new AuthState();
    }

    private void saveAuthState(AuthState authState)
    {
        DbSettings.saveSetting("SSOAuthState", authState.jsonSerializeString(), null);
    }


    public static String getTempToken()
    {
        return "TEMP ANDROID TOKEN";
    }



    // Uses the stored auth state, refreshing its tokens if required, to obtain the SSO code.
    public void login(final LoginCallback callback)
    {
        // A new service is created for each call and disposed inside the callback once the action
        // has run.
        final AuthorizationService authService = new AuthorizationService(AutoCheck.getAppContext());
        authState.performActionWithFreshTokens(authService,
                new AuthState.AuthStateAction()
                {
                    @Override
                    public void execute(String accessToken,
                                        String idToken,
                                        AuthorizationException ex)
                    {
                        authService.dispose();
                        // The state is saved before the result is checked because a refresh may
                        // have replaced the tokens held in authState.
                        saveAuthState(authState);

                        if (ex != null)
                        {
                            // Blocked, return error.
                            callback.onLoginResult(LoginResult.LoginResultNotAuthenticated);
                        }
                        else
                        {
                            // Token found.
                            JWT jwt = new JWT(idToken);
                            Claim clientIdClaim = jwt.getClaim(config.getClaimKey());
                            // When the id token gives no claim object for the key, the SSO code
                            // already stored in AppSettings is used instead.
                            String sso_authcode = clientIdClaim != null ? clientIdClaim.asString() : AppSettings.getSsoCode();
                            callback.onTokenReceived(sso_authcode);
                        }
                    }
                });
    }


    // Exchanges the authorization code for tokens; the id token's claims are expected to contain our SSO code.
    public void handleAuthorizationResponse(AuthorizationResponse authResponse, AuthorizationException error, final LoginCallback callback)
    {
        if (authResponse == null)
        {
            // No response, nothing to exchange.
            callback.onLoginResult(LoginResult.LoginResultNotAuthenticated);
            return;
        }

        // Any error passed in is recorded in authState and saved, and the code exchange below
        // still goes ahead.
        authState.update(authResponse, error);
        saveAuthState(authState);

        final AuthorizationService authService = new AuthorizationService(AutoCheck.getAppContext());

        AuthorizationService.TokenResponseCallback callback2 =
                new AuthorizationService.TokenResponseCallback()
                {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex)
                    {
                        authService.dispose();

                        // A null token response means the exchange failed, so control falls
                        // through to the NotAuthenticated result at the end.
                        if (tokenResponse != null)
                        {
                            authState.update(tokenResponse, ex);
                            saveAuthState(authState);

                            // Success needs an authorized state, a non-empty id token and a
                            // non-empty claim value. Unlike login, this path has no fallback to
                            // the stored SSO code.
                            if (authState.isAuthorized())
                            {
                                String idToken = tokenResponse.idToken;

                                if (!StringUtils.isEmpty(idToken))
                                {
                                    // Success! - id token received
                                    JWT jwt = new JWT(idToken);
                                    Claim clientIdClaim = jwt.getClaim(config.getClaimKey());

                                    String sso_authcode = clientIdClaim != null ? clientIdClaim.asString() : null;

                                    if (!StringUtils.isEmpty(sso_authcode))
                                    {
                                        callback.onTokenReceived(sso_authcode);
                                        // Returning here skips the failure report below, so the
                                        // callback receives exactly one result.
                                        return;
                                    }
                                }

                            }
                        }

                        // Some error occurred
                        callback.onLoginResult(LoginResult.LoginResultNotAuthenticated);
                    }
                };

        // Exchange the code, authenticating with the client secret when one is configured
        if (StringUtils.isEmpty(config.getClientSecret()))
            authService.performTokenRequest(authResponse.createTokenExchangeRequest(), callback2);
        else
        {
            ClientSecretPost clientSecretPost = new ClientSecretPost(config.getClientSecret());
            authService.performTokenRequest(authResponse.createTokenExchangeRequest(), clientSecretPost, callback2);
        }
    }


    // Fetches the login server's configuration, then starts the authorization request activity.
    public boolean startAuthorization(final Activity activity)
    {
        // false means the flow could not start. true only means the configuration fetch has begun,
        // because the outcome arrives later through the activity result.
        if (config == null || !config.isValid())
            return false;

        AuthorizationServiceConfiguration.RetrieveConfigurationCallback retrieveConfigCallback =
                new AuthorizationServiceConfiguration.RetrieveConfigurationCallback()
        {
            @Override
            public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration serviceConfiguration, AuthorizationException ex)
            {
                // After a failed fetch the in-memory state is reset but not saved, so the state
                // stored earlier still loads at the next construction.
                if (serviceConfiguration == null || ex != null)
                {
                    authState = new AuthState();
                    Toast.makeText(activity, "Invalid config received from login server", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    authState = new AuthState(serviceConfiguration);
                    saveAuthState(authState);

                    String clientId = config.getClientId();
                    Uri redirectUri = Uri.parse(config.getRedirectUrl());

                    // Exceptions raised while building or launching the request are caught and
                    // ignored; by then startAuthorization has already returned true.
                    try
                    {
                        AuthorizationRequest.Builder builder =
                                new AuthorizationRequest.Builder(
                                                serviceConfiguration,
                                                clientId,
                                                "code",
                                                redirectUri);

                        AuthorizationRequest authRequest = builder
                                .setScopes(config.getScopeList())
                                .build();

                        AuthorizationService authorizationService = new AuthorizationService(AutoCheck.getAppContext());
                        Intent authIntent = authorizationService.getAuthorizationRequestIntent(authRequest);

                        // The result comes back to this activity's onActivityResult under request
                        // code 8944. The service can be disposed right away because the intent is
                        // already built.
                        activity.startActivityForResult(authIntent, 8944);
                        authorizationService.dispose();
                    }
                    catch (Exception ignored)
                    {
                    }

                }
            }
        };

        // In discovery mode the endpoint is treated as an issuer, and AppAuth fetches its
        // well-known configuration. Otherwise the endpoint itself is fetched as the configuration
        // document.
        if (config.isDiscovery())
            AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(config.getEndpoint()), retrieveConfigCallback);
        else
            AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse(config.getEndpoint()), retrieveConfigCallback);

        return true;
    }


}
