/*
 * Wraps a set of HTTP endpoints for channels, EPG, PVR, pairing, time shift, DRM and PIN lock in
 * RxJava 1 Observables over one shared OkHttp 2 client. Each public method builds a GET request by
 * appending a path and query string to the base URL. It then hands the request and a parsing
 * Response to CallOnSubscribe, which runs the call asynchronously and emits the parsed value once.
 * The client is configured once in the constructor and shared by every call, along with its cookie
 * store, disk cache and TLS socket factory. Some parsers also write into the Data singleton or
 * post bus events, and the record and rule mutations chain a follow-up getPvr call.
 */
package cz.garrolix.android.core.api;

import android.content.Context;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.EpgParsedEvent;
import cz.garrolix.android.core.bus.event.PinLockEvent;
import cz.garrolix.android.core.bus.event.PvrParsedEvent;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Drm;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.core.model.Rule;
import cz.garrolix.android.core.model.StreamQuality;
import cz.garrolix.android.core.model.StreamType;
import cz.garrolix.android.core.model.TimeShift;
import cz.garrolix.android.core.model.User;
import cz.garrolix.android.core.model.UserInfo;
import cz.garrolix.android.core.util.MiscUtils;
import cz.garrolix.android.core.util.Security;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * Class handling communication with the API.
 */
public class BaseApi {

    /** Platform definitions */
    public static final String PLATFORM_MOBILE = "androidportable";
    /**
     * Candidate values for the constructor's platform argument, which is sent unencoded as the
     * type parameter of both pairing requests.
     */
    public static final String PLATFORM_TV = "androidtv";

    /** Default unit */
    public static final String DEFAULT_UNIT = "default";

    /** Stream format definitions */
    public static final String FORMAT_PROGRESSIVE = "vlc";
    /**
     * Candidate values for the stream type arguments, which are sent as the format parameter of
     * playlist and timeshift requests.
     */
    public static final String FORMAT_HLS = "m3u8";

    /** Context for all methods (mostly to access system resources) */
    private Context mContext;

    /**
     * A CallOnSubscribe is essentially an OkHttp Call adapter for Rx. It observes a request
     * and takes a response parser (implementation of Response) with success(String)
     * function. When a call like getPlaylist() defined in BaseApi is made, a new
     * CallOnSubscribe is created, taking the OkHttp request to perform as well as response
     * with a T-typed implementation of success() that parses the returned string and
     * converts it to a T-object, enabling operation on the object in the fully async
     * Rx environment.
     *
     * This class is not part of the public API.
     */
    static final class CallOnSubscribe<T> implements Observable.OnSubscribe<T> {
        /**
         * The same request object is reused for every subscription, so each subscriber repeats an
         * identical HTTP call.
         */
        private final Request originalRequest;
        private final OkHttpClient client;
        private final Response<T> response;

        private CallOnSubscribe(Request originalRequest, OkHttpClient client, Response<T> response) {
            this.originalRequest = originalRequest;
            this.client = client;
            this.response = response;
        }

