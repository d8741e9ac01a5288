/*
 * Builds short display text for widgets. collapseSubgroups merges numbered subgroups such as A.1
 * and A.2 into their base group. groupsLabel joins that result with commas, and cuts lists longer
 * than two down to their distinct letter prefixes. shortFio turns a full name into a surname with
 * initials.
 */
package online.ixrivan.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WidgetLabels {
    /**
     * Matches a trailing dot plus digits, splitting A.12 into base A and subgroup 12.
     */
    private static final Pattern SUBGROUP = Pattern.compile("^(.*)\\.(\\d+)$");
    private static final Pattern PREFIX = Pattern.compile("^\\p{L}+");

    private WidgetLabels() {}

    private static String join(List<String> parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (result.length() > 0) result.append(", ");
            result.append(part);
        }
        return result.toString();
    }

    static List<String> collapseSubgroups(List<String> groups) {
        // Insertion order keeps bases in first-seen order.
        LinkedHashMap<String, List<String>> bases = new LinkedHashMap<>();
        if (groups != null) {
            for (String raw : groups) {
                String group = raw == null ? "" : raw.trim();
                if (group.isEmpty()) continue;
                Matcher match = SUBGROUP.matcher(group);
                String base = match.matches() ? match.group(1) : group;
                // A group without a numeric suffix records a null subgroup, so a plain name and
                // its numbered subgroups share one base.
                String subgroup = match.matches() ? match.group(2) : null;
                List<String> list = bases.get(base);
                if (list == null) {
                    list = new ArrayList<>();
                    bases.put(base, list);
                }
                if (!list.contains(subgroup)) list.add(subgroup);
            }
        }
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : bases.entrySet()) {
            List<String> list = entry.getValue();
            // A base keeps its suffix only when exactly one numbered subgroup was seen. For
            // example, A.1, A.2, B.3, C gives A, B.3, C, and A together with A.1 gives A.
            if (list.size() > 1 || list.get(0) == null) result.add(entry.getKey());
            else result.add(entry.getKey() + "." + list.get(0));
        }
        return result;
    }

    static String groupsLabel(List<String> groups) {
        List<String> all = collapseSubgroups(groups);
        // Two or fewer groups are listed in full.
        if (all.size() <= 2) return join(all);
        List<String> prefixes = new ArrayList<>();
        for (String group : all) {
            Matcher match = PREFIX.matcher(group);
            // The prefix is the leading run of letters, and a group that starts with a non-letter
            // is used whole; for example, AB-21, AB-22, CD-1 becomes AB, CD.
            String prefix = match.find() ? match.group() : group;
            if (!prefixes.contains(prefix)) prefixes.add(prefix);
        }
        return join(prefixes);
    }

    static String shortFio(String name) {
        String trimmed = name == null ? "" : name.trim();
        String[] parts = trimmed.split("\\s+");
        // With three or more words, the first word is kept and followed by the initials of the
        // next two; any further words are dropped.
        if (parts.length >= 3) {
            return parts[0] + " " + parts[1].charAt(0) + "." +
                parts[2].charAt(0) + ".";
        }
        if (parts.length == 2) {
            return parts[0] + " " + parts[1].charAt(0) + ".";
        }
        // One word, or blank input, returns the name as given; null gives an empty string.
        return name == null ? "" : name;
    }
}
