/*
 * STAND-IN for the identity servers (connect and proxy) and the tracking server, which are sign-in
 * and analytics services outside this build. It serves them on loopback with the JDK HTTP server,
 * in the shapes the identity code reads. It makes its own accounts, UPID tokens, auth codes and
 * access/refresh tokens, honours only those it made (refusing others with invalid_grant), keeps
 * the list of requests it served and prints each tracking event it receives. A Facebook token,
 * which it has no Facebook to check with, stands for one account per token; an online account is
 * made by the first password login of its user name and then needs that password.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Answers each loopback request through handle, which logs it and routes it by path. A client gets
 * an anonymous account from upidtoken, turns a UPID token, Facebook token or live access token
 * into a one-time code at auth, and trades that code, a refresh token or a user name and password
 * at token for an access/refresh pair. The pids/me and personas paths read the account behind a
 * Bearer access token, and logout drops that token with every refresh token of its account. All of
 * this state lives in this instance's maps, so requests only work between start and stop.
 */
public class IdentityServer {
    /** The port of the loopback URLs in src/main/assets/nimble_settings.properties. */
    public static final int PORT = 47913;
    private static final long ACCESS_TOKEN_SECONDS = 3600;
    /**
     * Thirty days is 2,592,000 seconds, the full refresh_token_expires_in of a newly made refresh
     * token.
     */
    private static final long REFRESH_TOKEN_SECONDS = 30 * 24 * 3600;

    /**
     * Tokens, codes and login maps all point at the same instance for one user, and logout matches
     * refresh tokens by that reference, not by pidId; email and password are null except for
     * password-grant accounts.
     */
    static class Account {
        final long pidId;
        final String email;
        final String password;

        Account(long pidId, String email, String password) {
            this.pidId = pidId;
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Validity is checked only when a token is presented; expired tokens stay in their maps.
     */
    static class Token {
        final Account account;
        final long issuedAt = System.currentTimeMillis();
        final long lifetimeSeconds;

        Token(Account account, long lifetimeSeconds) {
            this.account = account;
            this.lifetimeSeconds = lifetimeSeconds;
        }

        /** Whole seconds since issue, as the client counts them, until they pass the lifetime. */
        boolean valid() {
            // Integer division floors the elapsed time, so a 3600-second token is still valid
            // 3600.9 seconds after issue (3600 - 3600 = 0) and fails from 3601 seconds.
            return remainingSeconds() >= 0;
        }

        long remainingSeconds() {
            return lifetimeSeconds - (System.currentTimeMillis() - issuedAt) / 1000;
        }
    }

    private final String clientId;
    private final String clientSecret;
    private final HttpServer server;
    /**
     * Each new account takes the next value, starting at 1000000001.
     */
    private final AtomicLong nextPid = new AtomicLong(1000000001L);
    /**
     * Entries are never removed, so one UPID token can pass auth any number of times.
     */
    private final Map<String, Account> upidTokens = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> facebookAccounts = new ConcurrentHashMap<String, Account>();
    /**
     * Keyed by user name; the first password given for a name becomes its fixed password.
     */
    private final Map<String, Account> originAccounts = new ConcurrentHashMap<String, Account>();
    /**
     * Codes from auth, removed when exchanged, so each works once; unused codes never expire.
     */
    private final Map<String, Account> codes = new ConcurrentHashMap<String, Account>();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, Token> refreshTokens = new ConcurrentHashMap<String, Token>();
    /**
     * handle appends before routing, so refused and unknown requests are listed too.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Map<String, Object>> trackingEvents = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    /**
     * Binding happens here, so a port already in use throws IOException at construction; backlog 0
     * leaves the system default.
     */
    public IdentityServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        // A single context for "/" receives every path, and handle does the routing.
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // Delay 0 closes at once without waiting for exchanges in progress.
        server.stop(0);
    }

