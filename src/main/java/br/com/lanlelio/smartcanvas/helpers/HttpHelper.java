/*
 * Builds and runs the app's REST calls over one shared OkHttp client, which holds a disk cache.
 * initialize configures that client, installs the interceptors and stores the NetworkUtils that
 * cacheControlFor reads later. The build*Url methods assemble endpoint URLs from AppHelper's
 * authorities and the tenant id. The *Call methods pair a URL with a header set and a body, and
 * createCall turns them into a Request wrapped in an HttpCall. readBody, readJsonObject and
 * readJsonArray then turn a finished Response into a string or JSON. HttpCall keeps one Request
 * and the latest Call made from it, so a call can be cancelled, re-enqueued or retried against the
 * same callback.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.util.Log;
import android.util.Pair;

import br.com.lanlelio.smartcanvas.helpers.interceptors.GzipRequestInterceptor;
import br.com.lanlelio.smartcanvas.helpers.interceptors.InvalidTokenInterceptor;
import br.com.lanlelio.smartcanvas.helpers.interceptors.NetworkErrorInterceptorHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.MatchesJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DeviceUtils;
import br.com.lanlelio.smartcanvas.utils.LanguageUtils;
import br.com.lanlelio.smartcanvas.utils.NetworkUtils;

import com.google.common.collect.Lists;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.Proxy;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Sent as User-Agent by every header builder here; it is the constant from ConstantsHelper
     * with "gzip/" put in front.
     */
    public static final String userAgent = String.format("gzip/%s", ConstantsHelper.userAgent);
    /**
     * Disk cache in the application's cache directory, capped at 8 * 1024 * 1024 = 8,388,608 bytes
     * (8 MiB); it is only attached to the client inside initialize, and clearCache empties it.
     */
    private static final Cache httpCache = new Cache(AppHelper.getApplication().getCacheDir(), 8 * 1024 * 1024);
    /**
     * The single client behind every Call made in this class; HttpCall.createCall reads this field
     * directly, so any setting changed here applies to all later calls.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Used when the device is online and forceUpdate is false: a cached response up to 8 minutes
     * old may be served, and a stale one up to 8 minutes past expiry is still accepted.
     */
    private static final CacheControl shortCacheControl = new CacheControl.Builder().maxAge(8, TimeUnit.MINUTES).maxStale(8, TimeUnit.MINUTES).build();
    /**
     * Used when the device is offline and forceUpdate is false: 60 * 24 * 7 = 10,080 minutes, so
     * cached responses up to one week old, or one week stale, are still served.
     */
    private static final CacheControl longCacheControl = new CacheControl.Builder().maxAge(60 * 24 * 7, TimeUnit.MINUTES).maxStale(60 * 24 * 7, TimeUnit.MINUTES).build();
    /**
     * Set at the end of initialize; cacheControlFor dereferences it whenever forceUpdate is false,
     * so initialize must run before any such call is built.
     */
    private static NetworkUtils networkUtils;

    /**
     * Exposes the shared, mutable client; changes made through it affect every HttpCall created
     * afterwards.
     */
    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Sets cache, proxy, cookies, protocols, pool, timeouts and interceptors on the shared client,
     * then keeps networkUtils for cache decisions. With ignoreSsl true it replaces the socket
     * factory and hostname verifier through disableCertificateChecks.
     */
    public static void initialize(NetworkUtils networkUtils, boolean ignoreSsl) {
        // Proxy.NO_PROXY sends every request directly, bypassing any system proxy. OkHttp requires
        // HTTP_1_1 to be in the protocol list. The pool keeps up to 32 idle connections for
        // 240,000 ms, which is 4 minutes.
        httpClient
                .setCache(httpCache)
                .setProxy(Proxy.NO_PROXY)
                .setCookieHandler(CookieHandler.getDefault())
                .setProtocols(Lists.newArrayList(Protocol.HTTP_1_1, Protocol.HTTP_2, Protocol.SPDY_3))
                .setConnectionPool(new ConnectionPool(32, 240000l));
        // A RuntimeException from disableCertificateChecks stops initialize here, before timeouts,
        // interceptors and networkUtils are set.
        if (ignoreSsl) {
            disableCertificateChecks(httpClient);
        }
        // Each of the connect, write and read timeouts is 32 seconds, so a stalled request fails
        // with an IOException after that time.
        httpClient.setConnectTimeout(32, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(32, TimeUnit.SECONDS);
        httpClient.setReadTimeout(32, TimeUnit.SECONDS);
        // With retries off, a failed connection reaches the caller or the interceptors as a
        // failure; HttpCall.retry is the explicit way to run the request again.
        httpClient.setRetryOnConnectionFailure(false);
        // Add interceptors once HTTP Client is properly set.
        addInterceptors(
                new InvalidTokenInterceptor(),
                new NetworkErrorInterceptorHelper(),
                new GzipRequestInterceptor()
        );

        // Stored last, so a call built while initialize is still running would see a null
        // networkUtils if forceUpdate is false.
        HttpHelper.networkUtils = networkUtils;
    }

    /**
     * Builds an SSL context from the platform's default trust store and default hostname verifier
     * and installs both on the given client. Any failure in getting or initializing the factory or
     * context is rethrown as an unchecked RuntimeException.
     */
    private static void disableCertificateChecks(OkHttpClient httpClient) {
        // Use the platform's default trust managers to validate certificate chains.
        try {
            // Passing a null KeyStore makes the factory load the platform's default trusted
            // certificates.
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Install the default trust managers.
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is offered; the trust managers come
            // from the factory above.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
            // Create an ssl socket factory with the default trust managers.
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            httpClient.setSslSocketFactory(sslSocketFactory);
            // Hostnames are checked with the same default verifier that HttpsURLConnection uses.
            httpClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            // Wrapping keeps the method free of checked exceptions, at the cost of failing
            // initialize as a whole.
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends to the client's live interceptor list, so interceptors run in the order they were
     * added across all calls; a second initialize would add another copy of each of the three.
     */
    public static void addInterceptors(Interceptor... interceptors) {
        List<Interceptor> interceptorList = httpClient.interceptors();
        for (Interceptor interceptor : interceptors) {
            // Application interceptors added here see every request made by httpClient, including
            // those from HttpCall.retry.
            interceptorList.add(interceptor);
        }
    }

    public static HttpUrl buildAuthTokenUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("auth")
                .addEncodedPathSegment("token");
        return builder.build();
    }

    /**
     * Builds the same path as buildAuthTokenUrl (…/v1/auth/token); loginWithGoogle differs from
     * createTokenCall only in its headers.
     */
    public static HttpUrl buildAuthTokenUrlV2() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("auth")
                .addEncodedPathSegment("token");
        return builder.build();
    }

    public static HttpUrl buildRefreshTokenUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("auth")
                .addEncodedPathSegment("refresh-token");
        return builder.build();
    }

    /**
     * Same shape as the refresh URL, ending in revoke-token instead of refresh-token.
     */
    public static HttpUrl buildRevokeTokenUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("auth")
                .addEncodedPathSegment("revoke-token");
        return builder.build();
    }


    /**
     * Appends locale, q and limit as already-encoded query parameters, so the search text in token
     * is not escaped further here; for cardsLimit 20 the query ends with limit=20.
     */
    public static HttpUrl buildSearchCardsUrl(String token, int cardsLimit) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag())
                .addEncodedQueryParameter("q", token)
                .addEncodedQueryParameter("limit", String.valueOf(cardsLimit));
        return builder.build();
    }

    /**
     * Adds the path cards/user/pins plus the detected locale tag; no paging parameters are sent.
     */
    public static HttpUrl buildUserPinsUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment("user")
                .addEncodedPathSegment("pins")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * Note that relatedCardsLimit goes to the limit parameter and cardCommentsLimit to
     * maxComments, the reverse of the argument order, so for (id, 5, 10) the query reads
     * maxComments=10&limit=5.
     */
    public static HttpUrl buildCardUrl(String cardId, int relatedCardsLimit, int cardCommentsLimit) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag())
                .addEncodedQueryParameter("maxComments", String.valueOf(cardCommentsLimit))
                .addEncodedQueryParameter("limit", String.valueOf(relatedCardsLimit));
        return builder.build();
    }

    /**
     * Comments of one card: …/cards/<cardId>/comments with locale and maxComments, e.g.
     * cardCommentsLimit 10 gives maxComments=10.
     */
    public static HttpUrl buildCardCommentsUrl(String cardId, int cardCommentsLimit) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("comments")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag())
                .addEncodedQueryParameter("maxComments", String.valueOf(cardCommentsLimit));
        return builder.build();
    }

    /**
     * …/cards/<cardId>/like with the locale; likeCardCall sends a PUT to it.
     */
    public static HttpUrl buildCardLikeUrl(String cardId) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("like")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * Builds the same URL as buildCardLikeUrl; unlikeCardCall sends a DELETE to it.
     */
    public static HttpUrl buildCardLikeUrlAlt(String cardId) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("like")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * …/cards/<cardId>/dislike with the locale; dislikeCardCall sends a PUT to it.
     */
    public static HttpUrl buildCardDislikeUrl(String cardId) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("dislike")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * Same URL as buildCardDislikeUrl; undislikeCardCall sends a DELETE to it.
     */
    public static HttpUrl buildCardDislikeUrlAlt(String cardId) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("dislike")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * …/cards/<cardId>/pin with the locale; pinCardCall sends a PUT to it.
     */
    public static HttpUrl buildCardPinUrl(String cardId) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("pin")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * Same URL as buildCardPinUrl; unpinCardCall sends a DELETE to it.
     */
    public static HttpUrl buildCardPinUrlAlt(String cardId) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("pin")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * Comments path without maxComments, used as the POST target for new comments.
     */
    public static HttpUrl buildCardCommentsUrlPlain(String cardId) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("comments")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * Addresses one comment under a card; commentKey is inserted as an already-encoded segment,
     * like cardId.
     */
    public static HttpUrl buildCommentUrl(String cardId, String commentKey) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId)
                .addEncodedPathSegment("comments")
                .addEncodedPathSegment(commentKey)
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * The cards collection with the locale only; both createCardCall and updateCardCall send their
     * PUT here.
     */
    public static HttpUrl buildCardsUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedQueryParameter("locale", LanguageUtils.getExistingInstance().detectLocale().toLocaleTag());
        return builder.build();
    }

    /**
     * One card without any query parameters, not even the locale; deleteCardCall uses it.
     */
    public static HttpUrl buildCardUrlById(String cardId) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("cards")
                .addEncodedPathSegment(cardId);
        return builder.build();
    }

    /**
     * Targets a separate host made by putting "notification-dot-" in front of the main authority,
     * and a different path layout: api/tenants/<tenant>/notification/v1/subscriptions.
     */
    public static HttpUrl buildSubscriptionsUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host("notification-dot-" + AppHelper.getAppspotAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment("tenants")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("notification")
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("subscriptions");
        return builder.build();
    }

    /**
     * Uses the second authority from AppHelper rather than the main one; the path is
     * api/<tenant>/v1/people.
     */
    public static HttpUrl buildUserUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getSensediaAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("people");
        return builder.build();
    }

    /**
     * Paging over matches on the second authority; limit 20 and offset 40 produce
     * …/matches?limit=20&offset=40.
     */
    public static HttpUrl buildMatchesUrl(int limit, int offset) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getSensediaAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("matches")
                .addEncodedQueryParameter("limit", String.valueOf(limit))
                .addEncodedQueryParameter("offset", String.valueOf(offset));
        return builder.build();
    }

    /**
     * The mnemonic goes through addPathSegment, which percent-encodes it, while the action is the
     * enum constant's name lower-cased, so a constant named FOO becomes the segment foo.
     */
    public static HttpUrl buildMatchUrl(Person person, MatchesJob.MatchAction action) {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getSensediaAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("matches")
                .addPathSegment(person.getCard().getMnemonic())
                .addEncodedPathSegment(action.name().toLowerCase());
        return builder.build();
    }

    /**
     * Fixed path …/matches/related on the second authority, with no query parameters.
     */
    public static HttpUrl buildRelatedUrl() {
        HttpUrl.Builder builder = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getSensediaAuthority())
                .addEncodedPathSegment("api")
                .addEncodedPathSegment(AppHelper.getTenantId())
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("matches")
                .addEncodedPathSegment("related");
        return builder.build();
    }

    /**
     * Token request with device headers and an empty POST body; forceUpdate true makes it bypass
     * the cache.
     */
    public static HttpCall createTokenCall() throws Exception {
        HttpUrl url = buildAuthTokenUrl();
        return createCall(url, defaultHeaders(), HttpMethod.POST, emptyBody(), true);
    }

    /**
     * Same endpoint as createTokenCall, but the headers carry a provider name and the OAuth2
     * token.
     */
    public static HttpCall loginWithGoogle(String oAuth2Token) throws Exception {
        HttpUrl url = buildAuthTokenUrlV2();
        return createCall(url, oAuthHeaders("googleplus", oAuth2Token), HttpMethod.POST, emptyBody(), true);
    }

    /**
     * Sends the user's refresh token in a header; a null user still builds a call, carrying the
     * marker value from refreshHeaders.
     */
    public static HttpCall refreshTokenCall(User user) throws Exception {
        HttpUrl url = buildRefreshTokenUrl();
        return createCall(url, refreshHeaders(user), HttpMethod.POST, emptyBody(), true);
    }

    /**
     * Same header set as refreshTokenCall, posted to the revoke endpoint.
     */
    public static HttpCall revokeTokenCall(User user) throws Exception {
        HttpUrl url = buildRevokeTokenUrl();
        return createCall(url, refreshHeadersAlt(user), HttpMethod.POST, emptyBody(), true);
    }

    /**
     * GET with a null body; forceUpdate chooses between network-only and the cache policies in
     * cacheControlFor. The current user is read from UserManager at build time, so a later token
     * change is not reflected in this call.
     */
    public static HttpCall searchCardsCall(String token, int cardsLimit, boolean forceUpdate) throws Exception {
        HttpUrl url = HttpHelper.buildSearchCardsUrl(token, cardsLimit);
        return createCallNoBody(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.GET, forceUpdate);
    }

    /**
     * Fetches one card with its related cards and comments; the cache policy follows forceUpdate
     * as in searchCardsCall.
     */
    public static HttpCall getCardCall(String cardId, int relatedCardsLimit, int cardCommentsLimit, boolean forceUpdate) throws Exception {
        HttpUrl url = HttpHelper.buildCardUrl(cardId, relatedCardsLimit, cardCommentsLimit);
        return createCallNoBody(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.GET, forceUpdate);
    }

    /**
     * GET of the user's pinned cards with the current user's auth headers.
     */
    public static HttpCall getPinsCall(boolean forceUpdate) throws Exception {
        HttpUrl url = HttpHelper.buildUserPinsUrl();
        return createCallNoBody(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.GET, forceUpdate);
    }

    /**
     * GET of a card's comments, limited by cardCommentsLimit.
     */
    public static HttpCall getCardCommentsCall(String cardId, int cardCommentsLimit, boolean forceUpdate) throws Exception {
        HttpUrl url = HttpHelper.buildCardCommentsUrl(cardId, cardCommentsLimit);
        return createCallNoBody(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.GET, forceUpdate);
    }

    /**
     * PUT with an empty body; OkHttp rejects a null body for PUT and POST, which is why emptyBody
     * is passed instead of null.
     */
    public static HttpCall likeCardCall(String cardId) throws Exception {
        HttpUrl url = HttpHelper.buildCardLikeUrl(cardId);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.PUT, emptyBody(), true);
    }

    /**
     * Same URL as likeCardCall, undone with DELETE.
     */
    public static HttpCall unlikeCardCall(String cardId) throws Exception {
        HttpUrl url = HttpHelper.buildCardLikeUrlAlt(cardId);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.DELETE, emptyBody(), true);
    }

    /**
     * PUT of an empty body to the dislike path.
     */
    public static HttpCall dislikeCardCall(String cardId) throws Exception {
        HttpUrl url = HttpHelper.buildCardDislikeUrl(cardId);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.PUT, emptyBody(), true);
    }

    /**
     * DELETE on the dislike path, reverting dislikeCardCall.
     */
    public static HttpCall undislikeCardCall(String cardId) throws Exception {
        HttpUrl url = HttpHelper.buildCardDislikeUrlAlt(cardId);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.DELETE, emptyBody(), true);
    }

    /**
     * PUT of an empty body to the pin path.
     */
    public static HttpCall pinCardCall(String cardId) throws Exception {
        HttpUrl url = HttpHelper.buildCardPinUrl(cardId);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.PUT, emptyBody(), true);
    }

    /**
     * DELETE on the pin path, reverting pinCardCall.
     */
    public static HttpCall unpinCardCall(String cardId) throws Exception {
        HttpUrl url = HttpHelper.buildCardPinUrlAlt(cardId);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.DELETE, emptyBody(), true);
    }

    /**
     * POSTs {"body": commentBody} as JSON to the card's comments collection.
     */
    public static HttpCall postCommentCall(String cardId, String commentBody) throws Exception {
        HttpUrl url = HttpHelper.buildCardCommentsUrlPlain(cardId);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.POST, commentRequestBody(commentBody), true);
    }

    /**
     * DELETE of one comment; the body is empty rather than null.
     */
    public static HttpCall deleteCommentCall(String cardId, String commentKey) throws Exception {
        HttpUrl url = HttpHelper.buildCommentUrl(cardId, commentKey);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.DELETE, emptyBody(), true);
    }

    /**
     * PUT of the card JSON from postCard to the cards collection.
     */
    public static HttpCall createCardCall(PostCardHelper postCard) throws Exception {
        HttpUrl url = HttpHelper.buildCardsUrl();
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.PUT, cardRequestBody(postCard), true);
    }

    /**
     * Built exactly like createCardCall: same URL, method and body, so create and update differ
     * only in what postCard.toJson produces.
     */
    public static HttpCall updateCardCall(PostCardHelper postCard) throws Exception {
        HttpUrl url = HttpHelper.buildCardsUrl();
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.PUT, cardRequestBody(postCard), true);
    }

    /**
     * DELETE of a card by id on a URL without locale.
     */
    public static HttpCall deleteCardCall(String cardId) throws Exception {
        HttpUrl url = HttpHelper.buildCardUrlById(cardId);
        return createCall(url, authHeaders(UserManager.getInstance().getUser()), HttpMethod.DELETE, emptyBody(), true);
    }

    /**
     * Registers the device for notifications using the given user rather than UserManager's
     * current one; the body comes from deviceRequestBody.
     */
    public static HttpCall registerDeviceCall(User user) throws Exception {
        HttpUrl url = HttpHelper.buildSubscriptionsUrl();
        return createCall(url, authHeaders(user), HttpMethod.POST, deviceRequestBody(user.getGCMToken(), user.getAuthUser()), true);
    }

    /**
     * PUT of the user profile JSON to the people endpoint, sent with userHeaders rather than
     * authHeaders.
     */
    public static HttpCall updateUserCall(User user) throws Exception {
        HttpUrl url = HttpHelper.buildUserUrl();
        return createCall(url, userHeaders(user), HttpMethod.PUT, userRequestBody(user), true);
    }

    /**
     * Always network-only, because forceUpdate is passed as true.
     */
    public static HttpCall getMatchesCall(int limit, int offset) throws Exception {
        HttpUrl url = HttpHelper.buildMatchesUrl(limit, offset);
        User user = UserManager.getInstance().getUser();
        return createCallNoBody(url, userHeaders(user), HttpMethod.GET, true);
    }

    /**
     * Builds the URL from the Person returned by card.getBlock(Person.class, 0) and sends a PUT
     * with an empty body.
     */
    public static HttpCall updateMatchCall(Card card, MatchesJob.MatchAction action) throws Exception {
        HttpUrl url = HttpHelper.buildMatchUrl(card.getBlock(Person.class, 0), action);
        User user = UserManager.getInstance().getUser();
        return createCall(url, userHeaders(user), HttpMethod.PUT, emptyBody(), true);
    }

    /**
     * Always network-only GET of related matches with userHeaders.
     */
    public static HttpCall getRelatedCall() throws Exception {
        HttpUrl url = HttpHelper.buildRelatedUrl();
        User user = UserManager.getInstance().getUser();
        return createCallNoBody(url, userHeaders(user), HttpMethod.GET, true);
    }

    /**
     * Removes every entry from the disk cache; an IOException is printed and otherwise ignored.
     */
    public static void clearCache() {
        try {
            httpCache.evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Headers for requests made before the user has a token: JSON content negotiation plus the
     * device id and description. The custom names are lower-cased, e.g. "x-device-id"; header
     * names are case-insensitive in HTTP.
     */
    public static Headers defaultHeaders() {
        return new Headers.Builder()
                .add("User-Agent", userAgent)
                .add("Content-Type", "application/json")
                .add("Accept-Charset", "UTF-8")
                .add("Connection", "keep-alive")
                .add("Accept", "application/json")
                .add("X-Device-ID".toLowerCase(), DeviceUtils.getInstance().getDeviceId())
                .add("X-Device-UA".toLowerCase(), DeviceUtils.getInstance().getDeviceDescription())
                .build();
    }

    /**
     * Same as defaultHeaders plus the provider name and the OAuth2 token, both under lower-cased
     * custom names.
     */
    public static Headers oAuthHeaders(String provider, String token) {
        return new Headers.Builder()
                .add("User-Agent", userAgent)
                .add("Content-Type", "application/json")
                .add("Accept-Charset", "UTF-8")
                .add("Connection", "keep-alive")
                .add("Accept", "application/json")
                .add("X-Device-ID".toLowerCase(), DeviceUtils.getInstance().getDeviceId())
                .add("X-Device-UA".toLowerCase(), DeviceUtils.getInstance().getDeviceDescription())
                .add("X-Auth-Service-Provider".toLowerCase(), provider)
                .add("X-Auth-OAuth2-Token".toLowerCase(), token)
                .build();
    }

    /**
     * Carries only the refresh token besides the common JSON headers; no device headers are added.
     */
    public static Headers refreshHeaders(User user) {
        // Headers.Builder rejects null values, so a null user is replaced with a fixed marker
        // string rather than failing here.
        String refreshToken = user != null ? user.getRefreshToken() : "### NULL ###";
        return new Headers.Builder()
                .add("User-Agent", userAgent)
                .add("Content-Type", "application/json")
                .add("Accept-Charset", "UTF-8")
                .add("Connection", "keep-alive")
                .add("Accept", "application/json")
                .add("X-Auth-Refresh-Token".toLowerCase(), refreshToken)
                .build();
    }

    /**
     * Produces the same header set as refreshHeaders, used for the revoke call.
     */
    public static Headers refreshHeadersAlt(User user) {
        String refreshToken = user != null ? user.getRefreshToken() : "### NULL ###";
        return new Headers.Builder()
                .add("User-Agent", userAgent)
                .add("Content-Type", "application/json")
                .add("Accept-Charset", "UTF-8")
                .add("Connection", "keep-alive")
                .add("Accept", "application/json")
                .add("X-Auth-Refresh-Token".toLowerCase(), refreshToken)
                .build();
    }

    /**
     * Sends the same token twice, once as "X-Auth-Token" and once as "x-access-token".
     */
    public static Headers authHeaders(User user) {
        // A null user yields the marker string as the token value instead of throwing.
        String authToken = user != null ? user.getAuthToken() : "### NULL ###";
        return new Headers.Builder()
                .add("User-Agent", userAgent)
                .add("Content-Type", "application/json")
                .add("Accept-Charset", "UTF-8")
                .add("Connection", "keep-alive")
                .add("Accept", "application/json")
                .add("X-Auth-Token", authToken)
                .add("X-Access-Token".toLowerCase(), authToken)
                .build();
    }

    /**
     * Header set for the people and matches endpoints: adds Content-Encoding, a client id, an
     * issuer and the access token, but not X-Auth-Token.
     */
    public static Headers userHeaders(User user) {
        String authToken = user != null ? user.getAuthToken() : "### NULL ###";
        return new Headers.Builder()
                .add("User-Agent", userAgent)
                .add("Content-Type", "application/json")
                .add("Accept-Charset", "UTF-8")
                .add("Connection", "keep-alive")
                .add("Accept", "application/json")
                .add("Content-Encoding", "text")
                .add("X-Client-ID".toLowerCase(), "YOUR_CLIENT_ID")
                .add("X-Issuer".toLowerCase(), "teamwork")
                .add("X-Access-Token".toLowerCase(), authToken)
                .build();
    }

    /**
     * Uses set rather than add, so any existing values of the two token headers are replaced
     * instead of duplicated; the given Headers is left as it is and a new one is returned.
     */
    public static Headers addAuthHeaders(Headers headers, User user) {
        String authToken = user != null ? user.getAuthToken() : "### NULL ###";
        return headers
                .newBuilder()
                .set("X-Auth-Token", authToken)
                .set("X-Access-Token".toLowerCase(), authToken)
                .build();
    }

    /**
     * Zero-length body with no media type; the Content-Type header comes only from the header set.
     */
    public static RequestBody emptyBody() {
        return RequestBody.create(null, new byte[]{});
    }

    /**
     * Serializes {"body": body}; JSONObject.put with a null value removes the key, giving {}.
     */
    public static RequestBody commentRequestBody(String body) throws Exception {
        JSONObject commentJSON = new JSONObject()
                .put("body", body);
        return RequestBody.create(jsonMediaType(), commentJSON.toString());
    }

    /**
     * Delegates serialization to postCardHelper.toJson and sends it as UTF-8 JSON.
     */
    public static RequestBody cardRequestBody(PostCardHelper postCardHelper) throws Exception {
        JSONObject cardJSON = postCardHelper.toJson();
        return RequestBody.create(jsonMediaType(), cardJSON.toString());
    }

    /**
     * JSON with registrationToken, personId, deviceId and deviceDescription; put drops a key whose
     * value is null.
     */
    public static RequestBody deviceRequestBody(String gcmToken, AuthUser authUser) throws Exception {
        JSONObject deviceJSON = new JSONObject()
                .put("registrationToken", gcmToken)
                .put("personId", authUser.getPersonId())
                .put("deviceId", DeviceUtils.getInstance().getDeviceId())
                .put("deviceDescription", DeviceUtils.getInstance().getDeviceDescription());
        return RequestBody.create(jsonMediaType(), deviceJSON.toString());
    }

    /**
     * email uses put, while the other fields use putOpt and are left out when null; deviceType is
     * always "android".
     */
    public static RequestBody userRequestBody(User user) throws Exception {
        JSONObject userJson = new JSONObject()
                .put("email", user.getEmail())
                .putOpt("imageURL", user.getPhotoUrl())
                .putOpt("displayName", user.getDisplayName())
                .putOpt("backgroundImageURL", user.getCover())
                .putOpt("deviceIdentifier", user.getGCMToken())
                .putOpt("deviceType", "android");
        return RequestBody.create(jsonMediaType(), userJson.toString());
    }

    /**
     * Parsed on each call; every JSON body in this class uses this media type.
     */
    public static MediaType jsonMediaType() {
        return MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Passes a null body, which OkHttp accepts for GET but rejects for POST and PUT.
     */
    public static HttpCall createCallNoBody(HttpUrl url, Headers headers, HttpMethod method, boolean forceUpdate) throws Exception {
        return createCall(url, headers, method, null, forceUpdate);
    }

    /**
     * Builds the Request with the given headers, method, body and cache policy and wraps it
     * without executing it. A null url gives an HttpCall with a null request, whose execute then
     * returns null.
     */
    public static HttpCall createCall(HttpUrl url, Headers headers, HttpMethod method, RequestBody body, boolean forceUpdate) throws Exception {
        Request request = url != null ? new Request.Builder()
                .url(url)
                .headers(headers)
                .method(method.getName(), body)
                .cacheControl(cacheControlFor(forceUpdate))
                .tag(url)
                .build() : null;
        // Logs the method and full URL of every call built here, or "NULL" when there is no
        // request.
        Log.i(HttpHelper.class.getSimpleName(), String.format("REQUEST (%s): %s", method.getName(), request != null ? request.urlString() : "NULL"));
        // No network work happens here; the returned HttpCall only runs when execute or enqueue is
        // called.
        return wrapCall(request);
    }

    /**
     * The wrapper starts with no Call; one is created on execute or enqueue.
     */
    public static HttpCall wrapCall(Request request) {
        return new HttpCall(request);
    }

    /**
     * Returns a new Request with the same URL, headers, body, tag and cache policy, or null for
     * null.
     */
    public static Request cloneRequest(Request request) {
        return request != null ? request.newBuilder().build() : null;
    }

    /**
     * Runs the call synchronously on the calling thread and may return null when the call has no
     * request.
     */
    public static Response executeCall(HttpCall call) throws Exception {
        return call.execute();
    }

    /**
     * Returns the whole body as a string for a successful response; for any other it closes the
     * body and throws "code (message)", e.g. a 404 with a blank message gives "404 (Unknown
     * error.)".
     */
    public static String readBody(Response response) throws Exception {
        // isSuccessful covers status codes 200 to 299; anything else takes the error path.
        if (response == null || !response.isSuccessful()) {
            closeResponse(response);
            throw new Exception(String.format("%d (%s)", response.code(), StringUtils.defaultIfBlank(response.message(), "Unknown error.")));
        }
        // string() reads and closes the body, so the same response body cannot be read again
        // afterwards.
        String str = response.body().string();
        return str;
    }

    /**
     * Throws if the status is not successful or the body is not a JSON object.
     */
    public static JSONObject readJsonObject(Response response) throws Exception {
        String responseStr = HttpHelper.readBody(response);
        return new JSONObject(responseStr);
    }

    /**
     * Same as readJsonObject, but the body must be a JSON array.
     */
    public static JSONArray readJsonArray(Response response) throws Exception {
        String responseStr = HttpHelper.readBody(response);
        return new JSONArray(responseStr);
    }

    /**
     * Null-tolerant close; any exception from closing is printed and swallowed.
     */
    public static void closeResponse(Response response) {
        if (response != null) {
            try {
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the send and receive times that OkHttp records in the response headers; if either is
     * missing or not a number, both dates fall back to the current time.
     */
    public static Pair<Date, Date> getResponseTimes(Response response) throws Exception {
        if (response == null || !response.isSuccessful()) {
            throw new Exception(String.format("%s ( %d )", response.message(), response.code()));
        } else {
            Pair<Date, Date> dates;
            Headers headers = response.headers();
            try {
                // A missing header makes Long.valueOf(null) throw NumberFormatException, which
                // sends control to the fallback below.
                Date timeSen = new Date(Long.valueOf(headers.get("OkHttp-Sent-Millis")));
                Date timeRec = new Date(Long.valueOf(headers.get("OkHttp-Received-Millis")));
                dates = new Pair<>(timeSen, timeRec);
            } catch (Exception e) {
                Date now = new Date();
                dates = new Pair<>(now, now);
            }
            return dates;
        }
    }

    /**
     * forceUpdate true means network only; otherwise online uses the 8-minute policy and offline
     * the one-week policy, so for forceUpdate false and no connection a response cached six days
     * ago is still served.
     */
    private static CacheControl cacheControlFor(boolean forceUpdate) {
        return forceUpdate ? CacheControl.FORCE_NETWORK : networkUtils.isConnected() ? shortCacheControl : longCacheControl;
    }

    /**
     * Maps each method to the string handed to Request.Builder.method; the string equals the
     * constant's name.
     */
    public static enum HttpMethod {

        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE");

        private final String name;

        HttpMethod(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Tells where a response came from, based on OkHttp's networkResponse and cacheResponse links.
     */
    public static enum ResponseType {
        Cache,
        Network;

        /**
         * Checks networkResponse first, so a conditional request that was validated over the
         * network counts as Network even when a cached response is attached; a null response, or
         * one with neither link, yields null.
         */
        public static ResponseType fromResponse(Response executed) {
            ResponseType type = null;
            if (executed != null) {
                if (executed.networkResponse() != null) {
                    type = ResponseType.Network;
                } else if (executed.cacheResponse() != null) {
                    type = ResponseType.Cache;
                }
            }
            return type;
        }
    }


    /**
     * Holds one Request and the Call most recently made from it, plus the callback that enqueue
     * forwards to. Calls are equal when their request URLs match, whatever the method, so
     * likeCardCall and unlikeCardCall for the same card compare equal.
     */
    public static class HttpCall {

        /**
         * Can be null when createCall was given a null URL; retry swaps it for a copy.
         */
        private Request request;
        /**
         * Replaced each time execute or enqueue runs; the status methods below read this latest
         * Call.
         */
        private Call call;
        /**
         * Read when a response arrives, not when the call was enqueued, so a later enqueue
         * redirects results of an earlier uncancelled call to the new callback.
         */
        private Callback callback;
        /**
         * Set false at each enqueue and true on response or failure; execute leaves it unchanged.
         */
        private boolean responseReceived;
        private long startTime = System.currentTimeMillis();
        /**
         * Counts the enqueues that actually reached the client; retries increase it too.
         */
        private int asyncCount;

        public HttpCall(Request request) {
            this.request = request;
            this.asyncCount = 0;
        }

        /**
         * Work is deferred: the new Call is created only once the previous one is cancelled, which
         * may happen on a background thread, so enqueue can return before anything is queued.
         */
        public void enqueue(final Callback callback) {
            // Cancels any previous call, then enqueues a new one that forwards to the callback.
            this.callback = callback;
            this.responseReceived = false;
            // Any earlier Call is cancelled before it is replaced, so at most one enqueued Call
            // from this HttpCall is meant to be live.
            runWhenCanceled(new CancelCallback() {
                @Override
                public void onCanceled() {
                    // A fresh Call is needed because an OkHttp Call can be executed or enqueued
                    // only once.
                    call = createCall();
                    // Enqueue request and wraps callback.
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            responseReceived = true;
                            if (HttpCall.this.callback != null) {
                                HttpCall.this.callback.onFailure(request, e);
                            }
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            responseReceived = true;
                            if (HttpCall.this.callback != null) {
                                HttpCall.this.callback.onResponse(response);
                            }
                        }
                    });
                    // Incremented after the Call has been handed to the client, then logged with
                    // this call's toString.
                    asyncCount++;
                    Log.i(HttpCall.class.getSimpleName(), String.format("(%s) ASYNC_EXECUTION_COUNT: %d", toString(), asyncCount));
                }
            });
        }

        /**
         * Unlike enqueue, this does not cancel an earlier Call and does not touch
         * responseReceived.
         */
        public Response execute() throws Exception {
            // Executes the request synchronously; returns null when there is no request.
            call = createCall();
            return call != null ? call.execute() : null;
        }

        /**
         * Does nothing when the request is null; otherwise the old Call is cancelled inside
         * enqueue before the copy is sent.
         */
        public void retry() {
            // Clones the request and enqueue it again.
            // Causes same callback.
            if (HttpCall.this.request != null) {
                // Replacing the request keeps the same URL, so equals and hashCode are unchanged.
                HttpCall.this.request = cloneRequest(HttpCall.this.request);
                enqueue(callback);
            }
        }

        /**
         * Returns null when there is no request; each call produces a new, unexecuted Call on the
         * shared client.
         */
        public Call createCall() {
            return HttpCall.this.request != null ? HttpHelper.httpClient.newCall(HttpCall.this.request) : null;
        }

        /**
         * The background path runs through AppHelper.runInBackground, so onCanceled may run on
         * another thread than the caller's.
         */
        public void runWhenCanceled(final CancelCallback cancelCallback) {
            // Cancels the current call, if any, in the background and then
            // notifies the callback; without a call the callback runs at once.
            if (HttpCall.this.call != null) {
                AppHelper.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            call.cancel();
                        } catch (Throwable e) {
                            Log.w(getClass().getSimpleName(), "Call Not Canceled!", e);
                        } finally {
                            if (cancelCallback != null) {
                                cancelCallback.onCanceled();
                            }
                        }
                    }
                });
            } else if (cancelCallback != null) {
                cancelCallback.onCanceled();
            }
        }

        /**
         * Callback invoked once the previous Call, if any, has been cancelled.
         */
        public interface CancelCallback {
            void onCanceled();
        }

        /**
         * Returns false when no Call exists yet, because reading a field of a null target throws
         * and is caught here.
         */
        public boolean isExecuted() {
            // Reads the call's private "executed" flag through reflection.
            boolean executed = false;
            try {
                // The third argument forces access, which lets FieldUtils read the field even
                // though it is private.
                executed = (Boolean) FieldUtils.readField(call, "executed", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return executed;
        }

        /**
         * Any exception, including a null Call before the first execute or enqueue, is caught and
         * reported as not canceled.
         */
        public boolean isCanceled() {
            // Tells: whether this HttpCall has been canceled.
            boolean canceled = false;
            try {
                canceled = call.isCanceled();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return canceled;
        }

        /**
         * Only enqueue updates this flag; a synchronous execute never sets it.
         */
        public boolean isDone() {
            // Tells whether an enqueued call has received a response or a failure.
            return responseReceived;
        }

        /**
         * For a call never executed this is false, since isExecuted returns false without a Call.
         */
        public boolean isPending() {
            // Executed, not answered yet and not canceled.
            return isExecuted() && !isDone() && !isCanceled();
        }

        /**
         * Includes enqueues made by retry, since each retry goes through enqueue.
         */
        public int getAsyncCount() {
            return asyncCount;
        }

        /**
         * Two HttpCalls are considered equal when their requests have the same URL.
         */
        @Override
        public boolean equals(Object obj) {
            // Compares only the request URLs, so two calls to the same URL with different methods
            // or bodies are equal.
            return (this == obj) || (obj instanceof HttpCall ? this.request.httpUrl().equals(((HttpCall) obj).request.httpUrl()) : false);
        }

        @Override
        public int hashCode() {
            // Derived from the same URL that equals compares, which keeps hash-based collections
            // consistent with equals.
            return this.request.httpUrl().hashCode();
        }

    }

}
