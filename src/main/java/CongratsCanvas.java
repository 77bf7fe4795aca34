import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class CongratsCanvas extends Canvas { 
	private final Sokoban	sokoban;
	// The cleared level's name and move count, set by levelCleared before the next board is built.
	String levelName;
	int movements;

	CongratsCanvas(Sokoban sokoban) {
		this.sokoban = sokoban;
	}

	/**
	 * Fills the screen using the welcome canvas's size, then prints package, level name and move
	 * count.
	 */
	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0,0, sokoban.welcome.getWidth(), sokoban.welcome.getHeight());
		g.setColor(0);
		g.drawString(sokoban.pacName+":"+levelName+" cleared!", 0, 10, Graphics.TOP|Graphics.LEFT);
		g.drawString("Movements: "+movements, 0, 30, Graphics.TOP|Graphics.LEFT);
	}
}
