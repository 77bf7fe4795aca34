/*
 * Starts the real Sokoban MIDlet once in MicroEmulator's headless mode and drives it through its
 * own command and key handlers. The helpers wait for the expected screen type before each action,
 * because screen changes may not be visible immediately. Static fields keep the MIDlet and facts
 * captured at startup for all tests. Before each test, the level records are zeroed and Starter is
 * reselected, so every test begins on Corridor.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the Sokoban MIDlet inside MicroEmulator's headless emulator on the shipped levels:
 * Starter holds Corridor and Corner, Storeroom holds Pair, Step and Gate.
 */
public class SokobanTest {
	/**
	 * Set once in startEmulator and shared by every test, so tests must leave the board usable for
	 * the next one.
	 */
	static Sokoban sokoban;
	static Displayable firstScreen;
	static long boardAfter;
	static String startLevel;

	@BeforeClass
	public static void startEmulator() throws Exception {
		long t0 = System.currentTimeMillis();
		// Uses an in-memory record store and the system class loader, then launches the class
		// named Sokoban.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Sokoban"});
		sokoban = (Sokoban) MIDletBridge.getCurrentMIDlet();
		// Grabbed as soon as any screen is current, before the board replaces it.
		firstScreen = shown(Displayable.class);
		shown(boxCanvas.class);
		// Time from launch until the board appears; one test expects at least 900 ms, covering the
		// welcome screen.
		boardAfter = System.currentTimeMillis() - t0;
		startLevel = sokoban.pacName + ":" + sokoban.levelName;
	}

