/*
 * Reads playlist and EPG JSON responses with a streaming Jackson parser, turns them into Channel
 * and Program objects and writes the results into the shared Data instance. parsePlaylist walks
 * the channels array, sorts channels into TV and radio lists, records PIN-locked ones, applies the
 * showLockedChannels filter and then replaces Data's channel collections all at once. parseEpg
 * walks a channels object keyed by channel id, builds a Program list for each id and adds each
 * list to Data's program guide. IOException becomes a RuntimeException, and a response without a
 * channels field gives an empty map.
 */
package cz.garrolix.android.core.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.core.model.Channel;
import cz.garrolix.android.core.model.Program;
import cz.garrolix.android.core.model.StreamType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import timber.log.Timber;

public class Parser {

    /**
     * Jackson factories can be shared across threads, so one instance serves every call.
     */
    private static final JsonFactory FACTORY = new JsonFactory();

    public static Map<String, Channel> parsePlaylist(String responseBody) {
        Data data = Data.getInstance();
        try {
            JsonParser jp = FACTORY.createParser(responseBody);

            String field;
            // skip top-level fields until the "channels" array is reached
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                field = jp.getCurrentName();
                if ("channels".equals(field)) {
                    Map<String, Channel> channelIdToChannel = new HashMap<>();
                    List<Channel> radioChannels = new ArrayList<>(), tvChannels = new ArrayList<>();
                    Set<Channel> pinLockedChannels = new HashSet<>();
                    Map<String, Integer> channelIdToNumber = new HashMap<>();
                    // On the first pass this condition consumes the array's opening bracket, and
                    // the object loop below then consumes the first element's opening brace. On
                    // later passes the condition itself consumes each element's opening brace, and
                    // the closing bracket ends the loop.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        Channel channel = new Channel();
                        while (jp.nextToken() != JsonToken.END_OBJECT) { // reading obj properties
                            field = jp.getCurrentName();
                            if ("id".equals(field)) {
                                channel.id = jp.nextTextValue();
                            } else if ("name".equals(field)) {
                                channel.title = jp.nextTextValue();
                            } else if ("type".equals(field)) {
                                // Only the first character is checked, so "tv" gives TV and any
                                // other value, such as "radio", gives RADIO.
                                channel.type = jp.nextTextValue().charAt(0) == 't'
                                        ? Channel.ChannelType.TV : Channel.ChannelType.RADIO;
                            } else if ("url".equals(field)) {
                                channel.stream = jp.nextTextValue();
                            } else if ("streamType".equals(field)) {
                                // A value starting with 'h' gives HLS; anything else gives
                                // PROGRESSIVE.
                                channel.streamType = jp.nextTextValue().charAt(0) == 'h'
                                        ? StreamType.HLS : StreamType.PROGRESSIVE;
                            } else if ("logoUrl".equals(field)) {
                                channel.logoUrl = jp.nextTextValue();
                            } else if ("locked".equals(field)) {
                                channel.locked = ResponseHandler.getLocked(jp.nextTextValue());
                            } else if ("lockedMessage".equals(field)) {
                                channel.lockedMessage = jp.nextTextValue();
                            } else if ("timeshiftBeforeEvent".equals(field)) {
                                // nextIntValue returns the default 0 when the value is not a JSON
                                // integer, so a quoted "30" is read as 0.
                                channel.timeshiftBeforeEvent = jp.nextIntValue(0);
                            } else if ("timeshiftAfterEvent".equals(field)) {
                                channel.timeshiftAfterEvent = jp.nextIntValue(0);
                            } else if ("drm".equals(field)) {
                                // Only the integer 1 marks a channel as encrypted; 0, 2 or a
                                // string all leave it unencrypted.
                                channel.isEncrypted = jp.nextIntValue(0) == 1;
                            } else if ("audio".equals(field)) {
                                channel.languages = parseAudioLanguages(jp.nextTextValue());
                            } else if ("availability".equals(field)) {
                                channel.availability = jp.nextTextValue();
                            }
                        }
                        // PIN-locked channels are recorded whether or not the filter below keeps
                        // them in a list.
                        boolean pinLocked = channel.locked == Channel.Locked.PIN;
                        if (pinLocked) {
                            pinLockedChannels.add(channel);
                        }
                        // This reduces to: keep the channel if locked channels are shown, or if
                        // the channel is unlocked or PIN-locked. With showLockedChannels false,
                        // channels with any other lock type reach only the id map.
                        if (data.isShowLockedChannels() ||
                                (!data.isShowLockedChannels() && (channel.locked == Channel.Locked.NONE || pinLocked))) {
                            if (channel.type == Channel.ChannelType.TV) {
                                tvChannels.add(channel);
                                // The number is the index in the filtered TV list, so the third
                                // kept TV channel gets 2 even if channels were skipped before it.
                                channelIdToNumber.put(channel.id, tvChannels.size() - 1);
                            } else {
                                radioChannels.add(channel);
                            }
                        }
                        // Every parsed channel goes in here, including filtered ones; a repeated
                        // id replaces the earlier channel.
                        channelIdToChannel.put(channel.id, channel);
                    }
                    // Data is updated only after the whole array has been read, so a parse error
                    // leaves the previous playlist in place.
                    data.setChannelIdToChannel(channelIdToChannel);
                    data.setTvChannels(tvChannels);
                    data.setRadioChannels(radioChannels);
                    data.setPinLockedChannels(pinLockedChannels);
                    data.channelIdToNumber = channelIdToNumber;
                    return channelIdToChannel;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Wrong API data format: playlist", e);
        }

        // Reached only when the top-level object has no channels field.
        return Collections.emptyMap();
    }

