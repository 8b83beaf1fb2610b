/*
 * Runs the game's lifecycle and its menu flow as a numeric state machine. setState builds the
 * screen for a state id, either as a list or wrapped text on the shared GameCanvas2 or as commands
 * on the game view, and commandAction maps each soft key in the current state to the next id and
 * calls setState again. startApp does one-time setup on its first call: strings, soft-key
 * commands, the view, the resource loader and the score tables. enterState(0) then creates the
 * game objects, so no setState call can run before it because setState uses gameScreen. High
 * scores, sound settings and a saved game are kept as records 2, 3 and 4 of "s.dat", and record 1
 * holds a validity marker.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ResourceLoader;
import unnamed.SoundPlayer;

/**
 * The constructor stores the single instance in the static field instance, and the static methods
 * setScreen and destroyApp depend on it.
 */
public class GameMIDletZUMA extends MIDlet implements CommandListener
{
	/**
	 * Acts as the first-run flag: startApp does its setup only while this is null, and destroyApp
	 * clears it.
	 */
	private static Display display;
	public static ResourceLoader loader;
	public static SoundPlayer soundPlayer;
	private GameCanvas2 gameScreen;
	public int introStep;
	public boolean dirty;
	private GameScreen game;
	/**
	 * Id of the screen now shown. initApp sets it to -4, and -3 is the wait screen; commandAction
	 * ignores every command in both states.
	 */
	public int currentState;
	/**
	 * Where ok and cancel return to. setState records the old state only when the state changes,
	 * and many cases then overwrite it with a fixed parent.
	 */
	private int previousState;
	private TextField nameField;
	private static GameMIDletZUMA instance;
	public GameCanvas view;
	public static boolean soundOn = false;
	/**
	 * Set by pauseApp when a pause arrives during the splash, and enterState(0) waits while it is
	 * set.
	 */
	public boolean pendingPause;
	public static boolean transitionActive = false;
	/**
	 * Set by commandAction when the menu command cannot open the pause menu.
	 */
	public static boolean skipRequested = false;
	private Command backCommand;
	public Command menuCommand;
	public Command actionCommand;
	private Command okCommand;
	private Command cancelCommand;
	public Command leftCommand;
	public Command rightCommand;
	public boolean repaintNeeded;
	/**
	 * True from pauseApp until the next startApp, and enterState(0) polls it before starting the
	 * intro.
	 */
	public boolean isPaused;
	private static boolean soundInitialized = false;
	/**
	 * Result of loadGame(false) when New Game is picked; in state 11 it chooses between the
	 * overwrite notice 12 and level choice 14.
	 */
	private boolean hasSavedGame;
	/**
	 * Tells startPlay to rebuild the game from the saved record instead of from the menu choices.
	 */
	private boolean restoring;
	private String message;
	/**
	 * Body and title for the message states 34, 35, 44 and 67, filled by setStateWithText and
	 * setStateWithTexts.
	 */
	private String messageTitle;
	/**
	 * Index 0 is music and index 1 is vibration, as toggleSound applies them. They are persisted
	 * one boolean each in record 3.
	 */
	private static boolean[] soundSettings;
	/**
	 * Copy taken when options open from the main menu or the pause menu. The ok command in state 4
	 * copies it back, so toggles made since then are undone and saved again.
	 */
	private static boolean[] soundSettingsBackup;
	private String[][] scoreNames;
	/**
	 * One row per score table with five entries, kept in descending order by the insertion in
	 * commandAction state 29.
	 */
	private int[][] scoreValues;
	public static int screenWidth;
	private String playerName;
	public static boolean cheatsEnabled;
	public static int skPlacement;
	public static String version;

	/**
	 * initApp runs here, so instance and the start values are set before any lifecycle call.
	 */
	public GameMIDletZUMA ()
	{
		super();
		initApp();
	}

