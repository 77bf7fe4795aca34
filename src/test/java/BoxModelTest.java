/*
 * Checks BoxModel on its own, feeding boards as text through a DataInputStream and asserting on
 * parsing, pushing and undo. Each test builds a model with load and then queries or moves it
 * directly, with no display involved.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class BoxModelTest {
	/**
	 * Asserts the code ConstructLevel returns and hands back the same model, so one instance can
	 * be loaded again later in a test.
	 */
	static BoxModel load(BoxModel model, String board, int expected) {
		assertEquals(expected, model.ConstructLevel(new DataInputStream(new ByteArrayInputStream(board.getBytes()))));
		return model;
	}

	@Test
	public void parsing() {
		load(new BoxModel(), "", -1);
		assertEquals(-1, new BoxModel().ConstructLevel(null));
		// The blank line is expected to be skipped, so the board is 5 wide and 3 high; the '*' at
		// 3,1 is expected to read back as a box holder.
		BoxModel model = load(new BoxModel(), "#####\r\n#@$*#\r\n\r\n#####\r\n", 0);
		assertEquals(5, model.GetMaxCord().x);
		assertEquals(3, model.GetMaxCord().y);
		assertEquals("1,1", model.GetWorkerPos().x + "," + model.GetWorkerPos().y);
		assertTrue(model.HasBox(new BoxModel.Position(2, 1)));
		assertEquals(BoxModel.CellType.cellBoxHolder, model.GetCellType(new BoxModel.Position(3, 1)));
		assertFalse(model.IsFinished());
		// The Title and By lines are expected to be ignored, including the '@' in the trailing
		// line, so the worker stays at 1,1 on a 4 by 3 board.
		model = load(new BoxModel(), "Title: Pair\n####\n#@.#\n####\nBy Ann@home.\n", 0);
		assertEquals("4,3 1,1", model.GetMaxCord().x + "," + model.GetMaxCord().y + " " + model.GetWorkerPos().x + "," + model.GetWorkerPos().y);
	}

	@Test
	public void pushRules() {
		BoxModel model = load(new BoxModel(), "#####\n#@$.#\n#####\n", 0);
		assertTrue(model.Move(BoxModel.MovingDir.moveRight));
		assertTrue(model.IsFinished());
		// The box now sits at 3,1 against the wall at 4,1, so a further push fails, and only the
		// successful move is counted.
		assertFalse(model.Move(BoxModel.MovingDir.moveRight));
		assertFalse(model.Move(BoxModel.MovingDir.moveUp));
		assertEquals(1, model.GetMovements());
	}

	@Test
	public void undoRingStopsAtLevelStart() {
		BoxModel model = load(new BoxModel(), "####\n#@ #\n####\n", 0);
		for (int i = 0; i < 16; i++) model.Move(i % 2 == 0 ? BoxModel.MovingDir.moveRight : BoxModel.MovingDir.moveLeft);
		// Of the 16 moves, only the last 14 are expected to be undoable.
		for (int i = 0; i < 14; i++) assertTrue(model.Undo());
		assertFalse(model.Undo());
		model.Move(BoxModel.MovingDir.moveRight);
		// Reloading into the same model is expected to clear the undo history, including the move
		// just made.
		load(model, "####\n#@ #\n####\n", 0);
		assertFalse(model.Undo());
	}
}
