// Stand-in server part: the place list and address ranges of stubs/data, answering geocoding, reverse geocoding and the IP lookup.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Places {

    /** One row of places.tsv. */
    static final class Place {
        final String name;
        final String region;
        final String country;
        final String countryCode;
        final double lat;
        final double lon;
        final ZoneId zone;

        Place(String[] cols) {
            name = cols[0];
            region = cols[1];
            country = cols[2];
            countryCode = cols[3];
            lat = Double.parseDouble(cols[4]);
            lon = Double.parseDouble(cols[5]);
            zone = ZoneId.of(cols[6]);
        }

        String formattedAddress() {
            return region.isEmpty() ? name + ", " + country : name + ", " + region + ", " + country;
        }
    }

    /** One row of ip-ranges.tsv. */
    private static final class Range {
        final byte[] network;
        final int prefix;
        final Place place;

        Range(byte[] network, int prefix, Place place) {
            this.network = network;
            this.prefix = prefix;
            this.place = place;
        }

        boolean holds(byte[] address) {
            if (address.length != network.length) {
                return false;
            }
            for (int bit = 0; bit < prefix; bit++) {
                int mask = 0x80 >> (bit % 8);
                if ((address[bit / 8] & mask) != (network[bit / 8] & mask)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Beyond this distance from every listed place the forecast uses the longitude's whole-hour zone. */
    private static final double NEAR_KM = 1000;

    private final List<Place> places = new ArrayList<>();
    private final List<Range> ranges = new ArrayList<>();

    Places() throws IOException {
        for (String[] cols : read("places.tsv")) {
            places.add(new Place(cols));
        }
        for (String[] cols : read("ip-ranges.tsv")) {
            String[] cidr = cols[0].split("/");
            Place place = byName(cols[1]);
            if (place == null) {
                throw new IOException("ip-ranges.tsv names an unknown place: " + cols[1]);
            }
            ranges.add(new Range(InetAddress.getByName(cidr[0]).getAddress(), Integer.parseInt(cidr[1]), place));
        }
    }

    private static List<String[]> read(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = Places.class.getResourceAsStream("/stubs/" + file)) {
            if (in == null) {
                throw new IOException("stubs/" + file + " is not on the class path");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t", -1));
                }
            }
        }
        return rows;
    }

    private Place byName(String name) {
        for (Place place : places) {
            if (place.name.equals(name)) {
                return place;
            }
        }
        return null;
    }

    Place nearest(double lat, double lon) {
        Place best = null;
        double bestKm = Double.MAX_VALUE;
        for (Place place : places) {
            double km = distanceKm(lat, lon, place.lat, place.lon);
            if (km < bestKm) {
                bestKm = km;
                best = place;
            }
        }
        return best;
    }

    /** The time zone of the nearest listed place, or for a point far from all of them its longitude's hour. */
    ZoneId zoneAt(double lat, double lon) {
        Place place = nearest(lat, lon);
        if (distanceKm(lat, lon, place.lat, place.lon) <= NEAR_KM) {
            return place.zone;
        }
        int hours = (int) Math.round(lon / 15.0);
        // The Etc/GMT zones count the other way round: Etc/GMT-7 is seven hours east of Greenwich.
        return ZoneId.of(hours == 0 ? "Etc/GMT" : "Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Google geocoding answer for a search by name: every place whose name starts with the text
     * before the first comma and whose region, country or country code starts with each further
     * comma-separated part ("paris", "new york, ny", "sydney, australia").
     */
    JsonObject geocode(String address) {
        // Only names in places.tsv are searched, by normalized prefix, so an address that does not
        // start a listed place's name gets ZERO_RESULTS in this stub, where Google also geocodes
        // streets and landmarks.
        String[] parts = address.split(",");
        List<Place> found = new ArrayList<>();
        String first = normalize(parts[0]);
        if (!first.isEmpty()) {
            for (Place place : places) {
                if (!normalize(place.name).startsWith(first)) {
                    continue;
                }
                boolean all = true;
                for (int i = 1; i < parts.length && all; i++) {
                    String part = normalize(parts[i]);
                    all = part.isEmpty() || normalize(place.region).startsWith(part)
                            || normalize(place.country).startsWith(part)
                            || normalize(place.countryCode).equals(part);
                }
                if (all) {
                    found.add(place);
                }
            }
        }
        return answer(found);
    }

    /** Google reverse-geocoding answer: the listed place nearest to the point. */
    JsonObject reverseGeocode(double lat, double lon) {
        List<Place> found = new ArrayList<>();
        // Any point, however far from every listed place, gets the nearest one as a single
        // locality result; Google instead describes the point itself, usually with several results
        // from street address up to country.
        found.add(nearest(lat, lon));
        return answer(found);
    }

    private static JsonObject answer(List<Place> found) {
        JsonArray results = new JsonArray();
        for (Place place : found) {
            results.add(result(place));
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return answer;
    }

    private static JsonObject result(Place place) {
        JsonArray components = new JsonArray();
        components.add(component(place.name, place.name, "locality"));
        if (!place.region.isEmpty()) {
            components.add(component(place.region, place.region, "administrative_area_level_1"));
        }
        components.add(component(place.country, place.countryCode, "country"));

        JsonObject location = new JsonObject();
        location.addProperty("lat", place.lat);
        location.addProperty("lng", place.lon);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        geometry.addProperty("location_type", "APPROXIMATE");

        JsonArray types = new JsonArray();
        types.add("locality");
        types.add("political");

        JsonObject result = new JsonObject();
        result.add("address_components", components);
        result.addProperty("formatted_address", place.formattedAddress());
        result.add("geometry", geometry);
        // This place_id is built from the address text, not issued by Google, so it will not
        // resolve with any Google API that takes a place ID.
        result.addProperty("place_id", "stub-" + normalize(place.formattedAddress()).replace(' ', '-'));
        result.add("types", types);
        return result;
    }

    private static JsonObject component(String longName, String shortName, String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("political");
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        component.add("types", types);
        return component;
    }

    /** The IP lookup's answer for the caller's address, or null when no range holds it. */
    JsonObject ipLookup(InetAddress caller) {
        byte[] address = caller.getAddress();
        for (Range range : ranges) {
            if (range.holds(address)) {
                Place place = range.place;
                JsonObject answer = new JsonObject();
                answer.addProperty("ip_address", caller.getHostAddress());
                answer.addProperty("country", place.country);
                answer.addProperty("country_code", place.countryCode);
                answer.addProperty("city", place.name);
                answer.addProperty("region", place.region);
                answer.addProperty("timezone", place.zone.getId());
                answer.addProperty("latitude", place.lat);
                answer.addProperty("longitude", place.lon);
                return answer;
            }
        }
        return null;
    }

    /** Lower case, accents dropped, punctuation as single spaces. */
    private static String normalize(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }
}
