import javax.microedition.lcdui.Image;

public final class FontBank extends ScreenFlusher implements Renderable
{
    static boolean backgroundFlag;
    static int state;
    static int busyCount;
    static int centerIndex;
    static String itemLabels[];
    static int blockCounter;
    static final int boardLayoutB[];
    static int carGrid[];
    static int itemStateB;
    static int itemStateC;
    static int itemStateD;
    static int itemStateE;
    static int itemStateF;
    static String lastString;
    static int actionZ;
    static PngSpriteFont arrowSprite;
    static int pendingCount;
    static int itemCount2;
    static int eventType;
    static int boardLayoutBSel;
    static int boardLayoutESel;
    static int carCount;
    static int categoryLevel;
    static int difficulty;
    static int animPhase;
    static int cursorStep;
    static int drawMessage;
    static Image backgroundImage;
    static int menuEntries[];
    static PngSpriteFont frameOverlay;
    static int drawSparks;
    private static String itemNames[];
    private static String itemKeys[];
    static final int frameCounts[];
    static boolean isDead;
    static int[] slotIds;
    static boolean active;
    static boolean boardLayoutFSel;
    static String resourcePath;
    static PngSpriteFont sprites[];
    static PngSpriteFont sprites2[];
    static RenderGate player;
    static RenderGate carList[];
    static int mainSpriteId;
    static int secondSpriteId;
    static int shadowSpriteId;
    static int trailSpriteId;
    static int paletteId;
    static boolean blockedFlag;
    static int difficulty4;
    static int[] biTable;
    static int gameMode;
    static boolean busy;
    static Image iconImage;

    /**
     * Overlays every part of glyph idFrame onto the ARGB buffer out, which has row stride width.
     * Part offsets are shifted by -x and -y. There is no clipping, so every part must fall inside
     * out.
     */
    private static int[] drawSpriteInto(int[] out, PngSpriteFont fnt, int idFrame, int x, int y, int width)
    {
        int nFrame = fnt.getGlyphChar(idFrame);
        for(int iFrame = 0; iFrame < nFrame; iFrame++)
        {
            int idx = fnt.getGlyphFrame(idFrame, iFrame);
            int ox = (fnt.getGlyphOffsetX(idFrame, iFrame) - x);
            int oy = (fnt.getGlyphOffsetY(idFrame, iFrame) - y);
            int flags = fnt.getGlyphFlags(idFrame, iFrame);
            int w = fnt.getGlyphWidth(idFrame, iFrame);
            int h = fnt.getGlyphHeight(idFrame, iFrame);
            // bit 0 mirrors horizontally, bit 1 vertically
            boolean xr = (flags & 1) != 0;
            boolean yr = (flags & 2) != 0;

            if(fnt.decodedPixels != null)
            {
                fnt.getFrameData(idx);
            }
            else
            {
                Image img = fnt.getImage(idx, fnt.currentPalette);
                if(img != null)
                    copyImageRows(img, biTable, 0, w, 0, 0, w, h);
            }

            int ii = 0;
            // For a vertical mirror, destination rows are walked bottom-up while source rows in
            // biTable are still read top-down, so ii always advances by w per row.
            int i0 = yr ? h - 1 : 0;
            int i1 = yr ? -1 : h;
            int is = yr ? -1 : 1;
            for(int ry = i0; ry != i1; ry += is)
            {
                int outIdx = (oy + ry) * width + ox;
                if (!xr)
                {
                    int rx = w;
                    while (rx-- > 0)
                    {
                        // Any pixel with nonzero alpha replaces the destination outright, with no
                        // blending.
                        if((biTable[ii] & 0xFF000000) != 0) // skip fully transparent pixels
                            out[outIdx] = biTable[ii];
                        outIdx++;
                        ii++;
                    }
                }
                else
                {
                    // For a horizontal mirror, each source row is read from its last pixel.
                    // Setting ii to so + 1 afterwards equals ii + w.
                    int so = ii + w - 1;
                    for(int rx = 0; rx < w; rx++)
                    {
                        if((biTable[so - rx] & 0xFF000000) != 0) // skip fully transparent pixels
                            out[outIdx] = biTable[so - rx];
                        outIdx++;
                    }
                    ii = so + 1;
                }
            }
        }
        return out;
    }