    /** The requests served, in order: method and path, with the grant type of a token request. */
    public List<String> requests() {
        // A synchronizedList must be locked by hand while it is iterated, which the copy does;
        // callers get a snapshot.
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public List<Map<String, Object>> trackingEvents() {
        synchronized (trackingEvents) {
            return new ArrayList<Map<String, Object>>(trackingEvents);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        // Body parameters override query parameters of the same name, e.g. query client_id=a with
        // body client_id=b gives b; a tracking body is JSON, so only its query is parsed.
        if (!path.equals("/tracking")) {
            params.putAll(parse(body));
        }
        // Only token requests log their grant type, e.g. "POST /connect/token
        // grant_type=refresh_token"; a missing one logs as null.
        String grant = path.equals("/connect/token") ? " grant_type=" + params.get("grant_type") : "";
        requests.add(exchange.getRequestMethod() + " " + path + grant);
        try {
            switch (path) {
                case "/connect/upidtoken":
                    upidToken(exchange, params);
                    break;
                case "/connect/auth":
                    auth(exchange, params);
                    break;
                case "/connect/token":
                    token(exchange, params);
                    break;
                case "/connect/logout":
                    logout(exchange, params);
                    break;
                case "/proxy/identity/pids/me":
                    pid(exchange);
                    break;
                case "/proxy/identity/pids/me/personas":
                    personas(exchange);
                    break;
                case "/tracking":
                    tracking(exchange, body);
                    break;
                default:
                    error(exchange, 404, "not_found", path);
            }
        } finally {
            // Closing in finally ends the exchange even when a handler throws.
            exchange.close();
        }
    }

    private void upidToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        // Only the id is checked; a UPID token needs no secret.
        if (!clientId.equals(params.get("client_id"))) {
            error(exchange, 400, "invalid_client", "unknown client");
            return;
        }
        // The token is answered as bare text, not JSON.
        String upidToken = "upid-" + UUID.randomUUID();
        upidTokens.put(upidToken, new Account(nextPid.getAndIncrement(), null, null));
        send(exchange, 200, upidToken);
    }

    private void auth(HttpExchange exchange, Map<String, String> params) throws IOException {
        // Any client_id passes here, unlike token, which needs both id and secret to match.
        if (!"code".equals(params.get("response_type")) || params.get("client_id") == null) {
            error(exchange, 400, "invalid_request", "response_type=code and client_id are needed");
            return;
        }
        String loginType = params.get("mobile_login_type");
        Account account = null;
        if ("mobile_game_UPID".equals(loginType)) {
            // String.valueOf turns a missing token into the key "null", which is never stored, so
            // it is refused instead of throwing, as ConcurrentHashMap.get(null) would.
            account = upidTokens.get(String.valueOf(params.get("mobile_UPIDToken")));
        } else if ("mobile_game_facebook".equals(loginType)) {
            String facebookToken = params.get("fb_token");
            // An empty token or the text "null" makes no account and ends in invalid_grant.
            if (facebookToken != null && facebookToken.length() > 0 && !facebookToken.equals("null")) {
                account = facebookAccounts.computeIfAbsent(facebookToken, t -> new Account(nextPid.getAndIncrement(), null, null));
            }
        } else if (loginType == null) {
            Token token = accessTokens.get(String.valueOf(params.get("access_token")));
            account = token != null && token.valid() ? token.account : null;
        }
        if (account == null) {
            error(exchange, 400, "invalid_grant", "credential not recognised");
            return;
        }
        String code = "code-" + UUID.randomUUID();
        codes.put(code, account);
        json(exchange, 200, Collections.singletonMap("code", code));
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        // The client check comes first, so a wrong id or secret gets invalid_client even with a
        // good grant.
        if (!clientId.equals(params.get("client_id")) || !clientSecret.equals(params.get("client_secret"))) {
            error(exchange, 400, "invalid_client", "unknown client");
            return;
        }
        String grantType = String.valueOf(params.get("grant_type"));
        Account account = null;
        if (grantType.equals("authorization_code")) {
            // remove makes a second exchange of the same code find nothing and get invalid_grant.
            account = codes.remove(String.valueOf(params.get("code")));
        } else if (grantType.equals("refresh_token")) {
            Token refresh = refreshTokens.get(String.valueOf(params.get("refresh_token")));
            account = refresh != null && refresh.valid() ? refresh.account : null;
        } else if (grantType.equals("password")) {
            String username = params.get("username");
            String password = params.get("password");
            if (username != null && username.length() > 0 && password != null && password.length() > 0) {
                // The lambda keeps the first password for the name; a later login with another
                // password reaches the comparison and is refused.
                Account known = originAccounts.computeIfAbsent(username, u -> new Account(nextPid.getAndIncrement(), u, password));
                account = known.password.equals(password) ? known : null;
            }
        } else {
            error(exchange, 400, "unsupported_grant_type", grantType);
            return;
        }
        if (account == null) {
            error(exchange, 400, "invalid_grant", "grant not recognised");
            return;
        }
        String accessToken = "at-" + UUID.randomUUID();
        // Earlier access tokens of the account are kept, so all stay valid until expiry or logout.
        accessTokens.put(accessToken, new Token(account, ACCESS_TOKEN_SECONDS));
        // A refresh token stays the same until it expires or is revoked.
        String refreshToken = grantType.equals("refresh_token") ? params.get("refresh_token") : "rt-" + UUID.randomUUID();
        // putIfAbsent keeps the original Token of a reused refresh token, so its expiry does not
        // move forward; a new rt- value gets a full 30 days.
        refreshTokens.putIfAbsent(refreshToken, new Token(account, REFRESH_TOKEN_SECONDS));
        HashMap<String, Object> tokens = new HashMap<String, Object>();
        tokens.put("access_token", accessToken);
        tokens.put("refresh_token", refreshToken);
        tokens.put("token_type", "Bearer");
        tokens.put("expires_in", ACCESS_TOKEN_SECONDS);
        // Read back from the map, so a refresh token reused one day after issue reports 2,592,000
        // - 86,400 = 2,505,600.
        tokens.put("refresh_token_expires_in", refreshTokens.get(refreshToken).remainingSeconds());
        json(exchange, 200, tokens);
    }

    private void logout(HttpExchange exchange, Map<String, String> params) throws IOException {
        // Validity is not checked, so an expired access token can still be logged out.
        Token token = accessTokens.remove(String.valueOf(params.get("access_token")));
        if (token == null) {
            error(exchange, 400, "invalid_grant", "access token not recognised");
            return;
        }
        // Every refresh token of the account is revoked, but its other access tokens stay valid.
        refreshTokens.values().removeIf(refresh -> refresh.account == token.account);
        json(exchange, 200, new HashMap<String, Object>());
    }

    private Account bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The scheme must be exactly "Bearer " with one space; substring(7) drops those seven
        // characters.
        Token token = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
        return token != null && token.valid() ? token.account : null;
    }