	/**
	 * Only the first call does setup. Later calls, after a pause, only restart the intro when the
	 * view is in state 1.
	 */
	public void startApp()
	{
		isPaused = false;
		if (GameMIDletZUMA.display == null) {
			System.out.println("running startapp");
			GameMIDletZUMA.display = Display.getDisplay(this);
			screenWidth = 228;
			// A missing MIDlet-Version property falls back to the default version string.
			String versionProperty = getAppProperty("MIDlet-Version");
			if (versionProperty != null) {
				versionProperty = versionProperty.trim();
			}
			if (versionProperty != null) {
				version = versionProperty;
			} else {
				version = "1.0.0";
			}
			cheatsEnabled = false;
			String cheatsProperty = getAppProperty("ENABLE-CHEATS");
			if ((cheatsProperty != null) && (cheatsProperty.equals("true"))) {
				cheatsEnabled = true;
			}
			String skProperty = getAppProperty("JAD_SK_PLACEMENT");
			if (skProperty != null) {
				skPlacement = Integer.parseInt(skProperty);
			}
			// Any failure while reading lang.dat is swallowed, and the Strings fields are left as
			// they were.
			try {
				InputStream langStream = null;
				DataInputStream dataStream = null;
				langStream = getClass().getResourceAsStream("/lang.dat");
				dataStream = new DataInputStream(langStream);
				Strings.load(dataStream);
				dataStream.close();
			}catch (Exception e) {
			}
			// JAD_SK_PLACEMENT swaps the priorities, where a lower value ranks higher, and this
			// changes which soft keys the device assigns.
			if (skPlacement == 0) {
				backCommand = new Command(Strings.exitText, Command.CANCEL, 2);
				menuCommand = new Command(Strings.menuText, Command.EXIT, 1);
				actionCommand = new Command(Strings.selectText, Command.OK, 1);
				okCommand = new Command(Strings.okText, Command.BACK, 2);
				cancelCommand = new Command(Strings.cancelText, Command.BACK, 2);
			} else {
				backCommand = new Command(Strings.exitText, Command.CANCEL, 1);
				menuCommand = new Command(Strings.menuText, Command.EXIT, 2);
				actionCommand = new Command(Strings.selectText, Command.OK, 2);
				okCommand = new Command(Strings.okText, Command.BACK, 1);
				cancelCommand = new Command(Strings.cancelText, Command.BACK, 1);
			}
			// Both have blank labels. commandAction uses them to step values in options 4, level
			// choice 14 and scores 30.
			leftCommand = new Command("", Command.SCREEN, 1);
			rightCommand = new Command("", Command.SCREEN, 2);
			// The view must exist before the loader, because the loader is built with it.
			view = new GameCanvas(this);
			loader = new ResourceLoader(this, this.view);
			// 13 score tables of 5 entries each. Index 0 is the all-stages table and index n is
			// stage n-1 (see showScores), so scoreTable must stay within 0..12.
			scoreNames = new String[13][5];
			scoreValues = new int[13][5];
			// The arrays must be allocated first, because ensureSaveFile fills them with defaults
			// when it rebuilds the store. loadScores then reads record 2 over them, and a read
			// failure partway through leaves a mix.
			ensureSaveFile();
			loadScores();
			loader.start();
		} else if (view != null) {
			if (view.state == 1) {
				view.showIntro();
			}
		}
	}

	/**
	 * Clears the game's key masks so no key counts as held after resume. A pause during the splash
	 * is only recorded in pendingPause. A pause while the game runs (view state 2) stops it and
	 * opens the pause menu 25.
	 */
	public void pauseApp()
	{
		isPaused = true;
		if (game != null) {
			game.pressedKeys = 0;
			game.heldKeys = 0;
			game.releasedKeys = 0;
		}
		if ((view != null) && GameCanvas.paused == false) {
			if (GameCanvas.splash) {
				pendingPause = true;
				return;
			}
			if ((soundPlayer != null) && (soundOn)) {
				soundPlayer.stop();
			}
			if (view.state == 1) {
				view.pauseGame();
				if ((soundPlayer != null) && (soundOn)) {
					soundPlayer.stop();
				}
			} else if (view.state == 2) {
				view.pauseGame();
				setState(25);
			}
		}
	}

	/**
	 * Goes through instance, so initApp must have run.
	 */
	public static void setScreen(Displayable s)
	{
		Display.getDisplay(instance).getCurrent();
		Display.getDisplay(instance).setCurrent(s);
	}

