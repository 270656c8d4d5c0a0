/*
 * Parses a little-endian sprite bank (frames, parts, glyphs, animation steps, animations, then
 * palettes and packed indexed pixels) and draws glyphs built from offset parts. Each part is a
 * decoded bitmap, a cached Image or a primitive shape. The same glyphs serve as a bitmap font:
 * setGlyphMap installs a character hash and derives metrics from glyph 0, and the text methods
 * measure, wrap and draw strings with bold, underline and palette escapes. Static fields are
 * shared by every instance, including several scratch buffers that each call overwrites. load must
 * come before drawing, and setGlyphMap after load.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps the parsed tables in parallel arrays indexed by frame, part, glyph and animation step.
 * Glyphs reach their parts through glyphPartOffsets, and animations reach their steps through
 * animFrameOffsets.
 */
public final class PngSpriteFont {
  protected static final byte[] pngSignature = new byte[] { -119, 80, 78, 71,
                                                            13, 10, 26, 10 };
  protected static final byte[] chunkTypeIhdr = new byte[] { 73, 72, 68, 82 };
  protected static final byte[] chunkTypePlte = new byte[] { 80, 76, 84, 69 };
  protected static final byte[] chunkTypeTrns = new byte[] { 116, 82, 78, 83 };
  protected static final byte[] chunkTypeIdat = new byte[] { 73, 68, 65, 84 };

  protected static final byte[] ihdrTail;
  protected static final byte[] iendTail;
  static final byte[] zlibHeader;

  public static int[] crcTable;

  int lastIndex = -1;

  /**
   * Results of the last measureText call. Being static, they are shared by every instance and
   * overwritten by the next measurement, including the one drawString makes for a non-zero anchor.
   */
  static int textMaxWidth;
  static int textHeight;
  static byte[] sharedData;
  /**
   * Initialized from sharedData when each instance is constructed, so a later assignment to
   * sharedData does not change it.
   */
  private byte[] defaultData = sharedData;

  private short[][] glyphMap; // char, index pairs per bucket
  /**
   * Divisor in mapChar's hash. setGlyphMap must set it to a positive value before mapChar runs,
   * because a zero makes the modulus throw ArithmeticException.
   */
  private short glyphMapBuckets;

  /**
   * Set by initMetrics from glyph 0. measureText and drawString add lineSpacing to the base line
   * height of 12 at each newline.
   */
  int lineSpacing;
  int lineHeight;
  /**
   * Derived in initMetrics: ascent is the negated Y of glyph 0's first part, descent is the Y of
   * its second part, and spaceWidth is the first-part X of the glyph that space maps to.
   */
  private int ascent;
  private int descent;
  private int spaceWidth;
  /**
   * Added to each glyph's advance in wrapText and drawString; measureText does not add it.
   */
  private int letterSpacing;
  /**
   * Toggled by the \_ and \^ escapes in drawString and not reset there, so an escape left open
   * carries into the next drawString call. wrapText and measureText copy bold into a local and
   * leave these fields unchanged.
   */
  private boolean underlined = false;
  private boolean bold = false;
  private int[] bounds = new int[4];

  static short[] lineBreaks;
  /**
   * -1 means the whole string. drawWrapped and drawMultiline set the pair to one line's start and
   * end before each drawString call, then put both back to -1.
   */
  static int clipStart;
  static int clipEnd;
  int savedPalette;
  static int cachedFrame;
  static int cachedPalette;
  /**
   * Set to 1 only while measureBounds runs; drawFrame then records extents in the bounds statics
   * instead of drawing.
   */
  static int measuring;
  /**
   * Shared decode target, allocated once with Layout.maxPixels entries. decodeFrame and getPixels
   * return this array itself, so its contents last only until the next decode.
   */
  static int[] pixelBuffer;
  /**
   * Shared output of transformPixels, also Layout.maxPixels long and overwritten by each call with
   * a non-zero transform.
   */
  static int[] rotateBuffer;

  int frameCount;
  /**
   * Frame sizes are stored as signed bytes and read back with & 0xff, so each ranges from 0 to
   * 255.
   */
  byte[] frameWidths;
  byte[] frameHeights;
  /**
   * shapeArgs holds every arc and triangle argument back to back. shapeIndex holds (frame, start
   * in shapeArgs) pairs for those frames only.
   */
  short[] shapeArgs;
  short[] shapeIndex;

  /**
   * Per glyph: the number of parts and the index of the glyph's first part in the part arrays.
   */
  byte[] glyphPartCounts;
  short[] glyphPartOffsets;

  /**
   * Per part: the frame drawn, a signed 16-bit X and Y offset from the glyph origin, and flag
   * bits. The low four flag bits are XORed into the draw flags, and bit 0x10 marks a nested glyph
   * for countParts.
   */
  byte[] partFrames;
  short[] partX;
  short[] partY;
  byte[] partFlagBits;

  /**
   * animFrameCounts and animFrameOffsets give each animation's step count and first step. The
   * remaining arrays are per step: glyph index, duration, signed byte offsets and flip flags.
   */
  byte[] animFrameCounts;
  short[] animFrameOffsets;
  byte[] animFrameIds;
  byte[] animDurations;
  byte[] offsetX;
  byte[] offsetY;
  byte[] flipFlags;

  byte[] pixelData;
  /**
   * Start of each frame's data in pixelData. It is stored in a short and read back with & 0xffff,
   * so offsets reach at most 65535 bytes.
   */
  short[] pixelOffsets;

  /**
   * 32-bit little-endian value from the header that load reads.
   */
  int dataSize;
  /**
   * Up to 16 palettes of ARGB ints. currentPalette picks the one used for decoding and for
   * frameImages lookups.
   */
  int[][] palettes;
  int paletteCount;
  int colorsPerPalette;
  int currentPalette;
  /**
   * Set once any palette color arrives without its top bit; passed to drawRGB so that alpha is
   * processed.
   */
  boolean hasAlpha;
  /**
   * Selects the decoder in decodePixels; bitMask and bitShift are computed only for format 25840.
   */
  short pixelFormat;
  int bitMask;
  int bitShift;

  Image[][][] imageSlices;
  /**
   * cacheImages fills frameImages[palette][frame]. getImage falls back to the first slice in
   * imageSlices when frameImages has no entry.
   */
  Image[][] frameImages;

  /**
   * Maps the low three draw-flag bits to the transform argument of Graphics.drawRegion. Flag value
   * 1 (horizontal flip) maps to 2, the Sprite mirror transform; value 2 (vertical flip) maps to 1,
   * mirror rotated 180 degrees; value 3 maps to 3, a 180-degree rotation.
   */
  static final int[] transformMap;

  /**
   * Per frame: the kind marker decoded by readFrames and, for shapes, a 32-bit color passed to
   * Graphics.setColor.
   */
  byte[] frameKinds;
  int[] frameColors;

  /**
   * Extents collected by drawFrame during measureBounds, reset to the opposite int limits before
   * each measurement.
   */
  static int boundsMinX;
  static int boundsMinY;
  static int boundsMaxX;
  static int boundsMaxY;
  /**
   * Scratch output for getFrameBoundsWidth and getFrameBoundsHeight.
   */
  static int[] measureBox;

  /**
   * Shared result of wrapText. Slot 0 holds the line count and each line takes two more slots, so
   * 500 slots fit 249 lines, and the contents last until the next wrapText call.
   */
  static short[] wrapBuffer;
  /**
   * Draws characters above 255 in drawString.
   */
  static WideFont wideFont;

