/*
 * Runs a 208 by 208 pixel proverb browser as a state machine keyed on the int state. update()
 * advances timers and runs each state's one-time setup, render() draws the current state, and
 * handleKey() turns key codes into cursor moves and state changes. The three methods share the
 * active flag: a transition clears it, the next update() runs the new state's setup and sets it
 * again, and render() and handleKey() do nothing in between. Loading happens in steps of 10 on the
 * progress counter and restores the saved language from the preference store. Entries are then
 * picked at random, by category or through an author search typed with multi-tap digits, and shown
 * one at a time from the matches list.
 */
package ValdeFen;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

public final class ProverbQuizScreen {
    /**
     * State 0 waits until more than 2000 ms have passed since this time and then moves to state 1;
     * this class only reads the value.
     */
    public long stateStart = 0;
    /**
     * Start of the loading phase. State 1 ends only when progress has reached 100 and more than
     * 2000 ms have passed since this time, so loading stays on screen for at least two seconds
     * even when the steps finish sooner. It is reset when state 0 hands over to state 1.
     */
    private long phaseStart = System.currentTimeMillis();
    // Ecran courant.
    public int state = 1;

    /**
     * -1 until loading starts, 1 while loading, 5 while browsing a random entry, or the state (15
     * or 16) that opened the entry view. State 6 returns to this state on back, hides the position
     * counter when it is 5, and a language change reloads entries 20 and 22 only while it is 1.
     */
    private int mode = -1;
    /**
     * Grows by 10 on each update in state 1. loadPreferences runs one step at each of the values
     * 10 to 50, and drawProgress shrinks its bar with it. It keeps growing past 100 until the 2000
     * ms minimum has passed.
     */
    private int progress = 0;
    private int animFrame = 0;
    /**
     * Counts updates in state 4, where render hides the text while tick % 10 < 3, so the text
     * shows 7 frames out of every 10. It is set back to 0 whenever state 7 is entered.
     */
    private int tick = 0;

    /**
     * Starts at -1, which matches no case in drawTitle, drawCategoryBar or drawCategoryIcon, and
     * is set to 1 each time an entry is shown. State 6 also uses it to index LayoutTables.leftPads
     * and rightPads, and it lowers maxLines to 6 when it is 0.
     */
    private int category = -1;
    /**
     * Copied from category on every key press in state 6. refreshCategory queues its two sound ids
     * only when this value is 1.
     */
    private int lastCategory = -1;
    /**
     * Row of library.entries on show. Column 0 indexes categories, column 1 indexes authors, and
     * columns 2 and 3 go to lookupText with the current language.
     */
    private int entryIndex = 0;

    /**
     * Cache of the current entry's wrapped text. An empty string means that the next state-6
     * render wraps it again, so every change of entryIndex resets it to "".
     */
    private String wrappedText = "";
    /**
     * First visible line of a five-line text window. Key handling keeps it between 0 and lineCount
     * - 5, and it is reset to 0 when a text screen is left or a new entry is shown.
     */
    private int scrollOffset = 0;

    /**
     * Seeded with the clock at construction and used only to pick the entry shown by the
     * random-proverb path of state 5.
     */
    private Random random;
    private AppController config;
    private PreferenceStore store;
    private TextRenderer textRenderer;
    private SpriteDrawer drawer;
    private ProverbLibrary library;
    private AudioController audio;

    // Menu principal: curseur et fenetre visible (6 entrees).
    private int menuIndex = 0;
    /**
     * Row of the cursor inside the six visible menu rows when the menu holds more than six items.
     * It stays between 0 and 5; a move past either edge rotates menuItems instead, so the cursor
     * stays put while the items scroll under it.
     */
    private int windowOffset = 0;
    /**
     * Ids that state 7 draws through library.text and also switches on in handleKey. A sound
     * toggle rewrites its own slot between 16 and 17, so the label follows the audio setting.
     */
    private byte[] menuItems;

    // Reglages (langue, son): curseur dans la liste.
    private int listIndex = 0;
    /**
     * Settings list, built by initMenus only when more than one language exists: id 15 opens the
     * language screen and slot 1 holds 16 or 17 for the sound toggle.
     */
    private byte[] listItems;

    // Consultation: curseur dans les choix.
    private int choiceIndex = 0;
    /**
     * Always {25, 26}: 25 opens the author search (state 15) and 26 opens the category list (state
     * 16).
     */
    private byte[] choices;

    // Langue: index choisi et dernier index applique.
    public int languageIndex = 0;
    /**
     * When a language choice is confirmed, the library is reloaded only if languageIndex differs
     * from this value. Backing out of state 17 copies it into languageIndex again.
     */
    private int savedLanguage = 0;

    // Categorie: curseur et fenetre.
    private int categoryIndex = 0;
    /**
     * Row of the cursor inside the six visible category rows, kept between 0 and 5; moves past an
     * edge rotate categoryOrder instead.
     */
    private int categoryWindow = 0;
    /**
     * Category indices 0..n-1 in display order. Scrolling rotates the array in place, so
     * categoryOrder[categoryIndex] always gives the real category under the cursor.
     */
    private byte[] categoryOrder;

    // Recherche: curseur et fenetre de resultats.
    private int resultIndex = 0;
    /**
     * Row of the cursor inside the five visible result rows when there are more than five results;
     * it stays between 0 and 4 and edges rotate results.
     */
    private int resultWindow = 0;
    /**
     * Indices into library.authors found by searchProverbs, in author order until scrolling
     * rotates them. Set to an empty array when the search opens and to null when it is left.
     */
    private int[] results = new int[0];

    // Position dans les proverbes trouves, liste des proverbes, et longueur max de saisie.
    private int suggestionPos = 0;
    /**
     * Vector of Integer entry indices built by filterByCategory or filterByAuthor. suggestionPos
     * counts how many have been taken, so the "n/size" counter in state 6 reads 1-based: after the
     * first entry is shown it is 1, giving "1/3" for three matches.
     */
    private Vector matches = null;
    /**
     * Once the input holds this many characters, a new letter sets inputLocked instead of being
     * appended.
     */
    private int maxInputLength = 10;

    // Indicateur de changement de saisie (declenche la recherche).
    public boolean inputChanged = false;

    // Buffer de saisie (lettres courantes).
    private StringBuffer inputText = new StringBuffer("");

    // Buffers d'affichage de la saisie avec son curseur.
    private StringBuffer displayBuffer = null;
    /**
     * Rebuilt from scratch on each state-15 render, so nothing carries over between frames.
     */
    private String displayText = "";

    // Saisie multi-tap et clignotement du curseur de saisie.
    private long lastKeyTime;
    /**
     * Last key code seen by handleTextInput, or -1 after an unknown key. Together with lastKeyTime
     * it decides whether a repeated key cycles the last letter and whether render treats that
     * letter as still pending.
     */
    private int lastKey = -1;
    /**
     * True until the first letter is appended and again after backspace empties the text. While it
     * is true, a key always appends, even when it repeats the last key within a second.
     */
    private boolean inputEmpty = true;
    /**
     * Set when a letter arrives at maxInputLength. While set, every letter key is rejected; only
     * key -3 (delete) clears it.
     */
    private boolean inputLocked = false;
    /**
     * render flips cursorVisible every blinkPeriod frames in state 15. An accepted key restarts
     * the count and hides the cursor.
     */
    private int blinkPeriod = 5;
    private int blinkCounter = 0;
    private boolean cursorVisible = true;

    // Menus construits; ecran pret a etre dessine.
    private boolean initialized = false;
    /**
     * Gate shared by update, render and handleKey. A transition clears it, update() runs the new
     * state's one-time setup and sets it again, and render() and handleKey() return at once while
     * it is false.
     */
    private boolean active = true;

    // Recherche en cours + image d'attente affichee.
    public boolean searching = false;
    /**
     * Frame of sprite 24 in LayoutTables.pages, drawn in place of the result list while searching
     * is true; this class only reads it.
     */
    public int keyIndex = 0;

    // Thread lance pendant la recherche.
    private LoadingThread searchThread;

    // Offset d'affichage pour textes defilants.
    private int marqueeOffset = 0;


    public ProverbQuizScreen(AppController config, PreferenceStore store, TextRenderer textRenderer, SpriteDrawer drawer, ProverbLibrary library, AudioController audio) {
        this.config = config;
        this.store = store;
        this.textRenderer = textRenderer;
        this.drawer = drawer;
        this.library = library;
        this.audio = audio;
        this.random = new Random(System.currentTimeMillis());
        // The library gets mode 1 before any loading step runs.
        this.library.setMode(1);
    }

