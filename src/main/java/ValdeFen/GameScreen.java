/*
 * Runs a menu-driven quotation reader on a 176 by 208 canvas as a numbered state machine held in
 * `state`. update() runs once per tick: it keeps the music going, steps through the loading
 * sequence and, for a newly entered state, does that state's one-time image loading. handleKey()
 * moves selections and changes state, and paint() draws the current state. The three methods share
 * the inputEnabled flag. A transition that clears it makes paint and handleKey do nothing until
 * the next update has loaded that state's images. Entries appear in the entry view either as a
 * random pick or one by one from filteredIndices, which is built from a category or from an
 * author-name prefix search. A language change reloads texts, entries and lists and saves the
 * language under the key "langue".
 */
package ValdeFen;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen {

	/**
	 * Time at which state 0 started waiting; update leaves state 0 for the loading state once more
	 * than 2000 ms have passed since then.
	 */
	public long pauseStartTime = 0;

	/**
	 * Time the loading state began. Loading ends only when progress reaches 100 and more than 2000
	 * ms have passed since this time, so the splash stays up at least two seconds.
	 */
	private long stateEnterTime = System.currentTimeMillis();

	/**
	 * Current screen number, read by update, paint and handleKey alike; it starts at 1, the
	 * loading sequence.
	 */
	public int state = 1;

	/**
	 * State to return to from the entry view (state 6): 5 for the random pick, 15 or 16 for
	 * filtered lists. It is 1 during loading, which makes a language change in state 2 also reload
	 * localized images 20 and 22.
	 */
	private int mode = -1;

	/**
	 * Loading progress in percent, raised by 10 per tick in state 1; loadSettings does one loading
	 * step at each of the values 10 to 50.
	 */
	private int progress = 0;

	/**
	 * Cycles through 2, 4, ... 22 via advanceAnimation.
	 */
	private int animFrame = 0;

	/**
	 * Ticks spent on the title screen. paint uses it for the blinking prompt, and entering state 7
	 * sets it back to 0.
	 */
	private int tickCount = 0;

	/**
	 * Picks the header frame, background layers and author margins for the entry view, and indexes
	 * LayoutConstants.authorMarginsLeft and authorMarginsRight. Every path into state 6 in this
	 * class sets it to 1.
	 */
	private int listStyle = -1;

	/**
	 * Copy of listStyle taken on every key in the entry view. playListSound reads it to decide
	 * which extra images to load when the menu, category list or search screen is entered.
	 */
	private int lastListStyle = -1;

	/**
	 * Row of gameData.entries shown in the entry view. Column 0 indexes categories, column 1
	 * indexes authors, and columns 2 and 3 are passed to getEntryText.
	 */
	private int selectedEntry = 0;

	/**
	 * Entry text wrapped to the text column. The empty string means it must be rebuilt, so each
	 * change of selectedEntry sets it back to empty.
	 */
	private String wrappedText = "";

	/**
	 * Index of the first of the five visible lines on scrollable text screens; it ranges from 0 to
	 * the line count minus 5.
	 */
	private int scrollOffset = 0;

	private Random random;

	private GameState game;

	private SettingsStore settingsStore;

	private FontUtil textRenderer;

	private ImageDrawer imageRenderer;

	private GameData gameData;

	private AudioPlayer audioPlayer;

	/**
	 * Cursor row in the main menu, within the visible slots.
	 */
	private int menuIndex = 0;

	/**
	 * Position of the cursor inside the six visible rows when the menu scrolls; reaching either
	 * edge rotates menuItems instead of moving past it.
	 */
	private int menuWindow = 0;

	/**
	 * Text ids of the main menu entries in display order. The ids also choose the action on
	 * confirm, and 16 and 17 are swapped to show the sound setting.
	 */
	private byte[] menuItems;

	private int optionIndex = 0;

	/**
	 * Text ids for the options screen; initMenus fills it only when more than one language exists.
	 */
	private byte[] optionItems;

	private int searchIndex = 0;

	/**
	 * Text ids of the two search modes: 25 for name search and 26 for the category list.
	 */
	private byte[] searchItems;

	/**
	 * Selected position in gameData.languageNames and languageIds on the language screens.
	 */
	public int bookIndex = 0;

	/**
	 * Language position whose texts, entries and lists are currently loaded; compared with
	 * bookIndex to skip reloading when the choice did not change.
	 */
	private int lastBook = 0;

	private int categoryIndex = 0;

	/**
	 * Cursor position within the six visible category rows; the edges rotate categoryItems
	 * instead.
	 */
	private int categoryWindow = 0;

	/**
	 * Category indexes in display order. They start as 0 to n-1 and are rotated in place while
	 * scrolling.
	 */
	private byte[] categoryItems;

	private int resultIndex = 0;

	/**
	 * Cursor position within the five visible result rows, 0 to 4.
	 */
	private int resultWindow = 0;

	/**
	 * Author indexes whose folded names start with the typed text, in author order until scrolling
	 * rotates them.
	 */
	private int[] results = new int[0];

	/**
	 * Position of the next entry to take from filteredIndices. It is advanced right after each
	 * read, so it also serves as a 1-based counter for the entry on screen.
	 */
	private int filterIndex = 0;

	/**
	 * Entry indexes, held as Integer, that match the chosen category or author; filterByCategory
	 * and filterByAuthor rebuild it.
	 */
	private Vector filteredIndices = null;

	/**
	 * Number of characters the search field accepts before new letters are refused.
	 */
	private int maxSearchLength = 10;

	/**
	 * Set when the typed text changes. update runs the search once 1000 ms have passed since the
	 * last key and then clears it.
	 */
	public boolean searchPending = false;

	/**
	 * Text typed in the search field, entered with multi-tap letters.
	 */
	private StringBuffer typedText = new StringBuffer("");

	/**
	 * Scratch copy of typedText, used only while painting the search field.
	 */
	private StringBuffer cursorText = null;

	/**
	 * Search field text as drawn: the typed text with a trailing underscore, the plain text, or
	 * the text without its last letter while a multi-tap letter is still open.
	 */
	private String displayedText = "";

	/**
	 * Time of the last key handled by handleTextKey. The 1000 ms after it decide whether the same
	 * key cycles the last letter and when the search starts.
	 */
	private long lastKeyTime;

	/**
	 * Code of the last text key, or -1 after a key that is not a letter, space or delete; -1 ends
	 * any open multi-tap letter.
	 */
	private int lastKey = -1;

	/**
	 * True while no letter has been appended; only an append sets it false, and a delete that
	 * empties the field sets it true again.
	 */
	private boolean inputEmpty = true;

	/**
	 * Set when a new letter is refused at the length limit; it blocks further letters until a
	 * delete clears it.
	 */
	private boolean keyLocked = false;

	/**
	 * Number of paints between cursor blink toggles in the search field.
	 */
	private int blinkPeriod = 5;

	private int blinkCounter = 0;

	private boolean cursorVisible = true;

	/**
	 * Guards initMenus so the lists are built only on the first visit to the title screen.
	 */
	private boolean menuInitialized = false;

	/**
	 * Ready flag shared by update, paint and handleKey. A transition clears it, and update runs
	 * the new state's loading and sets it again. Until then paint draws nothing and keys are
	 * ignored.
	 */
	private boolean inputEnabled = true;

	/**
	 * True while searchByPrefix runs; paint then shows the busy animation instead of the result
	 * list.
	 */
	public boolean searching = false;

	/**
	 * Frame of the busy animation drawn while searching; it indexes LayoutConstants.busyFrames.
	 */
	public int letterIndex = 0;

	/**
	 * Worker created for each search and dropped as soon as searchByPrefix returns.
	 */
	private SearchWorker searchWorker;

	/**
	 * Pixel offset for names too wide for their field, shared by the entry view's author line and
	 * the selected result row. Keys that change the selection reset it to 0.
	 */
	private int marqueeOffset = 0;

	public GameScreen(GameState game, SettingsStore settingsStore, FontUtil textRenderer, ImageDrawer imageRenderer, GameData gameData, AudioPlayer audioPlayer) {
		this.game = game;
		this.settingsStore = settingsStore;
		this.textRenderer = textRenderer;
		this.imageRenderer = imageRenderer;
		this.gameData = gameData;
		this.audioPlayer = audioPlayer;
		// Seeded from the clock, so the random entry picked after the intro differs between runs.
		this.random = new Random(System.currentTimeMillis());
		// Image 1 is the splash that paintLoading draws, so it is requested before the first
		// paint.
		this.gameData.preloadImage(1);
	}

	/**
	 * Called once per tick. Besides the music, it runs the loading steps and waits out timers. For
	 * each state whose ready flag was cleared, it loads the images that state's paint needs and
	 * then sets the flag again.
	 */
	public final void update() {
		// While sound is on, the music is restarted whenever it has stopped; otherwise the player
		// is polled.
		if (this.audioPlayer.soundEnabled) {
			if (!AudioPlayer.isPlaying())
				this.audioPlayer.play(this.gameData.getSound(GameData.musicId), 1, 100);
			else
				this.audioPlayer.poll();
		}
		switch (this.state) {
		case 0:
			// State 0 is a plain delay that hands over to loading after 2000 ms.
			if (System.currentTimeMillis() - this.pauseStartTime > 2000) {
				this.state = 1;
				this.stateEnterTime = System.currentTimeMillis();
			}
			break;
		case 1:
			this.mode = 1;
			// Reset to 20000 on every loading tick, as in states 2, 15 and 17.
			if (this.game.idleTimeout != 20000)
				this.game.idleTimeout = 20000;
			// loadSettings runs before the increment, so the first tick (progress 0) loads nothing
			// and steps 10 to 50 run on ticks two to six. The ticks then continue until progress
			// reaches 100.
			loadSettings();
			this.progress += 10;
			advanceAnimation();
			// Progress reaches 100 after ten ticks, but the state still waits until 2000 ms have
			// passed since stateEnterTime. A first launch then goes to the language chooser,
			// otherwise to the sound prompt.
			if (this.progress >= 100 && System.currentTimeMillis() - this.stateEnterTime > 2000) {
				if (this.game.firstLaunch)
					this.state = 2;
				else
					this.state = 3;
				// Cleared, so the next state's one-time setup runs on the next tick.
				this.inputEnabled = false;
			}
			break;
		case 2:
			if (this.game.idleTimeout != 20000)
				this.game.idleTimeout = 20000;
			this.inputEnabled = true;
			break;
		case 3:
			// Sound prompt setup: splash image 1 and image 23, whose frames hold the arrows.
			if(!this.inputEnabled)
			{
				this.gameData.loadImage(1);
				this.gameData.loadImage(23);
				this.inputEnabled = true;
			}
			break;
		case 4:
			// Counts every title tick, before and after setup, to drive the blinking prompt.
			this.tickCount++;
			if(!this.inputEnabled)
			{
				this.gameData.loadImage(18);
				this.gameData.loadImage(10);
				this.gameData.loadImage(13);
				this.gameData.loadImage(6);
				this.gameData.loadImage(2);
				// The menus need the language count and category list from the loading steps, so
				// they are built here, and only once.
				initMenus();
				this.inputEnabled = true;
			}
			break;
		case 5:
			if(!this.inputEnabled)
			{
				this.gameData.loadImage(21);
				this.gameData.loadImage(20);
				this.gameData.loadImage(22);
				this.inputEnabled = true;
			}
			break;
		case 6:
			if(!this.inputEnabled)
			{
				this.gameData.loadImage(10);
				this.gameData.loadImage(12);
				this.gameData.loadImage(13);
				this.gameData.loadImage(15);
				this.gameData.loadImage(16);
				this.gameData.loadImage(17);
				this.gameData.loadImage(9);
				this.gameData.loadImage(9);
				this.gameData.loadImage(24);
				this.inputEnabled = true;
			}
			break;
		case 7:
			// Resets the title blink counter on entering the menu.
			if(this.tickCount != 0)
			{
				this.tickCount = 0;
			}
			if (!this.inputEnabled)
			{
				this.gameData.loadImage(19);
				this.gameData.loadImage(18);
				this.gameData.loadImage(8);
				this.gameData.loadImage(10);
				this.gameData.loadImage(13);
				// Also loads the images for the entry view's last style, since the menu can be
				// reached straight from that view.
				playListSound();
				this.inputEnabled = true;
			}
			break;
		case 9:
			this.inputEnabled = true;
			break;
		case 10:
			this.inputEnabled = true;
			break;
		case 11:
			this.inputEnabled = true;
			break;
		case 12:
			this.inputEnabled = true;
			break;
		case 13:
			this.inputEnabled = true;
			break;
		case 14:
			if (!this.inputEnabled)
			{
				this.gameData.loadImage(12);
				this.gameData.loadImage(8);
				this.gameData.loadImage(9);
				this.gameData.loadImage(24);
				this.gameData.loadImage(7);
				this.inputEnabled = true;
			}
			break;
		case 15:
			if (!this.inputEnabled)
			{
				this.gameData.loadImage(10);
				this.gameData.loadImage(13);
				this.gameData.loadImage(15);
				this.gameData.loadImage(19);
				this.gameData.loadImage(6);
				playListSound();
				this.inputEnabled = true;
			}
			// The search waits for 1000 ms without a key, so a multi-tap press does not start a
			// new search for each letter change.
			if (this.searchPending && System.currentTimeMillis() > this.lastKeyTime + 1000)
			{
				if (this.game.idleTimeout != 20000)
					this.game.idleTimeout = 20000;
				// The worker is started, the search then runs on this thread, and the field is
				// cleared as soon as the search returns.
				this.searchWorker = new SearchWorker(this);
				this.searchWorker.start();
				searchByPrefix(this.typedText.toString());
				this.searchPending = false;
				this.searchWorker = null;
				// New results start with the cursor on the first row and the window at the top.
				this.resultIndex = 0;
				this.resultWindow = 0;
				this.state = 15;
			}
			break;
		case 16:
			if (!this.inputEnabled)
			{
				this.gameData.loadImage(10);
				playListSound();
				this.inputEnabled = true;
			}
			break;
		case 17:
			if (this.game.idleTimeout != 20000)
				this.game.idleTimeout = 20000;
			this.inputEnabled = true;
			break;
		}
	}

	public final void paint(Graphics g) {
		// While a state's setup is pending, nothing is drawn at all.
		if (this.inputEnabled)
		{
			g.setColor(0, 0, 0);
			// Clears the whole 176 by 208 screen before each state draws; the x value 88 used
			// below is its horizontal centre.
			g.fillRect(0, 0, 176, 208);
			switch (this.state) {
			case 1:
				paintLoading(g, this.progress);
				break;
			case 2:
				paintBackground(g);
				// Language chooser: a title label, a bar 158 wide centred at (88, 69), and the
				// language names with an arrow on bookIndex.
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(15), 15, 20);
				paintTiledBar(g, this.gameData.getImage(10), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.smallBarFrames, 88, 69, 158);
				paintStringList(g, this.gameData.languageNames, this.gameData.languageCount, this.bookIndex, 0, 0);
				paintForeground(g);
				if (this.game.firstLaunch)
					ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, false, (byte) 1, (byte) 0);
				else
					ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, false, (byte) 1, (byte) 0);
				break;
			case 3:
				paintBackground(g);
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(1), 15, 20);
				paintTiledBar(g, this.gameData.getImage(10), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.smallBarFrames, 88, 69, 158);
				this.textRenderer.drawString(g, this.gameData.getText(22), 88, 69, 2, 18);
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, true, (byte) 1, (byte) 0);
				break;
			case 4:
				paintBackground(g);
				paintForeground(g);
				// The title prompt blinks. It shows when tickCount mod 10 is 3 to 9, so on 7 of
				// every 10 ticks, and then falls through to the empty state 0 branch.
				if (this.tickCount % 10 >= 3)
					this.textRenderer.drawString(g, this.gameData.getText(4), 88, 194, 2, 15);
			case 0:
			break;

			case 5:
				paintBackground(g);
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(23), 15, 20);
				int barHeight = this.gameData.getImage(8).getHeight();
				paintTiledBar(g, this.gameData.getImage(8), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.largeBarFrames, 88, 88, 167);
				// Up to five lines are drawn centred; longer text moves left to leave room for the
				// scroll arrows.
				if (FontUtil.countLines(gameData.introText) <= 5)
					this.textRenderer.drawLines(g, this.gameData.introText, 88, 83 - this.gameData.getImageHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
				else
				{
					this.textRenderer.drawLines(g, this.gameData.introText, 88 - LayoutConstants.arrowFrames[1][3], 83 - this.gameData.getImageHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);

					if (this.scrollOffset > 0)
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 1, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[1][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[1][3] >> 1) - (barHeight * 2) / 5 + 5);

					if (this.scrollOffset + 5 < FontUtil.countLines(gameData.introText))
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 2, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[2][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[2][3] >> 1) + (barHeight * 1) / 5 + 5 - 15);
				}
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, gameData.getImage(2), true, false, (byte) 1, (byte) 0);
				break;

			case 6:
				paintBackground(g);
				paintHeader(g, 67, 167);
				// Category and author names come from the entry row's first two columns.
				String category = this.gameData.categories[this.gameData.entries[this.selectedEntry][0]];
				String id = this.gameData.authors[this.gameData.entries[this.selectedEntry][1]];
				String text = null;
				// widthFactor scales 167 to the author field width: 167*7/9 = 129 pixels normally,
				// and 167*6/9 = 111 when the arrows or listStyle 0 narrow it.
				int widthFactor = 7;
				if (this.listStyle == 0)
					widthFactor = 6;
				// Wrapping runs once per entry, and later paints reuse wrappedText. Text needing
				// more than five lines is wrapped again to a narrower width so the arrows fit
				// beside it.
				if (this.wrappedText.equals(""))
				{
					int text_reference = this.gameData.entries[this.selectedEntry][2];
					int family = this.gameData.entries[this.selectedEntry][3];
					String allview = this.gameData.getEntryText(this.gameData.languageIds[this.bookIndex], text_reference, family);
					this.wrappedText = this.textRenderer.wrapText(allview, 129, 18);
					if (FontUtil.countLines(this.wrappedText) <= 5)
						;
					else
					{
						this.wrappedText = this.textRenderer.wrapText(allview, 129 - (LayoutConstants.arrowFrames[1][2] * 2) / 3, 18);
					}
				}
				if (FontUtil.countLines(this.wrappedText) <= 5)
					;
				else
				{
					// The author field leaves room for the arrows too.
					widthFactor = 6;
					barHeight = LayoutConstants.largeBarFrames[1][3];
					if (this.scrollOffset > 0)
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 1, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[1][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[1][3] >> 1) - (barHeight * 2) / 5 + 7);
					if (this.scrollOffset + 5 < FontUtil.countLines(this.wrappedText))
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 2, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[2][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[2][3] >> 1) + 8);
				}
				// For bookIndex 1, these two category names start further left at x 9, and one of
				// them also sits 7 pixels lower; all other names start at x 24.
				if (this.bookIndex == 1 && category.equals("The Married Couple"))
					this.textRenderer.drawString(g, category, 9, 67 - (this.gameData.getImageHeight(8) * 9) / 20 + 7, 6, 19);
				else if (this.bookIndex == 1 && category.equals("Disappointment"))
					this.textRenderer.drawString(g, category, 9, 67 - (this.gameData.getImageHeight(8) * 9) / 20, 6, 19);
				else
					this.textRenderer.drawString(g, category, 24, 67 - (this.gameData.getImageHeight(8) * 9) / 20, 6, 19);
				this.textRenderer.drawLines(g, this.wrappedText, 24, 67 - this.gameData.getImageHeight(8) / 4 - 4, 6, 18, this.scrollOffset, 5);
				// Author names that fit are drawn still; wider ones are clipped to the field and
				// scroll left by one pixel per paint through marqueeOffset.
				if (this.textRenderer.stringWidth(id, 18) <= 167 * widthFactor / 9 - LayoutConstants.authorMarginsLeft[this.listStyle] - LayoutConstants.authorMarginsRight[this.listStyle])
					this.textRenderer.drawString(g, id, 24 + LayoutConstants.authorMarginsLeft[this.listStyle], 67 + (this.gameData.getImageHeight(8) * 9) / 20 - 8, 7, 18);
				else
				{
					this.textRenderer.drawClipped(g, id, 24 + LayoutConstants.authorMarginsLeft[this.listStyle], 67 + (this.gameData.getImageHeight(8) * 9) / 20 - 8, 7, 18, 167 * widthFactor / 9 - LayoutConstants.authorMarginsLeft[this.listStyle] - LayoutConstants.authorMarginsRight[this.listStyle], -marqueeOffset);
					marqueeOffset++;
					// Once the text has scrolled its full width, the offset goes negative by a
					// field width computed from 176, so the name comes back in from the right.
					// Example: with widthFactor 7 and zero margins, 176*7/9 = 136, so the offset
					// restarts at -136.
					if (marqueeOffset == this.textRenderer.stringWidth(id, 18))
						marqueeOffset = -(176 * widthFactor / 9 - LayoutConstants.authorMarginsLeft[this.listStyle] - LayoutConstants.authorMarginsRight[this.listStyle]);
				}
				// Filtered lists show the position and the total, for example 2/5 for the second
				// of five; filterIndex was already advanced past the shown entry. The random pick
				// has no counter.
				if (this.mode != 5)
					this.textRenderer.drawString(g, this.filterIndex + "/" + this.filteredIndices.size(), 165, 67 - (this.gameData.getImageHeight(8) * 9) / 20 - 5, 3, 18);
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, true, (byte) 1, (byte) 0);
				break;
			case 7:
				paintBackground(g);
				// Main menu: six label slots with 7 pixels between them.
				paintOptionList(g, this.menuItems, this.menuIndex, 7, 0, 6);
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, false, (byte) 1, (byte) 0);
				break;
			case 9:
				paintBackground(g);
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(10), 15, 20);
				paintTiledBar(g, this.gameData.getImage(10), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.smallBarFrames, 88, 69, 158);
                this.textRenderer.drawString(g, this.gameData.getText(30), 88, 69 - LayoutConstants.smallBarFrames[0][3] / 5, 2, 18);
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), false, true, (byte) 1, (byte) 0);
				break;
				/* Options */
			case 10:
				paintBackground(g);
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(8), 15, 20);
				paintTiledBar(g, this.gameData.getImage(10), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.smallBarFrames, 88, 69, 158);
				// The options screen draws all its items.
				paintOptionList(g, this.optionItems, this.optionIndex, 0, 0, this.optionItems.length);
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, true, (byte) 1, (byte) 0);
				break;
			case 11:
				paintBackground(g);
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(9), 15, 20);
				paintTiledBar(g, this.gameData.getImage(10), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.smallBarFrames, 88, 69, 158);
				this.textRenderer.drawString(g, this.gameData.getText(21), 88, 69, 2, 18);
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, true, (byte) 1, (byte) 0);
				break;
			case 12:
				paintBackground(g);
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(7), 15, 20);
				barHeight = this.gameData.getImage(8).getHeight();
				paintTiledBar(g, this.gameData.getImage(8), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.largeBarFrames, 88, 88, 167);

				if (FontUtil.countLines(gameData.getText(28)) <= 5)
					this.textRenderer.drawLines(g, this.gameData.getText(28), 88, 83 - this.gameData.getImageHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
				else
				{
					this.textRenderer.drawLines(g, this.gameData.getText(28), 88 - LayoutConstants.arrowFrames[1][3], 83 - this.gameData.getImageHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
					if (this.scrollOffset > 0)
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 1, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[1][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[1][3] >> 1) - (barHeight * 2) / 5 + 5);

					if (this.scrollOffset + 5 < FontUtil.countLines(this.gameData.getText(28)))
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 2, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[2][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[2][3] >> 1) + (barHeight * 1) / 5 + 5 - 15);
				}
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), false, true, (byte) 1, (byte) 0);
				break;
			case 13:
				paintBackground(g);
				paintCenteredLabel(g, gameData.getImage(6), this.gameData.getText(6), 15, 20);
				barHeight = this.gameData.getImage(8).getHeight();
				paintTiledBar(g, this.gameData.getImage(8), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.largeBarFrames, 88, 88, 167);
				if (FontUtil.countLines(this.gameData.getText(29)) <= 5)
					this.textRenderer.drawLines(g, this.gameData.getText(29), 88, 83 - this.gameData.getImageHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
				else
				{
					this.textRenderer.drawLines(g, this.gameData.getText(29), 88 - LayoutConstants.arrowFrames[1][3], 83 - this.gameData.getImageHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);

					if (this.scrollOffset > 0)
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 1, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[1][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[1][3] >> 1) - (barHeight * 2) / 5 + 5);

					if (this.scrollOffset + 5 < FontUtil.countLines(this.gameData.getText(29)))
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 2, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[2][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[2][3] >> 1) + (barHeight * 1) / 5 + 5 - 15);
				}
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), false, true, (byte) 1, (byte) 0);
				break;
				/* Chercher */
			case 14:
				paintBackground(g);
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(24), 15, 20);
				paintTiledBar(g, this.gameData.getImage(10), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.smallBarFrames, 88, 69, 158);
				paintOptionList(g, this.searchItems, this.searchIndex, 0, 0, this.searchItems.length);
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, true, (byte) 1, (byte) 0);
				break;
			case 15:
				// Any exception while drawing the search screen is caught and discarded, and the
				// frame stays as far as it was drawn.
				try {
					paintBackground(g);
					paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(27), 15, 20);
					barHeight = this.gameData.getImage(8).getHeight();
					paintTiledBar(g, this.gameData.getImage(8), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.largeBarFrames, 88, 88, 167);
					paintTiledBar(g, this.gameData.getImage(9), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.inputFieldFrames, 88, 83 - (barHeight >> 1) * 5 / 7 + 5, 133);
					// With more than five results both arrows are always drawn, since the rotating
					// list can scroll either way.
					if (this.results.length > 5)
					{
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 1, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[1][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[1][3] >> 1) - (barHeight * 1) / 5 + 5);
						ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 2, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[2][2] >> 1) + 64, 83 - (LayoutConstants.arrowFrames[2][3] >> 1) + (barHeight * 1) / 5 + 5 - 15);
					}
					// The displayed text depends on the blink phase and on whether a multi-tap
					// letter is still open. A letter is open when a key came within the last 1000
					// ms that was neither a delete nor a key that ended input.
					this.cursorText = new StringBuffer(this.typedText.toString());
					this.displayedText = "";
					if (this.cursorVisible)
					{
						if (System.currentTimeMillis() <= this.lastKeyTime + 1000 && this.lastKey != -3 && this.lastKey != -1 && !this.keyLocked)
						{
							if (this.cursorText.length() > 0)
							{
								this.displayedText = new String(this.cursorText.deleteCharAt(this.cursorText.length() - 1));
							}
						} else
							this.displayedText = new StringBuffer().append(new String(this.cursorText)).append("_").toString();
					} else
						this.displayedText = new String(this.cursorText);
					// The cursor toggles every blinkPeriod paints; handleTextKey restarts the
					// cycle with the cursor hidden after each key.
					this.blinkCounter++;
					if (this.blinkCounter == this.blinkPeriod)
					{
						this.cursorVisible = !this.cursorVisible;
						this.blinkCounter = 0;
					}
					// Centring uses typedText, plus an underscore when no letter is open, so the
					// text does not shift as the cursor blinks.
					if (System.currentTimeMillis() <= this.lastKeyTime + 1000 && this.lastKey != -3 && this.lastKey != -1 && !this.keyLocked)
					{
						this.textRenderer.drawString(g, this.displayedText, 88 - (textRenderer.stringWidth(this.typedText.toString(), 16) >> 1), 83 - (barHeight >> 1) * 5 / 7 + 5, 8, 16);
					} else
						this.textRenderer.drawString(g, this.displayedText, 88 - (textRenderer.stringWidth(new StringBuffer().append(this.typedText.toString()).append("_").toString(), 16) >> 1), 83 - (barHeight >> 1) * 5 / 7 + 5, 8, 16);
					// While searching, a busy animation frame replaces the result list.
					if (this.searching)
						ImageDrawer.drawFrame(g, this.gameData.getImage(24), (byte) this.letterIndex, LayoutConstants.busyFrames, 88 - (LayoutConstants.busyFrames[(byte) letterIndex][2] >> 1), 83 - (LayoutConstants.busyFrames[(byte) letterIndex][3] >> 1) + (barHeight * 1) / 9 + 5);
					else
						paintResultList(g, this.results, this.resultIndex, 0, 0, 5);
					paintForeground(g);
					ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, true, (byte) 1, (byte) 0);
				} catch (Exception e) {
				}
				break;
			case 16:
				paintBackground(g);
				// The category list reuses the menu layout: six slots showing category names
				// instead of text ids.
				paintOptionList(g, this.categoryItems, this.categoryIndex, 7, 0, 6);
				paintForeground(g);
				ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, true, (byte) 1, (byte) 0);
				break;
			case 17:
				paintBackground(g);
				paintCenteredLabel(g, this.gameData.getImage(6), this.gameData.getText(15), 15, 20);
				paintTiledBar(g, this.gameData.getImage(10), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.smallBarFrames, 88, 69, 158);
				paintStringList(g, gameData.languageNames, gameData.languageCount, this.bookIndex, 0, 0);
				paintForeground(g);
				if (this.game.firstLaunch)
					ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, false, (byte) 1, (byte) 0);
				else
					ImageDrawer.drawSoftKeys(g, this.gameData.getImage(2), true, false, (byte) 1, (byte) 0);
				break;
			}
		}
	}

	/**
	 * Acts only when the current state is ready. Key codes 48 to 57 are the MIDP digit keys '0' to
	 * '9'. In the lists, 50 or -1 steps back, 56 or -2 steps forward, 53, -5 or -6 confirm, and -7
	 * goes back.
	 */
	public final void handleKey(int key) {
		if (this.inputEnabled) {
			switch (this.state) {
			case 1:
				break;
			case 2:
				if (key == 50 || key == -1)
					this.bookIndex = (this.bookIndex - 1 + this.gameData.languageCount) % this.gameData.languageCount;
				if (key == 56 || key == -2)
					this.bookIndex = (this.bookIndex + 1) % this.gameData.languageCount;

				// On confirm, a first launch continues to the sound prompt and clears firstLaunch.
				// Later visits return to the options screen, or to the menu when there is only one
				// option.
				if ((key == -6 || key == -5 || key == 53))
				{
					if (this.game.firstLaunch) {
						this.inputEnabled = false;
						this.state = 3;
						this.game.firstLaunch = false;
					}
					else {
						this.inputEnabled = false;
						if (this.optionItems.length > 1)
							this.state = 10;
						else
							this.state = 7;
					}
					// Language data is reloaded only when the choice changed. That means texts,
					// entries, category and author lists, localized images 20 and 22 while still
					// in loading mode, and then the game's own language data.
					if (this.lastBook != this.bookIndex) {
						this.lastBook = this.bookIndex;
						this.gameData.unloadTexts();
						this.gameData.unloadEntries();
						this.gameData.loadTexts(this.gameData.languageIds[this.bookIndex]);
						this.gameData.loadEntries(this.gameData.languageIds[this.bookIndex]);
						this.gameData.categories = this.gameData.loadList(this.gameData.languageIds[this.bookIndex], "categories");
						this.gameData.authors = this.gameData.loadList(this.gameData.languageIds[this.bookIndex], "auteurs");
						if (this.mode == 1) {
							this.gameData.loadLocalizedImage(20, this.gameData.languageIds[this.bookIndex]);
							this.gameData.loadLocalizedImage(22, this.gameData.languageIds[this.bookIndex]);
						}
						this.game.reloadLanguage();
					}
					// The chosen language id is stored under the key "langue" and saved on each
					// confirm; a failed save is only printed.
					this.settingsStore.put("langue", String.valueOf(this.gameData.languageIds[this.bookIndex]));
					try {
						this.settingsStore.save();
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
				// -7 has an effect only once firstLaunch is false.
				if (key == -7)
					if (!this.game.firstLaunch)
					{
						this.inputEnabled = false;
						if (this.optionItems.length > 1)
							System.out.println();
						else
							this.state = 7;
					}
				break;
			case 3:
				// Sound prompt: confirm turns sound on and -7 turns it off; both continue to the
				// title screen.
				switch (key) {
				case -5:
				case -6:
				case 53:
					this.audioPlayer.soundEnabled = true;
					this.inputEnabled = false;
					this.state = 4;
					break;
				case -7:
					this.audioPlayer.soundEnabled = false;
					this.inputEnabled = false;
					this.state = 4;
					break;
				}
				break;
			case 4:
				// Any key leaves the title screen.
				this.inputEnabled = false;
				this.state = 5;
				break;
			case 5:
				if ((key == 50 || key == -1) && this.scrollOffset > 0)
					this.scrollOffset--;
				// Down scrolls only while lines remain hidden below; with 8 lines the offset stops
				// at 3.
				if ((key == 56 || key == -2) && this.scrollOffset < FontUtil.countLines(this.gameData.introText) - 5)
					this.scrollOffset++;
				if (key == 53 || key == -5 || key == -6) {
					this.listStyle = 1;
					// Picks a random entry and opens it as the random pick (mode 5), which returns
					// to the menu on confirm.
					this.selectedEntry = Math.abs(this.random.nextInt()) % this.gameData.entries.length;
					this.wrappedText = "";
					this.scrollOffset = 0;
					this.mode = 5;
					this.inputEnabled = false;
					this.state = 6;
				}
				break;
			case 6:
				// Remembered so the next screen's setup can load the images for this style.
				this.lastListStyle = this.listStyle;
				if ((key == 50 || key == -1) && this.scrollOffset > 0)
					this.scrollOffset--;
				if ((key == 56 || key == -2) && this.scrollOffset < FontUtil.countLines(this.wrappedText) - 5)
					this.scrollOffset++;
				// Confirm moves on. The random pick returns to the menu, a filtered list shows its
				// next entry, and confirming past the last entry returns to the list it came from.
				// Showing the next entry keeps state 6 but clears the ready flag, so that state's
				// setup runs again.
				if (key == 53 || key == -5 || key == -6) {
					this.marqueeOffset = 0;
					if (this.mode == 5) {
						this.wrappedText = "";
						this.scrollOffset = 0;
						this.inputEnabled = false;
						this.state = 7;
					} else if (this.filterIndex >= this.filteredIndices.size()) {
						this.wrappedText = "";
						this.scrollOffset = 0;
						this.inputEnabled = false;
						this.state = this.mode;
					} else {
						this.listStyle = 1;
						this.selectedEntry = ((Integer) this.filteredIndices.elementAt(this.filterIndex++)).intValue();
						this.wrappedText = "";
						this.scrollOffset = 0;
						this.inputEnabled = false;
					}
				}
				// -7 returns to the state held in mode; for the random pick that is the intro
				// screen.
				if (key == -7) {
					this.marqueeOffset = 0;
					this.inputEnabled = false;
					this.state = this.mode;
				}
				break;
				/* Menu */
			case 7:
				// With exactly six items the cursor wraps. Otherwise menuWindow tracks the cursor
				// inside the six visible rows, and at an edge the array rotates so the cursor
				// stays put and the items move under it.
				if (key == 50 || key == -1)
				{
					if (6 == this.menuItems.length)
						this.menuIndex = (this.menuIndex - 1 + this.menuItems.length) % this.menuItems.length;
					else
					{
						this.menuWindow--;
						if (this.menuWindow < 0)
						{
							this.menuWindow = 0;
							this.menuItems = rotateRight(this.menuItems);
						}
						else
						{
							this.menuIndex = (this.menuIndex - 1 + this.menuItems.length) % this.menuItems.length;
						}
					}

				}
				if (key == 56 || key == -2)
				{
					if (6 == this.menuItems.length)
						this.menuIndex = (this.menuIndex + 1) % this.menuItems.length;
					else
					{
						this.menuWindow++;
						if (this.menuWindow > 5)
						{
							this.menuWindow = 5;
							this.menuItems = rotateLeft(this.menuItems);
						}
						else
						{
							this.menuIndex = (this.menuIndex + 1) % this.menuItems.length;
						}
					}
				}
				// The selected item's text id chooses the action: 6, 7 and 10 open the two
				// scrolling text screens and the message screen, 8 opens options, 9 the exit
				// confirmation, 15 the language list and 24 search.
				if (key == -6 || key == -5 || key == 53) {
					switch (this.menuItems[this.menuIndex]) {
					case 6:
						this.inputEnabled = false;
						this.state = 13;
						break;
					case 7:
						this.inputEnabled = false;
						this.state = 12;
						break;
					case 8:
						this.inputEnabled = false;
						this.state = 10;
						break;
					case 9:
						this.inputEnabled = false;
						this.state = 11;
						break;
					case 10:
						this.inputEnabled = false;
						this.state = 9;
						break;
					case 15:
						this.inputEnabled = false;
						this.state = 17;
						break;
					case 16:
					case 17:
						// Turning sound off also stops playback; turning it on lets update restart
						// the music on the next tick.
						if (this.audioPlayer.soundEnabled) {
							this.audioPlayer.soundEnabled = false;
							this.audioPlayer.stop();
							this.menuItems[this.menuIndex] = 17;
						} else {
							this.audioPlayer.soundEnabled = true;
							this.menuItems[this.menuIndex] = 16;
						}
						break;
					case 24:
						this.inputEnabled = false;
						this.state = 14;
						break;
					default:
						break;
					}
				}
				break;
			case 9:
				if (key == -7) {
					this.inputEnabled = false;
					this.state = 7;
				}
				break;
			case 10:
				// Both directions wrap around the option list.
				if (key == 50 || key == -1)
					this.optionIndex = (this.optionIndex - 1 + this.optionItems.length) % this.optionItems.length;
				if (key == 56 || key == -2)
					this.optionIndex = (this.optionIndex + 1) % this.optionItems.length;
				if (key == -6 || key == -5 || key == 53)
					switch (this.optionItems[this.optionIndex]) {
					case 15:
						this.inputEnabled = false;
						this.state = 17;
						break;
					case 16:
					case 17:
						// Toggling sound also clears the ready flag, so update runs the state 10
						// setup again before the next key.
						if (this.audioPlayer.soundEnabled) {
							this.inputEnabled = false;
							this.audioPlayer.soundEnabled = false;
							this.audioPlayer.stop();
							this.optionItems[this.optionIndex] = 17;
						} else {
							this.inputEnabled = false;
							this.audioPlayer.soundEnabled = true;
							this.optionItems[this.optionIndex] = 16;
						}
						break;
					default:
						break;
					}
				// -7 goes back to the menu and resets the options cursor.
				if (key == -7) {
					this.state = 7;
					this.optionIndex = 0;
				}
				break;
			case 11:
				if (key == -7) {
					this.inputEnabled = false;
					this.state = 7;
				}
				// Confirm stops any playing sound and sets exitRequested on the game.
				if (key == -5 || key == -6 || key == 53) {
					if (this.audioPlayer.soundEnabled) {
						this.audioPlayer.soundEnabled = false;
						this.audioPlayer.stop();
					}

					game.exitRequested = true;
				}
				break;
			case 12:
				// Scrolling applies only when the text is longer than five lines.
				if (FontUtil.countLines(this.gameData.getText(28)) > 5) {
					if ((key == 50 || key == -1) && this.scrollOffset > 0)
						this.scrollOffset--;
					if ((key == 56 || key == -2) && this.scrollOffset < FontUtil.countLines(this.gameData.getText(28)) - 5)
						this.scrollOffset++;
				}
				// Leaving resets scrollOffset, so the next text screen starts at the top.
				if (key == -7) {
					this.scrollOffset = 0;
					this.inputEnabled = false;
					this.state = 7;
				}
				break;
			case 13:
				if (FontUtil.countLines(gameData.getText(29)) > 5)
				{
					if ((key == 50 || key == -1) && this.scrollOffset > 0)
						this.scrollOffset--;
					if ((key == 56 || key == -2) && this.scrollOffset < FontUtil.countLines(gameData.getText(29)) - 5)
						this.scrollOffset++;
				}
				if (key == -7)
				{
					this.scrollOffset = 0;
					this.inputEnabled = false;
					this.state = 7;
				}
				break;
				/* Search Screen */
			case 14:
				// Both directions wrap around the two search modes.
				if (key == 50 || key == -1)
					this.searchIndex = (this.searchIndex - 1 + this.searchItems.length) % this.searchItems.length;
				if (key == 56 || key == -2)
					this.searchIndex = (this.searchIndex + 1) % this.searchItems.length;
				if (key == -6 || key == -5 || key == 53)
					switch (this.searchItems[this.searchIndex]) {
					// Name search starts with no results and a pending search, so the current text
					// is searched once 1000 ms have passed since the last key; an empty query
					// matches every author.
					case 25:
						this.results = new int[0];
						this.searchPending = true;
						this.inputEnabled = false;
						this.state = 15;
						break;
					case 26:
						this.inputEnabled = false;
						this.state = 16;
						break;
					}
				if (key == -7) {
					this.state = 7;
					this.optionIndex = 0;
				}
				break;
			case 15:
				try {
					// Every key first goes to the text field. Key 53 types a letter there, so only
					// -5 and -6 confirm on this screen.
					handleTextKey(key);

					// Up and down move through the results. With up to five results the cursor
					// wraps. With more, resultWindow stays in 0 to 4 and the array rotates at the
					// edges; for example, with 7 results and the cursor on row 4, down rotates
					// left and that row shows the next author.
					if (key == -1) {
						this.marqueeOffset = 0;
						if (this.results.length > 0)
						{
							if (5 >= this.results.length)
								this.resultIndex = (this.resultIndex - 1 + this.results.length) % this.results.length;
							else
							{
								this.resultWindow--;
								if (this.resultWindow < 0)
								{
									this.resultWindow = 0;
									this.results = rotateRight(this.results);
								}
								else
								{
									this.resultIndex = (this.resultIndex - 1 + this.results.length) % this.results.length;
								}
							}
						}
					}
					if (key == -2) {
						this.marqueeOffset = 0;
						if (this.results.length > 0)
						{
							if (5 >= this.results.length)
								this.resultIndex = (this.resultIndex + 1) % this.results.length;
							else
							{
								this.resultWindow++;
								if (this.resultWindow > 4 || (this.results.length < 5 && this.resultWindow > this.results.length - 1))
								{
									if (this.results.length < 5 && this.resultWindow > this.results.length - 1)
										this.resultWindow = this.results.length - 1;
									else
										this.resultWindow = 4;
									this.results = rotateLeft(this.results);
								}
								else
								{
									this.resultIndex = (this.resultIndex + 1) % this.results.length;
								}
							}
						}
					}
					if (key == -6 || key == -5) {
						this.marqueeOffset = 0;
						if (this.results.length > 0)
						{
							// Collects the selected author's entries. If any exist, the first
							// opens in the entry view with this screen as the return state.
							filterByAuthor(this.results[this.resultIndex]);
							if (this.filteredIndices != null && this.filteredIndices.size() > 0)
							{
								this.listStyle = 1;
								this.filterIndex = 0;
								this.selectedEntry = ((Integer) this.filteredIndices.elementAt(this.filterIndex++)).intValue();
								this.wrappedText = "";
								this.scrollOffset = 0;
								this.mode = this.state;
								this.inputEnabled = false;
								this.state = 6;
							}
						}
					}
					// -7 discards the typed text and the results and returns to the search mode
					// list.
					if (key == -7) {
						this.optionIndex = 0;
						this.inputEnabled = false;
						this.typedText = new StringBuffer("");
						this.results = null;
						this.state = 14;
					}
				} catch (Exception e) {
				}
				break;
			case 16:
				// Scrolls like the long main menu, with six visible rows. Example: with 8
				// categories and the cursor on row 5, down rotates left and the seventh category
				// moves into row 5.
				if (key == 50 || key == -1)
				{
					this.categoryWindow--;
					if (this.categoryWindow < 0)
					{
						this.categoryWindow = 0;
						this.categoryItems = rotateRight(this.categoryItems);
					}
					else
					{
						this.categoryIndex = (this.categoryIndex - 1 + this.categoryItems.length) % this.categoryItems.length;
					}
				}
				if (key == 56 || key == -2)
				{
					this.categoryWindow++;
					if (this.categoryWindow > 5)
					{
						this.categoryWindow = 5;
						this.categoryItems = rotateLeft(this.categoryItems);
					}
					else
					{
						this.categoryIndex = (this.categoryIndex + 1) % this.categoryItems.length;
					}
				}
				// Opens the chosen category's first entry; a category with no entries leaves the
				// list as it is.
				if (key == -6 || key == -5 || key == 53) {
					filterByCategory(this.categoryItems[this.categoryIndex]);
					if (this.filteredIndices != null && this.filteredIndices.size() > 0)
					{
						this.listStyle = 1;
						this.filterIndex = 0;
						this.selectedEntry = ((Integer) this.filteredIndices.elementAt(this.filterIndex++)).intValue();
						this.wrappedText = "";
						this.scrollOffset = 0;
						this.mode = this.state;
						this.optionIndex = 0;
						this.state = 6;
					}
				}
				if (key == -7) {
					this.optionIndex = 0;
					this.state = 14;
				}
				break;
			case 17:
				// The language list works as in state 2, wrapping in both directions.
				if (key == 50 || key == -1)
					this.bookIndex = (this.bookIndex - 1 + this.gameData.languageCount) % this.gameData.languageCount;
				if (key == 56 || key == -2)
					this.bookIndex = (this.bookIndex + 1) % this.gameData.languageCount;
				if (key == -6 || key == -5 || key == 53) {
					if (this.game.firstLaunch) {
						this.inputEnabled = false;
						this.state = 3;
						this.game.firstLaunch = false;
					}
					else {
						this.inputEnabled = false;
						if (this.optionItems.length > 1)
							this.state = 10;
						else
							this.state = 7;
					}
					if (this.lastBook != this.bookIndex) {
						this.lastBook = this.bookIndex;
						this.gameData.unloadTexts();
						this.gameData.unloadEntries();
						this.gameData.loadTexts(this.gameData.languageIds[this.bookIndex]);
						this.gameData.loadEntries(this.gameData.languageIds[this.bookIndex]);
						this.gameData.categories = this.gameData.loadList(this.gameData.languageIds[this.bookIndex], "categories");
						this.gameData.authors = this.gameData.loadList(this.gameData.languageIds[this.bookIndex], "auteurs");
						if (this.mode == 1) {
							this.gameData.loadLocalizedImage(20, this.gameData.languageIds[this.bookIndex]);
							this.gameData.loadLocalizedImage(22, this.gameData.languageIds[this.bookIndex]);
						}
						this.game.reloadLanguage();
					}
					this.settingsStore.put("langue", String.valueOf(this.gameData.languageIds[this.bookIndex]));
					try {
						this.settingsStore.save();
					} catch (RecordStoreException e) {
						e.printStackTrace();
					}
				}
				// -7 acts only after the first launch.
				if (key == -7 && !this.game.firstLaunch)
				{
					this.inputEnabled = false;
					if (this.optionItems.length > 1)
					{
						// Back keeps the language in use and returns to the options list.
						this.bookIndex = this.lastBook;
						this.state = 10;
					}
					else
						this.state = 7;
				}
				break;
			}
		}
	}

	/**
	 * Moves every element one place right, in place, and wraps the last one to the front,
	 * returning the same array: [a, b, c] becomes [c, a, b]. An empty array throws.
	 */
	private static byte[] rotateRight(byte[] array) {
		byte temp = array[array.length - 1];
		for (int i = array.length - 1; i > 0; i--) {
			array[i] = array[i - 1];
		}
		array[0] = temp;
		return array;
	}

	/**
	 * Rotates left in place: [a, b, c] becomes [b, c, a].
	 */
	private static byte[] rotateLeft(byte[] array) {
		byte temp = array[0];
		for (int i = 0; i < array.length - 1; i++) {
			array[i] = array[i + 1];
		}
		array[array.length - 1] = temp;
		return array;
	}

	/**
	 * Int version of the right rotation, used on the search results.
	 */
	private static int[] rotateRight(int[] array) {
		int temp = array[array.length - 1];
		for (int i = array.length - 1; i > 0; i--) {
			array[i] = array[i - 1];
		}
		array[0] = temp;
		return array;
	}

	/**
	 * Int version of the left rotation, used on the search results.
	 */
	private static int[] rotateLeft(int[] array) {
		int temp = array[0];
		for (int i = 0; i < array.length - 1; i++) {
			array[i] = array[i + 1];
		}
		array[array.length - 1] = temp;
		return array;
	}


	/**
	 * Builds the menu, option, search and category lists from text ids, once. The sound item
	 * starts as 16 or 17 according to the current sound setting.
	 */
	private void initMenus() {
		if (!this.menuInitialized) {
			// With several languages, the language item and the sound toggle live in optionItems
			// and the menu gets the options entry 8. With one language, the sound toggle goes
			// straight into the menu and optionItems stays unset.
			if (this.gameData.languageCount > 1) {
				this.menuItems = new byte[6];
				this.menuItems[0] = 24;
				this.menuItems[1] = 10;
				this.menuItems[2] = 8;
				this.menuItems[3] = 6;
				this.menuItems[4] = 7;
				this.menuItems[5] = 9;

				this.optionItems = new byte[2];
				this.optionItems[0] = 15;
				if (this.audioPlayer.soundEnabled)
					this.optionItems[1] = 16;
				else
					this.optionItems[1] = 17;
			}
			else {
				this.menuItems = new byte[6];
				this.menuItems[0] = 24;
				if (this.audioPlayer.soundEnabled)
					this.menuItems[1] = 16;
				else
					this.menuItems[1] = 17;
				this.menuItems[2] = 10;
				this.menuItems[3] = 7;
				this.menuItems[4] = 6;
				this.menuItems[5] = 9;
			}
			this.searchItems = new byte[2];
			this.searchItems[0] = 25;
			this.searchItems[1] = 26;
			// One byte per category, holding its index in gameData.categories.
			this.categoryItems = new byte[this.gameData.categories.length];
			for (int i = 0; i < this.gameData.categories.length; i++)
				this.categoryItems[i] = (byte) i;
			this.menuInitialized = true;
		}
	}

	/**
	 * Returns the smallest rendered width among the items' texts, starting from 176, the screen
	 * width. Callers place the list on it: for example, widths 60 and 90 give 60, and the text
	 * starts at x (176 - 60) / 2 = 58.
	 */
	private int measureOptionWidth(byte[] items, int color) {
		int result = 176;
		for (int i = 0; i < items.length; i++) {
			int length;
			if ((length = this.textRenderer.stringWidth(this.gameData.getText(items[i]), color))  < result)
				result = length;
		}
		return result;
	}

	/**
	 * Works like measureOptionWidth for plain strings, but skips empty ones so they cannot pull
	 * the result down to zero.
	 */
	private int measureStringWidth(String[] items, int color) {
		int result = 176;
		for (int i = 0; i < items.length; i++) {
			int length;
			if (items[i].length() == 0)
				continue;
			else if ((length = this.textRenderer.stringWidth(items[i], color)) < result)
				result = length;
		}
		return result;
	}

	/**
	 * Two layouts share this method, chosen by state. States 10, 14 and 15 get a text list with an
	 * arrow on the selection; the menu (7) and category list (16) get label images, with scroll
	 * arrows when there are more items than slots.
	 */
	private void paintOptionList(Graphics g, byte[] items, int selectedIndex, int slotHeight, int verticalPadding, int maxSlots)
	{
		int verticalOffset = 0;
		int horizontalOffset = 0;
		int color = 0;
		int leftMargin = 0;
		if (this.state == 10 || this.state == 14 || this.state == 15) {
			color = 16;
			leftMargin = measureOptionWidth(items, color);
			for (int i = 0; i < maxSlots; i++) {
				// Rows are stacked around y 69. The block is maxSlots font heights plus the gaps,
				// and row i sits i * (gap + font height) below its top. Example: 2 rows, no gap
				// and a font height of 16 place the rows at 53 and 69.
				verticalOffset = (69 - (verticalPadding + ((maxSlots * FontUtil.getFontHeight(color) + (maxSlots - 1) * slotHeight) >> 1))) + i * (slotHeight + FontUtil.getFontHeight(color));
				if (i == selectedIndex) {
					// The selected row gets arrow frame 0 to its left and text colour 17; the
					// other rows use 16.
					ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 0, LayoutConstants.arrowFrames, 88 - (leftMargin >> 1) - (LayoutConstants.arrowFrames[0][2]) * 2, verticalOffset + (FontUtil.getFontHeight(color) >> 1) - (LayoutConstants.arrowFrames[0][3] >> 1));
					horizontalOffset = 0;
					color = 17;
				} else {
					horizontalOffset = 0;
					color = 16;
				}
				this.textRenderer.drawString(g, this.gameData.getText(items[i]), (176 - leftMargin) >> 1, verticalOffset + horizontalOffset, 6, color);
			}
		}
		else {
			color = 0;
			for (int i = 0; i < maxSlots; i++) {
				// Label rows are centred around y 78, with arrows above the first slot and below
				// the last when there are more items than slots.
				verticalOffset = (78 - verticalPadding) - (((maxSlots * FontUtil.getFontHeight(15) + (maxSlots - 1) * slotHeight) >> 1)) + i * (slotHeight + FontUtil.getFontHeight(15));
				if (i == 0 && items.length > maxSlots)
					ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 1, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[1][2] >> 1), verticalOffset - slotHeight - (LayoutConstants.arrowFrames[1][3]));

				// Image 7 is the highlighted label background and image 6 the normal one.
				int flag = (i == selectedIndex ? 7 : 6);
				if (this.state == 7)
					paintCenteredLabel(g, this.gameData.getImage(flag), this.gameData.getText(items[i]), 15, verticalOffset + (this.gameData.getImage(7).getHeight() >> 1));
				else if (this.state == 16)
					paintCenteredLabel(g, this.gameData.getImage(flag), this.gameData.categories[items[i]], 15, verticalOffset + (this.gameData.getImage(7).getHeight() >> 1));
				if (i == maxSlots - 1 && items.length > maxSlots)
					ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 2, LayoutConstants.arrowFrames, 88 - (LayoutConstants.arrowFrames[2][2] >> 1), verticalOffset + slotHeight + FontUtil.getFontHeight(15));
			}
		}
	}

	private void paintLoading(Graphics g, int progress) {
		// Shift binds more loosely than minus, so this is (176 - width) >> 1, which centres the
		// splash horizontally; the same holds for the height.
		int baseX = 176 - this.gameData.getImageWidth(1) >> 1;
		int baseY = 208 - this.gameData.getImageHeight(1) >> 1;
		this.gameData.getImageWidth(1);
		this.gameData.getImageHeight(1);
		this.gameData.getImageHeight(1);
		g.setColor(9970268);
		g.fillRect(0, 0, 176, 208);
		ImageDrawer.drawImage(g, this.gameData.getImage(1), baseX, baseY, 20);
		g.setColor(16777215);
		// remaining part of the 120px bar, drawn from the right
		int barWidth = 120 - 120 * progress / 100;
		// Example: at progress 30 the bar is 120 - 36 = 84 pixels wide and starts 40 pixels right
		// of the splash's left edge.
		g.fillRect(baseX + 4 + (120 - barWidth), baseY + 122, barWidth, 2);
	}

	/**
	 * animFrame takes the values 2, 4, ... 22 and then starts again at 2.
	 */
	private void advanceAnimation() {
		if (this.animFrame > 20)
			this.animFrame = 0;
		this.animFrame += 2;
	}

	/**
	 * Image 11 is drawn at the bottom left in every state, then state-specific layers go on top;
	 * the bottom frame is centred at x 88, 132 or 176 depending on the screen.
	 */
	private void paintBackground(Graphics g) {
		ImageDrawer.drawImage(g, this.gameData.getImage(11), 0, 208 - this.gameData.getImage(11).getHeight(), 0);
		switch (this.state) {
		case 2:
		case 3:
		case 5:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
			ImageDrawer.drawImage(g, this.gameData.getImage(3), 0, 208 - this.gameData.getImage(3).getHeight(), 0);
			ImageDrawer.drawFrame(g, this.gameData.getImage(5), (byte) 0, LayoutConstants.bottomFrames, 88 - (LayoutConstants.bottomFrames[0][2] >> 1), 197 - (LayoutConstants.bottomFrames[0][3]));
			break;
		// The entry view's background depends on listStyle.
		case 6:
			paintCategoryIcons(g);
			break;
		case 4:
			ImageDrawer.drawImage(g, this.gameData.getImage(3), 0, 208 - this.gameData.getImage(3).getHeight(), 0);
			ImageDrawer.drawFrame(g, this.gameData.getImage(5), (byte) 0, LayoutConstants.bottomFrames, 132 - (LayoutConstants.bottomFrames[0][2] >> 1), 197 - (LayoutConstants.bottomFrames[0][3]));
			break;
		case 7:
		case 16:
			ImageDrawer.drawImage(g, this.gameData.getImage(3), 0, 208 - this.gameData.getImage(3).getHeight(), 0);
			ImageDrawer.drawFrame(g, this.gameData.getImage(5), (byte) 0, LayoutConstants.bottomFrames, 176 - (LayoutConstants.bottomFrames[0][2] >> 1), 197 - (LayoutConstants.bottomFrames[0][3]));
			break;
		case 0:
			break;
		case 1:
			break;
		}
	}

	/**
	 * Top layer drawn after the state's content: the corner image 13 on most screens, and on the
	 * title screen the localized images 20 and 22 stacked around y 41.
	 */
	private void paintForeground(Graphics g) {
		switch (this.state) {
		case 2:
		case 3:
		case 5:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 17:
			ImageDrawer.drawImage(g, this.gameData.getImage(13), 176 - this.gameData.getImage(13).getWidth(), 208 - this.gameData.getImage(13).getHeight(), 0);
			break;
		case 6:
			paintCategoryExtras(g);
			break;
		case 4:
			ImageDrawer.drawImage(g, this.gameData.getImage(21), 0, 208 - this.gameData.getImage(21).getHeight(), 0);
			int w = this.gameData.getImage(20).getWidth();
			int h = this.gameData.getImage(20).getHeight();
			ImageDrawer.drawImage(g, this.gameData.getImage(20), 88 - (w >> 1), 41 - (h >> 1), 0);
			ImageDrawer.drawImage(g, this.gameData.getImage(22), 88 - (w >> 1), 41 + (h >> 1), 0);
			break;
		case 7:
		case 16:
			ImageDrawer.drawImage(g, this.gameData.getImage(12), 88 - (this.gameData.getImage(12).getWidth() >> 1), 208 - this.gameData.getImage(12).getHeight(), 0);
			break;
		case 0:
			break;
		case 1:
			break;
		}
	}

	/**
	 * Only listStyle 1 adds an overlay; the other styles draw nothing here.
	 */
	private void paintCategoryExtras(Graphics g) {
		switch (this.listStyle) {
		case 1:
			ImageDrawer.drawImage(g, this.gameData.getImage(25), 0, 208 - this.gameData.getImage(25).getHeight(), 0);
			break;
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		}
	}

	/**
	 * Style 5 draws the full background with bottom frame 1, styles 1 to 4 only image 4 at the
	 * bottom right, and style 0 the standard background.
	 */
	private void paintCategoryIcons(Graphics g) {
		switch (this.listStyle) {
		case 5:
			ImageDrawer.drawImage(g, this.gameData.getImage(3), 0, 208 - this.gameData.getImage(3).getHeight(), 0);
			ImageDrawer.drawImage(g, this.gameData.getImage(4), 176 - this.gameData.getImage(4).getWidth(), 208 - this.gameData.getImage(4).getHeight(), 0);
			ImageDrawer.drawFrame(g, this.gameData.getImage(5), (byte) 1, LayoutConstants.bottomFrames, 78 - (LayoutConstants.bottomFrames[1][2] >> 1), 197 - (LayoutConstants.bottomFrames[1][3]));
			break;
		case 4:
		case 3:
		case 2:
		case 1:
			ImageDrawer.drawImage(g, this.gameData.getImage(4), 176 - this.gameData.getImage(4).getWidth(), 208 - this.gameData.getImage(4).getHeight(), 0);
			break;
		case 0:
			ImageDrawer.drawImage(g, this.gameData.getImage(3), 0, 208 - this.gameData.getImage(3).getHeight(), 0);
			ImageDrawer.drawFrame(g, this.gameData.getImage(5), (byte) 0, LayoutConstants.bottomFrames, 88 - (LayoutConstants.bottomFrames[0][2] >> 1), 197 - (LayoutConstants.bottomFrames[0][3]));
			break;
		}
	}

	/**
	 * Loads images 4 and 25, which the entry view draws for listStyle 1, when the last style seen
	 * was 1; any other style loads nothing extra.
	 */
	private void playListSound() {
		switch (this.lastListStyle) {
		case 1:
			this.gameData.loadImage(4);
			this.gameData.loadImage(25);
			return;
		case 0:
			return;
		}
	}

	/**
	 * Draws the large bar centred at (88, centerY), using the third argument as its width, then a
	 * header frame chosen by listStyle just below the bar's middle.
	 */
	private void paintHeader(Graphics g, int centerY, int centerX) {
		paintTiledBar(g, this.gameData.getImage(8), (byte) 0, (byte) 1, (byte) 2, LayoutConstants.largeBarFrames, 88, centerY, centerX);
		int baseY = centerY + (this.gameData.getImage(8).getHeight() >> 1) - 4;
		switch (this.listStyle) {
		case 5:
			ImageDrawer.drawFrame(g, this.gameData.getImage(14), (byte) 0, LayoutConstants.headerFrames, 88 - LayoutConstants.headerFrames[0][2] * 3 / 2, baseY);
			break;
		case 0:
			ImageDrawer.drawFrame(g, this.gameData.getImage(14), (byte) 0, LayoutConstants.headerFrames, 88 - (LayoutConstants.headerFrames[0][2] >> 1), baseY);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			ImageDrawer.drawFrame(g, this.gameData.getImage(14), (byte) 1, LayoutConstants.headerFrames, 88 - (LayoutConstants.headerFrames[1][2] >> 1), baseY);
			break;
		}
	}

	private void paintTiledBar(Graphics g, Image sourceImage, byte leftFrame, byte middleFrame, byte rightFrame, int[][] tileData, int centerX, int destY, int rightX)
	{
		int startX = 0;
		int endX = 0;
		int destX = 0;
		// Each tileData row holds the source x, y, width and height of a frame. The bar is at
		// least as wide as its two end caps together.
		int minWidth = (tileData[leftFrame][2]) + (tileData[rightFrame][2]);
		if (rightX < minWidth)
			rightX = minWidth;
		startX = centerX - (rightX >> 1);
		endX = startX + rightX - tileData[rightFrame][2];
		destY = destY - (sourceImage.getHeight() >> 1);
		ImageDrawer.drawFrame(g, sourceImage, leftFrame, tileData, startX, destY);
		ImageDrawer.drawFrame(g, sourceImage, rightFrame, tileData, endX, destY);
		// Middle tiles fill the gap between the caps, and the last one is cut to end exactly at
		// the right cap. Example: centre 88, width 158, caps 10 wide and middle tiles 20 wide give
		// startX 9 and endX 157, full tiles at 19 to 119, then a piece 18 wide at 139.
		for (destX = startX + (tileData[leftFrame][2]); destX + (tileData[middleFrame][2]) < endX; destX += tileData[middleFrame][2])
			ImageDrawer.drawFrame(g, sourceImage, middleFrame, tileData, destX, destY);
		if (destX + (tileData[middleFrame][2]) >= endX)
			ImageDrawer.drawRegion(g, sourceImage, tileData[middleFrame][0], tileData[middleFrame][1], endX - destX, tileData[middleFrame][3], 0, destX, destY, 0);
	}

	/**
	 * Draws the image centred at x 88 and vertically at startY, then the text at the same centre.
	 */
	private void paintCenteredLabel(Graphics g, Image sourceImage, String text, int color, int startY) {
		startY = startY - (sourceImage.getHeight() >> 1);
		ImageDrawer.drawImage(g, sourceImage, 88 - (sourceImage.getWidth() >> 1), startY, 0);
		this.textRenderer.drawString(g, text, 88, startY + (sourceImage.getHeight() >> 1), 2, color);
	}

	/**
	 * Collects, in ascending order, the indexes of entries whose category column equals the given
	 * index; an index with no match leaves an empty list.
	 */
	private void filterByCategory(byte categoryIndex) {
		this.filteredIndices = new Vector(0, 1);
		for (int i = 0; i < this.gameData.entries.length; i++)
			if (this.gameData.entries[i][0] == categoryIndex)
				this.filteredIndices.addElement(new Integer(i));
	}

	/**
	 * The match ignores case. Before the prefix test, each author name has a fixed set of accented
	 * letters mapped to the plain letters shown and hyphens turned into spaces, since the keypad
	 * types only A to Z and space.
	 */
	private void searchByPrefix(String prefix) {
		try {
			this.searching = true;
			prefix = prefix.toLowerCase();
			Vector matches = new Vector(0, 1);
			String id = null;
			for (int i = 0; i < this.gameData.authors.length; i++)
			{
				id = this.gameData.authors[i].toLowerCase();
				if (id.replace('\350', 'e').replace('\351', 'e').replace('\352', 'e').replace('\353', 'e').replace('\347','c').replace('\340', 'a').replace('\361', 'n').replace('\354', 'i').replace('\355', 'i').replace('\356', 'i').replace('\357', 'i').replace('\362', 'o').replace('\363', 'o').replace('\364', 'o').replace('\365', 'o').replace('\371', 'u').replace('\372', 'u').replace('\373', 'u').replace('\374', 'u').replace('-', ' ').startsWith(prefix))
					matches.addElement(new Integer(i));
			}
			// Results are copied into an int array in author order.
			this.results = new int[matches.size()];
			for (int i = 0; i < matches.size(); i++)
				this.results[i] = ((Integer) matches.elementAt(i)).intValue();
			this.searching = false;
		} catch (Exception e) {}
	}

	/**
	 * Works like filterByCategory, but on the author column.
	 */
	private void filterByAuthor(int authorId) {
		try {
			this.filteredIndices = new Vector(0, 1);
			for (int i = 0; i < this.gameData.entries.length; i++)
				if (this.gameData.entries[i][1] == authorId)
					this.filteredIndices.addElement(new Integer(i));
		} catch (Exception e) {}
	}

	/**
	 * Multi-tap entry. Digit keys 2 to 9 cycle through their letters when pressed again within
	 * 1000 ms, 0 gives a space, -3 deletes, and any other key ends the current letter.
	 */
	private void handleTextKey(int keyCode) {
		try {
			if (!this.searching) {
				int handled = 0;

				int letter;
				// Cycling starts from the last typed letter only if the same key comes again
				// within 1000 ms. Otherwise it starts from a space, which no letter range
				// contains, so the group's first letter is chosen.
				if (this.typedText.length() > 0 && this.lastKey == keyCode && System.currentTimeMillis() <= this.lastKeyTime + 1000)
					letter = this.typedText.charAt(this.typedText.length() - 1);
				else
					letter = 32;
				switch (keyCode) {
				case 48:
					letter = 32;
					break;
				// Key 50 gives A, then B, then C, then A again. Keys 55 and 57 cover four letters
				// each; the others cover three.
				case 50:
					if (letter >= 65 && letter < 67)
						letter++;
					else
						letter = 65;
					break;
				case 51:
					if (letter >= 68 && letter < 70)
						letter++;
					else
						letter = 68;
					break;
				case 52:
					if (letter >= 71 && letter < 73)
						letter++;
					else
						letter = 71;
					break;
				case 53:
					if (letter >= 74 && letter < 76)
						letter++;
					else
						letter = 74;
					break;
				case 54:
					if (letter >= 77 && letter < 79)
						letter++;
					else
						letter = 77;
					break;
				case 55:
					if (letter >= 80 && letter < 83)
						letter++;
					else
						letter = 80;
					break;
				case 56:
					if (letter >= 84 && letter < 86)
						letter++;
					else
						letter = 84;
					break;
				case 57:
					if (letter >= 87 && letter < 90)
						letter++;
					else
						letter = 87;
					break;
				// Delete removes the last letter, marks the search pending and lifts the length
				// lock.
				case -3:
					if (this.typedText.length() > 0) {
						this.searchPending = true;
						this.typedText.deleteCharAt(this.typedText.length() - 1);
					}
					handled = 1;
					if (this.typedText.length() == 0)
						this.inputEmpty = true;
					this.keyLocked = false;
					break;
				default:
					// Stored as -1, so the next letter key starts a new character and paint shows
					// the full cursor.
					keyCode = -1;
					handled = 1;
					break;
				}
				// A letter key either replaces the open letter (the same key within 1000 ms), is
				// refused and locks input when the field is full, or is appended.
				if (handled == 0 && (this.typedText.length() <= this.maxSearchLength || System.currentTimeMillis() < this.lastKeyTime + 1000) && !this.keyLocked) {
					this.searchPending = true;
					if (!this.inputEmpty && this.lastKey == keyCode && System.currentTimeMillis() <= this.lastKeyTime + 1000)
						this.typedText.setCharAt(this.typedText.length() - 1, (char) letter);
					else if (this.typedText.length() >= this.maxSearchLength)
						this.keyLocked = true;
					else {
						this.typedText.append((char) letter);
						this.inputEmpty = false;
					}
				}
				this.lastKey = keyCode;
				// After any text key the blink cycle restarts with the cursor hidden.
				if (this.lastKey != -1) {
					this.blinkCounter = 0;
					this.cursorVisible = false;
				}
				this.lastKeyTime = System.currentTimeMillis();
			}
		} catch (Exception e) {}
	}

	/**
	 * Language list: the same layout as paintOptionList's text list, but for a string array drawn
	 * as count rows.
	 */
	private void paintStringList(Graphics g, String[] items, int count, int selectedIndex, int slotHeight, int verticalPadding)
	{
		int verticalOffset = 0;
		int horizontalOffset = 0;
		int color = 16;
		int leftMargin = measureStringWidth(items, color);
		for (int i = 0; i < count; i++) {
			verticalOffset = (69 - verticalPadding) - ((count * FontUtil.getFontHeight(color) + (count - 1) * slotHeight) >> 1) + i * (slotHeight + FontUtil.getFontHeight(color));
			if (i == selectedIndex) {
				ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 0, LayoutConstants.arrowFrames, 88 - (leftMargin >> 1) - (LayoutConstants.arrowFrames[0][2]) * 2, verticalOffset + (FontUtil.getFontHeight(color) >> 1) - (LayoutConstants.arrowFrames[0][3] >> 1));
				horizontalOffset = 0;
				color = 17;
			} else {
				horizontalOffset = 0;
				color = 16;
			}
			this.textRenderer.drawString(g, items[i], (176 - leftMargin) >> 1, verticalOffset + horizontalOffset, 6, color);
		}
	}

	/**
	 * Shows at most maxSlots results and stops early when fewer exist. The first two rows allow
	 * 100 pixels of name width and the rest 71. Names that do not fit scroll only on the selected
	 * row and are clipped on the others.
	 */
	private void paintResultList(Graphics g, int[] items, int selectedIndex, int slotHeight, int verticalPadding, int maxSlots)
	{
		// Rows sit around y 93 with a further 5-pixel shift, and the arrow goes at x 35 minus
		// twice its width.
		int verticalOffset = 0;
		int horizontalOffset = 0;
		int result = 16;
		for (int i = 0; i < maxSlots; i++) {
			if (i >= items.length)
				return;
			verticalOffset = (93 - verticalPadding) - ((maxSlots * FontUtil.getFontHeight(result) + (maxSlots - 1) * slotHeight) >> 1) + i * (slotHeight + FontUtil.getFontHeight(result)) + 5;
			if (i == selectedIndex) {
				ImageDrawer.drawFrame(g, this.gameData.getImage(23), (byte) 0, LayoutConstants.arrowFrames, 35 - (LayoutConstants.arrowFrames[0][2]) * 2, verticalOffset + (FontUtil.getFontHeight(result) >> 1) - (LayoutConstants.arrowFrames[0][3] >> 1));
				horizontalOffset = 0;
				result = 17;
			} else {
				horizontalOffset = 0;
				result = 16;
			}
			// maxSlots - 3 is 2 for the five-slot call, so the first two rows use the wider field.
			if (i < maxSlots - 3) {
				int textWidth = this.textRenderer.stringWidth(this.gameData.authors[items[i]], result);
				if (textWidth <= 100) {
					this.textRenderer.drawString(g, this.gameData.authors[items[i]], 35, verticalOffset + horizontalOffset, 6, result);
				}
				else {
					if (i == selectedIndex) {
						this.textRenderer.drawClipped(g, this.gameData.authors[items[i]], 35, verticalOffset + horizontalOffset, 6, result, 100, (-marqueeOffset));
						marqueeOffset++;
						// After a full name width has scrolled, the offset jumps negative so the
						// name comes back in from the right of its field.
						if (marqueeOffset == this.textRenderer.stringWidth(this.gameData.authors[items[i]], result))
							marqueeOffset = -105;
					} else
						this.textRenderer.drawClipped(g, this.gameData.authors[items[i]], 35, verticalOffset + horizontalOffset, 6, result, 100, 0);
				}
			} else {
				int textWidth = this.textRenderer.stringWidth(this.gameData.authors[items[i]], result);
				if (textWidth <= 71) {
					this.textRenderer.drawString(g, this.gameData.authors[items[i]], 35, verticalOffset + horizontalOffset, 6, result);
				}
				else {
					if (i == selectedIndex) {
						this.textRenderer.drawClipped(g, this.gameData.authors[items[i]], 35, verticalOffset + horizontalOffset, 6, result, 71, (-marqueeOffset));
						marqueeOffset++;
						if (marqueeOffset == this.textRenderer.stringWidth(this.gameData.authors[items[i]], result))
							marqueeOffset = -157;
					} else
						this.textRenderer.drawClipped(g, this.gameData.authors[items[i]], 35, verticalOffset + horizontalOffset, 6, result, 71, 0);
				}
			}
		}
	}

	/**
	 * Runs one loading step for each progress value from 10 to 50, spreading the work over several
	 * ticks. When more than one language exists and the record store holds at least one record,
	 * each step uses the saved language; otherwise it uses language 0.
	 */
	private void loadSettings(){
		int n = 0;
		switch (this.progress) {
		case 0:
			break;
		case 10:
			if (this.gameData.languageCount > 1) {
				try {
					// A failure to count records is printed and treated as no saved settings,
					// since n stays 0.
					n = this.settingsStore.getRecordCount();
				}
				catch (RecordStoreException e) {
					e.printStackTrace();
				}
				if (n >= 1) {
					// The stored "langue" value is parsed and used as bookIndex, and lastBook is
					// set to match it.
					this.bookIndex = Integer.parseInt(this.settingsStore.get("langue"));
					this.lastBook = this.bookIndex;
					this.gameData.loadTexts(this.bookIndex);
					this.game.firstLaunch = false;
				}
				else {
					this.gameData.loadTexts(0);
					// With several languages and no saved settings this is a first launch, so
					// loading ends in the language chooser.
					this.game.firstLaunch = true;
				}
			}
			else {
				this.gameData.loadTexts(0);
				// With a single language the player is never asked to choose one.
				this.game.firstLaunch = false;
			}
			break;

		case 20:
			if (this.gameData.languageCount > 1) {
				try {
					n = this.settingsStore.getRecordCount();
				}
				catch (RecordStoreException e) {
					e.printStackTrace();
				}
				if (n >= 1)
					this.gameData.loadEntries(this.bookIndex);
				else
					this.gameData.loadEntries(0);
			}
			else
				this.gameData.loadEntries(0);
			break;

		case 30:
			if (this.gameData.languageCount > 1) {
				try {
					n = this.settingsStore.getRecordCount();
				}
				catch (RecordStoreException e) {
					e.printStackTrace();
				}
				if (n >= 1)
					this.gameData.authors = this.gameData.loadList(this.bookIndex, "auteurs");
				else
					this.gameData.authors = this.gameData.loadList(0, "auteurs");
			}
			else
				this.gameData.authors = this.gameData.loadList(0, "auteurs");
			break;

		case 40:
			if (this.gameData.languageCount > 1) {
				try {
					n = this.settingsStore.getRecordCount();
				}
				catch (RecordStoreException e) {
					e.printStackTrace();
				}
				if (n >= 1)
					this.gameData.categories = this.gameData.loadList(this.bookIndex, "categories");
				else
					this.gameData.categories = this.gameData.loadList(0, "categories");
			}
			else
				this.gameData.categories = this.gameData.loadList(0, "categories");
			break;

		case 50:
			if (this.gameData.languageCount > 1) {
				try {
					n = this.settingsStore.getRecordCount();
				}
				catch (RecordStoreException e) {
					e.printStackTrace();
				}
				if (n >= 1) {
					// Localized images shown in the title screen's foreground.
					this.gameData.loadLocalizedImage(20, this.bookIndex);
					this.gameData.loadLocalizedImage(22, this.bookIndex);
				} else {
					this.gameData.loadLocalizedImage(20, 0);
					this.gameData.loadLocalizedImage(22, 0);
				}
			} else {
				this.gameData.loadLocalizedImage(20, 0);
				this.gameData.loadLocalizedImage(22, 0);
			}
		}
	}
}
