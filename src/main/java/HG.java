import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and engine: boot data, sprite table, drawing, texts, text boxes,
 * menus, sound, saves and maths. Everything is static; the one instance is the
 * MIDlet itself.
 */
public class HG extends MIDlet implements PlayerListener {

	// ======================== MIDlet ========================

	public static HG instance;
	/** Resource anchor handed to the loaders. */
	public static Object resourceHost;

	public void startApp() {
		// startApp runs again after pauseApp; this guard stops a second engine and game thread
		// from starting.
		if (instance != null) {
			return;
		}
		// Set before init and the loaders, because open() loads resources through instance's
		// class.
		instance = this;
		resourceHost = this;
		init();
		GameCanvas canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		GameCanvas.gameThread = new Thread(canvas);
		GameCanvas.gameThread.start();
		GameCanvas.setState(1);
		new LevelData(resourceHost, 0, -1);
	}

	public void pauseApp() {
		GameCanvas.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		stopAudio();
		GameCanvas.running = false;
		notifyDestroyed();
	}

	// ======================== Boot ========================

	/** Option switches: [0] sound, [1] vibration, [2] music, [3] auto-save. */
	public static boolean[] settings = { true, true, true, true };
	public static boolean autoSave = true;
	/** Language code chosen by setLocale, e.g. "en". */
	static String language = "en";
	static Random rnd = new Random(System.currentTimeMillis());