	/**
	 * Stops sound, resets the view and clears display, then calls notifyDestroyed on instance
	 * before it is cleared.
	 */
	public void destroyApp(boolean unconditional)
	{
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
		if (view != null) {
			view.reset();
			view = null;
		}
		display = null;
		instance.notifyDestroyed();
		instance = null;
	}
	private void setStateWithText(int stateId, String text)
	{
		message = text;
		setState(stateId);
	}
	/**
	 * The boolean argument is not read.
	 */
	public final void setStateWithTexts(int stateId, String text, boolean unused, String title)
	{
		message = text;
		messageTitle = title;
		setState(stateId);
	}
	/**
	 * Builds and shows the screen for newState. Cases with lines become a list on gameScreen, and
	 * cases with text become wrapped text. State 24 is the game view itself, with each command
	 * added or removed one by one. States 29 and 30 build their own screens and set handled so the
	 * shared path is skipped. currentState is updated last.
	 */
	public final void setState(int newState) {
		Displayable next = null;
		Displayable altNext = null;
		String[] lines = null;
		String text = null;
		String title = null;
		boolean handled = false;
		// Flags for the screen being built: fullLayout goes to setLayoutMode, switchDisplay decides
		// whether the display switches, and leftAligned goes to setRunning. withBack adds
		// backCommand, withMenu adds menuCommand, withCancel puts cancelCommand in place of
		// okCommand, withAction adds actionCommand and withOk adds okCommand.
		boolean fullLayout = true;
		boolean switchDisplay = true;
		boolean leftAligned = true;
		boolean withBack = false;
		boolean withMenu = false;
		boolean withCancel = false;
		boolean withAction = false;
		boolean withOk = true;
		// Re-entering the same state, for example to redraw after an option toggle, keeps the real
		// parent in previousState.
		if (newState != currentState) {
			previousState = currentState;
		}
		// Old soft keys are cleared before each build. gameScreen only exists after enterState, so
		// this needs enterState to have run.
		gameScreen.clearCommands();
		switch (newState) {
			// The first entry starts play: the game goes to state 12, the view is shown at once,
			// so the later switch is turned off, and the draw loop starts. When paused, the game
			// resumes instead, and the menu command is offered only when game state 2 shows no
			// dialog.
			case 24:
				if (GameCanvas.isPaused() == false) {
					game.setState(12);
					showScreen(view, newState);
					switchDisplay = false;
					view.state = 2;
					view.startDrawLoop();
				} else {
					if (game.state == 2) {
						if (!game.showingDialog) {
							withMenu = true;
						}
					}
					view.resumeGame();
				}
				altNext = view;
				// Sets every bit of the low byte of dirtyMask, as startPlay and the pause-menu
				// path also do.
				game.gameState.dirtyMask = 255;
				withOk = false;
				break;
			case 1:
				title = Strings.mainMenuTitle;
				lines = Strings.mainMenuItems;
				withBack = true;
				withAction = true;
				withOk = false;
				break;
			case -3:
				text = Strings.waitText;
				break;
			// Confirmation raised from the message screen. previousState is forced to 44 so the
			// first option, acting as ok, returns to that message, and the layout is kept when it
			// comes from 44.
			case 46:
				lines = Strings.confirmOptions;
				title = Strings.confirmTitle;
				withAction = true;
				fullLayout = currentState != 44;
				game.setState(11);
				previousState = 44;
				break;
			// The backup is taken only when entering from the main menu or pause, not on redraws
			// after a toggle. Each line is shown as "< label >". For settings {true, false} the
			// lines are onLabels[0] and offLabels[1], each between angle brackets.
			case 4:
				title = Strings.optionsText;
				if ((currentState == 1) || (currentState == 25)) {
					int i = 0;
					while (i < 2) {
						soundSettingsBackup[i] = soundSettings[i];
						i++;
					}
				}
				if (GameCanvas.isPaused()) {
					fullLayout = false;
				}
				switchDisplay = false;
				lines = new String[2];
				int i = 0;
				while (i < 2) {
					lines[i] = ("< " + (soundSettings[i] ? Strings.onLabels[i] : Strings.offLabels[i]) + " >");
					i++;
				}
				withAction = true;
				withOk = true;
				break;
			// Opened from the pause menu, it keeps the current layout and screen and drops ok, so
			// only the action command returns to 25.
			case 22:
				title = Strings.instructionsTitle;
				text = Strings.instructionsText;
				if (previousState != 25) {
					withAction = true;
					withOk = true;
				} else {
					fullLayout = false;
					switchDisplay = false;
					withAction = true;
					withOk = false;
				}
				break;
			// previousState is forced to 24, so Resume, routed as ok, goes back to the game. The
			// display is switched only when coming from the game.
			case 25:
				lines = Strings.pauseMenuItems;
				title = Strings.pauseTitle;
				previousState = 24;
				withAction = true;
				if (currentState != 24) {
					switchDisplay = false;
				}
				fullLayout = false;
				break;
			case 13:
				text = Strings.restoreNotice;
				title = Strings.savedGameTitle;
				previousState = 11;
				withAction = true;
				break;
			case 12:
				text = Strings.newGameNotice;
				title = Strings.savedGameTitle;
				previousState = 11;
				withAction = true;
				break;
			case 11:
				lines = Strings.resumeOptions;
				title = Strings.newGameText;
				previousState = 1;
				withAction = true;
				break;
			// Shows the level chosen with the left and right commands, centred because leftAligned
			// is false. The title depends on whether more than one world was reached.
			case 14:
				if (game.worldsReached > 1) {
					title = Strings.selectLevelTitle;
				} else {
					title = Strings.newGameText;
				}
				text = game.getLevelInfo();
				leftAligned = false;
				previousState = 1;
				withAction = true;
				break;
			// Copies every entry of stageNames except the last into a 12-slot list. Choice n later
			// selects score table n+1.
			case 15:
				title = Strings.selectStageTitle;
				String[] stageChoices = new String[12];
				int k = 0;
				while (k < Strings.stageNames.length - 1) {
					stageChoices[k] = Strings.stageNames[k];
					k++;
				}
				lines = stageChoices;
				previousState = 1;
				withAction = true;
				break;
			case 16:
				title = Strings.selectLevelTitle;
				lines = Strings.levelNames;
				previousState = 15;
				withAction = true;
				break;
			// A form with a text field of at most 3 characters, pre-filled with the last name
			// entered. commandAction state 29 reads it back.
			case 29:
				Form form = new Form(Strings.enterNameTitle);
				nameField = new TextField("", playerName, 3, TextField.ANY);
				form.append(nameField);
				form.append(Strings.enterNameHint);
				form.addCommand(actionCommand);
				form.setCommandListener(this);
				display.setCurrent(form);
				handled = true;
				break;
			case 30:
				gameScreen.setRunning(false);
				showScores(true);
				handled = true;
				break;
			case 9:
				text = Strings.aboutText;
				title = Strings.aboutTitle;
				previousState = 1;
				withAction = true;
				withOk = false;
				break;
			case 66:
				title = Strings.helpTitle;
				lines = Strings.helpTopics;
				previousState = 1;
				withAction = true;
				withOk = true;
				break;
			// Message screen. Cancel is offered only while game state is 11, and cancel there
			// leads to confirmation 46.
			case 44:
				text = message;
				title = messageTitle;
				withAction = true;
				withOk = false;
				if (game.state == 11) {
					withCancel = true;
				}
				fullLayout = false;
				break;
			// Notice with only ok, which returns to the main menu.
			case 34:
				title = Strings.noticeTitle;
				previousState = 1;
				text = message;
				break;
			// Error screen used by enterState. Its only key is back, which exits the app.
			case 35:
				text = message;
				title = Strings.noticeTitle;
				withOk = false;
				withBack = true;
				break;
			// Quit confirmation. The layout is kept when it comes from the pause menu.
			case 0:
				lines = Strings.confirmOptions;
				title = Strings.confirmTitle;
				withAction = true;
				fullLayout = currentState != 25;
				break;
			case 67:
				title = messageTitle;
				text = message;
				previousState = 66;
				withAction = false;
				withOk = true;
				break;
		}
		if (handled == false) {
			if ((lines != null) || (text != null)) {
				gameScreen.setRunning(leftAligned);
				if (lines != null) {
					gameScreen.setLines(title, lines, false);
				} else {
					gameScreen.setWrappedText(title, text);
				}
				// The layout mode changes only on a real state change, or while the game is in
				// state 11, so a redraw of the same screen keeps its layout.
				if ((newState != currentState) || (game.state == 11)) {
					gameScreen.setLayoutMode(fullLayout);
				}
				// The first soft key is chosen in order of priority: ok, then cancel, then menu or
				// back. The second soft key is the action command when withAction is set.
				if(withOk) {
					gameScreen.addCommands(okCommand, withAction ? actionCommand : null);
				}else if(withCancel){
					gameScreen.addCommands(cancelCommand, withAction ? actionCommand : null);
				}else{
					gameScreen.addCommands(withMenu ? menuCommand : (withBack? backCommand : null), withAction ? actionCommand : null);
				}
				next = gameScreen;
			} else if (altNext != null) {
				next = altNext;
				if (withAction) {
					next.addCommand(actionCommand);
				} else {
					next.removeCommand(actionCommand);
				}
				if (withOk) {
					next.addCommand(okCommand);
				} else {
					next.removeCommand(okCommand);
				}
				if (withCancel) {
					next.addCommand(cancelCommand);
				} else {
					next.removeCommand(cancelCommand);
				}
				if (withMenu) {
					next.addCommand(menuCommand);
				} else {
					next.removeCommand(menuCommand);
				}
				if (withBack) {
					next.addCommand(backCommand);
				} else {
					next.removeCommand(backCommand);
				}
			}
			// When off, the target screen is already shown and only its content or commands
			// changed.
			if (switchDisplay) {
				showScreen(next, newState);
			}
			next.setCommandListener(this);
		}
		currentState = newState;
	}
	/**
	 * Also sets currentState, so the state is current before setState finishes. gameScreen is
	 * repainted at once, and the game is flagged to redraw.
	 */
	private void showScreen(Displayable s, int stateId)
	{
		currentState = stateId;
		setScreen(s);
		if (s == gameScreen) {
			gameScreen.serviceRepaints();
		}
		if (game != null) {
			game.needsRedraw = true;
		}
	}

