import javax.microedition.lcdui.Image;

public final class FontBank extends ScreenFlusher implements Renderable {
	static int state;
	static boolean active;
	static int cursor3;
	static int counter;
	static int[] constTable;
	static int[] values;
	static String message;
	static boolean enabled;
	static int viewX;
	static int viewY;
	static int viewWidth;
	static int viewHeight;
	static int scrollX;
	static int scrollY;
	static int scrollStep;
	static int tickCount;
	static int frameTime;
	static int lastTime;
	static Entity entity;
	static boolean isDead;
	static String labelKey;
	static String detailMessage;
	static short[] detailLines;
	static int[] menuOptions;
	static int optionsX;
	static int optionsY;
	static int[] bannerHeights;
	static boolean filtersEnabled;
	static PngSpriteFont activeFont;
	static boolean loaded;
	static boolean paused;
	static boolean wideLayout;
	static PngSpriteFont[] sprites;
	static PngSpriteFont[] sprites2;
	static PngSpriteFont[] frames2;
	static PngSpriteFont titleFont;
	static int curDir;
	static int[] imageIds;
	static int[] frameIndex2;
	static Image[] sourceImages;
	static int modelFlags;
	static Image[][] frameImageTable;
	static int halfSpan;
	static int spanDepth;
	static int tintColor;
	static byte scaleShift;
	static int stepX;
	static int startX;
	static int cycleLength;
	static int spanCount;
	static int[] segmentDx;
	static int[] segmentDy;
	static byte[] segmentFlags;
	static int[] pathPoints;
	static int[] colorRanges;
	static int[] triggerZones;
	static int[] blockZones;
	static int[][] itemIds;
	static int[][] itemTypes;
	static int[][] itemPositions;
	static int[][] itemValues;
	static int[][] itemOffsets;
	static int[][] itemParams;
	static int[][] modeLevels;
	static int currentIndex;
	static int[][][] layerA;
	static int[][][] layerB;
	static int[][] layerBCounts;
	static int[][][] animFrames;
	static int[][] modeTable;
	static int[][][] levelData;
	static int[][] levelRowCounts;
	static int polyGroupCount;
	static int[] polyCounts;
	static short[][][] modelPolys;
	static short[][] shortRows;
	static int paletteCount;
	static int[] paletteIds;
	static int[][] palettes;
	static byte[] paletteTypes;
	static int lightCount;
	static int[] lights;
	static int[] segmentLeft;
	static int[] segmentRight;
	static int markerCount;
	static byte[] markerTypes;
	static short[] markerValues;
	static short[] spanTiles;
	static byte[] segmentStyles;
	static byte[] segmentHeights;
	static byte[] segmentKinds;
	static int bossSprite;
	static int rightPanelX;
	static int headingStart;
	static int cameraHeadingX;
	static int leftPanelIdx;
	static int spriteBOffset;
	static int leftPanelX;
	static int leftPanelW;
	static int bladeCount;
	static int[][] bladeTable;
	static boolean flipX;
	static boolean[] enabledA;
	static boolean[] enabledB;
	static int[] pixelBuffer;
	static int[] thresholds;

