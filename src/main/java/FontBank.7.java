import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Screen handlers take a phase: 0 enters the screen, 1 updates it, 2 paints it and 3 leaves it.
public final class FontBank extends ScreenFlusher implements Renderable
{
	static int state;
	static int nextState;
	static boolean ready;
	static int progress;
	static String savedName;
	static String savedCode;
	static int counter;
	static int[] slotValues;
	static int ticks;
	static int posX;
	static int baseValue;
	static final int[] menuLayout;
	static int[] menuItems;
	static int selection;
	static boolean firstRun;
	static int language;
	static int secondaryIndex;
	static long startTime;
	static int selectedSlot;
	private static Image[] images;
	static int menuLeft;
	static int menuTop;
	static int menuRight;
	static int menuBottom;
	static int rowHeight;
	static int scrollPos;
	static int scrollLimit;
	static int frameNo;
	static int frameDelay;
	static int blinkTime;
	static int fadeLevel;
	static int fadeStep;
	static int shakeX;
	static int shakeY;
	static int[] itemCodes;
	static String[] itemNames;
	static int optionIndex;
	static int optionCount;
	static int optionFirst;
	static int optionLast;
	static int optionStep;
	static boolean textVisible;
	static int pendingBonus;
	static final int[] confirmItems;
	static final int[] yesNoItems;
	static boolean fontLoaded;
	static int introFrames;
	static Player music;
	static int introTick;
	static Cursor menuCursor;
	static int splashFrameCount;
	static int splashFrame;
	static String pendingUrl;
	static Image lastImage;
	static int[] phaseDurations;
	static int slidePhase;
	static int phaseTimer;
	static int[] slideOffsets;
	static String[] resultLines;
	static int rewardAmount;
	static int rankFrame;
	static String tipText;
	static short[] tipLines;
	static String softLeftLabel;
	static String softRightLabel;
	static String specialTitle;
	static String tipTitle;
	static PngSpriteFont titleFont;
	static PngSpriteFont subFont;
	static PngSpriteFont lapPlayerSlot;
	static PngSpriteFont cachedModel;
	static int eventCount;
	static PngSpriteFont mainFont;
	static int sceneIndex;
	static int[] laneXs;
	static int[] laneYs;
	static int amount;
	static int bonusTimer;
	static final int[] speedTable;
	static int blinkValue;
	static int heading;
	static int tickerPos;
	static final int tickerSpeed;
	static final int recordSize;
	static int scrollCount;
	static int levelCount;
	static int recordCount;
	static int optionFlags;
	static boolean musicOn;
	static int[][] checkpoints;
	static int[][] bonusSlots;
	static int bonusSlotCount;
	static boolean finished;
	public static StringBuffer textBuffer;
	static int[] particleXs;
	static int[] particleYs;
	static byte[] particleTypes;
	static byte[] particleLife;
	static byte[] particleFrames;
	static PngSpriteFont cursorSprite;
	static int kills;
	static int resultMajor;
	static int resultMinor;
	static int resultDetail;
	static int gameType;
	static int currentMode2;
	static int savedMode2;
	static int textState;
	static short[] textGlyphs;
	static int glyphCount;
	static boolean tickerStarted;
	static boolean goNext;
	static String resourcePath;
	static PngSpriteFont[] sprites;
	static PngSpriteFont[] sprites2;
	static PngSpriteFont[] frames2;
	static String titleCaption;
	static boolean needsRedraw;
	static int focalLength;
	static int scrollY;
	static int camX;
	static int camIndex;
	static int depthLimit;
	static int carDrawZ;
	static int baseScrollY;
	static int lastSteer;
	static int currentLevel;
	static String resultTitle;
	static int rank;
	static int cycleLength;
	static int bonusLevel;
	static RenderGate player;
	static String hintText;
	static String followUpText;
	static String modeMessage;
	static int finalLevel;
	static boolean sceneLoaded;
	static int[] rankIds;
	static int[] rankScores;
	static int[] rankTimes;
	static int[] rankLevels;
	static int resumeIndex;
	static int viewOffsetX;
	static int viewOffsetY;
	static int clipX;
	static int clipY;
	static int clipWidth;
	static int clipHeight;
	static int clipBottom;
	static int clipTop;
	static int clipLeft;
	static int renderMark;
	static boolean resumed;
	static boolean playerWon;
	static int courseIndex;
	static int stage;
	static boolean tipsEnabled;
	static boolean showingResult;
	static Image background;

