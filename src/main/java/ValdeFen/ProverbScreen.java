/*
 * Proverb browser for a 240 by 320 screen, run as a numbered state machine in screenState: update
 * advances the current state, render draws it and handleKey turns key codes into cursor moves or
 * state changes. A change made in handleKey usually clears stateReady, and render and handleKey
 * then do nothing until the next update tick has run the new state's entry block, which releases
 * images from ContentLoader. While in state 1, update loads language data one step per tick, keyed
 * on progress. Proverbs reach state 6 from a random pick, an author search or a category, and
 * returnState records where to go back.
 */
package ValdeFen;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStoreException;

// ============================================================================
// main ProverbScreen controller
// ============================================================================
public final class ProverbScreen {

    // ========================================================================
    // fields
    // ========================================================================

    // time the splash screen started
    public long splashStart = 0L;

    // time the loading screen started
    private long        stateStart = System.currentTimeMillis();

    // current screen state
    public int          screenState = 1;

    // state to return to when leaving the proverb screen
    private int         returnState = -1;

    // loading progress 0-100
    private int         progress = 0;

    // animation frame counter for loading state
    private int         animFrame = 0;

    // frame counter used by the title screen
    private int         frameCounter = 0;

    // footer and banner layout of the proverb screen
    private int         layout = -1;

    // layout whose images are released when the proverb screen is left
    private int         lastLayout = -1;

    // current proverb index used in the proverb screen
    private int         proverbIndex = 0;

    // wrapped text currently being displayed for current proverb
    private String      currentText = "";

    // first visible line in current text
    private int         scrollIndex = 0;

    // random number generator for random proverb selection
    private Random      random;

    // main subsystems
    private Settings       settings;
    /**
     * Key-value record store: a record count of one or more tells the loading steps that a
     * language was saved under "langue", and both language screens write that key when a choice is
     * confirmed.
     */
    private RecordStorage  storage;
    /**
     * Wraps, measures and draws text by font number; its static countLines and getLineHeight give
     * the scroll limits and row spacing used throughout this class.
     */
    private TextRenderer   textRenderer;
    private ImageRenderer  imageRenderer;
    /**
     * Holds images, texts, proverb offsets and the author and category names; images are fetched
     * and released by number, and each state's entry block in update frees the numbers it lists.
     */
    private ContentLoader  resources;
    /**
     * Its enabled flag is read on every update tick to keep music going, and is switched by the
     * sound prompt in state 3 and by the items numbered 16 and 17.
     */
    private MidiPlayer     soundPlayer;

    // main menu cursor
    private int         menuCursor = 0;

    // menu scroll offset
    private int         menuScroll = 0;

    // current main menu items
    private byte[]      menuItems;

    // cursor index for the language/music list
    private int         listCursor = 0;

    // items for the language/music list
    private byte[]      listItems;

    // cursor index for option list
    private int         optionCursor = 0;

    // item ids for option list
    private byte[]      optionItems;

    // index of currently selected language
    public int  languageIndex = 0;

    // index of last applied language
    private int  lastLanguage = 0;

    // cursor index for category list
    private int         categoryCursor = 0;

    // scroll offset for category list
    private int         categoryScroll = 0;

    // item ids for category list
    private byte[]      categoryItems;

    // cursor index for search results
    private int         resultCursor = 0;

    // scroll offset for result list
    private int         resultScroll = 0;

    // indices of matching authors after search
    private int[]       searchResults = new int[0];

    // next element in the match list
    private int         matchPos = 0;

    // proverb indices matching the selected category or author
    private Vector      matchIndices = null;

    /**
     * handleTextInput appends a letter only while the buffer is shorter than this; a new letter at
     * 10 characters sets inputLocked instead, though a repeat press inside the one-second window
     * may still change the last letter.
     */
    private int         maxInputLength = 10;

    // flag indicating input value has changed
    public boolean inputChanged = false;

    // user input text buffer for search
    private StringBuffer        inputBuffer = new StringBuffer("");

    // temporary buffer used for display rendering
    private StringBuffer        displayBuffer = null;

    // current input display string
    private String      displayText = "";

    // time of last key press (milliseconds)
    private long   lastKeyTime;

    // last key code received
    private int    lastKey = -1;

    // flag indicating whether input is currently empty
    private boolean inputEmpty = true;

    // lock to prevent input past the maximum length
    private boolean inputLocked = false;

    /**
     * render of state 15 counts frames in blinkCounter and flips cursorVisible when the count
     * reaches this value, so with 5 the cursor shows for 5 frames and hides for 5.
     */
    private int         blinkPeriod = 5;     // half cycle period of blinking cursor

    // blink counter
    private int         blinkCounter = 0;

    // flag visibility of blink cursor
    private boolean     cursorVisible = true;

    // cached item lists are ready
    private boolean     itemsReady = false;

    // set once the current state has released its images and may be drawn
    private boolean     stateReady = true;

    // flag indicating a search is running
    public boolean searching = false;

    // frame of the busy animation shown while searching
    public int  busyFrame = 0;

    // thread started while a search runs
    private RepaintThread busyThread;

    // horizontal marquee offset for long author names
    private int         marqueeOffset = 0;

    // ========================================================================
    // constructor init all cached sub systems
    // ========================================================================
    public ProverbScreen(Settings settings, RecordStorage storage, TextRenderer textRenderer,
                     ImageRenderer imageRenderer, ContentLoader resources, MidiPlayer soundPlayer) {
        this.settings     = settings;
        this.storage      = storage;
        this.textRenderer = textRenderer;
        this.imageRenderer  = imageRenderer;
        this.resources    = resources;
        this.soundPlayer  = soundPlayer;
        // Seeding with the clock makes the random proverb order depend on the start time.
        random       = new Random(System.currentTimeMillis());

        // preload loading screen image
        resources.loadImage(1);
    }

    // ========================================================================
    // update advance the current state once per tick
    // ========================================================================
    public final void update() {
        // keep audio playing when applicable
        if (soundPlayer.enabled) {
            // With sound enabled, each tick either asks the player to play the track chosen by
            // ContentLoader.musicIndex or, while a resume is pending, resumes it; with sound off
            // neither call is made.
            if (!MidiPlayer.isPendingResume()) {
                soundPlayer.play(resources.getMidiFile(ContentLoader.musicIndex), -1, 100);
            } else {
                soundPlayer.resumeIfPending();
            }
        }

        // A state change made in handleKey clears stateReady. The first tick in the new state
        // runs that state's release block and sets stateReady again, which unblocks render and
        // handleKey. States without a release block set the flag on every tick.
        switch (screenState) {

            // splash
            case 0:
                // The splash gives way to loading 2000 ms after splashStart, and stateStart is
                // reset so loading's own two-second minimum counts from here.
                if (System.currentTimeMillis() - splashStart > 2000L) {
                    screenState = 1;
                    stateStart  = System.currentTimeMillis();
                    return;
                }
                break;
            // loading
            case 1:
                // The value 1 means no proverb list has been opened yet. The language screen
                // reloads images 20 and 22 only while returnState still holds it.
                returnState = 1;
                // applyLoadedSettings runs before progress grows, so it sees 0, 10, 20 and so on:
                // tick one does nothing, ticks two to six load texts, offsets, authors, categories
                // and the two localized images, and progress reaches 100 on the tenth tick.
                applyLoadedSettings();
                progress += 10;
                advanceAnim();
                // Leaving needs both the ten loading steps and 2000 ms since stateStart, so a fast
                // device still shows the loading screen for two seconds.
                if (progress >= 100 && System.currentTimeMillis() - stateStart > 2000L) {
                    // Step 10 of applyLoadedSettings set firstLaunch true when there are several
                    // language files and no saved record, which sends the user to the language
                    // list in state 2 before the sound prompt; otherwise the sound prompt comes
                    // first.
                    if (settings.firstLaunch)
                        screenState = 2;
                    else
                        screenState = 3;
                    // The target state is entered with stateReady cleared, so its release block
                    // runs on the next tick.
                    stateReady = false;
                    return;
                }
                break;
            case 2:
                stateReady = true;
                return;
            case 3:
                // The sound prompt frees images 1 and 23 once on entry, while stateReady is still
                // false from the loading exit or the language confirm.
                if (!stateReady) {
                    resources.releaseImage(1);
                    resources.releaseImage(23);
                    stateReady = true;
                    return;
                }
                break;
            case 4:
                // frameCounter grows each tick in state 4 and drives the blinking prompt text in
                // render.
                frameCounter++;
                if (!stateReady) {
                    resources.releaseImage(18);
                    resources.releaseImage(10);
                    resources.releaseImage(13);
                    resources.releaseImage(6);
                    resources.releaseImage(2);
                    // initItems builds the menu, option and category lists here, after the sound
                    // prompt has set soundPlayer.enabled, so the sound item starts as 16 or 17 to
                    // match the answer; itemsReady turns later calls into no-ops.
                    initItems();
                    stateReady = true;
                    return;
                }
                break;
            case 5:
                if (!stateReady) {
                    resources.releaseImage(21);
                    resources.releaseImage(20);
                    resources.releaseImage(22);
                    stateReady = true;
                    return;
                }
                break;
            // proverb
            case 6:
                // handleKey also clears stateReady when it moves to the next match without
                // changing state, so this block runs between proverbs as well as on entry.
                if (!stateReady) {
                    resources.releaseImage(10);
                    resources.releaseImage(12);
                    resources.releaseImage(13);
                    resources.releaseImage(15);
                    resources.releaseImage(16);
                    resources.releaseImage(17);
                    resources.releaseImage(9);
                    resources.releaseImage(9);
                    resources.releaseImage(24);
                    stateReady = true;
                    return;
                }
                break;
            // main menu
            case 7:
                if (frameCounter != 0) frameCounter = 0;
                if (!stateReady) {
                    resources.releaseImage(19);
                    resources.releaseImage(18);
                    resources.releaseImage(8);
                    resources.releaseImage(10);
                    resources.releaseImage(13);
                    // Releases the images of the proverb layout last shown, as recorded in
                    // lastLayout.
                    releaseLayoutImages();
                    stateReady = true;
                    return;
                }
                break;
            case 9:
                stateReady = true;
                return;
            case 10:
                stateReady = true;
                return;
            case 11:
                stateReady = true;
                return;
            case 12:
                stateReady = true;
                return;
            case 13:
                stateReady = true;
                return;
            case 14:
                // This entry block runs when the way in cleared stateReady, as the menu item and
                // the back key of the search screen do.
                if (!stateReady) {
                    resources.releaseImage(12);
                    resources.releaseImage(8);
                    resources.releaseImage(9);
                    resources.releaseImage(24);
                    resources.releaseImage(7);
                    stateReady = true;
                    return;
                }
                break;
            // author search
            case 15:
                // The search screen frees its images on entry but does not return, so the
                // pending-search check below runs on the same tick.
                if (!stateReady) {
                    resources.releaseImage(10);
                    resources.releaseImage(13);
                    resources.releaseImage(15);
                    resources.releaseImage(19);
                    resources.releaseImage(6);
                    releaseLayoutImages();
                    stateReady = true;
                }
                // run the search once typing has paused for a second
                if (inputChanged && System.currentTimeMillis() > lastKeyTime + 1000L) {
                    busyThread = new RepaintThread(this);
                    busyThread.start();
                    // search runs on this calling thread with searching set to true throughout its
                    // loop; the RepaintThread is given this object before it starts, and the
                    // reference is dropped once search returns.
                    search(inputBuffer.toString());
                    inputChanged = false;
                    busyThread = null;
                    // The old cursor and scroll positions belonged to the replaced result array,
                    // so both restart at the top.
                    resultCursor = 0;
                    resultScroll = 0;
                    screenState = 15;
                    return;
                }
                break;
            // category list
            case 16:
                if (!stateReady) {
                    // The category list frees image 10 and the last proverb layout's images on
                    // entry; like state 15 it goes on to the break instead of returning.
                    resources.releaseImage(10);
                    releaseLayoutImages();
                    stateReady = true;
                }
                break;
            case 17:
                stateReady = true;
                return;
            default:
                break;
        }
    }

