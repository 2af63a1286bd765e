// Stand-in server part: Dark Sky style forecast and one-day JSON in "us" units, computed from the place and the time.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The weather is a fixed function of place and hour: a climate from latitude and season, a
 * day-night swing, and slow weather that drifts through six-hourly values hashed from the place
 * and the time. The same place and hour always give the same values, in a forecast or a day's
 * history alike.
 */
final class Forecast {

    private static final double SYNODIC_MONTH_DAYS = 29.530588853;
    /** A new moon: 2000-01-06 18:14 UTC. */
    private static final long NEW_MOON_EPOCH_S = 947182440L;

    private final double lat;
    private final double lon;
    private final ZoneId zone;
    private final long latKey;
    private final long lonKey;

    Forecast(double lat, double lon, ZoneId zone) {
        this.lat = lat;
        this.lon = lon;
        this.zone = zone;
        // Points a few kilometres apart share their weather.
        this.latKey = Math.round(lat * 10);
        this.lonKey = Math.round(lon * 10);
    }

    /** Type 2: now, 49 hours from the start of this hour, 8 days from today's local midnight. */
    JsonObject forecast(long nowSeconds) {
        ZonedDateTime now = Instant.ofEpochSecond(nowSeconds).atZone(zone);
        ZonedDateTime hour = now.truncatedTo(ChronoUnit.HOURS);
        List<JsonObject> hours = new ArrayList<>();
        for (int i = 0; i < 49; i++) {
            hours.add(hour(hour.plusHours(i).toEpochSecond()));
        }
        List<JsonObject> days = new ArrayList<>();
        LocalDate today = now.toLocalDate();
        for (int i = 0; i < 8; i++) {
            days.add(day(today.plusDays(i)));
        }
        return answer(nowSeconds, hours, days);
    }

    /** Type 5: the moment asked for, the hours of its local day and that one day. */
    JsonObject day(long timeSeconds) {
        LocalDate date = Instant.ofEpochSecond(timeSeconds).atZone(zone).toLocalDate();
        List<JsonObject> hours = new ArrayList<>();
        ZonedDateTime end = date.plusDays(1).atStartOfDay(zone);
        for (ZonedDateTime h = date.atStartOfDay(zone); h.isBefore(end); h = h.plusHours(1)) {
            hours.add(hour(h.toEpochSecond()));
        }
        List<JsonObject> days = new ArrayList<>();
        days.add(day(date));
        return answer(timeSeconds, hours, days);
    }

    private JsonObject answer(long timeSeconds, List<JsonObject> hours, List<JsonObject> days) {
        JsonObject answer = new JsonObject();
        answer.addProperty("latitude", lat);
        answer.addProperty("longitude", lon);
        answer.addProperty("timezone", zone.getId());
        answer.add("currently", hour(timeSeconds));
        // The hourly and daily summaries here are the most common entry's summary with a fixed
        // ending, while Dark Sky writes block summaries that describe how the weather changes
        // across the block.
        answer.add("hourly", block(hours, " throughout the day."));
        answer.add("daily", block(days, " this week."));
        JsonObject flags = new JsonObject();
        // Units are always "us" in this stub, since neither method takes a units argument; Dark
        // Sky answers in whichever units the request asks for.
        flags.addProperty("units", "us");
        answer.add("flags", flags);
        // Dark Sky's offset is the zone's offset in hours at the time asked for, e.g. 5.75 for Kathmandu.
        answer.addProperty("offset", zone.getRules().getOffset(Instant.ofEpochSecond(timeSeconds))
                .getTotalSeconds() / 3600.0);
        return answer;
    }

    /** A block's summary is that of most of its entries, its icon that of the first of them. */
    private static JsonObject block(List<JsonObject> data, String ending) {
        JsonArray array = new JsonArray();
        for (JsonObject item : data) {
            array.add(item);
        }
        JsonObject block = new JsonObject();
        String summary = mostCommon(data, "summary").replace(" throughout the day.", "");
        block.addProperty("summary", summary.charAt(0) + summary.substring(1).toLowerCase(Locale.ROOT) + ending);
        block.addProperty("icon", iconOf(data, mostCommon(data, "summary")));
        block.add("data", array);
        return block;
    }

    private static String iconOf(List<JsonObject> data, String summary) {
        for (JsonObject item : data) {
            if (item.get("summary").getAsString().equals(summary)) {
                return item.get("icon").getAsString();
            }
        }
        return data.get(0).get("icon").getAsString();
    }

