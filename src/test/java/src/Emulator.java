package src;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.ui.Message;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator's headless runtime inside the test JVM (240x320, in-memory RMS).
 * MicroEmulator loads the MIDlet through its own MIDletClassLoader, which rewrites resource calls so
 * that getResourceAsStream finds target/classes. The game's classes are therefore not the test's
 * classes of the same name: reach them only by reflection (field, staticField).
 * Key presses go through the emulator's event queue, like a real key, so they arrive a moment later:
 * follow them with waitFor.
 */
final class Emulator {
    /** Key codes MicroEmulator sends (Nokia style); number keys are their characters, '0'..'9'. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static String error;
    private static BufferedImage frame;
    final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Boots the MIDlet named by MIDlet-1 of a .jad file, or a MIDlet class given by name; the extra
     * "Key: value" lines are app properties that override the jad's.
     */
    static Emulator boot(String jadOrClass, String... extra) throws Exception {
        return boot(null, jadOrClass, extra);
    }

    /**
     * Boots on the record stores of an earlier run ({@link #stores}), handed to the memory RMS
     * before the MIDlet is built, so the game loads them at start-up as a relaunch does.
     */
    static Emulator boot(Object stores, String jadOrClass, String... extra) throws Exception {
        String text = jadOrClass.endsWith(".jad")
                ? new String(Files.readAllBytes(Paths.get(jadOrClass)), "UTF-8")
                : "MIDlet-1: " + jadOrClass + ", , " + jadOrClass;
        for (String line : extra) {
            String key = line.substring(0, line.indexOf(':') + 1);
            text = text.replaceAll("(?m)^" + Pattern.quote(key) + ".*$", "").trim() + "\n" + line;
        }
        text = text.replaceAll("(\\s*\\R)+", "\n").trim() + "\n";
        String cls = null;
        for (String line : text.split("\n")) {
            if (line.startsWith("MIDlet-1:")) {
                cls = line.substring(line.lastIndexOf(',') + 1).trim();
            }
        }
        File tmp = File.createTempFile("test", ".jad");
        tmp.deleteOnExit();
        Files.write(tmp.toPath(), text.getBytes("UTF-8"));
        if (error == null) {
            Message.addListener((level, title, msg, e) -> {
                if (level == Message.ERROR && error.isEmpty()) {
                    error = title + ": " + msg;
                }
            });
        }
        error = "";
        frame = null;
        // What Headless.main does, with the stores put in between its two steps.
        Headless headless = new Headless();
        Common common = (Common) field(headless, "emulator");
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", tmp.getPath(), cls)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (stores != null) {
            Field f = MIDletBridge.getRecordStoreManager().getClass().getDeclaredField("recordStores");
            f.setAccessible(true);
            f.set(MIDletBridge.getRecordStoreManager(), stores);
        }
        common.initMIDlet(true);
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(Emulator::painted);
        final MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(cls)) {
            throw new AssertionError("MIDlet " + cls + " did not start. " + error);
        }
        Emulator emu = new Emulator(m);
        emu.waitFor(() -> emu.canvas() != null, 10000, "a Displayable to be shown");
        return emu;
    }

    /** The Displayable the MIDlet shows now (null once it has ended). */
    Displayable canvas() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess(midlet);
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** True while this MIDlet is the one running (the game ends itself on an uncaught error). */
    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    void waitFor(BooleanSupplier cond, long timeoutMs, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            if (!running()) {
                throw new AssertionError("MIDlet ended while waiting for " + what + ". " + error);
            }
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ". " + error);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until canvas field name reads as value (numbers compare by long value). */
    void waitFor(String name, Object value, long timeoutMs) throws InterruptedException {
        try {
            waitFor(() -> same(field(name), value), timeoutMs, name + " == " + value);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " (" + name + " is " + (running() ? field(name) : "?") + ")");
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** Press, hold for a few frames (the game polls its key state once per frame), release. */
    void tap(int key) throws InterruptedException {
        press(key);
        Thread.sleep(150);
        release(key);
        Thread.sleep(150);
    }

    /** A field of the current Displayable (declared in it or a superclass). */
    Object field(String name) {
        Displayable d = canvas();
        if (d == null) {
            throw new AssertionError("no Displayable");
        }
        return field(d, name);
    }

    static Object field(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + obj.getClass());
    }

    /** Sets a numeric or boolean field of a game object, converting the value to the field's type. */
    static void set(Object obj, String name, long value) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(obj, t == boolean.class ? (Object) (value != 0) : t == byte.class ? (Object) (byte) value
                        : t == short.class ? (Object) (short) value : t == int.class ? (Object) (int) value : (Object) value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + obj.getClass());
    }

    /** The record stores of the memory RMS, to boot the next emulator on. */
    static Object stores() throws Exception {
        Field f = MIDletBridge.getRecordStoreManager().getClass().getDeclaredField("recordStores");
        f.setAccessible(true);
        return f.get(MIDletBridge.getRecordStoreManager());
    }

    /** A static field of a class as the MIDlet's class loader has loaded it. */
    Object staticField(String className, String name) throws Exception {
        Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A copy of the last fully painted frame, 240x320. */
    BufferedImage screenshot() {
        if (frame == null) {
            painted(DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage());
        }
        synchronized (Emulator.class) {
            BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(frame, 0, 0, null);
            return copy;
        }
    }

    /** Called by the emulator after each paint, on the painting thread: copy the frame then. */
    private static void painted(MutableImage img) {
        Image src = ((J2SEMutableImage) img).getImage();
        synchronized (Emulator.class) {
            if (frame == null) {
                frame = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
            }
            frame.getGraphics().drawImage(src, 0, 0, null);
        }
    }

    /** Destroys the MIDlet; MicroEmulator then stops its threads. */
    void shutdown() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable e) {
            // the MIDlet is going away either way
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }
}