	/**
	 * Reads entry id of resource "/11" strictly in file order. Every read, including those whose
	 * result is discarded, moves the stream on, so adding, removing or reordering a read misaligns
	 * every field after it.
	 */
	private static void loadModelData(int id) throws Exception {
		
		ScreenFlusher.openResource("/11");
		
		ScreenFlusher.selectEntry(id);

		imageIds = new int[16];

		imageIds[7] = ScreenFlusher.readByte() & 0xff;
		imageIds[8] = readColor();
		imageIds[9] = readColor();
		// Read only to keep the stream aligned; the value is not stored.
		readColor();
		imageIds[10] = readColor();
		imageIds[11] = readColor();
		imageIds[12] = readColor();
		imageIds[13] = readColor();
		modelFlags = ScreenFlusher.readShort();
		imageIds[2] = ScreenFlusher.readByte() & 0xff;
		imageIds[3] = ScreenFlusher.readByte() & 0xff;
		imageIds[4] = ScreenFlusher.readShort();
		imageIds[5] = ScreenFlusher.readShort();
		imageIds[6] = ScreenFlusher.readShort();
		halfSpan = ScreenFlusher.readShort();
		spanDepth = ScreenFlusher.readShort();
		// upper nibble of the next byte
		scaleShift = (byte) (((byte) (ScreenFlusher.readByte() & 0xff)
				& 0xf0) >> 4);
		// scaleShift is the upper nibble, so 0..15, and 0 throws ArithmeticException here. With
		// halfSpan 120 and scaleShift 4, stepX is 60 and startX is -90, giving steps centred at
		// -90, -30, 30 and 90.
		stepX = (halfSpan) * 2 / scaleShift;
		startX= -halfSpan + stepX / 2;
		readColor();
		tintColor = readColor();
		imageIds[14] = readColor();
		imageIds[15] = readColor();

		bladeCount = ScreenFlusher.readByte() & 0xff;

		if (bladeCount != 0) {
			bladeTable = new int[bladeCount][2];

			for (int i = 0; i < bladeCount; i++) {
				bladeTable[i][0] = ScreenFlusher.readShort();
				bladeTable[i][1] = ScreenFlusher.readShort();
			}
		}
		polyGroupCount = ScreenFlusher.readShort();

		if (polyGroupCount > 0) {
			polyCounts = new int[polyGroupCount];
			modelPolys = new short[polyGroupCount][][];
			shortRows = new short[polyGroupCount][];

			for (int i = 0; i < polyGroupCount; i++) {

					int j;

				// A count of j means j pairs, so 2*j shorts. A zero count leaves shortRows[i]
				// null.
				if ((j = ScreenFlusher.readByte() & 0xff) > 0) {
					shortRows[i] = new short[j * 2];

					for (int k = 0; k < shortRows[i].length; k++) {
						shortRows[i][k] = (short) ScreenFlusher.readShort();
					}
				}

				polyCounts[i] = ScreenFlusher.readByte() & 0xff;

				modelPolys[i] = new short[polyCounts[i]][];

				// Reset for each group. A kind-0 entry sets it, and later kind-2 entries in the
				// same group use its low byte.
				int offset = 0;

				for (int k = 0; k < polyCounts[i]; k++) {
					byte kind;
					if ((kind = (byte) (ScreenFlusher.readByte() & 0xff)) == 0) {
						modelPolys[i][k] = new short[4];
						modelPolys[i][k][0] = kind;
						modelPolys[i][k][1] = (short) (ScreenFlusher.readByte() & 0xff);
						modelPolys[i][k][2] = (short) (ScreenFlusher.readByte() & 0xff);
						modelPolys[i][k][3] = (short) (ScreenFlusher.readByte() & 0xff);

						// Packs the three bytes into a 24-bit value. Bytes 1, 2, 3 give 0x010203,
						// whose low byte is 3.
						offset = (modelPolys[i][k][1] << 16)
								+ (modelPolys[i][k][2] << 8)
								+ modelPolys[i][k][3];
					} else if (kind == 1) {
						modelPolys[i][k] = new short[5];
						modelPolys[i][k][0] = kind;
						modelPolys[i][k][1] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][2] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][3] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][4] = (short) ScreenFlusher.readShort();
					} else if (kind == 2) {
						// The fields are read out of index order, so the file order differs from
						// the array layout. Field 1 comes last in the file and carries the 0x1000
						// flag.
						modelPolys[i][k] = new short[11];
						modelPolys[i][k][0] = kind;
						modelPolys[i][k][2] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][4] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][3] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][5] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][7] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][6] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][8] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][10] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][9] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][1] = (short) ScreenFlusher.readShort();

						if ((modelPolys[i][k][1] & 4096) != 0) {
							markEnabledB(offset & 255);
						}
					} else if (kind == 3) {
						modelPolys[i][k] = new short[7];
						modelPolys[i][k][0] = kind;
						modelPolys[i][k][2] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][3] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][5] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][6] = (short) ScreenFlusher.readShort();
					} else if (kind == 6) {
						modelPolys[i][k] = new short[10];
						modelPolys[i][k][0] = kind;
						modelPolys[i][k][8] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][2] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][4] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][3] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][5] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][7] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][6] = (short) ScreenFlusher.readShort();
						modelPolys[i][k][1] = (short) ScreenFlusher.readShort();
						// Kind 6 always marks the low byte of field 8, with no flag test.
						markEnabledB(modelPolys[i][k][8] & 255);
					}
				}
			}
		}
		paletteCount = ScreenFlusher.readShort();

		if (paletteCount > 0) {
			paletteIds = new int[paletteCount];
			paletteTypes = new byte[paletteCount];
			palettes = new int[paletteCount][2];

			for (int i = 0; i < paletteCount; i++) {
				paletteIds[i] = ScreenFlusher.readShort();
				paletteTypes[i] = (byte) (ScreenFlusher.readByte() & 0xff);

				for (int k = 0; k < 2; k++) {
					palettes[i][k] = readColor();
				}
			}
		}
		lightCount = ScreenFlusher.readByte() & 0xff;

		if (lightCount > 0) {
			// Eleven ints per light. Slots 2 and 3 are not read and stay 0.
			lights = new int[lightCount * 11];
            for (int i = 0; i < lightCount; i++) {
				lights[i * 11 + 0] = readColor();
				lights[i * 11 + 1] = readColor();
				lights[i * 11 + 4] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 5] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 6] = ScreenFlusher.readShort();
				lights[i * 11 + 7] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 8] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 9] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 10] = ScreenFlusher.readByte() & 0xff;
			}
		}
		markerCount = ScreenFlusher.readShort();

		if (markerCount > 0) {
			markerTypes = new byte[markerCount];
			markerValues = new short[markerCount];

			for (int i = 0; i < markerCount; i++) {
				markerTypes[i] = (byte) (ScreenFlusher.readByte() & 0xff);
				markerValues[i] = (short) ScreenFlusher.readShort();
			}
		}
		cycleLength = ScreenFlusher.readShort();
		spanCount = ScreenFlusher.readByte() & 0xff;
		leftPanelIdx = imageIds[0] = ScreenFlusher.readByte() & 0xff;
		spriteBOffset = ScreenFlusher.readByte() & 0xff;
		leftPanelW = readSignedShort();
		leftPanelX = spriteBOffset;
		thresholds = new int[3];

		for (int i = 0; i < thresholds.length; i++) {
			thresholds[i] = toSeconds((ScreenFlusher.readByte() & 0xff) * (1000));
		}
		segmentDx = new int[cycleLength];
		segmentDy = new int[cycleLength];
		segmentFlags = new byte[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			int value;
			// Sign-extends the byte, so 250 becomes -6.
			if ((value = ScreenFlusher.readByte()) > (127)) {
				value -= 256;
			}
			segmentDx[i] = ScreenFlusher.toFixed(value);

			int packed;
			int sub;

			// bits 7..11 hold a signed 5-bit value, bits 0..6 the flags
			if ((sub = ((packed = ScreenFlusher.readShort()) >> 7) & 31) > (15)) {
				sub -= 32;
			}
			segmentDy[i] = ScreenFlusher.toFixed(sub);
			segmentFlags[i] = (byte) (packed & 127);
		}
		int countC;

		if ((countC = ScreenFlusher.readShort()) > 0) {
			pathPoints = new int[countC];

			for (int i = 0; i < pathPoints.length; i++) {
				pathPoints[i] = ScreenFlusher.readInt();
			}
		}
		int countD;

		if ((countD = ScreenFlusher.readShort()) > 0) {
			colorRanges = new int[countD * 2];

			for (int i = 0; i < colorRanges.length; i += 2) {
				colorRanges[i + 0] = ScreenFlusher.readInt();
				colorRanges[i + 1] = ScreenFlusher.readInt();
			}
		}
		segmentLeft = new int[cycleLength];
		segmentRight = new int[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			segmentLeft[i] = ScreenFlusher.readByte() & 0xff;
			segmentRight[i] = ScreenFlusher.readByte() & 0xff;
		}
		segmentKinds = new byte[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			segmentKinds[i] = (byte) (ScreenFlusher.readByte() & 0xff);
		}
		int total;

		// Rows of spanCount tiles, one row per segment. Tile t of segment s is at s*spanCount + t.
		spanTiles = new short[total = cycleLength * spanCount];

		for (int i = 0; i < total; i++) {
			spanTiles[i] = (short) ScreenFlusher.readShort();
		}
		segmentStyles = new byte[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			segmentStyles[i] = (byte) (ScreenFlusher.readByte() & 0xff);
		}
		segmentHeights = new byte[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			segmentHeights[i] = (byte) (ScreenFlusher.readByte() & 0xff);
		}
		bossSprite = ScreenFlusher.readByte() & 0xff;
		rightPanelX = ScreenFlusher.readByte() & 0xff;
		headingStart = readSignedShort();
		cameraHeadingX = headingStart;

		int count5;

		if ((count5 = readSignedShort()) > 0) {
			triggerZones = new int[count5 * 4];

			for (int i = 0; i < count5; i += 4) {
				triggerZones[i + 0] = readSignedShort();
				triggerZones[i + 1] = readSignedShort();
				triggerZones[i + 2] = readSignedShort();
				triggerZones[i + 3] = readSignedShort();
			}
		}

		int count6;

		if ((count6 = readSignedShort()) > 0) {
			blockZones = new int[count6 * 4];

			for (int i = 0; i < count6; i += 4) {
				blockZones[i + 0] = readSignedShort();
				blockZones[i + 1] = readSignedShort();
				blockZones[i + 2] = readSignedShort();
				blockZones[i + 3] = readSignedShort();
			}
		}
		ScreenFlusher.closeResource();

		// The sprites come from a second resource, opened only after "/11" is closed.
		ScreenFlusher.openResource("/7");

		loadSprite2(bossSprite, false);
		loadSprite2(leftPanelIdx, false);

		ScreenFlusher.closeResource();

		// Needs the direction tables for curDir, so loadLevelTables must have run and kept them.
		// With spanCount 8, a slot of 2 overwrites index 23, the last tile of that row, with
		// 4096+i.
		if (flipX) {
			for (int i = 0; i < modeTable[curDir][currentIndex]; i++) {
				int slot = animFrames[curDir][currentIndex][i * 6 + 3];

				spanTiles[(slot + 1) * spanCount - 1] = (short) (4096
						+ i);
			}
		}
	}
	/**
	 * The pixels are copied out first so the source image can be dropped and memory freed before
	 * the strip images are built.
	 */
	private static void buildFrameImage(int which) {
		grabPixels(sourceImages[which], frameIndex2, 0, 64, 0, 0, 64, 16);

		sourceImages[which] = null;

		ScreenFlusher.freeMemory();

		buildFrameImages(frameIndex2, frameImageTable[which],
				25,
				1400,
				imageIds[5],
				imageIds[6],
				imageIds[4]);
	}
	/**
	 * Builds one 1-pixel-high image per width, from minWidth to maxWidth in steps of 16. For
	 * 25..1400 that is 86 images (25 to 1385), so dst needs at least 86 slots.
	 */
	private static void buildFrameImages(int[] src, Image[] dst, int minWidth, int maxWidth, int globalFade, int fadeStart, int stepPixels) {
		int dstPos = 0;

		for (int w = minWidth; w <= maxWidth; w += 16) {
			int brightness = 0;

			if (w >= fadeStart) {
				// The shift binds looser than the minus, so this is (w - fadeStart) << 7. The
				// image darkens linearly towards -128 at maxWidth.
				brightness = -((w - fadeStart << 7) / (maxWidth - fadeStart));
			} else if (w <= globalFade) {
				// Brightens linearly up to +64 at minWidth.
				brightness = (w - globalFade << 6) / (minWidth - globalFade);
			}

			int normalized;
			int baseRow;
			// A stepPixels of 0 throws. With w 41 and stepPixels 100: 6243*15/100 = 936, and 936 %
			// 16 = 8.
			int rowOffset = (baseRow = (normalized = 256000 / w) * 15 / stepPixels) % 16;

			fillRowPixels(src, pixelBuffer, w, rowOffset, 1, brightness);

			dst[dstPos++] = Image.createRGBImage(pixelBuffer, w, 1, false);
		}
	}
	private static void fillRowPixels(int[] src, int[] dst, int width, int startRow, int count, int brightness) {
		// 8.8 fixed point: 64 source pixels (64<<8 = 16384) are stretched across width. For a
		// width of 128 the stride is 128, half a source pixel per output pixel.
		int stride = 16384 / width;

		for (int r = 0; r < count; r++) {
			int row;

			// Wraps the row into 0..15. dst must hold width*count ints.
			for (row = startRow + r; row >= 16; row -= 16) {
			}

			int pos = 64 * row << 8;

			int dstIndex = r * width;

			for (int x = 0; x < width; x++) {
				int pixel = src[pos >> 8];

				// The last pixel of a 64-wide row is not blended, so the blend never reads into
				// the next row.
				if (((pos >> 8) + 1) % 64 != 0) {
					int next;

					pixel = blendColor(next = src[(pos >> 8) + 1],
							pixel,
							pos & 255);
				}

				dst[dstIndex + x] = brightenColor(pixel, brightness);

				pos += stride;
			}
		}
	}
	/**
	 * Nine entries of resource "/12" are read, one per direction index.
	 */
	private static void loadLevelTables() {
		layerA = new int[9][][];
		layerB = new int[9][][];
		layerBCounts = new int[9][];
		animFrames = new int[9][][];
		modeTable = new int[9][];
		levelData = new int[9][][];
		levelRowCounts = new int[9][];
		itemIds = new int[9][];
		itemTypes = new int[9][];
		itemPositions = new int[9][];
		itemValues = new int[9][];
		itemOffsets = new int[9][];
		itemParams = new int[9][];
		modeLevels = new int[9][];

		ScreenFlusher.openResource("/12");

		for (int m = 0; m < 9; m++) {
			ScreenFlusher.selectEntry(m);

			int count = ScreenFlusher.readByte() & 255;

			itemIds[m] = new int[count];
			itemTypes[m] = new int[count];
			itemPositions[m] = new int[count];
			itemValues[m] = new int[count];
			itemOffsets[m] = new int[count];
			itemParams[m] = new int[count];
			modeLevels[m] = new int[count];

			for (int n = 0; n < count; n++) {
				itemIds[m][n] = ScreenFlusher.readShort();
				itemTypes[m][n] = ScreenFlusher.readByte() & 255;
				itemPositions[m][n] = ScreenFlusher.readShort();
				itemValues[m][n] = ScreenFlusher.readInt();
				// The short cast makes this field signed, unlike itemIds, itemPositions and
				// itemParams.
				itemOffsets[m][n] = (short) ScreenFlusher.readShort();
				itemParams[m][n] = ScreenFlusher.readShort();
				modeLevels[m][n] = ScreenFlusher.readInt();
			}
			int levels;

			levels = ScreenFlusher.readByte() & 255;

			layerA[m] = new int[levels][9];
			layerB[m] = new int[levels][];
			layerBCounts[m] = new int[levels];
			animFrames[m] = new int[levels][];
			modeTable[m] = new int[levels];
			levelData[m] = new int[levels][];
			levelRowCounts[m] = new int[levels];

			for (int lv = 0; lv < levels; lv++) {
				layerA[m][lv][0] = ScreenFlusher.readByte() & 255;
				layerA[m][lv][1] = ScreenFlusher.readShort();
				layerA[m][lv][2] = ScreenFlusher.readShort();
				layerA[m][lv][3] = ScreenFlusher.readShort();
				layerA[m][lv][4] = ScreenFlusher.readByte() & 255;
				layerA[m][lv][5] = ScreenFlusher.readByte() & 255;
				layerA[m][lv][6] = ScreenFlusher.readByte() & 255;
				layerA[m][lv][7] = ScreenFlusher.readByte() & 255;
				layerA[m][lv][8] = ScreenFlusher.readByte() & 255;

				int bCount;

				bCount = ScreenFlusher.readByte() & 255;

				layerBCounts[m][lv] = bCount;

				layerB[m][lv] = new int[bCount * 3];

				for (int j = 0; j < bCount; j++) {
					layerB[m][lv][j * 3 + 0] = ScreenFlusher.readShort();
					layerB[m][lv][j * 3 + 1] = ScreenFlusher.readByte() & 255;
					layerB[m][lv][j * 3 + 2] = ScreenFlusher.readShort();
				}

				int aCount;

				aCount = ScreenFlusher.readByte() & 255;

				modeTable[m][lv] = aCount;

				animFrames[m][lv] = new int[aCount * 6];

				for (int k = 0; k < aCount; k++) {
					animFrames[m][lv][k * 6 + 0] = ScreenFlusher.readByte() & 255;
					animFrames[m][lv][k * 6 + 1] = (short) ScreenFlusher.readShort();
					animFrames[m][lv][k * 6 + 2] = ScreenFlusher.readByte() & 255;
					animFrames[m][lv][k * 6 + 3] = (short) ScreenFlusher.readShort();
					animFrames[m][lv][k * 6 + 4] = (short) ScreenFlusher.readShort();
					// Slot 5 is not read from the file and starts at 0.
					animFrames[m][lv][k * 6 + 5] = 0;
				}
				int lCount;

				// When the count is 0, levelData stays null and levelRowCounts stays 0.
				if ((lCount = ScreenFlusher.readByte() & 255) > 0) {
					levelRowCounts[m][lv] = lCount;

					levelData[m][lv] = new int[lCount * 5];

					for (int k = 0; k < lCount; k++) {
						levelData[m][lv][k * 5 + 0] = ScreenFlusher.readByte() & 255;
						levelData[m][lv][k * 5 + 1] = (short) ScreenFlusher.readShort();
						levelData[m][lv][k * 5 + 2] = (short) ScreenFlusher.readShort();
						levelData[m][lv][k * 5 + 3] = (short) ScreenFlusher.readShort();
						levelData[m][lv][k * 5 + 4] = 0;
					}
				}
			}
		}

		ScreenFlusher.closeResource();

		// only the tables of the current direction are kept
		if (!isDead) {
			for (int m = 0; m < 9; m++) {
				if (m != curDir) {
					layerA[m] = (int[][]) null;
					layerB[m] = (int[][]) null;
					layerBCounts[m] = null;
					animFrames[m] = (int[][]) null;
					modeTable[m] = null;
                    levelData[m] = (int[][]) null;
                    levelRowCounts[m] = null;
					itemIds[m] = null;
					itemTypes[m] = null;
					itemPositions[m] = null;
					itemValues[m] = null;
					itemOffsets[m] = null;
					itemParams[m] = null;
					modeLevels[m] = null;
				}
			}
		}
		isDead = false;
	}
	private static void markEnabledB(int index) {
		enabledB[index] = true;
	}
	private static void loadFrame2(int which, boolean full) throws Exception {
		frames2[which] = createSpriteFrame(which,
				full,
				0,
				-1);
	}
	private static void releaseFrame2(int which) {
		frames2[which] = null;
	}
	private static void enableA(int slot) {
		// Negative slots are ignored.
		if (slot < 0) {
			return;
		}
		enabledA[slot] = true;
	}
	private static PngSpriteFont createSpriteFrame(int which, boolean full, int minWidth, int maxWidth) {
		PngSpriteFont sprite;

		(sprite = new PngSpriteFont())
				.drawImage(ScreenFlusher.loadSpriteData(which), 0);

		// Only a full load builds every image and frees the decode buffers. Otherwise the buffers
		// stay held.
		if (full) {
			for (int n = 0; n < sprite.imageCount; n++) {
				sprite.buildImages(n,
						minWidth,
						maxWidth,
						-1);
			}
			sprite.releaseBuffers();
		}
		return sprite;
	}
	private static void loadSprite2(int which, boolean full) {
		sprites2[which] = createSpriteFrame(which,
				full,
				0,
				-1);
	}
	private static void resetSprite2(int which) {
		sprites2[which].buildImages(0,
				0,
				-1,
				-1);
		sprites2[which].releaseBuffers();
	}
	private static void setSpriteOffset(int which, int offset) {
		sprites2[which].cacheGlyphImages(0, offset);
		sprites2[which].releaseBuffers();
	}
	private static void releaseSprite2(int which) {
		sprites2[which] = null;
	}
	private static void setHeaderItems(int titleKey, int[] options) {
		setHeaderText(titleKey, -1, options);
	}
	private static void setHeaderText(int titleKey, int descriptionKey, int[] options) {
		// These defaults apply when there is no description. With one, x moves down and y shrinks
		// by spacing per wrapped line.
		int x = 102;
		int y = 134;

		if (titleKey != -1) {
			labelKey = sprites[1].wrapString(getString(titleKey), 230);
		} else {
			labelKey = null;
		}

		if (descriptionKey != -1) {
			int spacing = PngSpriteFont.getBaseLineHeight() + sprites[1].lineSpacing;

			detailMessage = ScreenFlusher.loadText(descriptionKey);
			detailLines = sprites[1].wrapLines(detailMessage, 230);

			// detailLines[0] is the wrapped line count, and drawMenuScreen relies on it too.
			x = 102 + spacing * detailLines[0];
			y = 134 - spacing * detailLines[0];
		} else {
			detailMessage = null;
		}

		menuOptions = options;

		int spacing = 0;

		for (int i = 0; i < menuOptions.length; i++) {
			sprites[2]
					.measureText(ScreenFlusher.loadText(menuOptions[i]));
		}
		// Makes the next isBannerFinished call restart the banner heights from 0.
		filtersEnabled = true;

		cursor3 = 0;

		setOptions(options);

		optionsX = measureOptions();
		// Centres the options in the space left below the text. With spacing 20, two lines and an
		// options height of 60: x is 142, y is 94, and optionsY is 142 + 17 = 159.
		optionsY = x
				+ ((y - getOptionsHeight()) >> 1);
	}
	private static boolean updateCursor() {
		drawPanel(ScreenFlusher.backgroundId, true,
				wideLayout ? 0 : 1);
		return isBannerFinished();
	}
	private static void drawMenuScreen() {
		clearScreen(512);
		drawBackdrop();

		if (labelKey != null) {
			sprites[1].setPalette(1);
			sprites[1].drawString(ScreenFlusher.graphics, labelKey, ScreenLayout.titleX, 78, 17);
		}
		if (detailMessage != null) {
			sprites[1].setPalette(2);
			sprites[1].drawLines(ScreenFlusher.graphics, detailMessage, detailLines, ScreenLayout.bodyX, 108, 0, detailLines[0], 17);
		}
		sprites[1].setPalette(1);

		drawOptions(optionsX, optionsY);
	}
	private static void fillBuffer(int x, int y, int w, int h, int rgb) {
		try {
			// pixelBuffer must hold w*h ints. Any exception, including an overrun, is swallowed
			// and nothing is drawn.
			for (int i = w * h - 1; i >= 0; i--) {
				pixelBuffer[i] = 0x00000000 | rgb;
			}
			ScreenFlusher.drawRgb(pixelBuffer, 0, w, x, y, w, h, true);
			return;
		} catch (Exception e) {
			return;
		}
	}
	private static boolean isBannerFinished() {
		// Allocated on first use.
		if (bannerHeights == null) {
			bannerHeights = new int[3];
		}
		if (filtersEnabled) {
			bannerHeights[0] = 0;
			bannerHeights[1] = 0;
			bannerHeights[2] = 0;

			filtersEnabled = false;
		}
		// Finished once the third height reaches 156.
		if (bannerHeights[2] >= 156) {
			return true;
		}
		return false;
	}
}