    private static Image loadImage(int resId)
            throws Exception
    {
        byte b[] = ScreenFlusher.readResource(resId);
        Image image = Image.createImage(b, 0, b.length);
        ScreenFlusher.flushBuffers();
        return image;
    }

    // Reads the pixels packed at width w, then spreads the rows out to a scan length of dw.
    private static void copyImageRows(Image src, int drawimg[], int dx, int dw, int sx, int sy, int w, int h)
    {
        // The source is read packed at width w from index 0; when dw is larger than w, the rows
        // are then moved out to stride dw, starting at offset dx.
        src.getRGB(drawimg, 0, w, sx, sy, w, h);
        dx = (dw - w) * h + dx;
        // When dw equals w and dx is 0, the packed layout is already final. drawSpriteInto always
        // takes this path.
        if(dx == 0)
            return;
        dw -= w;
        // Rows are moved last-first. Each row goes to an equal or higher index, so this order
        // never overwrites a row that has not been moved yet. Example: w=2, dw=3, h=2, dx=0 puts
        // row 1 at 3..4 and row 0 at 0..1.
        for(int j1 = h - 1; j1 >= 0; j1--)
        {
            dx -= dw;
            for(int k1 = 0; k1 < w; k1++)
            {
                drawimg[dx + (j1 * w + k1)] = drawimg[j1 * w + k1];
                drawimg[j1 * w + k1] = 0;
            }

        }

    }

    private static void initSlots()
    {
        int count=1;
        // Modes not listed here keep one slot.
        switch(gameMode)
        {
            case 0:
                count=8;
                break;

            case 3:
                count=1;
                break;

            case 5:
                count=1;
                break;

            case 6:
                count=1;
                break;

            case 1:
                // In mode 1, difficulty4 == 3 takes priority over blockedFlag.
                if(difficulty4 == 3)
                    count = 8;
                else
                if(blockedFlag)
                    count = 2;
                else
                    count = 1;
                break;

            case 4:
                count = 2;
                break;

            case 2:
                count = 4;
                break;
        }
        carList = new RenderGate[count];
        slotIds = new int[count];
        for(int i = 0; i < carList.length - 1; i++)
        {
            carList[i] = new RenderGate();
        }
    }

    private static String getString2(int i)
    {
        String s = ScreenFlusher.readString(i);
        return s;
    }

    private static void initNames(int i)
    {
        itemNames = new String[i];
        itemKeys = new String[i];
        boolean sourceNameIndex[] = new boolean[i];
        ScreenFlusher.seedRandom(ScreenFlusher.nextRandomSeed());
        for(int carIndex = 0; carIndex < itemNames.length - 1; carIndex++)
        {
            // The scan from a random start finds the next unused string, wrapping around. This
            // gives a random order without repeats while unused strings remain.
            int nameIndex = ScreenFlusher.randomInt(0, i);
            for(int nameStart = 0; nameStart < itemNames.length; nameStart++)
            {
                int j1 = (nameIndex + nameStart) % i;
                if(!sourceNameIndex[j1])
                {
                    String srcName = null;
                    srcName = getString2(398 + j1);
                    itemNames[carIndex] = srcName;
                    sourceNameIndex[j1] = true;
                    break;
                }
            }

            String destName = null;
            destName = getString2(398 + carIndex);
            // Unlike itemNames, itemKeys keeps the strings in their fixed order, by slot index.
            itemKeys[carIndex] = destName;
        }
    }

    private static void setName(int i, int j)
    {
        String srcName = null;
        if(itemNames == null)
            itemNames = new String[1];
        srcName = getString2(j);
        itemNames[i] = srcName;
    }

    private static void initSlotItems()
    {
        for(int i = 0; i < carList.length - 1; i++)
        {
            carList[i] = new RenderGate();
            carList[i].index = i;
            carList[i].setCarSlot(i);
            // itemNames must have at least carList.length - 1 entries. The names are matched to
            // slots by index.
            carList[i].label = itemNames[i];
        }

    }