    // ========================================================================
    // render draw active screen
    // ========================================================================
    public final void render(Graphics g) {
        // Nothing is drawn while stateReady is false, that is between a state change that cleared
        // it and the next update tick that runs the new state's entry block.
        if (!stateReady) return;

        g.setColor(0, 0, 0);
        // The whole 240 by 320 screen is cleared to black first; everything below is placed in
        // these fixed coordinates, with x 120 as the horizontal centre.
        g.fillRect(0, 0, 240, 320);

        switch (screenState) {

            case 0:
                return;

            case 1:
                // Loading draws only the progress bar, and drawProgress paints its own background.
                drawProgress(g, progress);
                return;

            case 2:
                drawFooter(g);
                drawCenteredLabel(g, resources.getImage(6), resources.getText(15), 15, 32);
                // The panel behind the language list is a 216-pixel bar of image 10 centred at
                // (120, 106), the same centre drawStringList uses for its rows.
                drawImageBar(g, resources.getImage(10), (byte) 0, (byte) 1, (byte) 2, FontData.panelFrames, 120, 106, 216);
                // The highlighted row follows languageIndex as handleKey changes it, before any
                // choice is confirmed or loaded.
                drawStringList(g, resources.titles, resources.fileCount, languageIndex, 5, 0);
                drawIllustration(g);
                if (settings.firstLaunch) {
                    ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, false, (byte) 1, (byte) 0);
                    return;
                }
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, false, (byte) 1, (byte) 0);
                return;

