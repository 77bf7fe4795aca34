/*
 * Timer task that shows the end alert, returning to the board once it is dismissed.
 */
import java.util.TimerTask;

class ShowEndTask extends TimerTask {
	private final Sokoban		sokoban;
	ShowEndTask(Sokoban sokoban) { 
		this.sokoban = sokoban;
	}
	public void run() {
		sokoban.myDisplay.setCurrent(sokoban.end, sokoban.boxCanvas);
	}
}