	/**
	 * Reads the highlighted index and line from a List or GameCanvas2, then maps the pair of
	 * command and currentState to nextState. nextState starts as currentState, so an unmatched key
	 * redraws the same screen, and handled skips setState. Select branches can rewrite c to
	 * okCommand, so the ok block further down then runs in the same call. Any exception is
	 * swallowed.
	 */
	public void commandAction(Command c, Displayable s)
	{
		int selectedIndex = -1;
		String selectedItem = null;
		boolean handled = false;
		if ((currentState == -3) || (currentState == -4)) {
			return;
		}
		try {
			int nextState = currentState;
			if ((s instanceof List)) {
				selectedIndex = ((List)s).getSelectedIndex();
			} else if ((s instanceof GameCanvas2)) {
				selectedIndex = ((GameCanvas2)s).getCurrentIndex();
			}
			if ((s instanceof List)) {
				selectedItem = ((List)s).getString(selectedIndex);
			} else if ((s instanceof GameCanvas2)) {
				selectedItem = ((GameCanvas2)s).getCurrentLine();
			}
			if ((c == actionCommand) || (c == List.SELECT_COMMAND)) {
				switch (currentState) {
					// The first option acts as ok and returns to previousState. Otherwise the app
					// exits if the prompt came from the main menu, or else the view is reset and
					// the main menu opens.
					case 0:
						if (selectedIndex == 0) {
							c = okCommand;
						} else if (previousState == 1) {
							destroyApp(true);
							handled = true;
						} else {
							view.reset();
							nextState = 1;
						}
						break;
					// From the pause menu this goes back to 25. Otherwise sound stops and play
					// starts through state 24.
					case 22:
						if (previousState == 25) {
							nextState = previousState;
						}else{
						soundPlayer.stop();
						nextState = 24;
					}
					break;
					default:
						handled = true;
						break;
					// The picked line is matched against the Strings labels. nextState -1 stays
					// when nothing matches, and then no state change happens.
					case 1:
						nextState = -1;
						if (selectedItem.equals(Strings.newGameText)) {
							restoring = false;
							game.isDemo = true;
							game.stageMode = false;
							game.isPractice = false;
							game.gameState.resetCounters();
							game.nextScoreTable = 0;
							game.savedScore = 0;
							hasSavedGame = loadGame(false);
							if (hasSavedGame) {
								nextState = 11;
							} else {
								// The level choice is bounded to 0..min(worldsReached, 11), the same range
								// the left and right commands keep.
								game.selectedLevel = Math.min(game.worldsReached, 11);
								nextState = 14;
							}
						} else if (selectedItem.equals(Strings.practiceText)) {
							restoring = false;
							game.isDemo = true;
							game.stageMode = true;
							game.gameState.resetCounters();
							game.isPractice = true;
							nextState = 15;
						} else if (selectedItem.equals(Strings.playStageText)) {
							restoring = false;
							game.stageMode = true;
							game.isDemo = false;
							game.isDemo = false;
							game.gameState.resetCounters();
							game.isPractice = false;
							nextState = 15;
						} else if (selectedItem.equals(Strings.aboutTitle)) {
							nextState = 9;
						} else if (selectedItem.equals(Strings.highScoresText)) {
							game.scoreTable = game.nextScoreTable;
							nextState = 30;
						} else if (selectedItem.equals(Strings.helpTitle)) {
							nextState = 66;
						} else if (selectedItem.equals(Strings.optionsText)) {
							nextState = 4;
						} else if (selectedItem.equals(Strings.exitText)) {
							nextState = 0;
						}
						if (nextState == -1) {
							handled = true;
						}
						break;
					// The select command toggles the highlighted option. The action command leaves
					// to pause or the main menu.
					case 4:
						if (c == List.SELECT_COMMAND) {
							toggleSound(selectedIndex);
						} else if (previousState == 25) {
							nextState = previousState;
						} else {
							nextState = 1;
						}
						break;
					// Resume goes through ok, which returns to 24 because setState(25) fixed
					// previousState to it.
					case 25:
						if (selectedItem.equals(Strings.resumeText)) {
							c = okCommand;
						} else if (selectedItem.equals(Strings.optionsText)) {
							nextState = 4;
						} else if (selectedItem.equals(Strings.quitText)) {
							nextState = 0;
						} else if (selectedItem.equals(Strings.instructionsTitle)) {
							nextState = 22;
						}
						break;
					case 26:
						soundPlayer.stop();
						handled = true;
						soundPlayer.stop();
						// Any error from platformRequest is ignored.
						try {
							platformRequest(null);
						}catch (Throwable e) {
						}
						break;
					// Inserts the score after every entry greater than or equal to it. For values
					// {500,400,300,200,100} and score 350, insertAt stops at 2, entries 2 and 3
					// shift down, and the row becomes {500,400,350,300,200}. insertAt stays below
					// 5 only when the score beats the last entry, the test that isHighScore makes.
					case 29:
						String playerName = nameField.getString();
						int score = game.savedScore;
						int slotIdx = game.scoreTable;
						int insertAt = 0;
						String[] names = scoreNames[slotIdx];
						int[] values = scoreValues[slotIdx];
						while ((insertAt < 5) && (score <= values[insertAt])) {
							insertAt++;
						}
						int j = 4;
						while (j > insertAt) {
							names[j] = names[(j - 1)];
							values[j] = values[(j - 1)];
							j--;
						}
						this.playerName = playerName;
						names[insertAt] = playerName;
						values[insertAt] = score;
						// If the write fails, notice 34 shows the save failure text instead of the
						// table.
						if (saveScores()) {
							nextState = 30;
						} else {
							setStateWithText(34, Strings.saveFailedText);
						}
						break;
					// The first option acts as ok and returns to message 44. Otherwise
					// pendingScreen is cleared, the view is reset and the main menu opens.
					case 46:
						if (selectedIndex == 0) {
							c = okCommand;
						} else {
							game.gameState.pendingScreen = 0;
							view.reset();
							nextState = 1;
						}
						break;
					case 44:
						// The game chooses what follows, and only 24 or 25 are shown through
						// setState here.
						nextState = game.leaveTextScreen();
						if ((nextState != 24) && (nextState != 25)) {
							handled = true;
						}
						break;
					// Option 0 restores the saved game with its timer, then shows instructions
					// when restoresLeft is above 1 and notice 13 otherwise. The other option
					// starts over: notice 12 when a save exists, else level choice.
					case 11:
						if (selectedIndex == 0) {
							restoring = true;
							loadGame(true);
							if (game.restoresLeft > 1) {
								nextState = 22;
							} else {
								nextState = 13;
							}
						} else {
							restoring = false;
							if (hasSavedGame) {
								nextState = 12;
							} else {
								game.selectedLevel = Math.min(game.worldsReached, 11);
								nextState = 14;
							}
						}
						break;
					case 13:
					case 14:
						nextState = 22;
						break;
					// Confirming a new game over a save writes a fresh record 4 with restoresLeft
					// 3 before the level choice.
					case 12:
						game.restoresLeft = 3;
						saveGame(false);
						game.saveState();
						game.selectedLevel = Math.min(game.worldsReached, 11);
						nextState = 14;
						break;
					case 15:
						game.stageChoice = selectedIndex;
						nextState = 16;
						break;
					case 16:
						game.levelChoice = selectedIndex;
						// Score table for this run is the stage list index plus 1, because table 0
						// belongs to a full game (nextScoreTable 0).
						game.nextScoreTable = (1 + game.stageChoice);
						nextState = 22;
						break;
					case 66:
						String helpText = Strings.helpTexts[selectedIndex];
						setStateWithTexts(67, helpText, true, Strings.helpTopics[selectedIndex]);
						return;
					case 30:
						nextState = 1;
						break;
					case 9:
						nextState = 1;
						break;
				}
			} else if (c == leftCommand) {
				switch (currentState) {
					case 4:
						toggleSound(selectedIndex);
						break;
					case 14:
						if (game.selectedLevel > 0) {
							game.selectedLevel--;
						}
						break;
					case 30:
						if (game.scoreTable > 0) {
							game.scoreTable--;
						}
						break;
					default:
						handled = true;
						break;
				}
			} else if (c == rightCommand) {
				switch (currentState) {
					case 4:
						toggleSound(selectedIndex);
						break;
					case 14:
						if (game.selectedLevel < Math.min(game.worldsReached, 11)) {
							game.selectedLevel++;
						}
						break;
					case 30:
						if (game.scoreTable < 12) {
							game.scoreTable++;
						}
						break;
					default:
						handled = true;
						break;
				}
			}
			// ok always returns to previousState. In options it first restores the backup,
			// reapplies music and vibration and saves them.
			if (c == okCommand) {
				nextState = previousState;
				switch (currentState) {
					case 4:
						int i = 0;
						while (i < 2) {
							soundSettings[i] = soundSettingsBackup[i];
							i++;
						}
						soundPlayer.setMusicEnabled(soundSettings[0]);
						soundPlayer.setVibrationEnabled(soundSettings[1]);
						saveSoundSettings();
						break;
				}
			} else if (c == menuCommand) {
				if ((game.state != 12) && !game.showingDialog) {
					if (game.gameState.pendingScreen == 0) {
						soundPlayer.stop();
						view.pauseGame();
						game.gameState.dirtyMask = 255;
						nextState = 25;
					} else {
						skipRequested = true;
						handled = true;
					}
				} else {
					skipRequested = true;
					handled = true;
				}
			} else if (c == cancelCommand) {
				nextState = previousState;
				switch (currentState) {
					case 44:
						if (game.state == 11) {
							nextState = 46;
						}
						break;
				}
			} else if (c == backCommand) {
				if (currentState == 35) {
					handled = true;
					destroyApp(true);
				} else {
					nextState = 0;
				}
			}
			if (handled == false) {
				setState(nextState);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the menu choices into gameState and begins the level. In stage mode startLevel is
	 * levelChoice*7, so level choice 2 starts at 14, and savedLevel is stage index plus 1. A
	 * restore leaves the start fields untouched and lets the saved record set them. At the end the
	 * game is started and the menu command added.
	 */
	public final void startPlay()
	{
		try {
			game.gameState.view.reset();
			game.gameState.transition.reset();
			game.gameState.practiceMode = game.isPractice;
			if (game.stageMode) {
				game.gameState.savedLevel = (1 + game.stageChoice);
				game.gameState.startLevel = ((game.levelChoice) * 7);
			} else if (!restoring) {
				game.gameState.startWorld = (game.selectedLevel);
				game.gameState.startLevel = 0;
			}
			// The level always begins once first. A restore then reads record 4 with its timer and
			// begins again with its own flags.
			game.gameState.beginLevel(true, false);
			if (!game.stageMode) {
				if (restoring) {
					loadGame(true);
					game.gameState.beginLevel(false, !game.isResuming);
					// Each restore spends one unit of game.restoresLeft, and a new game sets it to 3.
					// When it reaches 0, game.saveState() runs. In state 11 the notice screen 13
					// appears only when restoresLeft is 1 or less.
					game.restoresLeft -= 1;
					saveGame(false);
					if (game.restoresLeft <= 0) {
						game.saveState();
					}
				} else {
					game.restoresLeft = 3;
					saveGame(false);
					game.saveState();
				}
			}
			game.gameState.dirtyMask = 255;
			view.startGame();
			view.addCommand(menuCommand);
		} catch (Exception e) {
		}
	}

	/**
	 * The header shows "<<" before a stage name only for tables 1..12, and ">>" only below table
	 * 12, marking which way left and right can still move. Table 0 shows the all-stages label
	 * without "<<". The display switches only when coming from the game or name entry, because
	 * from the menu gameScreen is already shown.
	 */
	private void showScores(boolean goToText)
	{
		String title = Strings.highScoresText;
		String[] names = scoreNames[game.scoreTable];
		int[] values = scoreValues[game.scoreTable];
		String text = "";
		if (game.scoreTable == 0) {
			text += Strings.allStagesText;
		} else {
			text += "<<" + Strings.stageNames[(game.scoreTable - 1)];
		}
		if (game.scoreTable < 12) {
			text += ">>";
		}
		text += "\n";
		text += "\n";
		int i = 0;
		while (i < 5) {
			text += (i + 1) + ". " + names[i] + "\n";
			text += values[i] + "\n----------\n";
			i++;
		}
		gameScreen.setWrappedText(title, text);
		gameScreen.setLayoutMode(true);
		gameScreen.addCommands(null, actionCommand);
		if ((previousState == 24) || (previousState == 29)) {
			setScreen(gameScreen);
		}
		gameScreen.setCommandListener(this);
	}

	/**
	 * Record 1 must hold exactly four bytes all equal to 1. Anything else deletes the store and
	 * rebuilds records 2, 3 and 4, with "XXX" names, zero scores and an 80-byte zeroed game slot,
	 * writing the marker last so it only follows successful writes. A store under 5120 bytes also
	 * returns false.
	 */
	private boolean ensureSaveFile()
	{
		boolean ok = true;
		byte[] data = GameScreen.readRecord("s.dat", 1);
		if ((data != null) && (data.length == 4)) {
			if ((data[0] != 1) || (data[1] != 1) || (data[2] != 1) || (data[3] != 1)) {
				ok = false;
			}
		} else {
			ok = false;
		}
		if (!ok) {
			GameScreen.deleteRecord("s.dat");
			int i = 0;
			while (i < 13) {
				int j = 0;
				while (j < 5) {
					scoreNames[i][j] = new String("XXX");
					(scoreValues[i])[j] = 0;
					j++;
				}
				i++;
			}
			playerName = ("");
			ok = saveScores();
			ok = (ok) && (saveSoundSettings());
			ok = (ok) && (GameScreen.writeRecord("s.dat", 4, new byte[80]));
			data = new byte[4];
			data[0] = 1;
			data[1] = 1;
			data[2] = 1;
			data[3] = 1;
			ok = (ok) && (GameScreen.writeRecord("s.dat", 1, data));
		}
		if ((ok) && (GameScreen.getRecordStoreSize("s.dat") < 5120)) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Reads in the exact order saveScores writes: 13 rows of 5 pairs of UTF name and int, then the
	 * last player name. The two methods must change together.
	 */
	private void loadScores()
	{
		try {
			DataInputStream in = GameScreen.openInputStream("s.dat", 2);
			int i = 0;
			while (i < 13) {
				int j = 0;
				while (j < 5) {
					scoreNames[i][j] = new String(in.readUTF());
					scoreValues[i][j] = in.readInt();
					j++;
				}
				i++;
			}
			playerName = (in.readUTF());
			in.close();
		}catch (Exception e) {
		}
	}

	/**
	 * The score must be strictly greater than the fifth entry of the row. With a last entry of
	 * 100, a score of 100 does not qualify and 101 does.
	 */
	public final boolean isHighScore(int score, int slot)
	{
		boolean isHigh = false;
		if (score > (scoreValues[slot])[4]) {
			isHigh = true;
		}
		return isHigh;
	}

	/**
	 * Returns false when serialising throws or the record write fails.
	 */
	private boolean saveScores()
	{
		boolean ok = false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			int i = 0;
			while (i < 13) {
				int j = 0;
				while (j < 5) {
					out.writeUTF(scoreNames[i][j]);
					out.writeInt((scoreValues[i])[j]);
					j++;
				}
				i++;
			}
			out.writeUTF(playerName);
			byte[] data = bytes.toByteArray();
			out.close();
			ok = GameScreen.writeRecord("s.dat", 2, data);
		}catch (Exception e) {
		}
		return ok;
	}

	/**
	 * One boolean per setting into record 3, read back in the same order by enterState(0).
	 */
	private static boolean saveSoundSettings()
	{
		boolean ok = false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			int i = 0;
			while (i < soundSettings.length) {
				out.writeBoolean(soundSettings[i]);
				i++;
			}
			byte[] data = bytes.toByteArray();
			out.close();
			ok = GameScreen.writeRecord("s.dat", 3, data);
		}catch (Exception exception) {
		}
		return ok;
	}

	/**
	 * Reads record 4 into the game, and readTimer decides whether the timer is read too.
	 */
	private boolean loadGame(boolean readTimer)
	{
		boolean ok = false;
		DataInputStream in = GameScreen.openInputStream("s.dat", 4);
		ok = game.readState(in, readTimer);
		return ok;
	}

	public final boolean saveGame(boolean saveTimer)
	{
		boolean ok = false;
		byte[] data = game.serializeState(false, saveTimer);
		ok = GameScreen.writeRecord("s.dat", 4, data);
		return ok;
	}

	/**
	 * Index 0 switches music and plays sound 32 when music is on, or stops playback when it is
	 * off. Index 1 switches vibration and vibrates once. Every call saves the settings.
	 */
	private void toggleSound(int settingIndex)
	{
		if (settingIndex < soundSettings.length) {
			soundSettings[settingIndex] = (!soundSettings[settingIndex]);
		}
		if (settingIndex == 0) {
			soundPlayer.setMusicEnabled(soundSettings[0]);
			if (soundSettings[0]) {
				playSound(32);
			} else {
				soundPlayer.stop();
			}
		} else if (settingIndex == 1) {
			soundPlayer.setVibrationEnabled(soundSettings[1]);
			soundPlayer.vibrate(500);
		}
		saveSoundSettings();
	}

	/**
	 * Id 0 builds the game, gameScreen and the view wiring, loads sound settings from record 3 and
	 * creates the SoundPlayer once. It then waits until the app is not paused and no pause is
	 * pending, and starts the intro with image 1. Any other id builds an error screen and shows it
	 * as state 35.
	 */
	public final void enterState(int stateId)
	{
		if (stateId == 0) {
			loader.discard(1, 1);
			game = new GameScreen(this);
			gameScreen = new GameCanvas2(this);
			view.initialize(game, this, gameScreen);
			game.setDisplayable(view);
			try {
				DataInputStream in = GameScreen.openInputStream("s.dat", 3);
				if (in != null) {
					int i = 0;
					while (i < soundSettings.length) {
						soundSettings[i] = in.readBoolean();
						i++;
					}
					in.close();
				}
			}catch (Exception e) {
			}
			if (!soundInitialized) {
				soundInitialized = true;
				soundPlayer = new SoundPlayer(instance);
			}
			soundPlayer.setMusicEnabled(soundSettings[0]);
			soundPlayer.setVibrationEnabled(soundSettings[1]);
			// Polls every 50 ms until startApp clears isPaused.
			while (isPaused) {
				System.out.println("Dummy");
				try {
					Thread.sleep(50L);
				}catch (Exception e) {
				}
			}
			// A pause that came during the splash keeps the splash on screen, and the next loop
			// waits until pendingPause is cleared.
			if (pendingPause) {
				GameCanvas.splash = true;
				view.serviceRepaints();
			}
			while (pendingPause) {
				try {
					Thread.sleep(50L);
				}catch (Exception e) {
				}
			}
			view.currentImage = (loader.getImage(1));
			view.startIntro(1, 3000);
		} else {
			// The error screen is a GameCanvas2 too, and state 0 is the only other place that builds it.
			gameScreen = new GameCanvas2(this);
			view.initialize(null, this, gameScreen);
			String text = null;
			if (stateId == 4) {
				text = Strings.loadErrorText;
			} else if (stateId == 3) {
				text = Strings.loadErrorText;
			} else if (stateId == 1) {
				text = Strings.memoryErrorText;
			} else {
				text = Strings.unknownErrorText;
			}
			setStateWithText(35, text);
		}
	}

	/**
	 * Plays only when the music setting is on, the id is not negative and the player exists.
	 */
	public static void playSound(int soundId)
	{
		if (soundSettings[0] && soundId >= 0 && soundPlayer != null) {
			soundPlayer.playMusic(soundId);
		}
	}
	/**
	 * Releases the intro resources and image, returns the view to state 0 and opens the main menu.
	 */
	public final void endIntro()
	{
		repaintNeeded = false;
		loader.discard(1, 3);
		view.currentImage = (null);
		loader.discard(1, 2);
		view.state = 0;
		setState(1);
	}
	/**
	 * currentState -4 makes commandAction ignore commands until the first real state is set.
	 */
	public void initApp()
	{
		introStep = 0;
		dirty = false;
		currentState = -4;
		pendingPause = false;
		repaintNeeded = true;
		isPaused = false;
		hasSavedGame = false;
		instance = this;
		soundOn = false;
	}
	/**
	 * Both sound settings start on, and the backup array is sized to match.
	 */
	static
	{
		soundSettings = new boolean[] { true, true };
		soundSettingsBackup = new boolean[soundSettings.length];
		cheatsEnabled = false;
		skPlacement = 0;
	}
}
