/*
 * Timer task that switches the display back to the board canvas.
 */
import java.util.TimerTask;

class ReturnToBoxDelayedTask extends TimerTask {
	private final Sokoban		sokoban;
	ReturnToBoxDelayedTask(Sokoban sokoban) { 
		this.sokoban = sokoban;
	}
	public void run() {
		sokoban.myDisplay.setCurrent(sokoban.boxCanvas);
	}
}
