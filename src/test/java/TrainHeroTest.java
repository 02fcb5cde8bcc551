/*
 * Runs TrainHero inside a headless MicroEmulator and checks its canvas one job at a time. The game
 * is reached through the canvas's public fields and, by reflection, its private fields and
 * methods. Every test starts from start(), and most then reach the title with toTitle(). Progress
 * comes only from paint calls made on an offscreen image and from key presses sent through
 * press(). The helpers chain in order: toTitle, then newGame or playToLevel, then place or
 * clearStage to set trains and finish stages without real play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts TrainHero in MicroEmulator with no window, as the phone does, then drives its
 * canvas with key presses and frames painted here. Once the game is shown, another screen is made
 * current, so that the game's own loop thread paints nothing and every frame is counted here.
 */
public class TrainHeroTest {

    private static final int SELECT = -6;
    private static final int BACK = -7;
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    private MIDlet midlet;
    private TrainGameCanvas game;
    private Graphics graphics;

    @Before
    public void start() throws Exception {
        // Launches a 128 by 128 device with no window and loads the MIDlet class named TrainHero
        // through the system class loader, so that the test can reach TrainGameCanvas directly.
        Headless.main(new String[]{"--resizableDevice", "128", "128", "--appclassloader", "system", "TrainHero"});
        midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        // Polls for up to 100 times 50 ms, about 5 s, because the MIDlet shows its canvas on its
        // own thread; if it never appears, the cast yields null and the assertion below fails.
        for (int wait = 0; wait < 100 && !(display.getCurrent() instanceof TrainGameCanvas); wait++) {
            Thread.sleep(50);
        }
        game = (TrainGameCanvas) display.getCurrent();
        assertNotNull("the trial check lets the game show", game);
        Form elsewhere = new Form("");
        display.setCurrent(elsewhere);
        // Waits the same way for the blank form to become current before any frame is painted
        // here.
        for (int wait = 0; wait < 100 && display.getCurrent() != elsewhere; wait++) {
            Thread.sleep(50);
        }
        // Every frame in the tests is painted into this one offscreen 128 by 128 image, so nothing
        // is drawn on a real screen.
        graphics = Image.createImage(128, 128).getGraphics();
    }

    // ---- helpers ----

