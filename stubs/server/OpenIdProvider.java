// Stand-in for the product's own sync/web service and OpenID provider, which cannot be had here.
// This file: a minimal OpenID Connect provider under /oidc for the app's SSO login (AppAuth
// authorization-code flow, notes/shell.md §7.4):
//   /oidc and /oidc/.well-known/openid-configuration   discovery document
//   /oidc/authorize   answers at once with a code: 302 to redirect_uri?code=…&state=… (no login page;
//                     the user is login_hint, else [config] SsoDefaultUser)
//   /oidc/token       code (+ PKCE verifier, client secret) for an HS256 id_token carrying the
//                     [config] SsoClaimKey claim = the user's SsoCode from [passwords]
//   /oidc/jwks        empty key set (the client decodes the id_token without checking it)
package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OpenIdProvider {
    private static final long CODE_LIFETIME_MS = 5 * 60 * 1000;

    private static final class Grant {
        Store.Account account;
        String clientId;
        String redirectUri;
        String nonce;
        String scope;
        String challenge;
        String challengeMethod;
        long expires;
    }

    private final AutoCheckServer server;
    private final Map<String, Grant> grants = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    OpenIdProvider(AutoCheckServer server) {
        this.server = server;
    }

    AutoCheckServer.Reply handle(String method, String path, Map<String, String> query, byte[] body, String authorization) {
        switch (path) {
            case "":
            case "/":
            case "/.well-known/openid-configuration":
                return AutoCheckServer.Reply.json(200, WebService.toJson(discovery()));
            case "/authorize":
                return authorize(query);
            case "/token":
                if (!method.equalsIgnoreCase("POST"))
                    return error(405, "invalid_request", "The token endpoint takes POST.");
                return token(AutoCheckServer.parseQuery(new String(body, StandardCharsets.UTF_8)), authorization);
            case "/jwks":
                return AutoCheckServer.Reply.json(200, "{\"keys\":[]}");
            default:
                return AutoCheckServer.Reply.text(404, "Not found: /oidc" + path);
        }
    }

    /** [config] SsoIssuer, default {securebase}/oidc. AppAuth wants the id_token's iss to equal it. */
    private String issuer() {
        String issuer = server.getConfig("SsoIssuer");
        return issuer.isEmpty() ? server.getSecureBaseUrl() + "/oidc" : issuer;
    }

    private Map<String, Object> discovery() {
        String base = server.getSecureBaseUrl() + "/oidc";
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("issuer", issuer());
        doc.put("authorization_endpoint", base + "/authorize");
        doc.put("token_endpoint", base + "/token");
        doc.put("jwks_uri", base + "/jwks");
        doc.put("response_types_supported", Arrays.asList("code"));
        doc.put("subject_types_supported", Arrays.asList("public"));
        doc.put("id_token_signing_alg_values_supported", Arrays.asList("HS256"));
        doc.put("scopes_supported", Arrays.asList("openid", "profile", "email"));
        doc.put("token_endpoint_auth_methods_supported", Arrays.asList("client_secret_post", "client_secret_basic", "none"));
        doc.put("grant_types_supported", Arrays.asList("authorization_code"));
        doc.put("code_challenge_methods_supported", Arrays.asList("S256", "plain"));
        doc.put("claims_supported", Arrays.asList("iss", "sub", "aud", "exp", "iat", "nonce", "name", server.getConfig("SsoClaimKey")));
        return doc;
    }

    private static AutoCheckServer.Reply error(int status, String code, String description) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("error", code);
        json.put("error_description", description);
        return AutoCheckServer.Reply.json(status, WebService.toJson(json));
    }

    private static AutoCheckServer.Reply redirect(String redirectUri, Map<String, String> params) {
        StringBuilder url = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() == null)
                continue;
            if (!first)
                url.append('&');
            first = false;
            url.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        AutoCheckServer.Reply r = AutoCheckServer.Reply.text(302, "Redirecting to " + url);
        r.headers.put("Location", url.toString());
        return r;
    }

    private AutoCheckServer.Reply authorize(Map<String, String> q) {
        String clientId = q.getOrDefault("client_id", "");
        String redirectUri = q.getOrDefault("redirect_uri", "");
        if (!clientId.equals(server.getConfig("SsoClientId")) || !redirectUri.equals(server.getConfig("SsoRedirectUrl")))
            return AutoCheckServer.Reply.text(400, "Unknown client_id or redirect_uri.");
        Map<String, String> answer = new LinkedHashMap<>();
        if (!"code".equals(q.get("response_type"))) {
            answer.put("error", "unsupported_response_type");
            answer.put("state", q.get("state"));
            return redirect(redirectUri, answer);
        }
        String login = q.getOrDefault("login_hint", "");
        Store.Account account = server.store.account(login.isEmpty() ? server.getConfig("SsoDefaultUser") : login);
        if (account == null || account.ssoCode == null || account.ssoCode.isEmpty()) {
            answer.put("error", "access_denied");
            answer.put("error_description", "No single sign-on user " + login);
            answer.put("state", q.get("state"));
            return redirect(redirectUri, answer);
        }
        Grant g = new Grant();
        g.account = account;
        g.clientId = clientId;
        g.redirectUri = redirectUri;
        g.nonce = q.get("nonce");
        g.scope = q.getOrDefault("scope", "openid");
        g.challenge = q.get("code_challenge");
        g.challengeMethod = q.getOrDefault("code_challenge_method", "plain");
        g.expires = System.currentTimeMillis() + CODE_LIFETIME_MS;
        String code = randomToken();
        grants.put(code, g);
        answer.put("code", code);
        answer.put("state", q.get("state"));
        return redirect(redirectUri, answer);
    }

    private AutoCheckServer.Reply token(Map<String, String> form, String authorization) {
        if (!"authorization_code".equals(form.get("grant_type")))
            return error(400, "unsupported_grant_type", "Only authorization_code is supported.");
        String clientId = form.getOrDefault("client_id", "");
        String secret = form.getOrDefault("client_secret", "");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            clientId = AutoCheckServer.parseQuery("c=" + pair[0]).get("c");
            secret = pair.length > 1 ? AutoCheckServer.parseQuery("s=" + pair[1]).get("s") : "";
        }
        String expectedSecret = server.getConfig("SsoClientSecret");
        if (!clientId.equals(server.getConfig("SsoClientId")) || (!expectedSecret.isEmpty() && !expectedSecret.equals(secret)))
            return error(401, "invalid_client", "Unknown client or wrong client secret.");
        Grant g = grants.remove(form.getOrDefault("code", ""));
        if (g == null || g.expires < System.currentTimeMillis() || !g.clientId.equals(clientId))
            return error(400, "invalid_grant", "The code is unknown, used or expired.");
        // A token request that leaves out redirect_uri is accepted in this stub, unlike a standard
        // OAuth 2.0 token endpoint, which requires it whenever the authorization request carried
        // one.
        if (!g.redirectUri.equals(form.getOrDefault("redirect_uri", g.redirectUri)))
            return error(400, "invalid_grant", "redirect_uri differs from the authorization request.");
        if (g.challenge != null && !g.challenge.equals(challengeOf(form.getOrDefault("code_verifier", ""), g.challengeMethod)))
            return error(400, "invalid_grant", "The PKCE code_verifier does not match.");

        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer());
        claims.put("sub", g.account.logonName);
        claims.put("aud", clientId);
        claims.put("exp", now + 3600);
        claims.put("iat", now);
        claims.put("auth_time", now);
        if (g.nonce != null)
            claims.put("nonce", g.nonce);
        Store.Row user = server.store.find("Users", "LogonName", g.account.logonName);
        if (user != null)
            claims.put("name", user.get("FullName"));
        claims.put(server.getConfig("SsoClaimKey"), g.account.ssoCode);

        Map<String, Object> json = new LinkedHashMap<>();
        json.put("access_token", randomToken());
        json.put("token_type", "Bearer");
        json.put("expires_in", 3600);
        json.put("id_token", jwt(claims, expectedSecret.isEmpty() ? "autocheck-stand-in" : expectedSecret));
        json.put("scope", g.scope);
        AutoCheckServer.Reply r = AutoCheckServer.Reply.json(200, WebService.toJson(json));
        r.headers.put("Cache-Control", "no-store");
        return r;
    }

    private static String challengeOf(String verifier, String method) {
        if (!"S256".equals(method))
            return verifier;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An HS256 JWT: base64url(header).base64url(claims).base64url(HMAC-SHA256). */
    static String jwt(Map<String, Object> claims, String key) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(WebService.toJson(claims).getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return signed + "." + b64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