	/** Each test starts on level 0 of Starter with no level reached in any package. */
	@Before
	public void freshStarter() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("levelFile", true);
		// Overwrites every record with four zero bytes, which record reads back as 0.
		for (int id = 1; id <= rs.getNumRecords(); id++) rs.setRecord(id, new byte[4], 0, 4);
		// A previous test may have left a form or alert current, and board waits for the canvas.
		sokoban.myDisplay.setCurrent(sokoban.boxCanvas);
		choosePackage(0);
	}

	/**
	 * Polls 60 times at 50 ms, about three seconds, then fails; the final return is never reached
	 * because fail throws.
	 */
	static Displayable shown(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			Displayable d = sokoban.myDisplay.getCurrent();
			if (type.isInstance(d)) return d;
			Thread.sleep(50);
		}
		fail("no " + type.getName() + " shown, but " + sokoban.myDisplay.getCurrent());
		return null;
	}

	static void board(int priority) throws InterruptedException {
		shown(boxCanvas.class);
		// Only the priority of this unlabeled command is used to pick the action; in these tests 1
		// is undo, 2 restart, 4 previous, 5 next, 6 stage list, 7 package list, 8 package info and
		// 9 help.
		sokoban.commandAction(new Command("", Command.SCREEN, priority), sokoban.boxCanvas);
	}

	static void keys(int... actions) throws InterruptedException {
		shown(boxCanvas.class);
		// Converts each game action into this canvas's key code and feeds it to keyPressed
		// directly.
		for (int a : actions) sokoban.boxCanvas.keyPressed(sokoban.boxCanvas.getKeyCode(a));
	}

	/** Presses OK, or Cancel, on the list form that is shown, after choosing entry index. */
	static void choose(int index, int type) throws InterruptedException {
		Form form = (Form) shown(Form.class);
		((ChoiceGroup) form.get(0)).setSelectedIndex(index, true);
		// Fires through the emulator's display access so the form's own listener handles the
		// command, as a real key press would.
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(new Command("", type, 1), form);
		shown(boxCanvas.class);
	}

	static void choosePackage(int pac) throws InterruptedException {
		board(7);
		choose(pac, Command.OK);
	}

	static String[] stages() throws InterruptedException {
		// Leaves the stage form open; the caller must close it with choose.
		board(6);
		ChoiceGroup list = (ChoiceGroup) ((Form) shown(Form.class)).get(0);
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) names[i] = list.getString(i);
		return names;
	}

	static String worker() {
		BoxModel.Position p = sokoban.boxModel.GetWorkerPos();
		return p.x + "," + p.y;
	}

	static boolean box(int x, int y) {
		return sokoban.boxModel.HasBox(new BoxModel.Position(x, y));
	}

	static int record(int id) throws Exception {
		byte[] b = RecordStore.openRecordStore("levelFile", false).getRecord(id);
		// Reads only the fourth byte, which holds the whole value while it stays below 128.
		return b[3];
	}

	/** Solves Corridor, three steps right, and waits for the next board. */
	static void clearCorridor() throws InterruptedException {
		keys(Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
		shown(CongratsCanvas.class);
		shown(boxCanvas.class);
	}

	@Test
	public void startShowsWelcomeThenSavedLevel() {
		assertTrue(firstScreen instanceof WelcomeCanvas);
		assertTrue(boardAfter >= 900);
		assertEquals("Starter:Corridor", startLevel);
	}

	@Test
	public void arrowKeysMoveAndPushUntilWallOrSecondBox() throws Exception {
		choosePackage(1);
		assertEquals("Pair", sokoban.levelName);
		keys(Canvas.RIGHT);
		// Boxes at 2,2 and 3,2 sit in a row, so the push fails and the worker stays at the start,
		// 1,2.
		assertEquals("1,2", worker());
		assertTrue(box(2, 2) && box(3, 2));
		// The first UP reaches 1,1 and the second hits the wall.
		keys(Canvas.UP, Canvas.UP);
		assertEquals("1,1", worker());
		// RIGHT reaches 2,1 and DOWN pushes the box from 2,2 to 2,3.
		keys(Canvas.RIGHT, Canvas.DOWN);
		assertEquals("2,2", worker());
		assertTrue(box(2, 3) && !box(2, 2));
	}

	@Test
	public void undoTakesBackStepAndPushButNotPastLevelStart() throws Exception {
		choosePackage(1);
		// Undo at the level start changes nothing.
		board(1);
		assertEquals("1,2", worker());
		keys(Canvas.UP, Canvas.RIGHT, Canvas.DOWN);
		// One undo reverts both the step and the push it made.
		board(1);
		assertEquals("2,1", worker());
		assertTrue(box(2, 2) && !box(2, 3));
		// Two undos clear the remaining moves, and the third stops at the level start.
		board(1); board(1); board(1);
		assertEquals("1,2", worker());
	}

	@Test
	public void restartRebuildsBoard() throws Exception {
		// From 1,1, the first step reaches 2,1 and the second pushes the box from 3,1 to 4,1.
		keys(Canvas.RIGHT, Canvas.RIGHT);
		assertTrue(box(4, 1));
		board(2);
		assertEquals("1,1", worker());
		assertTrue(box(3, 1) && !box(4, 1));
	}

	@Test
	public void previousAndNextStayWithinLevelsReached() throws Exception {
		// Before Corridor is cleared, next does not go past level 0.
		board(5);
		assertEquals("Corridor", sokoban.levelName);
		clearCorridor();
		board(4);
		assertEquals("Corridor", sokoban.levelName);
		board(4);
		assertEquals("Corridor", sokoban.levelName);
		board(5);
		assertEquals("Corner", sokoban.levelName);
		// Corner is both the last level of Starter and the highest reached, so next stays on it.
		board(5);
		assertEquals("Corner", sokoban.levelName);
	}

	@Test
	public void stageListsLevelsReachedAndOpensChosenOne() throws Exception {
		clearCorridor();
		assertArrayEquals(new String[] {"Corridor", "Corner"}, stages());
		choose(0, Command.OK);
		assertEquals("Corridor", sokoban.levelName);
		stages();
		// Cancel closes the list without changing the level.
		choose(1, Command.CANCEL);
		assertEquals("Corridor", sokoban.levelName);
	}

	@Test
	public void packageOpensLevelZeroOfChosenPackageAndSavesIt() throws Exception {
		board(7);
		ChoiceGroup list = (ChoiceGroup) ((Form) shown(Form.class)).get(0);
		assertEquals(2, list.size());
		assertEquals("Storeroom", list.getString(1));
		choose(1, Command.OK);
		assertEquals("Storeroom:Pair", sokoban.pacName + ":" + sokoban.levelName);
		assertEquals(1, record(1));
		assertEquals(0, record(2));
	}

	@Test
	public void packageKeepsItsOwnHighestLevel() throws Exception {
		clearCorridor();
		choosePackage(1);
		// Clearing a Starter level does not unlock anything in Storeroom.
		assertArrayEquals(new String[] {"Pair"}, stages());
		choose(0, Command.CANCEL);
		board(5);
		assertEquals("Pair", sokoban.levelName);
		choosePackage(0);
		assertEquals(2, stages().length);
		choose(0, Command.CANCEL);
	}

	@Test
	public void packageInfoAndHelpShowTheirAlerts() throws Exception {
		board(8);
		assertTrue(((Alert) shown(Alert.class)).getString().startsWith("Starter: boards designed"));
		// The alert would otherwise stay current, and board waits for the canvas.
		sokoban.myDisplay.setCurrent(sokoban.boxCanvas);
		board(9);
		assertEquals("help", ((Alert) shown(Alert.class)).getTitle());
	}

	@Test
	public void clearingLevelCongratulatesThenOpensAndSavesNext() throws Exception {
		// The first LEFT hits the wall and is not counted, so three movements remain.
		keys(Canvas.LEFT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
		final StringBuffer painted = new StringBuffer();
		((CongratsCanvas) shown(CongratsCanvas.class)).paint(new Graphics() {
			public void setColor(int rgb) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawString(String str, int x, int y, int anchor) { painted.append(str).append('|'); }
		});
		assertEquals("Starter:Corridor cleared!|Movements: 3|", painted.toString());
		shown(boxCanvas.class);
		assertEquals("Corner", sokoban.levelName);
		assertEquals(1, record(2));
		assertEquals(1, record(3));
	}

	@Test
	public void clearingLastLevelShowsEndAlertThenBoard() throws Exception {
		clearCorridor();
		keys(Canvas.DOWN, Canvas.RIGHT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN);
		// Corner is the last level of Starter, so the congratulation screen is followed by the end
		// alert.
		shown(CongratsCanvas.class);
		Alert end = (Alert) shown(Alert.class);
		assertEquals("End of package", end.getTitle());
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, end);
		shown(boxCanvas.class);
		// After dismissal, the solved Corner board is expected to remain, with its box still at
		// 3,3.
		assertTrue(box(3, 3));
	}
}
