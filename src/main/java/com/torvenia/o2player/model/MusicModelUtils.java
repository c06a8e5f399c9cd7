/*
 * Static helpers that convert player-side strings and JSON into model values and back. They
 * classify metadata item types as containers or play types, parse player status and
 * colon-separated durations, format seconds, and convert service lists, volume channels and slave
 * states. Inputs are checked with Assertions, so malformed input is reported through that class
 * rather than returned as an error value.
 */
package com.torvenia.o2player.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvenia.o2player.model.gson.SlaveStatesBean;
import com.valdanor.common.Assertions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicModelUtils {

    /**
     * Matches itemType case-insensitively against the fixed list, so "categories" also matches
     * "CATEGORIES". A null or empty type is never a container.
     */
    public static boolean isContainerType(MediaMetadata m) {
        final String containerTypes[] = new String[] {
                "ARTIST",
                "ALBUM",
                "GENRE",
                "PLAYLIST",
                "COLLECTION",
                "CONTAINER",
                "ALBUMLIST",
                "TRACKLIST",
                "ARTISTTRACKLIST",
                "FAVORITES",
                "FAVORITE",
                "OTHER",
                "SEARCH",
                "categories"
        };

        Assertions.assertNotNull(m);
        final String type = m.itemType;
        if (TextUtils.isEmpty(type)) {
            return false;
        }

        for (int i = 0; i < containerTypes.length; i++ ) {
            if (type.equalsIgnoreCase(containerTypes[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Any value other than the three recognised states, including unknown strings, maps to Stop.
     */
    public static Device.PlayerStatus parsePlayerStatus(final String value) {
        Assertions.assertNotBlank(value);
        if (value.equalsIgnoreCase("PLAYING")) {
            return Device.PlayerStatus.Playing;
        } else if (value.equalsIgnoreCase("PAUSED_PLAYBACK")) {
            return Device.PlayerStatus.Pause;
        } else if (value.equalsIgnoreCase("TRANSITIONING")) {
            return Device.PlayerStatus.Transitioning;
        } else {
            return Device.PlayerStatus.Stop;
        }
    }

    /**
     * Returns seconds from up to the last three fields; "1:02:03" gives 3 + 2*60 + 1*3600 = 3723,
     * and "02:03" gives 123.
     */
    public static long parseDuration(final String time) {
        Assertions.assertNotBlank(time);
        // Only the last three fields are read, so "1:00:00:05" gives 5. A non-numeric field throws
        // NumberFormatException from Integer.parseInt.
        String[] timeDuration = time.split(":");
        int timeParts = timeDuration.length;
        Assertions.assertTrue(timeParts > 0);
        int colonDuration;
        colonDuration = Integer.parseInt(timeDuration[timeParts - 1]);
        if (timeDuration.length > 1) {
            colonDuration += Integer.parseInt(timeDuration[timeParts - 2]) * 60;
        }
        if (timeDuration.length > 2) {
            // the hours part
            colonDuration += Integer.parseInt(timeDuration[timeParts - 3]) * 3600;
        }
        return colonDuration;
    }

    /**
     * Zero or negative input gives "00:00:00". Hours are not wrapped at 24, so 90061 seconds gives
     * 90061 % 60 = 1 s, 1501 % 60 = 1 min and 1501 / 60 = 25 h, formatted as "25:01:01".
     */
    public static String formatDuration(long second) {
        if (second <= 0) {
            return "00:00:00";
        }

        long x = 0;
        long s = second % 60;
        x = second / 60;

        long m = x % 60;
        long h = x / 60;

        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Null or empty input yields null rather than an empty list. Entries that parseJson rejects
     * are dropped, so the result can be shorter than the array or even empty.
     */
    public static List<MusicService> parseServices(final JSONArray services) throws JSONException {
        if (services == null || services.length() == 0) {
            return null;
        }

        List<MusicService> serviceList = new ArrayList<>();
        MusicService ms;
        for (int i = 0; i < services.length(); i++ ) {
            ms = MusicService.parseJson((JSONObject) services.get(i));
            if (ms != null) {
                serviceList.add(ms);
            }
        }

        return serviceList;
    }

    /**
     * Reads relTime as a duration string and truncates its seconds to int. A missing key goes to
     * Assertions.fail, and 0 is returned if that call returns.
     */
    public static int parseRelTime(final JSONObject value) {
        try {
            String time = value.getString("relTime");
            Assertions.assertNotBlank(time);
            return (int) parseDuration(time);
        } catch (JSONException e) {
            Assertions.fail("");
        }
        return 0;
    }


    /**
     * Each element must be an object with "channel" and "val", and val is asserted to lie in
     * 0..100. The list keeps array order. On a JSON error the method reports through
     * Assertions.fail and returns null.
     */
    @SuppressWarnings("WeakerAccess")
    public static List<LabeledCount> parseVolumes(final JSONArray volumes) {
        Assertions.assertNotNull(volumes);

        try {
            List<LabeledCount> result = new ArrayList<>();
            String channel;
            int val;
            JSONObject json;
            for (int i = 0; i < volumes.length(); i++ ) {
                json = (JSONObject) volumes.get(i);
                Assertions.assertNotNull(json);

                val = json.getInt("val");
                Assertions.assertTrue(val >= 0 && val <= 100);

                channel = json.getString("channel");
                Assertions.assertNotBlank(channel);

                result.add(new LabeledCount(channel, val));
            }

            return result;
        } catch (JSONException e) {
            Assertions.fail("");
        }

        return null;
    }

    /**
     * Writes each entry at its list index, so order is kept and the output has the shape
     * parseVolumes reads back.
     */
    public static JSONArray volumesToJson(final List<LabeledCount> volumes) {
        Assertions.assertNotNull(volumes);

        JSONArray json = new JSONArray();
        int i = 0;
        try {
            LabeledCount v;
            JSONObject o;
            for (i = 0; i < volumes.size(); i++ ) {
                v = volumes.get(i);
                o = new JSONObject();
                o.put("channel", v.label);
                o.put("val", v.count);
                json.put(i, o);
            }
        } catch (JSONException e) {
            Assertions.fail("should not here");
        }

        return json;
    }

    /**
     * Builds a one-entry list for players that have only a single master channel.
     */
    public static List<LabeledCount> masterVolumeList(final int volume) {
        List<LabeledCount> volumes = new ArrayList<LabeledCount>();
        volumes.add(new LabeledCount("Master", volume));
        return volumes;
    }

    /**
     * Order of checks matters. "track" wins even for the moco provider. After that, the moco
     * provider or a program, collection or radio type gives RADIO, and any unrecognised type falls
     * to ALBUM. getProvider must be non-null once itemType is not track.
     */
    public static PlayType playTypeOf(final MediaMetadata m) {
        Assertions.assertNotNull(m);
        Assertions.assertNotBlank(m.itemType);



        if (m.itemType.equalsIgnoreCase("track")) {
            return PlayType.TRACK;
        } else if (m.getProvider().equalsIgnoreCase("moco") || m.itemType.equalsIgnoreCase("program") ||
                m.itemType.equalsIgnoreCase("collection") || m.itemType.equalsIgnoreCase("radio")) {
            return PlayType.RADIO;
        } else if (m.itemType.equalsIgnoreCase("playlist")) {
            return PlayType.PLAYLIST;
        } else if (m.itemType.equalsIgnoreCase("stream")) {
            return PlayType.STREAM;
        } else {
            return PlayType.ALBUM;
        }
    }


    /**
     * The TypeToken tells Gson the element type of the list; a null input string gives null.
     */
    public static List<SlaveStatesBean> parseSlaveStates(String slaves) {
        Gson g = new Gson();
        List<SlaveStatesBean> list = g.fromJson(slaves, new TypeToken<ArrayList<SlaveStatesBean>>() {
        }.getType());
        return list;
    }
}
