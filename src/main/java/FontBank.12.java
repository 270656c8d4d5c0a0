import javax.microedition.lcdui.Image;

public final class FontBank
  extends ScreenFlusher
  implements Renderable
{
  static int gameMode;
  static int nextScreen;
  static int frameCounter;
  static boolean active2;
  static int coins;
  static int selectedIndex;
  static int itemCount2;
  static int columnGap;
  static int listX;
  static int[] menuItems;
  static int language;
  static int[] values4;
  static int value26;
  static int value27;
  static boolean musicOn;
  static int introFrames;
  static int introTick;
  static int value67;
  static int value68;
  static int value69;
  static String loadingText;
  static String text13;
  static String text14;
  static final int[] eventTable;
  static final int[] levelIndexTable;
  static int value75;
  static int value76;
  static int value77;
  static int value78;
  static int value79;
  static int value80;
  static int value81;
  static int value82;
  static int value83;
  static boolean unlockPrompt;
  static int[] values19;
  static int[] menuEntries;
  static String statusText;
  static String errorMessage;
  static final int[] cursorFrameTable;
  static String inputText;
  static int sliderValue;
  static int bonusCount3;
  static String helpText2;
  static int busyCount;
  static boolean isResultsMode;
  static boolean isInputMode;
  static Cursor leftSprite;
  static Cursor controlsPanel;
  static int columnCount;
  private static final int inputDelay;
  private static final int inputRepeatFrames;
  static int inputTimer;
  static boolean isNumericInput;
  static StringBuffer inputBuffer;
  static int lastCharGroup;
  static int bestTime2;
  static char[][] charGroups;
  static final int[] bonusTableA;
  static final int[] bonusTableB;
  static final int[] costTable;
  static final int PULSE_MAX;
  static int bonusPoints2;
  static int bannerY;
  static int value121;
  static int comboTimer;
  static int bonusPoints;
  static int extraPoints;
  static int flashTimer;
  static int gemPoints;
  static int barPoints;
  static String headerText;
  static String labelB;
  static int bonusIndex2;
  static int phaseTargetScore;
  static int cellLimit;
  static int phaseScore;
  static int[] slotScores;
  static int[] slotRecorded;
  static int columnIndex;
  static int cellCount;
  static int cellIndex;
  static Image panelImage;
  static int[] hintIndexes;
  static int[] slotTableB;
  static int cellPhase;
  static boolean bonusPending;
  static int bonusTimer;
  static int savedScore;
  static boolean finishNearFlag;
  static final int[] frameCounts;
  public static StringBuffer textBuffer;
  static int money;
  static int reputation;
  static int stage;
  static final int[] mapOrder;
  static boolean flag37;
  static PngSpriteFont[] fonts;
  static PngSpriteFont[] sprites;
  static boolean needsRedraw;
  static int curDir;
  static String[] levelNames;
  static boolean playerWon;
  static int stageMode;
  static int curHue;
  static boolean adaptiveFlag;

  private static void updateMenu(int opcode)
    throws Exception
  {
    if (opcode == 0)
    {
      selectedIndex = 0;
      openDialog(6, 86, 87);
      initOptions();
      drawPromptMessage();
      setMessages(2, -1);
      openSelector(0, levelIndexTable.length);
      setSoftKeysVisible(true);
      isInputMode = true;
      columnCount = 0;
      leftSprite = new Cursor(sprites[140], 0, 0);
      leftSprite.setAnimation(1, -1);
      controlsPanel = new Cursor(sprites[140], 0, 0);
      controlsPanel.setAnimation(0, -1);
      if (gameMode != 8) {
        resetMenuState();
      }
      needsRedraw = true;
    }
    if ((opcode == 3) && 
      (nextScreen == 0)) {
      clearMenuRefs();
    }
    if (opcode == 1)
    {
      boolean optionConfirmed = false;
      
      handleMenuInput(frameDelta, false, 1);
      scrollTicker(0);
      if ((columnCount == 0))
      {
        leftSprite.update(frameDelta);
        controlsPanel.update(frameDelta);
      }
      int key = readKey();
      int elapsed = toSeconds(frameDelta);
      switch (cursorFrameTable[selectedIndex])
      {
      case 1: 
        if (!isInputMode)
        {
          if (pollTextInput(elapsed))
          {
            inputText = inputBuffer.toString();
            
            needsRedraw = true;
          }
          if ((key == 19) || (inputBuffer.length() == 0))
          {
            inputText = helpText2;
            
            needsRedraw = true;
          }
          if (key == 16)
          {
            startTone(1, 20, false);
            isResultsMode = false;
            drawPromptMessage();
            isInputMode = true;
            
            needsRedraw = true;
          }
        }
        else if (key == 16)
        {
          startTone(1, 20, false);
          isResultsMode = true;
          isInputMode = false;
          helpText2 = inputText;
          drawPromptMessage();
          beginTextInput("", false, 10);
          
          needsRedraw = true;
        }
        break;
      case 2: 
        if (updatePanel(key))
        {
          updateTargetIndex();
          
          needsRedraw = true;
        }
        break;
      case 3: 
        if (!isInputMode)
        {
          if (pollTextInput(elapsed))
          {
            // An empty buffer leaves bonusCount3 unchanged before clamping. The value is kept
            // within 16..75.
            if (inputBuffer.length() != 0) {
              bonusCount3 = Integer.parseInt(inputBuffer.toString());
            }
            if (bonusCount3 < 16) {
              bonusCount3 = 16;
            }
            if (bonusCount3 > 75) {
              bonusCount3 = 75;
            }
            needsRedraw = true;
          }
          // Key 19, or an emptied buffer, restores the value saved when editing began.
          if ((key == 19) || (inputBuffer.length() == 0)) {
            bonusCount3 = busyCount;
          }
          if (key == 16)
          {
            startTone(1, 20, false);
            isResultsMode = false;
            drawPromptMessage();
            isInputMode = true;
          }
        }
        else if (key == 16)
        {
          startTone(1, 20, false);
          isInputMode = false;
          busyCount = bonusCount3;
          beginTextInput("", true, 2);
          isResultsMode = true;
          drawPromptMessage();
          
          needsRedraw = true;
        }
        break;
      case 4: 
        if (isResultsMode)
        {
          if (tickFadeTimer(elapsed))
          {
            if (columnCount != 2) {
              needsRedraw = true;
            }
            if (moveMenuCursor(key))
            {
              startTone(1, 19, false);
              
              needsRedraw = true;
            }
          }
          else
          {
            needsRedraw = true;
          }
          if (key == 19)
          {
            // Cancel restores the slider value saved when editing started.
            sliderValue = busyCount;
            columnCount = 0;
          }
          if (key == 16)
          {
            startTone(1, 20, false);
            isResultsMode = false;
            drawPromptMessage();
            columnCount = 0;
            optionConfirmed = true;
            
            needsRedraw = true;
          }
        }
        else if (key == 16)
        {
          startTone(1, 20, false);
          isInputMode = false;
          isResultsMode = true;
          drawPromptMessage();
          busyCount = sliderValue;
          
          needsRedraw = true;
        }
        break;
      }
      // Up and down move between fields only while nothing is being edited. Moving leaves edit
      // mode.
      if (((key == 1) || (key == 2) || (key == 8) || (key == 14)) && 
        (!isResultsMode))
      {
        if ((key == 1) || (key == 8))
        {
          if (selectedIndex > 0)
          {
            startTone(1, 19, false);
            selectedIndex -= 1;
            if (cursorFrameTable[selectedIndex] == 2) {
              drawPromptMessage();
            }
            isInputMode = true;
            
            needsRedraw = true;
          }
        }
        else if (selectedIndex < cursorFrameTable.length - 1)
        {
          startTone(1, 19, false);
          selectedIndex += 1;
          if (cursorFrameTable[selectedIndex] == 1) {
            drawPromptMessage();
          }
          isInputMode = true;
          
          needsRedraw = true;
        }
      }
      else if (((key == 5) || (key == 11)) && 
        (!isResultsMode) && 
        (optionConfirmed == false)) {
        setPendingIndex(8);
      } else if (key == 19)
      {
        isResultsMode = false;
        if (!isInputMode)
        {
          isInputMode = true;
          
          needsRedraw = true;
          drawPromptMessage();
        }
        else
        {
          setPendingIndex(16);
        }
      }
    }
    if (opcode == 2) {
      drawEntries();
    }
  }

  private static void beginTextInput(String text, boolean numeric, int capacity)
  {
    inputTimer = 0;
    isNumericInput = numeric;
    
    inputBuffer = new StringBuffer(capacity);
    inputBuffer.append(text);
  }

  private static void clearTextInput()
  {
    inputBuffer = null;
  }

  private static void drawInputText(int x, int y, int anchor)
  {
    if (isNumericInput)
    {
      fonts[2].drawString(graphics, inputBuffer.toString(), x, y, anchor);
      
      return;
    }
    // In text mode the pending last letter blinks. It is drawn when the window is over or on even
    // inputRepeatFrames periods, and left off otherwise.
    if (inputBuffer.length() > 0)
    {
      String trimmed = inputBuffer.toString();
      trimmed = trimmed.substring(0, trimmed.length() - 1);
      if ((inputTimer == 0) || (inputTimer / inputRepeatFrames % 2 == 0))
      {
        fonts[2].drawString(graphics, inputBuffer.toString(), x, y, anchor);
        
        return;
      }
      if (trimmed.length() > 0) {
        fonts[2].drawString(graphics, trimmed, x, y, anchor);
      }
    }
  }

  // Multi-tap text entry: pressing the same key again while the timer runs cycles through its letters.
  private static boolean pollTextInput(int elapsed)
  {
    inputTimer -= elapsed;
    if (inputTimer < 0) {
      inputTimer = 0;
    }
    int i;
    if (!isNumericInput)
    {
      for (i = 1; i < 9; i++) {
        if (isKeyPressed(7 + i))
        {
          // Same key inside the window: step to the next letter of the group, wrapping with the
          // modulo, and drop the previous letter so the new one replaces it. A three-letter group
          // pressed four times gives indexes 0, 1, 2, 0.
          if ((i == lastCharGroup) && (inputTimer > 0))
          {
            bestTime2 = ((bestTime2 + 1) % charGroups[lastCharGroup].length);
            
            inputBuffer = inputBuffer.deleteCharAt(inputBuffer.length() - 1);
          }
          else if (inputBuffer.length() < inputBuffer.capacity())
          {
            lastCharGroup = i;
            bestTime2 = 0;
          }
          if (inputBuffer.length() < inputBuffer.capacity())
          {
            char c = charGroups[lastCharGroup][bestTime2];
            // The first character is upper-cased. This also applies when cycling the first letter,
            // because the delete above empties the buffer first.
            if (inputBuffer.length() == 0) {
              c = Character.toUpperCase(c);
            }
            inputBuffer.append(c);
            
            inputTimer = inputDelay;
            
            return true;
          }
          // Only the first pressed letter key is handled per poll.
          break;
        }
      }
    }
    else
    {
      // Keys 6..15 enter digits 0..9. Every pressed key in the same poll is appended.
      for (i = 0; i < 10; i++) {
        if (isKeyPressed(6 + i))
        {
          if (inputBuffer.length() < inputBuffer.capacity())
          {
            inputBuffer.append(i);
          }
          else
          {
            inputBuffer.delete(0, 1);
            inputBuffer.append(i);
          }
        }
      }
      // Up to two leading zeros are stripped, so "05" becomes "5" and a lone "0" becomes empty.
      if ((inputBuffer.length() > 0) && (inputBuffer.charAt(0) == '0'))
      {
        inputBuffer.delete(0, 1);
        if ((inputBuffer.length() > 0) && (inputBuffer.charAt(0) == '0')) {
          inputBuffer.delete(0, 1);
        }
      }
    }
    // Key 17 deletes the last character unless key 10 is also held. Zeroing the timer makes the
    // next letter key start a new character.
    if ((isKeyPressed(17)) && (!isKeyPressed(10)) && (inputBuffer.length() > 0))
    {
      inputBuffer = inputBuffer.deleteCharAt(inputBuffer.length() - 1);
      inputTimer = 0;
      
      return true;
    }
    if (inputTimer >= 0) {
      return true;
    }
    return false;
  }

  private static void buildLevelLabel(int level)
  {
    // Clears the shared textBuffer; callers copy it with toString before reusing the buffer. The
    // number is level+1, so level 0 shows as 1.
    textBuffer.delete(0, textBuffer.length());
    switch (level)
    {
    case 0: 
      textBuffer.append(getString(386));
      
      break;
    case 1: 
      textBuffer.append(getString(387));
      
      break;
    default: 
      textBuffer.append(getString(388));
    }
    textBuffer.append(level + 1);
  }

  private static void resetStats()
  {
    hintIndexes = null;
    slotTableB = null;
    cellPhase = 0;
    comboTimer = 0;
    bonusPoints = 0;
    extraPoints = 0;
    flashTimer = 0;
    gemPoints = 0;
    barPoints = 0;
  }

  private static void addStat(int type, int index)
  {
    // Created on first use with three slots set to type 4. Calls after the third are ignored;
    // duplicates take separate slots.
    if (hintIndexes == null)
    {
      hintIndexes = new int[3];
      slotTableB = new int[3];
      for (int i = 0; i < hintIndexes.length; i++) {
        hintIndexes[i] = 4;
      }
      cellPhase = 0;
    }
    if (cellPhase >= hintIndexes.length) {
      return;
    }
    hintIndexes[cellPhase] = type;
    slotTableB[cellPhase] = index;
    cellPhase += 1;
  }

  private static boolean isBonusReady()
  {
    // True when the bar reaches a multiple of 10 in whole units, it did not start on one, it
    // actually moved, and cellIndex is at least barRange.
    if ((fromFixed(cellCount) % 10 == 0) && 
      (fromFixed(columnIndex) % 10 != 0) && 
      (cellIndex != columnIndex) && 
      (cellIndex >= PULSE_MAX)) {
      return true;
    }
    return false;
  }

  private static boolean isLevelCleared()
  {
    int i;
    // Works in bands of 20 whole units. From band 5 upward it is never cleared. 38 to 41 changes
    // band, 1 to 2, and counts as cleared.
    if ((i = fromFixed(cellIndex) / 20) >= 5) {
      return false;
    }
    if (fromFixed(cellIndex) / 20 != fromFixed(columnIndex) / 20) {
      return true;
    }
    return false;
  }

  private static int getWinBonus()
  {
    if (!playerWon) {
      return 0;
    }
    int[] table = stage == 2 ? bonusTableA : bonusTableB;
    // No bonus for a loss or for a comboTimer past the table end.
    if (comboTimer >= table.length) {
      return 0;
    }
    return table[comboTimer];
  }

  private static int getTotalScore()
  {
    if (slotScores == null) {
      return 0;
    }
    int i = 0;
    for (int j = 0; j < slotScores.length; j++) {
      i += slotScores[j];
    }
    return i;
  }

  private static void initScoreSlots()
  {
    slotScores = new int[7];
    slotRecorded = new int[7];
    for (int i = 0; i < slotRecorded.length; i++) {
      slotRecorded[i] = 0;
    }
    // Slot 0 is filled only when bit 0x1 is set. Slot 6 stays 0.
    if ((bannerY & 0x1) != 0) {
      slotScores[0] = getWinBonus();
    } else {
      slotScores[0] = 0;
    }
    slotScores[1] = bonusPoints;
    slotScores[2] = extraPoints;
    slotScores[3] = flashTimer;
    slotScores[4] = gemPoints;
    slotScores[5] = barPoints;
  }

  /**
   * Phases whose bannerY bit is clear are skipped: bit 0x1 gates phase 4, bit 0x80 gates phase 11,
   * and bit 0x100 gates phases 12 to 14, jumping to 15.
   */
  private static boolean beginPhase(int phase)
  {
    if ((phase == 4) && ((bannerY & 0x1) == 0)) {
      phase++;
    }
    if ((phase == 11) && ((bannerY & 0x80) == 0)) {
      phase++;
    }
    if ((phase == 12) && ((bannerY & 0x100) == 0)) {
      phase = 15;
    }
    if (phase >= costTable.length)
    {
      value121 = 0;
      
      return false;
    }
    // Phase 11 lasts in proportion to the whole-unit gap between cellIndex and columnIndex. Every
    // other phase takes its fixed costTable duration.
    if (phase == 11) {
      value121 = (costTable[phase] * fromFixed(cellIndex - columnIndex));
    } else {
      value121 = costTable[phase];
    }
    phaseScore = 0;
    phaseTargetScore = 0;
    cellLimit = 0;
    
    // Slots before phase-4 are counted as finished in both totals and marked recorded. Slot
    // phase-4 goes only into cellLimit, the value tickPhase animates toward. Example, phase 6 with
    // bit 0x1 set: slots 0 and 1 are finished, and cellLimit = s0+s1+s2. Slot 0 is skipped when
    // its bit is clear.
    int i = (bannerY & 0x1) != 0 ? 0 : 1;
    for (int j = i; j <= phase - 4; j++) {
      if (j < slotScores.length)
      {
        if (j < phase - 4)
        {
          phaseTargetScore += slotScores[j];
          phaseScore += slotScores[j];
          
          slotRecorded[j] = slotScores[j];
        }
        cellLimit += slotScores[j];
      }
    }
    // After phase 11 the bar snaps to its final value, so skipping ahead never leaves it
    // part-filled.
    if (phase > 11) {
      cellCount = cellIndex;
    }
    if (phase == 15) {
      setMessages(-1, 1);
    } else {
      setMessages(-1, 5);
    }
    bonusPoints2 = phase;
    
    return true;
  }

  private static boolean tickPhase(int elapsed)
  {
    int j = costTable[bonusPoints2];
    // k is the time already spent in this phase. It is taken before the decrement, so it lags by
    // one frame.
    int k = j - value121;
    value121 -= elapsed;
    if (value121 <= 0)
    {
      beginPhase(bonusPoints2 + 1);
      
      return false;
    }
    if ((bonusPoints2 >= 4) && (bonusPoints2 < 10))
    {
      // Linear count-up from phaseTargetScore to cellLimit. With target 100, limit 160, j 1000 and
      // k 250, phaseScore is 115.
      phaseScore = (phaseTargetScore + (cellLimit - phaseTargetScore) * k / j);
      
      int i = bonusPoints2 - 4;
      slotRecorded[i] = (phaseScore - phaseTargetScore);
    }
    if (bonusPoints2 == 11)
    {
      int m = cellIndex - columnIndex;
      int n = m * (j * fromFixed(m) - value121) / (j * fromFixed(m));
      cellCount = (columnIndex + n);
      // The bonus message is armed once, the first time the bar lands on a multiple of 10.
      if (isBonusReady()) {
        if (!bonusPending)
        {
          bonusPending = true;
          bonusTimer = 750;
        }
      }
    }
    if (bonusTimer > 0)
    {
      bonusTimer -= elapsed;
      if (bonusTimer < 0) {
        bonusTimer = 0;
      }
    }
    // Always false, so the caller marks a redraw every frame.
    return false;
  }

  /**
   * Skip key: score phases jump to 11, or to 15 when not adaptive. Phases 10 and 11 jump to 12,
   * phases 12 to 14 jump to 15. false means the sequence is over. Entering 11 records every slot
   * at once, because the loop above covers them all.
   */
  private static boolean advanceToNextPhase()
  {
    if (bonusPoints2 < 10)
    {
      if (adaptiveFlag) {
        beginPhase(11);
      } else
      {
        beginPhase(15);
        return true;
      }
      return true;
    }
    if (bonusPoints2 <= 11)
    {
      beginPhase(12);
      
      return true;
    }
    if (bonusPoints2 < 15)
    {
      beginPhase(15);
      
      return true;
    }
    return false;
  }

  private static void drawLabelValue(String label, int value, int x, int y)
  {
    PngSpriteFont font = fonts[2];
    if (label != null) {
      font.drawString(graphics, label, x + 40, y, 20);
    }
    if (adaptiveFlag) {
      formatMoney(value, true);
    } else if (value >= 0) {
      formatCount(value);
    } else {
      formatCount(-value);
    }
    // Outside adaptive mode a sign is always shown, including "+0". In adaptive mode only positive
    // values get "+".
    if (!adaptiveFlag)
    {
      if (value >= 0) {
        textBuffer.insert(0, "+");
      } else {
        textBuffer.insert(0, "-");
      }
    }
    else if (value > 0) {
      textBuffer.insert(0, "+");
    }
    // Palette 2 is only for the value, and it is reset to 0 so later text draws normally.
    font.setPalette(2);
    font.drawString(graphics, textBuffer.toString(), x + 200, y, 24);
    
    font.setPalette(0);
  }

  private static void drawBonusLabel(int x, int y)
  {
    PngSpriteFont font = fonts[2];
    
    String label = getString(85);
    
    font.setPalette(2);
    formatMoney(bonusIndex2 + phaseScore, false);
    
    font.drawString(graphics, textBuffer.toString(), x, y, 24);
    
    font.setPalette(0);
    
    font.drawString(graphics, label, x - 7 - PngSpriteFont.getTextWidth(), y, 24);
  }

  private static void drawResultsPanel()
  {
    PngSpriteFont font = fonts[2];
    
    int i = 0;
    int j = 0;
    
    i = 0;
    
    redrawAll();
    
    i += sprites[119].getFrameBoundsHeight(0);
    sprites[3].drawGlyph(graphics, 0, 0, i, 0);
    if (bonusPoints2 >= 1)
    {
      i += 9;
      drawTiled(panelImage, 9, i, 222, 210);
      if (bonusPoints2 >= 2) {
        fonts[1].drawString(graphics, headerText, screenWidth() >> 1, 80, 3);
      }
      if (labelB != null) {
        fonts[2].drawString(graphics, labelB, screenWidth() >> 1, 96, 3);
      }
      if (stageMode == 1);
      i += 50;
      // A row's space is kept even before its phase is reached, so rows appear in place without
      // moving the layout.
      if ((bannerY & 0x1) != 0)
      {
        if (bonusPoints2 >= 4) {
          drawLabelValue(getString(280), slotRecorded[0], 0, i);
        }
        i += 14;
      }
      if ((bannerY & 0x2) != 0)
      {
        if (bonusPoints2 >= 5) {
          drawLabelValue(getString(283), slotRecorded[1], 0, i);
        }
        i += 14;
      }
      if ((bannerY & 0x4) != 0)
      {
        if (bonusPoints2 >= 6) {
          drawLabelValue(getString(284), slotRecorded[2], 0, i);
        }
        i += 14;
      }
      if ((bannerY & 0x8) != 0)
      {
        if (bonusPoints2 >= 7) {
          drawLabelValue(getString(285), slotRecorded[3], 0, i);
        }
        i += 14;
      }
      if ((bannerY & 0x10) != 0)
      {
        if (bonusPoints2 >= 8) {
          drawLabelValue(getString(286), slotRecorded[4], 0, i);
        }
        i += 14;
      }
      if ((bannerY & 0x20) != 0)
      {
        if (bonusPoints2 >= 9) {
          drawLabelValue(getString(287), slotRecorded[5], 0, i);
        }
        i += 14;
      }
      if ((bannerY & 0x40) != 0)
      {
        i += 14;
        if (bonusPoints2 >= 4) {
          drawLabelValue(getString(288), phaseScore, 0, i);
        }
        i += 14;
      }
      if ((bannerY & 0x80) != 0) {
        drawBonusLabel(237, 6);
      }
      PngSpriteFont barSprite;
      int k;
      if (((bannerY & 0x80) != 0) && 
        (bonusPoints2 >= 11))
      {
        barSprite = sprites[139];
        
        // Fill width is the progress within the current 10-unit segment, scaled to 178 pixels.
        // Exactly on a boundary, the bar is drawn full rather than empty once barThreshold is
        // reached.
        if ((k = cellCount % toFixed(10) * 178 / PULSE_MAX) == 0) {
          if (cellCount >= barThreshold) {
            k = 178;
          }
        }
        int m = screenWidth() - barSprite.getFrameBoundsWidth(0) >> 1;
        barSprite.drawGlyph(graphics, 0, m, i + 19, 0);
        
        setColor(16770048);
        fillRect(m + 1, i + 19 + 2, k, 6);
        
        barSprite.drawGlyph(graphics, 1, m, i + 19, 0);
        if (bonusPending) {
          if (bonusTimer > 0)
          {
            String message = getString(282);
            fonts[1].drawString(graphics, message, screenWidth() >> 1, i + 6, 17);
          }
        }
        String valueText = getString(281) + " \\2" + fromFixed(cellCount);
        font.drawString(graphics, valueText, m, i + 6, 20);
        
        font.setPalette(0);
      }
      if (((bannerY & 0x100) != 0) && 
        (hintIndexes != null))
      {
        i += 31;
        // One hint line is revealed per phase from 12 on. Type 4, the fill value, matches no case
        // and draws nothing.
        for (int n = 0; (n < hintIndexes.length) && (bonusPoints2 >= 12 + n); n++)
        {
          String line = null;
          
          int i1 = 0;
          
          i1 = slotTableB[n];
          switch (hintIndexes[n])
          {
          case 0: 
            k = mapOrder[i1];
            line = formatArgs(getString(267), new String[] { getString(k) });
            break;
          case 1: 
            k = eventTable[(i1 * 10 + 1)];
            line = formatArgs(getString(266), new String[] { getString(k) });
            break;
          case 2: 
            k = getTrackValue(i1);
            line = formatArgs(getString(264), new String[] { getString(k) });
            break;
          case 3: 
            k = getTrackValue(i1);
            line = formatArgs(getString(265), new String[] { getString(k) });
          }
          if (line != null)
          {
            fonts[2].setPalette(0);
            fonts[2].drawString(graphics, line, screenWidth() >> 1, i, 17);
            
            i += 14;
          }
        }
      }
    }
    sprites[119].drawGlyph(graphics, 2, 0, 286, 0);
    
    fonts[2].setPalette(0);
  }

  private static void releaseDrawables()
  {
    panelImage = null;
    hintIndexes = null;
    slotTableB = null;
    slotRecorded = null;
  }

  private static void updateResultsState(int opcode)
    throws Exception
  {
    int i = 0;
    if (opcode == 0)
    {
      // Phase 0 sums no slots, so it can run before initScoreSlots fills them.
      beginPhase(0);
      
      i = getTrackValue(curDir);
      
      Object firstValue = null;
      
      Object secondValue = null;
      
      headerText = null;
      labelB = null;
      
      String title = null;
      String name = null;
      String[] args;
      if (adaptiveFlag)
      {
        int j;
        if (stage == 1)
        {
          // 511 sets all nine bannerY bits. 510 drops bit 0x1, 127 keeps bits 0x1 to 0x40, and 126
          // keeps 0x2 to 0x40.
          bannerY = 511;
          
          j = opponentNameId(curHue);
          
          args = new String[] { getString(j) };
          title = formatArgs(getString(291), args);
          
          name = args[0];
          headerText = getString(playerWon ? 299 : 294);
          
          buildLevelLabel(comboTimer);
          args[0] = textBuffer.toString();
          if (stageMode != 3) {
            labelB = formatArgs(getString(289), args);
          }
        }
        else if (stage == 2)
        {
          bannerY = 511;
          
          args = new String[] { getString(i) };
          title = formatArgs(getString(290), args);
          
          name = args[0];
          headerText = getString(playerWon ? 299 : 294);
          
          buildLevelLabel(comboTimer);
          args[0] = textBuffer.toString();
          
          labelB = formatArgs(getString(289), args);
        }
        else if (stageMode == 1)
        {
          bannerY = 510;
          
          args = new String[] { getString(i) };
          title = formatArgs(getString(292), args);
          
          name = args[0];
          headerText = getString(playerWon ? 297 : 298);
        }
        else
        {
          bannerY = 126;
          
          title = getString(293);
          // levelNames must hold at least one entry.
          if (levelNames.length > 1) {
            name = levelNames[0] + "-" + levelNames[(levelNames.length - 1)];
          } else {
            name = levelNames[0];
          }
          headerText = getString(296);
        }
      }
      else
      {
        bannerY = 127;
        
        args = new String[] { getString(i) };
        title = formatArgs(getString(290), args);
        
        name = args[0];
        headerText = getString(playerWon ? 299 : 294);
        
        buildLevelLabel(comboTimer);
        args[0] = textBuffer.toString();
        
        labelB = formatArgs(getString(289), args);
      }
      if (title != null) {
        startTickerText(title);
      }
      initScoreSlots();
      
      openDialog(3, 279, 0);
      setFirstMessageText(name.toUpperCase());
      bonusPending = false;
      bonusTimer = 0;
      panelImage = createSolidImage(16, 16, 654311423);
      
      startTone(0, 5, false);
      if (adaptiveFlag)
      {
        // columnIndex is read before advanceTurn and cellIndex after it. Their difference is what
        // phase 11 animates.
        columnIndex = toFixed(getReputation());
        cellCount = columnIndex;
        savedScore = reputation;
        bonusIndex2 = money;
        finishMatch(playerWon);
        cellIndex = toFixed(getReputation());
      }
      else
      {
        selectEntry(curDir, comboTimer);
      }
      needsRedraw = true;
    }
    if (opcode == 3) {
      // Drawables are released unless isOptionEnabled is 28 or 29.
      if ((nextScreen != 28) && (nextScreen != 29)) {
        releaseDrawables();
      }
    }
    if (opcode == 1)
    {
      handleMenuInput(frameDelta, false, 4);
      scrollTicker(0);
      
      int k = readKey();
      if (!tickPhase(frameDelta)) {
        needsRedraw = true;
      }
      // Confirm keys first fast-forward the phases; only when nothing is left does the screen move
      // on.
      if (((k == 18) || (k == 5) || (k == 11)) && 
        (!advanceToNextPhase())) {
        if (adaptiveFlag)
        {
          if (isLevelCleared()) {
            setPendingIndex(18);
          } else if (prepareAward(savedScore, curHue)) {
            setPendingIndex(30);
          } else {
            setPendingIndex(19);
          }
        }
        else
        {
          if (playerWon)
          {
            // A win with comboTimer 0 moves curDir on. A negative curDir is reset to 0 before
            // leaving through 16.
            if (comboTimer == 0) {
              curDir = cycleDirection(curDir);
            }
          }
          if (hasUnlocks()) {
            setPendingIndex(28);
          } else if (curDir >= 0) {
            setPendingIndex(29);
          } else {
            curDir = 0;
            setPendingIndex(16);
          }
        }
      }
    }
    if (opcode == 2)
    {
      if (needsRedraw | fullRepaint) {
        drawResultsPanel();
      }
      if (needsRedraw | fullRepaint)
      {
        drawTickerBar(291);
      }
      else
      {
        // Partial repaint: only the strip at y 291 is redrawn under a temporary clip, then the
        // caller's clip is restored.
        i = getClipX();
        int jj = getClipY();
        int m = getClipWidth();
        int n = getClipHeight();
        
        setClip(0, 291, screenWidth(), PngSpriteFont.getBaseLineHeight());
        
        sprites[119].drawGlyph(graphics, 2, 0, 286, 0);
        
        drawTickerBar(291);
        

        setClip(i, jj, m, n);
      }
    }
  }
}