    private static void linkSprites()
            throws Exception
    {
        sprites2[mainSpriteId].setPalette(paletteId);
        if(secondSpriteId != -1)
        {
            // Frames are copied into the second sprite before either one builds its images, so
            // both are built from the same frames with the same palette.
            copyFrames(sprites2[mainSpriteId], sprites2[secondSpriteId]);
            sprites2[secondSpriteId].setPalette(paletteId);
        }
        sprites2[mainSpriteId].setPalette(paletteId);
        sprites2[mainSpriteId].buildImages(paletteId, 0, -1, -1);
        if(secondSpriteId != -1)
        {
            sprites2[secondSpriteId].setPalette(paletteId);
            sprites2[secondSpriteId].buildImages(paletteId, 0, -1, -1);
        }
        sprites2[trailSpriteId].setPalette(0);
        sprites2[trailSpriteId].buildImages(0, 0, -1, -1);
        sprites2[shadowSpriteId].setPalette(0);
        sprites2[shadowSpriteId].buildImages(0, 0, -1, -1);
        RenderGate.mainSprite = sprites2[mainSpriteId];
        if(secondSpriteId != -1)
            RenderGate.secondSprite = sprites2[secondSpriteId];
        RenderGate.shadowSprite = sprites2[shadowSpriteId];
        RenderGate.trailSprite = sprites2[trailSpriteId];
        RenderGate.hudSprite = sprites2[103];
        RenderGate.edgeSprite = sprites2[101];
        // player must already be set, and player.lane must index into frameCounts.
        RenderGate.frameDelay = frameCounts[player.lane];
    }

    private static void initSpriteLayout()
            throws Exception
    {
        int src_lane = mainSpriteId;
        int dst_lane = secondSpriteId;
        int i2 = sprites2[src_lane].menuItems;
        // Cars take consecutive palettes starting from a random one, wrapping modulo i2. Example:
        // i2=5, i3=3 gives 3, 4, 0, 1, 2. Colours repeat only when there are more cars than
        // palettes. i2 must be above zero.
        int i3 = ScreenFlusher.randomInt(0, i2);
        for(int i4 = 0; i4 < carList.length - 1; i4++)
        {
            int i5 = (i3 + i4) % i2;
            sprites2[src_lane].setPalette(i5);
            if(dst_lane != -1)
                sprites2[dst_lane].setPalette(i5);
            // Each car uses two sprite slots, 2*i4 and 2*i4+1. With eight slots, i4 runs 0..6 and
            // fills slots 0..13, below the fixed slots 15 to 17.
            int j5 = i4 * 2;
            buildSprite(j5, src_lane, 4, dst_lane, 4, false);
            buildSprite(j5 + 1, src_lane, 1, dst_lane, 1, false);
        }

        buildSimpleSprite(15, 103, 4);
        buildSimpleSprite(16, 103, 1);
        buildSimpleSprite(17, 101, 4);
    }

    private static void initMenuSprites()
            throws Exception
    {
        sprites2[18].setPalette(0);
        buildSimpleSprite(18, 18, 0);
        buildSimpleSprite(19, 18, 1);
        buildSimpleSprite(20, 18, 2);
        buildSimpleSprite(21, 18, 3);
    }

