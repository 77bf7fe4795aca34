import java.util.TimerTask;

class WelcomeAnimTask extends TimerTask {
	private final WelcomeCanvas	canvas;
	WelcomeAnimTask(WelcomeCanvas canvas) {
		this.canvas = canvas;
	}
	public void run() {
		// Each tick brightens the title by 25 per channel, then repaints.
		canvas.counter = canvas.counter + 25;
		canvas.repaint();
	}
}
