package dev.telrolio.staffmoderation.utils;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

// Merges the on disk config files with the JAR defaults. It keeps every value the user edited, removes
// duplicate keys and adds missing keys from the defaults.
public class ConfigUpdater {

    private final StaffModeration plugin;
    private final Logger log;
    // Key paths written in the user's file, an empty value included: the parsed file drops null values.
    private final Set<String> userKeyPaths = new HashSet<>();

    public ConfigUpdater(StaffModeration plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
    }

    public void updateAll() {
        // The data folder must exist before any file is created or backed up in it.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        update("config.yml");
        update("messages.yml");
        update("discord.yml");
        update("gui.yml");
        updateInSubfolder("optimizer", "redstone.yml");
        updateInSubfolder("cores", "premium.yml");
        updateInSubfolder("cores", "anti-alts.yml");
        updateInSubfolder("cores", "anti-vpn.yml");
        updateInSubfolder("cores", "anti-op.yml");
        updateInSubfolder("cores", "anti-advertise.yml");
        updateInSubfolder("cores", "coinflip.yml");
    }

    // Like update() but for a file inside a subfolder (e.g. optimizer/redstone.yml).
    public void updateInSubfolder(String folder, String fileName) {
        File dir = new File(plugin.getDataFolder(), folder);
        if (!dir.exists()) dir.mkdirs();
        String jarPath = folder + "/" + fileName;
        File target = new File(dir, fileName);
        if (!target.exists()) {
            try (InputStream in = plugin.getResource(jarPath)) {
                if (in != null) {
                    Files.copy(in, target.toPath());
                    log.info("[ConfigUpdater] Created " + jarPath + " from JAR defaults.");
                } else {
                    log.warning("[ConfigUpdater] JAR resource not found: " + jarPath);
                }
            } catch (IOException e) {
                log.warning("[ConfigUpdater] Could not create " + jarPath + ": " + e.getMessage());
            }
            // A file freshly copied from the JAR already matches the defaults, so there is nothing
            // to merge.
            return;
        }
        doUpdate(target, jarPath, new File(dir, fileName + ".bak"));
    }

    public void update(String fileName) {
        File target = new File(plugin.getDataFolder(), fileName);
        if (!target.exists()) {
            try {
                // saveResource throws IllegalArgumentException when the JAR has no such resource,
                // which the catch below reports.
                plugin.saveResource(fileName, false);
                log.info("[ConfigUpdater] Created " + fileName + " from JAR defaults.");
            } catch (IllegalArgumentException e) {
                log.warning("[ConfigUpdater] JAR resource not found: " + fileName);
            }
            return;
        }
        doUpdate(target, fileName, new File(plugin.getDataFolder(), fileName + ".bak"));
    }