    private static String mostCommon(List<JsonObject> data, String key) {
        Map<String, Integer> counts = new HashMap<>();
        String best = data.get(0).get(key).getAsString();
        for (JsonObject item : data) {
            String value = item.get(key).getAsString();
            int count = counts.merge(value, 1, Integer::sum);
            if (count > counts.get(best)) {
                best = value;
            }
        }
        return best;
    }

    /** The weather at one moment, as a Dark Sky data point (currently and hourly). */
    private JsonObject hour(long t) {
        Conditions c = new Conditions(t);
        JsonObject point = new JsonObject();
        point.addProperty("time", t);
        point.addProperty("summary", c.summary());
        point.addProperty("icon", c.icon());
        point.addProperty("precipIntensity", round(c.precipIntensity, 4));
        point.addProperty("precipProbability", round(c.precipProbability, 2));
        if (c.precipType() != null) {
            point.addProperty("precipType", c.precipType());
        }
        point.addProperty("temperature", round(c.temperatureF, 2));
        point.addProperty("apparentTemperature", round(c.apparentF(), 2));
        point.addProperty("dewPoint", round(c.dewPointF(), 2));
        point.addProperty("humidity", round(c.humidity, 2));
        point.addProperty("pressure", round(c.pressure, 1));
        point.addProperty("windSpeed", round(c.windSpeed, 2));
        point.addProperty("windBearing", c.windBearing);
        point.addProperty("cloudCover", round(c.cloudCover, 2));
        point.addProperty("uvIndex", c.uvIndex());
        point.addProperty("ozone", round(c.ozone, 1));
        // Hourly and current points here carry no visibility or wind gust fields, which Dark Sky's
        // data points can include.
        return point;
    }

    /** One local day, as a Dark Sky daily data point: extremes and means over its hours. */
    private JsonObject day(LocalDate date) {
        ZonedDateTime start = date.atStartOfDay(zone);
        ZonedDateTime end = date.plusDays(1).atStartOfDay(zone);
        List<Conditions> hours = new ArrayList<>();
        for (ZonedDateTime h = start; h.isBefore(end); h = h.plusHours(1)) {
            hours.add(new Conditions(h.toEpochSecond()));
        }
        Conditions min = hours.get(0);
        Conditions max = hours.get(0);
        Conditions wettest = hours.get(0);
        double apparentMax = -Double.MAX_VALUE;
        double intensity = 0, humidity = 0, pressure = 0, wind = 0, cloud = 0, dew = 0, ozone = 0;
        int uv = 0;
        for (Conditions c : hours) {
            if (c.temperatureF < min.temperatureF) {
                min = c;
            }
            if (c.temperatureF > max.temperatureF) {
                max = c;
            }
            if (c.precipProbability > wettest.precipProbability) {
                wettest = c;
            }
            apparentMax = Math.max(apparentMax, c.apparentF());
            uv = Math.max(uv, c.uvIndex());
            intensity += c.precipIntensity;
            humidity += c.humidity;
            pressure += c.pressure;
            wind += c.windSpeed;
            cloud += c.cloudCover;
            dew += c.dewPointF();
            ozone += c.ozone;
        }
        int n = hours.size();
        Conditions noon = new Conditions(start.plusHours(12).toEpochSecond());
        long[] sun = sunriseSunset(date);

        JsonObject point = new JsonObject();
        point.addProperty("time", start.toEpochSecond());
        String summary = wettest.precipProbability >= 0.5 ? wettest.summary() : noon.daySummary(cloud / n);
        point.addProperty("summary", summary.charAt(0) + summary.substring(1).toLowerCase(Locale.ROOT) + " throughout the day.");
        point.addProperty("icon", wettest.precipProbability >= 0.5 ? wettest.precipType() : noon.dayIcon(cloud / n));
        point.addProperty("sunriseTime", sun[0]);
        point.addProperty("sunsetTime", sun[1]);
        point.addProperty("moonPhase", round(moonPhase(start.plusHours(12).toEpochSecond()), 2));
        point.addProperty("precipIntensity", round(intensity / n, 4));
        point.addProperty("precipProbability", round(wettest.precipProbability, 2));
        if (wettest.precipType() != null) {
            point.addProperty("precipType", wettest.precipType());
        }
        point.addProperty("temperatureMin", round(min.temperatureF, 2));
        point.addProperty("temperatureMinTime", min.time);
        point.addProperty("temperatureMax", round(max.temperatureF, 2));
        point.addProperty("temperatureMaxTime", max.time);
        point.addProperty("apparentTemperatureMax", round(apparentMax, 2));
        point.addProperty("dewPoint", round(dew / n, 2));
        point.addProperty("humidity", round(humidity / n, 2));
        point.addProperty("pressure", round(pressure / n, 1));
        point.addProperty("windSpeed", round(wind / n, 2));
        point.addProperty("windBearing", noon.windBearing);
        point.addProperty("cloudCover", round(cloud / n, 2));
        point.addProperty("uvIndex", uv);
        // Daily points here lack Dark Sky's high, low and gust fields, such as temperatureHigh,
        // temperatureLow and windGust.
        point.addProperty("ozone", round(ozone / n, 1));
        return point;
    }