    /**
     * Splits on commas without trimming and maps "cze" to cs and "slo" to sk. Other codes are
     * passed through as they are, so "cze,eng" gives [cs, eng], while "cze, eng" keeps a leading
     * space in the second entry.
     */
    private static List<Locale> parseAudioLanguages(String audioString) {
        if (audioString == null) {
            return Collections.emptyList();
        }
        String[] languages = audioString.split(",");
        List<Locale> locales = new ArrayList<>(languages.length);
        for (String language : languages) {
            if ("cze".equals(language)) {
                locales.add(new Locale("cs"));
            } else if ("slo".equals(language)) {
                locales.add(new Locale("sk"));
            } else {
                locales.add(new Locale(language));
            }
        }
        return locales;
    }

    public static Map<Channel, List<Program>> parseEpg(String responseBody) {
        Timber.d("parseEpg");
        try {
            JsonParser jp = FACTORY.createParser(responseBody);
            JsonToken token;

            String field;
            // skip top-level fields until the "channels" object is reached
            while ((token = jp.nextToken()) != JsonToken.END_OBJECT) {
                field = jp.getCurrentName();
                Timber.d("token " + token + " field " + field);
                if ("channels".equals(field)) {
                    Map<Channel, List<Program>> auxMap = new HashMap<>();
                    // For the first channel, the check consumes the object's opening brace and the
                    // next call reaches the id field name. For later channels, the check consumes
                    // the field name and the next call reaches the array start, whose current name
                    // is still the id. If the second token already closes the channels object, as
                    // with an empty one, the reported name is the enclosing field "channels", and
                    // the loop stops.
                    while (true) {
                        if (jp.nextToken() == JsonToken.END_OBJECT) {
                            break;
                        }
                        jp.nextToken();
                        String channelId = jp.getCurrentName();
                        if ("channels".equals(channelId)) {
                            break; // end of channel epg
                        }
                        List<Program> epgList = new ArrayList<>();
                        // Like the playlist loop, the first pass consumes the array's opening
                        // bracket or the first element's opening brace, depending on which token
                        // the outer loop stopped at.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            Program program = new Program();
                            while (jp.nextToken() != JsonToken.END_OBJECT) { // reading obj properties
                                field = jp.getCurrentName();
                                if ("eventId".equals(field)) {
                                    program.eventId = jp.nextTextValue();
                                } else if ("title".equals(field)) {
                                    program.title = jp.nextTextValue();
                                } else if ("duration".equals(field)) {
                                    program.duration = jp.nextIntValue(0);
                                } else if ("startTime".equals(field)) {
                                    // The text must match the pattern exactly. A DateTime.parse
                                    // failure throws IllegalArgumentException, which the
                                    // IOException handler does not catch.
                                    program.startTime = DateTime.parse(jp.nextTextValue(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withOffsetParsed());
                                } else if ("endTime".equals(field)) {
                                    program.endTime = DateTime.parse(jp.nextTextValue(), DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withOffsetParsed());
                                } else if ("availability".equals(field)) {
                                    program.availability = ResponseHandler.getAvailability(jp.nextTextValue());
                                } else if ("description".equals(field)) {
                                    program.description = jp.nextTextValue();
                                } else if ("rule".equals(field)) {
                                    program.rule = jp.nextTextValue();
                                }
                            }
                            // The channel id comes from the enclosing key, not from any field of
                            // the program object.
                            program.channelId = channelId;
                            epgList.add(program);
                        }
                        // A new Channel built from the id alone, not the playlist instance, keys
                        // both the guide and the returned map.
                        Channel channel = new Channel(channelId);
                        // Programs reach the guide as each channel finishes, so an error partway
                        // through leaves the channels read so far in the guide.
                        Data.getInstance().getProgramGuide().addPrograms(channel, epgList);
                        auxMap.put(channel, epgList);
                    }
                    return auxMap;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Wrong API data format: EPG", e);
        }

        return Collections.emptyMap();
    }

}
