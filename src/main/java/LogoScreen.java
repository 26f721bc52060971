import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Exit screen (state 11): asks before quitting; the right soft key shows the
 * last logo, a second one quits, the left soft key goes back.
 */
public class LogoScreen {

	/** Text id of the question. */
	public static final int PROMPT_TEXT = 300;
	/** True once the last logo is shown. */
	public static boolean lastShown = false;
	/** The last logo, /logo/last.png; null when missing. */
	public static Image image = null;

	public static void paint(Graphics g, boolean lastShown) {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(GameCanvas.palette[3]);
		g.fillRect(0, 0, w, h);
		if (lastShown) {
			if (image != null) {
				g.drawImage(image, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
		g.setColor(GameCanvas.palette[0]);
		g.setFont(GameCanvas.fonts[3]);
		String[] lines = HG.wrapText(HG.getText(PROMPT_TEXT), GameCanvas.fonts[3], w - 16, 0);
		int lineHeight = HG.fontHeight(3);
		int y = (h - lines.length * lineHeight) >> 1;
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], w >> 1, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** Back from the last logo to the question. */
	public static void dismiss() {
		lastShown = false;
		image = null;
	}
}