    /** Sunrise and sunset of a local day in epoch seconds; without either, both are solar noon or the day's ends. */
    private long[] sunriseSunset(LocalDate date) {
        int doy = date.getDayOfYear();
        double decl = declination(doy);
        double latR = Math.toRadians(lat);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(latR) * Math.sin(decl))
                / (Math.cos(latR) * Math.cos(decl));
        long midnightUtc = date.atStartOfDay(ZoneId.of("UTC")).toEpochSecond();
        long noon = midnightUtc + Math.round((12 - lon / 15.0 - equationOfTimeMinutes(doy) / 60.0) * 3600);
        long start = date.atStartOfDay(zone).toEpochSecond();
        long end = date.plusDays(1).atStartOfDay(zone).toEpochSecond() - 1;
        if (cosH > 1) {
            return new long[]{noon, noon};
        }
        if (cosH < -1) {
            return new long[]{start, end};
        }
        long half = Math.round(Math.toDegrees(Math.acos(cosH)) / 15.0 * 3600);
        return new long[]{Math.max(start, noon - half), Math.min(end, noon + half)};
    }

    private static double declination(int doy) {
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + doy) / 365.0);
    }

    private static double equationOfTimeMinutes(int doy) {
        double b = 2 * Math.PI * (doy - 81) / 364.0;
        return 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
    }

    /** 0 new moon, 0.25 first quarter, 0.5 full moon, 0.75 last quarter. */
    private static double moonPhase(long t) {
        double phase = ((t - NEW_MOON_EPOCH_S) / 86400.0 / SYNODIC_MONTH_DAYS) % 1.0;
        return phase < 0 ? phase + 1 : phase;
    }

    private static double round(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    /** The weather values at one moment. */
    private final class Conditions {
        final long time;
        final double sunHeight;
        final double cloudCover;
        final double temperatureF;
        final double humidity;
        final double precipProbability;
        final double precipIntensity;
        final double windSpeed;
        final int windBearing;
        final double pressure;
        final double ozone;

        Conditions(long t) {
            time = t;
            ZonedDateTime local = Instant.ofEpochSecond(t).atZone(zone);
            int doy = local.getDayOfYear();
            double localHour = local.getHour() + local.getMinute() / 60.0;

            double solarHour = (t % 86400) / 3600.0 + lon / 15.0 + equationOfTimeMinutes(doy) / 60.0;
            double decl = declination(doy);
            double latR = Math.toRadians(lat);
            sunHeight = Math.sin(latR) * Math.sin(decl)
                    + Math.cos(latR) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));

            // Every value from here on comes from the place's rounded coordinates, the time and
            // hashed six-hourly noise, so in this stub the weather is invented, unlike Dark Sky,
            // which answers from forecast data.
            cloudCover = clamp(drift(t, 1) * 1.3 - 0.15, 0, 1);
            double meanC = 27 - 0.0055 * lat * lat;
            double season = -Math.signum(lat) * 0.25 * Math.abs(lat) * Math.cos(2 * Math.PI * (doy - 20) / 365.25);
            double swing = (4 + 2 * (1 - cloudCover)) * Math.cos(2 * Math.PI * (localHour - 15) / 24);
            double temperatureC = meanC + season + swing + (drift(t, 0) - 0.5) * 8;
            temperatureF = temperatureC * 9 / 5 + 32;

            humidity = clamp(0.35 + 0.45 * drift(t, 2) + 0.2 * cloudCover - 0.05 * swing / 6, 0.1, 0.99);
            precipProbability = cloudCover > 0.65 ? clamp((cloudCover - 0.65) / 0.35, 0, 1) * 0.95 : 0;
            precipIntensity = precipProbability > 0.3 ? 0.002 + 0.2 * (precipProbability - 0.3) * drift(t, 3) : 0;
            windSpeed = 1.5 + 17 * Math.pow(drift(t, 4), 1.5);
            windBearing = (int) (360 * drift(t, 5)) % 360;
            pressure = 1013 + (drift(t, 6) - 0.5) * 30 - 6 * cloudCover;
            ozone = 260 + 80 * drift(t, 7);
        }

        String precipType() {
            if (precipProbability <= 0) {
                return null;
            }
            return temperatureF <= 32 ? "snow" : temperatureF <= 36 ? "sleet" : "rain";
        }

        double dewPointF() {
            double c = (temperatureF - 32) * 5 / 9;
            double g = Math.log(humidity) + 17.62 * c / (243.12 + c);
            return (243.12 * g / (17.62 - g)) * 9 / 5 + 32;
        }

        /** Heat index when hot, wind chill when cold and windy, else the temperature. */
        double apparentF() {
            double t = temperatureF;
            if (t >= 80) {
                double r = humidity * 100;
                return -42.379 + 2.04901523 * t + 10.14333127 * r - 0.22475541 * t * r - 0.00683783 * t * t
                        - 0.05481717 * r * r + 0.00122874 * t * t * r + 0.00085282 * t * r * r
                        - 0.00000199 * t * t * r * r;
            }
            if (t <= 50 && windSpeed > 3) {
                double v = Math.pow(windSpeed, 0.16);
                return 35.74 + 0.6215 * t - 35.75 * v + 0.4275 * t * v;
            }
            return t;
        }

        int uvIndex() {
            return (int) Math.round(Math.max(0, 12 * sunHeight) * (1 - 0.7 * cloudCover));
        }

        String icon() {
            if (precipIntensity > 0) {
                return precipType();
            }
            if (windSpeed > 15) {
                return "wind";
            }
            if (humidity > 0.95 && cloudCover > 0.8) {
                return "fog";
            }
            return skyIcon(cloudCover, sunHeight > 0);
        }

        String summary() {
            if (precipIntensity > 0) {
                String kind = precipType().equals("snow") ? "Snow" : precipType().equals("sleet") ? "Sleet" : "Rain";
                return precipIntensity < 0.04 ? "Light " + kind : kind;
            }
            String sky = windSpeed > 15 ? "Windy" : humidity > 0.95 && cloudCover > 0.8 ? "Foggy" : skySummary(cloudCover);
            return humidity >= 0.8 && temperatureF >= 70 ? "Humid and " + sky : sky;
        }

        String dayIcon(double meanCloud) {
            return skyIcon(meanCloud, true);
        }

        String daySummary(double meanCloud) {
            return skySummary(meanCloud);
        }
    }

    private static String skyIcon(double cloud, boolean day) {
        if (cloud > 0.75) {
            return "cloudy";
        }
        if (cloud > 0.3) {
            return day ? "partly-cloudy-day" : "partly-cloudy-night";
        }
        return day ? "clear-day" : "clear-night";
    }

    private static String skySummary(double cloud) {
        return cloud > 0.9 ? "Overcast" : cloud > 0.75 ? "Mostly Cloudy" : cloud > 0.3 ? "Partly Cloudy" : "Clear";
    }

    /** Slow weather in [0,1): hashed values every six hours for this place, eased from one to the next. */
    private double drift(long t, int channel) {
        long slot = Math.floorDiv(t, 6 * 3600L);
        double frac = (t - slot * 6 * 3600L) / (6 * 3600.0);
        double ease = frac * frac * (3 - 2 * frac);
        double a = hash(slot, channel);
        double b = hash(slot + 1, channel);
        return a + (b - a) * ease;
    }

    private double hash(long slot, int channel) {
        long x = latKey * 0x9E3779B97F4A7C15L ^ lonKey * 0xC2B2AE3D27D4EB4FL ^ slot * 0x165667B19E3779F9L ^ channel;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x = x ^ (x >>> 31);
        return (x >>> 11) / (double) (1L << 53);
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
