package com.ixvovio.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The texts of the game and the resource tables of the loader. The texts are filled by load from
 * /lang.dat; the tables are fixed here.
 */
public final class Strings {
	// Command labels. They must be loaded before the midlet builds its Commands.
	public static String exitText;
	public static String menuText;
	public static String selectText;
	public static String okText;
	public static String cancelText;

	// Main menu entries. commandAction matches them with equals, so they must differ.
	public static String newGameText;
	public static String practiceText;
	public static String playStageText;
	public static String optionsText;
	public static String highScoresText;
	public static String helpTitle;
	public static String aboutTitle;

	// Pause menu entries besides optionsText.
	public static String resumeText;
	public static String instructionsTitle;
	public static String quitText;

	// Titles of the menu and text screens.
	public static String mainMenuTitle;
	public static String pauseTitle;
	public static String pauseText;
	public static String selectTitle;
	public static String confirmTitle;
	public static String savedGameTitle;
	public static String selectLevelTitle;
	public static String selectStageTitle;
	public static String enterNameTitle;
	public static String noticeTitle;

	// Text screens and notices.
	public static String instructionsText;
	public static String aboutText;
	public static String restoreNotice;
	public static String newGameNotice;
	public static String enterNameHint;
	public static String waitText;
	public static String allStagesText;
	public static String saveFailedText;
	public static String saveFailedTitle;
	public static String loadErrorText;
	public static String memoryErrorText;
	public static String unknownErrorText;
	public static String loadingText;
	public static String LOADING;

	// Level and game summaries. A label is followed by a number.
	public static String levelCompleteTitle;
	public static String gameOverTitle;
	public static String scoreLabel;
	public static String stat4Label;
	public static String stat2Label;
	public static String stat3Label;
	public static String stat7Label;
	public static String stat5Label;
	public static String timeLabel;
	public static String parTimeLabel;
	public static String timeBonusLabel;
	public static String noTimeBonusText;
	public static String gameTimeLabel;

	// Temple end and intro screens.
	public static String worldCompleteTitle;
	public static String worldIntroTitle;
	public static String sectionHeader;
	public static String nextHeader;
	public static String finalText;

	// Level labels and the texts drawn over the board.
	public static String worldLabel;
	public static String levelLabel;
	public static String levelPrefix;
	public static String bannerText;
	public static String gameOverText;
	public static String livesLeftSuffix;
	public static String lastLifeText;
	public static String bonusPrefix;
	public static String comboText;
	public static String chainText;
	public static String bonusText1;
	public static String bonusText2;
	public static String bonusText3;
	public static String slowText;
	public static String reverseText;
	public static String powerText;

	// Lists. Every list entry is one display line, so none may hold a line break.
	public static String[] mainMenuItems;
	public static String[] pauseMenuItems;
	public static String[] confirmOptions;
	public static String[] resumeOptions;
	public static String[] onLabels;
	public static String[] offLabels;
	public static String[] helpTopics;
	public static String[] helpTexts;
	/** Exactly 13: the state 15 list shows the first 12 and they name score tables 1 to 12. */
	public static String[] stageNames;
	/** The 13 map names, indexed by map id - 1. */
	public static String[] levelNames;
	/** The 4 temple names. */
	public static String[] worldNames;
	public static String[] levelTips;
	/** At least 8, picked by randomInt(8). */
	public static String[] gameOverMessages;
	/** At least 5 each, indexed by worldNo / 3. */
	public static String[] worldCompleteTexts;
	public static String[] worldEndTexts;
	public static String[] allUnlockedTexts;
	/** At least 3, indexed by worldNo / 3 below 3. */
	public static String[] worldIntroTexts;

	/** Number of ids per resource type: png 0..63, dat 0..183, plt 0..5. */
	public static final int[] RESOURCE_COUNTS = {0, 64, 0, 0, 0, 184, 6};
	/**
	 * One flag byte per id, at the type's base (png 0, dat 64, plt 248). 2 is a jar file, 32
	 * keeps the raw bytes for the palette patch. The loader sets and clears 8 at runtime.
	 */
	public static final byte[] RESOURCE_FLAGS = new byte[64 + 184 + 6];