	/** One-time engine set-up: palette, fonts, menus, text boxes, option defaults. */
	public static void init() {
		// A non-null palette marks set-up as done, so later calls do nothing.
		if (GameCanvas.palette != null) {
			return;
		}
		GameCanvas.palette = new int[] {
				0xFFFFFF, 0x000000, 0x808080, 0x101828, 0x000000, // 0 text, 1 black, 2 grey, 3 background, 4 shadow
				0xFFD040, 0x405070, 0x203868, 0xFFFFFF, 0x3060C0, // 5 thumb, 6 track, 7 panel, 8 panel text, 9 cursor bar
				0x90A0C0, 0x60FF60, 0xFF6060, 0xC0C0C0, 0xFFE060, // 10 frame, 11 on, 12 off, 13 dim text, 14 message top
				0xFFFFFF, 0x202020, 0x404040, 0x40C0FF, 0xFFFFFF, // 15 message, 16-17 spare, 18 loader bar, 19 loader text
				0x8090C0, 0x101830, 0x5060A0, 0x303868, 0x404C88, // 20-24 panel bevels
				0x202850, 0x6070B0, 0x505050, 0xFF8020, 0x400000, // 25-26 bevels, 27 spare, 28 heat arc, 29 bar back
				0x40FF40, 0xFFFF00 }; // 30 bar fill, 31 highlight
		GameCanvas.fonts = new Font[] {
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
		initMenus();
	}

	/** Picks the text language from a locale such as "EN-US". */
	public static void setLocale(String locale) {
		if (locale != null && locale.length() >= 2) {
			// "EN-US" gives "en". A null or one-character locale keeps the current language.
			language = locale.substring(0, 2).toLowerCase();
		}
	}

	/** Reads the settings record (slot 1) and the best scores (slot 0). */
	public static void loadConfig() {
		if (hasRecord(SETTINGS_SLOT)) {
			try {
				openSaveSlot(SETTINGS_SLOT);
				// The count byte comes first. A shorter record leaves the later switches at their
				// defaults; a longer one has its extra entries ignored.
				int n = saveInput.readByte();
				for (int i = 0; i < n && i < settings.length; i++) {
					settings[i] = saveInput.readBoolean();
				}
			} catch (Exception e) {
				// unreadable settings: keep the defaults
			}
			// Runs after a failed read too, dropping the streams.
			closeSave();
		}
		// autoSave follows settings[3] whether or not the record was read.
		autoSave = settings[3];
		GameCanvas.loadScores(0);
	}

	/** Writes the settings record. */
	static void saveConfig() {
		autoSave = settings[3];
		try {
			beginSave();
			saveOutput.writeByte(settings.length);
			for (int i = 0; i < settings.length; i++) {
				saveOutput.writeBoolean(settings[i]);
			}
			saveRecord(SETTINGS_SLOT);
		} catch (Exception e) {
			// no record store: settings last for this session only
		}
		// Runs even when the store could not be written.
		closeSave();
	}

	/** Loads the texts and the sprite and animation tables. */
	public static void loadData() {
		loadTexts();
		DataInputStream in = new DataInputStream(open("/sprites"));
		try {
			// The file holds, in this order: 11 shorts per sprite, 2 shorts per animation, then
			// the frame sequences. The reads must match that order.
			int n = in.readShort();
			spriteData = new short[n * 11];
			for (int i = 0; i < spriteData.length; i++) {
				spriteData[i] = in.readShort();
			}
			n = in.readShort();
			animTable = new short[n * 2];
			for (int i = 0; i < animTable.length; i++) {
				animTable[i] = in.readShort();
			}
			n = in.readShort();
			animFrames = new int[n][];
			for (int i = 0; i < n; i++) {
				// The frame count is a signed byte, so a sequence holds at most 127 entries.
				animFrames[i] = new int[in.readByte()];
				for (int k = 0; k < animFrames[i].length; k++) {
					animFrames[i][k] = in.readInt();
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("bad /sprites: " + e);
		}
	}

	/** Allocates the image table for every sprite of the table. */
	public static void prepareSpriteSheets() {
		spriteSheets = new Image[spriteData.length / 11][3];
	}

	/**
	 * Loads the image of every variant whose bit is set in the sprite's load
	 * mask [9] and drops the others, raising the loader bar toward progressTarget.
	 */
	public static void loadSpriteSheets(int progressTarget) {
		int start = LevelData.progress;
		int n = spriteSheets.length;
		for (int s = 0; s < n; s++) {
			int mask = spriteData[s * 11 + 9];
			// All variants of a sprite share one image. An image already loaded in any variant is
			// reused, so the file is decoded at most once per call.
			Image shared = null;
			for (int v = 0; v < 3; v++) {
				if (spriteSheets[s][v] != null) {
					shared = spriteSheets[s][v];
				}
			}
			for (int v = 0; v < 3; v++) {
				if ((mask >> v & 1) == 0) {
					spriteSheets[s][v] = null;
				} else if (spriteSheets[s][v] == null) {
					if (shared == null) {
						try {
							shared = Image.createImage("/i/" + spriteData[s * 11] + ".png");
						} catch (Exception e) {
							// A missing image leaves the variant null, which drawSprite then
							// skips; the next variant tries the file again.
							System.err.println("no image for sprite " + s);
						}
					}
					spriteSheets[s][v] = shared;
				}
			}
			if (progressTarget > start) {
				// Example: start 20, target 60, 4 sprites. After the first sprite the bar is at 20
				// + 40 * 1 / 4 = 30; after the last it is at 60.
				LevelData.progress = start + (progressTarget - start) * (s + 1) / n;
			}
			// Gives other threads a turn between sprites.
			Thread.yield();
		}
	}

	/** Header of resource "d": the file has none; checks that it is there. */
	public static void readHeader(DataInputStream in) throws IOException {
		if (in.available() <= 0) {
			throw new IOException("resource d missing or empty");
		}
	}

	/** Set by work that must run on the game thread (see openMenu). */
	public static boolean pendingTask;
	static int pendingCode;

	/** Runs the menu code another thread (a loader) handed over. */
	public static void runPendingTask() {
		// Cleared before the menu code runs, so openMenu can set it again if needed.
		pendingTask = false;
		openMenu(pendingCode);
	}

	static InputStream open(String name) {
		InputStream in = instance != null ? instance.getClass().getResourceAsStream(name) : HG.class.getResourceAsStream(name);
		if (in == null) {
			throw new RuntimeException("missing resource " + name);
		}
		return in;
	}

	// ======================== Sprites ========================

	/** 11 shorts per sprite: [0] image file, [1] frames, [2] direction mode, [3] anchor, [4] w, [5] h, [6] columns, [7] rows, [8] load group, [9] load mask. */
	public static short[] spriteData;
	/** Sprite sheets [sprite][variant]. */
	public static Image[][] spriteSheets;
	/** 2 per animation: [a*2] flags (1 = play once, then idle), [a*2+1] sequence. */
	public static short[] animTable;
	/** Sequences of spriteOffset<<16 | frameSel. */
	public static int[][] animFrames;
	/** Draw only the map layers, no actors or HUD: set while a title menu shows over a level. */
	public static boolean mapOnly;

	/**
	 * The default base clip, 4096 on each side, covers any screen until clipTo sets one.
	 */
	static int clipX, clipY, clipW = 4096, clipH = 4096;

	/**
	 * Draws frame (column = frame & 15, row = frame >> 4) of a sprite placed by
	 * its anchor; the clip stays set to the cell.
	 */
	public static void drawSprite(Graphics g, int x, int y, int sprite, int variant, int frame) {
		// Invalid sprite indices, unloaded tables, and variants left out by the load mask draw
		// nothing.
		if (sprite < 0 || spriteSheets == null || sprite >= spriteSheets.length || spriteSheets[sprite][variant] == null) {
			return;
		}
		int b = sprite * 11;
		int w = spriteData[b + 4];
		int h = spriteData[b + 5];
		int anchor = spriteData[b + 3];
		// HCENTER is tested before RIGHT, so an anchor with both bits set counts as centred.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}
		// Starts from the base clip and narrows it to one cell, so only that frame of the sheet
		// shows. The narrowed clip stays in place afterwards, so later drawing needs resetClip or
		// prepareGraphics.
		g.setClip(clipX, clipY, clipW, clipH);
		g.clipRect(x, y, w, h);
		// Shifts the whole sheet so the wanted cell lands at x, y. With w = 16, frame 0x23 (column
		// 3, row 2) draws the sheet at x - 48, y - 2h.
		g.drawImage(spriteSheets[sprite][variant], x - (frame & 15) * w, y - (frame >> 4) * h, Graphics.TOP | Graphics.LEFT);
	}

	/** Sets and remembers the base clip. */
	public static void clipTo(Graphics g, int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		g.setClip(x, y, w, h);
	}

	public static void resetClip(Graphics g) {
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Puts the graphics back to a plain state for full-screen drawing. */
	public static void prepareGraphics(Graphics g) {
		// Undoes any translation so that later coordinates are screen coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(clipX, clipY, clipW, clipH);
		g.setFont(GameCanvas.fonts[0]);
		g.setColor(GameCanvas.palette[0]);
		g.setStrokeStyle(Graphics.SOLID);
	}

	/**
	 * Advances an object after it moved. Kind 2 = actor: a requested animation
	 * [19] (anim | startFrame<<16, -1 none) replaces the shown one [14];
	 * otherwise the frame steps on, looping or, for play-once animations,
	 * going back to the template's idle animation.
	 */
	public static void advanceAnimation(int kind, int index) {
		if (kind != 2) {
			return;
		}
		int[] e = GameCanvas.entities;
		int b = index * 24;
		// A requested animation is shown as it is on this call, at its start frame, and only steps
		// on from the next call.
		if (e[b + 19] != -1) {
			e[b + 14] = e[b + 19];
			e[b + 19] = -1;
			return;
		}
		// With no animation, or with flag 2 set in [21], the frame stays frozen.
		if (e[b + 14] == -1 || (e[b + 21] & 2) != 0) {
			return;
		}
		int anim = e[b + 14] & 0xFFFF;
		// The frame is the signed high half of the packed value.
		int frame = (short) (e[b + 14] >> 16) + 1;
		// At the end of the sequence the frame wraps to 0. A play-once animation then switches to
		// the idle animation of template [9] (1-based, 0 means none), stored as a signed byte at
		// [12] of the template's 17 entries. If that value is negative, the animation keeps
		// looping instead.
		if (frame >= animFrames[animTable[anim * 2 + 1]].length) {
			frame = 0;
			int idle = e[b + 9] > 0 ? (byte) GameCanvas.templateData[(e[b + 9] - 1) * 17 + 12] : -1;
			if ((animTable[anim * 2] & 1) != 0 && idle >= 0) {
				anim = idle;
			}
		}
		e[b + 14] = anim | frame << 16;
	}

	// ======================== Texts ========================

	static Hashtable texts = new Hashtable();

	static void loadTexts() {
		InputStream in;
		// A missing language file makes open throw, and the code falls back to the plain texts
		// file.
		try {
			in = open("/texts_" + language + ".txt");
		} catch (RuntimeException e) {
			in = open("/texts.txt");
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				buf.write(chunk, 0, n);
			}
			in.close();
			// The whole file is decoded as UTF-8 before splitting, so no multi-byte character is
			// cut at a chunk edge.
			String all = new String(buf.toByteArray(), "UTF-8");
			int pos = 0;
			while (pos < all.length()) {
				int end = all.indexOf('\n', pos);
				if (end < 0) {
					end = all.length();
				}
				String line = all.substring(pos, end);
				pos = end + 1;
				int tab = line.indexOf('\t');
				// Each line must read "id<TAB>text". Lines with no tab, or with the tab first, are
				// skipped.
				if (tab > 0) {
					StringBuffer sb = new StringBuffer();
					for (int i = tab + 1; i < line.length(); i++) {
						char c = line.charAt(i);
						// The two characters \n become a line break. \r is dropped so files with
						// CRLF endings read the same.
						if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
							sb.append('\n');
							i++;
						} else if (c != '\r') {
							sb.append(c);
						}
					}
					// A non-numeric id throws NumberFormatException, which is not caught here. If
					// an id repeats, the later text wins.
					texts.put(Integer.valueOf(Integer.parseInt(line.substring(0, tab).trim())), sb.toString());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("bad texts: " + e);
		}
	}

	/** Text of id bank<<16 | index; an unknown id is a data error and throws. */
	public static String getText(int id) {
		// Example: id 401 is bank 0, index 401.
		String s = (String) texts.get(Integer.valueOf(id));
		if (s == null) {
			throw new RuntimeException("no text " + (id >> 16) + ":" + (id & 0xFFFF));
		}
		return s;
	}

	/** Splits on '\n' and word-wraps every paragraph to width; never null. */
	public static String[] wrapText(String s, Font f, int width, int flags) {
		Vector lines = new Vector();
		if (s != null) {
			int start = 0;
			// The <= means a trailing '\n' gives a final empty line and an empty string gives one
			// empty line. A null string gives no lines.
			while (start <= s.length()) {
				int nl = s.indexOf('\n', start);
				if (nl < 0) {
					nl = s.length();
				}
				wrapParagraph(s.substring(start, nl), f, width, lines);
				start = nl + 1;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	static void wrapParagraph(String p, Font f, int width, Vector lines) {
		String line = "";
		int i = 0;
		while (i < p.length()) {
			int sp = p.indexOf(' ', i);
			if (sp < 0) {
				sp = p.length();
			}
			String word = p.substring(i, sp);
			i = sp + 1;
			String tryLine = line.length() == 0 ? word : line + " " + word;
			if (f.stringWidth(tryLine) <= width) {
				line = tryLine;
				continue;
			}
			if (line.length() > 0) {
				lines.addElement(line);
			}
			// A word wider than the box is cut into the longest prefixes that fit, each at least
			// one character. The remainder starts the next line.
			while (word.length() > 1 && f.stringWidth(word) > width) {
				int k = word.length() - 1;
				while (k > 1 && f.stringWidth(word.substring(0, k)) > width) {
					k--;
				}
				lines.addElement(word.substring(0, k));
				word = word.substring(k);
			}
			line = word;
		}
		// The last line is always added, so an empty paragraph still takes one line.
		lines.addElement(line);
	}

	public static int fontHeight(int font) {
		return GameCanvas.fonts[font].getHeight();
	}

	// ======================== Text boxes ========================
	// flags: 1 shadow in colour2, 4 centre horizontally, 8 centre vertically,
	// 16 ticker (one line moving by its motion after its delay, each pass, inside the box), 32 clip to the box,
	// 128 outline in colour2.

	static final int BOXES = 10;
	static int[] boxes = new int[BOXES * 5];
	/** Per box 4 shorts: [b*4] x scroll, [b*4+1] delay left, [b*4+2] y scroll (≤0), [b*4+3] delay to restart with. */
	public static short[] textAreaScroll = new short[BOXES * 4];
	static byte[] boxMotion = new byte[BOXES * 2];

	public static void setTextArea(int box, int x, int y, int w, int h, int flags) {
		boxes[box * 5] = x;
		boxes[box * 5 + 1] = y;
		boxes[box * 5 + 2] = w;
		boxes[box * 5 + 3] = h;
		boxes[box * 5 + 4] = flags;
		// Only the scroll position is reset here; delay and motion survive a redefinition.
		textAreaScroll[box * 4] = 0;
		textAreaScroll[box * 4 + 2] = 0;
	}

	/** Defines a box as setTextArea does and restarts its motion: no scroll, no delay, no movement. */
	public static void startEffect(int box, int x, int y, int w, int h, int flags) {
		setTextArea(box, x, y, w, h, flags);
		textAreaScroll[box * 4 + 1] = 0;
		textAreaScroll[box * 4 + 3] = 0;
		boxMotion[box * 2] = 0;
		boxMotion[box * 2 + 1] = 0;
	}

	public static void setTextAreaMotion(int box, int dx, int dy) {
		boxMotion[box * 2] = (byte) dx;
		boxMotion[box * 2 + 1] = (byte) dy;
	}

	public static void setTextAreaDelay(int box, int frames) {
		textAreaScroll[box * 4 + 1] = (short) frames;
		textAreaScroll[box * 4 + 3] = (short) frames;
	}

	public static void drawTextArea(String text, int box, int font, Graphics g, int color, int color2) {
		drawTextArea(wrapText(text, GameCanvas.fonts[font], boxes[box * 5 + 2], 0), box, font, g, color, color2);
	}

	public static void drawTextArea(String[] lines, int box, int font, Graphics g, int color, int color2) {
		if (lines == null) {
			return;
		}
		Font f = GameCanvas.fonts[font];
		int lh = f.getHeight();
		int x = boxes[box * 5], y = boxes[box * 5 + 1], w = boxes[box * 5 + 2], h = boxes[box * 5 + 3];
		int flags = boxes[box * 5 + 4];
		g.setFont(f);
		g.setClip(clipX, clipY, clipW, clipH);
		// Both ticker mode (16) and flag 32 clip to the box.
		if ((flags & 48) != 0) {
			g.clipRect(x, y, w, h);
		}
		if ((flags & 16) != 0) {
			StringBuffer sb = new StringBuffer();
			// Ticker mode joins all the lines into one, separated by spaces.
			for (int i = 0; i < lines.length; i++) {
				sb.append(i > 0 ? " " : "").append(lines[i]);
			}
			String line = sb.toString();
			int b = box * 4;
			drawLine(g, line, x + textAreaScroll[b], y + textAreaScroll[b + 2], flags, color, color2);
			// The delay counts down once per draw before the text starts to move.
			if (textAreaScroll[b + 1] > 0) {
				textAreaScroll[b + 1]--;
			} else {
				textAreaScroll[b] += boxMotion[box * 2];
				textAreaScroll[b + 2] += boxMotion[box * 2 + 1];
				// Once the text is fully outside the box, it restarts on the side it enters from
				// and the delay reloads. With w = 100, text 60 wide and dx = -2, it runs from 100
				// to below -60, then starts again at 100. Text that is not moving never restarts.
				if (textAreaScroll[b] + f.stringWidth(line) < 0 || textAreaScroll[b] > w
						|| textAreaScroll[b + 2] + lh < 0 || textAreaScroll[b + 2] > h) {
					textAreaScroll[b] = (short) (boxMotion[box * 2] < 0 ? w : boxMotion[box * 2] > 0 ? -f.stringWidth(line) : 0);
					textAreaScroll[b + 2] = (short) (boxMotion[box * 2 + 1] < 0 ? h : boxMotion[box * 2 + 1] > 0 ? -lh : 0);
					textAreaScroll[b + 1] = textAreaScroll[b + 3];
				}
			}
			return;
		}
		int ty = y + textAreaScroll[box * 4 + 2];
		// Vertical centring overrides the y scroll.
		if ((flags & 8) != 0) {
			ty = y + (h - lines.length * lh) / 2;
		}
		for (int i = 0; i < lines.length; i++, ty += lh) {
			// Lines more than one line height outside the box are skipped.
			if (ty + lh < y - lh || ty > y + h + lh) {
				continue;
			}
			int tx = x;
			if ((flags & 4) != 0) {
				tx = x + (w - f.stringWidth(lines[i])) / 2;
			}
			drawLine(g, lines[i], tx, ty, flags, color, color2);
		}
	}

	static void drawLine(Graphics g, String s, int x, int y, int flags, int color, int color2) {
		int a = Graphics.TOP | Graphics.LEFT;
		g.setColor(color2);
		// Outline wins over shadow. colour2 is drawn first so the main colour lies on top.
		if ((flags & 128) != 0) {
			g.drawString(s, x - 1, y, a);
			g.drawString(s, x + 1, y, a);
			g.drawString(s, x, y - 1, a);
			g.drawString(s, x, y + 1, a);
		} else if ((flags & 1) != 0) {
			g.drawString(s, x + 1, y + 1, a);
		}
		g.setColor(color);
		g.drawString(s, x, y, a);
	}

	// ======================== Maths ========================

	/** 0..n-1; 0 when n <= 0. */
	public static int random(int n) {
		if (n <= 0) {
			return 0;
		}
		// >>> 1 clears the sign bit so % never sees a negative value; random(6) gives 0..5.
		return (rnd.nextInt() >>> 1) % n;
	}

	/** lo..hi inclusive. */
	public static int randomBetween(int lo, int hi) {
		if (hi < lo) {
			int t = lo;
			lo = hi;
			hi = t;
		}
		return lo + random(hi - lo + 1);
	}

	/** 255 * sin(d) for d = 0..90. */
	static final short[] SIN = { 0, 4, 9, 13, 18, 22, 27, 31, 35, 40, 44, 49, 53, 57, 62, 66, 70, 75, 79, 83, 87,
			91, 96, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 153, 157, 160, 164, 167,
			171, 174, 177, 180, 183, 186, 190, 192, 195, 198, 201, 204, 206, 209, 211, 214, 216, 219, 221, 223, 225,
			227, 229, 231, 233, 235, 236, 238, 240, 241, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253,
			253, 254, 254, 254, 255, 255, 255, 255 };

	/** 255 * sin of a compass angle (0 up, 90 right): the x step. */
	public static int angleX(int deg) {
		// % keeps the sign, so -90 becomes 270 below.
		deg %= 360;
		if (deg < 0) {
			deg += 360;
		}
		// Folds the angle into the 0..90 table: 135 gives SIN[45] = 180, and 300 gives -SIN[60] =
		// -221.
		if (deg <= 90) {
			return SIN[deg];
		}
		if (deg <= 180) {
			return SIN[180 - deg];
		}
		if (deg <= 270) {
			return -SIN[deg - 180];
		}
		return -SIN[360 - deg];
	}

	/** 255 * cos of a compass angle: the y step. */
	public static int angleY(int deg) {
		// Examples: angleY(0) = 255 and angleY(180) = -255.
		return angleX(deg + 90);
	}

	public static void subtract(int[] a, int[] b, int[] out) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	public static int magnitude(int[] v) {
		// Squares are taken in long, so components above 46340 do not overflow int.
		return isqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
	}

	/** out = v scaled to length len. */
	public static void scaleVector(int[] v, int len, int[] out) {
		int m = magnitude(v);
		// A zero vector stays zero instead of dividing by zero.
		if (m == 0) {
			out[0] = 0;
			out[1] = 0;
			return;
		}
		// Rounds toward zero. For example, (3, 4) scaled to length 10 gives m = 5 and (6, 8).
		out[0] = (int) ((long) v[0] * len / m);
		out[1] = (int) ((long) v[1] * len / m);
	}

	/** Squared distance of two points. */
	public static long distanceSquared(int[] p, int[] q) {
		long dx = p[0] - q[0];
		long dy = p[1] - q[1];
		return dx * dx + dy * dy;
	}

	public static int countBits(int v) {
		int n = 0;
		while (v != 0) {
			n += v & 1;
			// >>> lets negative values terminate; -1 gives 32.
			v >>>= 1;
		}
		return n;
	}

	/**
	 * Floor square root, worked bit by bit on powers of four: isqrt(50) = 7.
	 */
	static int isqrt(long v) {
		long r = 0;
		long bit = 1L << 62;
		// Starts from the largest power of four not above v.
		while (bit > v) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (v >= r + bit) {
				v -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int) r;
	}

	// ======================== Options ========================

	/** True when setting n is switched off; flag 0 (sound off) also means no menu music. */
	public static boolean isSettingOff(int n) {
		return !settings[n];
	}

	/** Sound is on and so is audio setting n (2 = music: keep it paused for resuming). */
	public static boolean isSoundOn(int n) {
		return settings[0] && settings[n];
	}

	/** Option n as numbered in the options menu (1 sound, 2 music, 3 vibration, 4 auto-save). */
	public static boolean isOptionOn(int n) {
		// Maps the options menu order to settings indices through the parameter of item n-1. For
		// example, option 2 reads settings[2] (music) and option 3 reads settings[1] (vibration).
		return settings[menuItems[52][(n - 1) * 4 + 2]];
	}

	// ======================== Sound ========================

	static final short[] SOUND_IDS = { 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 24, 33, 40, 41 };
	static Player[] players = new Player[SOUND_IDS.length];
	/** Per slot 0..100. */
	public static int[] soundVolumes = new int[SOUND_IDS.length];
	/** Per slot: 0 playing once, 4 playing looped, 1 stopped, 2 paused, 3 unavailable. */
	public static int[] soundStates = new int[SOUND_IDS.length];
	/** Channel -> slot playing on it (-1 none); playSound(id) uses channel id. */
	static int[] channels = new int[64];
	/** Sound being faded out while GameCanvas.menuMusicFading (-1 none). */
	public static int fadingSound = -1;

	static {
		for (int i = 0; i < SOUND_IDS.length; i++) {
			soundStates[i] = 1;
			soundVolumes[i] = 100;
		}
		for (int i = 0; i < channels.length; i++) {
			channels[i] = -1;
		}
	}

	/** Slot of a sound id, -1 when there is no such sound. */
	public static int soundSlot(int id) {
		for (int i = 0; i < SOUND_IDS.length; i++) {
			if (SOUND_IDS[i] == id) {
				return i;
			}
		}
		return -1;
	}

	static boolean isMusic(int id) {
		return id == 24 || id >= 40;
	}

	public static void playSound(int id) {
		// The channel is the id's low 6 bits, so ids 3 and 67 would share a channel.
		playEffect(id & 63, id);
	}

	/** Plays a sound on a channel, replacing what that channel played. */
	public static void playEffect(int channel, int id) {
		int s = soundSlot(id);
		if (s < 0 || !settings[0] || isMusic(id) && !settings[2] || soundStates[s] == 3) {
			return;
		}
		// Sound 15 and the music ids loop forever (loop count -1); all other sounds play once.
		boolean loop = id == 15 || isMusic(id);
		// A looping sound that is already playing is only bound to this channel, not restarted, so
		// asking again for running music lets it go on without a jump.
		if (loop && soundStates[s] == 4) {
			channels[channel] = s;
			return;
		}
		// Stops whatever slot this channel held. If that was this same sound, it restarts from the
		// beginning below.
		stopChannel(channel);
		try {
			if (players[s] == null) {
				players[s] = Manager.createPlayer(open("/snd/" + id + ".wav"), "audio/x-wav");
				players[s].addPlayerListener(instance);
				players[s].realize();
			}
			Player p = players[s];
			// Stopped first so the rewind and the loop count apply to a player that is not
			// running.
			if (p.getState() == Player.STARTED) {
				p.stop();
			}
			try {
				p.setMediaTime(0);
			} catch (Exception e) {
				// not seekable: plays from where it is
			}
			p.setLoopCount(loop ? -1 : 1);
			// Each play resets the volume to 100, so a setVolume made before playing is lost.
			soundVolumes[s] = 100;
			volume(p, 100);
			p.start();
			soundStates[s] = loop ? 4 : 0;
			channels[channel] = s;
		} catch (Throwable t) {
			// no audio on this device: this sound stays silent, the game goes on
			players[s] = null;
			// From now on playEffect returns at once for this slot, and stopSlot leaves its state
			// alone.
			soundStates[s] = 3;
		}
	}

	/** 1 while the channel's sound plays, 2 while it is paused, else 0. */
	public static int channelState(int channel) {
		int s = channels[channel];
		if (s < 0) {
			return 0;
		}
		return soundStates[s] == 0 || soundStates[s] == 4 ? 1 : soundStates[s] == 2 ? 2 : 0;
	}

	public static void stopChannel(int channel) {
		if (channels[channel] >= 0) {
			stopSlot(channels[channel]);
		}
		channels[channel] = -1;
	}

	public static void stopSound(int id) {
		int s = soundSlot(id);
		if (s >= 0) {
			stopSlot(s);
		}
	}

	public static void stopAudio() {
		for (int s = 0; s < players.length; s++) {
			stopSlot(s);
		}
	}

	/** Pauses what plays; resumeAudio goes on with it. */
	public static void pauseAudio() {
		for (int s = 0; s < players.length; s++) {
			if (soundStates[s] == 0 || soundStates[s] == 4) {
				try {
					players[s].stop();
				} catch (Throwable t) {
					// already stopped
				}
				soundStates[s] = 2;
			}
		}
	}

	public static void resumeAudio() {
		for (int s = 0; s < players.length; s++) {
			if (soundStates[s] == 2) {
				int id = SOUND_IDS[s];
				boolean loop = id == 15 || isMusic(id);
				// Marked stopped first, so if its setting is now off or start fails, the sound
				// ends up stopped rather than paused.
				soundStates[s] = 1;
				if (settings[0] && (!isMusic(id) || settings[2])) {
					try {
						players[s].start();
						// Player.stop keeps the media time, so start goes on from where pauseAudio
						// left it.
						soundStates[s] = loop ? 4 : 0;
					} catch (Throwable t) {
						// cannot restart: stays stopped
					}
				}
			}
		}
	}

	public static void setVolume(int id, int v) {
		int s = soundSlot(id);
		if (s >= 0) {
			soundVolumes[s] = v;
			if (players[s] != null) {
				volume(players[s], v);
			}
		}
	}

	static void volume(Player p, int v) {
		VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(v);
		}
	}

	static void stopSlot(int s) {
		// An unavailable slot keeps state 3, so it is never retried.
		if (soundStates[s] == 3) {
			return;
		}
		if (players[s] != null) {
			try {
				players[s].stop();
			} catch (Throwable t) {
				// already stopped
			}
		}
		soundStates[s] = 1;
		// A slot can sit on several channels, and all of them are freed.
		for (int c = 0; c < channels.length; c++) {
			if (channels[c] == s) {
				channels[c] = -1;
			}
		}
	}

	/** A sound played once has ended. */
	public void playerUpdate(Player p, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event)) {
			for (int s = 0; s < players.length; s++) {
				// Only play-once sounds change state; a looped slot keeps state 4. The channel
				// entry stays set, but channelState reports 0 for a stopped slot.
				if (players[s] == p && soundStates[s] == 0) {
					soundStates[s] = 1;
				}
			}
		}
	}

	// ======================== Saves ========================

	static final int SETTINGS_SLOT = 1;
	public static ByteArrayOutputStream saveStore;
	public static DataOutputStream saveOutput;
	public static ByteArrayInputStream saveStream;
	public static DataInputStream saveInput;

	public static void beginSave() {
		saveStore = new ByteArrayOutputStream();
		saveOutput = new DataOutputStream(saveStore);
	}

	public static void writeIntArray(int[] a) throws IOException {
		// The length is written as a short, and readIntArray reads it back the same way, so an
		// array must hold fewer than 32768 entries.
		saveOutput.writeShort(a.length);
		for (int i = 0; i < a.length; i++) {
			saveOutput.writeInt(a[i]);
		}
	}

	public static int[] readIntArray() throws IOException {
		int[] a = new int[saveInput.readShort()];
		for (int i = 0; i < a.length; i++) {
			a[i] = saveInput.readInt();
		}
		return a;
	}

	/** Writes what beginSave collected as the record of slot (store "hg"+slot). */
	public static void saveRecord(int slot) throws Exception {
		saveOutput.flush();
		byte[] data = saveStore.toByteArray();
		RecordStore rs = RecordStore.openRecordStore("hg" + slot, true);
		try {
			// Each store holds one record. The first save adds it; later saves overwrite whichever
			// record enumeration returns first.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
			}
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Reads the record of slot into saveStream / saveInput. */
	public static void openSaveSlot(int slot) throws Exception {
		// Without create, a missing store throws and the caller's catch handles it. The bytes stay
		// readable after the store closes because they are held in memory.
		RecordStore rs = RecordStore.openRecordStore("hg" + slot, false);
		try {
			byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
			saveStream = new ByteArrayInputStream(data);
			saveInput = new DataInputStream(saveStream);
		} finally {
			rs.closeRecordStore();
		}
	}

	public static boolean hasRecord(int slot) {
		try {
			RecordStore rs = RecordStore.openRecordStore("hg" + slot, false);
			boolean has = rs.getNumRecords() > 0;
			rs.closeRecordStore();
			return has;
		} catch (Exception e) {
			return false;
		}
	}

	public static void deleteRecord(int slot) {
		try {
			RecordStore.deleteRecordStore("hg" + slot);
		} catch (Exception e) {
			// nothing stored
		}
	}

	static void closeSave() {
		saveStore = null;
		saveOutput = null;
		saveStream = null;
		saveInput = null;
	}

	// ======================== Menus ========================

	public static boolean menuOpen;
	public static int menuId = -1;
	/** Menu the left soft key goes back to (-1: closeMenu decides). */
	public static int backMenu = -1;
	/** Menu the right soft key opens instead of confirming (-1 none). */
	public static int confirmMenu = -1;
	/** History of menu<<8 | cursor, newest last. */
	public static Vector menuHistory = new Vector();
	/** Per menu 4 shorts per item: [0] label text, [1] action, [2] parameter, [3] second text (page heading). */
	public static short[][] menuItems = new short[64][];
	static short[] menuTitles = new short[64];
	static int cursor;
	/** Record 2 (saved game) exists: Continue is shown. */
	static boolean savedGame;
	/** Menu that help returns to. */
	static int helpReturn;
	/** Game mode chosen before the difficulty menu. */
	static int pendingMode = 1;
	public static int pageIndex, pageCount, pageMode;
	public static Image pageImage;

	static final int LAST_LEVEL = 32;
	static final int A_NONE = 0, A_OPEN = 1, A_START = 2, A_DIFF = 3, A_CONTINUE = 4, A_HELP = 5, A_SCORES = 6,
			A_EXIT = 7, A_SOUND = 8, A_TOGGLE = 9, A_RESUME = 10, A_RESTART = 11, A_MAIN = 12, A_NEXT = 13,
			A_AGAIN = 14, A_RESET = 15, A_BACK = 16, A_PAGE = 17, A_LEAVE = 18;

	static void initMenus() {
		menu(0, 400, new int[] { 401, A_CONTINUE, 0, 402, A_START, 1, 403, A_START, 2, 404, A_START, 3, 405, A_HELP, 0,
				406, A_SCORES, 0, 407, A_OPEN, 52, 408, A_EXIT, 0 });
		menu(1, 410, new int[] { 411, A_DIFF, 0, 412, A_DIFF, 1, 440, A_BACK, 0 });
		menu(5, 0, new int[] { 32003, A_NONE, 0 });
		menuItems[5][3] = 32002;
		menu(6, 453, new int[] { 32001, A_PAGE, 0, 32004, A_PAGE, 1, 440, A_LEAVE, 0 });
		menu(7, 420, new int[] { 421, A_RESUME, 0, 422, A_RESTART, 0, 405, A_HELP, 0, 407, A_OPEN, 52, 423, A_MAIN, 0,
				408, A_EXIT, 0 });
		menu(8, 416, new int[] { 417, A_SOUND, 1, 418, A_SOUND, 0 });
		menu(16, 430, new int[] { 431, A_NEXT, 0, 423, A_MAIN, 0 });
		menu(46, 425, new int[] { 426, A_NEXT, 0, 455, A_AGAIN, 0, 423, A_MAIN, 0 });
		menu(47, 428, new int[] { 429, A_RESTART, 0, 423, A_MAIN, 0 });
		menu(51, 435, new int[] { 439, A_RESET, 0, 440, A_BACK, 0 });
		menu(52, 445, new int[] { 415, A_TOGGLE, 0, 446, A_TOGGLE, 2, 447, A_TOGGLE, 1, 448, A_TOGGLE, 3, 440, A_BACK, 0 });
	}

	static void menu(int id, int title, int[] items) {
		menuTitles[id] = (short) title;
		// Triples become quads; slot [3] stays 0 unless set afterwards, as it is for menu 5.
		short[] m = new short[items.length / 3 * 4];
		for (int i = 0; i < items.length / 3; i++) {
			m[i * 4] = (short) items[i * 3];
			m[i * 4 + 1] = (short) items[i * 3 + 1];
			m[i * 4 + 2] = (short) items[i * 3 + 2];
		}
		menuItems[id] = m;
	}

	/** Whether item i of menu m can act now. */
	static boolean visible(int m, int i) {
		switch (menuItems[m][i * 4 + 1]) {
		case A_CONTINUE:
			return savedGame;
		case A_NEXT:
			// In menu 46, Next shows only in campaign mode and before the last level; in other
			// menus it always shows.
			return m != 46 || GameCanvas.gameMode == 1 && GameCanvas.playerState[0] < LAST_LEVEL;
		case A_AGAIN:
			return GameCanvas.gameMode != 1;
		default:
			return true;
		}
	}

	/** The item of menu m that is selected (menu 5: its page item). */
	public static int menuSlot(int m) {
		// A cursor from another menu, or one past the end, falls back to item 0.
		return m == menuId && cursor < menuItems[m].length / 4 ? cursor : 0;
	}

	/** Opens a top-level menu screen: the history is cleared. */
	public static void enterMenu(int id) {
		menuHistory.removeAllElements();
		showMenu(id, -1);
	}

	static void showMenu(int id, int at) {
		// Refreshed on every show, so Continue follows saves and deletes.
		savedGame = hasRecord(2);
		menuId = id;
		menuOpen = true;
		// Help and options pages leave mapOnly as the menu beneath them set it.
		if (id != 5 && id != 6 && id != 52) {
			mapOnly = id == 0 || id == 1 || id == 8 || id == 51;
		}
		int n = menuItems[id].length / 4;
		cursor = 0;
		// Takes the first visible item, but stops at the last one, so even a menu with nothing
		// visible has its cursor inside it.
		while (cursor < n - 1 && !visible(id, cursor)) {
			cursor++;
		}
		// A cursor restored from the history is used only if that item is still visible; otherwise
		// the first visible item stays selected.
		if (at >= 0 && at < n && visible(id, at)) {
			cursor = at;
		}
		// Help pages never get a back menu, because closeMenu leaves them through helpReturn.
		backMenu = id == 5 || id == 6 || menuHistory.isEmpty() ? -1 : ((Integer) menuHistory.lastElement()).intValue() >> 8;
		// On a help page the right soft key opens contents page 6.
		confirmMenu = id == 5 ? 6 : -1;
	}

	/**
	 * Codes above 255 are x<<8 | op: op 13 runs loader stage x, 14 opens menu x,
	 * 15 enters GameCanvas state x. Others open that menu; the menu on top of
	 * the history means going back. Called from another thread, the code waits
	 * for the game thread (pendingTask).
	 */
	public static void openMenu(int code) {
		// Only the last deferred code is kept. A second call from another thread, made before the
		// game thread runs the first, replaces it.
		if (GameCanvas.gameThread != null && Thread.currentThread() != GameCanvas.gameThread) {
			pendingCode = code;
			pendingTask = true;
			return;
		}
		if (code > 255) {
			int x = code >> 8;
			switch (code & 255) {
			case 13:
				// Menu 5 becomes current with the cursor on its first item before the loader runs.
				if (x == 1) {
					menuId = 5;
					cursor = 0;
				}
				new LevelData(resourceHost, x, 0);
				break;
			case 14:
				showMenu(x, -1);
				break;
			case 15:
				menuOpen = false;
				mapOnly = false;
				GameCanvas.setState(x);
				break;
			default:
				throw new IllegalArgumentException("menu code " + code);
			}
			return;
		}
		// Code 5 on a help page leaves help. On the contents page it reloads the page instead: 269
		// = 1<<8 | 13, loader stage 1.
		if (code == 5 && menuId == 5) {
			leaveHelp();
			return;
		}
		if (code == 5 && menuId == 6) {
			openMenu(269);
			return;
		}
		// Asking for the menu that is on top of the history means going back. That entry is popped
		// and its cursor, kept in the low 8 bits, is restored, so cursors must stay below 256.
		if (!menuHistory.isEmpty() && ((Integer) menuHistory.lastElement()).intValue() >> 8 == code) {
			int e = ((Integer) menuHistory.lastElement()).intValue();
			menuHistory.removeElementAt(menuHistory.size() - 1);
			showMenu(code, e & 255);
			return;
		}
		// Nothing is pushed while on a help page or when opening one, so paging through help never
		// grows the history.
		if (menuOpen && menuId >= 0 && menuId != 5 && menuId != 6 && code != 5 && code != 6) {
			menuHistory.addElement(Integer.valueOf(menuId << 8 | cursor));
		}
		showMenu(code, -1);
	}

	/** Back one menu; the in-game menu closes and the game goes on. */
	public static void closeMenu() {
		if (!menuHistory.isEmpty()) {
			int e = ((Integer) menuHistory.lastElement()).intValue();
			menuHistory.removeElementAt(menuHistory.size() - 1);
			showMenu(e >> 8, e & 255);
		} else if (menuId == 7) {
			menuOpen = false;
		} else if (menuId == 5 || menuId == 6) {
			leaveHelp();
		}
	}

	static void leaveHelp() {
		// enterMenu clears the history, so only the menu id in helpReturn survives help.
		pageImage = null;
		enterMenu(helpReturn);
	}

	public static void cursorUp() {
		step(-1);
	}

	public static void cursorDown() {
		step(1);
	}

	static void step(int d) {
		int n = menuItems[menuId].length / 4;
		for (int i = 1; i <= n; i++) {
			// Adding n*n keeps the sum from going negative, because d*i is never below -n, so %
			// wraps round. With n = 3, cursor 0 and d = -1: (0 - 1 + 9) % 3 = 2. When no item is
			// visible the cursor stays where it is.
			int c = (cursor + d * i + n * n) % n;
			if (visible(menuId, c)) {
				cursor = c;
				return;
			}
		}
	}

	/** Does what the selected item says. */
	public static void confirmSelection() {
		if (!visible(menuId, cursor)) {
			return;
		}
		int p = menuItems[menuId][cursor * 4 + 2];
		switch (menuItems[menuId][cursor * 4 + 1]) {
		case A_OPEN:
			openMenu(p);
			break;
		case A_START:
			// The mode waits in pendingMode while difficulty menu 1 is shown; A_DIFF then starts
			// the game with it.
			pendingMode = p;
			openMenu(1);
			break;
		case A_DIFF:
			startGame(pendingMode, p);
			break;
		case A_CONTINUE:
			GameCanvas.gameMode = 1;
			GameCanvas.resumeSavedGame = true;
			begin();
			break;
		case A_HELP:
			helpReturn = menuId;
			pageIndex = 0;
			// 269 = 1<<8 | 13, so loader stage 1 fetches page 0.
			pageCount = 2;
			pageMode = 1;
			openMenu(269);
			break;
		case A_SCORES:
			openMenu(51);
			break;
		case A_EXIT:
			LogoScreen.lastShown = false;
			GameCanvas.setState(11);
			menuOpen = true;
			break;
		case A_SOUND:
			settings[0] = p == 1;
			saveConfig();
			if (p == 0) {
				stopAudio();
			}
			GameCanvas.setState(2);
			break;
		case A_TOGGLE:
			settings[p] = !settings[p];
			saveConfig();
			// Turning sound or music off stops every sound, not just the music. Turning it back on
			// restarts menu music 24, but only in state 4.
			if (p == 0 || p == 2) {
				if (!isSoundOn(2)) {
					stopAudio();
				} else if (GameCanvas.currentState == 4) {
					playSound(24);
				}
			}
			break;
		case A_RESUME:
			menuOpen = false;
			break;
		case A_RESTART:
			menuHistory.removeAllElements();
			GameCanvas.resetScore();
			break;
		case A_MAIN:
			menuHistory.removeAllElements();
			GameCanvas.setState(4);
			break;
		case A_NEXT:
			menuHistory.removeAllElements();
			GameCanvas.advanceLevel();
			break;
		case A_AGAIN:
			// Replays with the same mode and with the difficulty kept in playerState[16].
			startGame(GameCanvas.gameMode, GameCanvas.playerState[16]);
			break;
		case A_RESET:
			GameCanvas.resetBestScores();
			break;
		case A_BACK:
			closeMenu();
			break;
		case A_PAGE:
			pageIndex = p;
			openMenu(269);
			break;
		case A_LEAVE:
			leaveHelp();
			break;
		default:
			break;
		}
	}

	/** New game of a mode (1 campaign, 2 survival, 3 boss rush), hard = 1 for hard mode. */
	static void startGame(int mode, int hard) {
		GameCanvas.gameMode = mode;
		GameCanvas.playerState[16] = hard;
		if (mode == 1) {
			// A new campaign drops the saved game, so Continue is gone the next time a menu shows.
			GameCanvas.clearSavedGame();
			if (GameCanvas.selectedLevel < 1) {
				GameCanvas.selectedLevel = 1;
			}
		}
		if (mode == 3) {
			GameCanvas.nextBoss = 0;
			GameCanvas.bossRushLap = 0;
		}
		GameCanvas.resumeSavedGame = false;
		begin();
	}

	static void begin() {
		menuHistory.removeAllElements();
		menuOpen = false;
		mapOnly = false;
		GameCanvas.setState(6);
	}

	// ======================== Menu drawing ========================

	/** Menu box over the screen: title, extra lines and the items. */
	public static void drawMenu(Graphics g) {
		clipTo(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		prepareGraphics(g);
		int[] pal = GameCanvas.palette;
		Font f = GameCanvas.fonts[0];
		int lh = f.getHeight() + 4;
		String[] info = infoLines();
		int n = 0;
		for (int i = 0; i < menuItems[menuId].length / 4; i++) {
			if (visible(menuId, i)) {
				n++;
			}
		}
		int w = GameCanvas.screenWidth - 32;
		// Example: with a 14-pixel small font (lh 18), an 18-pixel title font, 2 info lines and 3
		// items, h = 18 + 10 + 5 * 18 + 8 = 126.
		int h = fontHeight(1) + 10 + (info.length + n) * lh + 8;
		int x = 16;
		int y = (GameCanvas.screenHeight - h) / 2;
		g.setColor(pal[7]);
		g.fillRect(x, y, w, h);
		g.setColor(pal[10]);
		g.drawRect(x, y, w - 1, h - 1);
		drawBody(g, x, y + 4, w, info);
	}

	/** Soft key labels of the open menu. */
	public static void drawMenuOverlay(Graphics g) {
		int[] pal = GameCanvas.palette;
		Font f = GameCanvas.fonts[0];
		int y = GameCanvas.screenHeight - f.getHeight() - 2;
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setFont(f);
		g.setColor(pal[3]);
		g.fillRect(0, y - 2, GameCanvas.screenWidth, f.getHeight() + 4);
		g.setColor(pal[0]);
		// The back label shows exactly when closeMenu has somewhere to go.
		if (backMenu >= 0 || !menuHistory.isEmpty() || menuId == 7 || menuId == 5 || menuId == 6) {
			g.drawString(getText(440), 2, y, Graphics.TOP | Graphics.LEFT);
		}
		// On a help page the right label is 453, the contents title, matching confirmMenu.
		String right = getText(menuId == 5 ? 453 : 451);
		g.drawString(right, GameCanvas.screenWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
	}

	/** Full-screen menus: help page 5, contents 6, high scores 51, options 52. */
	public static void drawFullMenu(Graphics g) {
		int sw = GameCanvas.screenWidth;
		int sh = GameCanvas.screenHeight;
		clipTo(g, 0, 0, sw, sh);
		prepareGraphics(g);
		int[] pal = GameCanvas.palette;
		g.setColor(pal[3]);
		g.fillRect(0, 0, sw, sh);
		if (menuId != 5) {
			drawBody(g, 0, 8, sw, infoLines());
		} else {
			int slot = menuSlot(5);
			Font f1 = GameCanvas.fonts[1];
			g.setFont(f1);
			g.setColor(pal[14]);
			g.drawString(getText(menuItems[5][slot * 4 + 3]), sw / 2, 6, Graphics.TOP | Graphics.HCENTER);
			int y = 10 + f1.getHeight();
			if (pageImage != null) {
				g.drawImage(pageImage, sw / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += pageImage.getHeight() + 4;
			}
			// Box 9 ends above the page counter and the soft keys. It is redefined every frame, so
			// its scroll stays 0.
			setTextArea(9, 8, y, sw - 16, sh - y - 2 * fontHeight(0) - 8, 32);
			drawTextArea(getText(menuItems[5][slot * 4]), 9, 0, g, pal[0], pal[4]);
			// drawTextArea left the clip narrowed to the box, so it is widened again here.
			g.setClip(0, 0, sw, sh);
			g.setFont(GameCanvas.fonts[0]);
			g.setColor(pal[13]);
			g.drawString("< " + getText(452) + " " + (pageIndex + 1) + "/" + pageCount + " >", sw / 2,
					sh - 2 * fontHeight(0) - 6, Graphics.TOP | Graphics.HCENTER);
		}
		drawMenuOverlay(g);
	}

	/** Title, lines of information, then the visible items with the cursor bar. */
	static void drawBody(Graphics g, int x, int y, int w, String[] info) {
		int[] pal = GameCanvas.palette;
		Font f1 = GameCanvas.fonts[1];
		Font f = GameCanvas.fonts[0];
		int lh = f.getHeight() + 4;
		int cx = x + w / 2;
		g.setFont(f1);
		g.setColor(pal[14]);
		// Outside campaign mode, menu 46 uses title 427.
		g.drawString(getText(menuId == 46 && GameCanvas.gameMode != 1 ? 427 : menuTitles[menuId]), cx, y, Graphics.TOP | Graphics.HCENTER);
		y += f1.getHeight() + 6;
		g.setFont(f);
		g.setColor(pal[13]);
		for (int i = 0; i < info.length; i++, y += lh) {
			g.drawString(info[i], cx, y + 2, Graphics.TOP | Graphics.HCENTER);
		}
		short[] m = menuItems[menuId];
		for (int i = 0; i < m.length / 4; i++) {
			if (!visible(menuId, i)) {
				continue;
			}
			if (i == cursor) {
				g.setColor(pal[9]);
				g.fillRect(x + 4, y, w - 8, lh);
			}
			g.setColor(pal[0]);
			String label = getText(m[i * 4]);
			if (m[i * 4 + 1] == A_TOGGLE) {
				boolean on = settings[m[i * 4 + 2]];
				g.drawString(label, x + 12, y + 2, Graphics.TOP | Graphics.LEFT);
				g.setColor(on ? pal[11] : pal[12]);
				g.drawString(getText(on ? 449 : 450), x + w - 12, y + 2, Graphics.TOP | Graphics.RIGHT);
			} else {
				g.drawString(label, cx, y + 2, Graphics.TOP | Graphics.HCENTER);
			}
			y += lh;
		}
	}

	/** Lines shown above the items: scores on the results and high-score menus. */
	static String[] infoLines() {
		int[] ps = GameCanvas.playerState;
		switch (menuId) {
		case 46:
		case 47:
			// The score is the sum of the two signed 16-bit halves: 3<<16 | 250 gives 253.
			return new String[] { getText(441) + ": " + ((short) ps[1] + (short) (ps[1] >> 16)) };
		case 51:
			return new String[] { getText(436) + ": " + GameCanvas.campaignBest + "  " + getText(442) + " " + GameCanvas.campaignRank,
					getText(437) + ": " + GameCanvas.survivalBest + "  " + getText(442) + " " + GameCanvas.survivalRank,
					getText(438) + ": " + GameCanvas.bossRushBest + "  " + getText(442) + " " + GameCanvas.bossRushRank };
		default:
			return new String[0];
		}
	}
}
