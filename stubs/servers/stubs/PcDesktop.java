package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Part of the PC stand-in (PcServer): the screen of one stand-in PC, which replaces the real PC's desktop.
 * A plain int[] ARGB framebuffer (no java.awt) painted here: the shared monitor's colour as a gradient under
 * a band of hues (so a colour model shows), one white square per monitor number, a bar at the bottom that
 * grows one segment per key received (yellow while the PC is in Korean input mode), and a mark wherever the
 * pointer went with a button down (white left, green middle, red right). Monitors, their resolutions and
 * colours come from the settings (see pc.properties); the first resolution listed is a monitor's start size.
 */
public class PcDesktop {

    final String name;
    final String accessCode;
    final String refuse;
    private final int[][][] resolutions;
    private final int[] current;
    private final int[] colors;
    private final List<int[]> marks = new ArrayList<>();
    private int monitor;
    private int width;
    private int height;
    private int[] pixels;
    private int keys;
    private boolean korean;
    private String options = "";

    PcDesktop(Properties p, int serverNum) {
        String k = "host." + serverNum + ".";
        name = p.getProperty(k + "name", "PC " + serverNum).trim();
        accessCode = p.getProperty(k + "code", "").trim();
        refuse = p.getProperty(k + "refuse");
        int n = Integer.parseInt(p.getProperty(k + "monitors", "1").trim());
        resolutions = new int[n][][];
        current = new int[n];
        colors = new int[n];
        for (int m = 0; m < n; m++) {
            String[] list = p.getProperty(k + "monitor." + m + ".resolutions", "1024x768").split(",");
            resolutions[m] = new int[list.length][];
            for (int i = 0; i < list.length; i++) {
                String[] wh = list[i].trim().split("x");
                resolutions[m][i] = new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
            }
            colors[m] = Integer.parseInt(p.getProperty(k + "monitor." + m + ".color", "3060A0").trim(), 16);
        }
        selectMonitor(0);
    }

    public synchronized int width() {
        return width;
    }

    public synchronized int height() {
        return height;
    }

    /** The shared monitor, 0-based. */
    public synchronized int monitor() {
        return monitor;
    }

    public int monitorCount() {
        return resolutions.length;
    }

    /** Keys received (down events of keys other than Shift, Ctrl and Alt). */
    public synchronized int keyCount() {
        return keys;
    }

    public synchronized boolean isKorean() {
        return korean;
    }

    /** The last option change, e.g. "shareBackground=1 lockPC=0 optimize=1". */
    public synchronized String options() {
        return options;
    }

    synchronized void setOptions(String o) {
        options = o;
    }

    synchronized boolean toggleKorean() {
        korean = !korean;
        return korean;
    }

    /** The resolutions of monitor m ({width, height} each), null for a monitor the PC does not have. */
    int[][] resolutions(int m) {
        return m >= 0 && m < resolutions.length ? resolutions[m] : null;
    }

    /** The frame as it is now: its pixels are read with width() and height() under the same lock. */
    public synchronized int[] pixels() {
        return pixels;
    }

    synchronized boolean selectMonitor(int m) {
        if (m < 0 || m >= resolutions.length) {
            return false;
        }
        monitor = m;
        resize();
        return true;
    }

    /** Sets monitor m to a size from its list; false when the size is not in it. */
    synchronized boolean setResolution(int m, int w, int h) {
        int[][] list = resolutions(m);
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i][0] == w && list[i][1] == h) {
                current[m] = i;
                if (m == monitor) {
                    resize();
                }
                return true;
            }
        }
        return false;
    }

    synchronized void key() {
        keySegment(keys++);
    }

    synchronized void pointer(int x, int y, int mask) {
        if (mask != 0 && x < width && y < height) {
            int[] mark = {x, y, mask};
            marks.add(mark);
            if (marks.size() > 2000) {
                marks.remove(0);
            }
            drawMark(mark);
        }
    }

    private void resize() {
        width = resolutions[monitor][current[monitor]][0];
        height = resolutions[monitor][current[monitor]][1];
        pixels = new int[width * height];
        int c = colors[monitor];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = y < 32 ? hue(x * 1536 / width) : shade(c, 64 + 192 * x / width);
            }
        }
        for (int i = 0; i <= monitor; i++) {
            fill(8 + i * 18, 40, 12, 12, 0xFFFFFFFF);
        }
        for (int i = 0; i < keys; i++) {
            keySegment(i);
        }
        for (int[] mark : marks) {
            drawMark(mark);
        }
    }

    private void keySegment(int i) {
        int columns = Math.max(1, (width - 16) / 6);
        fill(8 + i % columns * 6, height - 18 - i / columns * 14, 4, 10, korean ? 0xFFFFFF00 : 0xFFFFFFFF);
    }

    private void drawMark(int[] m) {
        int c = (m[2] & 1) != 0 ? 0xFFFFFFFF : (m[2] & 2) != 0 ? 0xFF00FF00 : 0xFFFF0000;
        fill(m[0] - 3, m[1] - 3, 7, 7, c);
    }

    private void fill(int x, int y, int w, int h, int c) {
        for (int j = Math.max(0, y); j < Math.min(height, y + h); j++) {
            for (int i = Math.max(0, x); i < Math.min(width, x + w); i++) {
                pixels[j * width + i] = c;
            }
        }
    }

    private static int shade(int rgb, int f) {
        return 0xFF000000 | ((rgb >> 16 & 255) * f / 255) << 16 | ((rgb >> 8 & 255) * f / 255) << 8 | (rgb & 255) * f / 255;
    }

    /** A colour of the hue circle, h from 0 to 1535. */
    private static int hue(int h) {
        int s = h % 256;
        int[] rgb;
        switch (h / 256) {
            case 0: rgb = new int[]{255, s, 0}; break;
            case 1: rgb = new int[]{255 - s, 255, 0}; break;
            case 2: rgb = new int[]{0, 255, s}; break;
            case 3: rgb = new int[]{0, 255 - s, 255}; break;
            case 4: rgb = new int[]{s, 0, 255}; break;
            default: rgb = new int[]{255, 0, 255 - s}; break;
        }
        return 0xFF000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }
}
