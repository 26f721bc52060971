/**
 * Background loader: runs one stage of GameCanvas.loadStage on its own thread
 * (0 boot data, 1 help page image, 2 level) while the loading screen shows,
 * then goes on with its next state code (x << 8 | op, see HG.openMenu).
 */
public class LevelData implements Runnable {

	/** Loading progress, 0..100. */
	public static int progress = 0;
	/** Loading screen: 0 image /s00.png, 1 text, 2 bar and text. */
	public int screenType;
	/** Code run when loading ends; -1 for none. */
	public int nextState;
	private int stage;

	public LevelData(Object host, int stage, int code) {
		this.stage = stage;
		nextState = code;
		screenType = stage;
		progress = 0;
		// Set before the thread starts, so the loading screen has this loader to draw; run clears
		// it once loading and the boot wait are over.
		GameCanvas.scene = this;
		if (stage == 2) {
			// Only a level load (stage 2) switches the game state here.
			GameCanvas.setState(5);
		}
		new Thread(this).start();
	}

	public void run() {
		GameCanvas.loadStage(stage);
		progress = 100;
		// the boot state moves on by itself once it has seen the load finish
		while (GameCanvas.currentState == 1) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}
		GameCanvas.scene = null;
		// A code above 255 has a non-zero x in its high byte, so only such codes reopen a menu; -1
		// and plain ops do nothing.
		if (nextState > 255) {
			HG.openMenu(nextState);
		}
	}
}