    /**
     * Plays or stops the soundtrack, then performs the current state's timed step or one-time
     * setup. Setup code runs only while active is false, and each branch ends by setting active,
     * which lets render() and handleKey() run again.
     */
    public final void update() {
        // Checked on every call: while audio is enabled the track is requested again each time,
        // and stop() is called instead where AudioController reports no support.
        if (this.audio.enabled) {
            if (AudioController.isSupported()) {
                this.audio.play(this.library.resolveSound(ProverbLibrary.SOUND_TRACK), -1, 100);
            } else {
                this.audio.stop();
            }
        }

        switch (this.state) {
            case 0: {
                // Splash: waits on stateStart, then restarts phaseStart so the 2000 ms minimum of
                // state 1 counts from here.
                if (System.currentTimeMillis() - this.stateStart > 2000L) {
                    this.state = 1;
                    this.phaseStart = System.currentTimeMillis();
                }
                break;
            }
            case 1: {
                // loadPreferences reads progress before it is increased, so the first call does
                // nothing and the next five calls run steps 10 to 50 in order. From step 60 on,
                // the state only waits for 100 and the timer.
                this.mode = 1;
                this.loadPreferences();
                this.progress += 10;
                this.advanceAnimation();
                if (this.progress >= 100 && System.currentTimeMillis() - this.phaseStart > 2000L) {
                    // firstRun was set by load step 10: without a stored language the user first
                    // picks one in state 2; otherwise state 3 follows directly.
                    if (this.config.firstRun) {
                        this.state = 2;
                    } else {
                        this.state = 3;
                    }
                    // Cleared, so the next state's one-time setup runs on the next update.
                    this.active = false;
                }
                break;
            }
            case 2: {
                // States 2, 9 to 13 and 17 have no setup; setting active is enough to let them
                // draw and take keys.
                this.active = true;
                break;
            }
            case 3: {
                // One-time setup for state 3: the sound ids are queued only on the first update
                // after the transition.
                if (this.active) break;
                this.library.queueSound(1);
                this.library.queueSound(23);
                this.active = true;
                break;
            }
            case 4: {
                // Counted before the guard so the blink in render advances on every update, not
                // just during setup.
                ++this.tick;
                if (this.active) break;
                this.library.queueSound(18);
                this.library.queueSound(10);
                this.library.queueSound(13);
                this.library.queueSound(6);
                this.library.queueSound(2);
                // Menus need library.categories, which load step 40 has filled by the time state 4
                // is reached.
                this.initMenus();
                this.active = true;
                break;
            }
            case 5: {
                if (this.active) break;
                this.library.queueSound(21);
                this.library.queueSound(20);
                this.library.queueSound(22);
                this.active = true;
                break;
            }
            case 6: {
                if (this.active) break;
                this.library.queueSound(10);
                this.library.queueSound(12);
                this.library.queueSound(13);
                this.library.queueSound(15);
                this.library.queueSound(16);
                this.library.queueSound(17);
                this.library.queueSound(9);
                this.library.queueSound(9);
                this.library.queueSound(24);
                this.active = true;
                break;
            }
            case 7: {
                // Clears the blink counter of state 4 so a later visit starts in step.
                if (this.tick != 0) {
                    this.tick = 0;
                }
                if (this.active) break;
                this.library.queueSound(19);
                this.library.queueSound(18);
                this.library.queueSound(8);
                this.library.queueSound(10);
                this.library.queueSound(13);
                // Queues extra ids only when the last viewed entry had category 1.
                this.refreshCategory();
                this.active = true;
                break;
            }
            case 9: {
                this.active = true;
                break;
            }
            case 10: {
                this.active = true;
                break;
            }
            case 11: {
                this.active = true;
                break;
            }
            case 12: {
                this.active = true;
                break;
            }
            case 13: {
                this.active = true;
                break;
            }
            case 14: {
                if (this.active) break;
                this.library.queueSound(12);
                this.library.queueSound(8);
                this.library.queueSound(9);
                this.library.queueSound(24);
                this.library.queueSound(7);
                this.active = true;
                break;
            }
            case 15: {
                // Setup runs once; the search check below runs on every update in this state.
                if (!this.active) {
                    this.library.queueSound(10);
                    this.library.queueSound(13);
                    this.library.queueSound(15);
                    this.library.queueSound(19);
                    this.library.queueSound(6);
                    this.refreshCategory();
                    this.active = true;
                }
                // La recherche part une seconde apres la derniere touche.
                if (!this.inputChanged || System.currentTimeMillis() <= this.lastKeyTime + 1000L) break;
                // The thread is started just before the search runs on this thread, and update()
                // does not return until searchProverbs finishes.
                this.searchThread = new LoadingThread(this);
                this.searchThread.start();
                this.searchProverbs(this.inputText.toString());
                // Cleared after the search so the next search waits for another input change.
                this.inputChanged = false;
                this.searchThread = null;
                // Each new result list starts with the cursor on its first row.
                this.resultIndex = 0;
                this.resultWindow = 0;
                this.state = 15;
                break;
            }
            case 16: {
                if (this.active) break;
                this.library.queueSound(10);
                this.refreshCategory();
                this.active = true;
                break;
            }
            case 17: {
                this.active = true;
                break;
            }
        }
    }

