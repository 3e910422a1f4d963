/*
 * OpenID Connect client settings, built directly or parsed from a JSON string by fromJson, which
 * returns null on any failure. The constructor rejects a missing endpoint, client id, redirect URL
 * or claim key and turns the comma-separated scopes string into a filtered list; the client secret
 * and scopes may be empty. Afterwards the values are read through getters.
 */
package auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.util.StringUtils;

public class OpenIdConfig {
    protected String endpoint;
    protected String clientId;
    protected String clientSecret;
    protected String redirectUrl;
    protected boolean discovery;
    protected String claimKey;
    protected boolean allowRegularLogin;
    protected String scopes;
    protected List<String> scopeList;

    public OpenIdConfig(String endpoint, String clientId, String clientSecret, String redirectUrl, boolean discovery, String claimKey, boolean allowRegularLogin, String scopes) {
        // Throws IllegalArgumentException when any of these four is null or empty, which fromJson
        // turns into a null result.
        if (StringUtils.isEmpty(endpoint)
                || StringUtils.isEmpty(clientId)
                || StringUtils.isEmpty(redirectUrl)
                || StringUtils.isEmpty(claimKey)) throw new IllegalArgumentException();

        this.endpoint = endpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUrl = redirectUrl;
        this.discovery = discovery;
        this.claimKey = claimKey;
        this.allowRegularLogin = allowRegularLogin;
        this.scopes = scopes;
        this.scopeList = parseScopes(scopes);
    }

    private List<String> parseScopes(String scopes) {
        ArrayList<String> parsedScopes = new ArrayList<>();
        if (!StringUtils.isEmpty(scopes)) {
            // Splits on commas and trims each piece, keeping only the five standard scope names by
            // exact, case-sensitive match; repeats are kept.
            String[] scopeArray = scopes.split("\\,");
            for (String theScope : scopeArray) {
                theScope = theScope.trim();
                switch (theScope) {
                    case "openid": parsedScopes.add("openid"); break;
                    case "profile": parsedScopes.add("profile"); break;
                    case "email": parsedScopes.add("email"); break;
                    case "address": parsedScopes.add("address"); break;
                    case "phone": parsedScopes.add("phone"); break;
                }
            }
        }
        // Returns openid alone when nothing matched, as a fixed-size list: "email, foo" gives
        // [email], while "foo" or null scopes give [openid].
        if (parsedScopes.size() <= 0) {
            return Arrays.asList("openid");
        }
        return parsedScopes;
    }

    public static OpenIdConfig fromJson(String json) {
        if (StringUtils.isEmpty(json)) return null;

        try {
            JSONObject jObj = new JSONObject(json);
            // Keys are read in lower case; a missing key becomes null, which the constructor then
            // rejects for the required ones.
            String endpoint = jObj.has("endpoint") ? jObj.getString("endpoint") : null;
            String clientId = jObj.has("clientid") ? jObj.getString("clientid") : null;
            String clientSecret = jObj.has("clientsecret") ? jObj.getString("clientsecret") : null;
            String redirectUrl = jObj.has("redirecturl") ? jObj.getString("redirecturl") : null;
            // Missing booleans default to false.
            boolean discovery = jObj.optBoolean("discovery", false);
            String claimKey = jObj.has("claimkey") ? jObj.getString("claimkey") : null;
            boolean allowRegularLogin = jObj.optBoolean("allowregularlogin", false);
            String scopes = jObj.has("scopes") ? jObj.getString("scopes") : null;
            return new OpenIdConfig(endpoint, clientId, clientSecret, redirectUrl, discovery, claimKey, allowRegularLogin, scopes);
        } catch (Exception ex) {
            // bad json or missing/invalid property
        }
        return null;
    }

    public boolean isAllowRegularLogin() { return allowRegularLogin; }

    public String getClientId() { return clientId; }

    public String getClientSecret() { return clientSecret; }

    public String getClaimKey() { return claimKey; }

    /**
     * Repeats the constructor's check on the same four fields.
     */
    public boolean isValid() { return (!StringUtils.isEmpty(getEndpoint()) && !StringUtils.isEmpty(getClientId()) && !StringUtils.isEmpty(getRedirectUrl()) && !StringUtils.isEmpty(getClaimKey())); }

    public String getEndpoint() { return endpoint; }

    public String getRedirectUrl() { return redirectUrl; }

    public List<String> getScopeList() { return scopeList; }

    public boolean isDiscovery() { return discovery; }
}
