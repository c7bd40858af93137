/*
 * Runs a turn-based simulation game on a fixed 240 by 320 MIDP canvas. One background thread calls
 * updateState and then repaint about every 100 ms. A top-level state number picks the update and
 * draw pair that runs, and state 104 spreads the loading of the next state over ten painted frames
 * through enterState. Inside the game state a scene number switches between the action grid, date
 * planning, the date talk, three work minigames and story text; each action or job uses up one
 * calendar day. All of these share the single keyCode field, which handlers clear to consume a
 * press, and image arrays that each state loads and leaveState releases.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set by hideNotify and cleared by showNotify. It is volatile because the UI thread writes it
     * while the game thread reads it. While it is set, run keeps looping but neither updates nor
     * paints.
     */
    volatile boolean threadPaused;
    /**
     * hideNotify sets this, and it stays set after showNotify. The pause screen therefore keeps
     * showing until resumeFromPause sees fire or 5.
     */
    boolean showingPauseScreen;
    /**
     * Fixed canvas size used for clearing, clipping and full-screen panels. Every coordinate in
     * the drawing code is an absolute pixel position within 240 by 320.
     */
    final int screenWidth;
    final int screenHeight;
    /**
     * Internal codes that keyPressed stores for the four directions, fire and the two soft keys.
     * They are negative, so they never equal the digit codes 48 to 57, and a handler can accept
     * either a direction or its matching digit.
     */
    final byte keyUp;
    final byte keyDown;
    final byte keyLeft;
    final byte keyRight;
    final byte keyFire;
    final byte keySoftLeft;
    final byte keySoftRight;
    /**
     * Character codes of the digit keys. keyPressed keeps them unless the device also maps the
     * digit to a game action, in which case the direction or fire code replaces the digit. That is
     * why handlers test both forms.
     */
    final byte KEY_NUM0;
    final byte KEY_NUM1;
    final byte KEY_NUM2;
    final byte KEY_NUM3;
    final byte KEY_NUM4;
    final byte KEY_NUM5;
    final byte KEY_NUM6;
    final byte KEY_NUM7;
    final byte KEY_NUM8;
    final byte KEY_NUM9;
    /**
     * Top-level state numbers. paint, updateState, enterState and leaveState switch on the literal
     * values 99 to 108, so these constants must keep their numbers. 104 is the loading transition
     * and has no update handler.
     */
    final byte stateMusicPrompt;
    final byte stateLogo;
    final byte stateTitle;
    final byte stateAbout;
    final byte stateSettings;
    final byte stateHelp;
    final byte stateTransition;
    final byte stateGame;
    final byte stateLoadGame;
    final byte stateGameOver;
    /**
     * Sub-scenes of state 105. drawScene and updateScene switch on the literals 30 to 37, so
     * renumbering them means changing those switches as well.
     */
    final byte sceneActions;
    final byte sceneProfile;
    final byte sceneDatePlace;
    final byte sceneDateTalk;
    final byte sceneMemory;
    final byte sceneMatch;
    final byte sceneTiming;
    final byte sceneStory;
    /**
     * Current game sub-scene, 30 to 37. Handlers assign it directly and no load step runs between
     * scenes, so code that enters a scene must first prepare that scene's fields and images.
     */
    int scene;
    /**
     * Puts the work menu over the action scene. While it is set, updateScene sends input to
     * updateWorkMenu instead of updateActions, and drawScene draws the menu in place of the action
     * grid.
     */
    boolean workMenuOpen;
    int workCursor;
    /**
     * Second level of the work menu. It shows the chosen job's text file, with workScroll as the
     * first visible line.
     */
    boolean workListOpen;
    int workScroll;
    /**
     * Highlighted answer in a date talk, 0 to 2. updateTalk adds it to dialogLine to jump to the
     * line of the chosen answer.
     */
    int choiceIndex;
    boolean choiceOpen;
    Random random;
    /**
     * Pause menu over the action scene. It takes input before popups and scenes, and drawDiceRoll
     * stops its counters while it is open.
     */
    boolean menuOpen;
    int menuIndex;
    /**
     * Several screens draw only while this is set and then clear it. Any input that changes one of
     * those screens must set it again, or the change stays undrawn.
     */
    boolean needsRedraw;
    long frameStart;
    long frameEnd;
    /**
     * Frame count within each phase of drawDiceRoll. It returns to 0 whenever a phase ends.
     */
    int animTick;
    /**
     * The one pending key. keyPressed and keyReleased write it on the event thread, and
     * updateState reads it on the game thread. A handler sets it to 0 to consume a press; a
     * handler that leaves it set sees the same key again on every frame until the key is released.
     */
    int keyCode;
    /**
     * Incremented once per loop in run and reset on many state changes. Sprites blink with
     * frameCounter % 2, the grid cursor cycles with % 6, and the memory game reveals a card when
     * the value is a multiple of 10.
     */
    int frameCounter;
    /**
     * Active top-level state. nextState is the target that state 104 loads step by step, and
     * returnState is where the help screen goes back to.
     */
    int state;
    int nextState;
    int returnState;
    Font font;
    /**
     * Loading step, 0 to 9, for the multi-step states 101, 105, 107 and 108. drawLoadingScreen
     * also uses it to set the length of the progress bar.
     */
    int stepIndex;
    String loadingText;
    /**
     * Graphics from the most recent paint, null before the first paint. enterState draws the
     * loading screen with it, and drawLoadingScreen skips drawing while it is null.
     */
    Graphics canvasGraphics;
    /**
     * Supplies the part and frame tables for drawSpriteFrames: objects and actions for UI images,
     * titleParts and titleFrames for the title, and girlParts and girlFrames for the characters.
     */
    LevelData levelData;
    String[] buttonLabels;
    String[] menuLabels;
    /**
     * Six stats. Each row holds the value and the x and y of its three-digit display. updateRoll
     * clamps rows 0 to 4 to 0..999 and row 5 to 0..100. Row 5 lowers the success chance of actions
     * 0 to 4, and work raises it.
     */
    int[][] statBars;
    /**
     * Starts at 300 in a new game. Work adds to it, and a booked date subtracts the place's cost.
     * Date planning refuses any place that costs more than this.
     */
    int money;
    Image overImage;
    /**
     * Character whose ending text plays, or -100 when no character reached affection 100.
     */
    int endingIndex;
    int endTextX;
    int endTextY;
    int endLineChars;
    /**
     * Chosen on the music prompt and toggled in settings and in the pause menu. playMusic does
     * nothing while it is false.
     */
    boolean musicOn;
    /**
     * Twenty shared image slots. State 99 loads slot 0, and leaveState(105) keeps it. The game
     * loads slots 1 to 11. The work minigames load slots 12 to 19 and free them when they end.
     */
    Image[] uiImages;
    String[] aboutLines;
    String[] helpLines;
    String[] workLines;
    Image[] splashImages;
    /**
     * 1-based page for the help, about, profile and date-picker screens. The last two keep it
     * equal to girlIndex + 1.
     */
    int page;
    int pageCount;
    Image[] titleImages;
    /**
     * Number of title entries that have started sliding in, 1 to 6.
     */
    int titleVisibleCount;
    boolean blinkOn;
    /**
     * x and y of each of the six title entries. x starts at 280, off the right edge, and drawTitle
     * slides it left to 120.
     */
    int[][] titleMenuPos;
    int titleCursor;
    /**
     * False while the title shows its blinking prompt; any key sets it and starts the slide-in.
     * titleMenuShown turns on once the last entry reaches x 120, and only then does the menu take
     * input.
     */
    boolean titleReady;
    boolean titleMenuShown;
    /**
     * Five frames per character, stored at index character * 5 + frame. Frame 1 of every character
     * is loaded with the game. Frames 0, 2, 3 and 4 are loaded only for the character on a date
     * and freed when the date ends.
     */
    Image[] sceneImages;
    int dialogX;
    int dialogY;
    /**
     * Lines of the text being read, each holding a speaker, a bar and the text. The opening story,
     * the date call, the date talk and the ending all use it, and each sets it to null when it
     * finishes.
     */
    String[] dialogLines;
    String speakerName;
    int dialogTextX;
    int dialogTextY;
    /**
     * Characters per text row in game scenes, 11. A press advances past the two rows on screen, 22
     * characters.
     */
    int charsPerLine;
    /**
     * Index of the line shown from dialogLines. textStart and textEnd mark the visible chunk. Both
     * at 0 mean the line has not been split yet, so drawTalkText will look for its speaker.
     */
    int dialogLine;
    /**
     * Game calendar. The weekday runs 1 to 7, and 6 and 7 are the only days a date can be set for.
     * A new game starts at year 2, month 9, day 1, weekday 1.
     */
    int currentYear;
    int currentMonth;
    int currentDay;
    int currentWeekday;
    /**
     * Date and weekday of the booked outing, valid only while dateSet is true. computeMeetDate
     * fills them.
     */
    int meetYear;
    int meetMonth;
    int meetDay;
    int meetWeekday;
    /**
     * Top-left corner of the two-row action grid, at 154 and 53. Cells are 19 px apart.
     */
    int gridX;
    int gridY;
    /**
     * Selected action, 0 to 9, in two rows of five. index / 5 gives the row and index % 5 the
     * column.
     */
    int actionCursor;
    /**
     * 0 while the roll animation runs. Once drawDiceRoll rolls, it holds a value from 1 to 100,
     * which switches the roll to its result phase.
     */
    int rollResult;
    boolean rollSucceeded;
    boolean rolling;
    /**
     * Action being rolled, 0 to 5. drawDiceRoll uses it to pick both the sprite and the table of
     * stat effects.
     */
    int rollChoice;
    /**
     * Change to each of the six stats from the current roll. drawStatDeltas shows it, and then it
     * is added to statBars.
     */
    int[] rollDeltas;
    /**
     * Character shown on the profile and date-picker pages, 0 to 4.
     */
    int girlIndex;
    /**
     * False on the character pages of date planning. It becomes true once a known character is
     * picked, and dateStage then gives the sub-step: 1 for the day, 2 for the place, 3 for the
     * phone call.
     */
    boolean placeChoosing;
    int dateStage;
    int cursorX;
    int cursorY;
    /**
     * Chosen weekday for the date, 6 or 7. weekdayNames is indexed with dayCursor - 6.
     */
    int dayCursor;
    /**
     * Chosen place, 1 to 14, in two columns of seven. It is also the background index during the
     * date and part of the talk file name.
     */
    int placeIndex;
    /**
     * True while a date is booked. advanceDay clears it with an affection penalty once the meet
     * day has passed, and finishing the date also clears it.
     */
    boolean dateSet;
    /**
     * Character booked for the date. Her images, the talk file name and the affection changes all
     * use it.
     */
    int talkGirl;
    /**
     * datePose and dateExpression pick the date frame. Both are written to the save and read back
     * on load.
     */
    int datePose;
    int dateExpression;
    /**
     * Message for the popup and for the title's confirm box. It also holds the title's blinking
     * prompt.
     */
    String popupText;
    /**
     * While set, the message box is drawn over the scene, and the next key of any kind closes it
     * before the scene sees any input.
     */
    boolean popupOpen;
    /**
     * Plain index constants 0 to 17. They serve as uiImages slots, and values 1 to 3 also serve as
     * music track numbers.
     */
    final byte slot0;
    final byte slot1;
    final byte slot2;
    final byte slot3;
    final byte slot4;
    final byte slot5;
    final byte slot6;
    final byte slot7;
    final byte slot8;
    final byte slot9;
    final byte slot10;
    final byte slot11;
    final byte slot12;
    final byte slot13;
    final byte slot14;
    final byte slot15;
    final byte slot16;
    final byte slot17;
    /**
     * Background used in game scenes. It also works as a placeTable index, because background
     * files are numbered the same way as places.
     */
    int bgIndex;
    /**
     * Only one background stays in memory. Before a scene loads a new index it frees the image at
     * cachedBgIndex. The starting value is 0.
     */
    int cachedBgIndex;
    /**
     * Each entry holds a name and, for places 1 to 14, a cost as a decimal string that
     * Integer.parseInt reads. Entries 0 and 15 to 17 have no cost field and serve only as
     * backgrounds, so date planning must never offer them as places.
     */
    String[][] placeTable;
    Image[] bgImages;
    /**
     * Yes/no box on the title. While it is open, up and down are ignored and select starts a new
     * game.
     */
    boolean confirmOpen;
    /**
     * Start and end character positions of the visible chunk of the current line. drawTalkText
     * describes how they move.
     */
    int textStart;
    int textEnd;
    /**
     * Memory game: the four card positions. Each position holds two of the eight cards in turn.
     */
    int[][] slotPositions;
    /**
     * Memory game cards. Each row holds x, y, a value 0 to 7, and 101 in the last field once the
     * player has scored that card.
     */
    int[][] memoryCards;
    /**
     * Positions of the eight answer buttons, four in each column.
     */
    int[][] choicePositions;
    /**
     * Button picked for each reveal position, or -1 while that position is still unpicked.
     */
    int[] selectedOrder;
    /**
     * Number of cards shown so far. It stops at 9, one past the last card, and input starts only
     * at that point.
     */
    int cardsRevealed;
    int choiceCursor;
    int pickedCount;
    boolean confirmingOrder;
    boolean resultShown;
    int animTimer;
    int matchCount;
    /**
     * Pair game grid indexed by row and column. Each cell holds x, y, flip state and pair id. Flip
     * state 0 is face down, 1 is turning, 2 is face up and -1 is removed.
     */
    int[][][] matchGrid;
    int gridCursorRow;
    int gridCursorCol;
    /**
     * Row and column of the one or two cells turned in this try.
     */
    int[][] selectedCells;
    /**
     * The three lives. Each holds x, y and a counter: 0 while unused, 1 to 10 while the loss
     * blinks, and -1 once lost.
     */
    int[][] lives;
    /**
     * Pair game: index of the next life to lose, counting down from 2 to 0, and -1 once all are
     * lost. The timing game reuses it as the round number, 1 to 3.
     */
    int currentColumn;
    /**
     * Number of cells turned in the current try, 0 to 2.
     */
    int selectionCount;
    /**
     * Pair game frame count, used for the 80-frame preview and for the 6-frame pause before a pair
     * is compared.
     */
    int stepTimer;
    /**
     * Set after a mismatch while both cells turn back face down.
     */
    boolean waiting;
    boolean showingIntro;
    boolean activeSelection;
    boolean allFound;
    /**
     * Timing game: x of this round's target, 50 to 200. timingLane is the target's sprite frame, 0
     * to 3.
     */
    int timingTarget;
    int timingLane;
    /**
     * Marker position. It starts at 27 and, after the press, eases toward markerTarget.
     */
    int markerX;
    int markerTarget;
    int flashCount;
    /**
     * Power bar width, 0 to 27 px. It rises and falls until fire is pressed, and its value at that
     * moment sets how far the marker travels.
     */
    int barLevel;
    int markerStep;
    boolean rising;
    boolean pressed;
    /**
     * Character drawn in the story scene, or -1 for the opening story, which shows no character.
     */
    int storyIndex;
    /**
     * Name and description of each of the ten actions, in grid order.
     */
    String[][] actionTexts;
    /**
     * Three jobs and a back entry, each with a description, in the order the work menu lists them.
     */
    String[][] workOptions;
    /**
     * unlocked, affection and girlProfiles share the girl index 0 to 4; only girl 0 is known at
     * the start.
     */
    boolean[] unlocked;
    int[] affection;
    /**
     * Labels of the seven profile fields. girlProfiles rows use the same order, and field 0 is the
     * name that dialog lines use as the speaker.
     */
    String[] profileLabels;
    String[][] girlProfiles;
    /**
     * Two day names, indexed by dayCursor - 6.
     */
    String[] weekdayNames;
    StringBuffer[] textBuffers;
    /**
     * Template for the first five lines of the date call. buildDateDialog keeps entry 0 unchanged,
     * builds entries 1 and 4 itself, and puts a speaker name in front of entries 2 and 3.
     */
    String[] replyPrefix;
    /**
     * Two rows of four replies each. buildDateDialog picks one of the four with randomRange(0, 3).
     */
    String[][] girlReplies;
    String[][] heroReplies;
    /**
     * Result of the last acceptance roll in buildDateDialog. updateDateSelect reads it when the
     * call ends.
     */
    boolean replyAccepted;
    /**
     * The one music player. It is replaced whenever the track changes, and stopMusic closes it.
     */
    Player player;
    /**
     * Track the player holds, or -1 for none. musicTrack is the track wanted, and playMusic brings
     * the two in line on every paint.
     */
    int currentMusic;
    int musicTrack;
    String pauseText;

    /**
     * Sets every constant and table, enters the logo state, and starts the game thread last, so
     * run never sees a partly built object.
     */
    public GameCanvas()
    {
        this.threadPaused = false;
        this.showingPauseScreen = false;
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.keyUp = -10;
        this.keyDown = -20;
        this.keyLeft = -30;
        this.keyRight = -40;
        this.keyFire = -50;
        this.keySoftLeft = -60;
        this.keySoftRight = -70;
        this.KEY_NUM0 = 48;
        this.KEY_NUM1 = 49;
        this.KEY_NUM2 = 50;
        this.KEY_NUM3 = 51;
        this.KEY_NUM4 = 52;
        this.KEY_NUM5 = 53;
        this.KEY_NUM6 = 54;
        this.KEY_NUM7 = 55;
        this.KEY_NUM8 = 56;
        this.KEY_NUM9 = 57;
        this.stateMusicPrompt = 99;
        this.stateLogo = 100;
        this.stateTitle = 101;
        this.stateAbout = 102;
        this.stateSettings = 106;
        this.stateHelp = 103;
        this.stateTransition = 104;
        this.stateGame = 105;
        this.stateLoadGame = 108;
        this.stateGameOver = 107;
        this.sceneActions = 30;
        this.sceneProfile = 31;
        this.sceneDatePlace = 32;
        this.sceneDateTalk = 33;
        this.sceneMemory = 34;
        this.sceneMatch = 35;
        this.sceneTiming = 36;
        this.sceneStory = 37;
        this.menuOpen = false;
        this.menuIndex = 0;
        this.needsRedraw = true;
        this.animTick = 0;
        this.keyCode = 0;
        this.frameCounter = 0;
        this.loadingText = "\u8f7d\u5165\u4e2d...";
        // Labels for drawChoices, chosen by index 0 to 4. Every screen with a right soft-key label
        // uses index 1.
        this.buttonLabels = new String[]
        {
            "\u786e\u5b9a", "\u8fd4\u56de", "\u6253\u7535\u8bdd", "\u5f00\u59cb", "\u53d6\u6d88"
        };
        // Pause menu text. Entries 0 to 4 follow menu order, and entry 5 replaces entry 3 while
        // music is off.
        this.menuLabels = new String[]
        {
            "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u6e38\u620f\u8bf4\u660e", "\u97f3\u4e50\uff1a\u5f00", "\u9000\u51fa\u6e38\u620f", "\u97f3\u4e50\uff1a\u5173"
        };
        this.endingIndex = -100;
        this.uiImages = null;
        this.aboutLines = null;
        this.helpLines = null;
        this.splashImages = null;
        this.titleImages = null;
        this.sceneImages = null;
        this.popupText = "";
        this.slot0 = 0;
        this.slot1 = 1;
        this.slot2 = 2;
        this.slot3 = 3;
        this.slot4 = 4;
        this.slot5 = 5;
        this.slot6 = 6;
        this.slot7 = 7;
        this.slot8 = 8;
        this.slot9 = 9;
        this.slot10 = 10;
        this.slot11 = 11;
        this.slot12 = 12;
        this.slot13 = 13;
        this.slot14 = 14;
        this.slot15 = 15;
        this.slot16 = 16;
        this.slot17 = 17;
        this.placeTable = new String[][]
        {
            // 0 自家
            {
                "\u81ea\u5bb6"
            },
            // 1 公园
            {
                "\u516c\u56ed", "50"
            },
            // 2 商场
            {
                "\u5546\u573a", "200"
            },
            // 3 极地馆
            {
                "\u6781\u5730\u9986", "250"
            },
            // 4 美术馆
            {
                "\u7f8e\u672f\u9986", "150"
            },
            // 5 KTV
            {
                "KTV", "400"
            },
            // 6 电影院
            {
                "\u7535\u5f71\u9662", "100"
            },
            // 7 游泳馆
            {
                "\u6e38\u6cf3\u9986", "250"
            },
            // 8 茶社
            {
                "\u8336\u793e", "200"
            },
            // 9 舞厅
            {
                "\u821e\u5385", "300"
            },
            // 10 体育馆
            {
                "\u4f53\u80b2\u9986", "200"
            },
            // 11 图书馆
            {
                "\u56fe\u4e66\u9986", "100"
            },
            // 12 游乐场
            {
                "\u6e38\u4e50\u573a", "500"
            },
            // 13 海边, open in months 7-9
            {
                "\u6d77\u8fb9", "800"
            },
            // 14 滑雪场, open in months 12-2
            {
                "\u6ed1\u96ea\u573a", "1000"
            },
            // 15 教室
            {
                "\u6559\u5ba4"
            },
            // 16 酒吧
            {
                "\u9152\u5427"
            },
            // 17 餐厅
            {
                "\u9910\u5385"
            },
        };
        this.bgImages = null;
        this.confirmOpen = false;
        this.actionTexts = new String[][]
        {
            {
                "\u77e5\u8bc6", "\u589e\u52a0\u77e5\u8bc6\u3001\u9b45\u529b\u3001\u75b2\u52b3\uff0c\u51cf\u5c11\u6742\u5b66\u3002"
            },
            {
                "\u827a\u672f", "\u589e\u52a0\u827a\u672f\u3001\u9b45\u529b\u3001\u75b2\u52b3\uff0c\u51cf\u5c11\u4f53\u80b2\u3002"
            },
            {
                "\u4f53\u80b2", "\u589e\u52a0\u4f53\u80b2\u3001\u9b45\u529b\u3001\u75b2\u52b3\uff0c\u51cf\u5c11\u827a\u672f\u3002"
            },
            {
                "\u5a31\u4e50", "\u589e\u52a0\u6742\u5b66\u3001\u9b45\u529b\u3001\u75b2\u52b3\uff0c\u51cf\u5c11\u77e5\u8bc6\u3002"
            },
            {
                "\u5bb9\u59ff", "\u589e\u52a0\u9b45\u529b\u3001\u75b2\u52b3\uff0c\u51cf\u5c11\u4f53\u80b2\u3002"
            },
            {
                "\u4f11\u606f", "\u6062\u590d\u75b2\u52b3\u3002"
            },
            {
                "\u7535\u8bdd", "\u6253\u7535\u8bdd\u7ed9\u8ba4\u8bc6\u7684\u5973\u5b69\uff0c\u7ea6\u5979\u51fa\u53bb\u73a9\u3002"
            },
            {
                "\u60c5\u62a5", "\u67e5\u770b\u5df2\u7ecf\u8ba4\u8bc6\u5973\u5b69\u7684\u8d44\u6599\u3002"
            },
            {
                "\u6253\u5de5", "\u53ef\u9009\u62e9\u4e0d\u540c\u7684\u5de5\u4f5c\uff0c\u589e\u52a0\u8d44\u91d1\u3001\u75b2\u52b3\u3002"
            },
            {
                "\u7ea6\u4f1a", "\u53bb\u548c\u5973\u5b69\u7ea6\u4f1a\uff0c\u6700\u597d\u4e0d\u8981\u723d\u7ea6\u54e6\u3002"
            },
        };
        this.workOptions = new String[][]
        {
            {
                "\u9910\u5385\u670d\u52a1", "\u589e\u52a0\u8d44\u91d1\u3001\u75b2\u52b3\u3002"
            },
            {
                "\u7f51\u6e38\u4ee3\u7ec3", "\u589e\u52a0\u8d44\u91d1\u3001\u75b2\u52b3\u3002"
            },
            {
                "\u9152\u5427\u5427\u5458", "\u589e\u52a0\u8d44\u91d1\u3001\u75b2\u52b3\u3002"
            },
            {
                "\u8fd4\u56de", "\u8fd4\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355\u3002"
            },
        };
        this.unlocked = new boolean[]
        {
            true, false, false, false, false
        };
        // Affection runs 0 to 100 per character. Character 0 starts at 40, which is also her
        // chance in percent of accepting a date.
        this.affection = new int[]{40,0,0,0,0};
        this.profileLabels = new String[]
        {
            "\u59d3\u540d:", "\u751f\u65e5:", "\u8eab\u9ad8:", "\u4f53\u91cd:", "\u4e09\u56f4:", "\u6027\u683c:", "\u559c\u6b22\u7537\u751f\u7684\u7c7b\u578b:"
        };
        this.girlProfiles = new String[][]
        {
            {
                "\u5b8b\u831c\u96ef", "2\u670823\u65e5", "165cm", "47kg", "85,59,86", "\u6e29\u67d4\u53ef\u4eba", "\u5fb7\u667a\u4f53\u5168\u9762\u53d1\u5c55\u7684\u5b8c\u7f8e\u7537\u6027"
            },
            {
                "\u82cf\u7389\u742a", "10\u670817\u65e5", "164cm", "45kg", "79,57,82", "\u5929\u771f\u6d3b\u6cfc", "\u524d\u536b\u6709\u5e7d\u9ed8\u611f\u7684\u7537\u6027"
            },
            {
                "\u67f3\u5982\u8679", "11\u670824\u65e5", "170cm", "52kg", "83,58,84", "\u51b7\u9759\u5b64\u50b2", "\u6709\u98ce\u5ea6\u6c14\u8d28\u4f18\u96c5\u7684\u7537\u6027"
            },
            {
                "\u5173\u7fce", "3\u67087\u65e5", "168cm", "49kg", "88,61,88", "\u6210\u719f\u5e72\u7ec3", "\u5145\u6ee1\u9633\u521a\u4e4b\u6c14\u7684\u7537\u6027"
            },
            {
                "\u6797\u6c34\u5fc3", "5\u670817\u65e5", "160cm", "44kg", "80,60,82", "\u5b89\u9759\u5185\u655b", "\u535a\u5b66\u591a\u624d\u7684\u7537\u6027"
            }
        };
        this.weekdayNames = new String[]
        {
            "\u661f\u671f\u516d", "\u661f\u671f\u5929"
        };
        this.textBuffers = new StringBuffer[6];
        this.replyPrefix = new String[]
        {
            "|\u561f\uff01\u561f\uff01\uff01\u561f\uff01\uff01\uff01",
            "",
            "|\u662f\u6211\u554a\u3002",
            "|\u539f\u6765\u662f\u4f60\uff0c\u627e\u6211\u6709\u4ec0\u4e48\u4e8b\u5417\uff1f",
            ""
        };
        this.girlReplies = new String[][]
        {
            {
                "|\u65e9\u5c31\u60f3\u51fa\u53bb\u73a9\u4e86\uff0c\u5bb6\u91cc\u95f7\u6b7b\u4e86\u3002",
                "|\u770b\u5728\u4f60\u90a3\u4e48\u8bda\u5fc3\u7684\u4efd\u4e0a\uff0c\u6211\u5c31\u52c9\u4e3a\u5176\u96be\u7684\u53bb\u4e00\u6b21\u5427\u3002\u5475\u5475",
                "|\u597d\u5427\uff0c\u5176\u5b9e\u6211\u4e5f\u4e00\u76f4\u60f3\u53bb\u90a3\u91cc\u5462\u3002",
                "|\u597d\u554a\uff0c\u4e00\u8d77\u53bb\u5427\u3002"
            },
            {
                "|\u5c31\u51ed\u4f60\u4e5f\u60f3\u8ddf\u6211\u7ea6\u4f1a\uff1f\u54fc\uff01",
                "|\u6ca1\u52b2\uff0c\u8ddf\u4f60\u6709\u4ec0\u4e48\u597d\u73a9\u7684\uff0c\u4e0d\u53bb\u3002",
                "|\u55ef\u2026\u2026\u660e\u5929\u597d\u50cf\u6ca1\u6709\u65f6\u95f4\u54e6\uff0c\u4e0b\u6b21\u5427\u3002",
                "|\u4e0d\u597d\u610f\u601d\u963f\uff0c\u5468\u672b\u7684\u8bdd\u4f3c\u4e4e\u6709\u522b\u7684\u5b89\u6392\uff0c\u6539\u5929\u5427\u3002"
            }
        };
        this.heroReplies = new String[][]
        {
            {
                "|\u54e6\uff0c\u592a\u597d\u4e86\uff0c\u771f\u5f00\u5fc3\uff0c\u5468\u672b\u89c1\u3002",
                "|\u8036\uff01\u771f\u662f\u671f\u5f85\u5468\u672b\u7684\u7ea6\u4f1a\u554a\u3002",
                "|\u90a3\u592a\u597d\u4e86\uff0c\u90a3\u4e48\u5230\u65f6\u5019\u89c1\u54af\uff0c\u4e0d\u89c1\u4e0d\u6563\u3002",
                "|\u55ef\uff0c\u4e00\u5b9a\u53c8\u662f\u5feb\u4e50\u7684\u4e00\u5929\u54e6\u3002"
            },
            {
                "|\u5509\uff01\u770b\u6837\u5b50\u6211\u597d\u50cf\u5f88\u4e0d\u53d7\u6b22\u8fce\u8036\u3002",
                "|\u4e0d\u662f\u5427\uff0c\u5076\u5c14\u53bb\u4e5f\u53bb\u6563\u6563\u5fc3\u5566\uff0c\u5509\u3002",
                "|\u597d\u5427\uff0c\u90a3\u5c31\u4e0b\u6b21\u5427\uff0c\u6253\u6405\u4f60\u4e86\u3002",
                "|\u539f\u6765\u5982\u6b64\uff0c\u90a3\u4e0d\u6253\u6405\u4e86\uff0c\u6539\u5929\u518d\u7ea6\u4f60\u5427\uff0c\u62dc\u62dc\u3002"
            }
        };
        // -1 means no track, so the first playMusic call with a real track creates a player.
        this.currentMusic = -1;
        this.musicTrack = -1;
        this.pauseText = "\u6682\u505c\u4e2d\uff0c5\u53f7\u952e\u7ee7\u7eed";
        this.setFullScreenMode(true);
        // Shared by every roll and shuffle, all of which go through randomRange.
        this.random = new Random();
        this.levelData = new LevelData();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Loads the logo images at once. State 100 draws nothing here, which matters because
        // canvasGraphics is still null.
        this.enterState(this.stateLogo);
        // Started last, after every field has been set.
        new Thread(this).start();
    }
    /**
     * Game loop on its own thread: update, repaint, wait for the paint to finish, then sleep so
     * each frame lasts at least 100 ms. Any exception is printed and ends the thread.
     */
    public void run()
    {
        try
        {
            while (true)
            {
                // While paused, the loop spins without updating or painting, and frameCounter
                // stays where it was.
                if (this.threadPaused)
                {
                    continue;
                }

                this.frameStart = System.currentTimeMillis();
                // Updates before painting, so a change a handler makes is drawn in the same frame.
                this.updateState();
                this.repaint();
                // Blocks until paint has run. Update and paint therefore never overlap, and
                // enterState, which paint calls during state 104, finishes before the next update.
                this.serviceRepaints();
                this.frameEnd = System.currentTimeMillis();
                // Example: a frame that took 30 ms sleeps 70 ms, and a frame that took 100 ms or
                // more does not sleep.
                if (this.frameEnd - this.frameStart < 100L)
                {
                    Thread.sleep(100L - (this.frameEnd - this.frameStart));
                }
                // Counted after the paint, so the update and the draw of one frame see the same
                // value.
                ++this.frameCounter;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
    /**
     * Maps the raw key to the canvas's own codes. The soft keys, which handsets report with
     * different codes, become keySoftLeft and keySoftRight. The game actions UP, LEFT, RIGHT,
     * DOWN and FIRE become the negative direction constants. Digits keep their character codes
     * 48 to 57, which is why the update code checks both a direction and a digit.
     */
    protected void keyPressed(int keyCode)
    {
        // Stores the raw code first; the checks below may replace it.
        this.keyCode = keyCode;
        if ((keyCode == -6) || (keyCode == 6) || (keyCode == -21) || (keyCode == 21))
        {
            this.keyCode = this.keySoftLeft;
        }
        if ((keyCode == -7) || (keyCode == 7) || (keyCode == -22) || (keyCode == 22))
        {
            this.keyCode = this.keySoftRight;
        }
        // Runs after the soft-key checks, so a soft key that the device also maps to a game action
        // ends up as that direction or fire code.
        switch (this.getGameAction(keyCode))
        {
            case UP:
                this.keyCode = this.keyUp;
                break;
            case LEFT:
                this.keyCode = this.keyLeft;
                break;
            case RIGHT:
                this.keyCode = this.keyRight;
                break;
            case DOWN:
                this.keyCode = this.keyDown;
                break;
            case FIRE:
                this.keyCode = this.keyFire;
                break;
            default:
                break;
        }
    }
    /**
     * Any release clears the pending key, even one no handler has seen. Handlers that do not clear
     * keyCode themselves therefore act once per frame for as long as the key is held.
     */
    protected void keyReleased(int keyCode)
    {
        this.keyCode = 0;
    }
    /**
     * Loads a state's resources. States 101, 105, 107 and 108 do one step per call and advance
     * stepIndex. State 104 in paint calls this once per frame with nextState, so loading spreads
     * over ten frames and the progress bar is drawn between steps. Step 9 sets state, which ends
     * the transition. Callers must set stepIndex to 0 before switching to state 104. Steps 3 to 5
     * do nothing but still move the bar.
     */
    public void enterState(int state)
    {
        switch (state)
        {
            // The uiImages array is created only here. Every later state that fills uiImages
            // depends on state 99 having run first, and slot 0 loaded here is never released.
            case 99:
                if (this.uiImages == null)
                {
                    this.uiImages = new Image[20];
                }

                this.uiImages[0] = this.loadImage("/image/ui/kuang.png");
                this.frameCounter = 0;
                this.state = this.stateMusicPrompt;
                break;
            // Logo screen: loads two images, sets page 0, and resets frameCounter so drawSplash
            // times the first logo from this point.
            case 100:
                if (this.splashImages == null)
                {
                    this.splashImages = new Image[2];
                }

                this.splashImages[0] = this.loadImage("/image/logo/yd.png");
                this.splashImages[1] = this.loadImage("/image/logo/sp.png");
                this.page = 0;
                this.stepIndex = 0;
                this.frameCounter = 0;
                this.state = this.stateLogo;
                break;
            case 101:
                // Draws the progress bar with the Graphics of the paint that called this step,
                // then performs the step.
                this.drawLoadingScreen(this.canvasGraphics);
                switch (this.stepIndex)
                {
                    case 0:
                        if (this.titleImages == null)
                        {
                            this.titleImages = new Image[3];
                        }

                        this.titleImages[2] = this.loadImage("/image/start/bg.png");
                        this.titleImages[0] = this.loadImage("/image/start/zi.png");
                        this.titleImages[1] = this.loadImage("/image/start/biao.png");
                        break;
                    case 1:
                        this.popupText = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\u6e38\u620f";
                        this.titleVisibleCount = 1;
                        this.blinkOn = true;
                        this.titleMenuShown = false;
                        this.titleReady = false;
                        this.titleCursor = 0;
                        break;
                    case 2:
                        // Six entries start at x 280, off screen, spaced 25 px apart from y 150.
                        // drawTitle slides them in.
                        this.titleMenuPos = new int[6][2];
                        for (int row = 0; row < this.titleMenuPos.length; ++row)
                        {
                            this.titleMenuPos[row][0] = 280;
                            this.titleMenuPos[row][1] = 150 + row * 25;
                        }

                        break;
                    // Steps 3 to 8 only advance the bar. Step 9 ends the loading by switching the
                    // state.
                    case 9:
                        this.frameCounter = 0;
                        this.state = this.stateTitle;
                        break;
                    default:
                        break;
                }
                ++this.stepIndex;
                break;
            // About pages hold seven lines each, plus one final page for the credits that
            // drawAbout shows when page equals pageCount.
            case 102:
                this.aboutLines = this.loadTextLines("/txt/about.txt");
                // Example: 10 lines give 10 / 7 + 2 = 3 pages, two of text and one of credits; 14
                // lines give 14 / 7 + 1 = 3 pages.
                if (this.aboutLines.length % 7 == 0)
                {
                    this.pageCount = this.aboutLines.length / 7 + 1;
                }
                else
                {
                    this.pageCount = this.aboutLines.length / 7 + 1 + 1;
                }

                this.page = 1;
                this.frameCounter = 0;
                this.state = this.stateAbout;
                break;
            // Help pages hold twelve lines each, rounded up: 25 lines give 3 pages and 24 lines
            // give 2.
            case 103:
                this.helpLines = this.loadTextLines("/txt/help.txt");
                if (this.helpLines.length % 12 == 0)
                {
                    this.pageCount = this.helpLines.length / 12;
                }
                else
                {
                    this.pageCount = this.helpLines.length / 12 + 1;
                }

                this.page = 1;
                this.frameCounter = 0;
                this.state = this.stateHelp;
                break;
            case 105:
                this.drawLoadingScreen(this.canvasGraphics);
                switch (this.stepIndex)
                {
                    case 0:
                        // Requires the uiImages array created in state 99.
                        this.uiImages[1] = this.loadImage("/image/ui/windos.png");
                        this.uiImages[2] = this.loadImage("/image/ui/ui.png");
                        this.uiImages[3] = this.loadImage("/image/ui/shuzi.png");
                        this.uiImages[4] = this.loadImage("/image/ui/xuanzhe.png");
                        this.uiImages[5] = this.loadImage("/image/ui/c0.png");
                        this.uiImages[6] = this.loadImage("/image/ui/c1.png");
                        this.uiImages[7] = this.loadImage("/image/ui/c2.png");
                        this.uiImages[8] = this.loadImage("/image/ui/c3.png");
                        this.uiImages[9] = this.loadImage("/image/ui/c4.png");
                        this.uiImages[10] = this.loadImage("/image/ui/c5.png");
                        this.uiImages[11] = this.loadImage("/image/ui/c6.png");
                        break;
                    case 1:
                        // One slot per placeTable entry. Backgrounds load later on demand, one at
                        // a time.
                        if (this.bgImages == null)
                        {
                            this.bgImages = new Image[this.placeTable.length];
                        }

                        break;
                    case 2:
                        if (this.sceneImages == null)
                        {
                            // Loads only frame 1 of each character at this point. Date frames load
                            // when a date starts.
                            this.sceneImages = new Image[25];
                        }

                        this.sceneImages[1] = this.loadImage("/image/mm/mm1-1.png");
                        this.sceneImages[6] = this.loadImage("/image/mm/mm2-1.png");
                        this.sceneImages[11] = this.loadImage("/image/mm/mm3-1.png");
                        this.sceneImages[16] = this.loadImage("/image/mm/mm4-1.png");
                        this.sceneImages[21] = this.loadImage("/image/mm/mm5-1.png");
                        break;
                    // A new game resets which characters are known and the starting affection.
                    // State 108 skips this step because the save supplies both.
                    case 6:
                        this.unlocked[0] = true;
                        this.unlocked[1] = false;
                        this.unlocked[2] = false;
                        this.unlocked[3] = false;
                        this.unlocked[4] = false;
                        this.affection[0] = 40;
                        this.affection[1] = 0;
                        this.affection[2] = 0;
                        this.affection[3] = 0;
                        this.affection[4] = 0;
                        break;
                    case 7:
                        // Layout of the six stat displays: three columns at x 40, 110 and 180,
                        // with rows 0 to 2 at y 10 and rows 3 to 5 at y 28. Row 5 starts at 0 and
                        // the others at 30.
                        if (this.statBars == null)
                        {
                            this.statBars = new int[6][3];
                        }

                        for (int row = 0; row < this.statBars.length; ++row)
                        {
                            if (row < 3)
                            {
                                this.statBars[row][0] = 30;
                                this.statBars[row][1] = 40 + row * 70;
                                this.statBars[row][2] = 10;
                            }
                            else
                            {
                                if (row == 5)
                                {
                                    this.statBars[row][0] = 0;
                                }
                                else
                                {
                                    this.statBars[row][0] = 30;
                                }

                                this.statBars[row][1] = 40 + (row - 3) * 70;
                                this.statBars[row][2] = 28;
                            }
                        }

                        this.money = 300;
                        break;
                    case 8:
                        // Opening story text, played in the story scene with storyIndex -1.
                        this.dialogLines = this.loadTextLines("/txt/start.txt");
                        this.dialogLine = 0;
                        this.textEnd = 0;
                        this.textStart = 0;
                        this.placeChoosing = false;
                        this.dateStage = 0;
                        this.dayCursor = 6;
                        this.placeIndex = 1;
                        this.dateSet = false;
                        this.popupOpen = false;
                        this.choiceOpen = false;
                        // Background of the opening story. updateStory switches to 15 once the
                        // story moves past its first line.
                        this.bgIndex = 10;
                        this.rollDeltas = new int[6];
                        this.menuOpen = false;
                        // Start date is year 2, month 9, day 1, weekday 1. advanceDay ends the
                        // game when the calendar reaches year 4, month 6, day 30.
                        this.currentYear = 2;
                        this.currentMonth = 9;
                        this.currentDay = 1;
                        this.currentWeekday = 1;
                        this.dialogX = 10;
                        this.dialogY = 244;
                        this.dialogTextX = 10;
                        this.dialogTextY = 274;
                        this.charsPerLine = 11;
                        this.dialogLine = 0;
                        this.gridX = 154;
                        this.gridY = 53;
                        this.actionCursor = 0;
                        this.rolling = false;
                        this.workMenuOpen = false;
                        this.storyIndex = -1;
                        // A new game opens in the story scene, not in the action grid.
                        this.scene = this.sceneStory;
                        break;
                    case 9:
                        this.frameCounter = 0;
                        this.state = this.stateGame;
                        break;
                    default:
                        break;
                }
                ++this.stepIndex;
                break;
            case 106:
                this.frameCounter = 0;
                this.state = this.stateSettings;
                break;
            case 107:
                this.drawLoadingScreen(this.canvasGraphics);
                switch (this.stepIndex)
                {
                    case 0:
                        this.overImage = this.loadImage("/image/bg/over.png");
                        break;
                    case 1:
                        // Checks characters 0 to 3 in order. The first one at exactly 100 picks
                        // her ending file, for example over2.txt for character 2.
                        this.endingIndex = -100;
                        for (int row = 0; row < this.affection.length - 1; ++row)
                        {
                            if (this.affection[row] == 100)
                            {
                                this.endingIndex = row;
                                break;
                            }
                        }

                        if (this.endingIndex != -100)
                        {
                            this.dialogLines = this.loadTextLines(new StringBuffer().append("/txt/over").append(this.endingIndex).append(".txt").toString());
                        }
                        else
                        {
                            // When no character qualifies, the shared ending text plays.
                            this.dialogLines = this.loadTextLines("/txt/overEND.txt");
                        }

                        this.dialogLine = 0;
                        this.textEnd = 0;
                        this.textStart = 0;
                        break;
                    case 2:
                        // Ending text layout: text at 15, 50 with 10 characters per row.
                        // drawEnding puts the speaker at 15, 30.
                        this.endTextX = 15;
                        this.endTextY = 50;
                        this.endLineChars = 10;
                        break;
                    case 9:
                        this.frameCounter = 0;
                        this.state = this.stateGameOver;
                        break;
                    default:
                        break;
                }
                ++this.stepIndex;
                break;
            // Continue: loads the same resources as a new game, then the save replaces stats,
            // known characters, affection, calendar, booking and money.
            case 108:
                this.drawLoadingScreen(this.canvasGraphics);
                switch (this.stepIndex)
                {
                    case 0:
                        this.uiImages[1] = this.loadImage("/image/ui/windos.png");
                        this.uiImages[2] = this.loadImage("/image/ui/ui.png");
                        this.uiImages[3] = this.loadImage("/image/ui/shuzi.png");
                        this.uiImages[4] = this.loadImage("/image/ui/xuanzhe.png");
                        this.uiImages[5] = this.loadImage("/image/ui/c0.png");
                        this.uiImages[6] = this.loadImage("/image/ui/c1.png");
                        this.uiImages[7] = this.loadImage("/image/ui/c2.png");
                        this.uiImages[8] = this.loadImage("/image/ui/c3.png");
                        this.uiImages[9] = this.loadImage("/image/ui/c4.png");
                        this.uiImages[10] = this.loadImage("/image/ui/c5.png");
                        this.uiImages[11] = this.loadImage("/image/ui/c6.png");
                        break;
                    case 1:
                        if (this.bgImages == null)
                        {
                            this.bgImages = new Image[this.placeTable.length];
                        }

                        break;
                    case 2:
                        if (this.sceneImages == null)
                        {
                            this.sceneImages = new Image[25];
                        }

                        this.sceneImages[1] = this.loadImage("/image/mm/mm1-1.png");
                        this.sceneImages[6] = this.loadImage("/image/mm/mm2-1.png");
                        this.sceneImages[11] = this.loadImage("/image/mm/mm3-1.png");
                        this.sceneImages[16] = this.loadImage("/image/mm/mm4-1.png");
                        this.sceneImages[21] = this.loadImage("/image/mm/mm5-1.png");
                        break;
                    case 6:
                        // The stat layout must exist before step 8 writes the saved values into
                        // column 0.
                        if (this.statBars == null)
                        {
                            this.statBars = new int[6][3];
                        }

                        for (int row = 0; row < this.statBars.length; ++row)
                        {
                            if (row < 3)
                            {
                                this.statBars[row][0] = 30;
                                this.statBars[row][1] = 40 + row * 70;
                                this.statBars[row][2] = 10;
                            }
                            else
                            {
                                if (row == 5)
                                {
                                    this.statBars[row][0] = 0;
                                }
                                else
                                {
                                    this.statBars[row][0] = 30;
                                }

                                this.statBars[row][1] = 40 + (row - 3) * 70;
                                this.statBars[row][2] = 28;
                            }
                        }

                        break;
                    // Resets the screen state and starts in the action grid with background 0.
                    case 7:
                        this.placeChoosing = false;
                        this.dateStage = 0;
                        this.popupOpen = false;
                        this.choiceOpen = false;
                        this.bgIndex = 0;
                        this.rollDeltas = new int[6];
                        this.menuOpen = false;
                        this.dialogX = 10;
                        this.dialogY = 244;
                        this.dialogTextX = 10;
                        this.dialogTextY = 274;
                        this.charsPerLine = 11;
                        this.dialogLine = 0;
                        this.gridX = 154;
                        this.gridY = 53;
                        this.actionCursor = 0;
                        this.rolling = false;
                        this.workMenuOpen = false;
                        this.scene = this.sceneActions;
                        break;
                    case 8:
                        // Reads the fields in exactly the order updatePauseMenu writes them, 102
                        // bytes in all, so any change to one side must be made on the other too. A
                        // read failure is printed, and the fields after the failing read keep
                        // their current values.
                        byte[] result = RecordStoreUtil.loadRecord("save");
                        try
                        {
                            ByteArrayInputStream loader = new ByteArrayInputStream(result);
                            DataInputStream dis = new DataInputStream(loader);
                            for (int row = 0; row < this.statBars.length; ++row)
                            {
                                this.statBars[row][0] = dis.readInt();
                            }

                            for (int row = 0; row < this.unlocked.length; ++row)
                            {
                                this.unlocked[row] = dis.readBoolean();
                            }

                            for (int row = 0; row < this.affection.length; ++row)
                            {
                                this.affection[row] = dis.readInt();
                            }

                            this.currentYear = dis.readInt();
                            this.currentMonth = dis.readInt();
                            this.currentDay = dis.readInt();
                            this.currentWeekday = dis.readInt();
                            this.meetYear = dis.readInt();
                            this.meetMonth = dis.readInt();
                            this.meetDay = dis.readInt();
                            this.meetWeekday = dis.readInt();
                            this.placeIndex = dis.readInt();
                            this.talkGirl = dis.readInt();
                            this.datePose = dis.readInt();
                            this.dateExpression = dis.readInt();
                            this.dateSet = dis.readBoolean();
                            this.money = dis.readInt();
                            dis.close();
                            loader.close();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        this.frameCounter = 0;
                        break;
                    // Unlike state 105, step 9 leaves frameCounter as it is, because step 8 has
                    // already reset it.
                    case 9:
                        this.state = this.stateGame;
                        break;
                    default:
                        break;
                }
                ++this.stepIndex;
                break;
            default:
                break;
        }
    }
    /**
     * Drops references to a state's resources and asks for garbage collection. Only the logo,
     * title, about, help, game and ending states release anything.
     */
    public void leaveState(int state)
    {
        switch (state)
        {
            case 99:
                System.gc();
                break;
            case 100:
                this.splashImages = null;
                System.gc();
                break;
            case 101:
                this.titleImages = null;
                this.titleMenuPos = null;
                System.gc();
                break;
            case 102:
                this.aboutLines = null;
                System.gc();
                break;
            case 103:
                this.helpLines = null;
                System.gc();
                break;
            case 105:
                // Slot 0 stays loaded. It came from state 99, which runs only once, after the
                // logos.
                for (int row = 1; row < this.uiImages.length; ++row)
                {
                    this.uiImages[row] = null;
                }

                this.bgImages = null;
                this.sceneImages = null;
                // statBars becomes null here. checkUnlocks tests for null because advanceDay can
                // call this in the middle of drawDiceRoll.
                this.statBars = null;
                this.rollDeltas = null;
                System.gc();
                break;
            case 106:
                System.gc();
                break;
            case 107:
                this.overImage = null;
                System.gc();
                break;
            case 108:
                System.gc();
                break;
            default:
                break;
        }
    }
    /**
     * Each paint's Graphics is kept so enterState can draw the loading screen with it. State 104
     * draws nothing of its own; each paint runs one loading step of nextState.
     */
    public void paint(Graphics g)
    {
        this.canvasGraphics = g;

        // The pause screen replaces every state until resumeFromPause clears the flag.
        if (this.showingPauseScreen)
        {
            this.drawPauseScreen(g);
            return;
        }

        // playMusic runs on every paint, so a musicTrack change made by this frame's update takes
        // effect in the same frame.
        if (this.state != this.stateLogo || this.state != this.stateMusicPrompt)
        {
            this.playMusic(this.musicTrack);
        }

        // State 108 has no draw branch. Its loader switches to 105 at step 9, so 108 is never the
        // state during a paint.
        switch (this.state)
        {
            case 99:
                this.drawMusicPrompt(g);
                break;
            case 100:
                this.drawSplash(g);
                break;
            case 101:
                this.drawTitle(g);
                break;
            case 102:
                this.drawAbout(g);
                break;
            case 103:
                this.drawHelp(g);
                break;
            case 104:
                this.enterState(this.nextState);
                break;
            case 105:
                this.drawScene(g);
                break;
            case 106:
                this.drawSettings(g);
                break;
            case 107:
                this.drawEnding(g);
                break;
            default:
                break;
        }
    }
    /**
     * Routes this frame's input to the active state's update method. States 104 and 108 have no
     * entry, so a key pressed during loading stays in keyCode until a later state reads or clears
     * it.
     */
    public void updateState()
    {
        if (this.showingPauseScreen)
        {
            // Only the resume keys are acted on; every other key stays in keyCode.
            this.resumeFromPause();
            return;
        }

        switch (this.state)
        {
            case 99:
                this.updateMusicPrompt();
                break;
            case 100:
                this.updateSplash();
                break;
            case 101:
                this.updateTitle();
                break;
            case 102:
                this.updateAbout();
                break;
            case 103:
                this.updateHelp();
                break;
            case 105:
                this.updateScene();
                break;
            case 106:
                this.updateSettings();
                break;
            case 107:
                this.updateEnding();
                break;
            default:
                break;
        }
    }
    /**
     * Black screen with the pause text centred. Anchor 65 is BASELINE | HCENTER, so 120, 160 is
     * the middle of the text's baseline.
     */
    private void drawPauseScreen(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawOutlinedText(g, this.pauseText, 120, 160, 4417925, 16777215, 65);
    }
    /**
     * Restarts the stopped player only when music is on. The state and scene underneath continue
     * from where hideNotify left them.
     */
    private void resumeFromPause()
    {
        // 5 is the key the pause text names.
        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5)
        {
            this.showingPauseScreen = false;
            if (this.musicOn && this.player != null)
            {
                try
                {
                    this.player.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Consumed so the same press is not also handled by the state underneath on the next
            // frame.
            this.keyCode = 0;
        }

    }
    /**
     * Each logo stays on white for 12 frames, about 1.2 s, before the next one. After the second,
     * the transition goes to stateMusicPrompt.
     */
    private void drawSplash(Graphics g)
    {
        if (this.page < 2)
        {
            if (this.frameCounter < 12)
            {
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // Anchor 3 is HCENTER | VCENTER, which centres the logo on the screen.
                g.drawImage(this.splashImages[this.page], 120, 160, 3);
            }
            else
            {
                this.frameCounter = 0;
                ++this.page;
            }

        }
        else
        {
            // Changes the state from inside paint; serviceRepaints in run keeps this from
            // overlapping an update. Target 99 loads in one step, so the music prompt appears on
            // the next paint.
            this.leaveState(this.stateLogo);
            this.stepIndex = 0;
            this.state = this.stateTransition;
            this.nextState = this.stateMusicPrompt;
        }

    }
    /**
     * Fire, 5 or the left soft key skips the current logo. After the last logo, it starts the same
     * transition that drawSplash would.
     */
    private void updateSplash()
    {
        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            if (this.page < 2)
            {
                this.frameCounter = 0;
                ++this.page;
            }
            else
            {
                this.leaveState(this.stateLogo);
                this.stepIndex = 0;
                this.state = this.stateTransition;
                this.nextState = this.stateMusicPrompt;
            }

            this.keyCode = 0;
        }

    }
    private void drawHelp(Graphics g)
    {
        if (this.needsRedraw)
        {
            this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
            // Shows only the right label, index 1; -1 leaves the left side empty.
            this.drawChoices(g, this.buttonLabels, -1, 1);
            this.drawOutlinedText(g, new StringBuffer().append("<< ").append(this.page).append("/").append(this.pageCount).append(" >>").toString(), 120, 310, 0, 16777215, 33);
            this.drawOutlinedText(g, "\u6e38\u620f\u5e2e\u52a9", 120, 25, 4417925, 16777215, 17);
            for (int row = (this.page - 1) * 12; row < (this.page - 1) * 12 + 12 && row < this.helpLines.length; ++row)
            {
                this.drawOutlinedText(g, this.helpLines[row], 120, 50 + (row - (this.page - 1) * 12) * 20, 4417925, 16777215, 17);
            }

            this.needsRedraw = false;
        }

    }
    /**
     * Left or 4 and right or 6 move one page, staying within 1 to pageCount. The right soft key
     * leaves the screen.
     */
    private void updateHelp()
    {
        if (this.keyCode == this.keyLeft || this.keyCode == this.KEY_NUM4)
        {
            if (this.page > 1)
            {
                --this.page;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keyRight || this.keyCode == this.KEY_NUM6)
        {
            if (this.page < this.pageCount)
            {
                ++this.page;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            // Frees helpLines before returning.
            this.leaveState(this.stateHelp);
            this.frameCounter = 0;
            // returnState is stateTitle or stateGame. The latter resumes the running game
            // directly, because its resources were never released.
            this.state = this.returnState;
            this.needsRedraw = true;
            this.keyCode = 0;
        }

    }
    /**
     * Redraws only after a change: the on or off label at x 180, between two arrow sprites.
     */
    private void drawSettings(Graphics g)
    {
        if (this.needsRedraw)
        {
            this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
            this.drawChoices(g, this.buttonLabels, 0, 1);
            this.drawOutlinedText(g, "\u6e38\u620f\u8bbe\u7f6e", 120, 25, 4417925, 16777215, 17);
            this.drawOutlinedText(g, "\u97f3\u4e50", 40, 50, 4417925, 16777215, 0);
            if (this.musicOn)
            {
                this.drawOutlinedText(g, "\u5f00", 180, 50, 4417925, 16777215, 17);
            }
            else
            {
                this.drawOutlinedText(g, "\u5173", 180, 50, 4417925, 16777215, 17);
            }

            this.drawSpriteFrames(g, this.uiImages, 160, 56, 0, 6, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 200, 56, 0, 5, 0, this.levelData.objects, this.levelData.actions, 0);
            this.needsRedraw = false;
        }

    }
    /**
     * Any select key toggles music. Turning it on only sets musicTrack, and the next paint's
     * playMusic starts track 1. Turning it off closes the player at once.
     */
    private void updateSettings()
    {
        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            if (this.musicOn)
            {
                this.musicOn = false;
                this.stopMusic();
            }
            else
            {
                this.musicOn = true;
                this.musicTrack = this.slot1;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            // Returns to the title directly. The title opened settings without calling leaveState,
            // so its images are still loaded.
            this.leaveState(this.stateSettings);
            this.frameCounter = 0;
            this.state = this.stateTitle;
            this.needsRedraw = true;
            this.keyCode = 0;
        }

    }
    /**
     * Each page except the last shows seven lines, 18 px apart. The last page shows fixed credit
     * text.
     */
    private void drawAbout(Graphics g)
    {
        if (this.needsRedraw)
        {
            this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
            this.drawChoices(g, this.buttonLabels, -1, 1);
            this.drawOutlinedText(g, new StringBuffer().append("<< ").append(this.page).append("/").append(this.pageCount).append(" >>").toString(), 120, 310, 0, 16777215, 33);
            if (this.page != this.pageCount)
            {
                this.drawOutlinedText(g, "\u6e38\u620f\u5173\u4e8e", 120, 25, 4417925, 16777215, 17);
                for (int row = (this.page - 1) * 7; row < (this.page - 1) * 7 + 7 && row < this.aboutLines.length; ++row)
                {
                    this.drawOutlinedText(g, this.aboutLines[row], 120, 50 + (row - (this.page - 1) * 7) * 18, 4417925, 16777215, 17);
                }
            }
            else
            {
                this.drawOutlinedText(g, "\u5236\u4f5c\u4eba\u5458", 120, 25, 4417925, 16777215, 17);
                this.drawOutlinedText(g, "\u7b56\u5212\uff1a\u5f20\u4e09", 120, 50, 4417925, 16777215, 17);
                this.drawOutlinedText(g, "\u7a0b\u5e8f\uff1a\u674e\u56db", 120, 70, 4417925, 16777215, 17);
                this.drawOutlinedText(g, "\u7f8e\u5de5\uff1a\u738b\u4e94", 120, 90, 4417925, 16777215, 17);
            }

            this.needsRedraw = false;
        }

    }
    /**
     * Pages the same way as updateHelp, but always returns to the title.
     */
    private void updateAbout()
    {
        if (this.keyCode == this.keyLeft || this.keyCode == this.KEY_NUM4)
        {
            if (this.page > 1)
            {
                --this.page;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keyRight || this.keyCode == this.KEY_NUM6)
        {
            if (this.page < this.pageCount)
            {
                ++this.page;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            this.leaveState(this.stateAbout);
            this.frameCounter = 0;
            this.state = this.stateTitle;
            this.needsRedraw = true;
            this.keyCode = 0;
        }

    }
    /**
     * Draws the background and then one of three phases: the blinking prompt, the slide-in, or the
     * full menu with its cursor. It also moves the slide-in, so that animation runs at the paint
     * rate.
     */
    private void drawTitle(Graphics g)
    {
        g.drawImage(this.titleImages[2], 0, 0, 0);
        if (this.titleReady)
        {
            if (this.titleMenuShown)
            {
                for (int i = 0; i < 6; ++i)
                {
                    this.drawSpriteFrames(g, this.titleImages, this.titleMenuPos[i][0], this.titleMenuPos[i][1], 0, i, 0, this.levelData.titleParts, this.levelData.titleFrames, 0);
                }

                this.drawSpriteFrames(g, this.titleImages, 60, 150 + this.titleCursor * 25, 1, 0, 0, this.levelData.titleParts, this.levelData.titleFrames, 0);
            }
            else
            {
                // Checked before this frame's move, so the menu switches on one frame after the
                // last entry arrives.
                if (this.titleMenuPos[5][0] == 120)
                {
                    this.titleMenuShown = true;
                }

                // menu entries slide in from the right one after another
                for (int i = 0; i < this.titleVisibleCount; ++i)
                {
                    this.drawSpriteFrames(g, this.titleImages, this.titleMenuPos[i][0], this.titleMenuPos[i][1], 0, i, 0, this.levelData.titleParts, this.levelData.titleFrames, 0);
                    if (this.titleMenuPos[i][0] > 120)
                    {
                        this.titleMenuPos[i][0] -= 40;
                    }
                }

                // The next entry starts once the previous one is more than 80 px ahead, which
                // takes three frames: 280, 240, 200, then 160. The titleVisibleCount < 6 test
                // keeps the index within the six rows.
                if (this.titleVisibleCount < 6 && this.titleMenuPos[this.titleVisibleCount][0] - this.titleMenuPos[this.titleVisibleCount - 1][0] > 80 && this.titleVisibleCount < this.titleMenuPos.length)
                {
                    ++this.titleVisibleCount;
                }

            }

        }
        else
        {
            if (this.blinkOn)
            {
                this.drawOutlinedText(g, this.popupText, 120, 160, 16777215, 0, 65);
            }

            // Flips on even frames, so the prompt shows for two frames and hides for two.
            if (this.frameCounter % 2 == 0)
            {
                this.blinkOn = !this.blinkOn;
            }

        }

        // Confirm box over the title, 200 by 54. It shows the question from popupText and the
        // labels buttonLabels 0 and 1.
        if (this.confirmOpen)
        {
            g.setColor(9543420);
            g.fillRoundRect(20, 133, 200, 54, 5, 5);
            g.setColor(4077661);
            g.fillRoundRect(25, 138, 190, 44, 5, 5);
            this.drawOutlinedText(g, this.popupText, 120, 143, 4417925, 16777215, 17);
            this.drawOutlinedText(g, this.buttonLabels[0], 80, 163, 4417925, 16777215, 17);
            this.drawOutlinedText(g, this.buttonLabels[1], 160, 163, 4417925, 16777215, 17);
        }

    }
    /**
     * Until the menu is fully in, any key only starts or continues the slide-in and is consumed.
     * Afterwards up or 2 and down or 8 wrap the cursor over six entries, select acts on the entry,
     * and the right soft key closes the confirm box.
     */
    private void updateTitle()
    {
        if (this.titleReady && this.titleMenuShown)
        {
            if (this.keyCode == this.keyUp || this.keyCode == this.KEY_NUM2)
            {
                if (!this.confirmOpen)
                {
                    if (this.titleCursor > 0)
                    {
                        --this.titleCursor;
                    }
                    else
                    {
                        this.titleCursor = 5;
                    }

                }

                this.keyCode = 0;
            }

            if (this.keyCode == this.keyDown || this.keyCode == this.KEY_NUM8)
            {
                if (!this.confirmOpen)
                {
                    if (this.titleCursor < 5)
                    {
                        ++this.titleCursor;
                    }
                    else
                    {
                        this.titleCursor = 0;
                    }

                }

                this.keyCode = 0;
            }

            if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
            {
                // Both confirm prompts lead to a new game, so confirming does not need to know
                // which prompt was open.
                if (this.confirmOpen)
                {
                    this.leaveState(this.stateTitle);
                    this.stepIndex = 0;
                    this.musicTrack = this.slot2;
                    this.state = this.stateTransition;
                    this.nextState = this.stateGame;
                    this.confirmOpen = false;
                }
                else
                {
                    // Reads the save only to test whether one exists; null means there is none.
                    byte[] saveData = null;
                    if (this.titleCursor == 0 || this.titleCursor == 1)
                    {
                        saveData = RecordStoreUtil.loadRecord("save");
                    }

                    switch (this.titleCursor)
                    {
                        // New game: starts at once when there is no save, and asks first when
                        // there is one.
                        case 0:
                            if (saveData == null)
                            {
                                this.leaveState(this.stateTitle);
                                this.stepIndex = 0;
                                this.musicTrack = this.slot2;
                                this.state = this.stateTransition;
                                this.nextState = this.stateGame;
                            }
                            else
                            {
                                this.popupText = "\u5f00\u59cb\u65b0\u6e38\u620f\u5417\uff1f";
                                this.confirmOpen = true;
                            }

                            break;
                        // Continue: loads the save, or offers a new game when there is none.
                        case 1:
                            if (saveData == null)
                            {
                                this.popupText = "\u65e0\u7eaa\u5f55\uff01\u65b0\u6e38\u620f\u5417\uff1f";
                                this.confirmOpen = true;
                            }
                            else
                            {
                                this.leaveState(this.stateTitle);
                                this.stepIndex = 0;
                                this.musicTrack = this.slot2;
                                this.state = this.stateTransition;
                                this.nextState = this.stateLoadGame;
                            }

                            break;
                        // Help, settings and about keep the title's images loaded, so they can
                        // return to the title without a reload. Help also records which state to
                        // return to.
                        case 2:
                            this.stepIndex = 0;
                            this.state = this.stateTransition;
                            this.nextState = this.stateHelp;
                            this.returnState = this.stateTitle;
                            break;
                        case 3:
                            this.stepIndex = 0;
                            this.state = this.stateTransition;
                            this.nextState = this.stateSettings;
                            break;
                        case 4:
                            this.stepIndex = 0;
                            this.state = this.stateTransition;
                            this.nextState = this.stateAbout;
                            break;
                        case 5:
                            GameMIDlet.quitApp();
                            break;
                        default:
                            break;
                    }

                    this.keyCode = 0;
                }

            }

            if (this.keyCode == this.keySoftRight)
            {
                if (this.confirmOpen)
                {
                    this.confirmOpen = false;
                }

                this.keyCode = 0;
            }

        }
        else if (this.keyCode != 0)
        {
            // Any key during the prompt or the slide-in lands here. It is consumed, so it cannot
            // select a menu entry once the menu appears.
            this.titleReady = true;
            this.keyCode = 0;
        }

    }
    /**
     * Progress bar: a 90 px track at x 75 with a fill of stepIndex * 10 - 2 px, so step 9 fills 88
     * px. Draws nothing while g is null.
     */
    private void drawLoadingScreen(Graphics g)
    {
        if (g != null)
        {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(957649);
            g.fillRoundRect(70, 140, 100, 40, 10, 10);
            this.drawOutlinedText(g, this.loadingText, 120, 142, 4417925, 16777215, 17);
            g.setColor(601160);
            g.fillRoundRect(75, 162, 90, 16, 5, 5);
            g.setColor(16019480);
            g.fillRoundRect(76, 163, this.stepIndex * 10 - 2, 14, 5, 5);
        }

    }
    /**
     * Drawn once. The two answers sit in the bottom corners, anchored BOTTOM | LEFT (36) and
     * BOTTOM | RIGHT (40).
     */
    private void drawMusicPrompt(Graphics g)
    {
        if (this.needsRedraw)
        {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.drawOutlinedText(g, "\u662f\u5426\u5f00\u542f\u6e38\u620f\u97f3\u4e50", 120, 160, 4417925, 16777215, 17);
            this.drawOutlinedText(g, "\u662f", 0, 320, 4417925, 16777215, 36);
            this.drawOutlinedText(g, "\u5426", 240, 320, 4417925, 16777215, 40);
            this.needsRedraw = false;
        }

    }
    /**
     * The left soft key turns music on and asks for track 1; the right soft key leaves music off.
     * Both go on to the title through the ten-step loader.
     */
    private void updateMusicPrompt()
    {
        if (this.keyCode == this.keySoftLeft)
        {
            this.musicOn = true;
            this.needsRedraw = true;
            this.musicTrack = this.slot1;
            this.leaveState(this.stateMusicPrompt);
            this.stepIndex = 0;
            this.state = this.stateTransition;
            this.nextState = this.stateTitle;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            this.musicOn = false;
            this.needsRedraw = true;
            this.leaveState(this.stateMusicPrompt);
            this.stepIndex = 0;
            this.state = this.stateTransition;
            this.nextState = this.stateTitle;
            this.keyCode = 0;
        }

    }
    /**
     * Draws the current scene, then the popup on top of it at y 150. In scene 30 the roll
     * animation, the work menu or the action grid fills the lower panel, and the pause menu goes
     * above everything.
     */
    private void drawScene(Graphics g)
    {
        switch (this.scene)
        {
            case 30:
                this.drawBackground(g, this.bgIndex);
                if (this.rolling)
                {
                    // drawDiceRoll also advances the roll and applies its result, and the action
                    // scene ignores input while rolling.
                    this.drawDiceRoll(g, this.rollChoice);
                }
                else if (this.workMenuOpen)
                {
                    this.drawWorkMenu(g);
                }
                else
                {
                    this.drawActionGrid(g, this.gridX, this.gridY);
                }

                if (this.menuOpen)
                {
                    this.drawPauseMenu(g);
                }

                break;
            case 31:
                this.drawProfileDetail(g);
                break;
            case 32:
                this.drawGirlPicker(g);
                break;
            case 33:
                this.drawDateTalk(g, this.placeIndex, this.talkGirl, this.datePose, this.dateExpression);
                break;
            case 34:
                this.drawMemoryGame(g);
                break;
            case 35:
                this.drawMatchGame(g);
                break;
            case 36:
                this.drawTimingGame(g);
                break;
            case 37:
                this.drawStory(g, this.bgIndex, this.storyIndex);
                break;
            default:
                break;
        }

        if (this.popupOpen)
        {
            this.drawMessageBox(g, 120, 150);
        }

    }
    /**
     * Input goes to exactly one place: the pause menu first, then an open popup, then the scene.
     * While a roll runs, scene 30 takes no input.
     */
    private void updateScene()
    {
        if (this.menuOpen)
        {
            this.updatePauseMenu();
        }
        else if (this.popupOpen)
        {
            this.dismissPopup();
        }
        else
        {
            switch (this.scene)
            {
                case 30:
                    if (!this.rolling)
                    {
                        if (this.workMenuOpen)
                        {
                            this.updateWorkMenu();
                        }
                        else
                        {
                            this.updateActions();
                        }

                    }

                    break;
                case 31:
                    this.updateProfile();
                    break;
                case 32:
                    this.updateDateSelect();
                    break;
                case 33:
                    this.updateTalk();
                    break;
                case 34:
                    this.updateMemoryGame();
                    break;
                case 35:
                    this.updateMatchGame();
                    break;
                case 36:
                    this.updateTimingGame();
                    break;
                case 37:
                    this.updateStory();
                    break;
                default:
                    break;
            }

        }

    }
    /**
     * Up and down move between the two rows only when the move stays in range. Left and right step
     * through 0 to 9 and wrap. Select runs the action under the cursor, and the right soft key
     * opens the pause menu.
     */
    private void updateActions()
    {
        if (this.keyCode == this.keyUp || this.keyCode == this.KEY_NUM2)
        {
            // Example: up from 7 goes to 2, and up from 2 does nothing.
            if (this.actionCursor > 4)
            {
                this.actionCursor -= 5;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keyDown || this.keyCode == this.KEY_NUM8)
        {
            if (this.actionCursor < 5)
            {
                this.actionCursor += 5;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keyLeft || this.keyCode == this.KEY_NUM4)
        {
            if (this.actionCursor > 0)
            {
                --this.actionCursor;
            }
            else
            {
                this.actionCursor = 9;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keyRight || this.keyCode == this.KEY_NUM6)
        {
            if (this.actionCursor < 9)
            {
                ++this.actionCursor;
            }
            else
            {
                this.actionCursor = 0;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            switch (this.actionCursor)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Actions 0 and 1 show background 15 while rolling and actions 2 to 5 show
                    // background 0. drawDiceRoll sets it back to 0 afterwards.
                    if (this.actionCursor >= 0 && this.actionCursor <= 1)
                    {
                        this.bgIndex = 15;
                    }
                    else if (this.actionCursor >= 2 && this.actionCursor <= 5)
                    {
                        this.bgIndex = 0;
                    }

                    this.rollChoice = this.actionCursor;
                    this.rolling = true;
                    break;
                case 6:
                    // Calls are refused on weekend days 6 and 7, and whenever a date is already
                    // booked.
                    if (this.currentWeekday == 6 || this.currentWeekday == 7)
                    {
                        this.popupText = "\u4eca\u5929\u4e0d\u80fd\u7ea6\u4eba";
                        this.popupOpen = true;
                    }
                    else if (!this.dateSet)
                    {
                        // Date planning opens on character 0's page, and page follows girlIndex +
                        // 1 from here.
                        this.girlIndex = 0;
                        this.page = 1;
                        this.pageCount = this.girlProfiles.length;
                        this.placeChoosing = false;
                        this.dateStage = 0;
                        this.dayCursor = 6;
                        this.placeIndex = 1;
                        this.scene = this.sceneDatePlace;
                    }
                    else
                    {
                        this.popupText = "\u8fd9\u5468\u5df2\u7ecf\u6709\u7ea6\u4e86";
                        this.popupOpen = true;
                    }

                    break;
                case 7:
                    this.girlIndex = 0;
                    this.page = 1;
                    this.pageCount = this.girlProfiles.length;
                    this.scene = this.sceneProfile;
                    break;
                case 8:
                    this.workCursor = 0;
                    this.workMenuOpen = true;
                    this.workListOpen = false;
                    break;
                case 9:
                    if (!this.dateSet)
                    {
                        this.popupText = "\u6ca1\u6709\u7ea6\u4f1a";
                        this.popupOpen = true;
                    }
                    else
                    {
                        // A date can start only on the exact booked day.
                        if (this.currentYear == this.meetYear && this.currentMonth == this.meetMonth && this.currentDay == this.meetDay && this.currentWeekday == this.meetWeekday)
                        {
                            // Frees slots 6 to 11 before loading four frames of the booked
                            // character. updateTalk loads those slots again when the date ends.
                            this.uiImages[this.slot6] = null;
                            this.uiImages[this.slot7] = null;
                            this.uiImages[this.slot8] = null;
                            this.uiImages[this.slot9] = null;
                            this.uiImages[this.slot10] = null;
                            this.uiImages[this.slot11] = null;
                            switch (this.talkGirl)
                            {
                                case 0:
                                    this.sceneImages[0] = this.loadImage("/image/mm/mm1-0.png");
                                    this.sceneImages[2] = this.loadImage("/image/mm/mm1-2.png");
                                    this.sceneImages[3] = this.loadImage("/image/mm/mm1-3.png");
                                    this.sceneImages[4] = this.loadImage("/image/mm/mm1-4.png");
                                    break;
                                case 1:
                                    this.sceneImages[5] = this.loadImage("/image/mm/mm2-0.png");
                                    this.sceneImages[7] = this.loadImage("/image/mm/mm2-2.png");
                                    this.sceneImages[8] = this.loadImage("/image/mm/mm2-3.png");
                                    this.sceneImages[9] = this.loadImage("/image/mm/mm2-4.png");
                                    break;
                                case 2:
                                    this.sceneImages[10] = this.loadImage("/image/mm/mm3-0.png");
                                    this.sceneImages[12] = this.loadImage("/image/mm/mm3-2.png");
                                    this.sceneImages[13] = this.loadImage("/image/mm/mm3-3.png");
                                    this.sceneImages[14] = this.loadImage("/image/mm/mm3-4.png");
                                    break;
                                case 3:
                                    this.sceneImages[15] = this.loadImage("/image/mm/mm4-0.png");
                                    this.sceneImages[17] = this.loadImage("/image/mm/mm4-2.png");
                                    this.sceneImages[18] = this.loadImage("/image/mm/mm4-3.png");
                                    this.sceneImages[19] = this.loadImage("/image/mm/mm4-4.png");
                                    break;
                                case 4:
                                    this.sceneImages[20] = this.loadImage("/image/mm/mm5-0.png");
                                    this.sceneImages[22] = this.loadImage("/image/mm/mm5-2.png");
                                    this.sceneImages[23] = this.loadImage("/image/mm/mm5-3.png");
                                    this.sceneImages[24] = this.loadImage("/image/mm/mm5-4.png");
                                    break;
                                default:
                                    break;
                            }

                            // Talk file named after place and character, for example talk5-2.txt
                            // for place 5 with character 2.
                            this.dialogLines = this.loadTextLines(new StringBuffer().append("/txt/talk").append(this.placeIndex).append("-").append(this.talkGirl).append(".txt").toString());
                            this.dialogLine = 0;
                            this.textEnd = 0;
                            this.textStart = 0;
                            this.choiceIndex = 0;
                            this.scene = this.sceneDateTalk;
                        }
                        else
                        {
                            this.popupText = "\u6ca1\u5230\u7ea6\u597d\u7684\u65f6\u95f4";
                            this.popupOpen = true;
                        }

                    }

                    break;
                default:
                    break;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            if (!this.popupOpen)
            {
                this.menuIndex = 0;
                this.menuOpen = true;
            }

            this.keyCode = 0;
        }

    }
    /**
     * Date planning has three steps after the character pages: stage 1 picks day 6 or 7, stage 2
     * picks a place, and stage 3 plays the generated phone call. Select moves forward, the right
     * soft key moves back, and every key sets needsRedraw.
     */
    private void updateDateSelect()
    {
        if (this.keyCode == this.keyUp || this.keyCode == this.KEY_NUM2)
        {
            if (this.placeChoosing)
            {
                if (this.dateStage == 1)
                {
                    // The two day rows are 18 px apart: cursorY 162 for day 6 and 180 for day 7.
                    if (this.dayCursor == 7)
                    {
                        this.cursorY -= 18;
                        this.dayCursor = 6;
                    }
                }
                else if (this.dateStage == 2)
                {
                    // Places form two columns, 1 to 7 and 8 to 14. Up and down stay within a
                    // column and stop at its ends.
                    if (this.placeIndex >= 1 && this.placeIndex <= 7)
                    {
                        if (this.placeIndex > 1)
                        {
                            --this.placeIndex;
                        }

                    }
                    else if (this.placeIndex >= 8 && this.placeIndex <= 14)
                    {
                        if (this.placeIndex > 8)
                        {
                            --this.placeIndex;
                        }

                    }

                }

            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keyDown || this.keyCode == this.KEY_NUM8)
        {
            if (this.placeChoosing)
            {
                if (this.dateStage == 1)
                {
                    if (this.dayCursor == 6)
                    {
                        this.cursorY += 18;
                        this.dayCursor = 7;
                    }
                }
                else if (this.dateStage == 2)
                {
                    if (this.placeIndex >= 1 && this.placeIndex <= 7)
                    {
                        if (this.placeIndex < 7)
                        {
                            ++this.placeIndex;
                        }

                    }
                    else if (this.placeIndex >= 8 && this.placeIndex <= 14)
                    {
                        if (this.placeIndex < 14)
                        {
                            ++this.placeIndex;
                        }

                    }

                }

            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keyLeft || this.keyCode == this.KEY_NUM4)
        {
            if (!this.placeChoosing)
            {
                if (this.girlIndex > 0)
                {
                    --this.girlIndex;
                }

                if (this.page > 1)
                {
                    --this.page;
                }

            }
            else if (this.dateStage == 2 && this.placeIndex >= 8 && this.placeIndex <= 14)
            {
                // Left and right jump 7 between the columns at the same row, for example from 10
                // to 3.
                this.placeIndex -= 7;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keyRight || this.keyCode == this.KEY_NUM6)
        {
            if (!this.placeChoosing)
            {
                if (this.girlIndex < this.girlProfiles.length - 1)
                {
                    ++this.girlIndex;
                }

                if (this.page < this.pageCount)
                {
                    ++this.page;
                }

            }
            else if (this.dateStage == 2 && this.placeIndex >= 1 && this.placeIndex <= 7)
            {
                this.placeIndex += 7;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            if (!this.placeChoosing)
            {
                // Unknown characters cannot be picked, so select does nothing on their page.
                if (this.unlocked[this.girlIndex])
                {
                    this.placeChoosing = true;
                    this.dateStage = 1;
                    this.dayCursor = 6;
                    this.placeIndex = 1;
                    this.cursorX = 90;
                    this.cursorY = 162;
                }

            }
            else if (this.dateStage == 1)
            {
                this.dateStage = 2;
                this.cursorX = 34;
                this.cursorY = 55;
            }
            else if (this.dateStage == 2)
            {
                // Place 13 is open in months 7 to 9 and place 14 in months 12, 1 and 2. The season
                // is checked before the cost.
                if ((this.placeIndex == 13 && this.currentMonth != 7 && this.currentMonth != 8 && this.currentMonth != 9) || (this.placeIndex == 14 && this.currentMonth != 12 && this.currentMonth != 1 && this.currentMonth != 2))
                {
                    this.popupText = "\u5730\u70b9\u672a\u5f00\u653e";
                    this.popupOpen = true;
                }
                else if (Integer.parseInt(this.placeTable[this.placeIndex][1]) > this.money)
                {
                    this.popupText = "\u8d44\u91d1\u4e0d\u591f";
                    this.popupOpen = true;
                }
                else
                {
                    // The cost is only checked at this point. It is paid at the end of the call,
                    // and only if she accepts.
                    this.dateStage = 3;
                    this.talkGirl = this.girlIndex;
                    // datePose picks the pose drawDateTalk uses for a date at this place.
                    switch (this.placeIndex)
                    {
                        case 1:
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                            this.datePose = 1;
                            break;
                        case 2:
                        case 4:
                        case 10:
                        case 11:
                            this.datePose = 0;
                            break;
                        case 7:
                        case 13:
                            this.datePose = 2;
                            break;
                        case 12:
                        case 14:
                            this.datePose = 3;
                            break;
                        default:
                            break;
                    }

                    this.dateExpression = 0;
                    // Builds the call text and rolls her answer now. replyAccepted keeps the
                    // result until the call ends.
                    this.dialogLines = this.buildDateDialog(this.girlIndex);
                    this.dialogLine = 0;
                    this.textEnd = 0;
                    this.textStart = 0;
                }

            }
            else if (this.dateStage == 3)
            {
                // Pages the way drawTalkText expects: go to the next line once the current one is
                // fully shown, otherwise skip past the two rows on screen. On the last line, one
                // press ends the call.
                if (this.dialogLine < this.dialogLines.length - 1)
                {
                    if (this.textEnd == this.dialogLines[this.dialogLine].length())
                    {
                        ++this.dialogLine;
                        this.textEnd = (this.textStart = 0);
                    }
                    else
                    {
                        this.textStart = this.textEnd + this.charsPerLine;
                        this.textEnd = this.textStart + this.charsPerLine;
                    }

                }
                else
                {
                    this.dialogLines = null;
                    this.placeChoosing = false;
                    if (this.replyAccepted)
                    {
                        this.dateSet = true;
                        // Uses today's date and weekday. The day then advances by one, which can
                        // at most reach the meet day and never pass it, because the meet day is at
                        // least one day ahead.
                        this.computeMeetDate(this.currentYear, this.currentMonth, this.currentDay, this.currentWeekday);
                        this.money -= Integer.parseInt(this.placeTable[this.placeIndex][1]);
                    }

                    // The call uses up the day whether or not she accepted.
                    this.advanceDay();
                    this.scene = this.sceneActions;
                }

            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        // Back steps out one level. At stage 3 it does nothing.
        if (this.keyCode == this.keySoftRight)
        {
            if (!this.placeChoosing)
            {
                this.scene = this.sceneActions;
            }
            else if (this.dateStage == 1)
            {
                this.placeChoosing = false;
                this.dayCursor = 6;
                this.placeIndex = 1;
                this.dateStage = 0;
            }
            else if (this.dateStage == 2)
            {
                this.dayCursor = 6;
                this.placeIndex = 1;
                this.dateStage = 1;
                this.cursorX = 90;
                this.cursorY = 162;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

    }
    /**
     * Left and right move girlIndex and page together across the five profiles. The right soft key
     * returns to the grid.
     */
    private void updateProfile()
    {
        if (this.keyCode == this.keyLeft || this.keyCode == this.KEY_NUM4)
        {
            if (this.girlIndex > 0)
            {
                --this.girlIndex;
            }

            if (this.page > 1)
            {
                --this.page;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keyRight || this.keyCode == this.KEY_NUM6)
        {
            if (this.girlIndex < this.girlProfiles.length - 1)
            {
                ++this.girlIndex;
            }

            if (this.page < this.pageCount)
            {
                ++this.page;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            this.scene = this.sceneActions;
            this.needsRedraw = true;
            this.keyCode = 0;
        }

    }
    /**
     * Two levels: the job list, where entry 3 closes the menu, and the chosen job's description
     * text. Jobs 1 and 2 need characters 1 and 3 to be known. Select on the text starts that job's
     * minigame.
     */
    private void updateWorkMenu()
    {
        if (this.keyCode == this.keyUp || this.keyCode == this.KEY_NUM2)
        {
            if (this.workListOpen)
            {
                // In the text view, up and down do not clear keyCode, so holding the key scrolls
                // one line per frame.
                if (this.workScroll > 0)
                {
                    --this.workScroll;
                }

            }
            else
            {
                if (this.workCursor > 0)
                {
                    --this.workCursor;
                }

                this.keyCode = 0;
            }

            this.needsRedraw = true;
        }

        if (this.keyCode == this.keyDown || this.keyCode == this.KEY_NUM8)
        {
            if (this.workListOpen)
            {
                // Scrolling stops when the last line reaches the top of the view.
                if (this.workScroll < this.workLines.length - 1)
                {
                    ++this.workScroll;
                }

            }
            else
            {
                if (this.workCursor < 3)
                {
                    ++this.workCursor;
                }

                this.keyCode = 0;
            }

            this.needsRedraw = true;
        }

        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            if (this.workListOpen)
            {
                // Frees five UI slots before the minigame loads its images. Each minigame reloads
                // these slots when it finishes.
                this.uiImages[this.slot6] = null;
                this.uiImages[this.slot7] = null;
                this.uiImages[this.slot8] = null;
                this.uiImages[this.slot10] = null;
                this.uiImages[this.slot11] = null;
                switch (this.workCursor)
                {
                    case 0:
                        this.workLines = null;
                        this.initMemoryGame();
                        // Track 3 plays during work. Each minigame sets track 2 again when it
                        // ends.
                        this.musicTrack = this.slot3;
                        break;
                    case 1:
                        this.workLines = null;
                        this.initMatchGame();
                        this.musicTrack = this.slot3;
                        break;
                    case 2:
                        this.workLines = null;
                        this.initTimingGame();
                        this.musicTrack = this.slot3;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                switch (this.workCursor)
                {
                    case 0:
                        this.workListOpen = true;
                        this.workScroll = 0;
                        this.workLines = this.loadTextLines("/txt/work1.txt");
                        break;
                    case 1:
                        if (!this.unlocked[1])
                        {
                            this.popupText = "\u6253\u5de5\u9879\u76ee\u672a\u5f00\u542f";
                            this.popupOpen = true;
                        }
                        else
                        {
                            this.workListOpen = true;
                            this.workScroll = 0;
                            this.workLines = this.loadTextLines("/txt/work2.txt");
                        }

                        break;
                    case 2:
                        if (!this.unlocked[3])
                        {
                            this.popupText = "\u6253\u5de5\u9879\u76ee\u672a\u5f00\u542f";
                            this.popupOpen = true;
                        }
                        else
                        {
                            this.workListOpen = true;
                            this.workScroll = 0;
                            this.workLines = this.loadTextLines("/txt/work3.txt");
                        }

                        break;
                    case 3:
                        this.workMenuOpen = false;
                        break;
                    default:
                        break;
                }

            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            if (this.workListOpen)
            {
                this.workLines = null;
                this.workListOpen = false;
            }
            else
            {
                this.workMenuOpen = false;
            }

            this.needsRedraw = true;
            this.keyCode = 0;
        }

    }
    /**
     * Any key closes the popup and is consumed, so it never reaches the scene.
     */
    private void dismissPopup()
    {
        if (this.keyCode != 0)
        {
            this.popupOpen = false;
            this.needsRedraw = true;
            this.keyCode = 0;
        }

    }
    /**
     * Five entries that wrap from 4 to 0 and back: resume, save, help, music toggle and quit to
     * title, in that order of cases.
     */
    private void updatePauseMenu()
    {
        if (this.keyCode == this.keyUp || this.keyCode == this.KEY_NUM2)
        {
            if (this.menuIndex > 0)
            {
                --this.menuIndex;
            }
            else
            {
                this.menuIndex = 4;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keyDown || this.keyCode == this.KEY_NUM8)
        {
            if (this.menuIndex < 4)
            {
                ++this.menuIndex;
            }
            else
            {
                this.menuIndex = 0;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            switch (this.menuIndex)
            {
                case 0:
                    this.menuOpen = false;
                    break;
                case 1:
                    byte[] result = null;
                    try
                    {
                        // Save layout, written big-endian by DataOutputStream: six stat values,
                        // five known flags, five affection values, twelve ints for calendar,
                        // booking and date frames, the dateSet flag, and money. That makes 24 + 5
                        // + 20 + 48 + 1 + 4 = 102 bytes. enterState(108) reads back the same
                        // order.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        for (int row = 0; row < this.statBars.length; ++row)
                        {
                            dos.writeInt(this.statBars[row][0]);
                        }

                        for (int row = 0; row < this.unlocked.length; ++row)
                        {
                            dos.writeBoolean(this.unlocked[row]);
                        }

                        for (int row = 0; row < this.affection.length; ++row)
                        {
                            dos.writeInt(this.affection[row]);
                        }

                        dos.writeInt(this.currentYear);
                        dos.writeInt(this.currentMonth);
                        dos.writeInt(this.currentDay);
                        dos.writeInt(this.currentWeekday);
                        dos.writeInt(this.meetYear);
                        dos.writeInt(this.meetMonth);
                        dos.writeInt(this.meetDay);
                        dos.writeInt(this.meetWeekday);
                        dos.writeInt(this.placeIndex);
                        dos.writeInt(this.talkGirl);
                        dos.writeInt(this.datePose);
                        dos.writeInt(this.dateExpression);
                        dos.writeBoolean(this.dateSet);
                        dos.writeInt(this.money);
                        result = baos.toByteArray();
                        dos.close();
                        baos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // The result of saveRecord picks which popup message is shown.
                    boolean saved = RecordStoreUtil.saveRecord("save", result);
                    this.menuOpen = false;
                    this.popupText = saved ? "\u4fdd\u5b58\u5b8c\u6bd5" : "\u4fdd\u5b58\u5931\u8d25";
                    this.popupOpen = true;
                    break;
                case 2:
                    // Help opens from the game without releasing game resources, and returns here
                    // through returnState.
                    this.stepIndex = 0;
                    this.state = this.stateTransition;
                    this.nextState = this.stateHelp;
                    this.returnState = this.stateGame;
                    break;
                case 3:
                    // Turning music on asks for track 2, the in-game track.
                    if (this.musicOn)
                    {
                        this.musicOn = false;
                        this.stopMusic();
                    }
                    else
                    {
                        this.musicOn = true;
                        this.musicTrack = this.slot2;
                    }

                    break;
                case 4:
                    // Releases the game resources and loads the title with track 1.
                    this.leaveState(this.stateGame);
                    this.stepIndex = 0;
                    this.musicTrack = this.slot1;
                    this.state = this.stateTransition;
                    this.nextState = this.stateTitle;
                    break;
                default:
                    break;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            this.menuOpen = false;
            this.keyCode = 0;
        }

    }
    private void updateTalk()
    {
        if (this.keyCode == this.keyUp || this.keyCode == this.KEY_NUM2)
        {
            if (this.choiceOpen && this.choiceIndex > 0)
            {
                --this.choiceIndex;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keyDown || this.keyCode == this.KEY_NUM8)
        {
            if (this.choiceOpen && this.choiceIndex < 2)
            {
                ++this.choiceIndex;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            if (this.choiceOpen)
            {
                this.dialogLine += this.choiceIndex;
                // Choice 0 adds 3 affection and choice 2 removes 3. dateExpression selects the
                // expression frame drawDateTalk uses. Affection is capped at 100 here but has no
                // lower limit.
                switch (this.choiceIndex)
                {
                    case 0:
                        this.dateExpression = 3;
                        this.affection[this.talkGirl] += 3;
                        break;
                    case 1:
                        this.dateExpression = 1;
                        break;
                    case 2:
                        this.dateExpression = 2;
                        this.affection[this.talkGirl] -= 3;
                        break;
                    default:
                        break;
                }

                if (this.affection[this.talkGirl] > 100)
                {
                    this.affection[this.talkGirl] = 100;
                }

                this.choiceIndex = 0;
                this.choiceOpen = false;
            }
            else if (this.textEnd == this.dialogLines[this.dialogLine].length())
            {
                if (this.dialogLine >= 1 && this.dialogLine <= 3)
                {
                    this.dialogLine = 4;
                    this.textEnd = 0;
                    this.textStart = 0;
                }
                else if (this.dialogLine >= 5 && this.dialogLine <= 7)
                {
                    // After the second answer the date ends: her date frames are freed, UI slots 6
                    // to 11 are reloaded, the booking is cleared, and a day passes.
                    this.dialogLines = null;
                    switch (this.talkGirl)
                    {
                        case 0:
                            this.sceneImages[0] = null;
                            this.sceneImages[2] = null;
                            this.sceneImages[3] = null;
                            this.sceneImages[4] = null;
                            break;
                        case 1:
                            this.sceneImages[5] = null;
                            this.sceneImages[7] = null;
                            this.sceneImages[8] = null;
                            this.sceneImages[9] = null;
                            break;
                        case 2:
                            this.sceneImages[10] = null;
                            this.sceneImages[12] = null;
                            this.sceneImages[13] = null;
                            this.sceneImages[14] = null;
                            break;
                        case 3:
                            this.sceneImages[15] = null;
                            this.sceneImages[17] = null;
                            this.sceneImages[18] = null;
                            this.sceneImages[19] = null;
                            break;
                        case 4:
                            this.sceneImages[20] = null;
                            this.sceneImages[22] = null;
                            this.sceneImages[23] = null;
                            this.sceneImages[24] = null;
                            break;
                        default:
                            break;
                    }

                    this.uiImages[this.slot6] = this.loadImage("/image/ui/c1.png");
                    this.uiImages[this.slot7] = this.loadImage("/image/ui/c2.png");
                    this.uiImages[this.slot8] = this.loadImage("/image/ui/c3.png");
                    this.uiImages[this.slot9] = this.loadImage("/image/ui/c4.png");
                    this.uiImages[this.slot10] = this.loadImage("/image/ui/c5.png");
                    this.uiImages[this.slot11] = this.loadImage("/image/ui/c6.png");
                    this.dayCursor = 6;
                    this.placeIndex = 1;
                    this.dateSet = false;
                    this.advanceDay();
                    this.scene = this.sceneActions;
                }
                else
                {
                    ++this.dialogLine;
                    this.textEnd = (this.textStart = 0);
                    if (this.dialogLine == 1 || this.dialogLine == 5)
                    {
                        this.choiceOpen = true;
                    }
                }

            }
            else
            {
                // Skips past the two rows now on screen. drawTalkText sets textEnd to the line
                // length once the rest of the line fits.
                this.textStart = this.textEnd + this.charsPerLine;
                this.textEnd = this.textStart + this.charsPerLine;
            }

            this.keyCode = 0;
        }

        if (this.keyCode == this.keySoftRight)
        {
            this.keyCode = 0;
        }

    }
    /**
     * Game HUD: the background from y 44, the frame pieces, six stats, the date and the money. It
     * draws only while needsRedraw is set.
     */
    private void drawBackground(Graphics g, int bgIdx)
    {
        if (this.needsRedraw)
        {
            // Keeps one background in memory: frees the previous one, loads bg followed by the
            // index and .png, and remembers that index.
            if (this.bgImages[bgIdx] == null)
            {
                this.bgImages[this.cachedBgIndex] = null;
                this.bgImages[bgIdx] = this.loadImage(new StringBuffer().append("/image/bg/bg").append(bgIdx).append(".png").toString());
                this.cachedBgIndex = bgIdx;
            }

            g.drawImage(this.bgImages[bgIdx], 0, 44, 0);
            this.drawSpriteFrames(g, this.uiImages, 120, 0, 1, 0, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 120, 320, 1, 1, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 0, 266, 1, 2, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 0, 44, 1, 3, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 191, 238, 1, 4, 0, this.levelData.objects, this.levelData.actions, 0);
            for (int i = 0; i < 6; ++i)
            {
                // Draws each stat as three digits at the x and y stored in its statBars row.
                this.drawNumber(g, this.statBars[i][0], this.statBars[i][1], this.statBars[i][2]);
            }

            this.drawDateStamp(g, this.currentYear, this.currentMonth, this.currentDay, this.currentWeekday);
            // Money is right-aligned at x 240.
            this.drawMoney(g, this.money, 240, 238);
        }

    }
    /**
     * pose and expression pick the girl's frame for this place and the last answer. This method
     * draws every frame, unlike the menus guarded by needsRedraw.
     */
    private void drawDateTalk(Graphics g, int bgIdx, int girlIdx, int pose, int expression)
    {
        if (this.bgImages[bgIdx] == null)
        {
            this.bgImages[this.cachedBgIndex] = null;
            this.bgImages[bgIdx] = this.loadImage(new StringBuffer().append("/image/bg/bg").append(bgIdx).append(".png").toString());
            this.cachedBgIndex = bgIdx;
        }

        g.drawImage(this.bgImages[bgIdx], 0, 44, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 0, 1, 0, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 320, 1, 1, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.sceneImages, 120, 239, girlIdx, pose, expression, this.levelData.girlParts, this.levelData.girlFrames, 0);
        this.drawSpriteFrames(g, this.uiImages, 0, 266, 1, 2, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 0, 44, 1, 3, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 191, 238, 1, 4, 0, this.levelData.objects, this.levelData.actions, 0);
        for (int i = 0; i < 6; ++i)
        {
            this.drawNumber(g, this.statBars[i][0], this.statBars[i][1], this.statBars[i][2]);
        }

        this.drawDateStamp(g, this.currentYear, this.currentMonth, this.currentDay, this.currentWeekday);
        this.drawMoney(g, this.money, 240, 238);
        if (this.choiceOpen)
        {
            this.drawPanel(g, 0, 57, 240, 150);
            // Lists the three answers 44 px apart, starting at y 69. The first three characters of
            // each line are skipped. Up to nine characters fit on one row; longer answers break
            // after character 12, and the second row is 20 px lower.
            for (int i = this.dialogLine; i < this.dialogLine + 3; ++i)
            {
                if (this.dialogLines[i].length() - 3 <= 9)
                {
                    this.drawOutlinedText(g, this.dialogLines[i].substring(3, this.dialogLines[i].length()), 25, 69 + (i - this.dialogLine) * 44, 4417925, 16777215, 0);
                }
                else
                {
                    this.drawOutlinedText(g, this.dialogLines[i].substring(3, 12), 25, 69 + (i - this.dialogLine) * 44, 4417925, 16777215, 0);
                    this.drawOutlinedText(g, this.dialogLines[i].substring(12, this.dialogLines[i].length()), 25, 69 + (i - this.dialogLine) * 44 + 20, 4417925, 16777215, 0);
                }

            }

            // Blinking arrow beside the highlighted answer.
            this.drawSpriteFrames(g, this.uiImages, 18, 69 + this.choiceIndex * 44 + 5, 0, 6, this.frameCounter % 2, this.levelData.objects, this.levelData.actions, 0);
        }
        else
        {
            this.drawTalkText(g, this.dialogLines, this.dialogX, this.dialogY, this.dialogTextX, this.dialogTextY, this.charsPerLine);
        }

    }
    /**
     * Shows the action or job name on the first row and its description below. The description
     * puts its first charsPerLine characters on one row and the rest 18 px lower. With 11 per row,
     * a 20-character description shows 11 then 9; the second row is never cut, however long.
     */
    private void drawDescription(Graphics g, String[][] texts, int index)
    {
        this.drawOutlinedText(g, texts[index][0], this.dialogX, this.dialogY, 4417925, 16777215, 0);
        int length = texts[index][1].length();
        if (this.charsPerLine > length)
        {
            this.drawOutlinedText(g, texts[index][1].substring(0, length), this.dialogTextX, this.dialogTextY, 4417925, 16777215, 0);
        }
        else
        {
            this.drawOutlinedText(g, texts[index][1].substring(0, this.charsPerLine), this.dialogTextX, this.dialogTextY, 4417925, 16777215, 0);
            this.drawOutlinedText(g, texts[index][1].substring(this.charsPerLine, length), this.dialogTextX, this.dialogTextY + 18, 4417925, 16777215, 0);
        }

    }
    // lines have the form "speaker|text"; the text is shown in chunks of lineWidth chars over two rows
    private void drawTalkText(Graphics g, String[] lineTable, int speakerX, int speakerY, int textX, int textY, int lineWidth)
    {
        int lineLen = lineTable[this.dialogLine].length();
        // On the first draw of a line, the text before the bar becomes the speaker and the chunk
        // starts right after it. A line without a bar keeps the previous speaker.
        if (this.textStart == 0 && this.textEnd == 0)
        {
            for (int i = 0; i < lineLen; ++i)
            {
                if (lineTable[this.dialogLine].charAt(i) == '|')
                {
                    this.speakerName = lineTable[this.dialogLine].substring(0, i);
                    this.textStart = i + 1;
                    this.textEnd = this.textStart + lineWidth;
                    break;
                }

            }

        }

        if (this.speakerName == null)
        {
            this.speakerName = "";
        }

        // The speaker is drawn only for the two known row widths, 11 in game scenes and 10 in the
        // ending.
        if (lineWidth == this.charsPerLine)
        {
            this.drawOutlinedText(g, this.speakerName, speakerX, speakerY, 4417925, 16777215, 0);
        }
        else if (lineWidth == this.endLineChars)
        {
            this.drawOutlinedText(g, this.speakerName, speakerX, speakerY, 4417925, 16777215, 0);
        }

        // Three cases, decided by what is left after textStart: up to one row, up to two rows, or
        // more. The first two show the rest and set textEnd to the line length, which tells the
        // update code the line is done. Example, width 11: a 32-character line with its bar at 1
        // starts at 2; 30 characters remain, so it shows 2..13 and 13..24; the next press sets
        // textStart to 24, and the 8 left fit on one row.
        if (lineLen - this.textStart > lineWidth && lineLen - this.textStart <= lineWidth << 1)
        {
            this.drawOutlinedText(g, lineTable[this.dialogLine].substring(this.textStart, this.textStart + lineWidth), textX, textY, 4417925, 16777215, 0);
            this.drawOutlinedText(g, lineTable[this.dialogLine].substring(this.textStart + lineWidth, lineLen), textX, textY + 20, 4417925, 16777215, 0);
            this.textEnd = lineLen;
        }
        else if (lineLen - this.textStart <= lineWidth)
        {
            this.drawOutlinedText(g, lineTable[this.dialogLine].substring(this.textStart, lineLen), textX, textY, 4417925, 16777215, 0);
            this.textEnd = lineLen;
        }
        else
        {
            this.drawOutlinedText(g, lineTable[this.dialogLine].substring(this.textStart, this.textEnd), textX, textY, 4417925, 16777215, 0);
            this.drawOutlinedText(g, lineTable[this.dialogLine].substring(this.textEnd, this.textEnd + lineWidth), textX, textY + 20, 4417925, 16777215, 0);
        }

        // Blinking marker in the bottom-right corner while text is on screen.
        this.drawSpriteFrames(g, this.uiImages, 228, 309, 0, 4, this.frameCounter % 2, this.levelData.objects, this.levelData.actions, 0);
    }
    /**
     * Panel in the bottom right. Entries sit 20 px apart from y 212, entry 3 shows the music
     * state, and blinking arrows mark both sides of the selected entry.
     */
    private void drawPauseMenu(Graphics g)
    {
        this.drawPanel(g, 134, 200, 106, 120);
        for (int i = 0; i < 5; ++i)
        {
            if (i == 3)
            {
                if (this.musicOn)
                {
                    this.drawOutlinedText(g, this.menuLabels[3], 187, 212 + i * 20, 4417925, 16777215, 17);
                }
                else
                {
                    this.drawOutlinedText(g, this.menuLabels[5], 187, 212 + i * 20, 4417925, 16777215, 17);
                }

            }
            else
            {
                this.drawOutlinedText(g, this.menuLabels[i], 187, 212 + i * 20, 4417925, 16777215, 17);
            }

        }

        this.drawSpriteFrames(g, this.uiImages, 147, 218 + this.menuIndex * 20 + 2, 0, 6, this.frameCounter % 2, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 227, 218 + this.menuIndex * 20 + 2, 0, 5, this.frameCounter % 2, this.levelData.objects, this.levelData.actions, 0);
    }
    /**
     * Ten action icons in two rows of five, 19 px apart. Each gets base sprite 10 and its own
     * icon, animated only under the cursor. Icon 9 also animates on the booked date's day.
     */
    private void drawActionGrid(Graphics g, int startX, int startY)
    {
        for (int i = 0; i < 10; ++i)
        {
            this.drawSpriteFrames(g, this.uiImages, startX + i % 5 * 19, startY + i / 5 * 19, 2, 10, 0, this.levelData.objects, this.levelData.actions, 0);
            if (i == this.actionCursor && !this.menuOpen && !this.popupOpen)
            {
                this.drawSpriteFrames(g, this.uiImages, startX + i % 5 * 19, startY + i / 5 * 19, 2, i, this.frameCounter % 2, this.levelData.objects, this.levelData.actions, 0);
            }
            else
            {
                this.drawSpriteFrames(g, this.uiImages, startX + i % 5 * 19, startY + i / 5 * 19, 2, i, 0, this.levelData.objects, this.levelData.actions, 0);
            }

            if (i == 9)
            {
                if (this.dateSet && this.currentYear == this.meetYear && this.currentMonth == this.meetMonth && this.currentDay == this.meetDay && this.currentWeekday == this.meetWeekday)
                {
                    this.drawSpriteFrames(g, this.uiImages, startX + i % 5 * 19, startY + i / 5 * 19, 2, i, this.frameCounter % 2, this.levelData.objects, this.levelData.actions, 0);
                }

            }

        }

        if (!this.menuOpen && !this.popupOpen)
        {
            // The cursor cycles through six frames with frameCounter % 6, and is hidden while a
            // menu or popup is open.
            this.drawSpriteFrames(g, this.uiImages, this.gridX + this.actionCursor % 5 * 19, this.gridY + this.actionCursor / 5 * 19, 2, 11, this.frameCounter % 6, this.levelData.objects, this.levelData.actions, 0);
        }

        if (!this.workMenuOpen)
        {
            // The description box follows actionCursor; actionTexts has one entry per action.
            this.drawDescription(g, this.actionTexts, this.actionCursor);
        }

    }
    /**
     * Plays one action in three phases and applies it. Phase one animates for 11 frames, then
     * rolls 1 to 100. Phase two shows success or failure and the stat changes for another 11
     * frames. Then the changes are added and clamped, turned into affection, and the day advances.
     * The counters stop while the pause menu is open.
     */
    private void drawDiceRoll(Graphics g, int action)
    {
        // Only actions 0 to 5 roll; any higher value ends rolling at once.
        if (action >= 6)
        {
            this.rolling = false;
            this.bgIndex = 0;
            return;
        }

        if (this.rollResult == 0)
        {
            this.drawSpriteFrames(g, this.uiImages, 120, 160, action + 6, 0, this.animTick % 2, this.levelData.objects, this.levelData.actions, 0);
            if (!this.menuOpen)
            {
                if (this.animTick < 10)
                {
                    ++this.animTick;
                }
                else
                {
                    this.rollResult = this.randomRange(1, 100);
                    switch (action)
                    {
                        case 0:
                            // Success needs a roll of at most 100 - row 5, so with row 5 at 30,
                            // rolls 1 to 70 succeed. Success gives row 0 +4..8, row 3 -2..0, row 4
                            // +0..2 and row 5 +6. Failure gives row 0 +1..2, row 3 -4..-2, row 4
                            // nothing and row 5 +8.
                            if (this.rollResult <= 100 - this.statBars[5][0])
                            {
                                this.rollDeltas[0] = this.randomRange(4, 8);
                                this.rollDeltas[1] = 0;
                                this.rollDeltas[2] = 0;
                                this.rollDeltas[3] = this.randomRange(-2, 0);
                                this.rollDeltas[4] = this.randomRange(0, 2);
                                this.rollDeltas[5] = 6;
                                this.rollSucceeded = true;
                            }
                            else
                            {
                                this.rollDeltas[0] = this.randomRange(1, 2);
                                this.rollDeltas[1] = 0;
                                this.rollDeltas[2] = 0;
                                this.rollDeltas[3] = this.randomRange(-4, -2);
                                this.rollDeltas[4] = 0;
                                this.rollDeltas[5] = 8;
                                this.rollSucceeded = false;
                            }

                            break;
                        // Same pattern for row 1, with row 2 losing points.
                        case 1:
                            if (this.rollResult <= 100 - this.statBars[5][0])
                            {
                                this.rollDeltas[0] = 0;
                                this.rollDeltas[1] = this.randomRange(4, 8);
                                this.rollDeltas[2] = this.randomRange(-2, 0);
                                this.rollDeltas[3] = 0;
                                this.rollDeltas[4] = this.randomRange(0, 2);
                                this.rollDeltas[5] = 6;
                                this.rollSucceeded = true;
                            }
                            else
                            {
                                this.rollDeltas[0] = 0;
                                this.rollDeltas[1] = this.randomRange(1, 2);
                                this.rollDeltas[2] = this.randomRange(-4, -2);
                                this.rollDeltas[3] = 0;
                                this.rollDeltas[4] = 0;
                                this.rollDeltas[5] = 8;
                                this.rollSucceeded = false;
                            }

                            break;
                        // Same pattern for row 2, with row 1 losing points.
                        case 2:
                            if (this.rollResult <= 100 - this.statBars[5][0])
                            {
                                this.rollDeltas[0] = 0;
                                this.rollDeltas[1] = this.randomRange(-2, 0);
                                this.rollDeltas[2] = this.randomRange(4, 8);
                                this.rollDeltas[3] = 0;
                                this.rollDeltas[4] = this.randomRange(0, 2);
                                this.rollDeltas[5] = 6;
                                this.rollSucceeded = true;
                            }
                            else
                            {
                                this.rollDeltas[0] = 0;
                                this.rollDeltas[1] = this.randomRange(-4, -2);
                                this.rollDeltas[2] = this.randomRange(1, 2);
                                this.rollDeltas[3] = 0;
                                this.rollDeltas[4] = 0;
                                this.rollDeltas[5] = 8;
                                this.rollSucceeded = false;
                            }

                            break;
                        // Same pattern for row 3, with row 0 losing points.
                        case 3:
                            if (this.rollResult <= 100 - this.statBars[5][0])
                            {
                                this.rollDeltas[0] = this.randomRange(-2, 0);
                                this.rollDeltas[1] = 0;
                                this.rollDeltas[2] = 0;
                                this.rollDeltas[3] = this.randomRange(4, 8);
                                this.rollDeltas[4] = this.randomRange(0, 2);
                                this.rollDeltas[5] = 6;
                                this.rollSucceeded = true;
                            }
                            else
                            {
                                this.rollDeltas[0] = this.randomRange(-4, -2);
                                this.rollDeltas[1] = 0;
                                this.rollDeltas[2] = 0;
                                this.rollDeltas[3] = this.randomRange(1, 2);
                                this.rollDeltas[4] = 0;
                                this.rollDeltas[5] = 8;
                                this.rollSucceeded = false;
                            }

                            break;
                        // Raises only row 4: +8..12 on success and +1..3 on failure.
                        case 4:
                            if (this.rollResult <= 100 - this.statBars[5][0])
                            {
                                this.rollDeltas[0] = 0;
                                this.rollDeltas[1] = 0;
                                this.rollDeltas[2] = 0;
                                this.rollDeltas[3] = 0;
                                this.rollDeltas[4] = this.randomRange(8, 12);
                                this.rollDeltas[5] = 6;
                                this.rollSucceeded = true;
                            }
                            else
                            {
                                this.rollDeltas[0] = 0;
                                this.rollDeltas[1] = 0;
                                this.rollDeltas[2] = 0;
                                this.rollDeltas[3] = 0;
                                this.rollDeltas[4] = this.randomRange(1, 3);
                                this.rollDeltas[5] = 8;
                                this.rollSucceeded = false;
                            }

                            break;
                        // Uses a fixed 70 percent chance that ignores row 5. It lowers row 5 by
                        // 25..30 on success or by 15..25 on failure.
                        case 5:
                            if (this.rollResult <= 70)
                            {
                                this.rollDeltas[0] = 0;
                                this.rollDeltas[1] = 0;
                                this.rollDeltas[2] = 0;
                                this.rollDeltas[3] = 0;
                                this.rollDeltas[4] = 0;
                                this.rollDeltas[5] = this.randomRange(-30, -25);
                                this.rollSucceeded = true;
                            }
                            else
                            {
                                this.rollDeltas[0] = 0;
                                this.rollDeltas[1] = 0;
                                this.rollDeltas[2] = 0;
                                this.rollDeltas[3] = 0;
                                this.rollDeltas[4] = 0;
                                this.rollDeltas[5] = this.randomRange(-25, -15);
                                this.rollSucceeded = false;
                            }

                            break;
                        default:
                            break;
                    }

                    // Reset so that phase two counts from 0.
                    this.animTick = 0;
                }

            }
        }
        else if (this.rollResult > 0 && this.rollSucceeded)
        {
            // Sprite frame 1 is the success picture; the failure branch below uses frame 2.
            this.drawSpriteFrames(g, this.uiImages, 120, 160, action + 6, 1, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawStatDeltas(g, this.rollDeltas);
            if (!this.menuOpen)
            {
                if (this.animTick < 10)
                {
                    ++this.animTick;
                }
                else
                {
                    this.rollResult = 0;
                    this.animTick = 0;
                    for (int i = 0; i < 6; ++i)
                    {
                        // Keeps rows 0 to 4 within 0..999, the range drawNumber can show, and row
                        // 5 within 0..100. Example: row 5 at 96 plus 8 becomes 100.
                        this.statBars[i][0] += this.rollDeltas[i];
                        if (i != 5)
                        {
                            if (this.statBars[i][0] > 999)
                            {
                                this.statBars[i][0] = 999;
                            }

                            if (this.statBars[i][0] < 0)
                            {
                                this.statBars[i][0] = 0;
                            }

                        }
                        else
                        {
                            if (this.statBars[i][0] > 100)
                            {
                                this.statBars[i][0] = 100;
                            }

                            if (this.statBars[i][0] < 0)
                            {
                                this.statBars[i][0] = 0;
                            }

                        }
                    }

                    // Affection gains come from the rolled deltas, not from the clamped change.
                    this.applyStatGains(this.rollDeltas);
                    // advanceDay may end the game here and release statBars; checkUnlocks then
                    // finds statBars null and returns.
                    this.advanceDay();
                    this.rolling = false;
                    this.bgIndex = 0;
                    // Checked after the stats change. A newly met character switches the game to
                    // the story scene.
                    this.checkUnlocks();
                }

            }
        }
        else if (this.rollResult > 0 && !this.rollSucceeded)
        {
            this.drawSpriteFrames(g, this.uiImages, 120, 160, action + 6, 2, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawStatDeltas(g, this.rollDeltas);
            if (!this.menuOpen)
            {
                if (this.animTick < 10)
                {
                    ++this.animTick;
                }
                else
                {
                    this.rollResult = 0;
                    this.animTick = 0;
                    // Applies the result exactly as the success branch does; only the picture
                    // differs.
                    for (int i = 0; i < 6; ++i)
                    {
                        this.statBars[i][0] += this.rollDeltas[i];
                        if (i != 5)
                        {
                            if (this.statBars[i][0] > 999)
                            {
                                this.statBars[i][0] = 999;
                            }

                            if (this.statBars[i][0] < 0)
                            {
                                this.statBars[i][0] = 0;
                            }

                        }
                        else
                        {
                            if (this.statBars[i][0] > 100)
                            {
                                this.statBars[i][0] = 100;
                            }

                            if (this.statBars[i][0] < 0)
                            {
                                this.statBars[i][0] = 0;
                            }

                        }
                    }

                    this.applyStatGains(this.rollDeltas);
                    this.advanceDay();
                    this.rolling = false;
                    this.bgIndex = 0;
                    this.checkUnlocks();
                }

            }
        }

    }
    /**
     * Date planning screens, by stage: the character page, the day box, the place list, and then
     * the call over the character's picture. The first three draw once per change. Stage 3 never
     * clears needsRedraw, so the call is drawn on every frame.
     */
    private void drawGirlPicker(Graphics g)
    {
        if (this.needsRedraw)
        {
            this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
            if (!this.placeChoosing)
            {
                if (this.unlocked[this.girlIndex])
                {
                    this.drawOutlinedText(g, this.girlProfiles[this.girlIndex][0], 15, 18, 4417925, 16777215, 0);
                    this.drawSpriteFrames(g, this.sceneImages, 120, 160, this.girlIndex, 0, 0, this.levelData.girlParts, this.levelData.girlFrames, 0);
                    this.drawChoices(g, this.buttonLabels, 2, 1);
                }
                else
                {
                    // An unknown character shows placeholder text and no left label.
                    this.drawOutlinedText(g, "\uff1f\uff1f\uff1f", 15, 18, 4417925, 16777215, 0);
                    this.drawOutlinedText(g, "\u6682", 120, 70, 4417925, 16777215, 17);
                    this.drawOutlinedText(g, "\u65e0", 120, 130, 4417925, 16777215, 17);
                    this.drawChoices(g, this.buttonLabels, -1, 1);
                }

                this.drawOutlinedText(g, new StringBuffer().append("<< ").append(this.page).append("/").append(this.pageCount).append(" >>").toString(), 120, 310, 0, 16777215, 33);
                this.needsRedraw = false;
            }
            else if (this.dateStage == 1)
            {
                this.drawPanel(g, 55, 120, 130, 85);
                this.drawOutlinedText(g, "\u7ea6\u4f1a\u65f6\u95f4", 120, 133, 4417925, 16777215, 17);
                this.drawOutlinedText(g, "\u661f\u671f\u516d", 120, 157, 4417925, 16777215, 17);
                this.drawOutlinedText(g, "\u661f\u671f\u5929", 120, 175, 4417925, 16777215, 17);
                this.drawSpriteFrames(g, this.uiImages, this.cursorX, this.cursorY + 2, 0, 6, 0, this.levelData.objects, this.levelData.actions, 0);
                this.drawChoices(g, this.buttonLabels, 0, 1);
                this.needsRedraw = false;
            }
            else if (this.dateStage == 2)
            {
                this.drawPanel(g, 20, 20, 200, 200);
                this.drawOutlinedText(g, "\u7ea6\u4f1a\u5730\u70b9", 120, 31, 4417925, 16777215, 17);
                // Places 1 to 7 sit at x 40 and places 8 to 14 at x 145, 20 px apart from y 50.
                // Out-of-season places 13 and 14 are drawn in grey, 12303291, but can still be
                // highlighted.
                for (int row = 1; row <= 14; ++row)
                {
                    if (row >= 1 && row <= 7)
                    {
                        this.drawOutlinedText(g, this.placeTable[row][0], 40, 30 + (row - 1) * 20 + 20, 4417925, 16777215, 0);
                    }
                    else if (row >= 8 && row <= 14)
                    {
                        if (row == 13 && this.currentMonth != 7 && this.currentMonth != 8 && this.currentMonth != 9)
                        {
                            this.drawOutlinedText(g, this.placeTable[row][0], 145, 50 + (row - 7 - 1) * 20, 4417925, 12303291, 0);
                        }
                        else if (row == 14 && this.currentMonth != 12 && this.currentMonth != 1 && this.currentMonth != 2)
                        {
                            this.drawOutlinedText(g, this.placeTable[row][0], 145, 50 + (row - 7 - 1) * 20, 4417925, 12303291, 0);
                        }
                        else
                        {
                            this.drawOutlinedText(g, this.placeTable[row][0], 145, 50 + (row - 7 - 1) * 20, 4417925, 16777215, 0);
                        }

                    }

                }

                // Cost line for the highlighted place, with the open months added for places 13
                // and 14.
                if (this.placeIndex == 13)
                {
                    this.drawOutlinedText(g, new StringBuffer().append("\u82b1\u8d39:").append(this.placeTable[this.placeIndex][1]).append("(7~9)").toString(), 120, 190, 4417925, 16777215, 17);
                }
                else if (this.placeIndex == 14)
                {
                    this.drawOutlinedText(g, new StringBuffer().append("\u82b1\u8d39:").append(this.placeTable[this.placeIndex][1]).append("(12~2)").toString(), 120, 190, 4417925, 16777215, 17);
                }
                else
                {
                    this.drawOutlinedText(g, new StringBuffer().append("\u82b1\u8d39:").append(this.placeTable[this.placeIndex][1]).toString(), 120, 190, 4417925, 16777215, 17);
                }

                if (this.placeIndex >= 1 && this.placeIndex <= 7)
                {
                    this.drawSpriteFrames(g, this.uiImages, this.cursorX, this.cursorY + (this.placeIndex - 1) * 20 + 2, 0, 6, 0, this.levelData.objects, this.levelData.actions, 0);
                }
                else if (this.placeIndex >= 8 && this.placeIndex <= 14)
                {
                    // Cursor for the second column: (placeIndex - 1) / 7 is 1 for places 8 to 14,
                    // which shifts the cursor 100 px right to x 134.
                    this.drawSpriteFrames(g, this.uiImages, this.cursorX + (this.placeIndex - 1) / 7 * 100, this.cursorY + (this.placeIndex - 7 - 1) * 20 + 2, 0, 6, 0, this.levelData.objects, this.levelData.actions, 0);
                }

                this.drawChoices(g, this.buttonLabels, 0, 1);
                this.needsRedraw = false;
            }
            else if (this.dateStage == 3)
            {
                this.drawOutlinedText(g, this.girlProfiles[this.girlIndex][0], 15, 18, 4417925, 16777215, 0);
                this.drawSpriteFrames(g, this.sceneImages, 120, 239, this.girlIndex, 0, 0, this.levelData.girlParts, this.levelData.girlFrames, 0);
                this.drawSpriteFrames(g, this.uiImages, 120, 320, 1, 1, 0, this.levelData.objects, this.levelData.actions, 0);
                this.drawSpriteFrames(g, this.uiImages, 0, 266, 1, 2, 0, this.levelData.objects, this.levelData.actions, 0);
                this.drawTalkText(g, this.dialogLines, this.dialogX, this.dialogY, this.dialogTextX, this.dialogTextY, this.charsPerLine);
            }

        }

    }
    /**
     * Seven labelled fields, 20 px apart. For a known character, field 6 is split after four
     * characters and the rest goes on the next row at the left margin. Unknown characters show
     * placeholders.
     */
    private void drawProfileDetail(Graphics g)
    {
        if (this.needsRedraw)
        {
            this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
            this.drawChoices(g, this.buttonLabels, -1, 1);
            this.drawOutlinedText(g, new StringBuffer().append("<< ").append(this.page).append("/").append(this.pageCount).append(" >>").toString(), 120, 310, 0, 16777215, 33);
            for (int i = 0; i < 7; ++i)
            {
                this.drawOutlinedText(g, this.profileLabels[i], 12, 20 + i * 20, 4417925, 16777215, 0);
                if (this.unlocked[this.girlIndex])
                {
                    this.drawSpriteFrames(g, this.sceneImages, 190, 120, this.girlIndex, 0, 0, this.levelData.girlParts, this.levelData.girlFrames, 0);
                    if (i == 6)
                    {
                        this.drawOutlinedText(g, this.girlProfiles[this.girlIndex][i].substring(0, 4), 147, 20 + i * 20, 4417925, 16777215, 0);
                        this.drawOutlinedText(g, this.girlProfiles[this.girlIndex][i].substring(4, this.girlProfiles[this.girlIndex][i].length()), 12, 20 + (i + 1) * 20, 4417925, 16777215, 0);
                    }
                    else
                    {
                        this.drawOutlinedText(g, this.girlProfiles[this.girlIndex][i], 57, 20 + i * 20, 4417925, 16777215, 0);
                    }

                }
                else
                {
                    this.drawOutlinedText(g, "\u6682", 190, 30, 4417925, 16777215, 17);
                    this.drawOutlinedText(g, "\u65e0", 190, 90, 4417925, 16777215, 17);
                    if (i == 6)
                    {
                        this.drawOutlinedText(g, "\uff1f", 147, 20 + i * 20, 4417925, 16777215, 0);
                    }
                    else
                    {
                        this.drawOutlinedText(g, "\uff1f", 57, 20 + i * 20, 4417925, 16777215, 0);
                    }

                }

            }

            this.needsRedraw = false;
        }

    }
    /**
     * Job text view: up to 12 lines from workScroll, 20 px apart. Job list: four entries at the
     * top right, with jobs 1 and 2 in grey until characters 1 and 3 are known, arrows at the
     * cursor, and the description below.
     */
    private void drawWorkMenu(Graphics g)
    {
        if (this.needsRedraw)
        {
            if (this.workListOpen)
            {
                this.drawPanel(g, 0, 0, this.screenWidth, this.screenHeight);
                this.drawChoices(g, this.buttonLabels, 3, 1);
                for (int row = this.workScroll; row < this.workScroll + 12; ++row)
                {
                    if (row < this.workLines.length)
                    {
                        this.drawOutlinedText(g, this.workLines[row], 120, 20 + (row - this.workScroll) * 20, 4417925, 16777215, 17);
                    }

                }

            }
            else
            {
                this.drawPanel(g, 130, 44, 110, 97);
                for (int i = 0; i < this.workOptions.length; ++i)
                {
                    if (i == 1 && !this.unlocked[1])
                    {
                        this.drawOutlinedText(g, this.workOptions[i][0], 185, 54 + i * 20, 4417925, 12303291, 17);
                    }
                    else if (i == 2 && !this.unlocked[3])
                    {
                        this.drawOutlinedText(g, this.workOptions[i][0], 185, 54 + i * 20, 4417925, 12303291, 17);
                    }
                    else
                    {
                        this.drawOutlinedText(g, this.workOptions[i][0], 185, 54 + i * 20, 4417925, 16777215, 17);
                    }

                }

                this.drawSpriteFrames(g, this.uiImages, 145, 54 + this.workCursor * 20 + 7, 0, 6, 0, this.levelData.objects, this.levelData.actions, 0);
                this.drawSpriteFrames(g, this.uiImages, 225, 54 + this.workCursor * 20 + 7, 0, 5, 0, this.levelData.objects, this.levelData.actions, 0);
                this.drawDescription(g, this.workOptions, this.workCursor);
            }

            this.needsRedraw = false;
        }

    }
    /**
     * Always draws three digits, 9 px apart, with leading zeros: 5 shows 005, 42 shows 042 and 357
     * shows 357. Digit d is sprite d of resource 3.
     */
    private void drawNumber(Graphics g, int num, int startX, int startY)
    {
        if (num > 99)
        {
            int rest = num % 100;
            this.drawSpriteFrames(g, this.uiImages, startX, startY, 3, num / 100, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, startX + 9, startY, 3, rest / 10, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, startX + 18, startY, 3, rest % 10, 0, this.levelData.objects, this.levelData.actions, 0);
        }
        else if (num > 9)
        {
            this.drawSpriteFrames(g, this.uiImages, startX, startY, 3, 0, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, startX + 9, startY, 3, num / 10, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, startX + 18, startY, 3, num % 10, 0, this.levelData.objects, this.levelData.actions, 0);
        }
        else
        {
            this.drawSpriteFrames(g, this.uiImages, startX, startY, 3, 0, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, startX + 9, startY, 3, 0, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, startX + 18, startY, 3, num % 10, 0, this.levelData.objects, this.levelData.actions, 0);
        }

    }
    /**
     * For each non-zero change, draws a sign 8 px above the stat's position, followed by one or
     * two digits 6 and 11 px to its right. Frame 0 gives the positive form and frame 1 the
     * negative. Example: -12 shows the sign, then 1, then 2.
     */
    private void drawStatDeltas(Graphics g, int[] deltas)
    {
        for (int i = 0; i < 6; ++i)
        {
            if (deltas[i] != 0)
            {
                if (deltas[i] > 0)
                {
                    if (deltas[i] > 9)
                    {
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1], this.statBars[i][2] - 8, 5, 10, 0, this.levelData.objects, this.levelData.actions, 0);
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1] + 6, this.statBars[i][2] - 8, 5, deltas[i] / 10, 0, this.levelData.objects, this.levelData.actions, 0);
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1] + 11, this.statBars[i][2] - 8, 5, deltas[i] % 10, 0, this.levelData.objects, this.levelData.actions, 0);
                    }
                    else
                    {
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1], this.statBars[i][2] - 8, 5, 10, 0, this.levelData.objects, this.levelData.actions, 0);
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1] + 6, this.statBars[i][2] - 8, 5, deltas[i], 0, this.levelData.objects, this.levelData.actions, 0);
                    }

                }
                else if (deltas[i] < 0)
                {
                    if (deltas[i] < -9)
                    {
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1], this.statBars[i][2] - 8, 5, 10, 1, this.levelData.objects, this.levelData.actions, 0);
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1] + 6, this.statBars[i][2] - 8, 5, Math.abs(deltas[i]) / 10, 1, this.levelData.objects, this.levelData.actions, 0);
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1] + 11, this.statBars[i][2] - 8, 5, Math.abs(deltas[i]) % 10, 1, this.levelData.objects, this.levelData.actions, 0);
                    }
                    else
                    {
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1], this.statBars[i][2] - 8, 5, 10, 1, this.levelData.objects, this.levelData.actions, 0);
                        this.drawSpriteFrames(g, this.uiImages, this.statBars[i][1] + 6, this.statBars[i][2] - 8, 5, Math.abs(deltas[i]), 1, this.levelData.objects, this.levelData.actions, 0);
                    }

                }

            }

        }

    }
    /**
     * Draws right-aligned digits 8 px wide, lowest digit first, moving left. With rightX 240, the
     * amount 300 puts 0 at 232, 0 at 224 and 3 at 216.
     */
    private void drawMoney(Graphics g, int amount, int rightX, int y)
    {
        int digits = String.valueOf(amount).length();
        for (int i = 0; i < digits; ++i)
        {
            rightX -= 8;
            this.drawSpriteFrames(g, this.uiImages, rightX, y - 9, 3, amount % 10, 0, this.levelData.objects, this.levelData.actions, 0);
            amount /= 10;
        }

    }
    /**
     * Draws year, month and day as two-digit pairs at x 0, 15 and 30, with digits 6 px apart as
     * frames of sprite 0. The weekday is frame weekday - 1 of sprite 1.
     */
    private void drawDateStamp(Graphics g, int year, int month, int day, int weekday)
    {
        if (year > 9)
        {
            this.drawSpriteFrames(g, this.uiImages, 0, 46, 4, 0, year / 10, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 6, 46, 4, 0, year % 10, this.levelData.objects, this.levelData.actions, 0);
        }
        else
        {
            this.drawSpriteFrames(g, this.uiImages, 0, 46, 4, 0, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 6, 46, 4, 0, year, this.levelData.objects, this.levelData.actions, 0);
        }

        if (month > 9)
        {
            this.drawSpriteFrames(g, this.uiImages, 15, 46, 4, 0, month / 10, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 21, 46, 4, 0, month % 10, this.levelData.objects, this.levelData.actions, 0);
        }
        else
        {
            this.drawSpriteFrames(g, this.uiImages, 15, 46, 4, 0, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 21, 46, 4, 0, month, this.levelData.objects, this.levelData.actions, 0);
        }

        if (day > 9)
        {
            this.drawSpriteFrames(g, this.uiImages, 30, 46, 4, 0, day / 10, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 36, 46, 4, 0, day % 10, this.levelData.objects, this.levelData.actions, 0);
        }
        else
        {
            this.drawSpriteFrames(g, this.uiImages, 30, 46, 4, 0, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, 36, 46, 4, 0, day, this.levelData.objects, this.levelData.actions, 0);
        }

        this.drawSpriteFrames(g, this.uiImages, 47, 46, 4, 1, weekday - 1, this.levelData.objects, this.levelData.actions, 0);
    }
    /**
     * Moves the calendar forward one day, cancels a date whose day has passed, and ends the game
     * on a fixed date. There is no leap day: February always has 28 days.
     */
    private void advanceDay()
    {
        this.currentWeekday++;
        if (this.currentWeekday > 7)
        {
            this.currentWeekday = 1;
        }
        this.currentDay++;

        // Months outside the 31-day list wrap as follows: 4, 6, 9 and 11 after 30 days, and 2
        // after 28. Example: 30 September becomes 1 October.
        if (this.currentMonth != 1 && this.currentMonth != 3 && this.currentMonth != 5 && this.currentMonth != 7 && this.currentMonth != 8 && this.currentMonth != 10 && this.currentMonth != 12)
        {
            if (this.currentMonth == 4 || this.currentMonth == 6 || this.currentMonth == 9 || this.currentMonth == 11)
            {
                if (this.currentDay > 30)
                {
                    this.currentDay = 1;

                    ++this.currentMonth;
                }

            }
            else if (this.currentMonth == 2)
            {
                if (this.currentDay > 28)
                {
                    this.currentDay = 1;

                    ++this.currentMonth;
                }

            }

        }
        else if (this.currentDay > 31)
        {
            this.currentDay = 1;

            ++this.currentMonth;
        }

        // 31 December becomes 1 January of the next year.
        if (this.currentMonth > 12)
        {
            this.currentMonth = 1;

            ++this.currentYear;
        }

        // a date whose day has passed counts as stood up
        if (this.dateSet)
        {
            if (this.currentYear > this.meetYear)
            {
                this.dayCursor = 6;
                this.placeIndex = 1;
                // Missing the date costs 10 affection, and affection has no lower limit here.
                this.affection[this.talkGirl] -= 10;
                this.dateSet = false;
                this.popupText = "\u723d\u7ea6\uff01\u597d\u611f\u4e0b\u964d";
                this.popupOpen = true;
            }
            else if (this.currentYear == this.meetYear && this.currentMonth > this.meetMonth)
            {
                this.dayCursor = 6;
                this.placeIndex = 1;
                this.affection[this.talkGirl] -= 10;
                this.dateSet = false;
                this.popupText = "\u723d\u7ea6\uff01\u597d\u611f\u4e0b\u964d";
                this.popupOpen = true;
            }
            else if (this.currentYear == this.meetYear && this.currentMonth == this.meetMonth && this.currentDay > this.meetDay)
            {
                this.dayCursor = 6;
                this.placeIndex = 1;
                this.affection[this.talkGirl] -= 10;
                this.dateSet = false;
                this.popupText = "\u723d\u7ea6\uff01\u597d\u611f\u4e0b\u964d";
                this.popupOpen = true;
            }
        }

        // The game ends at year 4, month 6, day 30, which is 667 calls of this method after the
        // start on year 2, month 9, day 1.
        if (this.currentYear == 4 && this.currentMonth == 6 && this.currentDay == 30)
        {
            this.popupOpen = false;
            this.needsRedraw = true;
            // Drops any stood-up popup set just above, releases the game resources, and loads the
            // ending with track 1.
            this.leaveState(this.stateGame);
            this.stepIndex = 0;
            this.musicTrack = this.slot1;
            this.state = this.stateTransition;
            this.nextState = this.stateGameOver;
        }

    }
    /**
     * Finds the date dayCursor - chosenWeekday days ahead. Calls are refused on weekdays 6 and 7,
     * so the gap is 1 to 6 days and crosses at most one month boundary. Example: 29 September on
     * weekday 5 with day 7 chosen gives a gap of 2; day 31 is more than 30, so it becomes 31 % 30
     * = 1 October.
     */
    private void computeMeetDate(int year, int month, int day, int chosenWeekday)
    {
        int delta = this.dayCursor - chosenWeekday;
        // With no days ahead, the previous meet fields are kept.
        if (delta <= 0)
        {
            return;
        }

        int newDay = day + delta;
        if (month != 1 && month != 3 && month != 5 && month != 7 && month != 8 && month != 10 && month != 12)
        {
            if (month == 4 || month == 6 || month == 9 || month == 11)
            {
                if (newDay > 30)
                {
                    newDay %= 30;
                    ++month;
                }

            }
            else if (month == 2)
            {
                if (newDay > 28)
                {
                    newDay %= 28;
                    ++month;
                }

            }

        }
        else if (newDay > 31)
        {
            newDay %= 31;
            ++month;
        }

        if (month > 12)
        {
            month = 1;
            ++year;
        }

        this.meetYear = year;
        this.meetMonth = month;
        this.meetDay = newDay;
        this.meetWeekday = this.dayCursor;
    }
    /**
     * Fills the box, tiles 32 px edge pieces between the corners, and draws the four corners last.
     * Top and bottom each get (width - 64) / 32 + 1 tiles, so a full 240 px panel gets 6.
     */
    private void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(4077661);
        g.fillRect(x, y, width, height);
        for (int i = 0; i < (width - 64) / 32 + 1; ++i)
        {
            this.drawSpriteFrames(g, this.uiImages, x + 32 + i * 32, y + 0, 0, 0, 2, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, x + 32 + i * 32, y + height - 32, 0, 2, 2, this.levelData.objects, this.levelData.actions, 0);
        }

        for (int i = 0; i < (height - 64) / 32 + 1; ++i)
        {
            this.drawSpriteFrames(g, this.uiImages, x + 0, y + 32 + i * 32, 0, 1, 0, this.levelData.objects, this.levelData.actions, 0);
            this.drawSpriteFrames(g, this.uiImages, x + width - 32, y + 32 + i * 32, 0, 1, 1, this.levelData.objects, this.levelData.actions, 0);
        }

        this.drawSpriteFrames(g, this.uiImages, x + 0, y + 0, 0, 0, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, x + width - 32, y + 0, 0, 0, 1, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, x + 0, y + height - 32, 0, 2, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, x + width - 32, y + height - 32, 0, 2, 1, this.levelData.objects, this.levelData.actions, 0);
    }
    /**
     * Two rounded rectangles, 200 by 32 outside and 190 by 22 inside, centred on centerX, with
     * popupText drawn on top.
     */
    private void drawMessageBox(Graphics g, int centerX, int topY)
    {
        g.setColor(9543420);
        g.fillRoundRect(centerX - 100, topY, 200, 32, 5, 5);
        g.setColor(4077661);
        g.fillRoundRect(centerX - 100 + 5, topY + 5, 190, 22, 5, 5);
        this.drawOutlinedText(g, this.popupText, centerX, topY + 8, 4417925, 16777215, 17);
    }
    /**
     * Centres a single digit 0 to 9 at x, y; values above 9 draw nothing. The memory game uses it
     * to number the picks 1 to 8.
     */
    private void drawDigit(Graphics g, int x, int y, int value)
    {
        if (value <= 9)
        {
            this.drawSpriteFrames(g, this.uiImages, x - 3, y - 5, 4, 0, value, this.levelData.objects, this.levelData.actions, 0);
        }

    }
    /**
     * Sets up the memory job. Eight cards with values 0 to 7 are placed two per slot in four
     * slots, shuffled, and then revealed one at a time. The player must press the buttons for the
     * card values in reveal order.
     */
    private void initMemoryGame()
    {
        this.uiImages[12] = this.loadImage("/image/work/work1-1.png");
        this.uiImages[13] = this.loadImage("/image/work/work1-2.png");
        this.uiImages[14] = this.loadImage("/image/work/work1-3.png");
        this.slotPositions = new int[4][2];
        this.memoryCards = new int[8][4];
        this.choicePositions = new int[8][2];
        this.selectedOrder = new int[8];

        this.memoryCards[0][0] = 80;
        this.memoryCards[1][0] = 80;
        this.slotPositions[0][0] = 80;

        this.memoryCards[0][1] = 129;
        this.memoryCards[1][1] = 129;
        this.slotPositions[0][1] = 129;

        this.memoryCards[2][0] = 80;
        this.memoryCards[3][0] = 80;
        this.slotPositions[1][0] = 80;

        this.memoryCards[2][1] = 176;
        this.memoryCards[3][1] = 176;
        this.slotPositions[1][1] = 176;

        this.memoryCards[4][0] = 160;
        this.memoryCards[5][0] = 160;
        this.slotPositions[2][0] = 160;

        this.memoryCards[4][1] = 129;
        this.memoryCards[5][1] = 129;
        this.slotPositions[2][1] = 129;

        this.memoryCards[6][0] = 160;
        this.memoryCards[7][0] = 160;
        this.slotPositions[3][0] = 160;

        this.memoryCards[6][1] = 176;
        this.memoryCards[7][1] = 176;
        this.slotPositions[3][1] = 176;

        // Card i starts with value i. The shuffle then moves whole rows, so position and value
        // stay together and each slot still holds two cards.
        this.memoryCards[0][2] = 0;
        this.memoryCards[1][2] = 1;
        this.memoryCards[2][2] = 2;
        this.memoryCards[3][2] = 3;
        this.memoryCards[4][2] = 4;
        this.memoryCards[5][2] = 5;
        this.memoryCards[6][2] = 6;
        this.memoryCards[7][2] = 7;
        int[] swap = new int[3];
        for (int i = 0; i < this.memoryCards.length; ++i)
        {
            // Swaps each row with a random row from 0 to 7.
            int pick = this.randomRange(0, 7);
            swap[0] = this.memoryCards[i][0];
            swap[1] = this.memoryCards[i][1];
            swap[2] = this.memoryCards[i][2];
            this.memoryCards[i][0] = this.memoryCards[pick][0];
            this.memoryCards[i][1] = this.memoryCards[pick][1];
            this.memoryCards[i][2] = this.memoryCards[pick][2];
            this.memoryCards[pick][0] = swap[0];
            this.memoryCards[pick][1] = swap[1];
            this.memoryCards[pick][2] = swap[2];
        }

        // Buttons 0 to 3 form the column at x 95 and buttons 4 to 7 the column at x 145, 23 px
        // apart from y 105.
        for (int i = 0; i < this.choicePositions.length; ++i)
        {
            if (i <= 3)
            {
                this.choicePositions[i][0] = 95;
                this.choicePositions[i][1] = 55 + i * 23 + 50;
            }
            else
            {
                this.choicePositions[i][0] = 145;
                this.choicePositions[i][1] = 55 + (i - 4) * 23 + 50;
            }
        }

        for (int i = 0; i < this.selectedOrder.length; ++i)
        {
            this.selectedOrder[i] = -1;
        }

        this.choiceCursor = 0;
        this.cardsRevealed = 0;
        // Starts at 1, so the first card appears when frameCounter reaches 10, nine frames later.
        this.frameCounter = 1;
        this.pickedCount = 0;
        this.confirmingOrder = false;
        this.resultShown = false;
        this.animTimer = 0;
        this.matchCount = 0;
        // Background 17 is used for this job.
        this.bgIndex = 17;
        this.scene = this.sceneMemory;
    }
    /**
     * Draws the slots, the animated centre sprite and the cards revealed so far; later cards in a
     * slot cover earlier ones. Once every card is revealed it shows the buttons and either the
     * cursor or the confirm prompt, then the result for 20 frames, and finally pays and returns to
     * the grid.
     */
    private void drawMemoryGame(Graphics g)
    {
        if (this.bgImages[this.bgIndex] == null)
        {
            this.bgImages[this.cachedBgIndex] = null;
            this.bgImages[this.bgIndex] = this.loadImage(new StringBuffer().append("/image/bg/bg").append(this.bgIndex).append(".png").toString());
            this.cachedBgIndex = this.bgIndex;
        }

        g.drawImage(this.bgImages[this.bgIndex], 0, 44, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 0, 1, 0, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 320, 1, 1, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 0, 266, 1, 2, 0, this.levelData.objects, this.levelData.actions, 0);
        for (int i = 0; i < 6; ++i)
        {
            this.drawNumber(g, this.statBars[i][0], this.statBars[i][1], this.statBars[i][2]);
        }

        int i;
        for (i = 0; i < this.slotPositions.length; ++i)
        {
            this.drawSpriteFrames(g, this.uiImages, this.slotPositions[i][0], this.slotPositions[i][1], 12, 1, 0, this.levelData.objects, this.levelData.actions, 0);
        }

        this.drawSpriteFrames(g, this.uiImages, 120, 160, 12, 0, this.frameCounter % 4, this.levelData.objects, this.levelData.actions, 0);
        for (i = 0; i < this.cardsRevealed; ++i)
        {
            if (i < 8)
            {
                this.drawSpriteFrames(g, this.uiImages, this.memoryCards[i][0], this.memoryCards[i][1], 12, 2, this.memoryCards[i][2], this.levelData.objects, this.levelData.actions, 0);
            }

        }

        // cardsRevealed reaches 9 ten frames after the last card appears, so the last card stays
        // visible that long before input begins.
        if (this.cardsRevealed >= 9)
        {
            for (i = 0; i < this.choicePositions.length; ++i)
            {
                if (i <= 3)
                {
                    this.drawSpriteFrames(g, this.uiImages, this.choicePositions[i][0], this.choicePositions[i][1], 12, 3, 0, this.levelData.objects, this.levelData.actions, 0);
                }
                else
                {
                    this.drawSpriteFrames(g, this.uiImages, this.choicePositions[i][0], this.choicePositions[i][1], 12, 3, 1, this.levelData.objects, this.levelData.actions, 0);
                }

            }

            if (this.confirmingOrder)
            {
                this.drawOutlinedText(g, "\u5c31\u6309\u8fd9\u4e2a\u987a\u5e8f\u5417", 120, this.dialogTextY, 0, 16777215, 17);
                this.drawChoices(g, this.buttonLabels, 0, 4);
            }
            else if (this.choiceCursor <= 3)
            {
                this.drawSpriteFrames(g, this.uiImages, this.choicePositions[this.choiceCursor][0] + 13, this.choicePositions[this.choiceCursor][1], 0, 5, 0, this.levelData.objects, this.levelData.actions, 0);
            }
            else
            {
                this.drawSpriteFrames(g, this.uiImages, this.choicePositions[this.choiceCursor][0] - 13, this.choicePositions[this.choiceCursor][1], 0, 6, 0, this.levelData.objects, this.levelData.actions, 0);
            }

            if (this.resultShown)
            {
                for (i = 0; i < this.memoryCards.length; ++i)
                {
                    // 101 marks a scored card. The marks are drawn on button i for reveal position
                    // i.
                    if (this.memoryCards[i][3] == 101)
                    {
                        this.drawSpriteFrames(g, this.uiImages, this.choicePositions[i][0], this.choicePositions[i][1], 12, 4, 0, this.levelData.objects, this.levelData.actions, 0);
                    }
                    else
                    {
                        this.drawSpriteFrames(g, this.uiImages, this.choicePositions[i][0], this.choicePositions[i][1], 12, 4, 1, this.levelData.objects, this.levelData.actions, 0);
                    }

                }

                if (this.animTimer < 20)
                {
                    this.animTimer++;
                }
                else
                {
                    this.uiImages[12] = null;
                    this.uiImages[13] = null;
                    this.uiImages[14] = null;
                    this.slotPositions = null;
                    this.memoryCards = null;
                    this.choicePositions = null;
                    this.selectedOrder = null;
                    this.uiImages[6] = this.loadImage("/image/ui/c1.png");
                    this.uiImages[7] = this.loadImage("/image/ui/c2.png");
                    this.uiImages[8] = this.loadImage("/image/ui/c3.png");
                    this.uiImages[10] = this.loadImage("/image/ui/c5.png");
                    this.uiImages[11] = this.loadImage("/image/ui/c6.png");
                    this.musicTrack = this.slot2;
                    // Pays 50 per correct card. Row 5 rises by (8 - correct) * 2 + 10, capped at
                    // 100, so six correct gives 300 and +14.
                    this.money += this.matchCount * 50;
                    this.statBars[5][0] += (8 - this.matchCount) * 2 + 10;

                    if (this.statBars[5][0] > 100)
                    {
                        this.statBars[5][0] = 100;
                    }

                    this.workMenuOpen = false;
                    this.bgIndex = 0;
                    // The job uses up a day.
                    this.advanceDay();
                    this.scene = this.sceneActions;
                }

            }
            else
            {
                for (i = 0; i < this.selectedOrder.length; ++i)
                {
                    if (this.selectedOrder[i] != -1)
                    {
                        // Numbers each picked button with its pick order, 1 to 8.
                        this.drawDigit(g, this.choicePositions[this.selectedOrder[i]][0], this.choicePositions[this.selectedOrder[i]][1], i + 1);
                    }

                }

            }

        }
        else if (this.frameCounter % 10 == 0)
        {
            // Reveals a card every 10 frames, counting up to 9 including the final pause.
            if (this.cardsRevealed <= this.memoryCards.length)
            {
                this.cardsRevealed++;
            }

        }

    }
    /**
     * Input is ignored until all eight cards have been shown, and again once the result is shown.
     */
    private void updateMemoryGame()
    {
        if (this.cardsRevealed == 9 && !this.resultShown)
        {
            if (this.keyCode == this.keyUp || this.keyCode == this.KEY_NUM2)
            {
                if (!this.confirmingOrder && this.choiceCursor > 0)
                {
                    --this.choiceCursor;
                }

                this.keyCode = 0;
            }

            if (this.keyCode == this.keyDown || this.keyCode == this.KEY_NUM8)
            {
                if (!this.confirmingOrder && this.choiceCursor < 7)
                {
                    this.choiceCursor++;
                }

                this.keyCode = 0;
            }

            // Left and right switch columns at the same row, 4 apart, matching the choicePositions
            // layout.
            if (this.keyCode == this.keyLeft || this.keyCode == this.KEY_NUM4)
            {
                if (!this.confirmingOrder && this.choiceCursor >= 4)
                {
                    this.choiceCursor -= 4;
                }

                this.keyCode = 0;
            }

            if (this.keyCode == this.keyRight || this.keyCode == this.KEY_NUM6)
            {
                if (!this.confirmingOrder && this.choiceCursor <= 3)
                {
                    this.choiceCursor += 4;
                }

                this.keyCode = 0;
            }

            if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
            {
                if (!this.confirmingOrder)
                {
                    // Stores the pick first and removes it again if that button was already used.
                    // The method then returns before clearing keyCode, so the same press is
                    // checked again on each frame until the key is released.
                    this.selectedOrder[this.pickedCount] = this.choiceCursor;
                    if (this.pickedCount > 0)
                    {
                        for (int i = 0; i < this.pickedCount; ++i)
                        {
                            if (this.selectedOrder[this.pickedCount] == this.selectedOrder[i])
                            {
                                this.selectedOrder[this.pickedCount] = -1;
                                return;
                            }
                        }
                    }

                    ++this.pickedCount;
                    // Ends true only if no entry is -1.
                    boolean allFilled = false;
                    for (int i = 0; i < this.selectedOrder.length; ++i)
                    {
                        if (this.selectedOrder[i] == -1)
                        {
                            allFilled = false;
                            break;
                        }
                        allFilled = true;
                    }

                    if (allFilled)
                    {
                        this.confirmingOrder = true;
                    }

                }
                else
                {
                    // Card i is correct when the i-th pick equals the value of the i-th card
                    // revealed.
                    for (int i = 0; i < 8; ++i)
                    {
                        if (this.selectedOrder[i] == this.memoryCards[i][2])
                        {
                            this.memoryCards[i][3] = 101;
                            this.matchCount++;
                        }

                    }

                    this.resultShown = true;
                }

                this.keyCode = 0;
            }

            if (this.keyCode == this.keySoftRight)
            {
                // Declining the confirm prompt clears every pick.
                if (this.confirmingOrder)
                {
                    for (int i = 0; i < this.selectedOrder.length; ++i)
                    {
                        this.selectedOrder[i] = -1;
                    }

                    this.choiceCursor = 0;
                    this.pickedCount = 0;
                    this.confirmingOrder = false;
                }

                this.keyCode = 0;
            }

        }

    }
    /**
     * Builds a 5 by 8 grid whose cells hold x, y, state and pair id. The three lives
     * are used from index 2 down to 0, each with a counter that is 0 while unused.
     */
    private void initMatchGame()
    {
        this.uiImages[12] = this.loadImage("/image/work/work1-1.png");
        this.uiImages[15] = this.loadImage("/image/work/work2-1.png");
        int pairId = 0;

        this.matchGrid = new int[5][8][4];
        this.selectedCells = new int[2][2];
        this.lives = new int[3][3];
        for (int row = 0; row < 5; ++row)
        {
            for (int col = 0; col < 8; ++col)
            {
                this.matchGrid[row][col][0] = 50 + col * 20;
                this.matchGrid[row][col][1] = 100 + row * 20;
                this.matchGrid[row][col][2] = 0;
                // Each row holds four adjacent pairs, and pair ids cycle 0 to 9. Over five rows
                // every id lands on four cells: row 0 gets 0 to 3, row 1 gets 4 to 7, row 2 gets
                // 8, 9, 0 and 1.
                if (col % 2 == 0)
                {
                    // neighbouring cells share a pair id
                    this.matchGrid[row][col][3] = pairId;
                    this.matchGrid[row][col + 1][3] = pairId;
                    if (pairId < 9)
                    {
                        ++pairId;
                    }
                    else
                    {
                        pairId = 0;
                    }

                }

            }

        }

        for (int row = 0; row < 5; ++row)
        {
            for (int col = 0; col < 8; ++col)
            {
                // Swaps ids with random cells. Every id still appears four times, so any two cells
                // with the same id form a pair, and the 40 cells can be cleared as 20 pairs.
                int randRow = this.randomRange(0, 4);
                int randCol = this.randomRange(0, 7);
                int tmp = this.matchGrid[row][col][3];
                this.matchGrid[row][col][3] = this.matchGrid[randRow][randCol][3];
                this.matchGrid[randRow][randCol][3] = tmp;
            }

        }

        // Life markers at x 100, 120 and 140, y 285.
        this.lives[0][0] = 100;
        this.lives[1][0] = 120;
        this.lives[2][0] = 140;

        this.lives[0][1] = 285;
        this.lives[1][1] = 285;
        this.lives[2][1] = 285;

        this.lives[0][2] = 0;
        this.lives[1][2] = 0;
        this.lives[2][2] = 0;

        this.gridCursorRow = 0;
        this.gridCursorCol = 0;
        // Starts with an 80-frame preview of every face.
        this.showingIntro = true;
        this.activeSelection = false;
        this.currentColumn = 2;
        this.selectionCount = 0;
        this.stepTimer = 0;
        this.waiting = false;
        this.allFound = false;
        this.matchCount = 0;
        this.animTimer = 0;
        this.bgIndex = 0;
        this.scene = this.sceneMatch;
    }
    /**
     * Draws and runs the pair game: lives, an 80-frame preview, then the grid with flip
     * animations, pair checks, life loss and the end screens. All timing happens here, once per
     * paint.
     */
    private void drawMatchGame(Graphics g)
    {
        if (this.bgImages[this.bgIndex] == null)
        {
            this.bgImages[this.cachedBgIndex] = null;
            this.bgImages[this.bgIndex] = this.loadImage(new StringBuffer().append("/image/bg/bg").append(this.bgIndex).append(".png").toString());
            this.cachedBgIndex = this.bgIndex;
        }

        g.drawImage(this.bgImages[this.bgIndex], 0, 44, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 0, 1, 0, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 320, 1, 1, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 0, 266, 1, 2, 0, this.levelData.objects, this.levelData.actions, 0);
        for (int row = 0; row < 6; ++row)
        {
            this.drawNumber(g, this.statBars[row][0], this.statBars[row][1], this.statBars[row][2]);
        }

        int col;
        for (int i = 0; i < 3; ++i)
        {
            this.drawSpriteFrames(g, this.uiImages, this.lives[i][0], this.lives[i][1], 13, 2, 0, this.levelData.objects, this.levelData.actions, 0);
            // An unused life (0) gets the overlay, a life being lost blinks it on even counts, and
            // a lost life (-1) gets none.
            if (this.lives[i][2] != -1 && this.lives[i][2] % 2 == 0)
            {
                this.drawSpriteFrames(g, this.uiImages, this.lives[i][0], this.lives[i][1], 13, 2, 1, this.levelData.objects, this.levelData.actions, 0);
            }

        }

        if (this.showingIntro)
        {
            for (int row = 0; row < 5; ++row)
            {
                for (col = 0; col < 8; ++col)
                {
                    this.drawSpriteFrames(g, this.uiImages, this.matchGrid[row][col][0], this.matchGrid[row][col][1], 13, 0, 2, this.levelData.objects, this.levelData.actions, 0);
                    this.drawSpriteFrames(g, this.uiImages, this.matchGrid[row][col][0], this.matchGrid[row][col][1], 13, 1, this.matchGrid[row][col][3], this.levelData.objects, this.levelData.actions, 0);
                }

            }

            // 80 frames, about 8 s at the 100 ms frame rate.
            if (this.stepTimer < 80)
            {
                this.stepTimer++;
            }
            else
            {
                this.stepTimer = 0;
                this.activeSelection = true;
                this.showingIntro = false;
            }

        }
        else
        {
            if (this.currentColumn != -1 && !this.allFound)
            {
                for (int row = 0; row < 5; ++row)
                {
                    for (col = 0; col < 8; ++col)
                    {
                        // Removed cells (-1) are not drawn. The flip state doubles as the cell's
                        // sprite frame, and only face-up cells show their symbol.
                        if (this.matchGrid[row][col][2] != -1)
                        {
                            this.drawSpriteFrames(g, this.uiImages, this.matchGrid[row][col][0], this.matchGrid[row][col][1], 13, 0, this.matchGrid[row][col][2], this.levelData.objects, this.levelData.actions, 0);
                            if (this.matchGrid[row][col][2] == 2)
                            {
                                this.drawSpriteFrames(g, this.uiImages, this.matchGrid[row][col][0], this.matchGrid[row][col][1], 13, 1, this.matchGrid[row][col][3], this.levelData.objects, this.levelData.actions, 0);
                            }

                        }

                    }

                }

                if (this.activeSelection)
                {
                    this.drawSpriteFrames(g, this.uiImages, this.matchGrid[this.gridCursorRow][this.gridCursorCol][0], this.matchGrid[this.gridCursorRow][this.gridCursorCol][1], 2, 11, this.frameCounter % 6, this.levelData.objects, this.levelData.actions, 0);
                }

            }

            // cell state 2 is face up; a mismatch flips both cells back and costs one life
            if (this.selectionCount == 1)
            {
                // The first cell turns over one state per frame, and input returns once it is face
                // up.
                if (this.matchGrid[this.selectedCells[0][0]][this.selectedCells[0][1]][2] < 2)
                {
                    this.matchGrid[this.selectedCells[0][0]][this.selectedCells[0][1]][2]++;
                }
                else
                {
                    this.activeSelection = true;
                }

            }
            else if (this.selectionCount == 2)
            {
                if (!this.waiting)
                {
                    if (this.matchGrid[this.selectedCells[1][0]][this.selectedCells[1][1]][2] < 2)
                    {
                        this.matchGrid[this.selectedCells[1][0]][this.selectedCells[1][1]][2]++;
                    }
                    else if (this.stepTimer < 6)
                    {
                        // Once both cells are face up, waits six frames before comparing them.
                        ++this.stepTimer;
                    }
                    else if (this.matchGrid[this.selectedCells[0][0]][this.selectedCells[0][1]][3] == this.matchGrid[this.selectedCells[1][0]][this.selectedCells[1][1]][3])
                    {
                        this.matchGrid[this.selectedCells[0][0]][this.selectedCells[0][1]][2] = -1;
                        this.matchGrid[this.selectedCells[1][0]][this.selectedCells[1][1]][2] = -1;
                        this.selectionCount = 0;
                        this.stepTimer = 0;
                        this.matchCount++;
                        this.activeSelection = true;
                    }
                    else
                    {
                        // A mismatch starts the current life's loss count at 1.
                        this.lives[this.currentColumn][2]++;
                        this.stepTimer = 0;
                        this.waiting = true;
                    }

                }
                else if (this.matchGrid[this.selectedCells[0][0]][this.selectedCells[0][1]][2] > 0)
                {
                    // Both cells turn back one step per frame, and input resumes afterwards.
                    this.matchGrid[this.selectedCells[0][0]][this.selectedCells[0][1]][2]--;
                    this.matchGrid[this.selectedCells[1][0]][this.selectedCells[1][1]][2]--;
                }
                else
                {
                    this.matchGrid[this.selectedCells[0][0]][this.selectedCells[0][1]][2] = 0;
                    this.matchGrid[this.selectedCells[1][0]][this.selectedCells[1][1]][2] = 0;
                    this.selectionCount = 0;
                    this.activeSelection = true;
                    this.waiting = false;
                }

            }

            if (this.currentColumn != -1)
            {
                // A life's counter runs from 1 to 10; then the life is lost and the one at the
                // next lower index becomes current. Losing index 0 ends the game.
                if (this.lives[this.currentColumn][2] > 0)
                {
                    if (this.lives[this.currentColumn][2] < 10)
                    {
                        this.lives[this.currentColumn][2]++;
                    }
                    else
                    {
                        this.lives[this.currentColumn][2] = -1;

                        this.currentColumn--;

                        if (this.currentColumn == -1)
                        {
                            this.activeSelection = false;
                            this.selectionCount = 0;
                        }

                    }

                }
                else
                {
                    // Returns at the first cell still on the grid, which ends this call. Only a
                    // fully cleared grid reaches allFound.
                    boolean allCleared = false;
                    for (int row = 0; row < 5; ++row)
                    {
                        for (col = 0; col < 8; ++col)
                        {
                            if (this.matchGrid[row][col][2] != -1)
                            {
                                return;
                            }
                            allCleared = true;
                        }

                    }

                    if (allCleared)
                    {
                        this.allFound = true;
                        this.activeSelection = false;
                    }

                }

            }
            else
            {
                // All lives lost: shows the failure picture for 20 frames, then pays the same way
                // as a cleared grid.
                if (this.animTimer < 20)
                {
                    this.animTimer++;
                    this.drawSpriteFrames(g, this.uiImages, 120, 160, 9, 2, 0, this.levelData.objects, this.levelData.actions, 0);
                }
                else
                {
                    this.uiImages[12] = null;
                    this.uiImages[15] = null;
                    this.matchGrid = null;
                    this.selectedCells = null;
                    this.lives = null;
                    this.uiImages[6] = this.loadImage("/image/ui/c1.png");
                    this.uiImages[7] = this.loadImage("/image/ui/c2.png");
                    this.uiImages[8] = this.loadImage("/image/ui/c3.png");
                    this.uiImages[10] = this.loadImage("/image/ui/c5.png");
                    this.uiImages[11] = this.loadImage("/image/ui/c6.png");
                    this.musicTrack = this.slot2;
                    // Pays 30 per pair. Row 5 rises by (20 - pairs) * 2 + 10, capped at 100: 12
                    // pairs give 360 and +26, and all 20 give 600 and +10.
                    this.money += this.matchCount * 30;
                    this.statBars[5][0] += (20 - this.matchCount) * 2 + 10;

                    if (this.statBars[5][0] > 100)
                    {
                        this.statBars[5][0] = 100;
                    }

                    this.workMenuOpen = false;
                    this.bgIndex = 0;
                    this.advanceDay();
                    this.scene = this.sceneActions;
                }

            }

            if (this.allFound)
            {
                // All pairs cleared: shows the success picture for 20 frames, then pays and
                // returns to the grid.
                if (this.animTimer < 20)
                {
                    this.animTimer++;
                    this.drawSpriteFrames(g, this.uiImages, 120, 160, 9, 1, 0, this.levelData.objects, this.levelData.actions, 0);
                }
                else
                {
                    this.uiImages[12] = null;
                    this.uiImages[15] = null;
                    this.matchGrid = null;
                    this.selectedCells = null;
                    this.lives = null;
                    this.uiImages[6] = this.loadImage("/image/ui/c1.png");
                    this.uiImages[7] = this.loadImage("/image/ui/c2.png");
                    this.uiImages[8] = this.loadImage("/image/ui/c3.png");
                    this.uiImages[10] = this.loadImage("/image/ui/c5.png");
                    this.uiImages[11] = this.loadImage("/image/ui/c6.png");
                    this.musicTrack = this.slot2;
                    this.money += this.matchCount * 30;
                    this.statBars[5][0] += (20 - this.matchCount) * 2 + 10;

                    if (this.statBars[5][0] > 100)
                    {
                        this.statBars[5][0] = 100;
                    }

                    this.workMenuOpen = false;
                    this.bgIndex = 0;
                    this.advanceDay();
                    this.scene = this.sceneActions;
                }

            }

        }

    }
    /**
     * gridCursorRow runs 0 to 4 and gridCursorCol 0 to 7. Moves do not clear
     * keyCode, so a held key moves one cell per frame. Only face-down cells (state 0) can be
     * picked. activeSelection stays false until drawMatchGame finishes the flip, which keeps
     * selectionCount at most 2, the size of selectedCells.
     */
    private void updateMatchGame()
    {
        if (this.activeSelection)
        {
            if ((this.keyCode == this.keyUp || this.keyCode == this.KEY_NUM2) && this.gridCursorRow > 0)
            {
                this.gridCursorRow--;
            }

            if ((this.keyCode == this.keyDown || this.keyCode == this.KEY_NUM8) && this.gridCursorRow < 4)
            {
                this.gridCursorRow++;
            }

            if ((this.keyCode == this.keyLeft || this.keyCode == this.KEY_NUM4) && this.gridCursorCol > 0)
            {
                this.gridCursorCol--;
            }

            if ((this.keyCode == this.keyRight || this.keyCode == this.KEY_NUM6) && this.gridCursorCol < 7)
            {
                this.gridCursorCol++;
            }

            if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
            {
                if (this.matchGrid[this.gridCursorRow][this.gridCursorCol][2] == 0)
                {
                    this.selectedCells[this.selectionCount][0] = this.gridCursorRow;
                    this.selectedCells[this.selectionCount][1] = this.gridCursorCol;
                    this.selectionCount++;
                    this.activeSelection = false;
                }

                this.keyCode = 0;
            }

        }

    }
    /**
     * Three rounds of a power-bar throw at a random target. currentColumn counts the rounds from 1
     * to 3, and matchCount counts the hits.
     */
    private void initTimingGame()
    {
        this.uiImages[16] = this.loadImage("/image/work/work3-1.png");
        this.uiImages[17] = this.loadImage("/image/work/work3-2.png");
        this.uiImages[18] = this.loadImage("/image/work/work3-3.png");
        this.uiImages[19] = this.loadImage("/image/work/work3-4.png");
        // Target x is 50 to 200, with one of four target pictures.
        this.timingTarget = this.randomRange(50, 200);
        this.timingLane = this.randomRange(0, 3);
        this.markerX = 27;
        this.markerTarget = 0;
        this.flashCount = 0;
        this.barLevel = 0;
        // -1 makes sure the marker moves on the first frame after the press.
        this.markerStep = -1;
        this.rising = true;
        this.pressed = false;
        this.currentColumn = 1;
        this.animTimer = 0;
        this.matchCount = 0;
        this.bgIndex = 16;
        this.scene = this.sceneTiming;
    }
    /**
     * Draws the bar and marker and runs the round. Before the press, the bar width swings from 0
     * to 27 and back. After it, the marker eases toward its target, and a resting point within 10
     * px of timingTarget is a hit. A hit or a miss shows its picture for 20 frames, then the next
     * round or the payout follows.
     */
    private void drawTimingGame(Graphics g)
    {
        if (this.bgImages[this.bgIndex] == null)
        {
            this.bgImages[this.cachedBgIndex] = null;
            this.bgImages[this.bgIndex] = this.loadImage(new StringBuffer().append("/image/bg/bg").append(this.bgIndex).append(".png").toString());
            this.cachedBgIndex = this.bgIndex;
        }

        g.drawImage(this.bgImages[this.bgIndex], 0, 44, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 0, 1, 0, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 320, 1, 1, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 0, 266, 1, 2, 0, this.levelData.objects, this.levelData.actions, 0);
        for (int i = 0; i < 6; ++i)
        {
            this.drawNumber(g, this.statBars[i][0], this.statBars[i][1], this.statBars[i][2]);
        }

        this.drawSpriteFrames(g, this.uiImages, -1, 206, 14, 0, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, this.markerX, 206, 14, 1, this.flashCount, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, this.timingTarget, 239, 14, 2, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, this.timingTarget, 239, 14, 3, this.timingLane, this.levelData.objects, this.levelData.actions, 0);
        // Bar outline at 0, 149; the fill is barLevel px wide.
        g.setColor(3349768);
        g.drawRect(0, 149, 28, 5);
        g.setColor(15597568);
        g.fillRect(1, 150, this.barLevel, 4);
        if (this.pressed)
        {
            // After the press the marker moves toward markerTarget by a tenth of the remaining
            // distance each frame. markerStep starts at -1 so the first frame moves. Integer
            // division makes the step 0 once less than 10 px remain, which ends the movement, so
            // the marker stops up to 9 px short. Example: from 27 toward 167 the steps are 14, 12,
            // 11, 10, 9 and so on.
            if (this.markerStep != 0)
            {
                this.markerStep = (this.markerTarget - this.markerX) / 10;
                this.markerX += this.markerStep;
            }
            else if (this.markerX >= this.timingTarget - 10 && this.markerX <= this.timingTarget + 10)
            {
                // Hit: the marker rests within 10 px on either side of the target.
                this.drawSpriteFrames(g, this.uiImages, this.timingTarget + 15, 176, 12, 3, 0, this.levelData.objects, this.levelData.actions, 0);
                this.drawSpriteFrames(g, this.uiImages, this.timingTarget + 15, 176, 12, 4, 0, this.levelData.objects, this.levelData.actions, 0);
                if (this.animTimer < 20)
                {
                    this.animTimer++;
                }
                else
                {
                    if (this.currentColumn < 3)
                    {
                        this.currentColumn++;
                        this.animTimer = 0;
                        // Counts this hit before the next round is set up.
                        this.matchCount++;
                        this.timingTarget = this.randomRange(50, 200);
                        this.timingLane = this.randomRange(0, 3);
                        this.markerX = 27;
                        this.markerTarget = 0;
                        this.flashCount = 0;
                        this.barLevel = 0;
                        this.markerStep = -1;
                        this.rising = true;
                        this.pressed = false;
                    }
                    else
                    {
                        this.uiImages[16] = null;
                        this.uiImages[17] = null;
                        this.uiImages[18] = null;
                        this.uiImages[19] = null;
                        this.uiImages[6] = this.loadImage("/image/ui/c1.png");
                        this.uiImages[7] = this.loadImage("/image/ui/c2.png");
                        this.uiImages[8] = this.loadImage("/image/ui/c3.png");
                        this.uiImages[10] = this.loadImage("/image/ui/c5.png");
                        this.uiImages[11] = this.loadImage("/image/ui/c6.png");
                        this.musicTrack = this.slot2;
                        this.matchCount++;
                        // Pay is 100 per hit, and row 5 rises by (3 - matchCount) * 10 + 20,
                        // capped at 100. matchCount 2 gives 200 and +30.
                        this.money += this.matchCount * 100;
                        this.statBars[5][0] += (3 - this.matchCount) * 10 + 20;

                        if (this.statBars[5][0] > 100)
                        {
                            this.statBars[5][0] = 100;
                        }

                        this.workMenuOpen = false;
                        this.bgIndex = 0;
                        this.advanceDay();
                        this.scene = this.sceneActions;
                    }

                }

            }
            else if (this.flashCount < 2)
            {
                // Miss: the marker sprite steps through frames 1 and 2 before the miss picture
                // shows.
                this.flashCount++;
            }
            else
            {
                this.drawSpriteFrames(g, this.uiImages, this.timingTarget + 15, 176, 12, 3, 0, this.levelData.objects, this.levelData.actions, 0);
                this.drawSpriteFrames(g, this.uiImages, this.timingTarget + 15, 176, 12, 4, 1, this.levelData.objects, this.levelData.actions, 0);
                if (this.animTimer < 20)
                {
                    this.animTimer++;
                }
                else
                {
                    if (this.currentColumn < 3)
                    {
                        this.currentColumn++;
                        this.animTimer = 0;
                        this.timingTarget = this.randomRange(50, 200);
                        this.timingLane = this.randomRange(0, 3);
                        this.markerX = 27;
                        this.markerTarget = 0;
                        this.flashCount = 0;
                        this.barLevel = 0;
                        this.markerStep = -1;
                        this.rising = true;
                        this.pressed = false;
                    }
                    else
                    {
                        this.uiImages[16] = null;
                        this.uiImages[17] = null;
                        this.uiImages[18] = null;
                        this.uiImages[19] = null;
                        this.uiImages[6] = this.loadImage("/image/ui/c1.png");
                        this.uiImages[7] = this.loadImage("/image/ui/c2.png");
                        this.uiImages[8] = this.loadImage("/image/ui/c3.png");
                        this.uiImages[10] = this.loadImage("/image/ui/c5.png");
                        this.uiImages[11] = this.loadImage("/image/ui/c6.png");
                        this.musicTrack = this.slot2;
                        this.money += this.matchCount * 100;
                        this.statBars[5][0] += (3 - this.matchCount) * 10 + 20;

                        if (this.statBars[5][0] > 100)
                        {
                            this.statBars[5][0] = 100;
                        }

                        this.workMenuOpen = false;
                        this.bgIndex = 0;
                        this.advanceDay();
                        this.scene = this.sceneActions;
                    }

                }

            }

        }
        else if (this.rising)
        {
            // One sweep up and down takes 56 frames: 27 rising, one turning frame, 27 falling, and
            // one more turning frame.
            if (this.barLevel < 27)
            {
                this.barLevel++;
            }
            else
            {
                this.rising = false;
            }

        }
        else if (this.barLevel > 0)
        {
            this.barLevel--;
        }
        else
        {
            this.rising = true;
        }

    }
    /**
     * Select locks in the throw, once per round.
     */
    private void updateTimingGame()
    {
        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            if (!this.pressed)
            {
                // markerTarget is 27 + barLevel * 7, so 27 to 216. From 10 px or more away, the
                // easing always stops exactly 9 px short, so the marker rests at markerTarget - 9.
                // barLevel 20 gives a target of 167 and a rest of 158, which hits targets 148 to
                // 168. barLevel 0 or 1 leaves the marker at 27.
                this.markerTarget = this.markerX + this.barLevel * 7;
                this.pressed = true;
            }

            this.keyCode = 0;
        }

    }
    /**
     * Meets characters 1 to 4 once their stat thresholds are passed. Each needs row 4 above 50 and
     * one other row above 100: row 3 for character 1, row 1 for 2, row 2 for 3 and row 0 for 4.
     * Meeting adds 20 affection and plays that character's introduction in the story scene.
     */
    private void checkUnlocks()
    {
        if (this.statBars == null)
        {
            return;
        }

        for (int i = 0; i < this.unlocked.length; ++i)
        {
            if (!this.unlocked[i])
            {
                switch (i)
                {
                    case 1:
                        if (this.statBars[3][0] > 100 && this.statBars[4][0] > 50)
                        {
                            this.dialogLines = this.loadTextLines("/txt/renshi1.txt");
                            this.dialogLine = 0;
                            this.textEnd = (this.textStart = 0);
                            this.storyIndex = 1;
                            this.unlocked[i] = true;
                            this.affection[i] += 20;
                            this.bgIndex = 15;
                            this.scene = this.sceneStory;
                        }

                        break;
                    case 2:
                        if (this.statBars[1][0] > 100 && this.statBars[4][0] > 50)
                        {
                            this.dialogLines = this.loadTextLines("/txt/renshi2.txt");
                            this.dialogLine = 0;
                            this.textEnd = (this.textStart = 0);
                            this.storyIndex = 2;
                            this.unlocked[i] = true;
                            this.affection[i] += 20;
                            this.bgIndex = 15;
                            this.scene = this.sceneStory;
                        }

                        break;
                    case 3:
                        if (this.statBars[2][0] > 100 && this.statBars[4][0] > 50)
                        {
                            this.dialogLines = this.loadTextLines("/txt/renshi3.txt");
                            this.dialogLine = 0;
                            this.textEnd = (this.textStart = 0);
                            this.storyIndex = 3;
                            this.unlocked[i] = true;
                            this.affection[i] += 20;
                            this.bgIndex = 15;
                            this.scene = this.sceneStory;
                        }

                        break;
                    case 4:
                        if (this.statBars[0][0] > 100 && this.statBars[4][0] > 50)
                        {
                            this.dialogLines = this.loadTextLines("/txt/renshi4.txt");
                            this.dialogLine = 0;
                            this.textEnd = (this.textStart = 0);
                            this.storyIndex = 4;
                            this.unlocked[i] = true;
                            this.affection[i] += 20;
                            this.bgIndex = 15;
                            this.scene = this.sceneStory;
                        }

                        break;
                    default:
                        break;
                }

            }

        }

    }
    /**
     * Story scene: the HUD and the text box, with character girlIdx drawn unless it is -1.
     */
    private void drawStory(Graphics g, int bgIdx, int girlIdx)
    {
        if (this.bgImages[bgIdx] == null)
        {
            this.bgImages[this.cachedBgIndex] = null;
            this.bgImages[bgIdx] = this.loadImage(new StringBuffer().append("/image/bg/bg").append(bgIdx).append(".png").toString());
            this.cachedBgIndex = bgIdx;
        }

        g.drawImage(this.bgImages[bgIdx], 0, 44, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 0, 1, 0, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 120, 320, 1, 1, 0, this.levelData.objects, this.levelData.actions, 0);
        if (girlIdx != -1)
        {
            this.drawSpriteFrames(g, this.sceneImages, 120, 239, girlIdx, 0, 0, this.levelData.girlParts, this.levelData.girlFrames, 0);
        }

        this.drawSpriteFrames(g, this.uiImages, 0, 266, 1, 2, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 0, 44, 1, 3, 0, this.levelData.objects, this.levelData.actions, 0);
        this.drawSpriteFrames(g, this.uiImages, 191, 238, 1, 4, 0, this.levelData.objects, this.levelData.actions, 0);
        for (int i = 0; i < 6; ++i)
        {
            this.drawNumber(g, this.statBars[i][0], this.statBars[i][1], this.statBars[i][2]);
        }

        this.drawDateStamp(g, this.currentYear, this.currentMonth, this.currentDay, this.currentWeekday);
        this.drawMoney(g, this.money, 240, 238);
        this.drawTalkText(g, this.dialogLines, this.dialogX, this.dialogY, this.dialogTextX, this.dialogTextY, this.charsPerLine);
    }
    /**
     * Pages the story text. The opening story (storyIndex -1) switches to background 15 on each
     * new line and, when it ends, continues with character 0's introduction. Any introduction
     * returns to the action grid when it ends.
     */
    private void updateStory()
    {
        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            if (this.dialogLine < this.dialogLines.length - 1)
            {
                if (this.storyIndex == -1)
                {
                    if (this.textEnd == this.dialogLines[this.dialogLine].length())
                    {
                        ++this.dialogLine;
                        this.textEnd = (this.textStart = 0);
                        this.bgIndex = 15;
                    }
                    else
                    {
                        this.textStart = this.textEnd + this.charsPerLine;
                        this.textEnd = this.textStart + this.charsPerLine;
                    }

                }
                else if (this.textEnd == this.dialogLines[this.dialogLine].length())
                {
                    ++this.dialogLine;
                    this.textEnd = (this.textStart = 0);
                }
                else
                {
                    this.textStart = this.textEnd + this.charsPerLine;
                    this.textEnd = this.textStart + this.charsPerLine;
                }

            }
            else if (this.storyIndex == -1)
            {
                this.dialogLines = null;
                this.dialogLines = this.loadTextLines("/txt/renshi0.txt");
                this.dialogLine = 0;
                this.textEnd = (this.textStart = 0);
                this.storyIndex = 0;
                this.bgIndex = 15;
            }
            else
            {
                this.dialogLines = null;
                this.bgIndex = 0;
                this.scene = this.sceneActions;
            }

            this.keyCode = 0;
        }

    }
    /**
     * Turns a roll into affection. A gain of at least 5 in row 0, 1, 2 or 3 adds 1 to character 4,
     * 2, 3 or 1 respectively, and a gain of at least 10 in row 4 adds 1 to all five. No character
     * goes above 100. Example: action 0's success (+4..8) counts only when the roll gives 5 or
     * more.
     */
    private void applyStatGains(int[] values)
    {
        if (values[0] >= 5 && this.affection[4] < 100)
        {
            ++this.affection[4];
        }

        if (values[1] >= 5 && this.affection[2] < 100)
        {
            ++this.affection[2];
        }

        if (values[2] >= 5 && this.affection[3] < 100)
        {
            ++this.affection[3];
        }

        if (values[3] >= 5 && this.affection[1] < 100)
        {
            ++this.affection[1];
        }

        if (values[4] >= 10)
        {
            if (this.affection[0] < 100)
            {
                ++this.affection[0];
            }

            if (this.affection[1] < 100)
            {
                ++this.affection[1];
            }

            if (this.affection[2] < 100)
            {
                ++this.affection[2];
            }

            if (this.affection[3] < 100)
            {
                ++this.affection[3];
            }

            if (this.affection[4] < 100)
            {
                ++this.affection[4];
            }

        }

    }
    /**
     * Ending picture with the text in rows of 10 characters and the speaker at 15, 30.
     */
    private void drawEnding(Graphics g)
    {
        g.drawImage(this.overImage, 0, 0, 0);
        this.drawTalkText(g, this.dialogLines, 15, 30, this.endTextX, this.endTextY, this.endLineChars);
    }
    /**
     * Pages the ending text by endLineChars. After the last line it frees the text and goes to the
     * title.
     */
    private void updateEnding()
    {
        if (this.keyCode == this.keyFire || this.keyCode == this.KEY_NUM5 || this.keyCode == this.keySoftLeft)
        {
            if (this.dialogLine < this.dialogLines.length)
            {
                if (this.textEnd == this.dialogLines[this.dialogLine].length())
                {
                    ++this.dialogLine;
                    this.textEnd = (this.textStart = 0);
                    if (this.dialogLine >= this.dialogLines.length)
                    {
                        this.dialogLines = null;
                        this.leaveState(this.stateGameOver);
                        this.stepIndex = 0;
                        this.state = this.stateTransition;
                        this.nextState = this.stateTitle;
                    }

                }
                else
                {
                    this.textStart = this.textEnd + this.endLineChars;
                    this.textEnd = this.textStart + this.endLineChars;
                }

            }

            this.keyCode = 0;
        }

    }
    /**
     * Soft-key labels in the bottom corners at y 310, anchored BOTTOM | LEFT and BOTTOM | RIGHT.
     * -1 leaves that side empty.
     */
    private void drawChoices(Graphics g, String[] labels, int leftIndex, int rightIndex)
    {
        if (leftIndex != -1)
        {
            this.drawOutlinedText(g, labels[leftIndex], 12, 310, 0, 16777215, 36);
        }

        if (rightIndex != -1)
        {
            this.drawOutlinedText(g, labels[rightIndex], 228, 310, 0, 16777215, 40);
        }

    }
    /**
     * Returns a value from min to max inclusive. Example for 1 to 100: nextInt() % 99 lies in
     * -98..98, plus 1 gives -97..99, the absolute value gives 0..99, and adding 1 gives 1..100.
     * min and max must differ, because their distance is the divisor.
     */
    private int randomRange(int min, int max)
    {
        return Math.abs(this.random.nextInt() % Math.abs(max - min) + 1) + min;
    }
    /**
     * Returns null when the image cannot be created; the error is printed, not thrown.
     */
    private Image loadImage(String path)
    {
        Image img = null;
        try
        {
            img = Image.createImage(path);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return img;
    }
    /**
     * Reads a UTF-8 resource in full, 64 characters at a time, then splits it into lines. A read
     * error is printed, and whatever was read is still split. Text after the last line break is
     * not returned, so each file must end with a line break.
     */
    private String[] loadTextLines(String resourcePath)
    {
        StringBuffer text = new StringBuffer(512);
        char[] tmp = new char[64];
        Vector<String> parsed = new Vector<String>();
        int len;
        try
        {
            InputStreamReader isr = new InputStreamReader(this.getClass().getResourceAsStream(resourcePath), "UTF-8");
            while ((len = isr.read(tmp, 0, tmp.length)) != -1)
            {
                text.append(tmp, 0, len);
            }

            isr.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String content = text.toString();
        int start = 0;
        for (int i = 0; i < content.length(); ++i)
        {
            // lines end in "\r\n"; the character before '\n' is dropped
            if (content.charAt(i) == '\n')
            {
                parsed.addElement(content.substring(start, i - 1));
                start = i + 1;
            }

        }

        String[] result = new String[parsed.size()];
        parsed.copyInto(result);
        return result;
    }
    /**
     * Outline effect: draws the text four times in shadowColor, shifted one pixel left, right, up
     * and down, then once in mainColor on top. Sets the shared large font on every call.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int shadowColor, int mainColor, int anchor)
    {
        g.setFont(this.font);
        g.setColor(shadowColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(mainColor);
        g.drawString(text, x, y, anchor);
    }
    /**
     * Draws one rectangle of an image at dstX, dstY, skipping parts that lie entirely off the 240
     * by 320 screen. Untransformed parts are cut with a clip and an offset drawImage; others use
     * drawRegion. The clip is reset to the full screen afterwards.
     */
    private void drawSprite(Graphics g, Image sourceImage, int srcX, int srcY, int width, int height, int dstX, int dstY, int anchor, int transform)
    {
        if (dstX <= 239 && dstY <= 319 && dstX + width >= 0 && dstY + height >= 0)
        {
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (transform == 0)
            {
                // Clips to the part, then places the whole image so the part's top-left corner
                // lands at dstX, dstY.
                g.setClip(dstX, dstY, width, height);
                g.drawImage(sourceImage, dstX - srcX, dstY - srcY, anchor);
            }
            else if (transform == 1)
            {
                // Local transforms 1 to 5 map to the MIDP Sprite transforms.
                g.drawRegion(sourceImage, srcX, srcY, width, height, Sprite.TRANS_ROT90, dstX, dstY, 0);
            }
            else if (transform == 2)
            {
                g.drawRegion(sourceImage, srcX, srcY, width, height, Sprite.TRANS_ROT180, dstX, dstY, 0);
            }
            else if (transform == 3)
            {
                g.drawRegion(sourceImage, srcX, srcY, width, height, Sprite.TRANS_ROT270, dstX, dstY, 0);
            }
            else if (transform == 4)
            {
                g.drawRegion(sourceImage, srcX, srcY, width, height, Sprite.TRANS_MIRROR, dstX, dstY, 0);
            }
            else if (transform == 5)
            {
                g.drawRegion(sourceImage, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, dstX, dstY, 0);
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            return;
        }

    }
    // a frame is a list of (part, dx, dy) triples; each part row holds image, srcX, srcY, width, height and an optional transform
    private void drawSpriteFrames(Graphics g, Image[] sourceImages, int centerX, int centerY, int resourceId, int spriteId, int frameId, short[][] parts, short[][][][] frames, int transform)
    {
        int partCount = frames[resourceId][spriteId][frameId].length;

        for (int i = 0; i < partCount; i += 3)
        {
            int offsetX = frames[resourceId][spriteId][frameId][i + 1];
            short offsetY = frames[resourceId][spriteId][frameId][i + 2];
            short partIndex = frames[resourceId][spriteId][frameId][i];
            short partTransform;

            if (parts[partIndex].length < 6)
            {
                partTransform = 0;
            }
            else
            {
                partTransform = parts[partIndex][5];
            }

            // Mirroring negates each part's x offset and swaps plain and mirrored parts.
            if (transform == 4)
            {
                offsetX = -offsetX;
                if (partTransform == 0)
                {
                    partTransform = 4;
                }
                else if (partTransform == 4)
                {
                    partTransform = 0;
                }
            }

            // Centres the part on its offset: the top-left corner is center + offset - half the
            // part's size.
            this.drawSprite(g, sourceImages[parts[partIndex][0]], parts[partIndex][1], parts[partIndex][2], parts[partIndex][3], parts[partIndex][4], centerX + offsetX - parts[partIndex][3] / 2, centerY + offsetY - parts[partIndex][4] / 2, 0, partTransform);
        }

    }
    /**
     * Builds the seven-line phone call: five lines from replyPrefix, spoken by the character or by
     * a fixed player label, then her reply and the player's answer, both chosen by the acceptance
     * roll.
     */
    private String[] buildDateDialog(int girlIdx)
    {
        String[] script = new String[7];
        int i;
        // After this loop i is 5, so the two reply lines go into entries 5 and 6.
        for (i = 0; i < this.replyPrefix.length; ++i)
        {
            if (i == 1)
            {
                script[i] = new StringBuffer().append(this.girlProfiles[girlIdx][0]).append("|\u4f60\u597d\uff0c\u6211\u662f").append(this.girlProfiles[girlIdx][0]).append("\uff0c\u8bf7\u95ee\u4f60\u662f\u8c01\uff1f").toString();
            }
            else if (i == 4)
            {
                // Names the chosen day and place in the call.
                script[i] = new StringBuffer().append("\u4e3b\u89d2|\u662f\u8fd9\u6837\u7684\uff0c\u8fd9\u4e2a").append(this.weekdayNames[this.dayCursor - 6]).append("\uff0c\u60f3\u7ea6\u4f60\u53bb").append(this.placeTable[this.placeIndex][0]).append("\u3002").toString();
            }
            else if (i == 0)
            {
                script[i] = this.replyPrefix[i];
            }
            else if (i % 2 == 0)
            {
                script[i] = new StringBuffer().append("\u4e3b\u89d2").append(this.replyPrefix[i]).toString();
            }
            else
            {
                script[i] = new StringBuffer().append(this.girlProfiles[girlIdx][0]).append(this.replyPrefix[i]).toString();
            }

        }

        // the girl agrees with a chance equal to her affection
        if (this.randomRange(1, 100) <= this.affection[girlIdx])
        {
            // When she agrees, row 0 of both reply tables is used; row 1 is used when she
            // refuses. With affection 40 she agrees on rolls 1 to 40.
            // updateDateSelect reads replyAccepted to book and pay.
            script[i] = new StringBuffer().append(this.girlProfiles[girlIdx][0]).append(this.girlReplies[0][this.randomRange(0, 3)]).toString();
            script[i + 1] = new StringBuffer().append("\u4e3b\u89d2").append(this.heroReplies[0][this.randomRange(0, 3)]).toString();
            this.replyAccepted = true;
        }
        else
        {
            script[i] = new StringBuffer().append(this.girlProfiles[girlIdx][0]).append(this.girlReplies[1][this.randomRange(0, 3)]).toString();
            script[i + 1] = new StringBuffer().append("\u4e3b\u89d2").append(this.heroReplies[1][this.randomRange(0, 3)]).toString();
            this.replyAccepted = false;
        }

        return script;
    }
    /**
     * Called from every paint. Tracks 1 to 3 are the title, game and work loops. A new track
     * closes the old player first. currentMusic is set only after a successful start, so a failed
     * start is retried on the next frame. For the same track, Player.STARTED means it is already
     * playing; otherwise the player is restarted.
     */
    private void playMusic(int track)
    {
        if (this.musicOn)
        {
            if (this.currentMusic != track)
            {
                try
                {
                    if (this.player != null)
                    {
                        this.player.close();
                        this.player = null;
                    }

                    switch (track)
                    {
                        case 1:
                            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music/start.mid"), "audio/midi");
                            break;
                        case 2:
                            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
                            break;
                        case 3:
                            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music/work.mid"), "audio/midi");
                            break;
                        default:
                            break;
                    }

                    this.player.setLoopCount(-1);
                    this.player.realize();
                    this.player.prefetch();
                    this.player.start();
                    this.currentMusic = track;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            else if (this.player != null)
            {
                if (this.player.getState() == Player.STARTED)
                {
                    return;
                }

                try
                {
                    this.player.setLoopCount(-1);
                    this.player.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

        }

    }
    /**
     * Closes the player and forgets both the current and the wanted track, so music stays off
     * until a caller sets musicTrack again.
     */
    private void stopMusic()
    {
        if (this.player != null)
        {
            this.player.close();
            this.player = null;
        }

        this.currentMusic = -1;
        this.musicTrack = -1;
    }
    /**
     * Called when the canvas is hidden. Shows the pause screen, clears any pending key, stops the
     * music, and pauses the loop.
     */
    public void hideNotify()
    {
        this.showingPauseScreen = true;
        this.keyCode = 0;
        if (this.musicOn && this.player != null)
        {
            try
            {
                this.player.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        // Paused last, after everything the next paint needs has been set.
        this.threadPaused = true;
    }
    /**
     * Resumes the loop and forces a redraw. The pause screen stays up until a resume key is
     * pressed.
     */
    public void showNotify()
    {
        this.threadPaused = false;
        this.needsRedraw = true;
    }
}
