// Stand-in server's output: every line a player, the console or the log receives, printed and kept for tests
package standin.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;

public final class Out {

    private static final Pattern COLOR = Pattern.compile("(?i)\u00A7x(\u00A7[0-9a-f]){6}|\u00A7[0-9a-fk-orx]");

    private final StringBuilder captured = new StringBuilder();
    private final boolean echo;

    Out(boolean echo) {
        this.echo = echo;
    }

    /** Colour codes dropped, so lines read as plain text. */
    public static String strip(String text) {
        return text == null ? "null" : COLOR.matcher(text).replaceAll("");
    }

    /** Prints text under a tag, each of its lines prefixed with the tag. */
    public synchronized void print(String tag, String text) {
        String[] lines = strip(text).split("\n", -1);
        int n = lines.length;
        while (n > 1 && lines[n - 1].isEmpty()) n--;
        for (int i = 0; i < n; i++) raw(tag.isEmpty() ? lines[i] : tag + " " + lines[i]);
    }

    public synchronized void raw(String line) {
        captured.append(line).append('\n');
        if (echo) {
            System.out.println(line);
            System.out.flush();
        }
    }

    /** Everything printed since the last call. */
    public synchronized String take() {
        String s = captured.toString();
        captured.setLength(0);
        return s;
    }

    /** java.util.logging records, as "[INFO] [Logger] message". */
    Handler handler() {
        return new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.WARNING ? "WARN" : r.getLevel().getName();
                String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "Server" : r.getLoggerName();
                String msg = r.getMessage();
                if (r.getParameters() != null && msg != null) {
                    try {
                        msg = java.text.MessageFormat.format(msg, r.getParameters());
                    } catch (IllegalArgumentException ignored) {
                        // leave the pattern as it is
                    }
                }
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    msg = msg + "\n" + sw.toString().replace("\t", "    ");
                }
                print("[" + level + "] [" + name + "]", msg);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }
}
