/*
 * Turns JSON response bodies from the backend API into model objects, and several handlers also
 * store the result in the shared Data object (user, clock offset, stream qualities, partner, DRM,
 * PVR). Each public handler parses its body with org.json and hands nested event objects to
 * parseEPG and timestamps to Joda or SimpleDateFormat patterns. Any JSONException is wrapped in a
 * RuntimeException naming the call; handleReportProblem instead logs and returns false. The EPG,
 * search and PVR handlers first check the status field through getStatusMsg, which posts a
 * NotLoggedEvent on the bus when the server reports "not logged".
 */
package cz.garrolix.android.core.api;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.bus.BusProvider;
import cz.garrolix.android.core.bus.event.NotLoggedEvent;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Drm;
import cz.garrolix.android.core.model.Partner;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.Pvr;
import cz.garrolix.android.core.model.Record;
import cz.garrolix.android.core.model.Rule;
import cz.garrolix.android.core.model.StreamQuality;
import cz.garrolix.android.core.model.StreamType;
import cz.garrolix.android.core.model.TimeShift;
import cz.garrolix.android.core.model.User;
import cz.garrolix.android.core.model.UserInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ResponseHandler {

    private static final String TAG = ResponseHandler.class.getSimpleName();
    /**
     * Fetched once when the class loads; the handlers below write their results into it through
     * its setters.
     */
    private static Data sData = Data.getInstance();

    /**
     * Builds the User from the server's deviceId and password plus the name supplied by the
     * caller, and registers it with sData before returning. A missing deviceId or password throws.
     */
    public static User handlePairing(String body, String name) {
        User user = null;

        try {
            JSONObject result = new JSONObject(body);

            String deviceId = result.getString("deviceId");
            String pass = result.getString("password");

            user = new User();
            user.userName = name;
            user.deviceId = deviceId;
            user.password = pass;

            sData.setUser(user);

            return user;
        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: create pairing", ex);
        }
    }

    /**
     * The local clock is read before the body is parsed, and the offset stored is server minus
     * local in milliseconds. Example: local 10:00:30 and a server "time" of "… 10:01" give +30000
     * ms.
     */
    public static DateTime handleTime(String body) {
        Date now = new Date();

        Date serverNow = null;


        try {
            JSONObject result = new JSONObject(body);

            // parseTime throws IllegalArgumentException on a bad string; that is not a
            // JSONException, so it passes through unwrapped.
            serverNow = parseTime(result.getString("time"));
        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: time", ex);
        }

        // serverNow cannot be null here, because parseTime either returns a Date or throws.
        sData.setTimeDiff(serverNow.getTime() - now.getTime());

        return sData.getNow();
    }

    /**
     * Unknown strings fall back to NONE, the same as "none". A null argument throws
     * NullPointerException, because switch on a String dereferences it.
     */
    public static Channel.Locked getLocked(String locked) {
        Channel.Locked lockedType;

        switch (locked) {
            case "none":
                lockedType = Channel.Locked.NONE;
                break;
            case "noAccess":
                lockedType = Channel.Locked.NO_ACCESS;
                break;
            case "networkNotAllowed":
                lockedType = Channel.Locked.NETWORK_NOT_ALLOWED;
                break;
            case "pin":
                lockedType = Channel.Locked.PIN;
                break;
            default:
                lockedType = Channel.Locked.NONE;
        }

        return lockedType;
    }

    /**
     * Only entries whose "allowed" is "1" are kept, and the list is sorted by StreamQuality's own
     * ordering. An empty array still replaces the stored qualities with an empty list.
     */
    public static List<StreamQuality> handleGetStreamQualities(String body) {
        List<StreamQuality> qualities;

        try {
            JSONObject data = new JSONObject(body);
            JSONArray jsonQualities = data.getJSONArray("qualities");

            qualities = new ArrayList<>();

            if (jsonQualities.length() > 0) {
                StreamQuality qual;
                for (int i = 0; i < jsonQualities.length(); ++i) {
                    qual = new StreamQuality();
                    // A missing id becomes -1. A missing "allowed" becomes "" through optString,
                    // so that entry is dropped.
                    qual.id = jsonQualities.getJSONObject(i).optInt("id", -1);
                    qual.name = jsonQualities.getJSONObject(i).optString("name");
                    qual.allowed = jsonQualities.getJSONObject(i).optString("allowed").equals("1");

                    if (qual.allowed) {
                        qualities.add(qual);
                    }

                    Collections.sort(qualities);
                }
            }

            sData.setStreamQualities(qualities);

        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: stream qualities", ex);
        }

        return qualities;
    }

    /**
     * On an error status this returns null instead of throwing. Callers must handle null, and a
     * "not logged" error has already been posted on the bus.
     */
    public static Program handleGetEpgEvent(String body) {
        Program epg = null;

        try {
            JSONObject result = new JSONObject(body);
            String status = getStatusMsg(result);

            if (status != null) {
                return null;
            }

            JSONObject event = result.getJSONObject("event");

            epg = parseEPG(event);

            return epg;
        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: EPG", ex);
        }
    }

    /**
     * sData must already hold a User, for example one set by handlePairing; otherwise the first
     * getUser() dereference throws. The email overwrites the stored userName, or sets it to ""
     * when absent.
     */
    public static UserInfo handleUserInfo(String body) {
        UserInfo userInfo = null;

        try {
            JSONObject result = new JSONObject(body);

            userInfo = new UserInfo();
            sData.getUser().userName = result.optString("email", "");
            userInfo.email = sData.getUser().userName;

            // isNull is true both for a missing key and for JSON null, so each optional section is
            // skipped in either case. Once a section is present, its inner fields are required.
            if (!result.isNull("device")) {
                sData.getUser().deviceLabel = result.getJSONObject("device").optString("label", "");
                userInfo.deviceLabel = sData.getUser().deviceLabel;
            }
            
            if (!result.isNull("partner")) {
                Partner partner = new Partner();
                partner.logoUrl = result.getJSONObject("partner").getString("logo");
                sData.setPartner(partner);
                userInfo.partner = partner;
            }

            if (!result.isNull("drm")) {
                Drm drm = new Drm();
                JSONObject jsonDrm = result.getJSONObject("drm");
                drm.type = jsonDrm.getString("type");
                drm.system = jsonDrm.getString("system");
                // The DRM client key is taken from the "clientKeyHash" field.
                drm.clientKey = jsonDrm.getString("clientKeyHash");
                sData.setDrm(drm);
                userInfo.drm = drm;
            }

        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: user info", ex);
        }

        return userInfo;
    }

    /**
     * Every field is read with optString, so a missing field becomes "" rather than an error. Only
     * a body that is not a JSON object throws. Unlike handleUserInfo, the result is not stored in
     * sData.
     */
    public static Drm handleRegisterDrm(String body) {
        Drm drm;

        try {
            JSONObject result = new JSONObject(body);

            String clientKey = result.optString("clientKey");
            String drmSecret = result.optString("drmSecret");
            String registerUrl = result.optString("registerUrl");

            drm = new Drm();
            drm.clientKey = clientKey;
            drm.registerUrl = registerUrl;
            drm.drmSecret = drmSecret;

        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: register for DRM", ex);
        }

        return drm;
    }

    /**
     * Reads the start time to the second and derives the end from duration seconds. Example: a
     * start of 20:00:00 with a duration of 5400 gives an end of 21:30:00. A malformed date throws
     * IllegalArgumentException from Joda, which is not wrapped.
     */
    private static TimeShift parseTimeShift(JSONObject result) {
        TimeShift ts;

        try {
            ts = new TimeShift();
            ts.duration = result.getInt("duration");
            ts.startTime = DateTime.parse(result.getString("startTime"), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withOffsetParsed());
            ts.endTime = ts.startTime.plusSeconds(ts.duration);
            ts.url = result.getString("url");

            if (!result.isNull("event")) {
                ts.eventEpg = parseEPG(result.getJSONObject("event"));
            }
        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: timeshift", ex);
        }

        return ts;
    }

    public static TimeShift handleTimeShift(String body) {
        TimeShift ts;

        try {
            JSONObject result = new JSONObject(body);

            // Errors in individual fields are wrapped inside parseTimeShift with the same message,
            // so both layers report "timeshift".
            ts = parseTimeShift(result);

        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: timeshift", ex);
        }

        return ts;
    }

    /**
     * Returns null on an error status. Otherwise it builds the Pvr from summary, records and
     * rules, and stores it in sData only at the very end.
     */
    public static Pvr handleGetPvr(String json) {
        Pvr pvr = null;
        Record record;

        try {
            JSONObject obj = new JSONObject(json);

            String status = getStatusMsg(obj);

            if (status != null) {
                return null;
            }

            // Keys each parsed event Program to its record, so lookups depend on Program's equals
            // and hashCode. Records without an event are absent from it. Radio records are
            // present, because they are added here before the radio filter below.
            Map<Program, Record> programToRecord = new HashMap<>();
            pvr = new Pvr();

            JSONObject summary = obj.getJSONObject("summary");
            pvr.availableDuration = summary.getInt("availableDuration");
            pvr.recordedDuration = summary.getInt("recordedDuration");
            pvr.freeDuration = summary.getInt("freeDuration");

            JSONArray jsonRecords = obj.getJSONArray("records");
            JSONObject jsonRecord;

            for (int i = 0; i < jsonRecords.length(); ++i) {
                jsonRecord = jsonRecords.getJSONObject(i);
                record = new Record();
                // Record start and creation times are read to the minute, while expires is a plain
                // date read without offset parsing.
                record.startTime = DateTime.parse(jsonRecord.getString("startTime"), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withOffsetParsed());
                record.created = DateTime.parse(jsonRecord.getString("created"), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withOffsetParsed());

                // ruleId and enabled are set only when their keys exist; otherwise the Record
                // keeps its defaults.
                if (jsonRecord.has("ruleId")) {
                    record.ruleId = jsonRecord.getString("ruleId");
                }

                if (jsonRecord.has("enabled")) {
                    record.enabled = jsonRecord.getString("enabled").equals("1");
                }

                record.expires = DateTime.parse(jsonRecord.getString("expires"), DateTimeFormat.forPattern("yyyy-MM-dd"));

                String canProlong = jsonRecord.getString("canProlong");
                // Either "1" or "true" counts as prolongable.
                record.canProlong = "1".equals(canProlong) || "true".equals(canProlong);

                record.recordId = jsonRecord.getString("id");
                record.title = jsonRecord.getString("title");
                record.duration = jsonRecord.getInt("duration");
                // Example: a start of 20:00 with a duration of 3600 seconds gives an end of 21:00.
                // eventDuration is kept separately and is not used for this.
                record.endTime = record.startTime.plusSeconds(record.duration);
                record.eventDuration = jsonRecord.getInt("eventDuration");
                record.channelId = jsonRecord.getString("channel");
                if (!jsonRecord.isNull("event")) {
                    record.eventProgram = parseEPG(jsonRecord.getJSONObject("event"));
                    programToRecord.put(record.eventProgram, record);
                }

                // The fallback name relies on eventProgram having been set just above. It uses the
                // event's channel id, or "Unknown" when there is no event.
                record.channelName = jsonRecord.optString("channelName",  record.eventProgram != null && record.eventProgram.channelId != null ? record.eventProgram.channelId : "Unknown");
                // Only the string "1" sets hasDrm; a missing value defaults to "0".
                record.hasDrm = jsonRecord.optString("drm", "0").equals("1");

                // create the channel if it is not known yet
                if (Data.getInstance().getChannelById(record.channelId) == null) {
                    // Registers a placeholder channel directly in the id-to-channel map, so later
                    // lookups by this id succeed. It uses HLS when the record has DRM and
                    // otherwise no stream type.
                    Channel channel = new Channel(record.channelId, null, record.channelName, Channel.ChannelType.TV, record.hasDrm ? StreamType.HLS : null, null, Channel.Locked.NONE, null, 0, 0, record.hasDrm, "cable");
                    Data.getInstance().getChannelIdToChannel().put(record.channelId, channel);
                }

                // A channel carrying only the id is built just for the radio check. Radio records
                // are left out of pvr.records, although their placeholder channel and their
                // programToRecord entry remain.
                if (!Data.getInstance().isRadioChannel(new Channel(record.channelId))) {
                    pvr.records.add(record);
                }
            }

            // When two rules share an id, the later one wins in this map, but both stay in
            // pvr.rules.
            Map<String, Rule> ruleIdToRule = new HashMap<>();
            JSONArray jsonRules = obj.getJSONArray("rules");
            JSONObject jsonRule;
            Rule rule;
            if (jsonRules.length() > 0) {
                for (int j = 0; j < jsonRules.length(); ++j) {
                    jsonRule = jsonRules.getJSONObject(j);
                    rule = new Rule();
                    rule.id = jsonRule.getString("id");
                    rule.name = jsonRule.getString("name");
                    rule.type = jsonRule.getString("type");
                    rule.beginning = DateTime.parse(jsonRule.getString("beginning"), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withOffsetParsed());
                    rule.created = DateTime.parse(jsonRule.getString("created"), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withOffsetParsed());
                    // Only the string "1" marks a rule as disabled.
                    rule.disabled = jsonRule.getString("disabled").equals("1");

                    pvr.rules.add(rule);
                    ruleIdToRule.put(rule.id, rule);
                }
            }

            pvr.programToRecord = programToRecord;
            pvr.ruleIdToRule = ruleIdToRule;
            // Because this is the last step, a parse failure leaves the stored Pvr unchanged.
            // Placeholder channels added before the failure do stay in the map.
            sData.setPvr(pvr);

        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: get pvr", ex);
        }

        return pvr;
    }

    /**
     * On an error status this returns an empty list, unlike handleGetEpgEvent, which returns null.
     * The list keeps the server's order.
     */
    public static List<Program> handleSearchEpg(String json) {
        Program program;
        List<Program> result;

        try {
            JSONObject obj = new JSONObject(json);

            String status = getStatusMsg(obj);

            if (status != null) {
                return new ArrayList<>();
            }

            JSONArray jsonEvents = obj.getJSONArray("events");

            result = new ArrayList<>(jsonEvents.length());
            for (int i = 0; i < jsonEvents.length(); ++i) {
                program = parseEPG(jsonEvents.getJSONObject(i));
                result.add(program);
            }

        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: search epg", ex);
        }

        return result;
    }

    /**
     * Returns true only when "continue" is 1. A missing key reads as 0 and gives false, and an
     * unparsable body is logged and also gives false.
     */
    public static boolean handleReportProblem(String json) {
        boolean reportingAllowed = true;
        try {
            JSONObject obj = new JSONObject(json);
            int cont = obj.optInt("continue", 0);
            reportingAllowed = cont == 1;
        }catch(JSONException e) {
            Timber.e(e, "Cannot parse error report response");
            return false;
        }
        return reportingAllowed;
    }

    /**
     * Unknown values map to NONE, the same as "none"; a null argument throws NullPointerException.
     */
    public static Program.Availability getAvailability(String availability) {
        Program.Availability avail;
        switch (availability) {
            case "pvr":
                avail = Program.Availability.PVR;
                break;
            case "timeshift":
                avail = Program.Availability.TS;
                break;
            case "pvrAllowed":
                avail = Program.Availability.PVR_ALLOWED;
                break;
            case "none":
                avail = Program.Availability.NONE;
                break;
            default:
                avail = Program.Availability.NONE;
        }
        return avail;
    }

    /**
     * channel, title, duration, startTime and endTime are required. eventId and rule become null
     * when missing, and description becomes "". A missing availability defaults to "pvr", so such
     * events count as recorded. duration is not checked against endTime minus startTime.
     */
    private static Program parseEPG(JSONObject result) {
        Program epg;

        try {
            String eventId = result.optString("eventId", null);
            String channelId = result.getString("channel");
            String title = result.getString("title");
            Integer duration = result.getInt("duration");
            DateTime startTime = DateTime.parse(result.getString("startTime"), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withOffsetParsed());
            DateTime endTime = DateTime.parse(result.getString("endTime"), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withOffsetParsed());
            Program.Availability availability = getAvailability(result.optString("availability","pvr"));
            String description = result.optString("description", "");
            String rule = result.optString("rule", null);

            epg = new Program(eventId, channelId, title, startTime, endTime, duration, availability, description, rule);
        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: EPG", ex);
        }

        return epg;
    }

    /**
     * Creates a new formatter on each call, so concurrent callers never share SimpleDateFormat
     * state. The pattern uses the default time zone, and parse(String) ignores trailing text, so
     * any seconds in the input are dropped.
     */
    private static Date parseTime(String str) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date;

        try {
            date = formatter.parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Wrong date/time format", e);
        }

        return date;
    }

    /**
     * optString yields "" rather than null when ruleId is missing, so callers see an empty id
     * rather than an error.
     */
    public static String handleRuleId(String body) {
        String ruleId = null;

        try {
            JSONObject result = new JSONObject(body);

            ruleId = result.optString("ruleId");

        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: RuleID", ex);
        }

        return ruleId;
    }

    /**
     * As with handleRuleId, a missing recordId comes back as "".
     */
    public static String handleRecordId(String body) {
        String recordId;

        try {
            JSONObject result = new JSONObject(body);

            recordId = result.optString("recordId");

        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: RecordID", ex);
        }

        return recordId;
    }

    /**
     * @return Status message or null if no error
     */
    private static String getStatusMsg(JSONObject result) {
        // "status" is required. Only the value 0 counts as an error and then requires "error"; any
        // other value means success and returns null.
        String status = null;

        try {
            int iStatus = result.getInt("status");
            if (iStatus == 0) {
                // error
                status = result.getString("error");
            }
        } catch (JSONException ex) {
            throw new RuntimeException("Wrong API data format: status message", ex);
        }

        if (status != null) {
            // The "not logged" error is posted as an event, but it is still returned, so the
            // calling handler also stops and returns null or an empty result.
            if (status.equals("not logged")) {
                BusProvider.getInstance().post(new NotLoggedEvent());
            }
        }

        return status;
    }

}
