package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads the data file from the jar's resources and loads its resource groups into screens.
 * <p>
 * The file is a list of <code>name = value</code>. A value is a number (decimal or 0x hex), a
 * "string", true or false, a table <code>{ ... }</code> or a resource group <code>@{ ... }</code>;
 * a table's entries, split by commas or blanks, are values (positional) or
 * <code>name = value</code>. A # starts a comment up to the end of the line.
 */
public final class DataLoader {
    private final ConfigNode resources;
    private String text;
    private int pos;

    public DataLoader(String path) {
        try {
            text = new String(readAll(DataLoader.class.getResourceAsStream(path)), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e);
        }
        resources = new ConfigNode();
        pos = 0;
        entries(resources, (char) 0);
        text = null;
    }

    /** The file's named entries. */
    public ConfigNode getResources() {
        return resources;
    }

    /**
     * Adds the group's display items and particle emitters to the target screen as children and
     * returns the group's table. A target that is not a screen gets nothing.
     */
    public ConfigNode load(GameResources group, Object target, Object from, Object to) {
        ConfigNode display = (ConfigNode) group.get("display");
        if (display != null && target instanceof Screen) {
            for (int i = 1; i <= display.size(); i++) {
                ConfigNode e = (ConfigNode) display.get(i);
                if (e.get("particle") != null) {
                    ParticleEmitter emitter = new ParticleEmitter(240, 320);
                    emitter.setColor(intOf(e.get("color")));
                    emitter.setParticleCount(intOf(e.get("count")));
                    ((Screen) target).addChild(emitter);
                } else {
                    ((Screen) target).addChild(new DisplayItem(intOf(e.get("x")), intOf(e.get("y")), intOf(e.get("w")),
                            intOf(e.get("h")), intOf(e.get("type")), e.get("res"), intOf(e.get("sub")), intOf(e.get("alpha"))));
                }
            }
        }
        return group;
    }

    /** A value of the file as an int, 0 when it is missing. */
    static int intOf(Object value) {
        Long n = NumberParser.asNumber(value);
        return n == null ? 0 : (int) n.longValue();
    }

    /** The table of the named list whose "id" is the given one, or null. */
    public ConfigNode entry(String list, int id) {
        ConfigNode tables = (ConfigNode) resources.get(list);
        for (int i = 1; i <= tables.size(); i++) {
            ConfigNode table = (ConfigNode) tables.get(i);
            if (intOf(table.get("id")) == id) {
                return table;
            }
        }
        return null;
    }

    /** Writes a table of {index, value} pairs into the array. */
    static void pairsInto(ConfigNode pairs, int[] into) {
        for (int i = 1; pairs != null && i <= pairs.size(); i++) {
            ConfigNode pair = (ConfigNode) pairs.get(i);
            into[intOf(pair.get(1))] = intOf(pair.get(2));
        }
    }

    private void entries(ConfigNode node, char end) {
        while (true) {
            skip();
            if (pos >= text.length()) {
                if (end != 0) {
                    throw error("missing " + end);
                }
                return;
            }
            char c = text.charAt(pos);
            if (c == end) {
                pos++;
                return;
            }
            if (c == ',') {
                pos++;
                continue;
            }
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            int after = pos;
            skip();
            if (after > start && Character.isLetter(text.charAt(start)) && pos < text.length() && text.charAt(pos) == '=') {
                pos++;
                node.put(text.substring(start, after), value());
            } else {
                pos = start;
                node.add(value());
            }
        }
    }

    private Object value() {
        skip();
        if (pos >= text.length()) {
            throw error("missing value");
        }
        char c = text.charAt(pos);
        if (c == '{' || c == '@') {
            ConfigNode node = c == '@' ? new GameResources() : new ConfigNode();
            pos += c == '@' ? 1 : 0;
            if (pos >= text.length() || text.charAt(pos) != '{') {
                throw error("{ expected");
            }
            pos++;
            entries(node, '}');
            return node;
        }
        if (c == '"') {
            int close = text.indexOf('"', pos + 1);
            if (close < 0) {
                throw error("unclosed string");
            }
            String s = text.substring(pos + 1, close);
            pos = close + 1;
            return s;
        }
        int start = pos;
        while (pos < text.length() && "{}=,# \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        try {
            if (word.startsWith("0x") || word.startsWith("-0x")) {
                long v = Long.parseLong(word.substring(word.indexOf('x') + 1), 16);
                return new Long(word.charAt(0) == '-' ? -v : v);
            }
            return Long.valueOf(word);
        } catch (NumberFormatException e) {
            throw error("bad value " + word);
        }
    }

    private void skip() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '#') {
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                pos++;
            } else {
                return;
            }
        }
    }

    private RuntimeException error(String what) {
        int line = 1;
        for (int i = 0; i < pos && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return new IllegalArgumentException("data line " + line + ": " + what);
    }

    static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("not found");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The lines of a UTF-8 text resource. */
    static String[] readLines(InputStream in) throws IOException {
        String all = new String(readAll(in), "UTF-8");
        Vector rows = new Vector();
        int start = 0;
        for (int i = 0; i <= all.length(); i++) {
            if (i == all.length() || all.charAt(i) == '\n') {
                String row = all.substring(start, i);
                rows.addElement(row.endsWith("\r") ? row.substring(0, row.length() - 1) : row);
                start = i + 1;
            }
        }
        String[] out = new String[rows.size()];
        rows.copyInto(out);
        return out;
    }
}