	/**
	 * Phase 1 ignores input until the cursor is ready and forces a redraw meanwhile. Any key event
	 * resets the selection to the first item.
	 */
	private static void runHelpScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setAnimRange(8, 15, yesNoItems);
			setMessages(21, 19);
		}

		if (phase == 1)
		{
			if (ScreenFlusher.keyEvent)
				selection = 0;

			if (!isCursorReady())
			{
				needsRedraw = true;
				return;
			}

			int action = ScreenFlusher.pollKey();
			// Actions 18, 5 and 11 confirm the highlighted item and 19 goes back. Any other action
			// is ignored.
			if (action != 18 && action != 5 && action != 11)
			{
				if (action == 19)
					setPendingIndex(24);
			}
			else if ((menuItems[selection] & 0xfffffff) == 17)
				setPendingIndex(24);
			else if ((menuItems[selection] & 0xfffffff) == 18)
			{
				// setPending is always called before setPendingIndex, so the pending pair is in
				// place when the switch happens.
				setPending(4, 16);
				setPendingIndex(12);
				goNext = false;
			}
		}

		if (phase == 2)
		{
			if (needsRedraw | ScreenFlusher.keyEvent)
				drawScreen();

			tickBonusTimers();
		}
	}

	private static void runPauseMenu(int phase) throws Exception
	{
		if (phase == 0)
		{
			setAnimRange(102, 103, confirmItems);
			setMessages(2, 1);
		}

		if (phase == 1)
		{
			if (ScreenFlusher.keyEvent)
				selection = 0;

			if (!isCursorReady())
			{
				needsRedraw = true;
				return;
			}

			int action = ScreenFlusher.pollKey();
			if (action != 18 && action != 5 && action != 11)
			{
				if (action == 19)
					setPendingIndex(34);
			}
			else if ((menuItems[selection] & 0xfffffff) == 7)
				setPendingIndex(34);
			else if ((menuItems[selection] & 0xfffffff) == 6)
			{
				// Quitting is only carried out when flag 6 is not unlocked and at most one is
				// active; otherwise this goes to screen 37.
				if (!isUnlocked(6) && activeCount() <= 1)
				{
					resetLevel();
					playSound(8);
					int target;
					// On the final level the level is completed before leaving (target 44). Any
					// other level goes to 39.
					if (finalLevel == currentLevel)
					{
						completeLevel(currentLevel, false);
						target = 44;
					}
					else
						target = 39;

					setPending(2, target);
					setPendingIndex(12);
				}
				else
					setPendingIndex(37);
			}
		}

		if (phase == 2 && (needsRedraw | ScreenFlusher.keyEvent))
		{
			drawGame();
			tickBonusTimers();
		}
	}

	private static void runSplashScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			// The splash sprite loads from archive "/7". Its frame count caps the animation index
			// when painting.
			ScreenFlusher.openArchive("/7");
			sprites2[0] = createSprite(0, 1, 255, true, true);
			splashFrameCount = sprites2[0].getFrameCount(0);
			ScreenFlusher.closeArchive();
			needsRedraw = true;
			fontLoaded = false;
			ScreenFlusher.loadStrings("/1", 0, 1);
			menuCursor = new Cursor(sprites2[0], 0, 0);
			menuCursor.play(0, -1);
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.pollKey();
			if (ScreenFlusher.keyEvent)
				musicOn = false;

			// Waiting for the sound choice: back turns music off, select starts it.
			if (introTick == introFrames + 1)
			{
				if (action == 19)
				{
					musicOn = false;
					needsRedraw = true;
					if (music != null)
					{
						// music is cleared even if close throws, so later code never touches a
						// half-closed player.
						try
						{
							music.close();
							music = null;
						}
						catch (Exception e)
						{
							music = null;
						}
					}
					introTick++;
				}

				if (action == 18)
				{
					musicOn = true;
					needsRedraw = true;
					if (music != null)
					{
						try
						{
							music.start();
						}
						catch (Exception e)
						{
							music = null;
						}
					}
					introTick++;
				}
			}

			// The check runs every update, so introTick reaching 40 leaves the splash whatever
			// stage it is in.
			if (introTick >= 40)
				setPendingIndex(5);

			// This runs at most once, guarded by fontLoaded, and only when no redraw is pending.
			if (!needsRedraw && !fontLoaded)
			{
				ScreenFlusher.openArchive("/4");
				mainFont = createSprite(2, 7, 255, true, true);
				short[] glyphs = (short[])ScreenFlusher.readEntry(6);
				mainFont.loadGlyphMap(glyphs);
				ScreenFlusher.closeArchive();
				// This runs before sprites[2] is set, so loadSplashResources still sees the old
				// sprites[2] and may load its own copy of the font.
				loadSplashResources();
				sprites[2] = mainFont;
				fontLoaded = true;
			}
		}

		if (phase == 2)
		{
			ScreenFlusher.graphics.setColor(0);
			// The fill covers a fixed 240 by 320 area, not the reported screen size.
			ScreenFlusher.graphics.fillRect(0, 0, 240, 320);
			if (introTick <= introFrames)
			{
				sprites2[0].drawFrameAt(ScreenFlusher.graphics, 0, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() / 3, 0);
				introTick++;
				try
				{
					// Each logo frame stalls the paint for 80 ms; this is what sets the pace of
					// the logo.
					Thread.sleep(80L);
				}
				catch (InterruptedException e)
				{
				}
			}
			else if (introTick == introFrames + 1)
			{
				sprites2[0].drawFrameAt(ScreenFlusher.graphics, 0, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() / 3, 0);
				sprites2[0].drawFrameAt(ScreenFlusher.graphics, 1, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() - 24, 0);
			}
			else if (introTick >= introFrames + 2)
			{
				// The frame index is held at the last frame once splashFrame passes
				// splashFrameCount.
				sprites2[0].drawAnimFrame(ScreenFlusher.graphics, 0, splashFrame < splashFrameCount ? splashFrame : splashFrameCount - 1, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() >> 1, 0);
				splashFrame++;
				introTick++;
			}
		}

		if (phase == 3)
		{
			menuCursor = null;
			openScene(0);
		}
	}

	private static void runExitScreen(int phase) throws Exception
	{
		if (phase == 0)
			setMessages(-1, -1);

		if (phase == 2)
			openPendingUrl();

		if (phase == 3)
			lastImage = null;
	}

	private static void openPendingUrl()
	{
		if (pendingUrl != null && pendingUrl.length() > 0)
		{
			try
			{
				String url = pendingUrl;
				// pendingUrl is cleared before opening, so repeated paints cannot reopen it. The
				// app exits whether or not opening succeeds.
				pendingUrl = null;
				ScreenFlusher.openUrl(url);
				ScreenFlusher.exitApp();
				return;
			}
			catch (Exception e)
			{
				ScreenFlusher.exitApp();
				return;
			}
		}
	}

	private static void runLastScreen(int phase) throws Exception
	{
		if (phase == 0)
			setMessages(-1, -1);

		if (phase == 1)
		{
			int action = ScreenFlusher.pollKey();
			if (action == 19)
				setPendingIndex(-1);
			else if (action == 18)
				setPendingIndex(48);
		}

		if (phase == 2)
			drawLastImage();
	}

	private static void drawLastImage()
	{
		// The image is loaded lazily; a failed load leaves it null and is retried on every paint.
		if (lastImage == null)
		{
			try
			{
				lastImage = Image.createImage("/last");
			}
			catch (Exception e)
			{
			}
		}

		ScreenFlusher.graphics.setColor(0);
		// Only the top-left quarter (half width, half height) is cleared before drawing.
		ScreenFlusher.graphics.fillRect(0, 0, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() >> 1);
		ScreenFlusher.graphics.drawImage(lastImage, 0, 0, 0);
	}

	private static void runResumeScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			if (!sceneLoaded)
				loadScreen();

			setMessages(-1, 23);
			goNext = false;
			if (!hasSave(0) && !resumed)
				openMenu(0, resumeIndex, true);
		}

		if (phase == 1)
			updateScreen();

		if (phase == 2)
			drawScreen();
	}

	private static void runRetryScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			if (!sceneLoaded)
				loadScreen();

			setMessages(-1, 24);
			// Place the camera a fixed distance behind the player, wrapping to the previous segment.
			camIndex = player.x;
			depthLimit = player.segmentOffset - lastSteer;
			if (depthLimit < 0)
			{
				depthLimit += 1024;
				camIndex--;
				if (camIndex < 0)
					camIndex += cycleLength;
			}

			camX = 0;
			carDrawZ = player.z;
			RenderGate.scroll = 0;
			renderMark = FrameClock.tick;
			focalLength = 200;
			scrollY = 204;
			lastSteer = 450;
			goNext = false;
			// The text setup is skipped when state is already 24.
			if (state != 24)
			{
				savedMode2 = currentMode2;
				currentMode2 = 36;
				setBlinkMode(2);
				if (hintText != null)
				{
					stage = 0;
					textState = 3;
					showText(hintText, -1, 2, true);
				}
				else
				{
					stage = 2;
					textState = 3;
					showText(followUpText, -1, 3, true);
				}
			}
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.pollKey();
			updateHeading(toSeconds(ScreenFlusher.frameDelta));
			switch (stage)
			{
				case 0:
					if (textState == 1 && (action == 18 || action == 5 || action == 11))
					{
						// Text advances two glyph lines per press and ends once the next step
						// would reach textGlyphs[0]. With a count of 5 it goes 0, 2, 4, then ends.
						if (glyphCount + 2 < textGlyphs[0])
							glyphCount = glyphCount + 2;
						else
						{
							stage = 1;
							setTextRepeat(false);
						}
					}
					break;

				case 1:
					// Stage 1 waits for textState 3, the closed text, before opening the
					// follow-up.
					if (textState == 3)
					{
						textState = 3;
						showText(followUpText, -1, 3, true);
						stage = 2;
					}
					break;

				case 2:
					if (textState == 1 && (action == 18 || action == 5 || action == 11))
					{
						if (glyphCount + 2 < textGlyphs[0])
							glyphCount = glyphCount + 2;
						else
						{
							stage = 3;
							setTextRepeat(true);
						}
					}
					break;

				case 3:
					if (textState == 3)
					{
						setPendingIndex(40);
						setBlinkMode(0);
						currentMode2 = savedMode2;
					}
					break;

				default:
					break;
			}
		}

		if (phase == 2)
			drawScrollScreen();
	}

	private static void drawScrollScreen()
	{
		updateHeading();
		drawScreen();
	}

	private static void runResultScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setMessages(-1, 22);
			modeMessage = buildModeMessage();
			currentMode2 = 0;
			// The mode becomes 0x24 (36), the same value the hint and scroll screens use.
			currentMode2 |= 0x24;
			showingResult = true;
			textState = 3;
			showText(modeMessage, -1, 2, true);
			stage = 0;
			resumed = false;
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.pollKey();
			updateHeading(toSeconds(ScreenFlusher.frameDelta));

			switch (stage)
			{
				case 0:
					// Only 5 and 11 page the text here. Action 18 is handled below and skips
					// straight to stage 1 unless goNext is set.
					if (textState == 1 && (action == 5 || action == 11))
					{
						if (glyphCount + 2 < textGlyphs[0])
							glyphCount = glyphCount + 2;
						else
						{
							stage = 1;
							setTextRepeat(false);
							setMessages(-1, -1);
						}
					}
					break;
				case 1:
					if (textState == 3)
					{
						currentMode2 = 0;
						if (isDead())
						{
							if (playerWon)
							{
								// The first win saves and goes to 44. From the second win on, it
								// goes to 27 instead.
								kills++;
								if (kills < 2)
								{
									saveState();
									scrollTickCountNL();
									setPending(8, 44);
									setPendingIndex(12);
									break;
								}
								setPending(4, 27);
								setPendingIndex(12);
								break;
							}
							setPendingIndex(46);
						}
						else
						{
							setPending(4, 27);
							setPendingIndex(12);
						}
					}
					break;
				default:
					break;
			}

			if (action == 18 && !goNext && stage != 1)
			{
				stage = 1;
				setTextRepeat(false);
				setMessages(-1, -1);
			}
		}

		if (phase == 2)
			drawScreen();
	}

	private static void runContinueScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setAnimRange(53, 16, yesNoItems);
			setMessages(-1, 19);
			showingResult = false;
		}

		if (phase == 1)
		{
			if (ScreenFlusher.keyEvent)
				selection = 0;

			if (!isCursorReady())
			{
				needsRedraw = true;
				return;
			}

			int action = ScreenFlusher.pollKey();
			if (action == 18 || action == 5 || action == 11)
			{
				if ((menuItems[selection] & 0xfffffff) == 17)
				{
					setPending(4, 27);
					setPendingIndex(12);
				}
				else if ((menuItems[selection] & 0xfffffff) == 18)
				{
					setPending(8, 44);
					setPendingIndex(12);
				}
			}
		}

		if (phase == 2 && (needsRedraw | ScreenFlusher.keyEvent))
		{
			drawScreen();
			tickBonusTimers();
		}
	}

	private static void pickReward(int[] values)
	{
		// values must not be empty, and randomInt must return an index below values.length.
		rewardAmount = values[ScreenFlusher.randomInt(0, values.length)];
	}

	private static void addReward(int delta)
	{
		rewardAmount += delta;
	}

	/**
	 * Phase 0 parks every line one screen width to the right and phase 5 snaps all of them to 0.
	 * Phase 7 is final and reads no duration, so phaseDurations needs entries 0 to 6.
	 */
	private static void setSlidePhase(int phase)
	{
		if (phase == 0)
		{
			slideOffsets = new int[7];
			for (int i = 0; i < slideOffsets.length; i++)
				slideOffsets[i] = ScreenFlusher.screenWidth();
		}
		else if (phase == 5)
		{
			for (int i = 0; i < slideOffsets.length; i++)
				slideOffsets[i] = 0;
		}

		if (phase < 7)
			phaseTimer = phaseDurations[phase];

		slidePhase = phase;
	}

	// Counts the phase timer down and eases the current line in (or out, in phase 6).
	private static void advanceSlide(int delta)
	{
		if (slidePhase < 7)
		{
			phaseTimer -= delta;
			if (phaseTimer <= 0)
				phaseTimer = 0;

			int remaining = phaseTimer;
			if (slidePhase == 6)
				remaining = phaseDurations[slidePhase] - remaining;

			// The offset eases quadratically: width 240, duration 10 and 5 remaining give 240 * 25
			// / 100 = 60. Phase 6 inverts the time so the offset grows instead. Every duration
			// must be non-zero, and width * remaining² must fit in an int.
			slideOffsets[slidePhase] = ScreenFlusher.screenWidth() * (remaining * remaining) / (phaseDurations[slidePhase] * phaseDurations[slidePhase]);
			if (phaseTimer <= 0)
				setSlidePhase(slidePhase + 1);
		}
	}

	private static void runSummaryScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			// Only slots 1 to 3 hold text. Offsets 0, 1 to 3, 4 and 6 move the rank icon, the
			// lines, the rules and the exit.
			resultLines = new String[7];
			resultLines[1] = resultTitle;
			rankFrame = rank;
			formatResult(resultMajor + 1, resultMinor + 1, resultDetail);
			resultLines[2] = textBuffer.toString();
			formatAmount(rewardAmount);
			resultLines[3] = textBuffer.toString();
			setSlidePhase(0);
			if (!sceneLoaded)
				loadScreen();

			camIndex = player.x;
			depthLimit = player.segmentOffset - lastSteer;
			if (depthLimit < 0)
			{
				depthLimit += 1024;
				camIndex--;
				if (camIndex < 0)
					camIndex += cycleLength;
			}

			camX = 0;
			carDrawZ = player.z;
			RenderGate.scroll = 0;
			renderMark = FrameClock.tick;
			focalLength = 200;
			scrollY = 204;
			lastSteer = 450;
			setMessages(-1, 22);
			goNext = true;
		}

		// The lines and offsets are kept when moving to state 24 and freed for any other next
		// state.
		if (phase == 3 && nextState != 24)
		{
			slideOffsets = null;
			resultLines = null;
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.pollKey();
			advanceSlide(ScreenFlusher.frameDelta);
			if (action == 18 || action == 5 || action == 11)
				setSlidePhase(7);

			if (slidePhase >= 7)
			{
				setPendingIndex(40);
				goNext = false;
			}
		}

		if (phase == 2)
			drawSummary();
	}

	private static void drawSummary()
	{
		drawScene(false);
		drawImageRect(background, 0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
		// Layout from top: a double rule at 17 and 19, a gap of 4, the rank icon taking 19 if
		// present, then three 12-pixel lines, another gap of 4 and a closing double rule.
		int y = 17;
		PngSpriteFont font = sprites[2];
		if (slidePhase >= 4)
		{
			ScreenFlusher.setColor(16777215);
			if (slidePhase >= 6)
			{
				int left = slideOffsets[6];
				int right = left + ScreenFlusher.screenWidth() - 24;
				ScreenFlusher.drawLine(left, 17, right, 17);
				y += 2;
				ScreenFlusher.drawLine(left, 19, right, 19);
			}
			else
			{
				int right = ScreenFlusher.screenWidth() - 24 - slideOffsets[4];
				ScreenFlusher.drawLine(0, 17, right, 17);
				y += 2;
				ScreenFlusher.drawLine(0, 19, right, 19);
			}
		}
		else
			y += 2;

		y += 4;
		if (rankFrame != -1)
		{
			// The rank icon slides in from the left (minus offset), while the text lines slide in
			// from the right (plus offset).
			int x = 24 - slideOffsets[0];
			if (slidePhase < 6)
				sprites2[106].drawFrameAt(ScreenFlusher.graphics, rankFrame, x, 23, 0);

			y += 19;
		}

		int line = 1;
		while (line < 4)
		{
			if (slidePhase < 6)
			{
				int x = 24 + slideOffsets[line];
				font.drawText(ScreenFlusher.graphics, resultLines[line], x, y, 20);
			}
			line++;
			y += 12;
		}

		y += 4;
		if (slidePhase >= 4)
		{
			ScreenFlusher.setColor(16777215);
			if (slidePhase >= 6)
			{
				int left = 24 - slideOffsets[6];
				int right = left + ScreenFlusher.screenWidth() - 24;
				ScreenFlusher.drawLine(left, y, right, y);
				y += 2;
				ScreenFlusher.drawLine(left, y, right, y);
				return;
			}

			int left = 24 + slideOffsets[4];
			ScreenFlusher.drawLine(left, y, ScreenFlusher.screenWidth(), y);
			y += 2;
			ScreenFlusher.drawLine(left, y, ScreenFlusher.screenWidth(), y);
		}
	}

	private static void runHintScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			if (!sceneLoaded)
				loadScreen();

			setMessages(-1, 24);
			camIndex = player.x;
			depthLimit = player.segmentOffset - lastSteer;
			if (depthLimit < 0)
			{
				depthLimit += 1024;
				camIndex--;
				if (camIndex < 0)
					camIndex += cycleLength;
			}

			camX = 0;
			carDrawZ = player.z;
			RenderGate.scroll = 0;
			renderMark = FrameClock.tick;
			focalLength = 200;
			scrollY = 204;
			lastSteer = 450;
			goNext = false;
			savedMode2 = currentMode2;
			currentMode2 = 36;
			setBlinkMode(2);
			textState = 3;
			showText(hintText, -1, 2, true);
			stage = 0;
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.pollKey();
			updateHeading(toSeconds(ScreenFlusher.frameDelta));
			switch (stage)
			{
				case 0:
					if (textState == 1 && (action == 18 || action == 5 || action == 11))
					{
						if (glyphCount + 2 < textGlyphs[0])
							glyphCount = glyphCount + 2;
						else
						{
							stage = 1;
							setTextRepeat(false);
						}
					}
					break;

				case 1:
					if (textState == 3)
					{
						setPendingIndex(40);
						setBlinkMode(0);
						currentMode2 = savedMode2;
					}
					break;

				default:
					break;
			}
		}

		if (phase == 2)
		{
			updateHeading();
			drawScreen();
		}
	}

	private static void runTitleScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setMessages(17, 18);
			titleCaption = sprites[2].wrapString(getString(6), Renderable.SCREEN_WIDTH - 8);
			sprites[2].measureText(titleCaption);
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.pollKey();
			if (action == 19)
			{
				setPending(4, 16);
				setPendingIndex(12);
			}
			else if (action == 18)
			{
				// Clearing sceneLoaded makes the next screen reload its scene.
				sceneLoaded = false;
				setPendingIndex(40);
			}
		}

		if (phase == 2)
			drawScreen();
	}

	private static void runTickerScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			if (!sceneLoaded)
				loadScreen();

			setMessages(-1, 23);
			tickerStarted = true;
			goNext = false;
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.pollKey();
			updateTicker();
			// Action 18 always passes. Other key events pass only while goNext is false.
			if (action == 18 || ScreenFlusher.keyEvent && !goNext)
			{
				goNext = true;
				setPendingIndex(24);
			}
		}

		if (phase == 2)
			drawTicker();
	}

	private static void runStartup(int phase) throws Exception
	{
		if (phase == 0)
		{
			textBuffer = new StringBuffer();
			ScreenFlusher.loadStrings("/1", 0, 1);
			ScreenFlusher.setEncoding("UTF-8");
			Engine.init();
			sprites = new PngSpriteFont[8];
			sprites2 = new PngSpriteFont[154];
			frames2 = new PngSpriteFont[123];
			initState();
			setPaused(false);
			loadRecords();
			loadSettings();
			loadOptions();
			language = 0;
			firstRun = true;
			saveState();
			goNext = false;
			needsRedraw = false;
			baseScrollY = 204;
			lastSteer = 450;
			checkpoints = new int[3][2];
			// The four rank arrays run in parallel, 11 entries each.
			rankIds = new int[11];
			rankScores = new int[11];
			rankTimes = new int[11];
			rankLevels = new int[11];
			currentLevel = 0;
			bonusLevel = 0;
			viewOffsetX = 0;
			viewOffsetY = 0;
			clipX = 0;
			clipY = 0;
			clipWidth = ScreenFlusher.screenWidth();
			clipHeight = ScreenFlusher.screenHeight();
			clipTop = clipY;
			clipLeft = clipX;
			clipBottom = clipY + clipHeight;
			renderMark = FrameClock.tick;
			startTime = 0L;
			selectedSlot = -1;
			images = null;
			itemCodes = null;
			itemNames = null;
			laneXs = null;
			laneYs = null;
			bonusSlots = new int[5][2];
			bonusSlotCount = 0;
			slotValues = new int[16];
			// The five particle arrays run in parallel and must keep the same length of 250.
			particleXs = new int[250];
			particleYs = new int[250];
			particleTypes = new byte[250];
			particleLife = new byte[250];
			particleFrames = new byte[250];
			savedName = null;
			savedCode = null;
		}

		if (phase == 1)
		{
			try
			{
				// Any failure is ignored. music may then be null or not fully prepared, and the
				// splash screen checks it for null before use.
				music = Manager.createPlayer("is".getClass().getResourceAsStream("/mm"), "audio/midi");
				music.realize();
				music.prefetch();
			}
			catch (Exception e)
			{
			}

			if (firstRun)
			{
				resourcePath = new StringBuffer().append("/").append(ScreenFlusher.languageCode(language)).toString();
				setPendingIndex(3);
				return;
			}

			setPendingIndex(2);
		}
	}

	// Cache the fonts used by the loading screen and pick a random tip to show on it.
	private static void loadSplashResources()
	{
		if (subFont == null)
		{
			// Fonts already held in sprites2 are reused. Fresh loads from "/7" are not stored back
			// into sprites2.
			if (sprites2[5] != null)
			{
				lapPlayerSlot = sprites2[3];
				subFont = sprites2[5];
			}
			else
			{
				ScreenFlusher.openArchive("/7");
				lapPlayerSlot = createSprite(3, 1, 255, true, false);
				subFont = createSprite(5, 1, 255, true, false);
				cachedModel = createSprite(129, 1, 255, true, false);
				ScreenFlusher.closeArchive();
			}
		}

		if (sprites[2] != null)
		{
			titleFont = sprites[2];
		}
		else
		{
			ScreenFlusher.openArchive("/4");
			titleFont = createSprite(2, 7, 255, true, true);
			short[] glyphs = (short[])ScreenFlusher.readEntry(6);
			titleFont.loadGlyphMap(glyphs);
			ScreenFlusher.closeArchive();
		}

		ScreenFlusher.loadStringTable(resourcePath, 0);
		int first = 3;
		int last = 53;
		// The default range is 3 to 53. Low progress or disabled tips give 33 to 53, a dead player
		// 3 to 15, game type 0 gives 25 to 31, and game types 1 and 2 give one fixed tip per
		// course. Courses without a case keep the default.
		if (progress <= 38 || !tipsEnabled)
		{
			first = 33;
			last = 53;
		}
		else if (isDead())
		{
			first = 3;
			last = 15;
		}
		else if (gameType != 1 && gameType != 2)
		{
			if (gameType == 0)
			{
				first = 25;
				last = 31;
			}
		}
		else
		{
			switch (courseIndex)
			{
				case 0:
					first = 17;
					last = 17;
					break;
				case 2:
					first = 21;
					last = 21;
					break;
				case 3:
					first = 19;
					last = 19;
					break;
				case 4:
					first = 23;
					last = 23;
					break;
				default:
					break;
			}
		}

		// Tips come in pairs: the even string is the title, the odd one after it the body.
		int pick = first != last ? ScreenFlusher.randomInt(first, last) : first;
		// pick is rounded down to even: 21 gives title 20 and body 21.
		int textId = pick / 2 * 2;
		// Even ids 32 to 36 fill specialTitle instead of tipTitle, so exactly one of the two is
		// set.
		if (textId >= 32 && textId <= 36)
		{
			tipTitle = null;
			specialTitle = ScreenFlusher.getText(textId);
		}
		else
		{
			tipTitle = ScreenFlusher.getText(textId);
			specialTitle = null;
		}

		tipText = ScreenFlusher.getText(textId + 1);
		tipLines = titleFont.breakLines(tipText, 176);
		softLeftLabel = ScreenFlusher.getText(0);
		softRightLabel = ScreenFlusher.getText(1);
	}
}