    /**
     * Clears the frame to black and draws the current state's layers. Most states draw background,
     * title label, a panel, content, then the corner sprite, in that order so later layers cover
     * earlier ones. Nothing is drawn while active is false.
     */
    public final void render(Graphics graphics) {
        if (!this.active) {
            return;
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 208, 208);
        switch (this.state) {
            case 0: { break; }
            // The loading screen paints its own background, so the black fill above is covered.
            case 1: { this.drawProgress(graphics, this.progress); break; }
            case 2: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(15), 15, 20);
                // A box 187 px wide centred at (104, 69), made from frames 0, 1 and 2 of
                // LayoutTables.boxes.
                this.drawThreeSlice(graphics, this.library.sprite(10), (byte)0, (byte)1, (byte)2, LayoutTables.boxes, 104, 69, 187);
                // The language names are centred around y 69 with the pointer on languageIndex.
                this.drawStringList(graphics, this.library.itemKeys, this.library.languageCount, this.languageIndex, 0, 0);
                this.drawCorner(graphics);
                if (this.config.firstRun) {
                    SpriteDrawer.draw(graphics, this.library.sprite(2), true, false, (byte)1, (byte)0);
                    break;
                }
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, false, (byte)1, (byte)0);
                break;
            }
            case 3: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(1), 15, 20);
                this.drawThreeSlice(graphics, this.library.sprite(10), (byte)0, (byte)1, (byte)2, LayoutTables.boxes, 104, 69, 187);
                this.textRenderer.drawText(graphics, this.library.text(22), 104, 69, 2, 18);
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, true, (byte)1, (byte)0);
                break;
            }
            case 4: {
                this.drawBackground(graphics);
                this.drawCorner(graphics);
                // Texte clignotant.
                if (this.tick % 10 < 3) break;
                this.textRenderer.drawText(graphics, this.library.text(4), 104, 194, 2, 15);
                break;
            }
            case 5: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(23), 15, 20);
                // Full height of sprite 8, used to place the scroll arrows relative to the panel.
                int cornerHalf = this.library.sprite(8).getHeight();

                this.drawThreeSlice(graphics, this.library.sprite(8), (byte)0, (byte)1, (byte)2, LayoutTables.panels, 104, 88, 197);

                // Up to five lines are centred at x 104. Longer text is shifted left by
                // LayoutTables.panels[1][3] to leave room for the arrows; the up arrow shows while
                // scrollOffset > 0 and the down arrow while lines remain below the window.
                if (TextRenderer.lineCount(this.library.title) <= 5) {
                    this.textRenderer.drawTextWindow(graphics, this.library.title, 104, 83 - this.library.spriteHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
                } else {
                    this.textRenderer.drawTextWindow(graphics, this.library.title, 104 - LayoutTables.panels[1][3], 83 - this.library.spriteHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
                    if (this.scrollOffset > 0) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)1, LayoutTables.arrows, 104 - (LayoutTables.arrows[1][2] >> 1) + 76, 83 - (LayoutTables.arrows[1][3] >> 1) - cornerHalf * 2 / 5 + 5);
                    }
                    if (this.scrollOffset + 5 < TextRenderer.lineCount(this.library.title)) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)2, LayoutTables.arrows, 104 - (LayoutTables.arrows[2][2] >> 1) + 76, 83 - (LayoutTables.arrows[2][3] >> 1) + cornerHalf * 1 / 5 + 5 - 15);
                    }
                }
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, false, (byte)1, (byte)0);
                break;
            }
            case 6: {
                this.drawBackground(graphics);
                this.drawTitle(graphics, 67, 197);
                // Category and author names come from columns 0 and 1 of the entry row.
                String category = this.library.categories[this.library.entries[this.entryIndex][0]];
                String authors = this.library.authors[this.library.entries[this.entryIndex][1]];
                Object errors = null;
                // maxLines only sets the width budget for the author line, 197 * maxLines / 9
                // minus the category's pads: 153 px when it is 7 and 131 px when it is 6.
                int maxLines = 7;

                if (this.category == 0) {
                    maxLines = 6;
                }
                // Wrapping is done once per entry; later frames reuse wrappedText until it is
                // reset to "".
                if (this.wrappedText.equals("")) {
                    int proverbRow = this.library.entries[this.entryIndex][2];
                    int idx = this.library.entries[this.entryIndex][3];
                    String results = this.library.lookupText(this.library.languages[this.languageIndex], proverbRow, idx);

                    // The text is first wrapped to 153 px in font 18. If that gives more than five
                    // lines it is wrapped again, narrower by two thirds of the arrow frame's
                    // width.
                    this.wrappedText = this.textRenderer.wrap(results, 153, 18);
                    if (TextRenderer.lineCount(this.wrappedText) > 5) {
                        // Texte plus etroit pour laisser la place aux fleches.
                        this.wrappedText = this.textRenderer.wrap(results, 153 - LayoutTables.arrows[1][2] * 2 / 3, 18);
                    }
                }

                // Arrows appear only when the wrapped text is longer than five lines. The up arrow
                // shows while scrollOffset > 0 and the down arrow while lines remain below the
                // window.
                if (TextRenderer.lineCount(this.wrappedText) > 5) {
                    // The author line leaves room for the arrows too.
                    maxLines = 6;
                    int mindex = LayoutTables.panels[1][3];
                    if (this.scrollOffset > 0) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)1, LayoutTables.arrows, 104 - (LayoutTables.arrows[1][2] >> 1) + 76, 83 - (LayoutTables.arrows[1][3] >> 1) - mindex * 2 / 5 + 7);
                    }
                    if (this.scrollOffset + 5 < TextRenderer.lineCount(this.wrappedText)) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)2, LayoutTables.arrows, 104 - (LayoutTables.arrows[2][2] >> 1) + 76, 83 - (LayoutTables.arrows[2][3] >> 1) + 8);
                    }
                }

                // In language 1 these two category names are compared as literal strings and start
                // at x 13 instead of 28; the first is also moved down 7 px.
                if (this.languageIndex == 1 && category.equals("The Married Couple")) {
                    this.textRenderer.drawText(graphics, category, 13, 67 - this.library.spriteHeight(8) * 9 / 20 + 7, 6, 19);
                }
                else if (this.languageIndex == 1 && category.equals("Disappointment")) {
                    this.textRenderer.drawText(graphics, category, 13, 67 - this.library.spriteHeight(8) * 9 / 20, 6, 19);
                }
                else {
                    this.textRenderer.drawText(graphics, category, 28, 67 - this.library.spriteHeight(8) * 9 / 20, 6, 19);
                }

                // Five lines of the cached wrapped text, starting at scrollOffset.
                this.textRenderer.drawTextWindow(graphics, this.wrappedText, 28, 67 - this.library.spriteHeight(8) / 4 - 4, 6, 18, this.scrollOffset, 5);
                // An author name that fits the width budget is drawn still; a longer one goes
                // through drawScrolling with marqueeOffset.
                if (this.textRenderer.measureText(authors, 18) <= 197 * maxLines / 9 - LayoutTables.leftPads[this.category] - LayoutTables.rightPads[this.category]) {
                    this.textRenderer.drawText(graphics, authors, 28 + LayoutTables.leftPads[this.category], 67 + this.library.spriteHeight(8) * 9 / 20 - 8, 7, 18);
                } else {
                    // Auteur trop long: texte defilant.
                    this.textRenderer.drawScrolling(graphics, authors, 28 + LayoutTables.leftPads[this.category], 67 + this.library.spriteHeight(8) * 9 / 20 - 8, 7, 18, 197 * maxLines / 9 - LayoutTables.leftPads[this.category] - LayoutTables.rightPads[this.category], -this.marqueeOffset);
                    // The marquee advances 1 px per frame. When the offset reaches the name's full
                    // width it is set to minus 208 * maxLines / 9 minus the pads (-161 with
                    // maxLines 7 and no pads), so the next pass starts from that value.
                    ++this.marqueeOffset;
                    if (this.marqueeOffset == this.textRenderer.measureText(authors, 18)) {
                        this.marqueeOffset = -(208 * maxLines / 9 - LayoutTables.leftPads[this.category] - LayoutTables.rightPads[this.category]);
                    }
                }
                // The "position/total" counter is shown for category and author browsing but not
                // for a random entry (mode 5).
                if (this.mode != 5) {
                    this.textRenderer.drawText(graphics, new StringBuffer().append(this.suggestionPos).append("/").append(this.matches.size()).toString(), 195, 67 - this.library.spriteHeight(8) * 9 / 20 - 5, 3, 18);
                }
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, true, (byte)1, (byte)0);
                break;
            }
            case 7: {
                this.drawBackground(graphics);
                // The main menu shows 6 rows with 7 px spacing; drawItemList takes its label
                // layout in this state.
                this.drawItemList(graphics, this.menuItems, this.menuIndex, 7, 0, 6);
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, false, (byte)1, (byte)0);
                break;
            }
            case 9: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(10), 15, 20);
                this.drawThreeSlice(graphics, this.library.sprite(10), (byte)0, (byte)1, (byte)2, LayoutTables.boxes, 104, 69, 187);
                this.textRenderer.drawText(graphics, this.library.text(30), 104, 69 - LayoutTables.boxes[0][3] / 5, 2, 18);
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), false, true, (byte)1, (byte)0);
                break;
            }
            case 10: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(8), 15, 20);
                this.drawThreeSlice(graphics, this.library.sprite(10), (byte)0, (byte)1, (byte)2, LayoutTables.boxes, 104, 69, 187);
                // Every settings item is shown; the list is short enough that no window is needed.
                this.drawItemList(graphics, this.listItems, this.listIndex, 0, 0, this.listItems.length);
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, true, (byte)1, (byte)0);
                break;
            }
            case 11: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(9), 15, 20);
                this.drawThreeSlice(graphics, this.library.sprite(10), (byte)0, (byte)1, (byte)2, LayoutTables.boxes, 104, 69, 187);
                this.textRenderer.drawText(graphics, this.library.text(21), 104, 69, 2, 18);
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, true, (byte)1, (byte)0);
                break;
            }
            case 12: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(7), 15, 20);
                int mindex = this.library.sprite(8).getHeight();
                this.drawThreeSlice(graphics, this.library.sprite(8), (byte)0, (byte)1, (byte)2, LayoutTables.panels, 104, 88, 197);
                if (TextRenderer.lineCount(this.library.text(28)) <= 5) {
                    this.textRenderer.drawTextWindow(graphics, this.library.text(28), 104, 83 - this.library.spriteHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
                } else {
                    this.textRenderer.drawTextWindow(graphics, this.library.text(28), 104 - LayoutTables.panels[1][3], 83 - this.library.spriteHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
                    if (this.scrollOffset > 0) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)1, LayoutTables.arrows, 104 - (LayoutTables.arrows[1][2] >> 1) + 76, 83 - (LayoutTables.arrows[1][3] >> 1) - mindex * 2 / 5 + 5);
                    }
                    if (this.scrollOffset + 5 < TextRenderer.lineCount(this.library.text(28))) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)2, LayoutTables.arrows, 104 - (LayoutTables.arrows[2][2] >> 1) + 76, 83 - (LayoutTables.arrows[2][3] >> 1) + mindex * 1 / 5 + 5 - 15);
                    }
                }
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), false, true, (byte)1, (byte)0);
                break;
            }
            case 13: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(6), 15, 20);
                int mindex = this.library.sprite(8).getHeight();
                this.drawThreeSlice(graphics, this.library.sprite(8), (byte)0, (byte)1, (byte)2, LayoutTables.panels, 104, 88, 197);
                if (TextRenderer.lineCount(this.library.text(29)) <= 5) {
                    this.textRenderer.drawTextWindow(graphics, this.library.text(29), 104, 83 - this.library.spriteHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
                } else {
                    this.textRenderer.drawTextWindow(graphics, this.library.text(29), 104 - LayoutTables.panels[1][3], 83 - this.library.spriteHeight(8) / 3 + 5 - 5, 2, 18, this.scrollOffset, 5);
                    if (this.scrollOffset > 0) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)1, LayoutTables.arrows, 104 - (LayoutTables.arrows[1][2] >> 1) + 76, 83 - (LayoutTables.arrows[1][3] >> 1) - mindex * 2 / 5 + 5);
                    }
                    if (this.scrollOffset + 5 < TextRenderer.lineCount(this.library.text(29))) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)2, LayoutTables.arrows, 104 - (LayoutTables.arrows[2][2] >> 1) + 76, 83 - (LayoutTables.arrows[2][3] >> 1) + mindex * 1 / 5 + 5 - 15);
                    }
                }
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), false, true, (byte)1, (byte)0);
                break;
            }
            case 14: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(24), 15, 20);
                this.drawThreeSlice(graphics, this.library.sprite(10), (byte)0, (byte)1, (byte)2, LayoutTables.boxes, 104, 69, 187);
                this.drawItemList(graphics, this.choices, this.choiceIndex, 0, 0, this.choices.length);
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, true, (byte)1, (byte)0);
                break;
            }
            case 15: {
                try {
                    this.drawBackground(graphics);
                    this.drawLabel(graphics, this.library.sprite(6), this.library.text(27), 15, 20);
                    int mindex = this.library.sprite(8).getHeight();
                    this.drawThreeSlice(graphics, this.library.sprite(8), (byte)0, (byte)1, (byte)2, LayoutTables.panels, 104, 88, 197);
                    // The input field is a second three-slice bar inside the panel, raised by 5/7
                    // of half the panel height.
                    this.drawThreeSlice(graphics, this.library.sprite(9), (byte)0, (byte)1, (byte)2, LayoutTables.resultBoxes, 104, 83 - (mindex >> 1) * 5 / 7 + 5, 157);
                    // Both arrows are drawn whenever there are more than five results, whatever
                    // the scroll position.
                    if (this.results.length > 5) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)1, LayoutTables.arrows, 104 - (LayoutTables.arrows[1][2] >> 1) + 76, 83 - (LayoutTables.arrows[1][3] >> 1) - mindex * 1 / 5 + 5);
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)2, LayoutTables.arrows, 104 - (LayoutTables.arrows[2][2] >> 1) + 76, 83 - (LayoutTables.arrows[2][3] >> 1) + mindex * 1 / 5 + 5 - 15);
                    }
                    // The shown text is rebuilt each frame. While a letter is still open for
                    // multi-tap, it is hidden on the cursor's visible phase so it blinks.
                    // Otherwise an underscore cursor blinks after the text.
                    this.displayBuffer = new StringBuffer(this.inputText.toString());
                    this.displayText = "";
                    if (this.cursorVisible) {
                        // A letter is pending when the last key came within 1000 ms, was not
                        // delete (-3) or unknown (-1), and the input is not locked.
                        if (System.currentTimeMillis() <= this.lastKeyTime + 1000L && this.lastKey != -3 && this.lastKey != -1 && !this.inputLocked) {
                            if (this.displayBuffer.length() > 0) {
                                this.displayBuffer.deleteCharAt(this.displayBuffer.length() - 1);
                                this.displayText = new String(this.displayBuffer);
                            }
                        } else {
                            this.displayText = new StringBuffer().append(new String(this.displayBuffer)).append("_").toString();
                        }
                    } else {
                        this.displayText = new String(this.displayBuffer);
                    }
                    // Counts frames; after blinkPeriod frames the cursor phase flips.
                    ++this.blinkCounter;
                    if (this.blinkCounter == this.blinkPeriod) {
                        this.cursorVisible = !this.cursorVisible;
                        this.blinkCounter = 0;
                    }
                    // Centring uses the full inputText, with the underscore added when no letter
                    // is pending. The hidden pending letter or the blinking cursor therefore never
                    // shifts the text sideways.
                    if (System.currentTimeMillis() <= this.lastKeyTime + 1000L && this.lastKey != -3 && this.lastKey != -1 && !this.inputLocked)
                    {
                        this.textRenderer.drawText(graphics, this.displayText, 104 - (this.textRenderer.measureText(this.inputText.toString(), 16) >> 1), 83 - (mindex >> 1) * 5 / 7 + 5, 8, 16);
                    } else {
                        this.textRenderer.drawText(graphics, this.displayText, 104 - (this.textRenderer.measureText(new StringBuffer().append(this.inputText.toString()).append("_").toString(), 16) >> 1), 83 - (mindex >> 1) * 5 / 7 + 5, 8, 16);
                    }
                    // While a search runs, a page frame replaces the result list.
                    if (this.searching) {
                        SpriteDrawer.draw(graphics, this.library.sprite(24), (byte)this.keyIndex, LayoutTables.pages, 104 - (LayoutTables.pages[(byte)this.keyIndex][2] >> 1), 83 - (LayoutTables.pages[(byte)this.keyIndex][3] >> 1) + mindex * 1 / 9 + 5);
                    } else {
                        this.drawResultList(graphics, this.results, this.resultIndex, 0, 0, 5);
                    }
                    this.drawCorner(graphics);
                    SpriteDrawer.draw(graphics, this.library.sprite(2), true, true, (byte)1, (byte)0);
                    break;
                } catch (Exception lib) {
                    break;
                }
            }
            case 16: {
                this.drawBackground(graphics);
                // Category list: 6 rows with 7 px spacing, taking the label layout of
                // drawItemList.
                this.drawItemList(graphics, this.categoryOrder, this.categoryIndex, 7, 0, 6);
                this.drawCorner(graphics);
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, true, (byte)1, (byte)0);
                break;
            }
            case 17: {
                this.drawBackground(graphics);
                this.drawLabel(graphics, this.library.sprite(6), this.library.text(15), 15, 20);
                this.drawThreeSlice(graphics, this.library.sprite(10), (byte)0, (byte)1, (byte)2, LayoutTables.boxes, 104, 69, 187);
                this.drawStringList(graphics, this.library.itemKeys, this.library.languageCount, this.languageIndex, 0, 0);
                this.drawCorner(graphics);
                if (this.config.firstRun) {
                    SpriteDrawer.draw(graphics, this.library.sprite(2), true, false, (byte)1, (byte)0);
                    break;
                }
                SpriteDrawer.draw(graphics, this.library.sprite(2), true, false, (byte)1, (byte)0);
                break;
            }
        }
    }

    /**
     * Applies one key code to the current state. In the list states, 50 or -1 steps the cursor
     * back, 56 or -2 steps it forward, -6, -5 or 53 confirm, and -7 goes back. Keys are ignored
     * while active is false, so a key cannot act on a state whose setup hasn't run yet.
     */
    public final void handleKey(int action) {
        if (!this.active) {
            return;
        }
        switch (this.state) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                // Adding languageCount keeps the operand non-negative, because Java's % keeps the
                // sign of the dividend: with 3 languages, index 0 steps back to (0 - 1 + 3) % 3 =
                // 2.
                if (action == 50 || action == -1)
                {
                    this.languageIndex = (this.languageIndex - 1 + this.library.languageCount) % this.library.languageCount;
                }
                if (action == 56 || action == -2)
                {
                    this.languageIndex = (this.languageIndex + 1) % this.library.languageCount;
                }
                // On confirm the next state is chosen first, then the language is applied and
                // saved.
                if ((action == -6 || action == -5 || action == 53))
                {
                    // During first run the language choice leads to the sound question in state 3,
                    // and firstRun is cleared so later visits return to the settings list or the
                    // menu.
                    if (this.config.firstRun) {
                        this.active = false;

                        this.state = 3;
                        this.config.firstRun = false;
                    } else {
                        this.active = false;
                        if (this.listItems.length > 1) {
                            this.state = 10;
                        } else {
                            this.state = 7;
                        }
                    }


                    // Reloading happens only on a real change: the cache is cleared, the index
                    // rebuilt, the language loaded and applied, and category and author names
                    // reloaded. Entries 20 and 22 are reloaded only while mode is 1, and
                    // config.refresh() runs last.
                    if (this.savedLanguage != this.languageIndex) {
                        this.savedLanguage = this.languageIndex;
                        this.library.clearCache();
                        this.library.buildIndex();
                        this.library.loadLanguage(this.library.languages[this.languageIndex]);
                        this.library.applyLanguage(this.library.languages[this.languageIndex]);
                        this.library.categories = this.library.loadNames(this.library.languages[this.languageIndex], "categories");
                        this.library.authors = this.library.loadNames(this.library.languages[this.languageIndex], "auteurs");
                        if (this.mode == 1) {
                            this.library.loadEntry(20, this.library.languages[this.languageIndex]);
                            this.library.loadEntry(22, this.library.languages[this.languageIndex]);
                        }
                        this.config.refresh();
                    }
                    // Stores the value languages[languageIndex] under "langue"; load step 10
                    // parses that key with Integer.parseInt. A failed flush is only printed, and
                    // the state change above still stands.
                    this.store.save("langue", String.valueOf(this.library.languages[this.languageIndex]));
                    try {
                        this.store.flush();
                    }
                    catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                }
                // Back (-7) is ignored while firstRun is set.
                if (action != -7 || this.config.firstRun)
                {
                    break;
                }
                this.active = false;
                if (this.listItems.length > 1) {
                    System.out.println();
                } else {
                    this.state = 7;
                }
                break;
            }
            case 3: {
                // Both answers lead to the title screen, state 4: back turns audio off and confirm
                // turns it on.
                switch (action) {
                    case -7: {
                        this.audio.enabled = false;
                        this.active = false;
                        this.state = 4;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        this.audio.enabled = true;
                        this.active = false;
                        this.state = 4;
                        break;
                    }
                }
                break;
            }
            case 4: {
                // Any key leaves the title screen.
                this.active = false;
                this.state = 5;
                break;
            }
            case 5: {
                // Scrolling the title text is bounded by 0 and lineCount - 5.
                if ((action == 50 || action == -1) && this.scrollOffset > 0)
                {
                    --this.scrollOffset;
                }
                if ((action == 56 || action == -2) && this.scrollOffset < TextRenderer.lineCount(this.library.title) - 5)
                {
                    ++this.scrollOffset;
                }
                // Confirm opens a random entry; other keys only scroll.
                if (action != 53 && action != -5 && action != -6)
                    break;
                // Proverbe tire au hasard.
                this.category = 1;
                // The entry comes from nextInt made non-negative with Math.abs and reduced modulo
                // the entry count.
                this.entryIndex = Math.abs(this.random.nextInt()) % this.library.entries.length;
                this.wrappedText = "";
                this.scrollOffset = 0;
                // Mode 5 marks random browsing: no counter is shown, and confirm returns to the
                // menu.
                this.mode = 5;
                this.active = false;
                this.state = 6;
                break;
            }
            case 6: {
                // Records the category of the entry on show before any key can replace it, for
                // refreshCategory in the next setup.
                this.lastCategory = this.category;
                if ((action == 50 || action == -1) && this.scrollOffset > 0)
                {
                    --this.scrollOffset;
                }
                if ((action == 56 || action == -2) && this.scrollOffset < TextRenderer.lineCount(this.wrappedText) - 5)
                {
                    ++this.scrollOffset;
                }
                // Confirm ends random browsing, ends list browsing when all matches have been
                // shown, or else shows the next match.
                if (action == 53 || action == -5 || action == -6)
                {
                    this.marqueeOffset = 0;
                    if (this.mode == 5) {
                        this.wrappedText = "";
                        this.scrollOffset = 0;
                        this.active = false;
                        this.state = 7;
                        break;
                    }
                    // suggestionPos counts the matches already shown: with 3 matches it is 3 after
                    // the third, so confirm returns to the list that opened the view.
                    if (this.suggestionPos >= this.matches.size()) {
                        this.wrappedText = "";
                        this.scrollOffset = 0;
                        this.active = false;
                        this.state = this.mode;
                        break;
                    }
                    // Proverbe suivant de la liste.
                    this.category = 1;
                    // Takes the next match and advances the position, which also updates the
                    // counter.
                    this.entryIndex = (Integer)this.matches.elementAt(this.suggestionPos++);
                    this.wrappedText = "";
                    this.scrollOffset = 0;
                    // The state stays 6 but active is cleared, so update() runs the state-6 setup
                    // again and render() wraps the new entry.
                    this.active = false;
                    break;
                }
                // Back returns straight to the opening list, or to state 5 for a random entry.
                if (action != -7)
                    break;
                this.marqueeOffset = 0;
                this.active = false;
                this.state = this.mode;
                break;
            }
            case 7: {
                if (action == 50 || action == -1) {
                    // A menu of exactly 6 items wraps its cursor. A longer one moves the cursor
                    // inside the window and rotates the items at the window's edges.
                    if (6 == this.menuItems.length) {
                        this.menuIndex = (this.menuIndex - 1 + this.menuItems.length) % this.menuItems.length;
                    } else {
                        // Leaving the top of the window rotates the items right, so the last item
                        // scrolls in above while the cursor stays on row 0.
                        --this.windowOffset;
                        if (this.windowOffset < 0) {
                            this.windowOffset = 0;
                            this.menuItems = rotateBytesRight(this.menuItems);
                        } else {
                            this.menuIndex = (this.menuIndex - 1 + this.menuItems.length) % this.menuItems.length;
                        }
                    }
                }
                if (action == 56 || action == -2) {
                    if (6 == this.menuItems.length) {
                        this.menuIndex = (this.menuIndex + 1) % this.menuItems.length;
                    } else {
                        ++this.windowOffset;
                        if (this.windowOffset > 5) {
                            this.windowOffset = 5;
                            this.menuItems = rotateBytesLeft(this.menuItems);
                        } else {
                            this.menuIndex = (this.menuIndex + 1) % this.menuItems.length;
                        }
                    }
                }
                if (action != -6 && action != -5 && action != 53)
                    break;
                // Item ids act as actions: most open a screen, and 16 and 17 toggle sound in
                // place.
                switch (this.menuItems[this.menuIndex]) {
                    case 10: {
                        this.active = false;
                        this.state = 9;
                        break;
                    }
                    // The toggle stays in state 7 with active still set. The item's id changes so
                    // its label shows the new setting, and silence() stops audio that is already
                    // playing.
                    case 16: 
                    case 17: {
                        // Bascule du son.
                        if (this.audio.enabled) {
                            this.audio.enabled = false;
                            this.audio.silence();
                            this.menuItems[this.menuIndex] = 17;
                            break;
                        }
                        this.audio.enabled = true;
                        this.menuItems[this.menuIndex] = 16;
                        break;
                    }
                    case 15: {
                        this.active = false;
                        this.state = 17;
                        break;
                    }
                    case 8: {
                        this.active = false;
                        this.state = 10;
                        break;
                    }
                    case 7: {
                        this.active = false;
                        this.state = 12;
                        break;
                    }
                    case 6: {
                        this.active = false; 
                        this.state = 13;
                        break;
                    }
                    case 24: {
                        this.active = false;
                        this.state = 14;
                        break;
                    }
                    case 9: {
                        this.active = false;
                        this.state = 11;
                        break;
                    }
                }
                break;
            }
            case 9: {
                if (action != -7)
                    break;
                this.active = false;
                this.state = 7;
                break;
            }
            case 10: {
                if (action == 50 || action == -1)
                {
                    this.listIndex = (this.listIndex - 1 + this.listItems.length) % this.listItems.length;
                }
                if (action == 56 || action == -2)
                {
                    this.listIndex = (this.listIndex + 1) % this.listItems.length;
                }
                if (action == -6 || action == -5 || action == 53) {
                    // Id 15 opens language selection; 16 and 17 toggle sound and rewrite the slot
                    // so the label follows.
                    switch (this.listItems[this.listIndex]) {
                        case 15: {
                            this.active = false;
                            this.state = 17;
                            break;
                        }
                        case 17: 
                        case 16: {
                            if (this.audio.enabled) {
                                this.active = false;
                                this.audio.enabled = false;
                                this.audio.silence();
                                this.listItems[this.listIndex] = 17;
                                break;
                            }
                            this.active = false;
                            this.audio.enabled = true;
                            this.listItems[this.listIndex] = 16;
                        }
                    }
                }
                // Back returns to the menu and resets the cursor without clearing active, so the
                // state-7 setup in update() is not run again.
                if (action != -7)
                    break;
                this.state = 7;
                this.listIndex = 0;
                break;
            }
            case 11: {
                // Back returns to the menu. Confirm silences audio if it is enabled and raises
                // config.exitRequested for the owner to act on.
                if (action == -7) {
                    this.active = false;
                    this.state = 7;
                    break;
                }
                if (action != -6 && action != -5 && action != 53)
                    break;
                if (this.audio.enabled) {
                    this.audio.enabled = false;
                    this.audio.silence();
                }
                this.config.exitRequested = true;
                break;
            }
            case 12: {
                // Scrolling works only when the text is longer than the five-line window.
                if (TextRenderer.lineCount(this.library.text(28)) > 5) {
                    if ((action == 50 || action == -1) && this.scrollOffset > 0)
                    {
                        --this.scrollOffset;
                    }
                    if ((action == 56 || action == -2) && this.scrollOffset < TextRenderer.lineCount(this.library.text(28)) - 5)
                    {
                        ++this.scrollOffset;
                    }
                }
                if (action != -7)
                    break;
                // The offset is reset on leaving so the next text screen starts at its top.
                this.scrollOffset = 0;
                this.active = false;
                this.state = 7;
                break;
            }
            case 13: {
                if (TextRenderer.lineCount(this.library.text(29)) > 5) {
                    if ((action == 50 || action == -1) && this.scrollOffset > 0)
                    {
                        --this.scrollOffset;
                    }
                    if ((action == 56 || action == -2) && this.scrollOffset < TextRenderer.lineCount(this.library.text(29)) - 5)
                    {
                        ++this.scrollOffset;
                    }
                }
                if (action != -7)
                    break;
                this.scrollOffset = 0;
                this.active = false;
                this.state = 7;
                break;
            }
            case 14: {
                if (action == 50 || action == -1)
                {
                    this.choiceIndex = (this.choiceIndex - 1 + this.choices.length) % this.choices.length;
                }
                if (action == 56 || action == -2)
                {
                    this.choiceIndex = (this.choiceIndex + 1) % this.choices.length;
                }
                if (action == -6 || action == -5 || action == 53) {
                    // Id 26 opens the category list. Id 25 opens the author search with no results
                    // and inputChanged set.
                    switch (this.choices[this.choiceIndex]) {
                        case 26: {
                            this.active = false;
                            this.state = 16;
                            break;
                        }
                        case 25: {
                            // With inputChanged set, update() runs a search on the current input
                            // once a second has passed since lastKeyTime. An empty input matches
                            // every author, because startsWith("") is true, so the full author
                            // list appears.
                            this.results = new int[0];
                            this.inputChanged = true;
                            this.active = false;
                            this.state = 15;
                        }
                    }
                }
                // Back returns to the menu without clearing active, so the state-7 setup is not
                // run again.
                if (action != -7)
                    break;
                this.state = 7;
                this.listIndex = 0;
                break;
            }
            case 15: {
                try {
                    // Every key first goes through multi-tap input, so 50, 53 and 56 type letters
                    // here. Only -1 and -2 move the result cursor, and only -6 and -5 confirm.
                    this.handleTextInput(action);
                    if (action == -1) {
                        this.marqueeOffset = 0;
                        if (this.results.length > 0) {
                            // Five or fewer results wrap the cursor. Longer lists keep
                            // resultWindow between 0 and 4 and rotate the array at the edges.
                            if (5 >= this.results.length) {
                                this.resultIndex = (this.resultIndex - 1 + this.results.length) % this.results.length;
                            } else {
                                --this.resultWindow;
                                if (this.resultWindow < 0) {
                                    this.resultWindow = 0;
                                    this.results = rotateIntsRight(this.results);
                                } else {
                                    this.resultIndex = (this.resultIndex - 1 + this.results.length) % this.results.length;
                                }
                            }
                        }
                    }
                    if (action == -2) {
                        this.marqueeOffset = 0;
                        if (this.results.length > 0) {
                            if (5 >= this.results.length) {
                                this.resultIndex = (this.resultIndex + 1) % this.results.length;
                            } else {
                                ++this.resultWindow;
                                if (this.resultWindow > 4 || (this.results.length < 5 && this.resultWindow > this.results.length - 1)) {
                                    if (this.results.length < 5 && this.resultWindow > this.results.length - 1) {
                                        this.resultWindow = this.results.length - 1;
                                    } else {
                                        this.resultWindow = 4;
                                    }
                                    // Example with 7 results and the cursor on row 4: the window
                                    // clamps back to 4 and the array rotates left, so row 4 now
                                    // holds the next author while resultIndex stays 4.
                                    this.results = rotateIntsLeft(this.results);
                                } else {
                                    this.resultIndex = (this.resultIndex + 1) % this.results.length;
                                }
                            }
                        }
                    }
                    // Opens the entries of the author under the cursor, starting with the first,
                    // and records 15 as the mode to return to. An author with no entries leaves
                    // the screen unchanged.
                    if (action == -6 || action == -5) {
                        this.marqueeOffset = 0;
                        if (this.results.length > 0) {
                            this.filterByAuthor(this.results[this.resultIndex]);
                            if (this.matches != null && this.matches.size() > 0) {
                                this.category = 1;
                                this.suggestionPos = 0;
                                this.entryIndex = (Integer)this.matches.elementAt(this.suggestionPos++);
                                this.wrappedText = "";
                                this.scrollOffset = 0;
                                this.mode = this.state;
                                this.active = false;
                                this.state = 6;
                            }
                        }
                    }
                    // Back clears the input and results and returns to the choice list.
                    if (action == -7) {
                        this.listIndex = 0;
                        this.active = false;
                        this.inputText = new StringBuffer("");
                        this.results = null;
                        this.state = 14;
                    }
                } catch (Exception exception) {
                    break;
                }
                break;
            }
            case 16: {
                // Category scrolling always uses the window: it moves inside six rows and rotates
                // categoryOrder at the edges.
                if (action == 50 || action == -1) {
                    --this.categoryWindow;
                    if (this.categoryWindow < 0) {
                        this.categoryWindow = 0;
                        this.categoryOrder = rotateBytesRight(this.categoryOrder);
                    } else {
                        this.categoryIndex = (this.categoryIndex - 1 + this.categoryOrder.length) % this.categoryOrder.length;
                    }
                }
                if (action == 56 || action == -2) {
                    ++this.categoryWindow;
                    if (this.categoryWindow > 5) {
                        this.categoryWindow = 5;
                        this.categoryOrder = rotateBytesLeft(this.categoryOrder);
                    } else {
                        this.categoryIndex = (this.categoryIndex + 1) % this.categoryOrder.length;
                    }
                }
                if (action == -6 || action == -5 || action == 53) {
                    // Shows the first entry of the chosen category and records 16 as the mode.
                    // Active stays set, so state 6 is drawn at once and its one-time setup is
                    // skipped.
                    this.filterByCategory(this.categoryOrder[this.categoryIndex]);
                    if (this.matches != null && this.matches.size() > 0) {
                        this.category = 1;
                        this.suggestionPos = 0;
                        this.entryIndex = (Integer)this.matches.elementAt(this.suggestionPos++);
                        this.wrappedText = "";
                        this.scrollOffset = 0;
                        this.mode = this.state;
                        this.listIndex = 0;
                        this.state = 6;
                    }
                }
                // Back returns to the choice list.
                if (action != -7)
                    break;
                this.listIndex = 0;
                this.state = 14;
                break;
            }
            case 17: {
                if (action == 50 || action == -1)
                {
                    this.languageIndex = (this.languageIndex - 1 + this.library.languageCount) % this.library.languageCount;
                }
                if (action == 56 || action == -2)
                {
                    this.languageIndex = (this.languageIndex + 1) % this.library.languageCount;
                }
                // Same confirm path as state 2: pick the next state, reload the library if the
                // language changed, then save the choice.
                if ((action == -6 || action == -5 || action == 53)) {
                    if (this.config.firstRun) {
                        this.active = false;
                        this.state = 3;
                        this.config.firstRun = false;
                    } else {
                        this.active = false;
                        if (this.listItems.length > 1) {
                            this.state = 10;
                        } else {
                            this.state = 7;
                        }
                    }
                    if (this.savedLanguage != this.languageIndex) {
                        this.savedLanguage = this.languageIndex;
                        this.library.clearCache();
                        this.library.buildIndex();
                        this.library.loadLanguage(this.library.languages[this.languageIndex]);
                        this.library.applyLanguage(this.library.languages[this.languageIndex]);
                        this.library.categories = this.library.loadNames(this.library.languages[this.languageIndex], "categories");
                        this.library.authors = this.library.loadNames(this.library.languages[this.languageIndex], "auteurs");
                        if (this.mode == 1) {
                            this.library.loadEntry(20, this.library.languages[this.languageIndex]);
                            this.library.loadEntry(22, this.library.languages[this.languageIndex]);
                        }
                        this.config.refresh();
                    }
                    this.store.save("langue", String.valueOf(this.library.languages[this.languageIndex]));
                    try {
                        this.store.flush();
                    }
                    catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                }
                // Back is ignored during first run. Otherwise it clears active and goes to the
                // settings list, or to the menu when there is none.
                if (action != -7 || this.config.firstRun)
                    break;
                this.active = false;
                if (this.listItems.length > 1) {
                    // Back keeps the language in use and returns to the options list.
                    this.languageIndex = this.savedLanguage;
                    this.state = 10;
                    break;
                } else {
                    this.state = 7;
                }
                break;
            }
        }
    }

    // Decale les elements d'un cran vers la droite, le dernier revient en tete.
    private static byte[] rotateBytesRight(byte[] items) {
        // Rotates in place and returns the same array: {a, b, c} becomes {c, a, b}. An empty array
        // throws ArrayIndexOutOfBoundsException on the first line.
        byte last = items[items.length - 1];
        for (int i = items.length - 1; i > 0; --i) {
            items[i] = items[i - 1];
        }
        items[0] = last;
        return items;
    }

    // Decale les elements d'un cran vers la gauche, le premier passe en fin.
    private static byte[] rotateBytesLeft(byte[] items) {
        // Rotates in place and returns the same array: {a, b, c} becomes {b, c, a}. An empty array
        // throws ArrayIndexOutOfBoundsException.
        byte first = items[0];
        for (int i = 0; i < items.length - 1; ++i) {
            items[i] = items[i + 1];
        }
        items[items.length - 1] = first;
        return items;
    }

    /**
     * Int version of rotateBytesRight, used to scroll results up; {a, b, c} becomes {c, a, b} in
     * place.
     */
    private static int[] rotateIntsRight(int[] items) {
        int last = items[items.length - 1];
        for (int i = items.length - 1; i > 0; --i) {
            items[i] = items[i - 1];
        }
        items[0] = last;
        return items;
    }

    /**
     * Int version of rotateBytesLeft, used to scroll results down; {a, b, c} becomes {b, c, a} in
     * place.
     */
    private static int[] rotateIntsLeft(int[] items) {
        int first = items[0];
        for (int i = 0; i < items.length - 1; ++i) {
            items[i] = items[i + 1];
        }
        items[items.length - 1] = first;
        return items;
    }

    /**
     * Builds the menu, settings, choice and category arrays the first time state 4 is set up. The
     * menu layout depends on languageCount and on the audio flag at that moment. categoryOrder is
     * sized from library.categories, so the category names must already be loaded.
     */
    private void initMenus() {
        if (!this.initialized) {
            // With several languages, language and sound settings share the settings list. With
            // one language, the sound toggle sits on the main menu and listItems is not built.
            if (this.library.languageCount > 1) {
                this.menuItems = new byte[6];
                this.menuItems[0] = 24;
                this.menuItems[1] = 10;
                this.menuItems[2] = 8;
                this.menuItems[3] = 6;
                this.menuItems[4] = 7;
                this.menuItems[5] = 9;
                this.listItems = new byte[2];
                this.listItems[0] = 15;
                if (this.audio.enabled) {
                    this.listItems[1] = 16;
                } else {
                    this.listItems[1] = 17;
                }
            } else {
                this.menuItems = new byte[6];
                this.menuItems[0] = 24;
                if (this.audio.enabled) {
                    this.menuItems[1] = 16;
                } else {
                    this.menuItems[1] = 17;
                }
                this.menuItems[2] = 10;
                this.menuItems[3] = 7;
                this.menuItems[4] = 6;
                this.menuItems[5] = 9;
            }
            this.choices = new byte[2];
            this.choices[0] = 25;
            this.choices[1] = 26;
            // Starts as the identity order 0..n-1; scrolling rotates it later.
            this.categoryOrder = new byte[this.library.categories.length];
            for (int i = 0; i < this.library.categories.length; ++i) {
                this.categoryOrder[i] = (byte)i;
            }
            this.initialized = true;
        }
    }

    /**
     * Draws a list in one of two layouts. States 10, 14 and 15 get a centred text column with a
     * pointer left of the selected row. Other states (7 and 16) get label sprites, frame 7 for the
     * selected row and 6 otherwise, with scroll arrows when items outnumber the visible rows.
     */
    private void drawItemList(Graphics graphics, byte[] items, int selected, int spacing, int yOffset, int count) {
        int anchor = 0;
        int baseY = 0;
        int row = 0;
        int y = 0;
        byte fontId = 16;
        switch (this.state) {
            case 10:
            case 14:
            case 15:
                fontId = 16;
                // The column's left edge is centred on the narrowest item's width, as given by
                // measureItems.
                int textWidth = this.measureItems(items, 16);
                for (row = 0; row < count; ++row) {
                    // Centres a block of count rows on y 69. With a line height of 20, 2 rows and
                    // no spacing, the block is 40 px high and the rows start at 49 and 69.
                    baseY = 69 - yOffset - (count * TextRenderer.lineHeight(fontId) + (count - 1) * spacing >> 1) + row * (spacing + TextRenderer.lineHeight(fontId));
                    if (row == selected) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)0, LayoutTables.arrows, 104 - (textWidth >> 1) - LayoutTables.arrows[0][2] * 2, baseY + (TextRenderer.lineHeight(fontId) >> 1) - (LayoutTables.arrows[0][3] >> 1));
                        fontId = 17;
                    } else {
                        fontId = 16;
                    }
                    // The font switches to 17 on the selected row; (208 - textWidth) >> 1 gives
                    // the shared left edge, since >> binds weaker than -.
                    this.textRenderer.drawText(graphics, this.library.text(items[row]), 208 - textWidth >> 1, baseY, 6, fontId);
                }
                break;
            default:
                // The label layout centres its rows on y 78 using font 15's line height.
                for (row = 0; row < count; ++row) {
                    y = 78 - yOffset - (count * TextRenderer.lineHeight(15) + (count - 1) * spacing >> 1) + row * (spacing + TextRenderer.lineHeight(15));
                    // An up arrow is drawn above the first row when the list is longer than the
                    // window.
                    if (row == 0 && items.length > count) {
                        SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)1, LayoutTables.arrows, 104 - (LayoutTables.arrows[1][2] >> 1), y - spacing - anchor - LayoutTables.arrows[1][3]);
                    }
                    // Label frame 7 for the selected row, 6 for the others; on row 0 the up arrow
                    // above still sees anchor as 0.
                    anchor = row == selected ? 7: 6;
                    if (this.state == 7) {
                        // The menu shows text ids, while the category list shows the category
                        // names its byte values index.
                        this.drawLabel(graphics, this.library.sprite(anchor), this.library.text(items[row]), 15, y + (this.library.sprite(7).getHeight() >> 1));
                    } else if (this.state == 16) {
                        this.drawLabel(graphics, this.library.sprite(anchor), this.library.categories[items[row]], 15, y + (this.library.sprite(7).getHeight() >> 1));
                    }
                    // A down arrow is drawn only below the last visible row, and only when the
                    // list is longer than the window.
                    if (row != count - 1 || items.length <= count) continue;
                    SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)2, LayoutTables.arrows, 104 - (LayoutTables.arrows[2][2] >> 1), y + spacing + TextRenderer.lineHeight(15));
                }
        }
    }

    /**
     * Draws up to count author names from items, centred around y 98 at x 41, with a pointer on
     * the selected row. It stops early when there are fewer items than rows.
     */
    private void drawResultList(Graphics graphics, int[] items, int selected, int spacing, int yOffset, int count) {
        int i = 0;
        int baseY = 0;
        byte fontId = 16;
        for (int row = 0; row < count; ++row) {
            if (row >= items.length) {
                return;
            }
            // Same centring as drawItemList, on y 93 + 5.
            baseY = 93 - yOffset - (count * TextRenderer.lineHeight(fontId) + (count - 1) * spacing >> 1) + row * (spacing + TextRenderer.lineHeight(fontId)) + 5 + i;
            if (row == selected) {
                SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)0, LayoutTables.arrows, 41 - LayoutTables.arrows[0][2] * 2, baseY + (TextRenderer.lineHeight(fontId) >> 1) - (LayoutTables.arrows[0][3] >> 1));
                fontId = 17;
            } else {
                fontId = 16;
            }
            // Les premieres lignes sont plus larges que les dernieres.
            if (row < count - 3) {
                // With five rows, rows 0 and 1 allow 118 px before scrolling and rows 2 to 4 allow
                // 91 px. Only the selected row moves; the others show a still, clipped view at
                // offset 0.
                if (this.textRenderer.measureText(this.library.authors[items[row]], fontId) <= 118) {
                    this.textRenderer.drawText(graphics, this.library.authors[items[row]], 41, baseY, 6, fontId);
                    continue;
                }
                if (row == selected) {
                    this.textRenderer.drawScrolling(graphics, this.library.authors[items[row]], 41, baseY, 6, fontId, 118, -this.marqueeOffset);
                    ++this.marqueeOffset;
                    // Once the offset reaches the name's width, the selected row's marquee
                    // restarts from -124.
                    if (this.marqueeOffset != this.textRenderer.measureText(this.library.authors[items[row]], fontId)) continue;
                    this.marqueeOffset = -124;
                    continue;
                }
                this.textRenderer.drawScrolling(graphics, this.library.authors[items[row]], 41, baseY, 6, fontId, 118, 0);
                continue;
            }
            if (this.textRenderer.measureText(this.library.authors[items[row]], fontId) <= 91) {
                this.textRenderer.drawText(graphics, this.library.authors[items[row]], 41, baseY, 6, fontId);
                continue;
            }
            if (row == selected) {
                this.textRenderer.drawScrolling(graphics, this.library.authors[items[row]], 41, baseY, 6, fontId, 91, -this.marqueeOffset);
                ++this.marqueeOffset;
                if (this.marqueeOffset != this.textRenderer.measureText(this.library.authors[items[row]], fontId)) continue;
                // The narrower rows restart their marquee from -178 once the offset reaches the
                // name's width.
                this.marqueeOffset = -178;
                continue;
            }
            this.textRenderer.drawScrolling(graphics, this.library.authors[items[row]], 41, baseY, 6, fontId, 91, 0);
        }
    }

    /**
     * Like the text-column layout of drawItemList, but for a String array: only the first count
     * items are drawn, centred on y 69, with the pointer on the selected row.
     */
    private void drawStringList(Graphics graphics, String[] items, int count, int selected, int spacing, int yOffset) {
        int i = 0;
        int baseY = 0;
        int fontId = 16;
        // The left edge comes from the narrowest non-empty string.
        int textWidth = this.measureStrings(items, 16);
        for (int row = 0; row < count; ++row) {
            baseY = 69 - yOffset - (count * TextRenderer.lineHeight(fontId) + (count - 1) * spacing >> 1) + row * (spacing + TextRenderer.lineHeight(fontId));
            if (row == selected) {
                SpriteDrawer.draw(graphics, this.library.sprite(23), (byte)0, LayoutTables.arrows, 104 - (textWidth >> 1) - LayoutTables.arrows[0][2] * 2, baseY + (TextRenderer.lineHeight(fontId) >> 1) - (LayoutTables.arrows[0][3] >> 1));
                fontId = 17;
            } else {
                fontId = 16;
            }
            this.textRenderer.drawText(graphics, items[row], 208 - textWidth >> 1, baseY, 6, fontId);
        }
    }

    private void drawBackground(Graphics graphics) {
        // Sprite 11 is drawn at the bottom-left in every state; the switch then adds the state's
        // own base layers.
        SpriteDrawer.draw(graphics, this.library.sprite(11), 0, 208 - this.library.sprite(11).getHeight(), 0);
        switch (this.state) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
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
            {  
                // Dialog and list states share a base: sprite 3 at the bottom-left and footer
                // frame 0 centred at x 104 above y 197.
                SpriteDrawer.draw(graphics, this.library.sprite(3), 0, 208 - this.library.sprite(3).getHeight(), 0);
                SpriteDrawer.draw(graphics, this.library.sprite(5), (byte)0, LayoutTables.footers, 104 - (LayoutTables.footers[0][2] >> 1), 197 - LayoutTables.footers[0][3]);
                break;
            }
            case 4: {
                SpriteDrawer.draw(graphics, this.library.sprite(3), 0, 208 - this.library.sprite(3).getHeight(), 0);
                // The title screen moves the footer's centre to x 156.
                SpriteDrawer.draw(graphics, this.library.sprite(5), (byte)0, LayoutTables.footers, 156 - (LayoutTables.footers[0][2] >> 1), 197 - LayoutTables.footers[0][3]);
                break;
            }
            case 6: {
                this.drawCategoryBar(graphics);
                break;
            }
            case 7:
            case 16:
            {
                SpriteDrawer.draw(graphics, this.library.sprite(3), 0, 208 - this.library.sprite(3).getHeight(), 0);
                // The menu and category list centre the footer on x 208, the right edge of the
                // screen.
                SpriteDrawer.draw(graphics, this.library.sprite(5), (byte)0, LayoutTables.footers, 208 - (LayoutTables.footers[0][2] >> 1), 197 - LayoutTables.footers[0][3]);
                break;
            }
        }
    }


    private void drawCorner(Graphics graphics) {
        switch (this.state) {
            case 0: {
                break;
            }
            case 1: {
                break;
            }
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
            {
                // Sprite 13 sits in the bottom-right corner.
                SpriteDrawer.draw(graphics, this.library.sprite(13), 208 - this.library.sprite(13).getWidth(), 208 - this.library.sprite(13).getHeight(), 0);
                break;
            }
            case 4: {
                SpriteDrawer.draw(graphics, this.library.sprite(21), 0, 208 - this.library.sprite(21).getHeight(), 0);
                int cornerWidth = this.library.sprite(20).getWidth();

                int cornerHalf = this.library.sprite(20).getHeight();

                // Sprite 20 is centred at (104, 41) and sprite 22 placed just below it, both
                // aligned by sprite 20's width.
                SpriteDrawer.draw(graphics, this.library.sprite(20), 104 - (cornerWidth >> 1), 41 - (cornerHalf >> 1), 0);
                SpriteDrawer.draw(graphics, this.library.sprite(22), 104 - (cornerWidth >> 1), 41 + (cornerHalf >> 1), 0);
                break;
            }
            case 6: {
                this.drawCategoryIcon(graphics);
                break;
            }
            case 7:
            case 16:
            {
                SpriteDrawer.draw(graphics, this.library.sprite(12), 104 - (this.library.sprite(12).getWidth() >> 1), 208 - this.library.sprite(12).getHeight(), 0);
                break;
            }
        }
    }

    private void drawCategoryBar(Graphics graphics) {
        // Picks the entry view's base by category: -1 matches no case, so only sprite 11 from
        // drawBackground remains.
        switch (this.category) {
            case 0: {
                SpriteDrawer.draw(graphics, this.library.sprite(3), 0, 208 - this.library.sprite(3).getHeight(), 0);
                SpriteDrawer.draw(graphics, this.library.sprite(5), (byte)0, LayoutTables.footers, 104 - (LayoutTables.footers[0][2] >> 1), 197 - LayoutTables.footers[0][3]);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            {
                // Categories 1 to 4 draw sprite 4 in the bottom-right corner.
                SpriteDrawer.draw(graphics, this.library.sprite(4), 208 - this.library.sprite(4).getWidth(), 208 - this.library.sprite(4).getHeight(), 0); 
                break;
            }
            case 5: {
                SpriteDrawer.draw(graphics, this.library.sprite(3), 0, 208 - this.library.sprite(3).getHeight(), 0);
                SpriteDrawer.draw(graphics, this.library.sprite(4), 208 - this.library.sprite(4).getWidth(), 208 - this.library.sprite(4).getHeight(), 0);
                SpriteDrawer.draw(graphics, this.library.sprite(5), (byte)1, LayoutTables.footers, 92 - (LayoutTables.footers[1][2] >> 1), 197 - LayoutTables.footers[1][3]);
                break;
            }
        }
    }

    private void drawCategoryIcon(Graphics graphics) {
        switch (this.category) {
            case 1: {
                // Only category 1 has an icon, placed at the bottom-left.
                SpriteDrawer.draw(graphics, this.library.sprite(25), 0, 208 - this.library.sprite(25).getHeight(), 0);
                break;
            }
        }
    }

    private void refreshCategory() {
        // Queues ids 4 and 25 after the entry view is left from an entry of category 1; any other
        // value queues nothing.
        switch (this.lastCategory) {
            case 1: {
                this.library.queueSound(4);
                this.library.queueSound(25);
                break;
            }
        }
    }

    private void drawTitle(Graphics graphics, int cy, int cw) {
        this.drawThreeSlice(graphics, this.library.sprite(8), (byte)0, (byte)1, (byte)2, LayoutTables.panels, 104, cy, cw);
        // The label is placed 4 px above the panel's lower half-height line.
        int py = cy + (this.library.sprite(8).getHeight() >> 1) - 4;
        // Category 0 uses label frame 0, categories 1 to 4 frame 1, and 5 frame 0 moved left by
        // one and a half frame widths.
        switch (this.category) {
            case 0: {
                SpriteDrawer.draw(graphics, this.library.sprite(14), (byte)0, LayoutTables.labels, 104 - (LayoutTables.labels[0][2] >> 1), py);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                SpriteDrawer.draw(graphics, this.library.sprite(14), (byte)1, LayoutTables.labels, 104 - (LayoutTables.labels[1][2] >> 1), py);
                break;
            }
            case 5: {
                SpriteDrawer.draw(graphics, this.library.sprite(14), (byte)0, LayoutTables.labels, 104 - LayoutTables.labels[0][2] * 3 / 2, py);
                break;
            }
        }
    }

    // Dessine un cadre en trois parties: bord gauche, milieu repete, bord droit.
    private void drawThreeSlice(Graphics graphics, Image sprite, byte left, byte center, byte right, int[][] source, int x, int y, int targetWidth) {
        // Draws a horizontal bar centred on (x, y): left cap, tiled middle, right cap. Columns 0
        // to 3 of each source row are the frame's x, y, width and height. The width never drops
        // below the two caps together.
        int capWidth = source[left][2] + source[right][2];
        // A target narrower than the caps is widened to fit them.
        int width = targetWidth < capWidth ? capWidth : targetWidth;
        int startX = x - (width >> 1);
        int endX = startX + width - source[right][2];
        int py = y - (sprite.getHeight() >> 1);
        SpriteDrawer.draw(graphics, sprite, left, source, startX, py);
        SpriteDrawer.draw(graphics, sprite, right, source, endX, py);
        // Example: caps 10 px each, middle 16 px, target 60. Then endX = startX + 50, full tiles
        // go at offsets 10 and 26, and a last 8 px piece at 42 fills up to endX.
        int cx = startX + source[left][2];
        // Only whole tiles that end before endX are drawn here; the rest is left for the clipped
        // piece below.
        while (cx + source[center][2] < endX) {
            SpriteDrawer.draw(graphics, sprite, center, source, cx, py);
            cx += source[center][2];
        }
        // Always true after the loop. The last piece is cut to endX - cx px so it meets the right
        // cap without overlapping it.
        if (cx + source[center][2] >= endX) {
            SpriteDrawer.draw(graphics, sprite, source[center][0], source[center][1], endX - cx, source[center][3], 0, cx, py, 0);
        }
    }

    private void drawLabel(Graphics graphics, Image sprite, String text, int fontId, int y) {
        // The sprite is centred on (104, y) and the text drawn at the same point with anchor 2.
        SpriteDrawer.draw(graphics, sprite, 104 - (sprite.getWidth() >> 1), y - (sprite.getHeight() >> 1), 0);
        this.textRenderer.drawText(graphics, text, 104, y, 2, fontId);
    }

    /**
     * Collects, in entry order, the index of every entry whose column 0 equals the given category;
     * an empty Vector means no entry matched.
     */
    private void filterByCategory(byte category) {
        this.matches = new Vector(0, 1);
        for (int i = 0; i < this.library.entries.length; ++i) {
            if (this.library.entries[i][0] != category) continue;
            this.matches.addElement(new Integer(i));
        }
    }

    // Cherche les auteurs dont le nom, sans accents, commence par la saisie.
    private void searchProverbs(String query) {
        try {
            this.searching = true;
            // The typed text arrives in upper case from handleTextInput, so it is lowered to match
            // the folded names.
            String needle = query.toLowerCase();
            Vector found = new Vector(0, 1);
            Object mod = null;
            for (int i = 0; i < this.library.authors.length; ++i) {
                String normalized;
                // Each name is lower-cased, common accented vowels plus ç and ñ are folded to base
                // letters, and '-' becomes a space before the prefix test. So "JEAN P" (typed with
                // key 48 for the space) matches "Jean-Paul".
                if (!((normalized = this.library.authors[i].toLowerCase().replace('\u00e8', 'e').replace('\u00e9', 'e').replace('\u00ea', 'e').replace('\u00eb', 'e').replace('\u00e7', 'c').replace('\u00e0', 'a').replace('\u00f1', 'n').replace('\u00ec', 'i').replace('\u00ed', 'i').replace('\u00ee', 'i').replace('\u00ef', 'i').replace('\u00f2', 'o').replace('\u00f3', 'o').replace('\u00f4', 'o').replace('\u00f5', 'o').replace('\u00f9', 'u').replace('\u00fa', 'u').replace('\u00fb', 'u').replace('\u00fc', 'u').replace('-', ' ')).startsWith(needle))) continue;
                found.addElement(new Integer(i));
            }
            // Results keep the library's author order, and a search that finds nothing leaves an
            // empty array.
            this.results = new int[found.size()];
            for (int i = 0; i < found.size(); ++i) {
                this.results[i] = (Integer)found.elementAt(i);
            }
            this.searching = false;
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Collects, in entry order, every entry index whose column 1 equals authorIndex.
     */
    private void filterByAuthor(int authorIndex) {
        try {
            this.matches = new Vector(0, 1);
            for (int i = 0; i < this.library.entries.length; ++i) {
                if (this.library.entries[i][1] != authorIndex) continue;
                this.matches.addElement(new Integer(i));
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Saisie multi-tap: la meme touche pressee en moins d'une seconde fait defiler ses lettres.
    private void handleTextInput(int action) {
        try {
            // Keys are ignored while a search is running.
            if (this.searching) {
                return;
            }
            char ch = ' ';
            boolean rejected = false;
            // ch starts as the last letter only for a repeat of the same key within 1000 ms;
            // otherwise it is ' ', which lies outside every letter range, so the key starts on its
            // first letter.
            if (this.inputText.length() > 0 && this.lastKey == action && System.currentTimeMillis() <= this.lastKeyTime + 1000L) {
                ch = this.inputText.charAt(this.inputText.length() - 1);
            }
            switch (action) {
                // Delete removes one character, marks the key as rejected so nothing is appended,
                // and unlocks input; emptying the text also resets inputEmpty.
                case -3: {
                    if (this.inputText.length() > 0) {
                        this.inputChanged = true;
                        this.inputText.deleteCharAt(this.inputText.length() - 1);
                    }
                    rejected = true;
                    if (this.inputText.length() == 0) {
                        this.inputEmpty = true;
                    }
                    this.inputLocked = false;
                    break;
                }
                // Each digit key cycles its letters: three presses of 50 within a second give A,
                // B, C, and a fourth wraps back to A.
                case 50: {
                    if (ch >= 'A' && ch < 'C') {
                        ++ch;
                        break;
                    }
                    ch = 'A';
                    break;
                }
                case 51: {
                    if (ch >= 'D' && ch < 'F') {
                        ++ch;
                        break;
                    }
                    ch = 'D';
                    break;
                }
                case 52: {
                    if (ch >= 'G' && ch < 'I') {
                        ++ch;
                        break;
                    }
                    ch = 'G';
                    break;
                }
                case 53: {
                    if (ch >= 'J' && ch < 'L') {
                        ++ch;
                        break;
                    }
                    ch = 'J';
                    break;
                }
                case 54: {
                    if (ch >= 'M' && ch < 'O') {
                        ++ch;
                        break;
                    }
                    ch = 'M';
                    break;
                }
                // Keys 55 and 57 cycle four letters, P to S and W to Z.
                case 55: {
                    if (ch >= 'P' && ch < 'S') {
                        ++ch;
                        break;
                    }
                    ch = 'P';
                    break;
                }
                case 56: {
                    if (ch >= 'T' && ch < 'V') {
                        ++ch;
                        break;
                    }
                    ch = 'T';
                    break;
                }
                case 57: {
                    if (ch >= 'W' && ch < 'Z') {
                        ++ch;
                        break;
                    }
                    ch = 'W';
                    break;
                }
                // Key 48 always enters a space.
                case 48: {
                    ch = ' ';
                    break;
                }
                // Any other code is recorded as -1 and rejected, which also ends a pending
                // multi-tap letter in render.
                default: {
                    action = -1;
                    rejected = true;
                }
            }
            // Rejected keys, over-long input once its last second has passed, and locked input
            // only update lastKey and lastKeyTime; the text stays as it is.
            if (rejected || this.inputText.length() > this.maxInputLength && System.currentTimeMillis() >= this.lastKeyTime + 1000L || this.inputLocked) {
                this.lastKey = action;
                if (this.lastKey != -1) {
                    this.blinkCounter = 0;
                    this.cursorVisible = false;
                }
                this.lastKeyTime = System.currentTimeMillis();
                return;
            }
            // Any accepted key marks the input as changed, so update() searches again one second
            // after the last key.
            this.inputChanged = true;

            // A new letter is appended for the first key, for a different key, or after a gap of
            // more than 1000 ms; at maxInputLength it locks instead.
            if (this.inputEmpty || this.lastKey != action || System.currentTimeMillis() > this.lastKeyTime + 1000L) {
                if (this.inputText.length() >= this.maxInputLength) {
                    this.inputLocked = true;
                } else {
                    this.inputText.append(ch);
                    this.inputEmpty = false;
                }
            } else {
                // The same key within a second replaces the last letter, which is how multi-tap
                // cycles.
                this.inputText.setCharAt(this.inputText.length() - 1, ch);
            }
            this.lastKey = action;
            // An accepted key hides the cursor and restarts the blink count, so the cursor only
            // reappears after blinkPeriod frames.
            if (this.lastKey != -1) {
                this.blinkCounter = 0;
                this.cursorVisible = false;
            }
            this.lastKeyTime = System.currentTimeMillis();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Returns the smallest text width among the items, but never more than 208; the list layouts
     * centre their column on it. Widths 80 and 60 give 60.
     */
    private int measureItems(byte[] items, int fontId) {
        int minimum = 208;
        for (int i = 0; i < items.length; ++i) {
            int width;
            if ((width = this.textRenderer.measureText(this.library.text(items[i]), fontId)) >= minimum) continue;
            minimum = width;
        }
        return minimum;
    }

    private int measureStrings(String[] items, int fontId) {
        int minimum = 208;
        for (int i = 0; i < items.length; ++i) {
            int width;
            // Empty strings are skipped so they can't pull the width down to zero.
            if (items[i].length() == 0 || (width = this.textRenderer.measureText(items[i], fontId)) >= minimum) continue;
            minimum = width;
        }
        return minimum;
    }

    // Chargement progressif, une etape par palier de progression.
    private void loadPreferences() {
        // Runs one loading step per progress value, 10 to 50. With several languages, each step
        // re-checks the record count: a stored record means languageIndex is used, otherwise
        // language 0. With one language, language 0 is always used.
        switch (this.progress) {
            case 0: {
                break;
            }
            // Step 10 decides firstRun. A stored record means the saved "langue" value is restored
            // and the language chooser is skipped; a stored value that isn't a decimal integer
            // makes parseInt throw NumberFormatException, which is not caught here. Without a
            // record, language 0 is loaded and the chooser will be shown.
            case 10: {
                if (this.library.languageCount > 1) {
                    int records = 0;
                    try {
                        // A RecordStoreException leaves records at 0, so the step takes the
                        // no-saved-preferences path.
                        records = this.store.count();
                    }
                    catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                    if (records >= 1) {
                        this.languageIndex = Integer.parseInt(this.store.load("langue"));
                        this.savedLanguage = this.languageIndex;
                        this.library.loadLanguage(this.languageIndex);
                        this.config.firstRun = false;
                    } else {
                        this.library.loadLanguage(0);
                        this.config.firstRun = true;
                    }
                } else {
                    this.library.loadLanguage(0);
                    this.config.firstRun = false;
                }
                break;
            }
            // Step 20 applies the same language that step 10 loaded.
            case 20: {
                if (this.library.languageCount > 1) {
                    int records = 0;
                    try {
                        records = this.store.count();
                    }
                    catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                    if (records >= 1) {
                        this.library.applyLanguage(this.languageIndex);
                    } else {
                        this.library.applyLanguage(0);
                    }
                } else {
                    this.library.applyLanguage(0);
                }
                break;
            }
            // Steps 30 and 40 load author and then category names for that language; initMenus
            // later depends on the categories.
            case 30: {
                if (this.library.languageCount > 1) {
                    int records = 0;
                    try {
                        records = this.store.count();
                    }
                    catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                    if (records >= 1) {
                        this.library.authors = this.library.loadNames(this.languageIndex, "auteurs");
                    } else {
                        this.library.authors = this.library.loadNames(0, "auteurs");
                    }
                } else {
                    this.library.authors = this.library.loadNames(0, "auteurs");
                }
                break;
            }
            case 40: {
                if (this.library.languageCount > 1) {
                    int records = 0;
                    try {
                        records = this.store.count();
                    }
                    catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                    if (records >= 1) {
                        this.library.categories = this.library.loadNames(this.languageIndex, "categories");
                    } else {
                        this.library.categories = this.library.loadNames(0, "categories");
                    }
                } else {
                    this.library.categories = this.library.loadNames(0, "categories");
                }
                break;
            }
            // Step 50 loads entries 20 and 22 for that language.
            case 50: {
                if (this.library.languageCount > 1) {
                    int records = 0;
                    try {
                        records = this.store.count();
                    }
                    catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                    if (records >= 1) {
                        this.library.loadEntry(20, this.languageIndex);
                        this.library.loadEntry(22, this.languageIndex);
                    } else {
                        this.library.loadEntry(20, 0);
                        this.library.loadEntry(22, 0);
                    }
                } else {
                    this.library.loadEntry(20, 0);
                    this.library.loadEntry(22, 0);
                }
                break;
            }
        }
    }

    private void drawProgress(Graphics graphics, int progress) {
        // Centres sprite 1 on the 208 px screen; >> binds weaker than -, so this is (208 - width)
        // / 2.
        int x = 208 - this.library.spriteWidth(1) >> 1;
        int y = 208 - this.library.spriteHeight(1) >> 1;
        this.library.spriteWidth(1);
        this.library.spriteHeight(1);
        this.library.spriteHeight(1);
        // The loading screen paints its own background colour over the black fill made by render.
        graphics.setColor(0x98225C);
        graphics.fillRect(0, 0, 208, 208);
        // Anchor 20 is Graphics.TOP | LEFT, so (x, y) is the sprite's top-left corner.
        SpriteDrawer.draw(graphics, this.library.sprite(1), x, y, 20);
        graphics.setColor(0xFFFFFF);
        // Barre de progression de 120 pixels.
        int width = 120 - 120 * progress / 100;
        // A white strip 2 px high at y + 122 covers the part of the 120 px bar still to load and
        // shrinks from the left: at progress 30 it is 84 px wide and starts at x + 40. From 100 on
        // its width is zero or less, and fillRect draws nothing.
        graphics.fillRect(x + 4 + (120 - width), y + 122, width, 2);
    }

    private void advanceAnimation() {
        if (this.animFrame > 20) {
            this.animFrame = 0;
         }
        this.animFrame += 2;
    }
}