            case 3:
                drawFooter(g);
                drawCenteredLabel(g, resources.getImage(6), resources.getText(1), 15, 32);
                drawImageBar(g, resources.getImage(10), (byte) 0, (byte) 1, (byte) 2, FontData.panelFrames, 120, 106, 216);
                textRenderer.drawText(g, resources.getText(22), 120, 106, 2, 18);
                drawIllustration(g);
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, true, (byte) 1, (byte) 0);
                return;

            case 4:
                drawFooter(g);
                drawIllustration(g);
                // The prompt text is drawn when frameCounter mod 10 is 3 or more, so it shows for
                // 7 ticks and hides for 3 in each cycle of 10.
                if (frameCounter % 10 >= 3) {
                    textRenderer.drawText(g, resources.getText(4), 120, 298, 2, 15);
                    return;
                }
                break;

            case 5:
                {
                    drawFooter(g);
                    drawCenteredLabel(g, resources.getImage(6), resources.getText(23), 15, 32);
                    // The panel height of image 8 places the scroll arrows above and below the
                    // panel centre at y 128.
                    int panelHeight = resources.getImage(8).getHeight();
                    drawImageBar(g, resources.getImage(8), (byte) 0, (byte) 1, (byte) 2, FontData.largePanelFrames, 120, 128, 228);
                    if (TextRenderer.countLines(resources.introText) <= 7) {
                        textRenderer.drawTextRange(g, resources.introText, 120, 128 - resources.getImageHeight(8) / 3, 2, 18, scrollIndex, 7);
                    } else {
                        textRenderer.drawTextRange(g, resources.introText, 120 - FontData.arrowFrames[1][3], 128 - resources.getImageHeight(8) / 3, 2, 18, scrollIndex, 7);
                        if (scrollIndex > 0) {
                            ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 1, FontData.arrowFrames, 120 - (FontData.arrowFrames[1][2] >> 1) + 88,
                                    128 - (FontData.arrowFrames[1][3] >> 1) - panelHeight * 2 / 5);
                        }
                        if (scrollIndex + 7 < TextRenderer.countLines(resources.introText)) {
                            ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 2, FontData.arrowFrames, 120 - (FontData.arrowFrames[2][2] >> 1) + 88,
                                    128 - (FontData.arrowFrames[2][3] >> 1) + panelHeight * 1 / 5 + 10);
                        }
                    }
                    drawIllustration(g);
                    ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, false, (byte) 1, (byte) 0);
                    return;
                }

            // proverb
            case 6:
                {
                    drawFooter(g);
                    // The banner is a 228-pixel bar of image 8 centred at (120, 104); the
                    // category, text and author lines below are placed by fractions of image 8's
                    // height around that centre.
                    drawTitleBanner(g, 104, 228);
                    // Each proverbOffsets row holds the category index, the author index, and the
                    // start offset and length of the text in the current language file, in that
                    // order.
                    String categoryName = resources.categories[resources.proverbOffsets[proverbIndex][0]];
                    String author = resources.authors[resources.proverbOffsets[proverbIndex][1]];
                    int widthFactor = 7;
                    if (layout == 0) widthFactor = 6;
                    // An empty currentText means a proverb was just chosen: its text is read and
                    // wrapped once here to 177 pixels in font 18, and kept until handleKey clears
                    // it. Text of more than 5 lines is wrapped again, narrower by two thirds of an
                    // arrow width, so the scroll arrows fit beside it.
                    if (currentText.equals("")) {
                        int startOffset = resources.proverbOffsets[proverbIndex][2];
                        int length = resources.proverbOffsets[proverbIndex][3];
                        String proverbText = resources.readProverbText(resources.fileIds[languageIndex], startOffset, length);
                        currentText = textRenderer.wrapText(proverbText, 177, 18);
                        // leave room for the scroll arrows
                        if (TextRenderer.countLines(currentText) > 5) {
                            currentText = textRenderer.wrapText(proverbText, 177 - FontData.arrowFrames[1][2] * 2 / 3, 18);
                        }
                    }
                    // Five lines show at once; the arrows follow the intro screen's rule, the
                    // first while scrollIndex is above 0 and the second while scrollIndex + 5 is
                    // below the line count.
                    if (TextRenderer.countLines(currentText) > 5) {
                        // the author line leaves room for the arrows too
                        widthFactor = 6;
                        int frameHeight = FontData.largePanelFrames[1][3];
                        if (scrollIndex > 0) {
                            ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 1, FontData.arrowFrames, 120 - (FontData.arrowFrames[1][2] >> 1) + 88,
                                    128 - (FontData.arrowFrames[1][3] >> 1) - frameHeight * 2 / 5 + 7);
                        }
                        if (scrollIndex + 5 < TextRenderer.countLines(currentText)) {
                            ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 2, FontData.arrowFrames, 120 - (FontData.arrowFrames[2][2] >> 1) + 88,
                                    128 - (FontData.arrowFrames[2][3] >> 1) + 8);
                        }
                    }
                    textRenderer.drawText(g, categoryName, 32, 104 - resources.getImageHeight(8) * 9 / 20 + 13, 6, 19);
                    // Five wrapped lines from scrollIndex are drawn, the same count that bounds
                    // scrolling in state 6 of handleKey.
                    textRenderer.drawTextRange(g, currentText, 32, 104 - resources.getImageHeight(8) / 4, 6, 18, scrollIndex, 5);
                    // The author line may be 228 * widthFactor / 9 wide, minus the layout margins;
                    // with widthFactor 7 that is 177 before margins. A wider name scrolls one pixel
                    // per frame and starts again from the right once it has scrolled out.
                    if (textRenderer.measureWidth(author, 18) <= 228 * widthFactor / 9 - FontData.leftMargins[layout] - FontData.rightMargins[layout]) {
                        textRenderer.drawText(g, author, 32 + FontData.leftMargins[layout], 104 + resources.getImageHeight(8) * 9 / 20, 7, 18);
                    } else {
                        textRenderer.drawTextClipped(g, author, 32 + FontData.leftMargins[layout], 104 + resources.getImageHeight(8) * 9 / 20, 7, 18,
                                228 * widthFactor / 9 - FontData.leftMargins[layout] - FontData.rightMargins[layout], -marqueeOffset);
                        marqueeOffset++;
                        if (marqueeOffset == textRenderer.measureWidth(author, 18)) {
                            marqueeOffset = -(240 * widthFactor / 9 - FontData.leftMargins[layout] - FontData.rightMargins[layout]);
                        }
                    }
                    // In random mode, marked by returnState 5, there is no match list, so the
                    // position counter is drawn only for author and category lists. matchPos has
                    // already moved past the proverb on screen, so it reads as a 1-based position:
                    // the first of 4 matches shows "1/4".
                    if (returnState != 5) {
                        textRenderer.drawText(g, new StringBuffer().append(matchPos).append("/").append(matchIndices.size()).toString(),
                                222, 104 - resources.getImageHeight(8) * 9 / 20, 3, 18);
                    }
                    drawIllustration(g);
                    ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, true, (byte) 1, (byte) 0);
                    return;
                }

            // main menu
            case 7:
                drawFooter(g);
                // The menu draws 6 rows 15 pixels apart, centred on y 120 by drawVerticalList.
                drawVerticalList(g, menuItems, menuCursor, 15, 0, 6);
                drawIllustration(g);
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, false, (byte) 1, (byte) 0);
                return;

            case 9:
                drawFooter(g);
                drawCenteredLabel(g, resources.getImage(6), resources.getText(10), 15, 32);
                drawImageBar(g, resources.getImage(10), (byte) 0, (byte) 1, (byte) 2, FontData.panelFrames, 120, 106, 216);
                // Text 30 is lifted a fifth of the panel frame height above the panel centre.
                textRenderer.drawText(g, resources.getText(30), 120, 106 - FontData.panelFrames[0][3] / 5, 2, 18);
                drawIllustration(g);
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), false, true, (byte) 1, (byte) 0);
                return;

            case 10:
                drawFooter(g);
                drawCenteredLabel(g, resources.getImage(6), resources.getText(8), 15, 32);
                drawImageBar(g, resources.getImage(10), (byte) 0, (byte) 1, (byte) 2, FontData.panelFrames, 120, 106, 216);
                // The row count is the list's own length, two entries as initItems builds it.
                drawVerticalList(g, listItems, listCursor, 5, 0, listItems.length);
                drawIllustration(g);
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, true, (byte) 1, (byte) 0);
                return;

            // quit confirmation
            case 11:
                drawFooter(g);
                drawCenteredLabel(g, resources.getImage(6), resources.getText(9), 15, 32);
                drawImageBar(g, resources.getImage(10), (byte) 0, (byte) 1, (byte) 2, FontData.panelFrames, 120, 106, 216);
                textRenderer.drawText(g, resources.getText(21), 120, 106, 2, 18);
                drawIllustration(g);
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, true, (byte) 1, (byte) 0);
                return;

            case 12:
                {
                    drawFooter(g);
                    drawCenteredLabel(g, resources.getImage(6), resources.getText(7), 15, 32);
                    int panelHeight = resources.getImage(8).getHeight();
                    drawImageBar(g, resources.getImage(8), (byte) 0, (byte) 1, (byte) 2, FontData.largePanelFrames, 120, 128, 228);
                    // The same scrolling layout as the intro screen of state 5, with text 28 in
                    // place of the intro text; state 13 repeats it with text 29.
                    if (TextRenderer.countLines(resources.getText(28)) <= 7) {
                        textRenderer.drawTextRange(g, resources.getText(28), 120, 128 - resources.getImageHeight(8) / 3, 2, 18, scrollIndex, 7);
                    } else {
                        textRenderer.drawTextRange(g, resources.getText(28), 120 - FontData.arrowFrames[1][3], 128 - resources.getImageHeight(8) / 3, 2, 18, scrollIndex, 7);
                        if (scrollIndex > 0) {
                            ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 1, FontData.arrowFrames, 120 - (FontData.arrowFrames[1][2] >> 1) + 88,
                                    128 - (FontData.arrowFrames[1][3] >> 1) - panelHeight * 2 / 5);
                        }
                        if (scrollIndex + 7 < TextRenderer.countLines(resources.getText(28))) {
                            ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 2, FontData.arrowFrames, 120 - (FontData.arrowFrames[2][2] >> 1) + 88,
                                    128 - (FontData.arrowFrames[2][3] >> 1) + panelHeight * 1 / 5 + 10);
                        }
                    }
                    drawIllustration(g);
                    ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), false, true, (byte) 1, (byte) 0);
                    return;
                }

            case 13:
                {
                    drawFooter(g);
                    drawCenteredLabel(g, resources.getImage(6), resources.getText(6), 15, 32);
                    int panelHeight = resources.getImage(8).getHeight();
                    drawImageBar(g, resources.getImage(8), (byte) 0, (byte) 1, (byte) 2, FontData.largePanelFrames, 120, 128, 228);
                    if (TextRenderer.countLines(resources.getText(29)) <= 7) {
                        textRenderer.drawTextRange(g, resources.getText(29), 120, 128 - resources.getImageHeight(8) / 3, 2, 18, scrollIndex, 7);
                    } else {
                        textRenderer.drawTextRange(g, resources.getText(29), 120 - FontData.arrowFrames[1][3], 128 - resources.getImageHeight(8) / 3, 2, 18, scrollIndex, 7);
                        if (scrollIndex > 0) {
                            ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 1, FontData.arrowFrames, 120 - (FontData.arrowFrames[1][2] >> 1) + 88,
                                    128 - (FontData.arrowFrames[1][3] >> 1) - panelHeight * 2 / 5);
                        }
                        if (scrollIndex + 7 < TextRenderer.countLines(resources.getText(29))) {
                            ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 2, FontData.arrowFrames, 120 - (FontData.arrowFrames[2][2] >> 1) + 88,
                                    128 - (FontData.arrowFrames[2][3] >> 1) + panelHeight * 1 / 5 + 10);
                        }
                    }
                    drawIllustration(g);
                    ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), false, true, (byte) 1, (byte) 0);
                    return;
                }

            case 14:
                drawFooter(g);
                drawCenteredLabel(g, resources.getImage(6), resources.getText(24), 15, 32);
                drawImageBar(g, resources.getImage(10), (byte) 0, (byte) 1, (byte) 2, FontData.panelFrames, 120, 106, 216);
                // The option list holds the ids 25 and 26, drawn as plain text rows inside the
                // panel.
                drawVerticalList(g, optionItems, optionCursor, 5, 0, optionItems.length);
                drawIllustration(g);
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, true, (byte) 1, (byte) 0);
                return;

            // author search
            case 15:
                // Any exception while drawing the search screen ends this frame without drawing
                // the rest of it.
                try {
                    drawFooter(g);
                    drawCenteredLabel(g, resources.getImage(6), resources.getText(27), 15, 32);
                    int panelHeight = resources.getImage(8).getHeight();
                    drawImageBar(g, resources.getImage(8), (byte) 0, (byte) 1, (byte) 2, FontData.largePanelFrames, 120, 128, 228);
                    // The input field is a 182-pixel bar of image 9 centred 5/7 of the half panel
                    // height above the panel centre, and the typed text is drawn at that same
                    // height.
                    drawImageBar(g, resources.getImage(9), (byte) 0, (byte) 1, (byte) 2, FontData.inputFrames, 120, 128 - (panelHeight >> 1) * 5 / 7, 182);
                    // Both arrows appear whenever there are more than 6 results, since scrolling
                    // rotates the result array and so has no first or last window.
                    if (searchResults.length > 6) {
                        ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 1, FontData.arrowFrames, 120 - (FontData.arrowFrames[1][2] >> 1) + 88,
                                128 - (FontData.arrowFrames[1][3] >> 1) - panelHeight * 1 / 5);
                        ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 2, FontData.arrowFrames, 120 - (FontData.arrowFrames[2][2] >> 1) + 88,
                                128 - (FontData.arrowFrames[2][3] >> 1) + panelHeight * 1 / 5 + 10);
                    }
                    // Within a second of a letter key, while cursorVisible is true, the last
                    // letter is hidden, so the letter still being cycled blinks; outside that
                    // window, or after a delete with -3, the visible phase adds an underscore
                    // cursor instead. handleTextInput hides the cursor on each letter or delete
                    // key, so a fresh letter is first shown steadily for blinkPeriod frames.
                    displayBuffer = new StringBuffer(inputBuffer.toString());
                    displayText = "";
                    if (cursorVisible) {
                        if (System.currentTimeMillis() <= lastKeyTime + 1000L && lastKey != -3 && lastKey != -1 && !inputLocked) {
                            if (displayBuffer.length() > 0) {
                                displayText = new String(displayBuffer.deleteCharAt(displayBuffer.length() - 1));
                            }
                        } else {
                            displayText = new StringBuffer().append(new String(displayBuffer)).append("_").toString();
                        }
                    } else {
                        displayText = new String(displayBuffer);
                    }
                    blinkCounter++;
                    if (blinkCounter == blinkPeriod) {
                        cursorVisible = !cursorVisible;
                        blinkCounter = 0;
                    }
                    // The x position comes from the full buffer, plus the underscore outside the
                    // window, not from displayText, so the text stays in place while a letter or
                    // the cursor blinks.
                    if (System.currentTimeMillis() <= lastKeyTime + 1000L && lastKey != -3 && lastKey != -1 && !inputLocked) {
                        textRenderer.drawText(g, displayText, 120 - (textRenderer.measureWidth(inputBuffer.toString(), 16) >> 1),
                                128 - (panelHeight >> 1) * 5 / 7, 8, 16);
                    } else {
                        textRenderer.drawText(g, displayText,
                                120 - (textRenderer.measureWidth(new StringBuffer().append(inputBuffer.toString()).append("_").toString(), 16) >> 1),
                                128 - (panelHeight >> 1) * 5 / 7, 8, 16);
                    }
                    // While searching, the busy animation frame busyFrame replaces the result
                    // list.
                    if (searching) {
                        ImageRenderer.drawFrame(g, resources.getImage(24), (byte) busyFrame, FontData.busyFrames, 120 - (FontData.busyFrames[busyFrame][2] >> 1),
                                128 - (FontData.busyFrames[busyFrame][3] >> 1) + panelHeight * 1 / 9);
                    } else {
                        // Six result rows are drawn from the rotated array's first element onward.
                        drawResultList(g, searchResults, resultCursor, 0, 0, 6);
                    }
                    drawIllustration(g);
                    ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, true, (byte) 1, (byte) 0);
                    return;
                } catch (Exception ignored) {
                    return;
                }

            // category list
            case 16:
                drawFooter(g);
                drawVerticalList(g, categoryItems, categoryCursor, 15, 0, 6);
                drawIllustration(g);
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, true, (byte) 1, (byte) 0);
                break;

            case 17:
                drawFooter(g);
                drawCenteredLabel(g, resources.getImage(6), resources.getText(15), 15, 32);
                drawImageBar(g, resources.getImage(10), (byte) 0, (byte) 1, (byte) 2, FontData.panelFrames, 120, 106, 216);
                // The same screen as state 2, reached from the menu or the options list instead of
                // from loading.
                drawStringList(g, resources.titles, resources.fileCount, languageIndex, 5, 0);
                drawIllustration(g);
                if (settings.firstLaunch) {
                    ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, false, (byte) 1, (byte) 0);
                    return;
                }
                ImageRenderer.drawSoftKeyIcons(g, resources.getImage(2), true, false, (byte) 1, (byte) 0);
                return;

            default:
                break;
        }
    }

    // ========================================================================
    // handleKey process a single key code from user
    // ========================================================================
    public final void handleKey(int keyCode) {

        // Keys pressed after a state change that cleared stateReady are dropped until the next
        // update tick sets it again.
        if (!stateReady) return;

        switch (screenState) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                // KEY_NUM2 or -1 moves back and KEY_NUM8 or -2 moves forward, both wrapping: with
                // 3 files, moving back from 0 gives (0 - 1 + 3) % 3 = 2.
                if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) languageIndex = (languageIndex - 1 + resources.fileCount) % resources.fileCount;
                if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) languageIndex = (languageIndex + 1) % resources.fileCount;
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    // On first launch a confirm leads to the sound prompt and ends first-launch
                    // mode; otherwise it opens the options list of state 10 when initItems built
                    // one with more than one entry, else the menu.
                    if (settings.firstLaunch) {
                        stateReady = false;
                        screenState = 3;
                        settings.firstLaunch = false;
                    } else {
                        stateReady = false;
                        if (listItems.length > 1) screenState = 10; else screenState = 7;
                    }
                    // Data is reloaded only when the chosen language differs from the one in use:
                    // all texts, offsets, name lists and images are dropped and reloaded from
                    // fileIds[languageIndex], and settings.languageChanged is called last.
                    if (lastLanguage != languageIndex) {
                        lastLanguage = languageIndex;
                        resources.release();
                        resources.releaseAllImages();
                        resources.loadTexts(resources.fileIds[languageIndex]);
                        resources.loadProverbOffsets(resources.fileIds[languageIndex]);
                        resources.categories = resources.loadStrings(resources.fileIds[languageIndex], "categories");
                        resources.authors = resources.loadStrings(resources.fileIds[languageIndex], "auteurs");
                        if (returnState == 1) {
                            resources.loadLocalizedImage(20, resources.fileIds[languageIndex]);
                            resources.loadLocalizedImage(22, resources.fileIds[languageIndex]);
                        }
                        settings.languageChanged();
                    }
                    // The chosen file id is written under "langue" and saved on each confirm, even
                    // when the language did not change; a failed save is printed and otherwise
                    // ignored.
                    storage.put("langue", String.valueOf(resources.fileIds[languageIndex]));
                    try {
                        storage.save();
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                }
                // Key -7 leaves only after the first launch; during it a language has to be
                // confirmed.
                if (keyCode == -7 && !settings.firstLaunch) {
                    stateReady = false;
                    if (listItems.length > 1) {
                        System.out.println();
                        return;
                    }
                    screenState = 7;
                    return;
                }
                break;
            case 3:
                switch (keyCode) {
                    // Key -7 answers the sound prompt with music off and the confirm keys with
                    // music on; both lead to state 4, where initItems reads the answer.
                    case -7:
                        soundPlayer.enabled = false;
                        stateReady = false;
                        screenState = 4;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        soundPlayer.enabled = true;
                        stateReady = false;
                        screenState = 4;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // Any key leaves state 4 for the intro text of state 5.
                stateReady = false;
                screenState = 5;
                return;
            case 5:
                // Scrolling stops at the line count minus 7, the last position that still fills
                // all 7 rows.
                if ((keyCode == Canvas.KEY_NUM2 || keyCode == -1) && scrollIndex > 0) scrollIndex--;
                if ((keyCode == Canvas.KEY_NUM8 || keyCode == -2) && scrollIndex < TextRenderer.countLines(resources.introText) - 7) scrollIndex++;
                if (keyCode != Canvas.KEY_NUM5 && keyCode != -5 && keyCode != -6) break;
                // show a random proverb
                layout = 1;
                // A random int is reduced by absolute value and modulo the proverb count to pick a
                // proverb; clearing currentText and scrollIndex makes render read and wrap the new
                // text.
                proverbIndex = Math.abs(random.nextInt()) % resources.proverbOffsets.length;
                currentText = "";
                scrollIndex = 0;
                // returnState 5 marks random mode: render hides the counter, a confirm in state 6
                // goes to the menu and -7 goes back to the intro.
                returnState = 5;
                stateReady = false;
                screenState = 6;
                return;
            case 6:
                // Recording the layout on each key lets releaseLayoutImages, run on entry to
                // states 7, 15 and 16, free the images of the layout last shown.
                lastLayout = layout;
                if ((keyCode == Canvas.KEY_NUM2 || keyCode == -1) && scrollIndex > 0) scrollIndex--;
                if ((keyCode == Canvas.KEY_NUM8 || keyCode == -2) && scrollIndex < TextRenderer.countLines(currentText) - 5) scrollIndex++;
                // In random mode a confirm goes to the menu; at the end of a match list it returns
                // to returnState; otherwise it shows the next match and stays in state 6, with
                // stateReady cleared so update reruns this state's entry block. With 3 matches,
                // opening shows the first and sets matchPos to 1; two confirms show the other two,
                // and a third, with matchPos 3, returns to the list.
                if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == -6) {
                    marqueeOffset = 0;
                    if (returnState == 5) {
                        currentText = "";
                        scrollIndex = 0;
                        stateReady = false;
                        screenState = 7;
                    } else if (matchPos >= matchIndices.size()) {
                        currentText = "";
                        scrollIndex = 0;
                        stateReady = false;
                        screenState = returnState;
                    } else {
                        layout = 1;
                        proverbIndex = ((Integer) matchIndices.elementAt(matchPos++)).intValue();
                        currentText = "";
                        scrollIndex = 0;
                        stateReady = false;
                    }
                }
                // -7 returns to the state held in returnState: 5 in random mode, 15 or 16 for match
                // lists.
                if (keyCode == -7) {
                    marqueeOffset = 0;
                    stateReady = false;
                    screenState = returnState;
                    return;
                }
                break;
            case 7:
                // initItems builds menuItems with 6 entries in both of its branches, so the cursor
                // wraps within them; the rotating branch, which keeps menuScroll between 0 and 5,
                // comes into play only for a longer list.
                if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
                    if (6 == menuItems.length)
                        menuCursor = (menuCursor - 1 + menuItems.length) % menuItems.length;
                    else {
                        menuScroll--;
                        if (menuScroll < 0) {
                            menuScroll = 0;
                            menuItems = rotateRight(menuItems);
                        } else
                            menuCursor = (menuCursor - 1 + menuItems.length) % menuItems.length;
                    }
                }
                if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
                    if (6 == menuItems.length)
                        menuCursor = (menuCursor + 1) % menuItems.length;
                    else {
                        menuScroll++;
                        if (menuScroll > 5) {
                            menuScroll = 5;
                            menuItems = rotateLeft(menuItems);
                        } else
                            menuCursor = (menuCursor + 1) % menuItems.length;
                    }
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) break;
                // Menu item ids double as the text ids of their labels and pick the target: 24
                // goes to state 14, 10 to 9, 8 to 10, 6 to 13, 7 to 12, 9 to 11 and 15 to 17,
                // while 16 and 17 toggle sound in place.
                switch (menuItems[menuCursor]) {
                    case 6:
                        stateReady = false;
                        screenState = 13;
                        break;
                    case 7:
                        stateReady = false;
                        screenState = 12;
                        break;
                    case 8:
                        stateReady = false;
                        screenState = 10;
                        break;
                    case 9:
                        stateReady = false;
                        screenState = 11;
                        break;
                    case 10:
                        stateReady = false;
                        screenState = 9;
                        break;
                    case 15:
                        stateReady = false;
                        screenState = 17;
                        break;
                    case 16:
                    case 17:
                        // The item id is swapped between 16 and 17 to match the new sound setting,
                        // which changes the label getText returns for that row; stop is called
                        // only when turning sound off, and turning it on leaves update to start
                        // playback on the next tick.
                        if (soundPlayer.enabled) {
                            soundPlayer.enabled = false;
                            soundPlayer.stop();
                            menuItems[menuCursor] = 17;
                            break;
                        }
                        soundPlayer.enabled = true;
                        menuItems[menuCursor] = 16;
                        break;
                    case 24:
                        stateReady = false;
                        screenState = 14;
                        break;
                    default:
                        break;
                }
                return;
            case 9:
                if (keyCode == -7) {
                    stateReady = false;
                    screenState = 7;
                    return;
                }
                break;
            case 10:
                if (keyCode == Canvas.KEY_NUM2 || keyCode == -1)
                    listCursor = (listCursor - 1 + listItems.length) % listItems.length;
                if (keyCode == Canvas.KEY_NUM8 || keyCode == -2)
                    listCursor = (listCursor + 1) % listItems.length;
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    // Id 15 opens the language list, and 16 and 17 toggle sound as in the menu.
                    // Clearing stateReady keeps state 10, so input and drawing pause only until
                    // update sets the flag again on the next tick.
                    switch (listItems[listCursor]) {
                        case 15:
                            stateReady = false;
                            screenState = 17;
                            break;
                        case 16:
                        case 17:
                            if (soundPlayer.enabled) {
                                stateReady = false;
                                soundPlayer.enabled = false;
                                soundPlayer.stop();
                                listItems[listCursor] = 17;
                                break;
                            }
                            stateReady = false;
                            soundPlayer.enabled = true;
                            listItems[listCursor] = 16;
                            break;
                        default:
                            break;
                    }
                }
                // Going back to the menu resets listCursor, so the options list opens on its first
                // entry next time.
                if (keyCode == -7) {
                    screenState = 7;
                    listCursor = 0;
                    return;
                }
                break;
            case 11:
                if (keyCode == -7) {
                    stateReady = false;
                    screenState = 7;
                    return;
                }
                if (keyCode != -6 && keyCode != -5 && keyCode != Canvas.KEY_NUM5) break;
                // Sound is stopped before exitRequested is raised; nothing in this class reads
                // that flag.
                if (soundPlayer.enabled) {
                    soundPlayer.enabled = false;
                    soundPlayer.stop();
                }
                settings.exitRequested = true;
                return;
            case 12:
                // Scrolling is enabled only when text 28 runs past the 7 visible lines.
                if (TextRenderer.countLines(resources.getText(28)) > 7) {
                    if ((keyCode == Canvas.KEY_NUM2 || keyCode == -1) && scrollIndex > 0) scrollIndex--;
                    if ((keyCode == Canvas.KEY_NUM8 || keyCode == -2) && scrollIndex < TextRenderer.countLines(resources.getText(28)) - 7) scrollIndex++;
                }
                // Leaving resets scrollIndex, which states 5, 6, 12 and 13 share.
                if (keyCode == -7) {
                    scrollIndex = 0;
                    stateReady = false;
                    screenState = 7;
                    return;
                }
                break;
            case 13:
                if (TextRenderer.countLines(resources.getText(29)) > 7) {
                    if ((keyCode == Canvas.KEY_NUM2 || keyCode == -1) && scrollIndex > 0) scrollIndex--;
                    if ((keyCode == Canvas.KEY_NUM8 || keyCode == -2) && scrollIndex < TextRenderer.countLines(resources.getText(29)) - 7) scrollIndex++;
                }
                if (keyCode == -7) {
                    scrollIndex = 0;
                    stateReady = false;
                    screenState = 7;
                    return;
                }
                break;
            case 14:
                if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) optionCursor = (optionCursor - 1 + optionItems.length) % optionItems.length;
                if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) optionCursor = (optionCursor + 1) % optionItems.length;
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    switch (optionItems[optionCursor]) {
                        case 25:
                            // The search starts with no results and inputChanged set, so update
                            // runs an empty-prefix search a second after the last key.
                            searchResults = new int[0];
                            inputChanged = true;
                            stateReady = false;
                            screenState = 15;
                            break;
                        case 26:
                            stateReady = false;
                            screenState = 16;
                            break;
                        default:
                            break;
                    }
                }
                if (keyCode == -7) {
                    screenState = 7;
                    listCursor = 0;
                    return;
                }
                break;
            case 15:
                try {
                    // Each key first goes through handleTextInput, so digit keys type letters; the
                    // codes tested below fall to its default case and type nothing.
                    handleTextInput(keyCode);
                    if (keyCode == -1) {
                        marqueeOffset = 0;
                        if (searchResults.length > 0) {
                            // Up to 6 results the cursor simply wraps. With more, resultScroll
                            // follows the cursor's row from 0 to 5, and moving past either edge
                            // rotates the array instead: with 8 results and both at 5, a -2 press
                            // pushes resultScroll to 6, which is reset to 5 while rotateLeft
                            // brings the next author into the last row.
                            if (6 >= searchResults.length)
                                resultCursor = (resultCursor - 1 + searchResults.length) % searchResults.length;
                            else {
                                resultScroll--;
                                if (resultScroll < 0) {
                                    resultScroll = 0;
                                    searchResults = rotateRight(searchResults);
                                } else
                                    resultCursor = (resultCursor - 1 + searchResults.length) % searchResults.length;
                            }
                        }
                    }
                    if (keyCode == -2) {
                        marqueeOffset = 0;
                        if (searchResults.length > 0) {
                            if (6 >= searchResults.length)
                                resultCursor = (resultCursor + 1) % searchResults.length;
                            else {
                                resultScroll++;
                                // In this branch there are more than 6 results, so both length
                                // tests pass and only resultScroll <= 5 decides between moving the
                                // cursor and rotating.
                                if (resultScroll <= 5 && (searchResults.length >= 6 || resultScroll <= searchResults.length - 1))
                                    resultCursor = (resultCursor + 1) % searchResults.length;
                                else {
                                    if (searchResults.length < 6 && resultScroll > searchResults.length - 1)
                                        resultScroll = searchResults.length - 1;
                                    else
                                        resultScroll = 5;
                                    searchResults = rotateLeft(searchResults);
                                }
                            }
                        }
                    }
                    // KEY_NUM5 is left out of confirm here because it types letters on this screen.
                    if (keyCode == -6 || keyCode == -5) {
                        marqueeOffset = 0;
                        if (searchResults.length > 0) {
                            // The proverbs of the author under the cursor become the match list,
                            // and returnState becomes 15 so -7 or the end of the list comes back
                            // here with the results kept; an author with no proverbs leaves the
                            // screen unchanged.
                            buildAuthorMatches(searchResults[resultCursor]);
                            if (matchIndices != null && matchIndices.size() > 0) {
                                layout = 1;
                                matchPos = 0;
                                proverbIndex = ((Integer) matchIndices.elementAt(matchPos++)).intValue();
                                currentText = "";
                                scrollIndex = 0;
                                returnState = screenState;
                                stateReady = false;
                                screenState = 6;
                            }
                        }
                    }
                    // Key -7 discards the typed text and the results; a later entry through option
                    // 25 starts again from a new empty array.
                    if (keyCode == -7) {
                        listCursor = 0;
                        stateReady = false;
                        inputBuffer = new StringBuffer("");
                        searchResults = null;
                        screenState = 14;
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 16:
                // Like the long-menu branch, categoryScroll follows the cursor row from 0 to 5 and
                // moving beyond it rotates categoryItems, so the value under the cursor, not its
                // position, names the category.
                if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
                    categoryScroll--;
                    if (categoryScroll < 0) {
                        categoryScroll = 0;
                        categoryItems = rotateRight(categoryItems);
                    } else
                        categoryCursor = (categoryCursor - 1 + categoryItems.length) % categoryItems.length;
                }
                if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
                    categoryScroll++;
                    if (categoryScroll > 5) {
                        categoryScroll = 5;
                        categoryItems = rotateLeft(categoryItems);
                    } else
                        categoryCursor = (categoryCursor + 1) % categoryItems.length;
                }
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    // Opening a category follows the author path: the match list is built, the
                    // first match shown and returnState set to 16.
                    buildCategoryMatches(categoryItems[categoryCursor]);
                    if (matchIndices != null && matchIndices.size() > 0) {
                        layout = 1;
                        matchPos = 0;
                        proverbIndex = ((Integer) matchIndices.elementAt(matchPos++)).intValue();
                        currentText = "";
                        scrollIndex = 0;
                        returnState = screenState;
                        listCursor = 0;
                        screenState = 6;
                    }
                }
                if (keyCode == -7) {
                    listCursor = 0;
                    screenState = 14;
                }
                break;
            case 17:
                // Works like state 2 apart from the back key, which here restores the language in
                // use.
                if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) languageIndex = (languageIndex - 1 + resources.fileCount) % resources.fileCount;
                if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) languageIndex = (languageIndex + 1) % resources.fileCount;
                if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    if (settings.firstLaunch) {
                        stateReady = false;
                        screenState = 3;
                        settings.firstLaunch = false;
                    } else {
                        stateReady = false;
                        if (listItems.length > 1)
                            screenState = 10;
                        else
                            screenState = 7;
                    }
                    if (lastLanguage != languageIndex) {
                        lastLanguage        = languageIndex;
                        resources.release();
                        resources.releaseAllImages();
                        resources.loadTexts(resources.fileIds[languageIndex]);
                        resources.loadProverbOffsets(resources.fileIds[languageIndex]);
                        resources.categories = resources.loadStrings(resources.fileIds[languageIndex], "categories");
                        resources.authors   = resources.loadStrings(resources.fileIds[languageIndex], "auteurs");
                        if (returnState == 1) {
                            resources.loadLocalizedImage(20, resources.fileIds[languageIndex]);
                            resources.loadLocalizedImage(22, resources.fileIds[languageIndex]);
                        }
                        settings.languageChanged();
                    }
                    // As in state 2, the chosen file id is saved under "langue" on each confirm.
                    storage.put("langue", String.valueOf(resources.fileIds[languageIndex]));
                    try {
                        storage.save();
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                }
                if (keyCode == -7 && !settings.firstLaunch) {
                    stateReady = false;
                    if (listItems.length > 1) {
                        // Back keeps the language in use and returns to the options list.
                        languageIndex = lastLanguage;
                        screenState = 10;
                        return;
                    }
                    screenState = 7;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // ========================================================================
    // rotateRight / rotateLeft circular shift for scrolling lists
    // ========================================================================
    private static byte[] rotateRight(byte[] arr) {
        // Shifts each element one place towards the end in place and moves the last to the front,
        // returning the same array: {1, 2, 3} becomes {3, 1, 2}.
        byte last = arr[arr.length - 1];
        for (int i = arr.length - 1; i > 0; i--) arr[i] = arr[i - 1];
        arr[0] = last;
        return arr;
    }

    /**
     * The opposite shift, also in place: {1, 2, 3} becomes {2, 3, 1}.
     */
    private static byte[] rotateLeft(byte[] arr) {
        byte first = arr[0];
        for (int i = 0; i < arr.length - 1; i++) arr[i] = arr[i + 1];
        arr[arr.length - 1] = first;
        return arr;
    }

    /**
     * int overload of the same shift, used to scroll the search results.
     */
    private static int[] rotateRight(int[] arr)
        {
        int last = arr[arr.length-1];
        for (int i = arr.length-1;i > 0; i--)
            arr[i] = arr[i-1];
        arr[0] = last;
        return arr;
        }

    private static int[] rotateLeft(int[] arr)
        {
        int first = arr[0];
        for (int i = 0;i < arr.length-1; i++)
            arr[i] = arr[i+1];
        arr[arr.length-1] = first;
        return arr;
        }

    // ========================================================================
    // initItems build static item lists (menus, options, categories)
    // ========================================================================
    private void initItems() {
        // Runs once; each item number serves both as a text id for getText and as a menu code in
        // handleKey.
        if (!itemsReady) {
            // With several language files the menu gets item 8, which opens the two-entry options
            // list of language choice (15) and sound toggle (16 or 17); with one file there is no
            // language choice, the sound toggle sits in the menu itself and listItems is not
            // built.
            if (resources.fileCount > 1) {
                menuItems = new byte[6];
                menuItems[0] = 24;
                menuItems[1] = 10;
                menuItems[2] = 8;
                menuItems[3] = 6;
                menuItems[4] = 7;
                menuItems[5] = 9;

                listItems = new byte[2];
                listItems[0] = 15;

                if (soundPlayer.enabled) listItems[1] = 16; else listItems[1] = 17;

            } else {
                menuItems = new byte[6];
                menuItems[0] = 24;
                if (soundPlayer.enabled) menuItems[1] = 16; else menuItems[1] = 17;
                menuItems[2] = 10;
                menuItems[3] = 7;
                menuItems[4] = 6;
                menuItems[5] = 9;
            }
            optionItems = new byte[2];
            optionItems[0] = 25;
            optionItems[1] = 26;
            // categoryItems starts as 0 to n - 1, one id per category name; rotation while
            // scrolling reorders the values, which stay category indices.
            categoryItems = new byte[resources.categories.length];

            for (int i = 0; i < resources.categories.length; i++)
                categoryItems[i] = (byte) i;
            itemsReady = true;
        }
    }

    // ========================================================================
    // drawVerticalList draw list of items arranged vertically
    // ========================================================================
    private void drawVerticalList(Graphics g, byte[] items, int cursor, int lineGap, int yOffset, int rowCount) {
        // The menu (state 7) and the category list (state 16) draw labelled image rows; the lists
        // of states 10, 14 and 15 draw plain text rows with an arrow before the cursor row.
        if (screenState != 10 && screenState != 14 && screenState != 15) {
            for (int i = 0; i < rowCount; i++) {
                // The shift binds after the addition, so the block of rowCount lines plus the gaps
                // between them is centred on y 120, and row i sits i line-plus-gap steps below the
                // block's top.
                int y = 120 - yOffset - (rowCount * TextRenderer.getLineHeight(15) + (rowCount - 1) * lineGap >> 1)
                        + i * (lineGap + TextRenderer.getLineHeight(15));
                // The arrows above the first row and below the last appear only when there are
                // more items than rows.
                if (i == 0 && items.length > rowCount)
                    ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 1, FontData.arrowFrames, 120 - (FontData.arrowFrames[1][2] >> 1), y - lineGap - FontData.arrowFrames[1][3]);
                int imgInd;
                // Image 7 marks the cursor row and image 6 the others, each centred horizontally
                // by drawCenteredLabel.
                if (i == cursor)
                    imgInd = 7;
                else
                    imgInd = 6;
                if (screenState == 7)
                    drawCenteredLabel(g, resources.getImage(imgInd), resources.getText(items[i]), 15, y + (resources.getImage(7).getHeight() >> 1));
                else if (screenState == 16)
                    drawCenteredLabel(g, resources.getImage(imgInd), resources.categories[items[i]], 15, y + (resources.getImage(7).getHeight() >> 1));
                if (i == rowCount - 1 && items.length > rowCount)
                    ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 2, FontData.arrowFrames, 120 - (FontData.arrowFrames[2][2] >> 1), y + lineGap + TextRenderer.getLineHeight(15));
            }
        } else {
            int fontIndex = 16;
            int maxW = maxWidth(items, 16);
            for (int i = 0; i < rowCount; i++) {
                // the row height follows the font chosen for the previous row
                int y = 106 - yOffset - (rowCount * TextRenderer.getLineHeight(fontIndex) + (rowCount - 1) * lineGap >> 1)
                        + i * (lineGap + TextRenderer.getLineHeight(fontIndex));
                if (i == cursor) {
                    ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 0, FontData.arrowFrames, 120 - (maxW >> 1) - FontData.arrowFrames[0][2] * 2,
                            y + (TextRenderer.getLineHeight(fontIndex) >> 1) - (FontData.arrowFrames[0][3] >> 1));
                    fontIndex = 17;
                } else {
                    fontIndex = 16;
                }
                // 240 - maxW >> 1 parses as (240 - maxW) >> 1, so all rows share one left edge;
                // with maxW 80 that edge is x 80, and the cursor arrow sits two arrow widths left
                // of it.
                textRenderer.drawText(g, resources.getText(items[i]), 240 - maxW >> 1, y, 6, fontIndex);
            }
        }
    }

    // ========================================================================
    // drawResultList draw list of search results
    // ========================================================================
    private void drawResultList(Graphics g, int[] items, int cursor, int lineGap, int yOffset, int rowCount) {
        // Rows are centred on y 144, and drawing stops early when there are fewer results than
        // rowCount.
        int fontIndex = 16;
        for (int i = 0; i < rowCount; i++) {
            if (i >= items.length) return;
            int y = 144 - yOffset - (rowCount * TextRenderer.getLineHeight(fontIndex) + (rowCount - 1) * lineGap >> 1)
                    + i * (lineGap + TextRenderer.getLineHeight(fontIndex));
            if (i == cursor) {
                ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 0, FontData.arrowFrames, 48 - FontData.arrowFrames[0][2] * 2,
                        y + (TextRenderer.getLineHeight(fontIndex) >> 1) - (FontData.arrowFrames[0][3] >> 1));
                fontIndex = 17;
            } else {
                fontIndex = 16;
            }
            // Rows before the last allow 136 pixels and the last row 102; wider names are clipped,
            // and only the cursor row scrolls, one pixel per frame, restarting at -144 or -210
            // once the offset equals the name's width.
            if (i < rowCount - 1) {
                if (textRenderer.measureWidth(resources.authors[items[i]], fontIndex) <= 136)
                    textRenderer.drawText(g, resources.authors[items[i]], 48, y, 6, fontIndex);
                else if (i == cursor) {
                    textRenderer.drawTextClipped(g, resources.authors[items[i]], 48, y, 6, fontIndex, 136, -marqueeOffset);
                    marqueeOffset++;
                    if (marqueeOffset == textRenderer.measureWidth(resources.authors[items[i]], fontIndex))
                        marqueeOffset = -144;
                } else
                    textRenderer.drawTextClipped(g, resources.authors[items[i]], 48, y, 6, fontIndex, 136, 0);
            } else if (textRenderer.measureWidth(resources.authors[items[i]], fontIndex) <= 102)
                textRenderer.drawText(g, resources.authors[items[i]], 48, y, 6, fontIndex);
            else if (i == cursor) {
                textRenderer.drawTextClipped(g, resources.authors[items[i]], 48, y, 6, fontIndex, 102, -marqueeOffset);
                marqueeOffset++;
                if (marqueeOffset == textRenderer.measureWidth(resources.authors[items[i]], fontIndex))
                    marqueeOffset = -210;
            } else
                textRenderer.drawTextClipped(g, resources.authors[items[i]], 48, y, 6, fontIndex, 102, 0);
        }
    }

    // ========================================================================
    // drawStringList draw list of plain strings (e.g., language titles)
    // ========================================================================
    private void drawStringList(Graphics g, String[] items, int rowCount, int cursor, int lineGap, int yOffset) {
        // rowCount is the language count and cursor the selected language; the cursor row switches
        // to font 17.
        int fontIndex = 16;
        // The width from maxWidth in font 16, which skips empty titles, fixes the common left edge
        // (240 - maxW) >> 1 for every title row.
        int maxW = maxWidth(items, 16);
        for (int i = 0; i < rowCount; i++) {
            int y = 106 - yOffset - (rowCount * TextRenderer.getLineHeight(fontIndex) + (rowCount - 1) * lineGap >> 1)
                    + i * (lineGap + TextRenderer.getLineHeight(fontIndex));
            if (i == cursor) {
                ImageRenderer.drawFrame(g, resources.getImage(23), (byte) 0, FontData.arrowFrames, 120 - (maxW >> 1) - FontData.arrowFrames[0][2] * 2,
                        y + (TextRenderer.getLineHeight(fontIndex) >> 1) - (FontData.arrowFrames[0][3] >> 1));
                fontIndex = 17;
            } else {
                fontIndex = 16;
            }
            textRenderer.drawText(g, items[i], 240 - maxW >> 1, y, 6, fontIndex);
        }
    }

    // ========================================================================
    // applyLoadedSettings load language dependent data step by step
    // ========================================================================
    private void applyLoadedSettings() {
        // Each loading tick calls this with the current progress, so in one loading pass each case
        // runs once, in the order 10 to 50; any other value does nothing.
        switch (progress) {
            case 0:
                return;

            // load language set
            case 10:
                // A record count of one or more means a language was saved earlier; the saved
                // "langue" value becomes languageIndex and first launch is off. If the count
                // cannot be read it stays 0 and language 0 is used with firstLaunch set, as for a
                // new install; with one language file no choice is offered and firstLaunch is
                // cleared.
                if (resources.fileCount > 1) {
                    int count = 0;
                    try   { count = storage.getRecordCount(); }
                    catch (RecordStoreException e) { e.printStackTrace(); }
                    if (count >= 1) {
                        languageIndex = Integer.parseInt(storage.get("langue"));
                        lastLanguage = languageIndex;
                        resources.loadTexts(languageIndex);
                        settings.firstLaunch = false;
                        return;
                    }
                    resources.loadTexts(0);
                    settings.firstLaunch = true;
                    return;
                }
                resources.loadTexts(0);
                settings.firstLaunch = false;
                return;
            case 20:
                // Steps 20 to 50 repeat the same record-count test, so each table comes from the
                // saved language when one exists and from language 0 otherwise.
                if (resources.fileCount > 1) {
                    int count = 0;
                    try {
                        count = storage.getRecordCount();
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                    if (count >= 1) {
                        resources.loadProverbOffsets(languageIndex);
                        return;
                    }
                    resources.loadProverbOffsets(0);
                    return;
                }
                resources.loadProverbOffsets(0);
                return;
            case 30:
                if (resources.fileCount > 1) {
                    int count = 0;
                    try   { count = storage.getRecordCount(); }
                    catch (RecordStoreException e) { e.printStackTrace(); }
                    if (count >= 1) {
                        resources.authors = resources.loadStrings(languageIndex, "auteurs");
                        return;
                    }
                    resources.authors = resources.loadStrings(0, "auteurs");
                    return;
                }
                resources.authors = resources.loadStrings(0, "auteurs");
                return;
            case 40:
                if (resources.fileCount > 1) {
                    int count = 0;
                    try   { count = storage.getRecordCount(); }
                    catch (RecordStoreException e) { e.printStackTrace(); }
                    if (count >= 1) {
                        resources.categories = resources.loadStrings(languageIndex, "categories");
                        return;
                    }
                    resources.categories = resources.loadStrings(0, "categories");
                    return;
                }
                resources.categories = resources.loadStrings(0, "categories");
                return;
            case 50:
                if (resources.fileCount > 1) {
                    int count = 0;
                    try   { count = storage.getRecordCount(); }
                    catch (RecordStoreException e) { e.printStackTrace(); }
                    if (count >= 1) {
                        resources.loadLocalizedImage(20, languageIndex);
                        resources.loadLocalizedImage(22, languageIndex);
                        return;
                    }
                    resources.loadLocalizedImage(20, 0);
                    resources.loadLocalizedImage(22, 0);
                    return;
                }
                resources.loadLocalizedImage(20, 0);
                resources.loadLocalizedImage(22, 0);
                break;
            default:
                break;
        }
    }

    // ========================================================================
    // drawProgress display progress bar on loading screen
    // ========================================================================
    private void drawProgress(Graphics g, int pct)
        {
        // (240 - width) >> 1 centres image 1. The white 2-pixel strip, 148 px below its top, runs
        // from the progress point to the end of a 153-pixel track 4 px in from the left: at 40
        // percent, 153 * 40 / 100 = 61, so the strip starts 61 px in and is 92 wide, and at 100
        // percent it has no width.
        int barX = 240 - resources.getImageWidth(1) >> 1;
        int barY = 320 - resources.getImageHeight(1) >> 1;
        g.setColor(0x98225C);
        g.fillRect(0, 0, 240, 320);
        ImageRenderer.drawImage(g, resources.getImage(1), barX, barY, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        int fillW = 153 - 153 * pct / 100;
        g.fillRect(barX + 4 + (153 - fillW), barY + 148, fillW, 2);
    }

    // ========================================================================
    // advanceAnim step the loading animation frame
    // ========================================================================
    private void advanceAnim()
        {
        // The reset test runs before the increment, so animFrame cycles through the even values 2
        // to 26.
        if (animFrame > 25) animFrame = 0;
        animFrame += 2;
    }

    // ========================================================================
    // drawFooter draw footer image depending on screen state
    // ========================================================================
    private void drawFooter(Graphics g)
        {
        // Image 11 is drawn along the bottom on every call; most states add image 3 and button
        // frame 0 of image 5, centred at x 120, at x 180 for state 4 and at x 240 for states 7 and
        // 16, with its bottom at y 304. State 6 hands over to drawCategoryFooter.
        ImageRenderer.drawImage(g, resources.getImage(11), 0, 320 - resources.getImage(11).getHeight(), 0);
        switch (screenState)
            {
            case 0:
                return;
            case 1:
                return;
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
                ImageRenderer.drawImage(g, resources.getImage(3), 0, 320 - resources.getImage(3).getHeight(), 0);
                ImageRenderer.drawFrame(g, resources.getImage(5), (byte) 0, FontData.buttonFrames, 120 - (FontData.buttonFrames[0][2] >> 1), 304 - FontData.buttonFrames[0][3]);
                return;
            case 4:
                ImageRenderer.drawImage(g, resources.getImage(3), 0, 320 - resources.getImage(3).getHeight(), 0);
                ImageRenderer.drawFrame(g, resources.getImage(5), (byte) 0, FontData.buttonFrames, 180 - (FontData.buttonFrames[0][2] >> 1), 304 - FontData.buttonFrames[0][3]);
                return;
            case 6:
                drawCategoryFooter(g);
                return;
            case 7:
            case 16:
                ImageRenderer.drawImage(g, resources.getImage(3), 0, 320 - resources.getImage(3).getHeight(), 0);
                ImageRenderer.drawFrame(g, resources.getImage(5), (byte) 0, FontData.buttonFrames, 240 - (FontData.buttonFrames[0][2] >> 1), 304 - FontData.buttonFrames[0][3]);
                break;
            default:
                break;
            }
    }

    // ========================================================================
    // drawIllustration draw the illustration of the current screen
    // ========================================================================
    private void drawIllustration(Graphics g)
        {
        switch (screenState)
            {
            case 0:
                return;
            case 1:
                return;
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
                // Image 13 is anchored to the bottom-right corner.
                ImageRenderer.drawImage(g, resources.getImage(13), 240 - resources.getImage(13).getWidth(), 320 - resources.getImage(13).getHeight(), 0);
                return;
            case 4:
                {
                // Image 21 is anchored to the bottom-left corner; image 20 is centred at (120, 64)
                // and image 22 placed directly beneath it, both at the x taken from image 20's
                // width.
                ImageRenderer.drawImage(g, resources.getImage(21), 0, 320 - resources.getImage(21).getHeight(), 0);
                int width = resources.getImage(20).getWidth();
                int height = resources.getImage(20).getHeight();
                ImageRenderer.drawImage(g, resources.getImage(20), 120 - (width >> 1), 64 - (height >> 1), 0);
                ImageRenderer.drawImage(g, resources.getImage(22), 120 - (width >> 1), 64 + (height >> 1), 0);
                return;
                }
            // The proverb screen draws the illustration of its layout.
            case 6:
                drawLayoutIllustration(g);
                return;
            case 7:
            case 16:
                // Image 12 is centred horizontally and sits on the bottom edge.
                ImageRenderer.drawImage(g, resources.getImage(12), 120 - (resources.getImage(12).getWidth() >> 1), 320 - resources.getImage(12).getHeight(), 0);
                break;
            default:
                break;
            }
        }

    // ========================================================================
    // drawCategoryFooter draw footer panels of the proverb screen
    // ========================================================================
    private void drawCategoryFooter(Graphics g)
        {
        // layout selects the proverb layout; only layouts 0 to 5 draw anything here.
        switch (layout)
            {
            case 0:
                ImageRenderer.drawImage(g, resources.getImage(3), 0, 320 - resources.getImage(3).getHeight(), 0);
                ImageRenderer.drawFrame(g, resources.getImage(5), (byte) 0, FontData.buttonFrames, 120 - (FontData.buttonFrames[0][2] >> 1), 304 - FontData.buttonFrames[0][3]);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                // Layouts 1 to 4 draw image 4 at the bottom-right; layout 5 combines both footers
                // and centres button frame 1 at x 106.
                ImageRenderer.drawImage(g, resources.getImage(4), 240 - resources.getImage(4).getWidth(), 320 - resources.getImage(4).getHeight(), 0);
                return;
            case 5:
                ImageRenderer.drawImage(g, resources.getImage(3), 0, 320 - resources.getImage(3).getHeight(), 0);
                ImageRenderer.drawImage(g, resources.getImage(4), 240 - resources.getImage(4).getWidth(), 320 - resources.getImage(4).getHeight(), 0);
                ImageRenderer.drawFrame(g, resources.getImage(5), (byte) 1, FontData.buttonFrames, 106 - (FontData.buttonFrames[1][2] >> 1), 304 - FontData.buttonFrames[1][3]);
                break;
            default:
                break;
            }
        }

    // ========================================================================
    // drawLayoutIllustration draw the illustration of the proverb screen layout
    // ========================================================================
    private void drawLayoutIllustration(Graphics g)
        {
        // Layout 1 is the one with an illustration, image 25 at the bottom-left, matching the
        // images releaseLayoutImages frees for it.
        switch (layout)
            {
            case 1:
                ImageRenderer.drawImage(g, resources.getImage(25), 0, 320 - resources.getImage(25).getHeight(), 0);
                break;
            default:
                break;
            }
        }

    // ========================================================================
    // releaseLayoutImages release images used by the proverb screen layout
    // ========================================================================
    private void releaseLayoutImages()
        {
        // Only layout 1 has images to release: 4 and 25, which its footer and illustration draw.
        switch (lastLayout) {
            case 1:
                resources.releaseImage(4);
                resources.releaseImage(25);
                break;
            default:
                break;
            }
        }

    // ========================================================================
    // drawTitleBanner draw the banner above the proverb text
    // ========================================================================
    private void drawTitleBanner(Graphics g, int cy, int barW)
        {
        drawImageBar(g, resources.getImage(8), (byte) 0, (byte) 1, (byte) 2, FontData.largePanelFrames, 120, cy, barW);
        // The title frame hangs from 2 px above the banner's lower edge, so its top is at cy plus
        // half of image 8's height minus 2.
        int ty = cy + (resources.getImage(8).getHeight() >> 1) - 2;
        switch (layout)
            {
            case 0:
                ImageRenderer.drawFrame(g, resources.getImage(14), (byte) 0, FontData.titleFrames, 120 - (FontData.titleFrames[0][2] >> 1), ty);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                ImageRenderer.drawFrame(g, resources.getImage(14), (byte) 1, FontData.titleFrames, 120 - (FontData.titleFrames[1][2] >> 1), ty);
                return;
            case 5:
                // Layout 5 puts the title one and a half frame widths left of centre.
                ImageRenderer.drawFrame(g, resources.getImage(14), (byte) 0, FontData.titleFrames, 120 - FontData.titleFrames[0][2] * 3 / 2, ty);
                break;
            default:
                break;
            }
        }

    // ========================================================================
    // drawImageBar draw horizontal bar built from image slices
    // ========================================================================
    private void drawImageBar(Graphics g, Image img, byte left, byte mid, byte right, int[][] frames, int cx, int cy, int w)
        {
        // Each frames row holds the source x, source y, width and height of a slice. The bar is never
        // narrower than its two caps.
        int minW = frames[left][2] + frames[right][2];
        if (w < minW) w = minW;
        int x, ex;
        // x starts at the bar's left edge and ex is where the right cap begins. With caps 10 wide,
        // a middle slice 20 wide and w 216 at cx 120, x is 12 and ex 218; middle slices go at 22,
        // 42 and so on up to 182, nine in all, and the loop stops at 202 because 222 is not below
        // 218.
        ex = (x = cx - (w >> 1)) + w - frames[right][2];
        int y = cy - (img.getHeight() >> 1);
        ImageRenderer.drawFrame(g, img, left, frames, x, y);
        ImageRenderer.drawFrame(g, img, right, frames, ex, y);
        for (x += frames[left][2]; x + frames[mid][2] < ex; x += frames[mid][2])
            ImageRenderer.drawFrame(g, img, mid, frames, x, y);
        // fill the remaining gap with a cropped middle slice
        if (x + frames[mid][2] >= ex)
            ImageRenderer.drawRegion(g, img, frames[mid][0], frames[mid][1], ex - x, frames[mid][3], Sprite.TRANS_NONE, x, y, 0);
        }

    // ========================================================================
    // drawCenteredLabel draw centered text label over supplied image
    // ========================================================================
    private void drawCenteredLabel(Graphics g, Image img, String s, int fontIdx, int y)
        {
        // The image is centred on (120, y) and the text drawn at the same point with alignment 2,
        // as the other centred texts in this class are.
        ImageRenderer.drawImage(g, img, 120 - (img.getWidth() >> 1), y - (img.getHeight() >> 1), 0);
        textRenderer.drawText(g, s, 120, y, 2, fontIdx);
        }

    // ========================================================================
    // category / author filtering
    // ========================================================================
    private void buildCategoryMatches(byte category) {
        // Matches are collected in ascending proverb index, so the proverb screen shows them in
        // file order.
        matchIndices = new Vector(0, 1);
        for (int i = 0; i < resources.proverbOffsets.length; i++) {
            if (resources.proverbOffsets[i][0] == category) matchIndices.addElement(new Integer(i));
        }
    }

    // ========================================================================
    // search collect authors whose normalised name starts with the input
    // ========================================================================
    private void search(String target) {
        try {
            searching = true;
            // Only the input is lowercased here; each author name is lowercased and then folded,
            // the listed accented small letters becoming their base letters and hyphens becoming
            // spaces, so plain typed letters and spaces from key 0 can match them. A name that
            // starts with an e with acute accent matches a typed E.
            String prefix = target.toLowerCase();
            Vector hits = new Vector(0, 1);
            for (int i = 0; i < resources.authors.length; i++)
                {
                String text = resources.authors[i].toLowerCase();
                text = text.replace('\u00e8', 'e');
                text = text.replace('\u00e9', 'e');
                text = text.replace('\u00ea', 'e');
                text = text.replace('\u00eb', 'e');
                text = text.replace('\u00e7', 'c');
                text = text.replace('\u00e0', 'a');
                text = text.replace('\u00f1', 'n');
                text = text.replace('\u00ec', 'i');
                text = text.replace('\u00ed', 'i');
                text = text.replace('\u00ee', 'i');
                text = text.replace('\u00ef', 'i');
                text = text.replace('\u00f2', 'o');
                text = text.replace('\u00f3', 'o');
                text = text.replace('\u00f4', 'o');
                text = text.replace('\u00f5', 'o');
                text = text.replace('\u00f9', 'u');
                text = text.replace('\u00fa', 'u');
                text = text.replace('\u00fb', 'u');
                text = text.replace('\u00fc', 'u');
                text = text.replace('-', ' ');
                if (text.startsWith(prefix)) hits.addElement(new Integer(i));
                }

            // The hits are copied into an int array in author order, which drawResultList and the
            // scroll code then rotate.
            searchResults = new int[hits.size()];
            for (int i = 0; i < hits.size(); i++)
                searchResults[i] = ((Integer) hits.elementAt(i)).intValue();
            searching = false;
            return;
            }
        catch (Exception e) {
            return;
            }
        }

    /**
     * Collects, in ascending order, the proverbs whose author index matches, for the same match
     * walk that categories use.
     */
    private void buildAuthorMatches(int authorIndex) {
        try {
            matchIndices = new Vector(0, 1);
            for (int i = 0; i < resources.proverbOffsets.length; i++) {
                if (resources.proverbOffsets[i][1] == authorIndex) matchIndices.addElement(new Integer(i));
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // ========================================================================
    // handleTextInput process multi-tap keypad input for search screen
    // ========================================================================
    private void handleTextInput(int keyCode)
        {
        try {
            // Keys type nothing while searching is true.
            if (!searching) {
                char letter;
                boolean noLetter = false;
                boolean writeLetter;
                // repeated presses of the same key within a second cycle its letters
                if (inputBuffer.length() > 0 && lastKey == keyCode && System.currentTimeMillis() <= lastKeyTime + 1000L)
                    letter = inputBuffer.charAt(inputBuffer.length() - 1);
                else
                    letter = ' ';
                switch (keyCode) {
                    // Key -3 deletes the last letter and lifts the length lock; emptying the
                    // buffer sets inputEmpty again, so the next letter is appended rather than
                    // replacing one.
                    case -3:
                        if (inputBuffer.length() > 0) {
                            inputChanged = true;
                            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                            }
                        noLetter = true;
                        if (inputBuffer.length() == 0)
                            inputEmpty = true;
                        inputLocked = false;
                        break;
                    // Key 0 always writes a space. The search folds hyphens in author names to
                    // spaces, so a typed space matches them too.
                    case Canvas.KEY_NUM0:
                        letter = ' ';
                        break;
                    // Each digit key cycles through its letters and wraps. Three presses of 2
                    // within a second give A, B, C, and a fourth gives A again. A press after the
                    // window starts again from the first letter, because letter was reset to a
                    // space.
                    case Canvas.KEY_NUM2:
                        if (letter >= 'A' && letter < 'C')
                            letter++;
                        else
                            letter = 'A';
                        break;
                    case Canvas.KEY_NUM3:
                        if (letter >= 'D' && letter < 'F')
                            letter++;
                        else
                            letter = 'D';
                        break;
                    case Canvas.KEY_NUM4:
                        if (letter >= 'G' && letter < 'I')
                            letter++;
                        else
                            letter = 'G';
                        break;
                    case Canvas.KEY_NUM5:
                        if (letter >= 'J' && letter < 'L')
                            letter++;
                        else
                            letter = 'J';
                        break;
                    case Canvas.KEY_NUM6:
                        if (letter >= 'M' && letter < 'O')
                            letter++;
                        else
                            letter = 'M';
                        break;
                    // Keys 7 and 9 carry four letters each, P to S and W to Z; the other letter
                    // keys carry three.
                    case Canvas.KEY_NUM7:
                        if (letter >= 'P' && letter < 'S')
                            letter++;
                        else
                            letter = 'P';
                        break;
                    case Canvas.KEY_NUM8:
                        if (letter >= 'T' && letter < 'V')
                            letter++;
                        else
                            letter = 'T';
                        break;
                    case Canvas.KEY_NUM9:
                        if (letter >= 'W' && letter < 'Z')
                            letter++;
                        else
                            letter = 'W';
                        break;
                    // Any other key types nothing and is recorded as -1, so the next letter press
                    // is not taken as a repeat and render treats the multi-tap window as closed.
                    default:
                        keyCode = -1;
                        noLetter = true;
                        break;
                    }
                // A letter is written when a letter key was pressed, the field is not locked, and
                // either the buffer holds at most 10 characters or the press falls inside the
                // one-second window.
                writeLetter
                    = (
                        noLetter == false
                        && (inputBuffer.length() <= maxInputLength || System.currentTimeMillis() < lastKeyTime + 1000L)
                        && !inputLocked
                    );
                if (writeLetter) {
                    inputChanged = true;
                    // Inside the window a repeat of the same key replaces the last letter;
                    // otherwise a buffer already at 10 characters locks the field instead of
                    // growing, and a shorter one gets the letter appended. With 10 letters typed,
                    // an eleventh from a different key sets inputLocked and is dropped until -3
                    // deletes one.
                    if (!inputEmpty && lastKey == keyCode && System.currentTimeMillis() <= lastKeyTime + 1000L)
                        inputBuffer.setCharAt(inputBuffer.length() - 1, letter);
                    else if (inputBuffer.length() >= maxInputLength) inputLocked = true;
                    else {
                        inputBuffer.append(letter);
                        inputEmpty = false;
                        }
                    }
                // lastKey and lastKeyTime are updated for each key handled outside a search,
                // navigation keys included, which restarts the one-second pause update waits for
                // before searching.
                lastKey = keyCode;
                if (lastKey != -1) {
                    blinkCounter = 0;
                    cursorVisible = false;
                    }
                lastKeyTime = System.currentTimeMillis();
            }
            return;
        }
        catch (Exception e) {
            return;
            }
        }

    // ========================================================================
    // maxWidth list width measurement (byte items overload)
    // ========================================================================
    private int maxWidth(byte[] items, int fontIdx) {
        // Starts from the 240-pixel screen width and keeps the smallest measured width below it,
        // so the result is the narrowest label's width: widths 80 and 120 give 80. Callers place
        // rows at (240 - result) >> 1.
        int w    = 240;
        for (int i = 0; i < items.length; i++) {
            int maxW;
            if ((maxW = textRenderer.measureWidth(resources.getText(items[i]), fontIdx)) < w)
                w = maxW;
        }
        return w;
    }

    // ========================================================================
    // maxWidth list width measurement (string array overload)
    // ========================================================================
    private int maxWidth(String[] items, int fontIdx) {
        // Same measurement over plain strings, skipping empty ones so they cannot pull the width
        // down to 0.
        int w    = 240;
        for (int i = 0; i < items.length; i++) {
            int maxW;
            if (items[i].length() != 0 && (maxW = textRenderer.measureWidth(items[i], fontIdx)) < w) w = maxW;
        }
        return w;
    }
}
