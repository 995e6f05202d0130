package ValdeFen;

public final class RepaintThread extends Thread {

	public ProverbScreen screen;

	/**
	 * Creates a new object of this type.
	 */
	public RepaintThread(ProverbScreen screen) {
		this.screen = screen;
		this.screen.busyFrame = 0;
	}

	/**
	 * While searching is true, this repaints every 500 ms and steps busyFrame through the
	 * animation frames, wrapping to 0.
	 */
	public final void run() {
		while (this.screen.searching) {
			AppScreen.canvas.repaint();
			try {
				sleep(500);
			} catch (InterruptedException e) {
				System.out.println("COuCOU");
			}
			if (this.screen.busyFrame >= Tables.animationFrames.length - 1) {
				this.screen.busyFrame = 0;
			} else {
				this.screen.busyFrame++;
			}
		}
	}
}
