/*
 * Timer task that replaces the welcome screen with the board canvas.
 */
import java.util.TimerTask;

class ReturnToBoxTask extends TimerTask {
	private final Sokoban		sokoban;
	ReturnToBoxTask(Sokoban sokoban) { 
		this.sokoban = sokoban;
	}
	public void run() {
		sokoban.myDisplay.setCurrent(sokoban.boxCanvas);
	}
}