	static {
		for (int id = 1; id <= 63; id++) {
			if (id != 4 && id != 5) {
				RESOURCE_FLAGS[id] = 2;
			}
		}
		for (int id = 26; id <= 31; id++) {
			RESOURCE_FLAGS[id] = 2 | 32;
		}
		for (int id = 14; id <= 183; id++) {
			RESOURCE_FLAGS[64 + id] = 2;
		}
		for (int id = 1; id <= 5; id++) {
			RESOURCE_FLAGS[248 + id] = 2;
		}
	}

	/**
	 * Reads every text in the order of the fields above: each text as readUTF, then each list as
	 * a readShort count followed by its items.
	 */
	public static void load(DataInputStream in) throws IOException {
		exitText = in.readUTF();
		menuText = in.readUTF();
		selectText = in.readUTF();
		okText = in.readUTF();
		cancelText = in.readUTF();

		newGameText = in.readUTF();
		practiceText = in.readUTF();
		playStageText = in.readUTF();
		optionsText = in.readUTF();
		highScoresText = in.readUTF();
		helpTitle = in.readUTF();
		aboutTitle = in.readUTF();

		resumeText = in.readUTF();
		instructionsTitle = in.readUTF();
		quitText = in.readUTF();

		mainMenuTitle = in.readUTF();
		pauseTitle = in.readUTF();
		pauseText = in.readUTF();
		selectTitle = in.readUTF();
		confirmTitle = in.readUTF();
		savedGameTitle = in.readUTF();
		selectLevelTitle = in.readUTF();
		selectStageTitle = in.readUTF();
		enterNameTitle = in.readUTF();
		noticeTitle = in.readUTF();

		instructionsText = in.readUTF();
		aboutText = in.readUTF();
		restoreNotice = in.readUTF();
		newGameNotice = in.readUTF();
		enterNameHint = in.readUTF();
		waitText = in.readUTF();
		allStagesText = in.readUTF();
		saveFailedText = in.readUTF();
		saveFailedTitle = in.readUTF();
		loadErrorText = in.readUTF();
		memoryErrorText = in.readUTF();
		unknownErrorText = in.readUTF();
		loadingText = in.readUTF();
		LOADING = in.readUTF();

		levelCompleteTitle = in.readUTF();
		gameOverTitle = in.readUTF();
		scoreLabel = in.readUTF();
		stat4Label = in.readUTF();
		stat2Label = in.readUTF();
		stat3Label = in.readUTF();
		stat7Label = in.readUTF();
		stat5Label = in.readUTF();
		timeLabel = in.readUTF();
		parTimeLabel = in.readUTF();
		timeBonusLabel = in.readUTF();
		noTimeBonusText = in.readUTF();
		gameTimeLabel = in.readUTF();

		worldCompleteTitle = in.readUTF();
		worldIntroTitle = in.readUTF();
		sectionHeader = in.readUTF();
		nextHeader = in.readUTF();
		finalText = in.readUTF();

		worldLabel = in.readUTF();
		levelLabel = in.readUTF();
		levelPrefix = in.readUTF();
		bannerText = in.readUTF();
		gameOverText = in.readUTF();
		livesLeftSuffix = in.readUTF();
		lastLifeText = in.readUTF();
		bonusPrefix = in.readUTF();
		comboText = in.readUTF();
		chainText = in.readUTF();
		bonusText1 = in.readUTF();
		bonusText2 = in.readUTF();
		bonusText3 = in.readUTF();
		slowText = in.readUTF();
		reverseText = in.readUTF();
		powerText = in.readUTF();

		// The lists follow in the order of their fields.
		String[][] lists = new String[17][];
		for (int i = 0; i < lists.length; i++) {
			lists[i] = new String[in.readShort()];
			for (int j = 0; j < lists[i].length; j++) {
				lists[i][j] = in.readUTF();
			}
		}
		mainMenuItems = lists[0];
		pauseMenuItems = lists[1];
		confirmOptions = lists[2];
		resumeOptions = lists[3];
		onLabels = lists[4];
		offLabels = lists[5];
		helpTopics = lists[6];
		helpTexts = lists[7];
		stageNames = lists[8];
		levelNames = lists[9];
		worldNames = lists[10];
		levelTips = lists[11];
		gameOverMessages = lists[12];
		worldCompleteTexts = lists[13];
		worldEndTexts = lists[14];
		allUnlockedTexts = lists[15];
		worldIntroTexts = lists[16];
	}
}
