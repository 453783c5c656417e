import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode, in this JVM (the system class loader
 * loads the game, so a test reads GameState directly), and presses the phone's keys on the game's
 * canvas. Each test class runs in a fresh JVM (see the surefire settings in pom.xml).
 */
public abstract class GameDriver {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    /** Starts the MIDlet once and answers the sound question, ending on the main menu. */
    static void startToMenu() throws Exception {
        startToMenu(null);
    }

    /**
     * As startToMenu, with the app descriptor's properties (the manifest's, plus Promo-URL when
     * promoLink is set) from a jad file, as a phone reads them.
     */
    static void startToMenu(String promoLink) throws Exception {
        if (!started) {
            started = true;
            final String jad = "target/test-" + (promoLink == null ? "plain" : "promo") + ".jad";
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: GloftABRA,,GloftABRA\nMIDlet-Name: GloftABRA\nMIDlet-Vendor: GloftABRA\n"
                    + "MIDlet-Version: " + System.getProperty("midlet.version") + "\n"
                    + (promoLink == null ? "" : "Promo-URL: " + promoLink + "\n"));
            out.close();
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GloftABRA", "--propertiesjad", jad});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
        }
        waitForScreen(62, 20000);
        waitFor(new Condition() { public boolean met() { return GameState.frozen; } }, 5000);
        press(FIRE);
        waitForScreen(4, 5000);
        press(FIRE);
        waitForScreen(10, 5000);
        settle();
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameState.currentScreen);
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final int screen, long ms) throws Exception {
        waitFor(new Condition() { public boolean met() { return GameState.currentScreen == screen; } }, ms);
    }

    /** Lets a few frames run. */
    static void settle() throws Exception {
        Thread.sleep(300);
    }

    static void press(int key) throws Exception {
        GameState canvas = GloftABRA.screen;
        canvas.keyPressed(key);
        Thread.sleep(120);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Moves the open list's selection to the entry with the text id and fires it. */
    static void choose(int entry) throws Exception {
        for (int i = 0; i < 20 && GameState.listItems[GameState.listSelected] != entry; i++) {
            press(DOWN);
        }
        if (GameState.listItems[GameState.listSelected] != entry) {
            throw new AssertionError("entry " + entry + " not in the list on screen " + GameState.currentScreen);
        }
        press(FIRE);
    }

    /** Backs out with the right soft key until the main menu shows. */
    static void backToMenu() throws Exception {
        for (int i = 0; i < 10 && GameState.currentScreen != 10; i++) {
            press(RIGHT_SOFT);
            settle();
        }
        waitForScreen(10, 3000);
        settle();
    }

    /** Opens a main-menu entry and waits for the screen it leads to. */
    static void openFromMenu(int entry, int screen) throws Exception {
        backToMenu();
        choose(entry);
        waitForScreen(screen, 5000);
        settle();
    }

    static boolean listHas(int entry) {
        for (int i = 0; i < GameState.listCount; i++) {
            if (GameState.listItems[i] == entry) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the level through loading (screen 3) and the level's intro texts. */
    static void enterLevel() throws Exception {
        waitFor(new Condition() { public boolean met() { return GameState.loadingDone; } }, 30000);
        press(FIRE);
        waitForScreen(31, 10000);
        // The chain rolls in (scene phase 5) until its front reaches the level's start point.
        for (long end = System.currentTimeMillis() + 30000; GameState.scenePhase != 6 && System.currentTimeMillis() < end;) {
            if (GameState.messageActive) {
                press(FIRE);
            } else {
                settle();
            }
        }
        assertEquals(6, GameState.scenePhase);
    }

    /** Turns the aim to a ball of the loaded colour (best one beside another of it) and fires. */
    static void aimAndShoot() throws Exception {
        if (GameState.scenePhase == 6 && !GameState.messageActive) {
            int color = ScreenRenderer.peekNextColor(0);
            Actor shooter = GameState.shooters[GameState.playerIndex];
            Actor target = null;
            int best = -1;
            for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next) {
                if (ball.pathPos < 0) {
                    continue;
                }
                int rank = ball.informed == color ? 1 : 0;
                if (rank > 0 && (ball.next != null && ball.next.informed == color || ball.prev != null && ball.prev.informed == color)) {
                    rank = 2;
                }
                if (rank > best) {
                    best = rank;
                    target = ball;
                }
            }
            if (target != null) {
                int to = SpriteFont.angleOf(target.pos[1] - shooter.pos[1], target.pos[0] - shooter.pos[0]);
                GameHelper.turnAim(GameState.angleDelta(GameState.aimAngle, to));
            }
        }
        press(FIRE);
        Thread.sleep(100);
    }

    /** Pauses the level being played: screen 32. */
    static void pause() throws Exception {
        // A message on the scroll takes the soft keys: read it first.
        for (int i = 0; i < 10 && GameState.messageActive; i++) {
            press(FIRE);
        }
        press(RIGHT_SOFT);
        waitForScreen(32, 3000);
        settle();
        assertTrue(GameState.paused);
    }

    /** Screen 3 loads, then waits for a key before the screen it loads for. */
    static void throughLoading(int screen) throws Exception {
        waitForScreen(3, 5000);
        waitFor(new Condition() { public boolean met() { return GameState.loadingDone; } }, 30000);
        press(FIRE);
        waitForScreen(screen, 5000);
        settle();
    }

    /** A new game whose tutorial is skipped (dialog 89: no): ends on the map with world 1 open. */
    static void newGameSkippingTheTutorial() throws Exception {
        startToMenu();
        choose(17);
        waitForScreen(16, 5000);
        for (int i = 0; i < 20 && !(GameState.frozen && GameState.dialogId == 89); i++) {
            press(LEFT_SOFT);
        }
        press(RIGHT_SOFT);
        waitFor(new Condition() { public boolean met() { return GameState.unlockedWorld < 0 && GameState.listSelected == 1; } }, 8000);
        settle();
    }
}
