/*
 * Draws the title in a grey set by counter, starting black and brightened by WelcomeAnimTask,
 * which every paint schedules 100 ms later.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class WelcomeCanvas extends Canvas { 
	int counter;
	Timer animTimer;
	private final Sokoban	sokoban;

	WelcomeCanvas(Sokoban sokoban) {
		this.sokoban = sokoban;
		counter=0;
		animTimer = new Timer();
	}
	protected void paint(Graphics g) {
		// counter 100 gives 0x646464, a mid grey.
		int color = (counter << 16)+(counter << 8)+(counter);
				
		g.setColor(0xFFFFFF);
		g.fillRect(0,0, sokoban.welcome.getWidth(), sokoban.welcome.getHeight());
		g.setColor(color);
		g.drawString("- Sokoban -", 0, 50, Graphics.TOP|Graphics.LEFT);
		animTimer.schedule(new WelcomeAnimTask(this), 100);
	} 
}