    private Object get(String name) throws Exception {
        Field field = TrainGameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    private int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    private boolean on(String state) throws Exception {
        // A state name is the name of a constant field on the canvas, so its value is read and
        // compared with screenState by equals.
        return get(state).equals(get("screenState"));
    }

    private void assertScreen(String state) throws Exception {
        assertTrue("expected " + state + " but screenState is " + get("screenState"), on(state));
    }

    private void frames(int count) {
        for (int frame = 0; frame < count; frame++) {
            game.paint(graphics);
        }
    }

    /**
     * Stops painting as soon as the state is reached, so at most `most` frames pass, and then
     * fails if it was never reached.
     */
    private void framesUntil(String state, int most) throws Exception {
        for (int frame = 0; frame < most && !on(state); frame++) {
            game.paint(graphics);
        }
        assertScreen(state);
    }

    /**
     * Sends a release after each press, so that no key stays held between steps.
     */
    private void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    private String[] wrapText(String text, int width) throws Exception {
        Method method = TrainGameCanvas.class.getDeclaredMethod("wrapText", String.class, int.class);
        method.setAccessible(true);
        return (String[]) method.invoke(game, text, width);
    }

    private void playSound(int index, int loopCount) throws Exception {
        Method method = TrainGameCanvas.class.getDeclaredMethod("playSound", int.class, int.class);
        method.setAccessible(true);
        method.invoke(game, index, loopCount);
    }

    private Sound[] sounds() throws Exception {
        return (Sound[]) get("sounds");
    }

    private void toTitle() throws Exception {
        framesUntil("STATE_SOUND", 60);
        press(SELECT);
        assertScreen("STATE_TITLE");
    }

    private void moveTitleCursor(int key) throws Exception {
        press(key);
        // Keeps painting while a left or right move is still pending, for at most 20 frames, so
        // that menuCursor holds its final value when the caller reads it.
        for (int frame = 0; frame < 20 && game.leftMoves + game.rightMoves > 0; frame++) {
            game.paint(graphics);
        }
    }

    /**
     * Needs the title with the cursor on its first entry: three SELECTs pass the story and the
     * stage intro into play.
     */
    private void newGame() throws Exception {
        press(SELECT);
        assertScreen("STATE_STORY");
        press(SELECT);
        assertScreen("STATE_STAGE_INTRO");
        press(SELECT);
        assertScreen("STATE_PLAY");
    }

    private void place(int train, int column, int row, int direction) {
        // Directions, as the tests below show: 0 moves right (column + 1), 1 down, 2 left, 3 up
        // (row - 1).
        game.columns[train] = column;
        game.rows[train] = row;
        game.directions[train] = direction;
    }

    /** Plays until the trains have just stepped, so that the next frame reads where they stand. */
    private void untilStepped() {
        // Trains move one cell every 10 frames in the tests below, so 10 frames always reach
        // aiTick 9.
        for (int frame = 0; frame < 10 && game.aiTick != 9; frame++) {
            game.paint(graphics);
        }
    }

    /** Sets the trains where the current stage's goal is met, and plays until the result shows. */
    private void clearStage() throws Exception {
        untilStepped();
        int level = getInt("level");
        // Stage 1's goal row is 3 and stage 2's is 1. Train 0 is put on a track 1 tile at column 6
        // heading right, and train 1 is parked at column 1, row 6, heading left.
        if (level <= 2) {
            int goalRow = level == 1 ? 3 : 1;
            game.board[goalRow][6] = 1;
            place(0, 6, goalRow, 0);
            place(1, 1, 6, 2);
        } else {
            // From stage 3 on, a stage is won by the two trains meeting.
            trainsMeet();
        }
        framesUntil("STATE_RESULT", 25);
    }

    private void trainsMeet() {
        // Both trains are put on the same cell, column 3, row 3, facing the same way.
        place(0, 3, 3, 0);
        place(1, 3, 3, 0);
    }

    private void playToLevel(int level) throws Exception {
        newGame();
        // Each pass clears a stage, skips its dialogue with BACK and leaves the next stage intro
        // with SELECT, so the loop ends in play on the wanted level.
        while (getInt("level") < level) {
            clearStage();
            press(BACK);
            press(SELECT);
        }
        assertScreen("STATE_PLAY");
    }

    // ---- one test for each job ----

    @Test
    public void startShowsLogoThenLoadsEverything() throws Exception {
        Image screen = Image.createImage(128, 128);
        int[] centre = new int[1];
        game.paint(screen.getGraphics());
        // Reads the centre pixel, (64, 64), and compares it with pixel (32, 16) of the logo image.
        // The mask drops the alpha byte.
        screen.getRGB(centre, 0, 1, 64, 64, 1, 1);
        int[] logo = new int[1];
        Image.createImage("/venderlogo.png").getRGB(logo, 0, 1, 32, 16, 1, 1);
        assertEquals("the vendor logo is shown first", logo[0] & 0xFFFFFF, centre[0] & 0xFFFFFF);

        framesUntil("STATE_SOUND", 60);
        Image[] images = (Image[]) get("images");
        // Loading must fill all 34 image slots and the first five sound slots before the sound
        // screen shows.
        assertEquals(34, images.length);
        for (int index = 0; index < images.length; index++) {
            assertNotNull("image " + index, images[index]);
        }
        for (int index = 0; index < 5; index++) {
            assertNotNull("tune " + index, sounds()[index]);
        }
        RecordStore time = RecordStore.openRecordStore("time", false);
        assertEquals(1, time.getNumRecords());
        // The "time" store must hold one record that parses as a long; parseLong throws, and so
        // fails the test, if it does not.
        Long.parseLong(new String(time.getRecord(1)));
        RecordStore volume = RecordStore.openRecordStore("volume", false);
        assertEquals("100", new String(volume.getRecord(1)));
    }

    @Test
    public void soundSettingsToggleAndTitleTunePlaysOnlyWhenOn() throws Exception {
        framesUntil("STATE_SOUND", 60);
        assertEquals(Boolean.TRUE, get("soundMuted"));
        // Both UP and DOWN flip soundMuted: from muted, UP unmutes and sets volume 100, and DOWN
        // mutes again and sets volume 0.
        press(UP);
        assertEquals(Boolean.FALSE, get("soundMuted"));
        assertEquals(100, getInt("volume"));
        press(DOWN);
        assertEquals(Boolean.TRUE, get("soundMuted"));
        assertEquals(0, getInt("volume"));
        press(BACK);
        assertScreen("STATE_TITLE");
        assertTrue("nothing plays with sound off", sounds()[0].getState() != 0);

        // Relaunches the emulator and the game, so that the second half starts again from the
        // sound screen.
        start();
        framesUntil("STATE_SOUND", 60);
        // DOWN from the muted start unmutes as well.
        press(DOWN);
        assertEquals(Boolean.FALSE, get("soundMuted"));
        press(SELECT);
        assertScreen("STATE_TITLE");
        assertEquals("the title tune plays", 0, sounds()[0].getState());
    }

    @Test
    public void titleMenuMovesAndWrapsAtBothEnds() throws Exception {
        toTitle();
        // The title menu has entries 0 to 3: LEFT from 0 wraps to 3, and RIGHT from 3 wraps back
        // to 0.
        assertEquals(0, game.menuCursor);
        moveTitleCursor(LEFT);
        assertEquals(3, game.menuCursor);
        moveTitleCursor(RIGHT);
        assertEquals(0, game.menuCursor);
        moveTitleCursor(RIGHT);
        assertEquals(1, game.menuCursor);
    }

    @Test
    public void newGameShowsStoryThenIntroThenFreshBoard() throws Exception {
        toTitle();
        press(SELECT);
        assertScreen("STATE_STORY");
        // The story screen does not move on by itself; ten frames leave it shown.
        frames(10);
        assertScreen("STATE_STORY");
        press(BACK);
        assertScreen("STATE_STAGE_INTRO");
        assertEquals(1, getInt("level"));
        press(SELECT);
        assertScreen("STATE_PLAY");

        // Counts each tile type, 0 to 3, over the inner 6 by 6 cells, rows and columns 1 to 6.
        int[] counts = new int[4];
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 8; column++) {
                boolean inside = row >= 1 && row <= 6 && column >= 1 && column <= 6;
                if (!inside) {
                    assertEquals("border", 0, game.board[row][column]);
                } else {
                    counts[game.board[row][column]]++;
                }
            }
        }
        assertEquals(0, game.board[6][6]);
        // The 36 inner cells hold 1 gap, 11 tiles of type 1 and 12 each of types 2 and 3, and the
        // gap sits at row 6, column 6.
        assertArrayEquals(new int[]{1, 11, 12, 12}, counts);
    }

    @Test
    public void tilesSlideIntoTheGapAndCarryTheirTrain() throws Exception {
        toTitle();
        newGame();
        // Train 0 is put at column 5, row 6, heading up, on a type 1 tile just left of the gap at
        // (6, 6). The character '4' slides that tile right into the gap.
        place(0, 5, 6, 3);
        game.board[6][5] = 1;
        press('4');
        // A slide takes five frames: after four, the gap is still filled by nothing and ridingFlag
        // marks the train as carried. The fifth frame moves the tile and the train to column 6
        // together.
        frames(4);
        assertEquals("the tile is still sliding", 0, game.board[6][6]);
        assertEquals(1, game.ridingFlag[0]);
        frames(1);
        assertEquals(1, game.board[6][6]);
        assertEquals(0, game.board[6][5]);
        assertEquals(5, game.emptyCol);
        assertEquals("the train rode with its tile", 6, game.columns[0]);
        assertEquals(0, game.ridingFlag[0]);

        // After the ride, the train stays put for 14 frames and moves up one row within the next
        // 11.
        frames(14);
        assertArrayEquals("the train is held", new int[]{6, 6, 3}, train(0));
        frames(11);
        assertArrayEquals("then goes on up", new int[]{6, 5, 3}, train(0));

        // With the gap at row 6, column 5, DOWN is refused: animStep stays 0 and the gap stays
        // where it was.
        press(DOWN);
        frames(1);
        assertEquals("a slide onto the border is refused", 0, game.animStep);
        assertEquals(6, game.emptyRow);
        assertEquals(5, game.emptyCol);
    }

    @Test
    public void trainsTurnAsTheirTilesSayAndTurnBackAtTheBorder() throws Exception {
        toTitle();
        newGame();
        // Fills every inner cell with track 1, then sets the gap, one track 2 at (6, 2) and one
        // track 3 at (5, 2), so the train's path crosses only those two turns and the border.
        for (int row = 1; row <= 6; row++) {
            for (int column = 1; column <= 6; column++) {
                game.board[row][column] = 1;
            }
        }
        game.board[6][6] = 0;
        game.board[6][2] = 2;
        game.board[5][2] = 3;
        frames(10);
        assertArrayEquals("straight on", new int[]{2, 6, 0}, train(0));
        frames(10);
        assertArrayEquals("track 2 turns a train heading right upward", new int[]{2, 5, 3}, train(0));
        frames(10);
        assertArrayEquals("track 3 turns a train heading up to the left", new int[]{1, 5, 2}, train(0));
        frames(10);
        assertArrayEquals("the border sends it back", new int[]{1, 5, 0}, train(0));
        frames(20);
        assertArrayEquals("track 3 turns a train heading right downward", new int[]{2, 6, 1}, train(0));
        frames(10);
        assertArrayEquals("track 2 turns a train heading down to the left", new int[]{1, 6, 2}, train(0));
    }

    /**
     * Returns { column, row, direction }, the same order place takes.
     */
    private int[] train(int index) {
        return new int[]{game.columns[index], game.rows[index], game.directions[index]};
    }

    @Test
    public void clearedStagesPageThroughTheirDialogueToTheNextStage() throws Exception {
        toTitle();
        newGame();
        clearStage();
        // After stage 1, one SELECT reaches the next stage intro.
        press(SELECT);
        assertScreen("STATE_STAGE_INTRO");
        assertEquals(2, getInt("level"));

        press(SELECT);
        clearStage();
        press(BACK);
        assertScreen("STATE_STAGE_INTRO");
        // BACK leaves the result at once, whatever dialogue the stage has.
        assertEquals("back skips the pages", 3, getInt("level"));

        press(SELECT);
        clearStage();
        // Stage 3 has dialogue pages: each SELECT adds one to dialoguePage, 1 to 3, while the
        // result stays shown. The fourth SELECT opens stage 4 and sets dialoguePage back to 0.
        for (int page = 1; page <= 3; page++) {
            press(SELECT);
            assertScreen("STATE_RESULT");
            assertEquals(page, getInt("dialoguePage"));
        }
        press(SELECT);
        assertScreen("STATE_STAGE_INTRO");
        assertEquals(4, getInt("level"));
        assertEquals(0, getInt("dialoguePage"));

        press(SELECT);
        clearStage();
        press(BACK);
        assertEquals(5, getInt("level"));
        press(SELECT);
        clearStage();
        press(SELECT);
        press(SELECT);
        press(SELECT);
        assertScreen("STATE_RESULT");
        assertEquals(3, getInt("dialoguePage"));
        // After the stage 5 dialogue, SELECT goes to the title and not to a stage intro, and level
        // is back to 1.
        press(SELECT);
        assertScreen("STATE_TITLE");
        assertEquals("the next new game starts at stage 1", 1, getInt("level"));
    }

    @Test
    public void caughtAboveLevelOneShowsFailureThenTitle() throws Exception {
        toTitle();
        newGame();
        trainsMeet();
        frames(12);
        assertScreen("STATE_PLAY");
        // Meeting on stage 1 keeps play going, with resultCode 1.
        assertEquals("level 1 has no catching", 1, getInt("resultCode"));

        // Quits through the in-game menu: SELECT opens it, two DOWNs reach its third row, and
        // SELECT returns to the title.
        press(SELECT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        playToLevel(2);
        trainsMeet();
        framesUntil("STATE_FAILURE", 12);
        // On the failure screen, the first SELECT turns to dialogue page 1 and the second returns
        // to the title with level reset to 1.
        press(SELECT);
        assertEquals(1, getInt("dialoguePage"));
        press(SELECT);
        assertScreen("STATE_TITLE");
        assertEquals(1, getInt("level"));

        playToLevel(2);
        trainsMeet();
        framesUntil("STATE_FAILURE", 12);
        press(BACK);
        assertScreen("STATE_TITLE");

        playToLevel(2);
        trainsMeet();
        framesUntil("STATE_FAILURE", 12);
        // Left alone, the failure screen stays for 300 more frames and gives way to the title
        // within 2 more.
        frames(300);
        assertScreen("STATE_FAILURE");
        frames(2);
        assertScreen("STATE_TITLE");
        assertEquals(1, getInt("level"));
    }

    @Test
    public void stageFiveChaserTurnsTowardTheNearerTrain() throws Exception {
        toTitle();
        playToLevel(5);
        // The chaser, train 2, starts at (3, 3). Train 0 at (3, 5) is 0 + 2 = 2 cells away, and
        // train 1 at (6, 1) is 3 + 2 = 5 cells away, so train 0 is the target and the chaser turns
        // down.
        place(2, 3, 3, 0);
        place(0, 3, 5, 0);
        place(1, 6, 1, 2);
        frames(7);
        assertEquals(6, game.aiTick);
        assertEquals(0, game.chaseTarget);
        assertEquals("down toward train 0", 1, game.directions[2]);

        untilStepped();
        // Now train 0 at (5, 5) is 2 + 2 = 4 cells away and train 1 at (1, 3) is 2 + 0 = 2 cells
        // away, so the target becomes train 1 and the chaser turns left.
        place(2, 3, 3, 1);
        place(0, 5, 5, 0);
        place(1, 1, 3, 2);
        frames(7);
        assertEquals(1, game.chaseTarget);
        assertEquals("left toward train 1", 2, game.directions[2]);
    }

    @Test
    public void inGameMenuResumesHelpsAndQuits() throws Exception {
        toTitle();
        newGame();
        // In play, SELECT opens the overlay. Its rows are resume (0), help (1) and quit (2).
        press(SELECT);
        assertScreen("STATE_MENU_OVERLAY");
        press(DOWN);
        assertEquals(1, game.menuRow);
        press(UP);
        assertEquals(0, game.menuRow);
        press(SELECT);
        assertScreen("STATE_PLAY");

        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertScreen("STATE_HELP");
        frames(1);
        // BACK from help returns to the overlay with row 0 selected, and BACK on the overlay
        // resumes play.
        press(BACK);
        assertScreen("STATE_MENU_OVERLAY");
        assertEquals(0, game.menuRow);

        press(BACK);
        assertScreen("STATE_PLAY");

        press(SELECT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertScreen("STATE_TITLE");
        assertEquals(1, getInt("level"));
    }

    @Test
    public void helpIsWrappedScrollsAndStopsAtBothEnds() throws Exception {
        toTitle();
        moveTitleCursor(RIGHT);
        press(SELECT);
        assertScreen("STATE_HELP");
        frames(1);
        String help = (String) get("helpText");
        StringBuffer joined = new StringBuffer();
        // Joining the wrapped lines must give the help text with only its newlines removed, so
        // wrapping drops no other character.
        for (int line = 0; line < game.wrappedText.length; line++) {
            joined.append(game.wrappedText[line]);
        }
        assertEquals(help.replace("\n", ""), joined.toString());
        // listScroll starts at -1, one step above the first line.
        assertEquals(-1, game.listScroll);

        // Starting from -2 makes the first pass run. The loop presses DOWN until a press no longer
        // changes listScroll, so last ends as the highest scroll position.
        int last = -2;
        while (game.listScroll != last && game.listScroll < game.wrappedText.length) {
            last = game.listScroll;
            press(DOWN);
            frames(1);
        }
        assertTrue(last > 0 && last < game.wrappedText.length);
        press(DOWN);
        press(DOWN);
        frames(1);
        assertEquals("presses beyond the end are dropped", last, game.listScroll);
        press(UP);
        // Three frames are painted after the UP press, and the scroll has moved back one line.
        frames(3);
        assertEquals(last - 1, game.listScroll);

        // Presses UP more times than there are steps back to -1, so the scroll must stop at -1 and
        // not go below it.
        for (int step = 0; step <= last + 2; step++) {
            press(UP);
            frames(1);
        }
        assertEquals(-1, game.listScroll);
        press(BACK);
        assertScreen("STATE_TITLE");
    }

    @Test
    public void aboutScrollsTheCreditsAndWraps() throws Exception {
        toTitle();
        moveTitleCursor(RIGHT);
        moveTitleCursor(RIGHT);
        press(SELECT);
        assertScreen("STATE_CREDITS");
        frames(1);
        // The credits scroll up one unit each frame: after 5 frames, scrollOffset is 5 less.
        int first = getInt("scrollOffset");
        frames(5);
        assertEquals(first - 5, getInt("scrollOffset"));
        int previous;
        int frame = 0;
        do {
            previous = getInt("scrollOffset");
            frames(1);
        } while (getInt("scrollOffset") <= previous && ++frame < 2000);
        assertEquals("restarts from the bottom", first, getInt("scrollOffset"));
        press(SELECT);
        assertScreen("STATE_TITLE");
    }

    @Test
    public void exitThanksThenDestroysTheMidlet() throws Exception {
        toTitle();
        // LEFT from the first entry wraps to the exit entry. The 20 frames let the menu settle
        // before SELECT.
        moveTitleCursor(LEFT);
        frames(20);
        press(SELECT);
        assertScreen("STATE_OUTRO");
        // Reads the emulator MIDlet's private destroyed flag by reflection, to see when the game
        // destroys itself.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // The outro stays shown for at least 10 frames before the MIDlet is destroyed, and must be
        // destroyed within 20 more.
        frames(10);
        assertScreen("STATE_OUTRO");
        assertEquals(Boolean.FALSE, destroyed.get(midlet));
        for (int frame = 0; frame < 20 && !destroyed.getBoolean(midlet); frame++) {
            frames(1);
        }
        assertEquals(Boolean.TRUE, destroyed.get(midlet));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void wrapTextBreaksAtNewlinesAndWidth() throws Exception {
        // A blank line between two newlines stays as an empty string, and an empty text still
        // gives one line.
        assertArrayEquals(new String[]{"ab", "", "cd"}, wrapText("ab\n\ncd", 200));
        assertArrayEquals("an empty text is one empty line", new String[]{""}, wrapText("", 200));

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // The width is that of five W's in the small system font, so the 40 W's must wrap onto
        // several lines.
        int width = font.stringWidth("WWWWW");
        String[] lines = wrapText(text, width);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int line = 0; line < lines.length; line++) {
            String shown = lines[line];
            joined.append(shown);
            if (line < lines.length - 1) {
                // Every line but the last is over the width by exactly its final character, so the
                // character that crosses the limit stays on its line and does not move to the next
                // one.
                assertTrue("the character that overflows stays", font.stringWidth(shown) > width);
                assertTrue(font.stringWidth(shown.substring(0, shown.length() - 1)) <= width);
            }
        }
        assertEquals(text, joined.toString());
    }

    private static class CountingSound extends Sound {
        int plays;

        CountingSound() {
            super(new byte[0], 1);
        }

        public void play(int loop) {
            plays++;
            super.play(loop);
        }
    }

    @Test
    public void playSoundSkipsWhenMutedAndDoesNotRestartTheSameTune() throws Exception {
        framesUntil("STATE_SOUND", 60);
        CountingSound tune = new CountingSound();
        CountingSound effect = new CountingSound();
        // Puts counting sounds into slots 1 and 4 of the game's own array, so that playSound plays
        // them.
        sounds()[1] = tune;
        sounds()[4] = effect;

        playSound(1, 0);
        assertEquals("muted plays nothing", 0, tune.plays);

        // UP on the sound screen unmutes before the plays below.
        press(UP);
        playSound(4, 1);
        playSound(4, 1);
        assertEquals("an effect restarts", 2, effect.plays);
        // Playing tune 1 twice plays it only once, while effect 4 was played again on each call.
        // Starting the tune stops the effect, so its state is no longer 0.
        playSound(1, 0);
        playSound(1, 0);
        assertEquals("the same tune is not restarted", 1, tune.plays);
        assertTrue("a new tune stops the effect", effect.getState() != 0);
    }
}