  static {
    byte[] iendTag = new byte[] { 73, 69, 78, 68 };
    byte[] rgbaTail = new byte[] { 8, 6, 0, 0, 0 };

    ihdrTail = new byte[] { 8, 3, 0, 0, 0 };
    iendTail = new byte[] { 0, 0, 0, 0, 73, 69, 78,
                            68, -82, 66, 96, -126 };
    zlibHeader = new byte[] { 120, -100, 1 };
    crcTable = new int[256];
    // -1 marks clipStart and clipEnd as inactive, so text calls cover the whole string.
    clipStart = -1;
    clipEnd = -1;
    cachedFrame = -1;
    cachedPalette = -1;
    measuring = 0;
    transformMap = new int[] { 0, 2, 1, 3, 5, 7, 4, 6 };
    measureBox = new int[4];
    wrapBuffer = new short[500];
    wideFont = new WideFont();

    int[][] fillColors = { { 7573914, 16777215, 16774656 },
                           { 864051, 16777215, 16711680, 16711680, 65280, 16740864 },
                           { 16711680, 2123904, 4727000 },
                           { 16777215, 16766976, 16711680, 16777215 } };
    int[][] outlineColors = { { 0, 0, 0 },
                              { 9285817, 0, 0, 4194304, 17934, 8536577 },
                              { 16777215, 2190981, 4924891 },
                              { 4351601, 4351601, 10946060, 480924 } };
    int[] colorCounts = { 3, 6, 3, 4 };
    initStatics();
  }

  /**
   * Returns without loading when Guard.primary() is true; otherwise parses bytes from offset with
   * default arguments.
   */
  final void load(byte[] bytes, int offset) {
    if (Guard.primary()) {
      return;
    }
    load(bytes, offset, 16777215, 1, null);
  }

  // frame kinds: 0 image, 1 rect, 2 filled rect, 3 arc, 4 filled arc, 5 empty, 6 triangle, 7 filled triangle
  private int readFrames(int pos, byte[] bs) {
    // Counts are 16-bit little-endian, low byte first: bytes 0x05 0x00 give 5. The short cast
    // makes counts above 32767 negative, which skips the whole section. Each frame then has a
    // marker byte, a 4-byte color for shapes, width and height bytes except for triangles, and 2
    // or 4 argument shorts for arcs or triangles.
    frameCount = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
    if (frameCount > 0) {
      frameWidths = new byte[frameCount];
      frameHeights = new byte[frameCount];
      int shapeCount = 0;
      int argCount = 0;
      short[][] pendingArgs = null;
      frameKinds = new byte[frameCount];
      frameColors = new int[frameCount];
      int hasColor = 0;
      int hasSize = 0;
      // hasArc and hasTriangle are reset for every frame, because only those kinds carry
      // arguments.
      for (int frame = 0; frame < frameCount; frame++) {
        int hasArc = 0;
        int hasTriangle = 0;
        if ((bs[pos] & 0xff) == 0) {
          pos++;
          frameKinds[frame] = 0;
          hasColor = 0;
          hasSize = 1;
        } else if ((bs[pos] & 0xff) == 255) {
          pos++;
          frameKinds[frame] = 1;
          hasColor = 1;
          hasSize = 1;
        } else if ((bs[pos] & 0xff) == 254) {
          pos++;
          frameKinds[frame] = 2;
          hasColor = 1;
          hasSize = 1;
        } else if ((bs[pos] & 0xff) == 253) {
          pos++;
          frameKinds[frame] = 5;
          hasColor = 0;
          hasSize = 1;
        } else if ((bs[pos] & 0xff) == 252) {
          pos++;
          frameKinds[frame] = 3;
          hasColor = 1;
          hasSize = 1;
          hasArc = 1;
        } else if ((bs[pos] & 0xff) == 251) {
          pos++;
          frameKinds[frame] = 4;
          hasColor = 1;
          hasSize = 1;
          hasArc = 1;
        } else if ((bs[pos] & 0xff) == 250) {
          pos++;
          frameKinds[frame] = 6;
          hasColor = 1;
          hasSize = 0;
          hasTriangle = 1;
        } else if ((bs[pos] & 0xff) == 249) {
          pos++;
          frameKinds[frame] = 7;
          hasColor = 1;
          hasSize = 0;
          hasTriangle = 1;
        }
        if (hasColor != 0) {
          // The color is four bytes, low first: 0x00, 0x00, 0xFF, 0x00 yields 0x00FF0000.
          frameColors[frame] = (bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8) + ((bs[pos++] & 0xff) << 16)
              + ((bs[pos++] & 0xff) << 24);
        }
        if (hasSize != 0) {
          frameWidths[frame] = bs[pos++];
          frameHeights[frame] = bs[pos++];
        }
        if (hasArc != 0) {
          // Created when the first shape frame appears, with one slot per frame, to hold arguments
          // until their total size is known.
          if (pendingArgs == null) {
            pendingArgs = new short[frameCount][];
          }
          // Arc arguments are the start angle and the arc angle, later passed to drawArc or
          // fillArc.
          short[] args = new short[2];
          args[0] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
          args[1] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
          pendingArgs[frame] = args;
          shapeCount++;
          argCount += 2;
        }
        if (hasTriangle != 0) {
          if (pendingArgs == null) {
            pendingArgs = new short[frameCount][];
          }
          // Triangle arguments are the second and third vertices as X, Y offsets from the frame
          // position; the first vertex is the position itself.
          short[] args = new short[4];
          args[0] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
          args[1] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
          args[2] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
          args[3] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
          pendingArgs[frame] = args;
          shapeCount++;
          argCount += 4;
        }
      }
      // A second pass packs the held arguments in frame order. For frames of kinds 0, 3 and 6,
      // shapeIndex becomes {1, 0, 2, 2}, and shapeArgs holds 2 arc values followed by 4 triangle
      // values.
      if (shapeCount > 0) {
        shapeArgs = new short[argCount];
        shapeIndex = new short[shapeCount << 1];
        int entry = 0;
        short argPos = 0;
        for (short frame = 0; frame < frameCount; frame++) {
          int argLen;
          // argLen must match the count read in the first pass for the same kind: 2 for arcs, 4
          // for triangles, and none otherwise.
          if (frameKinds[frame] != 3 && frameKinds[frame] != 4) {
            if (frameKinds[frame] != 6 && frameKinds[frame] != 7) {
              argLen = -1;
            } else {
              argLen = 4;
            }
          } else {
            argLen = 2;
          }
          if (argLen > 0) {
            shapeIndex[(entry << 1) + 0] = frame;
            shapeIndex[(entry << 1) + 1] = argPos;
            for (int arg = 0; arg < argLen; arg++) {
              shapeArgs[argPos] = pendingArgs[frame][arg];
              argPos++;
            }
            pendingArgs[frame] = null;
            entry++;
          }
        }
      }
    }
    return pos;
  }

