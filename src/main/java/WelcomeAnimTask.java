import java.util.TimerTask;

class WelcomeAnimTask extends TimerTask {
	private final WelcomeCanvas	canvas;
	WelcomeAnimTask(WelcomeCanvas canvas) {
		this.canvas = canvas;
	}
	public void run() {
		// Each tick brightens the title by 25 per channel, up to white (255), then repaints.
		canvas.counter = Math.min(canvas.counter + 25, 255);
		canvas.repaint();
	}
}