    private static void loadStage()
            throws Exception
    {
        busy = false;
        // Each call runs only the step for the current state, so loading is spread over many
        // calls.
        switch(state)
        {
        case 0:
            PngSpriteFont.rotateBuffer = null;
            prepareLoading(true);
            return;

        case 1:
            ScreenFlusher.openStream(resourcePath, 1);
            isDead = true;
            startAnim();
            return;

        case 2:
            ScreenFlusher.showMessage("/8");
            ScreenFlusher.clearCanvas();
            // biTable shares PngSpriteFont.pixelBuffer rather than owning its own array. The
            // buffer must hold at least 14 rows of screen width.
            biTable = PngSpriteFont.pixelBuffer;
            for(int i = 0; i < 14 * ScreenFlusher.screenWidth(); i++)
                biTable[i] = 0x99000000;

            iconImage = Image.createRGBImage(biTable, ScreenFlusher.screenWidth(), 14, true);

            initBackdrop();
            return;

        case 3:
            ScreenFlusher.showMessage("/7");
            return;

        case 4:
            sprites2[1] = createSprite(1, 3, 255, true, true);
            sprites2[2] = createSprite(2, 1, 255, true, true);
            sprites2[3] = createSprite(3, 1, 255, true, true);
            sprites2[4] = createSprite(4, 1, 255, true, true);
            sprites2[99] = createSprite(99, 1, 255, true, true);
            sprites2[100] = createSprite(100, 1, 255, true, true);
            sprites2[104] = createSprite(104, 1, 255, true, true);
            sprites2[105] = createSprite(105, 1, 255, true, true);
            sprites2[106] = createSprite(106, 1, 255, true, true);
            sprites2[114] = createSprite(114, 1, 255, true, false);
            sprites2[119] = createSprite(119, 1, 255, true, true);
            sprites2[120] = createSprite(120, 1, 255, true, true);
            sprites2[121] = createSprite(121, 1, 255, true, true);
            sprites2[122] = createSprite(122, 1, 255, true, true);
            sprites2[123] = createSprite(123, 1, 255, true, true);
            sprites2[124] = createSprite(124, 1, 255, true, true);
            sprites2[125] = createSprite(125, 1, 255, true, false);
            sprites2[126] = createSprite(126, 1, 255, true, true);
            sprites2[127] = createSprite(127, 1, 255, true, true);
            sprites2[128] = createSprite(128, 1, 255, true, true);
            sprites2[129] = createSprite(129, 1, 255, true, true);
            sprites2[130] = createSprite(130, 1, 255, true, true);
            // boardLayoutB holds records of 5 ints. Field 1 is a sprite id, or -1 when there is
            // none. releaseResources walks the same records, so the two loops must stay in step.
            for(int idx = 0; idx < boardLayoutB.length; idx += 5)
            {
                int miniSpr = boardLayoutB[idx + 1];
                if(miniSpr != -1)
                    sprites2[miniSpr] = createSprite(miniSpr, 1, 255, true, true);
            }

            sprites2[139] = createSprite(139, 1, 255, false, false);
            sprites2[140] = createSprite(140, 1, 255, true, true);
            sprites2[141] = createSprite(141, 1, 255, true, true);
            sprites2[142] = createSprite(142, 1, 255, true, true);
            sprites2[143] = createSprite(143, 1, 255, true, true);
            sprites2[144] = createSprite(144, 1, 255, false, false);
            sprites2[145] = createSprite(145, 1, 255, true, true);
            sprites2[151] = createSprite(151, 1, 255, true, true);
            sprites2[152] = createSprite(152, 1, 255, true, true);
            sprites2[153] = createSprite(153, 7, 255, true, true);
            initParticles();
            return;

        case 5:
            ScreenFlusher.clearCanvas();
            return;

        case 6:
            setupHud();
            // releaseResources sets these same option ids back to other values, so the two lists
            // must change together.
            ScreenFlusher.setOption(false, 50, 8);
            ScreenFlusher.setOption(false, 52, 10);
            ScreenFlusher.setOption(false, 54, 12);
            ScreenFlusher.setOption(false, 56, 14);
            ScreenFlusher.setOption(false, 53, 11);
            return;

        case 7:
            loadLevel(0);
            return;

        case 8:
            ScreenFlusher.showMessage("/4");
            return;

        case 9:
            sprites[0] = createSprite(0, 1, 255, true, true);
            sprites[1] = createSprite(1, 7, 255, true, true);
            sprites[2] = createSprite(2, 15, 255, true, true);
            return;

        case 10:
            {
                short glyphs[] = (short[])ScreenFlusher.getPayload(4);
                sprites[0].loadGlyphMap(glyphs);
                short glyphs2[] = (short[])ScreenFlusher.getPayload(5);
                sprites[1].loadGlyphMap(glyphs2);
                short glyphs3[] = (short[])ScreenFlusher.getPayload(6);
                sprites[2].loadGlyphMap(glyphs3);
                return;
            }

        case 11:
            ScreenFlusher.clearCanvas();
            return;

        case 12:
            ScreenFlusher.showMessage("/6");
            return;

        case 13:
            // Every sprite id loaded here is removed in releaseResources.
            Cursor.loadSprite("/6", 5);
            Cursor.loadSprite("/6", 7);
            Cursor.loadSprite("/6", 8);
            Cursor.loadSprite("/6", 9);
            Cursor.loadSprite("/6", 18);
            Cursor.loadSprite("/6", 19);
            Cursor.loadSprite("/6", 20);
            return;

        case 14:
            ScreenFlusher.clearCanvas();
            break;

        default:
            break;
        }
    }