        @Override
        public void call(final Subscriber<? super T> subscriber) {
            // A fresh Call is made per subscription because an OkHttp Call can only be executed
            // once; this also makes the Observable cold, so nothing is sent until something
            // subscribes.
            final Call call = client.newCall(originalRequest);

            // Wire cancellation from downstream.
            subscriber.add(Subscriptions.create(() -> call.cancel()));

            // enqueue runs the request on OkHttp's dispatcher threads, so the parser and any side
            // effects inside it run off the main thread; callers must observe on the main thread
            // themselves before touching UI.
            call.enqueue(new Callback() {

                @Override
                public void success(String responseBody) {
                    // After an unsubscribe the body is discarded without even running the parser,
                    // so parser side effects such as bus posts are also skipped.
                    if (!subscriber.isUnsubscribed()) {
                        try {
                            // Any exception thrown while parsing becomes onError instead of
                            // escaping onto the OkHttp thread.
                            subscriber.onNext(CallOnSubscribe.this.response.success(responseBody));
                        } catch (Throwable t) {
                            subscriber.onError(t);
                            // Returning here keeps onCompleted from following onError, which would
                            // break the Rx contract of a single terminal event.
                            return;
                        }
                        // A successful call therefore emits exactly one value followed by
                        // completion.
                        subscriber.onCompleted();
                    }
                }

                @Override
                public void failure(Throwable t) {
                    // Network and HTTP failures reported by the callback are forwarded as errors
                    // only while someone is still subscribed.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(t);
                    }
                }
            });
        }

    }

    /** Base URL of API */
    private final String mBaseUrl;

    /** Platform and unit definitions needed for some requests */
    private final String mPlatform;
    /**
     * Unit identifier sent unencoded with the pairing and login requests; DEFAULT_UNIT is one
     * candidate value.
     */
    private final String mUnit;

    /** Stream types for linear, non-linear and start-over playback */
    private final String mStreamTypeLinear;
    /**
     * The non-linear type is chosen by getTimeShift for content that has fully ended; the
     * start-over type is used for content still within its time-shift window.
     */
    private final String mStreamTypeNonLinear;
    private final String mStreamTypeStartOver;

    /** API request/response - capable client */
    private OkHttpClient mClient;

    /** Cache size - 10MB */
    private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Constructs Api class
     */
    protected BaseApi(Context context, String baseUrl, String platform, String unit, String streamTypeLinear,
                      String streamTypeNonLinear, String streamTypeStartOver) {
        // Only the application context is kept, so this long-lived object does not keep a caller's
        // Activity alive.
        mContext = context.getApplicationContext();

        mBaseUrl = baseUrl;
        mPlatform = platform;
        mUnit = unit;
        mStreamTypeLinear = streamTypeLinear;
        mStreamTypeNonLinear = streamTypeNonLinear;
        mStreamTypeStartOver = streamTypeStartOver;

        mClient = new OkHttpClient();
        // A connection must be set up within 10 seconds, but a response may take up to a minute to
        // read, which allows for large playlist and full-day EPG bodies.
        mClient.setConnectTimeout(10, TimeUnit.SECONDS);
        mClient.setReadTimeout(1, TimeUnit.MINUTES);

        try {
            // If the TLS setup throws, the error is only printed and construction continues, so
            // the client keeps OkHttp's own default socket factory.
            disableCertificateCheck(mClient);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An in-memory cookie store that accepts every cookie, so cookies set by any response, for
        // example during login, are sent back on later calls made through this client.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        mClient.setCookieHandler(cookieManager);

        // Responses are cached on disk in an http folder under the app cache directory, capped at
        // DISK_CACHE_SIZE; what gets cached follows the server's cache headers.
        File cacheDir = new File(mContext.getCacheDir(), "http");
        Cache cache = new Cache(cacheDir, DISK_CACHE_SIZE);

        mClient.setCache(cache);
    }

    /**
     * Installs a TLS socket factory on the given client whose trust managers come from the
     * platform's default trust store, so server certificates are still checked against the system
     * CAs.
     */
    public static void disableCertificateCheck(final OkHttpClient client) throws IOException {
        try {
            // Validate server certificates against the platform's default trust store
            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore tells the factory to load the platform's default trusted
            // certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean the client presents no certificate of its own; the
            // SecureRandom seeds the TLS handshake.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext
                    .getSocketFactory();
            client.setSslSocketFactory(sslSocketFactory);
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            Timber.e(e, "Failed to disable certificate check");
            // The checked security exceptions are logged and rethrown as a single IOException,
            // which the constructor catches.
            throw new IOException("Failed to disable certificate check", e);
        }

    }

    /**
     * Adds debug logging
     *
     */
    public void setDebugLoggingOn(Interceptor logger) {
        if (mClient != null) {
            // Network interceptors see each request that actually goes to the network, including
            // redirects, and skip cache hits; calling this twice adds the logger twice and
            // duplicates every log line.
            mClient.networkInterceptors().add(logger);
        }
    }

    /**
     * Encode query parameters in url
     */
    public static String urlEncode(String s) {
        try {
            // Uses form encoding, so "a b&c" becomes "a+b%26c"; every JVM must support UTF-8, so
            // the catch should never run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is not supported", e);
        }
    }

    /**
     *  Get the current date and time
     */
    public Observable<DateTime> getTime() {
        Timber.d("getTime()");

        Request request = generateRequest("time/");

        // Emits the server time as parsed by ResponseHandler.handleTime.
        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<DateTime>() {
            @Override public DateTime success(String response) {
                return ResponseHandler.handleTime(response);
            }
        }));
    }

    /**
     * Creates API pairing with supplied login credentials
     */
    public Observable<User> createPairing(final String login, String password) {
        // The device UUID from Security is sent as the serial, together with the product name, so
        // a pairing is tied to this device.
        final String serial = cz.garrolix.android.core.util.Security.getInstance(mContext).getUuid();

        final Request request = generateRequest("create-pairing?" +
                "username=" + urlEncode(login) +
                "&password=" + urlEncode(password) +
                "&type=" + mPlatform +
                "&serial=" + urlEncode(serial) +
                "&product=" + urlEncode(MiscUtils.getProductName()) +
                "&unit=" + mUnit);

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<User>() {
            @Override
            public User success(String response) {
                // The login is passed through to the handler, which receives it next to the
                // response body.
                return ResponseHandler.handlePairing(response, login);
            }
        }));
    }

    /**
     *  Creates new demo pairing
     */
    public Observable<User> createDemoPairing() {
        final String serial = cz.garrolix.android.core.util.Security.getInstance(mContext).getUuid();

        final Request request = generateRequest("create-demo-pairing?" +
                "type=" + mPlatform +
                "&serial=" + urlEncode(serial) +
                "&product=" + urlEncode(MiscUtils.getProductName()) +
                "&unit=" + mUnit);

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<User>() {
            @Override
            public User success(String response) {
                // Demo pairing has no login, so the handler receives null where createPairing
                // passes the username.
                return ResponseHandler.handlePairing(response, null);
            }
        }));
    }

    /**
     * Deletes API pairing
     */
    public Observable<Boolean> deletePairing(User user) {
        Observable<Boolean> observable;

        // empty response
        if (user == null || user.deviceId == null || user.password == null) {
            // Without complete credentials no request is made and the Observable emits false at
            // once.
            observable = Observable.just(false);
        } else {
            final Request request = generateRequest("delete-pairing/?" +
                    "deviceId=" + urlEncode(user.deviceId) +
                    "&password=" + urlEncode(user.password) +
                    "&unit=" + mUnit);

            observable = Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Boolean>() {
                @Override
                public Boolean success(String response) {
                    // Any successful body counts as deleted; the body is never read.
                    return true;
                }
            }));
        }

        return observable;
    }

    /**
     * Performs API login
     */
    public Observable<Void> deviceLogin(String deviceId, String password) {
        Timber.d("deviceLogin()");

        // The request carries a fixed version string "1.0" and the system language as an ISO 639
        // code, both URL-encoded.
        final Request request = generateRequest("device-login?" +
                "deviceId=" + urlEncode(deviceId) +
                "&password=" + urlEncode(password) +
                "&version=" + urlEncode("1.0") +
                "&lang=" + urlEncode(MiscUtils.getSystemLanguageISO639()) +
                "&unit=" + mUnit);

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Void>() {
            @Override
            public Void success(String response) {
                // Emits a single null to signal success; the response body is ignored.
                return null;
            }
        }));
    }

    /**
     * Gets stream qualities available from the API
     */
    public Observable<List<StreamQuality>> getStreamQualities() {
        final Request request = generateRequest("get-stream-qualities/");

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<List<StreamQuality>>() {
            @Override
            public List<StreamQuality> success(String response) {
                return ResponseHandler.handleGetStreamQualities(response);
            }
        }));
    }

    /**
     * Keeps API connection alive
     */
    public Observable<Boolean> keepAlive() {
        final Request request = generateRequest("keepalive/");

        // Only reachability matters, so every successful response maps to true.
        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Boolean>() {
            @Override
            public Boolean success(String response) {
                return true;
            }
        }));
    }

    /**
     * Gets playlist from API
     */
    public Observable<Map<String, Channel>> getPlaylist() {
        String uuid = Security.getInstance(mContext).getUuid();

        // The query string is built when getPlaylist is called, not at subscription, so the UUID
        // and the stream quality read from Data are fixed at that moment even if the Observable is
        // subscribed again later.
        final Request request = generateRequest("playlist?" +
                "uuid=" + urlEncode(uuid) +
                "&format=" + urlEncode(mStreamTypeLinear) +
                "&quality=" + urlEncode(String.valueOf(Data.getInstance().getStreamQuality())));

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Map<String, Channel>>() {
            @Override
            public Map<String, Channel> success(String response) {
                return Parser.parsePlaylist(response);
            }
        }));
    }

    /**
     * Gets user info
     */
    public Observable<UserInfo> getUserInfo() {
        final Request request = generateRequest("get-user-info/");

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<UserInfo>() {
            @Override
            public UserInfo success(String response) {
                return ResponseHandler.handleUserInfo(response);
            }
        }));
    }

    /**
     * Gets EPG of a channel for the whole given day
     */
    public Observable<Map<Channel, List<Program>>> getChannelDayEpg(Channel channel, DateTime start) {
        // The window starts at midnight of the given day in the DateTime's own zone, and a
        // duration of 1439 at 60 per hour runs from 00:00 to 23:59.
        final Request request = generateRequest("epg?" +
                "time=" + urlEncode(start
                .withTimeAtStartOfDay().toString("yyyy-MM-dd HH:mm")) +
                "&duration=1439" +
                "&detail=1" +
                "&channels=" + urlEncode(channel.id));

        // Only the one channel is requested, yet the result keeps the channel-keyed map shape of
        // the other EPG calls.
        return Observable.create(new CallOnSubscribe<>(request, mClient,
                new Response<Map<Channel, List<Program>>>() {
                    @Override
                    public Map<Channel, List<Program>> success(String response) {
                        return Parser.parseEpg(response);
                    }
                }));
    }

    /**
     * Gets EPG for the whole given day
     */
    public Observable<Map<Channel, List<Program>>> getDayEpg(final DateTime start) {
        // Same full-day window as getChannelDayEpg, but with no channel filter, so all channels
        // are returned.
        final Request request = generateRequest("epg?" +
                "time=" + urlEncode(start
                .withTimeAtStartOfDay().toString("yyyy-MM-dd HH:mm")) +
                "&duration=1439" +
                "&detail=1");

        return Observable.create(new CallOnSubscribe<>(request, mClient,
                new Response<Map<Channel, List<Program>>>() {
                    @Override
                    public Map<Channel, List<Program>> success(String response) {
                        // Parsing runs first, so a parse error skips both side effects below and
                        // reaches the subscriber as an error.
                        Map<Channel, List<Program>> parsed = Parser.parseEpg(response);

                        // Records in the shared program guide which day has been downloaded, then
                        // announces it on the main thread; both happen before the subscriber
                        // receives the map.
                        Data.getInstance()
                                .getProgramGuide()
                                .setDateDownloaded(start);
                        BusProvider.getInstance()
                                .postToMain(new EpgParsedEvent(start));

                        return parsed;
                    }
                }));
    }

    /**
     * Gets EPG for a 60 minute window starting at the given time
     */
    public Observable<Map<Channel, List<Program>>> getCurrentWindowEpg(DateTime start) {
        // Unlike the day queries, the start time is not moved to midnight; for example 14:37 asks
        // for 14:37 to 15:37.
        final Request request = generateRequest("epg?" +
                "time=" + urlEncode(start
                .toString("yyyy-MM-dd HH:mm")) +
                "&duration=60" +
                "&detail=1");

        return Observable.create(new CallOnSubscribe<>(request, mClient,
                new Response<Map<Channel, List<Program>>>() {
                    @Override
                    public Map<Channel, List<Program>> success(String response) {
                        return Parser.parseEpg(response);
                    }
                }));
    }

    /**
     * Searches EPG using API
     */
    public Observable<List<Program>> searchEpg(final String query) {
        Observable<List<Program>> observable;

        // empty response
        if (query == null || query.length() < 2) {
            // Queries shorter than two characters, or null, emit an empty list without any network
            // call.
            observable = Observable.just(Collections.emptyList());
        } else {
            // detail=0 is sent here, whereas the EPG window queries send detail=1.
            final Request request = generateRequest("epg-search?" +
                    "query=" + urlEncode(query) +
                    "&detail=0");

            observable = Observable.create(new CallOnSubscribe<>(request, mClient, new Response<List<Program>>() {
                @Override
                public List<Program> success(String response) {
                    return ResponseHandler.handleSearchEpg(response);
                }
            }));
        }

        return observable;
    }

    /**
     * Gets PVR from API
     */
    public Observable<Pvr> getPvr() {
        final Request request = generateRequest("get-pvr/");

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Pvr>() {
            @Override
            public Pvr success(String response) {
                // The PVR event is posted only after parsing succeeds, and every PVR-chained
                // mutation below triggers it as well.
                Pvr pvr = ResponseHandler.handleGetPvr(response);

                BusProvider.getInstance().postToMain(new PvrParsedEvent());

                return pvr;
            }
        }));
    }

    /**
     * Activates rule on API
     */
    public Observable<Rule> activateRule(final Rule rule) {
        final Request request = generateRequest("activate-rule?" +
                "ruleId=" + urlEncode(rule.id));

        // The activation response is discarded; flatMap then fetches the whole PVR again and emits
        // the rule with the same id from that fresh copy.
        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Void>() {
            @Override
            public Void success(String response) {
                return null;
            }
        })).flatMap(aVoid -> getPvr())
           .map(pvr -> pvr.getRuleById(rule.id));
    }

    /**
     * Deletes rule on API
     */
    public Observable<Boolean> deleteRule(final String ruleId) {
        final Request request = generateRequest("delete-rule?" +
                "ruleId=" + urlEncode(ruleId));

       // After deletion the PVR is refetched, which also posts PvrParsedEvent, and the emitted
       // value is simply whether a PVR object came back.
       return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Boolean>() {
            @Override
            public Boolean success(String response) {
                return true;
            }
        })).flatMap(aVoid -> getPvr())
          .map(pvr -> pvr != null);
    }

    /**
     * Creates rule on API
     */
    public Observable<Rule> createRule(String eventId) {
        final Request request = generateRequest("create-rule?" +
                "eventId=" + urlEncode(eventId));

        // The rule id extracted from the create response is used to look up the new rule in a
        // freshly fetched PVR.
        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<String>() {
            @Override
            public String success(String response) {
                return ResponseHandler.handleRuleId(response);
            }
        })).flatMap(ruleId -> getPvr().map(pvr -> pvr.getRuleById(ruleId)));
    }

    /**
     * Gets timeshift - once the event (plus the channel's timeshift after event) has ended,
     * the non-linear stream type is used, otherwise the start-over one
     */
    public Observable<TimeShift> getTimeShift(final Program program) {
        Observable<TimeShift> observable;
        if (program == null) {
            observable = Observable.error(new NullPointerException("program"));
        } else {
            // With no end time the start-over type stays selected.
            String streamType = mStreamTypeStartOver;
            if (program.endTime != null) {
                // A channel that cannot be found contributes zero extra seconds.
                Channel channel = Data.getInstance().getChannel(program);

                int timeshiftAfterEvent = (channel != null) ? channel.timeshiftAfterEvent : 0;

                // Example: the event ends at 20:00 and the channel's timeshiftAfterEvent is 600
                // seconds, giving 20:10; at 20:05 the start-over type is used, and at 20:15 the
                // non-linear type is used.
                if (program.endTime.plusSeconds(timeshiftAfterEvent).isAfter(Data.getInstance().getNow())) {
                    streamType = mStreamTypeStartOver;
                } else {
                    streamType = mStreamTypeNonLinear;
                }
            }
            // The chosen string is mapped to a StreamType here so it can be attached to the parsed
            // result.
            final StreamType type = StreamType.getStreamTypeByString(streamType);

            final Request request = generateRequest("event-timeshift?" +
                    "format=" + streamType +
                    "&eventId=" + urlEncode(program.eventId) +
                    "&quality=" + urlEncode(String.valueOf(Data.getInstance().getStreamQuality())));

            // This branch returns directly; only the null-program error path goes through the
            // observable variable.
            return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<TimeShift>() {
                @Override
                public TimeShift success(String response) {

                    // The parsed TimeShift is tagged with the stream type chosen above and stored
                    // in Data against this program before it is emitted.
                    TimeShift ts = ResponseHandler.handleTimeShift(response);
                    ts.streamType = type;
                    Data.getInstance().setTimeShift(program, ts);
                    return ts;
                }
            }));
        }
        return observable;
    }

    /**
     * Gets timeshift of a record from API - once the record (plus the channel's timeshift after event)
     * has ended, the non-linear stream type is used, otherwise the start-over one
     */
    public Observable<TimeShift> getTimeShift(final Record record) {
        // Same selection as the Program overload, with the record's end time and its channel's
        // timeshiftAfterEvent; only the endpoint and the recordId parameter differ.
        Observable<TimeShift> observable;
        if (record == null) {
            observable = Observable.error(new NullPointerException("record"));
        } else {
            String streamType = mStreamTypeStartOver;
            if (record.endTime != null) {
                Channel channel = Data.getInstance().getChannel(record);

                int timeshiftAfterEvent = (channel != null) ? channel.timeshiftAfterEvent : 0;

                if (record.endTime.plusSeconds(timeshiftAfterEvent).isAfter(Data.getInstance().getNow())) {
                    streamType = mStreamTypeStartOver;
                } else {
                    streamType = mStreamTypeNonLinear;
                }
            }
            final StreamType type = StreamType.getStreamTypeByString(streamType);

            final Request request = generateRequest("record-timeshift?" +
                    "format=" + streamType +
                    "&recordId=" + urlEncode(record.recordId) +
                    "&quality=" + urlEncode(String.valueOf(Data.getInstance().getStreamQuality())));

            return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<TimeShift>() {
                @Override
                public TimeShift success(String response) {

                    TimeShift ts = ResponseHandler.handleTimeShift(response);
                    ts.streamType = type;
                    // The result is stored in Data against the record rather than a program.
                    Data.getInstance().setTimeShift(record, ts);
                    return ts;
                }
            }));
        }
        return observable;
    }

    /**
     * Registers device to platform DRM
     */
    public Observable<Drm> registerForDrm() {
        // The DRM type is fixed in the query; the handler turns the response into a Drm object.
        final Request request = generateRequest("register-for-drm?" +
                "type=securemedia");

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Drm>() {
            @Override
            public Drm success(String response) {
                return ResponseHandler.handleRegisterDrm(response);
            }
        }));
    }

    /**
     * Gets epg event from API
     */
    public Observable<Program> getEpgEvent(final String eventId) {
        final Request request = generateRequest("epg-event?" +
                "eventId=" + urlEncode(eventId));

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Program>() {
            @Override
            public Program success(String response) {
                // Emits the single event that ResponseHandler parses from the epg-event response.
                return ResponseHandler.handleGetEpgEvent(response);
            }
        }));
    }

    /**
     * Locks the API with pin and gets the playlist
     */
    public Observable<Map<String, Channel>> pinLock() {
        final Request request = generateRequest("pin-lock/");

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Map<String, Channel>>() {
            @Override
            public Map<String, Channel> success(String response) {
                // The pin-lock response body is parsed as a playlist, and the lock event is posted
                // only after that parse succeeds.
                Map<String, Channel> playlist = Parser.parsePlaylist(response);

                // true marks the locked state; pinUnlock posts false.
                BusProvider.getInstance().postToMain(new PinLockEvent(true));

                return playlist;
            }
        }));
    }

    /**
     * Gets playlist using pin to unlock API
     */
    public Observable<Map<String, Channel>> pinUnlock(String pin) {
        final Request request = generateRequest("pin-unlock?" +
                "pin=" + urlEncode(pin));

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Map<String, Channel>>() {
            @Override
            public Map<String, Channel> success(String response) {
                // A rejected PIN surfaces as an error from the call or the parser, in which case
                // the unlock event is not posted.
                Map<String, Channel> playlist = Parser.parsePlaylist(response);

                BusProvider.getInstance().postToMain(new PinLockEvent(false));

                return playlist;
            }
        }));
    }

    /**
     * Records event on API
     */
    public Observable<Record> recordEvent(String eventId) {
        final Request request = generateRequest("record-event?" +
                "eventId=" + urlEncode(eventId));

        // Like createRule, the new record id is resolved against a freshly fetched PVR, so
        // subscribers receive the full Record rather than just its id.
        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<String>() {
            @Override
            public String success(String response) {
                return ResponseHandler.handleRecordId(response);
            }
        })).flatMap(recordId -> getPvr().map(pvr -> pvr.getRecordById(recordId)));
    }

    /**
     * Deletes record on API
     */
    public Observable<Boolean> deleteRecord(String recordId) {
        final Request request = generateRequest("delete-record?" +
                "recordId=" + urlEncode(recordId));

        // The emitted Boolean reflects the PVR refetch, not the delete response, which is never
        // read.
        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Boolean>() {
            @Override
            public Boolean success(String response) {
                return true;
            }
        })).flatMap(aVoid -> getPvr())
          .map(pvr -> pvr != null);
    }

    /**
     * Prolong record on API
     */
    public Observable<Boolean> prolongRecord(Record record) {
        // A null record throws a NullPointerException here, when the method is called, rather than
        // through the Observable.
        final Request request = generateRequest("prolong-record?" +
                "recordId=" + urlEncode(record.recordId));

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Boolean>() {
            @Override
            public Boolean success(String response) {
                return true;
            }
        })).flatMap(aVoid -> getPvr())
          .map(pvr -> pvr != null);
    }

    /**
     * Reports problem to API
     */
    public Observable<Boolean> reportProblem(String log, String deviceID) {
        // The whole log is URL-encoded into the query string, so very large logs produce very long
        // URLs.
        final Request request = generateRequest("problem-report?" +
                "deviceId=" + urlEncode(deviceID) +
                "&type=crash" +
                "&log=" + urlEncode(log) +
                "&version=1.0");

        return Observable.create(new CallOnSubscribe<>(request, mClient, new Response<Boolean>() {
            @Override
            public Boolean success(String response) {
                // Unlike the other Boolean calls, the result comes from parsing the response.
                return ResponseHandler.handleReportProblem(response);
            }
        }));
    }

    /**
     * Constructs request for given path
     */
    private Request generateRequest(String path) {

        // The path is appended directly to the base URL, so the base URL must end with a slash;
        // the builder produces a plain GET with no extra headers.
        return new Request.Builder().url(mBaseUrl + path).build();
    }

    /**
     * Logs request, debug only
     */
    private class LoggingInterceptor implements Interceptor {

        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long t1 = System.nanoTime();
            Timber.d(String.format("Sending request %s on %s%n%s",
                    request.url(), chain.connection(), request.headers()));

            // proceed passes the request on through the chain; the elapsed time between the two
            // nanoTime readings covers the network exchange.
            com.squareup.okhttp.Response response = chain.proceed(request);
            long t2 = System.nanoTime();
            // Nanoseconds are divided by one million to give milliseconds, so 2,500,000 ns prints
            // as 2.5ms.
            Timber.d(String.format("Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            return response;
        }
    }

}