    private void pid(HttpExchange exchange) throws IOException {
        Account account = bearer(exchange);
        if (account == null) {
            error(exchange, 401, "invalid_token", "access token not recognised");
            return;
        }
        HashMap<String, Object> pid = new HashMap<String, Object>();
        pid.put("pidId", account.pidId);
        pid.put("email", account.email);
        json(exchange, 200, Collections.singletonMap("pid", pid));
    }

    private void personas(HttpExchange exchange) throws IOException {
        Account account = bearer(exchange);
        if (account == null) {
            error(exchange, 401, "invalid_token", "access token not recognised");
            return;
        }
        HashMap<String, Object> persona = new HashMap<String, Object>();
        // pidId 1000000001 gives personaId 1000000002, name player1000000001 and displayName
        // Player 1000000001.
        persona.put("personaId", account.pidId + 1);
        persona.put("name", "player" + account.pidId);
        persona.put("displayName", "Player " + account.pidId);
        persona.put("namespaceName", "cem_ea_id");
        json(exchange, 200, Collections.singletonMap("personas", Collections.singletonMap("persona", Collections.singletonList(persona))));
    }

    @SuppressWarnings("unchecked")
    private void tracking(HttpExchange exchange, String body) throws IOException {
        // Printing comes before parsing, so the raw body shows even when it is not valid JSON.
        System.out.println("[tracking stand-in] " + body);
        // Gson parses JSON numbers to Double in a raw HashMap, and an empty body gives null, which
        // is added as an entry.
        trackingEvents.add(new Gson().fromJson(body, HashMap.class));
        json(exchange, 200, new HashMap<String, Object>());
    }

    private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
        HashMap<String, Object> answer = new HashMap<String, Object>();
        answer.put("error", error);
        answer.put("error_description", description);
        json(exchange, status, answer);
    }

    private static void json(HttpExchange exchange, int status, Object answer) throws IOException {
        // Headers must be set before send calls sendResponseHeaders.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, new Gson().toJson(answer));
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // The length counts UTF-8 bytes, not characters, as Content-Length needs.
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop ends when read returns -1 at end of stream.
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * Splits on & and each pair's first =, so "a=b=c" gives a to "b=c", a bare "flag" gives flag
     * to "", and a repeated key keeps its last value; a null or empty query gives an empty map
     * that handle can still fill.
     */
    private static Map<String, String> parse(String query) throws IOException {
        HashMap<String, String> params = new HashMap<String, String>();
        if (query != null && query.length() > 0) {
            for (String pair : query.split("&")) {
                int split = pair.indexOf('=');
                String key = split < 0 ? pair : pair.substring(0, split);
                String value = split < 0 ? "" : pair.substring(split + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }
}