    private static void releaseResources()
            throws Exception
    {
        clearItems();
        arrowSprite = null;
        // This list of slots must match the one created in state 4 of loadStage; a slot missing
        // here stays loaded.
        sprites2[1] = null;
        sprites2[2] = null;
        sprites2[3] = null;
        sprites2[4] = null;
        sprites2[99] = null;
        sprites2[100] = null;
        sprites2[104] = null;
        sprites2[105] = null;
        sprites2[106] = null;
        sprites2[114] = null;
        sprites2[119] = null;
        sprites2[120] = null;
        sprites2[121] = null;
        sprites2[122] = null;
        sprites2[123] = null;
        sprites2[124] = null;
        sprites2[125] = null;
        sprites2[126] = null;
        sprites2[127] = null;
        sprites2[128] = null;
        sprites2[129] = null;
        sprites2[130] = null;
        sprites2[139] = null;
        sprites2[140] = null;
        sprites2[141] = null;
        sprites2[142] = null;
        sprites2[143] = null;
        sprites2[144] = null;
        sprites2[145] = null;
        sprites2[151] = null;
        sprites2[152] = null;
        sprites2[153] = null;
        backgroundImage = null;
        menuEntries = null;
        frameOverlay = null;
        for(int idx = 0; idx < boardLayoutB.length; idx += 5)
        {
            int miniSpr = boardLayoutB[idx + 1];
            if(miniSpr != -1)
                sprites2[miniSpr] = null;
        }

        initCars();
        releaseMenu();
        clearMessages();
        clearLevel();
        clearTextInput();
        ScreenFlusher.setOption(false, 50, 1);
        ScreenFlusher.setOption(false, 52, 3);
        ScreenFlusher.setOption(false, 54, 4);
        ScreenFlusher.setOption(false, 56, 2);
        ScreenFlusher.setOption(false, 53, 5);
        Cursor.removeSprite(5);
        Cursor.removeSprite(7);
        Cursor.removeSprite(8);
        Cursor.removeSprite(9);
        Cursor.removeSprite(18);
        Cursor.removeSprite(19);
        Cursor.removeSprite(20);
        ScreenFlusher.flushBuffers();
    }

    private static int readColor()
            throws Exception
    {
        // Java evaluates the operands left to right, so the bytes are read as red, green, blue.
        // Alpha is forced opaque. Example: bytes 0x12, 0x34, 0x56 give 0xFF123456.
        return 0xff000000 | (ScreenFlusher.readByte() & 0xff) << 16 | (ScreenFlusher.readByte() & 0xff) << 8 | ScreenFlusher.readByte() & 0xff;
    }

    // Converts a 16-bit two's complement value to a signed int.
    private static int readSignedShort()
    {
        int value = ScreenFlusher.readShort();
        int signed;
        // Only the low 16 bits count, so this gives the same result whether readShort sign-extends
        // or not. Example: 0xFFFE gives ((0x0001) + 1) * -1 = -2, and 0x8000 gives -32768.
        if((value & 0x8000) >> 15 == 1)
        {
            signed = ((~value & 0x7fff) + 1) * -1;
        }
        else
        {
            signed = value & 0x7fff;
        }
        return signed;
    }
}
