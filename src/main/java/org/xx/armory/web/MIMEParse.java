package org.xx.armory.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Class {@code MIMEParse} matches MIME types against the media ranges of an HTTP {@code Accept}
 * header.
 * <p>
 * For each MIME type the most specific matching range gives its quality; the type with the highest
 * quality wins, and the more specific match breaks a tie, then the earlier type.
 */
public final class MIMEParse {

    /**
     * One media range: type, sub type, parameters and quality.
     */
    private static final class MediaRange {
        private final String type;
        private final String subType;
        private final Map<String, String> params = new HashMap<>();
        private final float quality;

        private MediaRange(String range) {
            final String[] parts = StringUtils.split(StringUtils.trimToEmpty(range), ';');
            String fullType = parts.length > 0 ? parts[0].trim() : "";
            for (int i = 1; i < parts.length; i++) {
                final String[] kv = StringUtils.split(parts[i], "=", 2);
                if (kv.length == 2) {
                    this.params.put(kv[0].trim().toLowerCase(), kv[1].trim());
                }
            }
            // A lone "*" is taken as "*/*".
            if ("*".equals(fullType)) {
                fullType = "*/*";
            }
            this.type = StringUtils.substringBefore(fullType, "/").trim().toLowerCase();
            this.subType = StringUtils.substringAfter(fullType, "/").trim().toLowerCase();

            // A missing or invalid quality counts as 1.
            final float q = NumberUtils.toFloat(this.params.remove("q"), 1f);
            this.quality = q >= 0f && q <= 1f ? q : 1f;
        }
    }

    /**
     * Prohibit construct instance.
     */
    private MIMEParse() {
    }

    /**
     * Find the best match of the supported MIME types for an {@code Accept} header.
     *
     * @param supported
     *            The supported MIME types, in order of preference.
     * @param header
     *            The {@code Accept} header, such as {@code "text/*;q=0.5, application/json"}.
     * @return The best supported MIME type, or {@code ""} if none is acceptable. Never
     *         {@code null}.
     */
    public static String bestMatch(Collection<String> supported, String header) {
        final List<MediaRange> ranges = new ArrayList<>();
        for (final String range : StringUtils.split(StringUtils.trimToEmpty(header), ',')) {
            ranges.add(new MediaRange(range));
        }

        String ret = "";
        float bestQuality = 0f;
        int bestFitness = -1;
        for (final String mimeType : supported) {
            final MediaRange target = new MediaRange(mimeType);
            int fitness = -1;
            float quality = 0f;
            for (final MediaRange range : ranges) {
                final boolean typeMatched = range.type.equals(target.type) || "*".equals(range.type);
                final boolean subTypeMatched = range.subType.equals(target.subType)
                        || "*".equals(range.subType);
                if (typeMatched && subTypeMatched) {
                    int f = (range.type.equals(target.type) ? 100 : 0)
                            + (range.subType.equals(target.subType) ? 10 : 0);
                    for (final Map.Entry<String, String> param : target.params.entrySet()) {
                        if (param.getValue().equals(range.params.get(param.getKey()))) {
                            f++;
                        }
                    }
                    if (f > fitness) {
                        fitness = f;
                        quality = range.quality;
                    }
                }
            }
            if (quality > bestQuality || (quality == bestQuality && quality > 0f && fitness > bestFitness)) {
                ret = mimeType;
                bestQuality = quality;
                bestFitness = fitness;
            }
        }

        return ret;
    }
}