  /**
   * Each part is 6 bytes: frame byte, X short, Y short, flag byte. A count of 0 reads nothing and
   * leaves the part arrays as they were.
   */
  private int readParts(int pos, byte[] bs) {
    short count;
    if ((count = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8))) > 0) {
      partFrames = new byte[count];
      partX = new short[count];
      partY = new short[count];
      partFlagBits = new byte[count];
      for (int k = 0; k < count; k++) {
        partFrames[k] = bs[pos++];
        partX[k] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
        partY[k] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
        partFlagBits[k] = bs[pos++];
      }
    }
    return pos;
  }

  /**
   * Each glyph record is 4 bytes: part count, one skipped byte, then the 16-bit index of its first
   * part.
   */
  private int readGlyphs(int pos, byte[] bs) {
    short count;
    if ((count = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8))) > 0) {
      glyphPartCounts = new byte[count];
      glyphPartOffsets = new short[count];
      for (int k = 0; k < count; k++) {
        glyphPartCounts[k] = bs[pos++];
        // skip unused byte
        pos++;
        glyphPartOffsets[k] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
      }
    }
    return pos;
  }

  /**
   * Each animation step is 5 bytes: glyph, duration, X offset, Y offset, flip flags.
   */
  private int readAnimFrames(int pos, byte[] bs) {
    short count;
    if ((count = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8))) > 0) {
      animFrameIds = new byte[count];
      animDurations = new byte[count];
      offsetX = new byte[count];
      offsetY = new byte[count];
      flipFlags = new byte[count];
      for (int k = 0; k < count; k++) {
        animFrameIds[k] = bs[pos++];
        animDurations[k] = bs[pos++];
        offsetX[k] = bs[pos++];
        offsetY[k] = bs[pos++];
        flipFlags[k] = bs[pos++];
      }
    }
    return pos;
  }

  /**
   * Each animation record is 4 bytes: step count, one skipped byte, then the 16-bit index of its
   * first step.
   */
  private int readAnimations(int pos, byte[] bs) {
    short count;
    if ((count = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8))) > 0) {
      animFrameCounts = new byte[count];
      animFrameOffsets = new short[count];
      for (int k = 0; k < count; k++) {
        animFrameCounts[k] = bs[pos++];
        // skip unused byte
        pos++;
        animFrameOffsets[k] = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
      }
    }
    return pos;
  }

  /**
   * The header is two skipped bytes and a 4-byte dataSize, followed by the sections in a fixed
   * order. Each reader returns the position just past its section, and that becomes the next
   * reader's start, so reordering the calls would misparse everything after. Palettes and pixels
   * are read only when at least one frame exists.
   */
  private void load(byte[] bytes, int pos, int color, int flags, Image image) {
    if (bytes == null) {
      return;
    }
    pos++;
    pos++;
    dataSize = (bytes[pos++] & 0xff) + ((bytes[pos++] & 0xff) << 8) + ((bytes[pos++] & 0xff) << 16)
        + ((bytes[pos++] & 0xff) << 24);
    int end = readAnimations(readAnimFrames(readGlyphs(readParts(readFrames(pos, bytes), bytes), bytes), bytes), bytes);
    if (frameCount <= 0) {
      return;
    }
    // Exceptions from palette and pixel parsing end loading quietly. For example, more than 16
    // palettes overrun the palettes array, and truncated bytes overrun the input.
    try {
      readPalettesAndPixels(end, bytes, color, flags);
      return;
    } catch (Exception ex) {
      // malformed palette data leaves the palettes incomplete
      return;
    }
  }

  /**
   * Steps are stored back to back, and step counts from 0 within the animation. Durations read as
   * 0 to 255.
   */
  final int getAnimDuration(int anim, int step) {
    return animDurations[animFrameOffsets[anim] + step] & 0xff;
  }

  /**
   * Returns 0 when Guard.secondary() is true.
   */
  final int getAnimFrameCount(int anim) {
    if (Guard.secondary()) {
      return 0;
    }
    return animFrameCounts[anim] & 0xff;
  }

  /**
   * Returns 0 when Guard.primary() is true, so countParts and cacheGlyphImages then see an empty
   * glyph.
   */
  final int getPartCount(int glyph) {
    if (Guard.primary()) {
      return 0;
    }
    return glyphPartCounts[glyph] & 0xff;
  }

  private int getFrameWidth(int frame) {
    return frameWidths[frame] & 0xff;
  }

  private int getFrameHeight(int frame) {
    return frameHeights[frame] & 0xff;
  }

  /**
   * Offsets are signed bytes, from -128 to 127.
   */
  private int getAnimOffsetX(int index) {
    return offsetX[index];
  }

  private int getAnimOffsetY(int index) {
    return offsetY[index];
  }

  /**
   * Part offsets are signed 16-bit values relative to the glyph origin.
   */
  private int getRawPartX(int index) {
    return partX[index];
  }

  private int getRawPartY(int index) {
    return partY[index];
  }

  /**
   * Measures the glyph at the origin with no flip, so the width spans its leftmost to rightmost
   * part. With no parts, the int limits stay in measureBox and the subtraction wraps to 1.
   */
  final int getFrameBoundsWidth(int glyph) {
    measureBounds(measureBox, glyph, 0, 0, 0);
    return measureBox[2] - measureBox[0];
  }

  /**
   * Returns 0 when Guard.secondary() is true. Otherwise returns the top-to-bottom span, measured
   * the same way as getFrameBoundsWidth.
   */
  final int getFrameBoundsHeight(int glyph) {
    if (Guard.secondary()) {
      return 0;
    }
    measureBounds(measureBox, glyph, 0, 0, 0);
    return measureBox[3] - measureBox[1];
  }

  /**
   * Each part getter indexes the glyph's own parts from 0 by adding part to
   * glyphPartOffsets[glyph].
   */
  final int getPartFrame(int glyph, int part) {
    return partFrames[glyphPartOffsets[glyph] + part] & 0xff;
  }

  final int getPartFlags(int glyph, int part) {
    return partFlagBits[glyphPartOffsets[glyph] + part] & 0xff;
  }

  final int getPartX(int glyph, int part) {
    return getRawPartX(glyphPartOffsets[glyph] + part);
  }

  final int getPartY(int glyph, int part) {
    if (Guard.secondary()) {
      return 0;
    }
    return getRawPartY(glyphPartOffsets[glyph] + part);
  }

  /**
   * Size of the frame the part draws, not of the whole glyph.
   */
  final int getPartWidth(int glyph, int part) {
    return getFrameWidth(partFrames[glyphPartOffsets[glyph] + part] & 0xff);
  }

  final int getPartHeight(int glyph, int part) {
    return getFrameHeight(partFrames[glyphPartOffsets[glyph] + part] & 0xff);
  }

  /**
   * Glyph index drawn at the given animation step.
   */
  final int getAnimFrame(int anim, int step) {
    return animFrameIds[animFrameOffsets[anim] + step] & 0xff;
  }

  /**
   * Runs the normal draw path with a null Graphics and measuring set, so bounds follow the same
   * part offsets and flip math as drawing. drawFrame's shape branch needs a non-null Graphics, so
   * shape frames are measured by their box too; triangles have no stored size and add only their
   * origin point. Results pass through static fields, so two measurements must not overlap.
   */
  final void measureBounds(int[] out, int glyph, int x, int y, int flags) {
    boundsMinX = Integer.MAX_VALUE;
    boundsMinY = Integer.MAX_VALUE;
    boundsMaxX = Integer.MIN_VALUE;
    boundsMaxY = Integer.MIN_VALUE;
    measuring = 1;
    drawGlyph(null, glyph, x, y, flags);
    measuring = 0;
    out[0] = boundsMinX;
    out[1] = boundsMinY;
    out[2] = boundsMaxX;
    out[3] = boundsMaxY;
  }

  /**
   * Prefers the cached image for the palette and frame. Returns null when neither table has an
   * entry in range.
   */
  final Image getImage(int frame, int palette) {
    if (frameImages != null && palette >= 0 && palette < frameImages.length && frameImages[palette] != null
        && frame >= 0 && frame < frameImages[palette].length) {
      return frameImages[palette][frame];
    }
    if (imageSlices != null && palette >= 0 && palette < imageSlices.length && imageSlices[palette] != null
        && frame >= 0 && frame < imageSlices[palette].length) {
      return imageSlices[palette][frame][0];
    }
    return null;
  }

  /**
   * Returns null when Guard.primary() is true or the index is outside the loaded palettes.
   */
  final Object getPalette(int index) {
    if (Guard.primary()) {
      return null;
    }
    if (index >= 0 && index < paletteCount && palettes != null && index < palettes.length) {
      return palettes[index];
    }
    return null;
  }

  /**
   * Counts drawn parts, replacing any part flagged 0x10 by the parts of the glyph its frame byte
   * names, recursively. A glyph of 3 parts, one of them flagged and naming a 4-part glyph, gives 3
   * - 1 + 4 = 6. The nesting must not loop back on itself, or the recursion never ends.
   */
  final int countParts(int glyph) {
    int parts;
    int total = parts = getPartCount(glyph);
    for (int part = 0; part < parts; part++) {
      int index = glyphPartOffsets[glyph] + part;
      int flags = partFlagBits[index] & 0xff;
      int frame = partFrames[index] & 0xff;
      if ((flags & 0x10) != 0) {
        total = total - 1 + countParts(frame);
      }
    }
    return total;
  }

  private int getPixelOffset(int frame) {
    return pixelOffsets[frame] & 0xffff;
  }

  /**
   * Returns 0 before glyphs are loaded. wrapText maps glyph indexes at or above this total to
   * glyph 0.
   */
  private int getGlyphTotal() {
    if (glyphPartCounts == null) {
      return 0;
    }
    return glyphPartCounts.length;
  }

  final void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags) {
    drawAnimFrame(g, anim, step, x, y, flags, 0, 0);
  }

  /**
   * The step's offset moves the glyph, and its sign follows the flip so the offset mirrors with
   * the drawing. With offsetX 3 and base 0, no horizontal flip gives dx = -3 and draws at x + 3;
   * flag 1 gives dx = 3 and draws at x - 3. The step's flip flags are XORed in; & binds tighter
   * than ^, so only their low four bits apply.
   */
  final void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int baseX, int baseY) {
    int index = animFrameOffsets[anim] + step;
    int glyph = animFrameIds[index] & 0xff;
    int dx;
    if ((flags & 1) != 0) {
      dx = baseX + getAnimOffsetX(index);
    } else {
      dx = baseX - getAnimOffsetX(index);
    }
    int dy;
    if ((flags & 2) != 0) {
      dy = baseY + getAnimOffsetY(index);
    } else {
      dy = baseY - getAnimOffsetY(index);
    }
    drawGlyph(g, glyph, x - dx, y - dy, flags ^ flipFlags[index] & 0xf, dx, dy);
  }

  final void drawGlyph(Graphics g, int glyph, int x, int y, int flags) {
    drawGlyph(g, glyph, x, y, flags, 0, 0);
  }

  /**
   * Parts are drawn in stored order, so later parts cover earlier ones.
   */
  private void drawGlyph(Graphics g, int glyph, int x, int y, int flags, int baseX, int baseY) {
    int parts = glyphPartCounts[glyph] & 0xff;
    for (int part = 0; part < parts; part++) {
      drawPart(g, glyph, part, x, y, flags, baseX, baseY);
    }
  }

  /**
   * Returns without drawing when Guard.primary() is true. A horizontal flip mirrors the part
   * around x: part X 2, frame width 5 and x 100 cover 102 to 107 unflipped and 93 to 98 flipped.
   * Flag 2 mirrors vertically in the same way. The part's low four flag bits are XORed into flags.
   */
  private void drawPart(Graphics g, int glyph, int part, int x, int y, int flags, int baseX, int baseY) {
    if (Guard.primary()) {
      return;
    }
    int index = glyphPartOffsets[glyph] + part;
    int partFlags = partFlagBits[index] & 0xff;
    int frame = partFrames[index] & 0xff;
    int px;
    if ((flags & 1) != 0) {
      px = x - (getRawPartX(index) + getFrameWidth(frame));
    } else {
      px = x + getRawPartX(index);
    }
    int py;
    if ((flags & 2) != 0) {
      py = y - (getRawPartY(index) + getFrameHeight(frame));
    } else {
      py = y + getRawPartY(index);
    }
    drawFrame(g, frame, px, py, flags ^ partFlags & 0xf);
  }

  /**
   * Layout: palette format short, palette count byte, colors-per-palette byte, palette entries,
   * pixel format short, then for each frame a size short followed by that many bytes. Returns at
   * once if pos is already past the data. Entries are read only for palette format 21781; with
   * other formats the palettes stay zero-filled and no entry bytes are consumed.
   */
  private int readPalettesAndPixels(int pos, byte[] bs, int color, int flags) {
    if (pos >= bs.length) {
      return pos;
    }
    short paletteFormat = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
    paletteCount = bs[pos++] & 0xff;
    colorsPerPalette = bs[pos++] & 0xff;
    if (palettes == null) {
      // Allocated once with 16 slots, and a later load reuses the array.
      palettes = new int[16][];
    }
    for (int palette = 0; palette < paletteCount; palette++) {
      palettes[palette] = new int[colorsPerPalette];
      if (paletteFormat == 21781) {
        for (int index = 0; index < colorsPerPalette; index++) {
          // Each entry holds three 5-bit channels and a top opacity bit, and each channel moves to
          // the top of an 8-bit channel. 0xFFFF gives 0xFF000000 | 0xF80000 | 0xF800 | 0xF8 =
          // 0xFFF8F8F8. Without the top bit the alpha byte is 0 and hasAlpha turns on.
          short rgb555 = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
          int alpha = -16777216;
          if ((rgb555 & 0x8000) != 32768) {
            alpha = 0;
            hasAlpha = true;
          }
          palettes[palette][index] = alpha | (rgb555 & 0x7c00) << 9 | (rgb555 & 0x3e0) << 6 | (rgb555 & 0x1f) << 3;
        }
      }
    }
    pixelFormat = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
    // Finds the fewest bits that hold indexes 0 to colorsPerPalette - 1. With 16 colors, remaining
    // starts at 15 and needs four shifts, giving bitShift 4 and bitMask 15; 2 colors give shift 1
    // and mask 1.
    if (pixelFormat == 25840) {
      int remaining = colorsPerPalette - 1;
      bitMask = 1;
      bitShift = 0;
      while (remaining != 0) {
        remaining >>= 1;
        bitMask <<= 1;
        bitShift++;
      }
      bitMask--;
    }
    // Two passes: the first records each frame's offset and the total size by skipping over the
    // data, and the second rewinds to start and copies the bytes into one pixelData array.
    if (frameCount > 0) {
      pixelOffsets = new short[frameCount];
      int total = 0;
      int start = pos;
      for (int frame = 0; frame < frameCount; frame++) {
        short size = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
        pixelOffsets[frame] = (short) total;
        total += size;
        pos += size;
      }
      pos = start;
      pixelData = new byte[total];
      for (int frame = 0; frame < frameCount; frame++) {
        short size = (short) ((bs[pos++] & 0xff) + ((bs[pos++] & 0xff) << 8));
        System.arraycopy(bs, pos, pixelData, getPixelOffset(frame), size);
        pos += size;
      }
    }
    return pos;
  }

  /**
   * Builds Images for frames first to last of one palette; last -1 means through the final frame.
   * A sourcePalette of 0 or more copies that palette's Image references instead of decoding, so
   * that palette's row must already exist. frameImages is sized by paletteCount only when first
   * allocated.
   */
  final void cacheImages(int palette, int first, int last, int sourcePalette) {
    if (frameImages == null) {
      frameImages = new Image[paletteCount][];
    }
    if (frameCount == 0) {
      return;
    }
    if (last == -1) {
      last = frameCount - 1;
    }
    if (frameImages[palette] == null) {
      frameImages[palette] = new Image[frameCount];
    }
    if (sourcePalette >= 0) {
      for (int frame = first; frame <= last; frame++) {
        frameImages[palette][frame] = frameImages[sourcePalette][frame];
      }
    } else {
      // decodePixels reads colors from currentPalette, so it is switched to the target palette for
      // the loop and restored afterwards.
      int previousPalette = this.currentPalette;
      this.currentPalette = palette;
      for (int frame = first; frame <= last; frame++) {
        // Only image frames get an Image; shape frames are drawn directly each time.
        if (frameKinds[frame] == 0) {
          int width = getFrameWidth(frame);
          int height = getFrameHeight(frame);
          int[] pixels;
          if (width > 0 && height > 0 && (pixels = decodeFrame(frame)) != null) {
            boolean transparent = false;
            int total = width * height;
            for (int k = 0; k < total; k++) {
              // Marks the image transparent if any pixel's alpha byte differs from the opaque
              // value the palette parser writes, so fully opaque frames skip alpha processing.
              if ((pixels[k] & ~0xffffff) != -16777216) {
                transparent = true;
                break;
              }
            }
            frameImages[palette][frame] = Image.createRGBImage(pixels, width, height, transparent);
          }
        }
      }
      this.currentPalette = previousPalette;
    }
  }

  /**
   * Decodes only those frames of the glyph that have no image yet for the palette, one frame per
   * cacheImages call.
   */
  final void cacheGlyphImages(int palette, int glyph) {
    int parts = getPartCount(glyph);
    for (int part = 0; part < parts; part++) {
      int frame = getPartFrame(glyph, part);
      if (getImage(frame, palette) == null) {
        cacheImages(palette, frame, frame, -1);
      }
    }
  }

  /**
   * After this, decodeFrame returns null, so a frame can be drawn only if cacheImages built its
   * Image beforehand; other frames are skipped without drawing.
   */
  final void releasePixelData() {
    pixelData = null;
    pixelOffsets = null;
  }

  /**
   * Linear scan over the (frame, start) pairs. Returns -1 when the frame has no stored arguments,
   * and drawFrame then draws nothing.
   */
  private int findShapeArgs(int frame) {
    if (shapeIndex != null) {
      for (int k = 0; k < shapeIndex.length; k += 2) {
        if (shapeIndex[k] == frame) {
          return shapeIndex[k + 1];
        }
      }
    }
    return -1;
  }

  /**
   * Shapes are drawn only with a real Graphics; in the measurement pass they fall through to the
   * bounds code. An image frame is rejected if it lies wholly outside the clip. Otherwise it is
   * drawn from its cached Image, or decoded into an RGB array when no Image exists.
   */
  private void drawFrame(Graphics g, int frame, int x, int y, int flags) {
    if (frameKinds[frame] != 0 && g != null) {
      g.setColor(frameColors[frame]);
      switch (frameKinds[frame]) {
        case 1:
          g.drawRect(x, y, getFrameWidth(frame), getFrameHeight(frame));
          return;
        case 2:
          g.fillRect(x, y, getFrameWidth(frame), getFrameHeight(frame));
          return;
        case 3:
        case 4:
          {
            int argStart;
            if ((argStart = findShapeArgs(frame)) == -1) {
              return;
            }
            short startAngle = shapeArgs[argStart + 0];
            short arcAngle = shapeArgs[argStart + 1];
            if (frameKinds[frame] == 3) {
              g.drawArc(x, y, getFrameWidth(frame), getFrameHeight(frame), startAngle, arcAngle);
              return;
            }
            g.fillArc(x, y, getFrameWidth(frame), getFrameHeight(frame), startAngle, arcAngle);
            return;
          }
        case 6:
        case 7:
          {
            int argStart;
            if ((argStart = findShapeArgs(frame)) == -1) {
              return;
            }
            short x1 = shapeArgs[argStart + 0];
            short y1 = shapeArgs[argStart + 1];
            short x2 = shapeArgs[argStart + 2];
            short y2 = shapeArgs[argStart + 3];
            if (frameKinds[frame] == 6) {
              // Outline triangle: three edges joining the frame position to the two offset
              // vertices.
              g.drawLine(x, y, x + x1, y + y1);
              g.drawLine(x + x1, y + y1, x + x2, y + y2);
              g.drawLine(x, y, x + x2, y + y2);
              return;
            }
            g.fillTriangle(x, y, x + x1, y + y1, x + x2, y + y2);
            return;
          }
        default:
          return;
      }
    }
    int width = getFrameWidth(frame);
    int height = getFrameHeight(frame);
    // During measureBounds the frame's box widens the running extents and nothing is drawn; this
    // box ignores the rotation flag.
    if (measuring == 1) {
      if (x < boundsMinX) {
        boundsMinX = x;
      }
      if (y < boundsMinY) {
        boundsMinY = y;
      }
      if (x + width > boundsMaxX) {
        boundsMaxX = x + width;
      }
      if (y + height > boundsMaxY) {
        boundsMaxY = y + height;
      }
      return;
    }
    if (width > 0 && height > 0) {
      if (g != null) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Flag 4 swaps the axes, so width and height become the on-screen size. The swapped values
        // serve the clip test and also set the output size for transformPixels and drawRGB.
        if ((flags & 4) != 0) {
          int swap = width;
          width = height;
          height = swap;
        }
        // Skips the frame only when it lies entirely outside the clip rectangle.
        if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
          return;
        }
      }
      Image image = null;
      if (frameImages != null && frameImages[currentPalette] != null) {
        image = frameImages[currentPalette][frame];
      }
      if (image == null) {
        int[] pixels;
        if ((pixels = decodeFrame(frame)) == null) {
          return;
        }
        // The decoded frame goes through transformPixels when flags call for it, and is drawn with
        // alpha processing only if some palette color carries transparency.
        g.drawRGB(transformPixels(pixels, width, height, flags), 0, width, x, y, width, height, hasAlpha);
        return;
      }
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      onImageUsed(frame, image);
      if (isVisible(image, x, y, imageWidth, imageHeight, transformMap[flags & 7], 0, 0)) {
        // Untransformed images use drawImage; any other mapped transform draws the whole image
        // through drawRegion.
        if (transformMap[flags & 7] == 0) {
          g.drawImage(image, x, y, 0);
          return;
        }
        g.drawRegion(image, 0, 0, imageWidth, imageHeight, transformMap[flags & 7], x, y, 0);
      }
      return;
    }
  }

  private static void initStatics() {}

  private void onImageUsed(int frame, Object image) {}

  /**
   * Returns the shared pixelBuffer, which the next decode overwrites, or null when pixel data is
   * absent.
   */
  final Object getPixels(int frame) {
    return decodeFrame(frame);
  }

  private int[] decodeFrame(int frame) {
    if (pixelOffsets == null) {
      return null;
    }
    if (pixelData == null) {
      return null;
    }
    decodePixels(pixelData, getPixelOffset(frame), getFrameWidth(frame), getFrameHeight(frame));
    return pixelBuffer;
  }

  /**
   * Fills pixelBuffer from position 0 with width * height colors from the current palette,
   * unpacked according to pixelFormat. The loops test the count only between codes or bytes, so
   * the last run or packed byte can write past width * height; callers read only the first width *
   * height entries.
   */
  private void decodePixels(byte[] bs, int offset, int width, int height) {
    int pos = 0;
    int total = width * height;
    if (pixelBuffer == null) {
      pixelBuffer = new int[Layout.maxPixels];
    }
    if (palettes == null) {
      return;
    }
    int[] palette = palettes[currentPalette];
    // bitMask and bitShift come from readPalettesAndPixels. A run value r writes r+1 pixels. For example,
    // with shift 4, code 0x35 writes palette[5] four times.
    if (pixelFormat == 25840) {
      // run length packed with the color index in the low bits
      while (pos < total) {
        // bitMask takes the color index from the low bits, and shifting by bitShift leaves the run
        // value.
        int code = bs[offset++] & 0xff;
        int color = palette[code & bitMask];
        int run = code >> bitShift;
        while (run-- >= 0) {
          pixelBuffer[pos++] = color;
        }
      }
    } else if (pixelFormat == 10225) {
      // A byte above 127 starts a run: the next byte is the index and the low seven bits give the
      // count, so 0x83 0x02 writes palette[2] three times. Any other byte is a single index.
      while (pos < total) {
        int code;
        if ((code = bs[offset++] & 0xff) > 127) {
          int color = palette[bs[offset++] & 0xff];
          code -= 128;
          while (code-- > 0) {
            pixelBuffer[pos++] = color;
          }
          continue;
        }
        pixelBuffer[pos++] = palette[code];
      }
    } else if (pixelFormat == 22258) {
      // A byte above 127 is followed by (byte - 128) literal indexes, so 0x82 0x01 0x04 writes
      // palette[1] then palette[4]. A smaller byte repeats the next index that many times, so 0x03
      // 0x07 writes palette[7] three times, and 0 consumes an index but writes nothing.
      while (pos < total) {
        int code;
        if ((code = bs[offset++] & 0xff) > 127) {
          code -= 128;
          while (code-- > 0) {
            pixelBuffer[pos++] = palette[bs[offset++] & 0xff];
          }
          continue;
        }
        int color = palette[bs[offset++] & 0xff];
        while (code-- > 0) {
          pixelBuffer[pos++] = color;
        }
      }
    } else if (pixelFormat == 5632) {
      // Two 4-bit indexes per byte, high nibble first: 0x3A writes palette[3] then palette[10].
      while (pos < total) {
        byte packed = bs[offset++];
        pixelBuffer[pos++] = palette[packed >> 4 & 0xf];
        pixelBuffer[pos++] = palette[packed & 0xf];
      }
    } else if (pixelFormat == 1024) {
      // Four 2-bit indexes per byte, highest bits first.
      while (pos < total) {
        byte packed = bs[offset++];
        pixelBuffer[pos++] = palette[packed >> 6 & 3];
        pixelBuffer[pos++] = palette[packed >> 4 & 3];
        pixelBuffer[pos++] = palette[packed >> 2 & 3];
        pixelBuffer[pos++] = palette[packed & 3];
      }
    } else if (pixelFormat == 512) {
      // Eight 1-bit indexes per byte, most significant bit first.
      while (pos < total) {
        byte packed = bs[offset++];
        pixelBuffer[pos++] = palette[packed >> 7 & 1];
        pixelBuffer[pos++] = palette[packed >> 6 & 1];
        pixelBuffer[pos++] = palette[packed >> 5 & 1];
        pixelBuffer[pos++] = palette[packed >> 4 & 1];
        pixelBuffer[pos++] = palette[packed >> 3 & 1];
        pixelBuffer[pos++] = palette[packed >> 2 & 1];
        pixelBuffer[pos++] = palette[packed >> 1 & 1];
        pixelBuffer[pos++] = palette[packed & 1];
      }
    }
  }

  /**
   * Widest line found by the last measureText call.
   */
  static int getTextWidth() {
    return textMaxWidth;
  }

  /**
   * table[0] is the bucket count, followed by one (char, glyph) pair per bucket, then chain
   * records: bucket, extra count, and that many pairs appended behind the bucket's first pair. A
   * second record for the same bucket replaces the first chain and keeps only the first pair. Ends
   * by deriving metrics, which needs the glyph data already loaded.
   */
  final void setGlyphMap(short[] table) {
    glyphMapBuckets = table[0];
    glyphMap = new short[glyphMapBuckets][];
    int pos = 1;
    for (int bucket = 0; bucket < glyphMapBuckets; bucket++) {
      glyphMap[bucket] = new short[2];
      glyphMap[bucket][0] = table[pos++];
      glyphMap[bucket][1] = table[pos++];
    }
    int index = pos;
    while (index < table.length) {
      short bucket = table[index++];
      short extra = table[index++];
      short[] chain = new short[extra * 2 + 2];
      chain[0] = glyphMap[bucket][0];
      chain[1] = glyphMap[bucket][1];
      for (int k = 0; k < extra; k++) {
        chain[k * 2 + 2] = table[index++];
        chain[k * 2 + 3] = table[index++];
      }
      glyphMap[bucket] = chain;
    }
    initMetrics();
  }

  /**
   * Characters hash by ch % glyphMapBuckets. Any character not found maps to glyph 1.
   */
  final int mapChar(int ch) {
    // Checks the bucket's first pair, then scans its chain. With 2 buckets and bucket 0 holding
    // {66, 5, 70, 7}, mapChar(70) misses 66 and returns 7, while mapChar(68) reaches the end and
    // returns 1.
    int bucket = ch % glyphMapBuckets;
    if (glyphMap[bucket][0] == ch) {
      return glyphMap[bucket][1];
    }
    int k = 2;
    int length = glyphMap[bucket].length;
    for (; k < length && glyphMap[bucket][k] != ch; k += 2) {}
    if (k >= length) {
      return 1;
    }
    return glyphMap[bucket][k + 1];
  }

  private void initMetrics() {
    // Glyph 0 is a metrics glyph: part Ys of -9, 3 and 5 give ascent 9, descent 3, lineHeight 12
    // and lineSpacing 5 - 3 = 2. getPartY returns 0 when Guard.secondary() is true, which zeroes
    // these values.
    ascent = -getPartY(0, 0);
    descent = getPartY(0, 1);
    updateLineSpacing();
    lineHeight = ascent + descent;
    updateSpaceWidth();
  }

  final void updateLineSpacing() {
    lineSpacing = getPartY(0, 2) - getPartY(0, 1);
  }

  private void updateSpaceWidth() {
    // Each glyph's advance width is its first part's X, so the space width is read the same way.
    spaceWidth = getPartX(mapChar(32), 0);
  }

  /**
   * Base line pitch. measureText and drawString add lineSpacing to it at each newline, and
   * measureText starts textHeight at it.
   */
  static int getBaseLineHeight() {
    return 12;
  }

  // returns line count followed by (end index, width) pairs
  final short[] wrapText(String text, int maxWidth) {
    // Widths here differ from measureText. A space counts 3 and a character above 255 counts 13;
    // any other character counts its glyph advance plus letterSpacing, plus 1 more in bold.
    int length = text.length();
    short lineWidth = 0;
    short nextSlot = 1;
    short lastSpace = 0;
    // canBreak becomes 1 once a space has been seen on the current line, allowing a break after
    // that space.
    int canBreak = 0;
    short wordWidth = 0;
    boolean bold = this.bold;
    for (int i = 0; i < length; i++) {
      int ch;
      if ((ch = text.charAt(i)) == 32) {
        lineWidth += 3;
        lastSpace = (short) i;
        canBreak = 1;
        wordWidth = 0;
        // A space that overflows ends the line. Trailing spaces come off the width, the break goes
        // after the run of spaces, and scanning resumes at the next non-space character.
        if (lineWidth > maxWidth) {
          canBreak = 0;
          int back = lastSpace;
          while (back >= 0 && text.charAt(back) == ' ') {
            back--;
            lineWidth -= 3;
          }
          for (; lastSpace < length && text.charAt(lastSpace) == ' '; lastSpace++) {}
          i = --lastSpace;
          wrapBuffer[nextSlot++] = (short) (lastSpace + 1);
          wrapBuffer[nextSlot++] = lineWidth;
          lineWidth = 0;
        }
      } else if (ch == 92) {
        // An escape also consumes the next character; only \^ affects width here, by toggling the
        // local bold.
        i++;
        if (text.charAt(i) == '^') {
          bold = !bold;
        }
      } else if (ch == 10) {
        // A newline ends the line at its own index, so the next line starts with the newline
        // character.
        wrapBuffer[nextSlot++] = (short) i;
        wrapBuffer[nextSlot++] = lineWidth;
        lineWidth = 0;
        wordWidth = 0;
      } else {
        if (ch < 32) {
          if (ch == 1) {
            i++;
            continue;
          }
          if (ch != 2) {
            continue;
          }
          i++;
          ch = text.charAt(i);
        } else {
          // A character that arrives past maxWidth with no space to break at starts a new line.
          // The listed punctuation marks instead end the current line, so they never begin one.
          if (lineWidth > maxWidth) {
            if (text.charAt(i) != '.' && text.charAt(i) != '?' && text.charAt(i) != '!' && text.charAt(i) != ','
                && text.charAt(i) != '\u3002' && text.charAt(i) != '\uff0c' && text.charAt(i) != '\u2026'
                && text.charAt(i) != '\u2026' && text.charAt(i) != '\uff1b' && text.charAt(i) != '\uff01'
                && text.charAt(i) != '\uff1a' && text.charAt(i) != '\u201c' && text.charAt(i) != '\u201d') {
              wrapBuffer[nextSlot++] = (short) i;
              wrapBuffer[nextSlot++] = lineWidth;
              lineWidth = 0;
              wordWidth = 0;
              continue;
            }
            // punctuation stays on the current line
            wrapBuffer[nextSlot++] = (short) (i + 1);
            wrapBuffer[nextSlot++] = lineWidth;
            lineWidth = 0;
            wordWidth = 0;
            continue;
          }
          if (ch < 255) {
            if (ch >= 97 && ch <= 122) {
              ch -= 32;
            }
            ch = mapChar(ch);
          }
        }
        int advance;
        if (ch > 255) {
          advance = 13;
        } else {
          // Glyph indexes beyond the loaded glyphs fall back to glyph 0.
          if (ch >= getGlyphTotal()) {
            ch = 0;
          }
          advance = getPartX(ch, 0) + letterSpacing;
          if (bold) {
            advance++;
          }
        }
        wordWidth += advance;
        // Breaking at the last space removes the trailing spaces and then the current word's
        // width. With maxWidth 20 and 5-pixel glyphs, "ab cd" reaches 23 at d; 23 - 3 = 20, and
        // subtracting the word's 10 leaves line "ab" with width 10, ending at 3. Scanning restarts
        // at c.
        if ((lineWidth += advance) > maxWidth && canBreak != 0) {
          canBreak = 0;
          int back = lastSpace;
          while (back >= 0 && text.charAt(back) == ' ') {
            back--;
            lineWidth -= 3;
          }
          wrapBuffer[nextSlot++] = (short) (lastSpace + 1);
          wrapBuffer[nextSlot++] = (short) (lineWidth - wordWidth);
          lineWidth = 0;
          i = lastSpace;
        }
      }
    }
    // Text after the last break becomes the final line; a final line of zero width adds no pair.
    if (lineWidth != 0) {
      wrapBuffer[nextSlot++] = (short) length;
      wrapBuffer[nextSlot++] = lineWidth;
    }
    // nextSlot is 1 plus two per line, so halving it gives the line count.
    wrapBuffer[0] = (short) (nextSlot / 2);
    return wrapBuffer;
  }

  /**
   * Rebuilds the text with a newline before each wrapped line except the first and except lines
   * that already begin with a newline, which keep it. "ab cd" wrapped after "ab " becomes "ab
   * \ncd".
   */
  final String wrapToString(String text, int maxWidth) {
    String result = "";
    short start = 0;
    short[] lines = wrapText(text, maxWidth);
    for (int line = 0; line < lines[0]; line++) {
      if (start != 0 && text.charAt(start) != '\n') {
        result = result + "\n";
      }
      result = result + text.substring(start, lines[(line << 1) + 1]);
      start = lines[(line << 1) + 1];
    }
    return result;
  }

  final void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount,
      int anchor) {
    // Draws lineCount lines of a wrapText result starting at firstLine, 14 pixels apart; -1 means
    // all lines, and the count is clamped to the lines available. Each line is selected through
    // clipStart and clipEnd and drawn with anchor 0, so drawString does not re-measure; horizontal
    // alignment uses the widths stored by wrapText.
    short total = lines[0];
    if (lineCount == -1) {
      lineCount = total;
    }
    if (firstLine + lineCount > total) {
      lineCount = total - firstLine;
    }
    // Raising y by the 14-pixel pitch of the extra lines keeps the block aligned to y.
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= 14 * (lineCount - 1);
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= 14 * (lineCount - 1) >> 1;
    }
    savedPalette = currentPalette;
    int row = 0;
    for (int line = firstLine; line < total && row <= lineCount - 1; line++, row++) {
      // A line starts where the previous one ended, and a line that starts with the newline
      // causing its break skips that character.
      clipStart = line > 0 ? lines[(line - 1) * 2 + 1] : 0;
      clipEnd = lines[line * 2 + 1];
      if (clipStart < text.length() && text.charAt(clipStart) == '\n') {
        clipStart++;
      }
      int lineX = x;
      int lineY = y + row * 14;
      // LEFT and TOP anchors need no shift.
      if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
        if ((anchor & Graphics.RIGHT) != 0) {
          // lines[(line + 1) * 2] is this line's width, since line L occupies slots 2L + 1 and 2L
          // + 2.
          lineX -= lines[(line + 1) * 2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
          lineX -= lines[(line + 1) * 2] >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
          lineY -= 14;
        } else if ((anchor & Graphics.VCENTER) != 0) {
          lineY -= 6;
        }
      }
      // Passing false keeps palette escapes in effect across lines; the palette is restored once
      // after the block.
      drawString(g, text, lineX, lineY, 0, false);
    }
    clipStart = -1;
    clipEnd = -1;
    currentPalette = savedPalette;
  }

  /**
   * Sets textMaxWidth to the widest line and textHeight to 12 plus lineSpacing + 12 per newline,
   * over the range chosen by clipStart and clipEnd. "AB\nC" with lineSpacing 2 gives height 26.
   * Spaces count spaceWidth here, and letterSpacing is not included.
   */
  final void measureText(String text) {
    textMaxWidth = 0;
    textHeight = getBaseLineHeight();
    int lineWidth = 0;
    int start = clipStart >= 0 ? clipStart : 0;
    int end = clipEnd >= 0 ? clipEnd : text.length();
    boolean bold = this.bold;
    for (int i = start; i < end; i++) {
      int ch;
      // Every escape skips the next character; only \^ changes width here.
      if ((ch = text.charAt(i)) == 92) {
        i++;
        if (text.charAt(i) == '^') {
          bold = !bold;
        }
      } else {
        if (ch > 32) {
          if (ch < 255) {
            // Lowercase ASCII folds to uppercase before lookup, here, in drawString and in wrapText.
            if (ch >= 97 && ch <= 122) {
              ch -= 32;
            }
            ch = mapChar(ch);
          }
        } else {
          if (ch == 32) {
            if (ch > 255) {
              lineWidth += 3;
              continue;
            }
            lineWidth += spaceWidth;
            continue;
          }
          if (ch == 10) {
            if (lineWidth > textMaxWidth) {
              textMaxWidth = lineWidth;
            }
            lineWidth = 0;
            if (ch > 255) {
              textHeight += 14;
              continue;
            }
            textHeight += lineSpacing + getBaseLineHeight();
            continue;
          }
          if (ch == 1) {
            i++;
            continue;
          }
          if (ch != 2) {
            continue;
          }
          i++;
          ch = text.charAt(i);
        }
        // drawString draws characters above 255 with wideFont and a fixed 13-pixel advance.
        if (ch > 255) {
          lineWidth += 13;
        } else {
          lineWidth += getPartX(ch, 0);
          if (bold) {
            lineWidth++;
          }
        }
      }
    }
    if (lineWidth > textMaxWidth) {
      textMaxWidth = lineWidth;
    }
  }

  final void drawString(Graphics g, String text, int x, int y, int anchor) {
    // Saves the palette before the string and restores it after, so palette escapes last only for
    // this string.
    drawString(g, text, x, y, anchor, true);
  }

  private void drawString(Graphics g, String text, int x, int y, int anchor, boolean restorePalette) {
    // An anchor with HCENTER, VCENTER, RIGHT or BOTTOM measures the string, or the clipped range,
    // first and then moves the start by the full or half width and height.
    if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
      measureText(text);
      if ((anchor & Graphics.RIGHT) != 0) {
        x -= textMaxWidth;
      } else if ((anchor & Graphics.HCENTER) != 0) {
        x -= textMaxWidth >> 1;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
        y -= textHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
        y -= textHeight >> 1;
      }
    }
    int penX = x;
    int penY = y;
    if (restorePalette) {
      savedPalette = currentPalette;
    }
    int start = clipStart >= 0 ? clipStart : 0;
    int end = clipEnd >= 0 ? clipEnd : text.length();
    for (int i = start; i < end; i++) {
      int ch;
      char original = (char) (ch = text.charAt(i));
      if (ch == 92) {
        // escape: \_ underline, \^ bold, otherwise a palette digit
        i++;
        if (text.charAt(i) == '_') {
          underlined = !underlined;
        } else if (text.charAt(i) == '^') {
          bold = !bold;
        } else {
          // The escaped character's code minus '0' goes through setPalette: \3 selects palette 3
          // if it is loaded, and a letter gives an out-of-range index that is ignored.
          setPalette((text.charAt(i) & 0xff) - 48);
        }
      } else {
        if (ch > 32) {
          if (ch < 255) {
            if (ch >= 97 && ch <= 122) {
              ch -= 32;
            }
            ch = mapChar(ch);
          }
        } else {
          if (ch == 32) {
            // An underlined space draws the dash glyph centered within the space width, 8 pixels
            // below penY.
            if (underlined) {
              int dashGlyph = mapChar(45) & 0xffff;
              drawGlyph(g, dashGlyph, penX + (spaceWidth - getPartX(dashGlyph, 0) >> 1), penY + 8, 0);
            }
            penX += spaceWidth;
            continue;
          }
          if (ch == 10) {
            // A newline returns to the anchored x, not to the caller's x, and moves down by
            // lineSpacing + 12.
            penX = x;
            if (ch > 255) {
              penY += 14;
              continue;
            }
            penY += lineSpacing + getBaseLineHeight();
            continue;
          }
          if (ch == 1) {
            i++;
            if (text.charAt(i) < paletteCount) {
              currentPalette = text.charAt(i);
            }
            if (text.charAt(i) == '\u00ff') {
              currentPalette = savedPalette;
            }
            continue;
          }
          if (ch != 2) {
            continue;
          }
          i++;
          ch = text.charAt(i);
        }
        int fillColor = 16777215;
        int outlineColor = 16777215;
        // Wide characters get an outline: they are drawn four times, offset one pixel left, up,
        // right and down, in the outline color, then once on top in the fill color, all raised 2
        // pixels. Palettes 0 to 5 pick color pairs; any other index keeps the starting values for
        // both colors.
        if (ch > 255) {
          switch (currentPalette) {
            case 0:
              fillColor = 16316664;
              outlineColor = 0;
              break;
            case 1:
              fillColor = 0;
              outlineColor = 12634312;
              break;
            case 2:
              fillColor = 16103424;
              outlineColor = 5321780;
              break;
            case 3:
              fillColor = 11382189;
              outlineColor = 9079434;
              break;
            case 4:
              fillColor = 5469713;
              outlineColor = 9079434;
              break;
            case 5:
              fillColor = 6755332;
              outlineColor = 12095870;
              break;
            default:
              break;
          }
          g.setColor(outlineColor);
          wideFont.drawChar(g, original, penX - 1, penY - 2);
          wideFont.drawChar(g, original, penX, penY - 1 - 2);
          wideFont.drawChar(g, original, penX + 1, penY - 2);
          wideFont.drawChar(g, original, penX, penY + 1 - 2);
          g.setColor(fillColor);
          wideFont.drawChar(g, original, penX, penY - 2);
          penX += 13;
        } else {
          int baseline;
          // The glyph origin sits this many pixels below penY; the value depends on which FontBank
          // slot holds this font.
          if (this == FontBank.fonts[1]) {
            baseline = 10;
          } else if (this == FontBank.fonts[3]) {
            baseline = 9;
          } else {
            baseline = 8;
          }
          drawGlyph(g, ch, penX, penY + baseline, 0);
          if (underlined) {
            int dashGlyph = mapChar(45) & 0xffff;
            // The dash glyph is centered under the character: an advance of 7 and a dash of 3 give
            // an offset of (7 - 3) >> 1 = 2.
            drawGlyph(g, dashGlyph, penX + (getPartX(ch, 0) - getPartX(dashGlyph, 0) >> 1), penY + 8, 0);
          }
          // Bold draws the glyph again one pixel to the right and widens the advance by that
          // pixel.
          if (bold) {
            penX++;
            drawGlyph(g, ch, penX, penY + baseline, 0);
          }
          penX += getPartX(ch, 0) + this.letterSpacing;
        }
      }
    }
    if (restorePalette) {
      currentPalette = savedPalette;
    }
    // Called after every string, including each line drawn by drawWrapped and drawMultiline.
    RenderHooks.afterText();
  }

  /**
   * Stores separator positions in breaks with breaks[0] = start - 1, so line k spans breaks[k] + 1
   * to breaks[k + 1]. For "ab\ncd" from 0 to 5, breaks becomes {-1, 2, 5} and 2 is returned. An
   * empty range still counts as one line.
   */
  private static int splitLines(String text, int start, int end, char separator, int[] breaks) {
    int count = 0;
    breaks[0] = start - 1;
    for (int i = start; i < end; i++) {
      if (text.charAt(i) == separator) {
        count++;
        breaks[count] = i;
      }
    }
    count++;
    breaks[count] = end;
    return count;
  }

  final void drawMultiline(Graphics g, String text, int x, int y, int anchor) {
    drawMultiline(g, text, x, y, anchor, 0, text.length());
  }

  private void drawMultiline(Graphics g, String text, int x, int y, int anchor, int start, int end) {
    // Every line is drawn with the full anchor, so drawString measures and aligns each line on its
    // own through clipStart and clipEnd. The block itself first moves up for BOTTOM, or half as
    // far for VCENTER, at a 14-pixel pitch. breaks has room for 499 lines.
    int[] breaks = new int[500];
    int lines = splitLines(text, start, end, '\n', breaks);
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= 14 * (lines - 1);
    } else if ((anchor & Graphics.VCENTER) != 0) {
      y -= 14 * (lines - 1) >> 1;
    }
    savedPalette = currentPalette;
    for (int line = 0; line < lines; line++) {
      clipStart = breaks[line] + 1;
      clipEnd = breaks[line + 1];
      drawString(g, text, x, y + line * 14, anchor, false);
    }
    clipStart = -1;
    clipEnd = -1;
    currentPalette = savedPalette;
  }

  /**
   * Indexes below 0 or at or above paletteCount are ignored.
   */
  final void setPalette(int palette) {
    if (palette >= 0 && palette < paletteCount) {
      this.currentPalette = palette;
    }
  }

  /**
   * Returns false only for a null image; position, size and transform do not affect the result.
   */
  private boolean isVisible(Object image, int x, int y, int width, int height, int transform, int anchorX,
      int anchorY) {
    if (image == null) {
      return false;
    }
    return true;
  }

  /**
   * width and height give the output size. Values 1 to 3 reverse each row, reverse the row order,
   * or do both: under 1, row {a, b, c} becomes {c, b, a}. Values 4 to 7 read the source as width
   * rows of height pixels; 6 is a plain transpose, and 4, 5 and 7 are transposes with one or both
   * axes reversed. Value 0 returns the input array itself.
   */
  private static int[] transformPixels(int[] pixels, int width, int height, int transform) {
    if ((transform & 7) == 0) {
      return pixels;
    }
    if (rotateBuffer == null) {
      rotateBuffer = new int[Layout.maxPixels];
    }
    int pos = 0;
    switch (transform & 7) {
      case 1:
        for (int row = 0; row < height; row++) {
          int src = (row + 1) * width;
          for (int col = 0; col < width; col++) {
            src--;
            rotateBuffer[pos++] = pixels[src];
          }
        }
        return rotateBuffer;
      case 2:
        for (int row = 0; row < height; row++) {
          System.arraycopy(pixels, (height - row - 1) * width, rotateBuffer, pos, width);
          pos += width;
        }
        return rotateBuffer;
      case 3:
        for (int row = 0; row < height; row++) {
          int src = (height - row) * width;
          for (int col = 0; col < width; col++) {
            src--;
            rotateBuffer[pos++] = pixels[src];
          }
        }
        break;
      case 4:
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            rotateBuffer[pos++] = pixels[(width - 1 - col) * height + row];
          }
        }
        break;
      case 5:
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            rotateBuffer[pos++] = pixels[(width - 1 - col) * height + (height - 1 - row)];
          }
        }
        break;
      case 6:
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            rotateBuffer[pos++] = pixels[col * height + row];
          }
        }
        break;
      case 7:
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            rotateBuffer[pos++] = pixels[col * height + (height - 1 - row)];
          }
        }
        break;
      default:
        return rotateBuffer;
    }
    return rotateBuffer;
  }

  /**
   * Fields stay empty until load is called.
   */
  PngSpriteFont() {}
}