    /**
     * Leaves the file untouched unless dedupe changed the text or keys are missing. Otherwise it
     * writes a backup first and then rewrites the file.
     */
    private void doUpdate(File target, String jarPath, File backup) {
        InputStream in = plugin.getResource(jarPath);
        if (in == null) {
            log.warning("[ConfigUpdater] No JAR resource for " + jarPath + " \u2014 skipping.");
            return;
        }

        try {
            String defaultText = readStream(in);
            in.close();
            String currentText = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);

            // Defaults are parsed from the decoded text rather than the stream because the same
            // text is needed later. insertKey copies raw blocks, with their comments, from it into
            // the user's file.
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(new ByteArrayInputStream(defaultText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
            // Drop duplicate keys from the user's text; the first copy of each key is kept.
            List<Line> deduped = dedupeYamlLines(currentText);
            userKeyPaths.clear();
            for (Line l : deduped) if (l.keyPath != null) userKeyPaths.add(l.keyPath);
            String workingText = joinLines(deduped);
            // Parsed from the deduplicated text so the missing-key check sees only the first copy
            // of each key.
            YamlConfiguration userYaml = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(new ByteArrayInputStream(workingText.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));

            List<String> missingKeys = new ArrayList<>();
            collectMissingKeys(defaults, userYaml, null, missingKeys);
            // joinLines always ends with one newline and dedupe strips trailing blank lines. So a
            // file without a final newline, or with extra blank lines at the end, also counts as
            // changed and is rewritten.
            boolean changed = !workingText.equals(currentText) || !missingKeys.isEmpty();
            if (!changed) return;

            // The single .bak is overwritten on every change, so it holds only the file as it was
            // before the latest rewrite.
            Files.copy(target.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Appended blocks must start on their own line.
            String result = workingText.endsWith("\n") ? workingText : workingText + "\n";
            Set<String> inserted = new HashSet<>();
            for (String missing : missingKeys) {
                if (inserted.contains(missing)) continue; // a child of a key we already inserted whole
                result = insertKey(result, missing, defaults, userYaml, defaultText, inserted);
                log.info("[ConfigUpdater] Added '" + missing + "' to " + jarPath);
            }
            Files.write(target.toPath(), result.getBytes(StandardCharsets.UTF_8));

            // Tell the owner what was fixed: missing keys added, duplicates cleaned up.
            // Trailing blank lines and the final newline, which dedupe also drops, are no duplicates.
            int dupesRemoved = countLines(currentText.stripTrailing()) - deduped.size();
            if (!missingKeys.isEmpty() && dupesRemoved > 0) {
                log.info("[ConfigUpdater] Synced " + jarPath + " (" + missingKeys.size()
                        + " key(s) added, " + dupesRemoved + " duplicate line(s) removed).");
            } else if (!missingKeys.isEmpty()) {
                log.info("[ConfigUpdater] Synced " + jarPath + " (" + missingKeys.size() + " key(s) added).");
            } else {
                log.info("[ConfigUpdater] Cleaned " + dupesRemoved + " duplicate line(s) from " + jarPath + ".");
            }

        } catch (Exception e) {
            // Any parse or I/O error is logged and not rethrown, so updateAll goes on with the
            // next file.
            log.severe("[ConfigUpdater] Failed to update " + jarPath + ": " + e.getMessage());
        }
    }

    /**
     * The limit of -1 keeps trailing empty pieces, so "a\nb\n" counts as 3.
     */
    private int countLines(String text) {
        return text.split("\n", -1).length;
    }

    /**
     * One source line and the dotted key path it declares. The path is null for comments, blanks,
     * list items and block-scalar text.
     */
    private static final class Line {
        final String raw;
        final String keyPath; // dotted key path if this line declares a key, else null
        Line(String raw, String keyPath) { this.raw = raw; this.keyPath = keyPath; }
    }

    /**
     * Returns the lines with repeated key paths removed, first copy kept, and no trailing blank
     * lines. The first pass resolves each line's key path; the second decides what to keep.
     */
    private List<Line> dedupeYamlLines(String content) {
        String[] src = content.split("\n", -1);

        // First pass: the dotted key path declared on each line, or null.
        List<String> keyPaths = new ArrayList<>();
        Deque<String> keyStack = new ArrayDeque<>();
        Deque<Integer> indentStack = new ArrayDeque<>();
        boolean inBlock = false;
        int blockScalarIndent = -1; // indent of the line that introduced the block scalar
        int blockChildIndent = -1;  // indent the block contents must exceed (-1 until known)

        for (String line : src) {
            String trimmed = line.stripLeading();
            int indent = line.length() - trimmed.length();

            // Lines inside a block scalar (| or >) are content, not keys.
            if (inBlock) {
                if (trimmed.isEmpty()) { keyPaths.add(null); continue; }
                // The content indent is unknown until the first non-blank line. A line at or left
                // of the key's indent means the scalar was empty, and this line is parsed
                // normally.
                if (blockChildIndent == -1) {
                    // The first non-empty line sets the content indent.
                    if (indent > blockScalarIndent) { blockChildIndent = indent; keyPaths.add(null); continue; }
                    inBlock = false;
                } else {
                    if (indent >= blockChildIndent) { keyPaths.add(null); continue; }
                    inBlock = false;
                }
            }

            // List items are never treated as keys, so keys inside list entries are not
            // deduplicated.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("-")) {
                keyPaths.add(null);
                continue;
            }

            int colon = findKeyColon(trimmed);
            if (colon == -1) { keyPaths.add(null); continue; }

            // This line declares a key. Leave parents that are indented at least as
            // deep as us so the stacks line up with the parent/child chain.
            while (!indentStack.isEmpty() && indentStack.peek() >= indent) {
                indentStack.pop();
                keyStack.pop();
            }
            String key = trimmed.substring(0, colon).trim();
            indentStack.push(indent);
            keyStack.push(key);
            // toArray reverses the stack into root-first order, e.g. stack [b, a] becomes "a.b".
            keyPaths.add(String.join(".", toArray(keyStack)));

            // Does the value open a block scalar (| or > alone after the colon)?
            String value = trimmed.substring(colon + 1).trim();
            // A value of | or > alone opens a block scalar, optionally with a chomping sign, an
            // indent digit and a trailing comment (for example "|-", ">+2" or "| # note"). Its
            // lines are text, not keys.
            if (value.matches("^[|>][+-]?\\d*(\\s*#.*)?$")) {
                inBlock = true;
                blockScalarIndent = indent;
                blockChildIndent = -1;
            }
        }

        // Second pass: keep the first copy of each key and drop later duplicates with their contents.
        List<Line> output = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // whether each open key was kept.
        Deque<Boolean> keptStack = new ArrayDeque<>();
        // indents of the open keys, parallel to keptStack.
        Deque<Integer> openIndentStack = new ArrayDeque<>();

        for (int i = 0; i < src.length; i++) {
            String line = src[i];
            String trimmed = line.stripLeading();
            String keyPath = keyPaths.get(i);

            if (keyPath == null) {
                // Not a key line: keep it only if its enclosing parent was kept, so
                // the comments/lines of a dropped duplicate block disappear with it.
                if (keptStack.isEmpty() || keptStack.peek()) output.add(new Line(line, null));
                continue;
            }

            int indent = line.length() - trimmed.length();
            while (!openIndentStack.isEmpty() && openIndentStack.peek() >= indent) {
                openIndentStack.pop();
                keptStack.pop();
            }
            boolean parentKept = keptStack.isEmpty() || keptStack.peek();
            boolean duplicate = seen.contains(keyPath);
            // A key is kept only if it is new and its parent was kept, so every line of a
            // duplicate block goes, even children whose paths were never seen. Those paths still
            // go into seen, so later copies stay dropped and the defaults refill them.
            boolean keep = parentKept && !duplicate;
            if (!duplicate) seen.add(keyPath);

            openIndentStack.push(indent);
            keptStack.push(keep);
            if (keep) output.add(new Line(line, keyPath));
        }

        while (!output.isEmpty() && output.get(output.size() - 1).raw.isBlank()) {
            output.remove(output.size() - 1);
        }
        return output;
    }

    private String joinLines(List<Line> lines) {
        StringBuilder sb = new StringBuilder();
        for (Line l : lines) sb.append(l.raw).append("\n");
        return sb.toString();
    }

    private void collectMissingKeys(ConfigurationSection defaultSection,
                                    FileConfiguration userYaml,
                                    String parentPath,
                                    List<String> missing) {
        // Walks the default tree. Only leaves and empty default sections are reported, so a
        // missing section with children yields one path per leaf.
        for (String key : defaultSection.getKeys(false)) {
            String fullPath = parentPath == null ? key : parentPath + "." + key;
            Object defaultVal = defaultSection.get(key);
            if (defaultVal instanceof ConfigurationSection section) {
                // Empty section = a leaf written as an empty mapping. Add the key only if absent, else leave it.
                if (section.getKeys(false).isEmpty()) {
                    if (!keyExistsAnyForm(userYaml, fullPath)) missing.add(fullPath);
                } else if (isExistingEmptySection(userYaml, fullPath)) {
                    // user has an intentionally cleared sub-section (e.g. maintenance-types:
                    // with all entries deleted). Leave it alone.
                } else {
                    collectMissingKeys(section, userYaml, fullPath, missing);
                }
            } else {
                if (!keyExistsAnyForm(userYaml, fullPath)) {
                    missing.add(fullPath);
                }
            }
        }
    }

    // True if the user's config has this exact path (inlined OR block form, possibly with null value).
    private boolean keyExistsAnyForm(FileConfiguration userYaml, String path) {
        return userYaml.contains(path, true) || userKeyPaths.contains(path);
    }

    // True if the user's config has this path with a null value (a sub-section emptied on purpose).
    private boolean isExistingEmptySection(FileConfiguration userYaml, String path) {
        if (!keyExistsAnyForm(userYaml, path)) return false;
        if (userYaml.isConfigurationSection(path)) return false; // a section -> handled by recursion
        Object v = userYaml.get(path);
        // YAML null -> user cleared it on purpose.
        return v == null;
    }

    // Inserts a missing dotted key inside its parent's block, or adds it together with its missing parents.
    private String insertKey(String content, String fullPath,
                             FileConfiguration defaultYaml,
                             FileConfiguration userYaml,
                             String defaultContent,
                             Set<String> inserted) {
        String[] parts = fullPath.split("\\.");
        int depth = parts.length - 1;
        // Record this key as inserted so its descendants are skipped.
        inserted.add(fullPath);

        // A top-level key is appended at the end of the file with its whole raw block. If the
        // defaults text has no such block, a single leaf is written from the parsed value.
        if (depth == 0) {
            // Top-level key: copy its raw block from the defaults, which preserves nested structure.
            List<String> rawBlock = findRawBlock(defaultContent, parts);
            StringBuilder blockSb = new StringBuilder();
            if (rawBlock != null) {
                for (String l : rawBlock) blockSb.append(l).append("\n");
            } else {
                appendLeaf(blockSb, 0, parts[0], defaultYaml.get(fullPath));
            }
            if (content.endsWith("\n") || content.isEmpty()) {
                return content + blockSb;
            }
            return content + "\n" + blockSb;
        }

        // Try to insert inside the direct parent's block.
        String parentPath = String.join(".", Arrays.copyOf(parts, depth));
        String leafKey = parts[depth];
        Object defaultValue = defaultYaml.get(fullPath);

        // Copy the key's raw block from the defaults, re-indented to depth*2.
        StringBuilder lineSb = new StringBuilder();
        List<String> raw = findRawBlock(defaultContent, parts);
        if (raw != null && !raw.isEmpty()) {
            String firstLine = raw.get(0);
            int rawIndent = firstLine.length() - firstLine.stripLeading().length();
            // Re-indents the default block so its key sits at two spaces per level, whatever
            // indent the defaults file uses. Example: a depth-2 key found at indent 8 gives shift
            // -4, so four leading characters are cut from each line. Lines shorter than that are
            // kept as they are.
            int shift = (depth * 2) - rawIndent;
            for (String l : raw) {
                if (l.isEmpty()) { lineSb.append("\n"); continue; }
                if (shift > 0) lineSb.append(" ".repeat(shift)).append(l).append("\n");
                else if (shift < 0 && l.length() >= -shift) lineSb.append(l.substring(-shift)).append("\n");
                else lineSb.append(l).append("\n");
            }
        } else {
            appendLeaf(lineSb, depth, leafKey, defaultValue);
        }
        String insertableBlock = lineSb.toString();

        // The new lines go after the parent's last child and before any blank lines that follow
        // it.
        int[] range = findSectionBlockRange(content, parentPath);
        // Insert at the end of the existing parent block.
        if (range != null) {
            return content.substring(0, range[1]) + insertableBlock + content.substring(range[1]);
        }

        // Parent missing: add the absent intermediates in block style inside the deepest ancestor
        // that exists, or at the end of the file when none does.
        StringBuilder newSection = new StringBuilder();
        for (int i = 1; i <= depth; i++) {
            String intermediate = String.join(".",
                    Arrays.copyOf(parts, i));
            // Only emit a header for a parent that is genuinely absent.
            if (!userYaml.contains(intermediate, true) && inserted.add(intermediate)) {
                newSection.append("  ".repeat(i - 1)).append(parts[i - 1]).append(":\n");
            }
        }
        newSection.append(insertableBlock);
        for (int i = depth - 1; i >= 1; i--) {
            int[] ancestor = findSectionBlockRange(content, String.join(".", Arrays.copyOf(parts, i)));
            if (ancestor != null) return content.substring(0, ancestor[1]) + newSection + content.substring(ancestor[1]);
        }
        if (content.endsWith("\n") || content.isEmpty()) {
            return content + newSection;
        }
        return content + "\n" + newSection;
    }

    // Writes a leaf (scalar / list / null) at relativeDepth with value quoting.
    private void appendLeaf(StringBuilder sb, int relativeDepth, String key, Object value) {
        String keyIndent = "  ".repeat(relativeDepth);
        // List items are written with their toString and no quoting.
        if (value instanceof List<?> list) {
            sb.append(keyIndent).append(key).append(":\n");
            for (Object item : list) {
                sb.append(keyIndent).append("  - ").append(item).append("\n");
            }
        } else if (value instanceof String s) {
            // Strings are double-quoted with inner double quotes escaped, so values holding ':' or
            // '#' stay one scalar.
            String escaped = s.replace("\"", "\\\"");
            sb.append(keyIndent).append(key).append(": \"").append(escaped).append("\"\n");
        } else {
            // Numbers, booleans, null
            sb.append(keyIndent).append(key).append(": ").append(value).append("\n");
        }
    }

    // Finds the character offset just after the last child of the section at dottedPath, or null if absent.
    private int[] findSectionBlockRange(String content, String dottedPath) {
        String[] parts = dottedPath.split("\\.");
        String[] lines = content.split("\n", -1);

        // Stack of (key, lineIndent) for the currently open ancestor chain.
        Deque<String> keyStack = new ArrayDeque<>();
        Deque<Integer> indentStack = new ArrayDeque<>();
        boolean inBlock = false;
        int blockScalarIndent = -1;
        int blockChildIndent = -1;
        int pos = 0;

        for (int li = 0; li < lines.length; li++) {
            String line = lines[li];
            // The +1 accounts for the newline removed by split, so pos stays a character offset
            // into content.
            int lineLen = line.length() + 1;
            String trimmed = line.stripLeading();
            int indent = line.length() - trimmed.length();

            // Block-scalar continuation aware via a tracked child indent.
            if (inBlock) {
                if (trimmed.isEmpty()) { pos += lineLen; continue; }
                if (blockChildIndent == -1) {
                    if (indent > blockScalarIndent) {
                        blockChildIndent = indent;
                        pos += lineLen;
                        continue;
                    }
                    inBlock = false;
                } else {
                    if (indent >= blockChildIndent) { pos += lineLen; continue; }
                    inBlock = false;
                }
            }

            if (trimmed.isEmpty() || trimmed.startsWith("#")) { pos += lineLen; continue; }

            // Leave parents at >= this indent.
            while (!indentStack.isEmpty() && indentStack.peek() >= indent) {
                indentStack.pop();
                keyStack.pop();
            }
            int colon = findKeyColon(trimmed);
            if (colon == -1) { pos += lineLen; continue; }

            String key = trimmed.substring(0, colon).trim();
            indentStack.push(indent);
            keyStack.push(key);
            String value = trimmed.substring(colon + 1).trim();
            if (value.matches("^[|>][+-]?\\d*(\\s*#.*)?$")) {
                inBlock = true;
                blockScalarIndent = indent;
                blockChildIndent = -1;
            }

            // The keyStack is the path of THIS line (line is a key line). Match it.
            String[] here = toArray(keyStack);
            if (Arrays.equals(here, parts)) {
                // Section block = following lines (this line included) while INDENTED
                // DEEPER than this key -> exactly the section's own children. Return
                // [end,end] so insertions land AFTER the last child, before the next
                // key at the same or a lower indent.
                int sectionIndent = indent;
                // The span runs from after the header up to the next non-blank line at or left of
                // the header's indent. Block-scalar state carries over so the text of a | or >
                // value is not read as keys.
                int blockEnd = pos + lineLen;
                boolean fInBlock = inBlock;
                int fBlockIndent = blockScalarIndent; // indent that introduced a block scalar
                int fChildIndent = blockChildIndent;  // indent the block contents must exceed
                int ni = li + 1;
                for (; ni < lines.length; ni++) {
                    String nl = lines[ni];
                    int nLineLen = nl.length() + 1;
                    String nTrimmed = nl.stripLeading();
                    int nIndent = nl.length() - nTrimmed.length();

                    // Continuation lines of an open block scalar.
                    if (fInBlock) {
                        if (nTrimmed.isEmpty()) { blockEnd += nLineLen; continue; }
                        if (fChildIndent == -1) {
                            if (nIndent > fBlockIndent) { fChildIndent = nIndent; blockEnd += nLineLen; continue; }
                            fInBlock = false; // indent <= line's -> just another key
                        } else {
                            if (nIndent >= fChildIndent) { blockEnd += nLineLen; continue; }
                            fInBlock = false;
                        }
                    }

                    if (nTrimmed.isEmpty()) { blockEnd += nLineLen; continue; }
                    if (nIndent <= sectionIndent) break; // dedented: section ended
                    int nColon = findKeyColon(nTrimmed);
                    if (nColon != -1 && nTrimmed.substring(nColon + 1).trim()
                            .matches("^[|>][+-]?\\d*(\\s*#.*)?$")) {
                        fInBlock = true;
                        fBlockIndent = nIndent;
                        fChildIndent = -1;
                    }
                    blockEnd += nLineLen;
                }
                // Walk back over trailing blank lines so we insert BEFORE the gap.
                int trailingPos = blockEnd;
                // Walks back over trailing blank lines so the insert lands before the gap. This
                // also backs out the empty element that split(-1) yields after the final newline.
                // The loop above counted that element as one character past the end of the
                // content.
                for (int k = ni - 1; k > li; k--) {
                    String tl = lines[k];
                    if (!tl.stripLeading().isEmpty()) break;
                    trailingPos -= (tl.length() + 1);
                }
                return new int[]{trailingPos, trailingPos};
            }
            pos += lineLen;
        }
        return null;
    }

    // Extracts the raw block of a key (header + nested children).
    private List<String> findRawBlock(String content, String[] parts) {
        String[] lines = content.split("\n", -1);
        Deque<String> keyStack = new ArrayDeque<>();
        Deque<Integer> indentStack = new ArrayDeque<>();
        boolean inBlock = false;
        int blockScalarIndent = -1;
        int blockChildIndent = -1;
        for (int li = 0; li < lines.length; li++) {
            String line = lines[li];
            String trimmed = line.stripLeading();
            int indent = line.length() - trimmed.length();
            if (inBlock) {
                if (trimmed.isEmpty()) continue;
                if (blockChildIndent == -1) {
                    if (indent > blockScalarIndent) { blockChildIndent = indent; continue; }
                    inBlock = false;
                } else {
                    if (indent >= blockChildIndent) continue;
                    inBlock = false;
                }
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            while (!indentStack.isEmpty() && indentStack.peek() >= indent) {
                indentStack.pop();
                keyStack.pop();
            }
            int colon = findKeyColon(trimmed);
            if (colon == -1) continue;
            String key = trimmed.substring(0, colon).trim();
            indentStack.push(indent);
            keyStack.push(key);
            String value = trimmed.substring(colon + 1).trim();
            if (value.matches("^[|>][+-]?\\d*(\\s*#.*)?$")) {
                inBlock = true;
                blockScalarIndent = indent;
                blockChildIndent = -1;
            }
            // The block is the header plus every following line indented deeper than it, with
            // inner blank lines kept and trailing ones trimmed. Comments above the key are not
            // included.
            if (Arrays.equals(toArray(keyStack), parts)) {
                List<String> block = new ArrayList<>();
                block.add(line.stripTrailing());
                for (int ni = li + 1; ni < lines.length; ni++) {
                    String nl = lines[ni];
                    String nTrimmed = nl.stripLeading();
                    if (nTrimmed.isEmpty()) { block.add(""); continue; }
                    int nIndent = nl.length() - nTrimmed.length();
                    if (nIndent <= indent) break;
                    block.add(nl.stripTrailing());
                }
                while (!block.isEmpty() && block.get(block.size() - 1).isEmpty()) {
                    block.remove(block.size() - 1);
                }
                return block;
            }
        }
        return null;
    }

    private int findKeyColon(String trimmed) {
        boolean inQuote = false;
        char quoteChar = 0;
        for (int j = 0; j < trimmed.length(); j++) {
            char c = trimmed.charAt(j);
            if (inQuote) {
                if (c == quoteChar) inQuote = false;
            } else if (c == '"' || c == '\'') {
                inQuote = true;
                quoteChar = c;
            } else if (c == ':' && (j + 1 == trimmed.length() || trimmed.charAt(j + 1) == ' ')) {
                return j;
            }
        }
        return -1;
    }

    private String[] toArray(Deque<String> stack) {
        String[] arr = new String[stack.size()];
        // Deque iteration starts at the most recently pushed element, so the array is filled from
        // the end to give root-first order.
        int idx = arr.length - 1;
        for (String s : stack) arr[idx--] = s;
        return arr;
    }

    private String readStream(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = stream.read(buf)) != -1) baos.write(buf, 0, len);
        // Resource bytes are decoded as UTF-8, matching how the user's file is read.
        return baos.toString(StandardCharsets.UTF_8.name());
    }
}
