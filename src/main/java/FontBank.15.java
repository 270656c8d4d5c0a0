final public class FontBank extends ScreenFlusher implements Renderable {
   static boolean active;
   static int laneCount;
   static String bannerText;
   static int cursorZ;
   static final int[] keyCodes = new int[]{42, 40, 50, 46, 22, 347, 56};
   static int[] buffer;
   static boolean flipped;
   static String description;
   static String footerText2;
   static String[] labelNames;
   static PngSpriteFont cachedModel;
   static PngSpriteFont currentModel;
   static final int[] altMenuIds;
   static final int[] edgeLinkB;
   static final int[] cursorFrameTable;
   static int nextIndex;
   static int nextY;
   static int nextX;
   static int nextDepth;
   static int nextAngle;
   static int[][] gridCounts;
   static final int centerX;
   static boolean clipped;
   static boolean fastMode;
   public static boolean debugEnabled;
   static int focalLength;
   static int depthLimit;
   static int baseY;
   static int fogNear;
   static int fogColor;
   static int fadeStart;
   static int cycleLength;
   static int[] headingSteps;
   static int[] pitchSteps;
   static int[] linkTableA;
   static int[] linkTableB;
   static int[] rowPositions;
   static short[] rowCounts;
   static RenderGate[][] rows;
   static int[] coordsA;
   static int[] coordsB;
   static int[] flagsBuf;
   static int[] lastCoords;
   static int deltaAX;
   static int deltaBX;
   static int deltaAW;
   static int deltaBW;
   static int deltaAZ;
   static int deltaBZ;
   static int clipDelta;
   static int penColor;
   static int fogFactor;
   static int screenX1;
   static int screenX2;
   static int screenX3;
   static int screenY1;
   static int screenY2;
   static int screenY3;
   static int baseRow;
   static int cursorY3;
   static boolean traceEnabled;

   /**
    * Steps the index one at a time toward targetIndex and accumulates position into the next*
    * fields. When the current index appears in a link entry, the step jumps to the linked index
    * instead. The primary flag picks which of the two linked slots is used. The heading is updated
    * before it drives the x step, and the pitch drives the depth and angle steps.
    */
   private static void walkStrip(int startX, int startDepth, int startAngle, int startY, int startIndex, int targetIndex, int pitchOffset, boolean primary) {
      nextX = startX;
      nextDepth = startDepth;
      nextAngle = startAngle;
      nextIndex = startIndex;
      nextY = startY;
      if(startIndex > targetIndex) {
         while(startIndex > targetIndex) {
            int linkA = findLinkAltA(startIndex);
            int linkB = findLinkAltB(startIndex);
            if(linkA != -1) {
               if(primary) {
                  startIndex = readLinkA(linkA);
               } else {
                  startIndex = readLinkB(linkA);
               }
            } else if(linkB != -1) {
               if(primary) {
                  startIndex = readLinkE(linkB);
               } else {
                  startIndex = readLinkF(linkB);
               }
            } else {
               --startIndex;
            }

            int pitch = pitchSteps[startIndex] - pitchOffset;
            nextY -= headingSteps[startIndex];
            nextX += scaleFixed(ScreenFlusher.sin(nextY), 12, 10);
            nextDepth -= scaleFixed(ScreenFlusher.cos(pitch), 12, 10);
            nextAngle -= scaleFixed(ScreenFlusher.sin(pitch), 12, 10);
         }
      } else if(startIndex < targetIndex) {
         while(startIndex < targetIndex) {
            int linkA = findLinkA(startIndex);
            int linkB = findLinkB(startIndex);
            if(linkA != -1) {
               if(primary) {
                  startIndex = readLinkC(linkA);
               } else {
                  startIndex = readLinkD(linkA);
               }
            } else if(linkB != -1) {
               if(primary) {
                  startIndex = readLinkG(linkB);
               } else {
                  startIndex = readLinkH(linkB);
               }
            } else {
               ++startIndex;
            }

            int pitch = pitchSteps[startIndex] - pitchOffset;
            nextY += headingSteps[startIndex];
            nextX -= scaleFixed(ScreenFlusher.sin(nextY), 12, 10);
            nextDepth += scaleFixed(ScreenFlusher.cos(pitch), 12, 10);
            nextAngle += scaleFixed(ScreenFlusher.sin(pitch), 12, 10);
         }
      }

   }

   /**
    * Wraps to 0 at cycleLength, so with cycleLength 64 index 63 goes to 0.
    */
   private static int advanceIndex(int index) {
      ++index;
      if(index >= cycleLength) {
         index = 0;
      }

      return index;
   }

   // Link tables hold entries of four indices each.
   static int findLinkA(int index) {
      if(linkTableA == null) {
         return -1;
      } else {
         for(int entry = 0; entry < linkTableA.length; entry += 4) {
            if(linkTableA[entry + 0] == index || linkTableA[entry + 1] == index) {
               return entry;
            }
         }

         return -1;
      }
   }

   /**
    * Matches on slots 2 and 3, which walkStrip uses when stepping backward.
    */
   private static int findLinkAltA(int index) {
      if(linkTableA == null) {
         return -1;
      } else {
         for(int entry = 0; entry < linkTableA.length; entry += 4) {
            if(linkTableA[entry + 2] == index || linkTableA[entry + 3] == index) {
               return entry;
            }
         }

         return -1;
      }
   }

   static int findLinkB(int index) {
      if(linkTableB == null) {
         return -1;
      } else {
         for(int entry = 0; entry < linkTableB.length; entry += 4) {
            if(linkTableB[entry + 0] == index || linkTableB[entry + 1] == index) {
               return entry;
            }
         }

         return -1;
      }
   }

   private static int findLinkAltB(int index) {
      if(linkTableB == null) {
         return -1;
      } else {
         for(int entry = 0; entry < linkTableB.length; entry += 4) {
            if(linkTableB[entry + 2] == index || linkTableB[entry + 3] == index) {
               return entry;
            }
         }

         return -1;
      }
   }

   private static int readLinkA(int entry) {
      return linkTableA[entry + 0];
   }

   private static int readLinkB(int entry) {
      return linkTableA[entry + 1];
   }

   static int readLinkC(int entry) {
      return linkTableA[entry + 2];
   }

   static int readLinkD(int entry) {
      return linkTableA[entry + 3];
   }

   static int readLinkE(int entry) {
      return linkTableB[entry + 0];
   }

   static int readLinkF(int entry) {
      return linkTableB[entry + 1];
   }

   static int readLinkG(int entry) {
      return linkTableB[entry + 2];
   }

   private static int readLinkH(int entry) {
      return linkTableB[entry + 3];
   }

   /**
    * rowIndex is set whenever the x matches a row position, even if the gate is not inserted
    * afterwards. Primary gates use rows 0-8 and others use rows 10-18. The last row of each group
    * takes only gates nearer than depthLimit.
    */
   private static void sortIntoRow(RenderGate gate, boolean primary) {
      gate.rowIndex = -1;
      if(gate.visible) {
         int first = primary?0:10;
         int row = -1;

         for(int candidate = first; candidate < first + 9; ++candidate) {
            if(gate.x == rowPositions[candidate]) {
               row = candidate;
               break;
            }
         }

         if(row >= 0) {
            gate.rowIndex = row;
            if(row < first + 9 - 1 || row == first + 9 - 1 && gate.depth < depthLimit) {
               if(gate.acceptsRow(row)) {
                  short count = rowCounts[row];
                  RenderGate[] entries = rows[row];
                  if(count < entries.length) {
                     int insertAt;
                     // Insertion keeps each row sorted by falling depth, with the farthest first.
                     // A gate with equal depth goes after the existing ones. A full row drops the
                     // new gate without notice.
                     for(insertAt = 0; insertAt < count && entries[insertAt].depth >= gate.depth; ++insertAt) {
                        ;
                     }

                     for(int shift = count; shift > insertAt; --shift) {
                        entries[shift] = entries[shift - 1];
                     }

                     entries[insertAt] = gate;
                     ++rowCounts[row];
                  }

               }
            }
         }
      }
   }

   /**
    * Writes into the shared coordsA and flagsBuf, so calls must not overlap. Slot 9 of flagsBuf
    * takes the colour and slot 10 takes the flag bits.
    */
   private static void submitTriangle(int x1, int depth1, int y1, int x2, int depth2, int y2, int x3, int depth3, int y3, int color, int flags, boolean clipNear) {
      coordsA[0] = x1;
      coordsA[1] = depth1;
      coordsA[2] = y1;
      coordsA[3] = x2;
      coordsA[4] = depth2;
      coordsA[5] = y2;
      coordsA[6] = x3;
      coordsA[7] = depth3;
      coordsA[8] = y3;
      flagsBuf[9] = color;
      flagsBuf[10] = flags;
      clipTriangle(coordsA, clipNear);
   }

   private static void clipTriangle(int[] coords, boolean clipNear) {
      int x1 = coords[0];
      int x2 = coords[3];
      int x3 = coords[6];
      int depth1 = coords[1];
      int depth2 = coords[4];
      int depth3 = coords[7];
      int y1 = coords[2];
      int y2 = coords[5];
      int y3 = coords[8];
      if((flagsBuf[10] & 2048) != 0) {
         clipNear = false;
      }

      // Near plane at depth 150 and far limit at 9216. Triangles entirely past the far limit or
      // entirely at or before the near plane are dropped before any clipping.
      if(clipNear) {
         if(depth1 > 9216 && depth2 > 9216 && depth3 > 9216) {
            return;
         }

         if(depth1 <= 150 && depth2 <= 150 && depth3 <= 150) {
            return;
         }

         // Flags 128 and 256 pull the far cull in to 4608 and 6912.
         if(((flagsBuf[10] & 128) != 0 && depth1 > 4608 && depth2 > 4608 && depth3 > 4608) || ((flagsBuf[10] & 256) != 0 && depth1 > 6912 && depth2 > 6912 && depth3 > 6912)) {
            return;
         }

         // Under flag 4096, vertices are clamped to depth 150 instead of being split. When depth3
         // is clamped, depth2 is clamped too.
         if((flagsBuf[10] & 4096) != 0) {
            if(depth1 < 150) {
               depth1 = 150;
            }

            if(depth3 < 150) {
               depth3 = 150;
               depth2 = 150;
            }
         } else {
            if(depth1 < 150 && depth2 < 150) {
               deltaAX = x1 - x3;
               deltaBX = x2 - x3;
               deltaAW = depth1 - depth3;
               deltaBW = depth2 - depth3;
               deltaAZ = y1 - y3;
               deltaBZ = y2 - y3;
               clipDelta = 150 - depth3;
               // Edge point at the near plane, found with 12-bit fixed-point slopes: x3 + dx *
               // (150 - depth3) / dw. With x1=100, depth1=50, x3=0, depth3=250: (100<<12)/-200 =
               // -2048, times -100 gives 204800, and >>12 gives 50. depth3 must be above 150 here,
               // because otherwise all three depths would be at most 150 and the triangle would
               // already have been dropped, so deltaAW and deltaBW are never zero.
               x1 = x3 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               x2 = x3 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               y1 = y3 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               y2 = y3 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               depth1 = 150;
               depth2 = 150;
            } else if(depth2 < 150 && depth3 < 150) {
               deltaAX = x2 - x1;
               deltaBX = x3 - x1;
               deltaAW = depth2 - depth1;
               deltaBW = depth3 - depth1;
               deltaAZ = y2 - y1;
               deltaBZ = y3 - y1;
               clipDelta = 150 - depth1;
               x2 = x1 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               x3 = x1 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               y2 = y1 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               y3 = y1 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               depth2 = 150;
               depth3 = 150;
            } else if(depth1 < 150 && depth3 < 150) {
               deltaAX = x1 - x2;
               deltaBX = x3 - x2;
               deltaAW = depth1 - depth2;
               deltaBW = depth3 - depth2;
               deltaAZ = y1 - y2;
               deltaBZ = y3 - y2;
               clipDelta = 150 - depth2;
               x1 = x2 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               x3 = x2 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               y1 = y2 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               y3 = y2 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               depth1 = 150;
               depth3 = 150;
            } else if(depth1 < 150) {
               deltaAX = x2 - x1;
               deltaBX = x3 - x1;
               deltaAW = depth2 - depth1;
               deltaBW = depth3 - depth1;
               deltaAZ = y2 - y1;
               deltaBZ = y3 - y1;
               clipDelta = 150 - depth1;
               coordsB[0] = x1 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               coordsB[3] = x1 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               coordsB[6] = x3;
               coordsB[2] = y1 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               coordsB[5] = y1 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               coordsB[8] = y3;
               coordsB[1] = 150;
               coordsB[4] = 150;
               coordsB[7] = depth3;
               coordsB[9] = coords[9];
               x1 = coordsB[0];
               depth1 = coordsB[1];
               y1 = coordsB[2];
               // The recursive call passes clipNear false, so it never enters this branch and
               // never overwrites coordsB while it is still in use. The shared coordsB only works
               // because the recursion is this one level deep.
               clipTriangle(coordsB, false);
            } else if(depth2 < 150) {
               deltaAX = x1 - x2;
               deltaBX = x3 - x2;
               deltaAW = depth1 - depth2;
               deltaBW = depth3 - depth2;
               deltaAZ = y1 - y2;
               deltaBZ = y3 - y2;
               clipDelta = 150 - depth2;
               coordsB[0] = x2 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               coordsB[3] = x2 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               coordsB[6] = x3;
               coordsB[2] = y2 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               coordsB[5] = y2 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               coordsB[8] = y3;
               coordsB[1] = 150;
               coordsB[4] = 150;
               coordsB[7] = depth3;
               coordsB[9] = coords[9];
               x2 = coordsB[0];
               depth2 = coordsB[1];
               y2 = coordsB[2];
               clipTriangle(coordsB, false);
            } else if(depth3 < 150) {
               deltaAX = x1 - x3;
               deltaBX = x2 - x3;
               deltaAW = depth1 - depth3;
               deltaBW = depth2 - depth3;
               deltaAZ = y1 - y3;
               deltaBZ = y2 - y3;
               clipDelta = 150 - depth3;
               coordsB[0] = x3 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               coordsB[3] = x3 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               coordsB[6] = x2;
               coordsB[2] = y3 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               coordsB[5] = y3 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               coordsB[8] = y2;
               coordsB[1] = 150;
               coordsB[4] = 150;
               coordsB[7] = depth2;
               coordsB[9] = coords[9];
               x3 = coordsB[0];
               depth3 = coordsB[1];
               y3 = coordsB[2];
               clipTriangle(coordsB, false);
            }
         }
      }

      // Flag 4096 triangles bypass fill and line drawing and go to drawTexturedSpan. Any depth
      // still below 150 drops them, which also keeps the divisions below from seeing zero.
      if((flagsBuf[10] & 4096) != 0) {
         if(depth1 < 150) {
            return;
         }

         if(depth2 < 150) {
            return;
         }

         if(depth3 < 150) {
            return;
         }

         int spanX1 = centerX + x1 * focalLength / depth1;
         int spanY1 = baseY - y1 * focalLength / depth1;
         int spanX2 = centerX + x2 * focalLength / depth2;
         int spanY2 = baseY - y2 * focalLength / depth2;
         int spanY3 = baseY - y3 * focalLength / depth3;
         // spanY4 projects y3 at depth1, unlike spanY3, which uses depth3.
         int spanY4 = baseY - y3 * focalLength / depth1;
         int swapped = 0;
         // Orders the span so spanX1 <= spanX2. The matching pairs of y values are swapped with
         // it, and the swap is passed on as the last argument.
         if(spanX1 > spanX2) {
            swapped = 1;
            int tempX = spanX1;
            spanX1 = spanX2;
            spanX2 = tempX;
            int tempY = spanY1;
            spanY1 = spanY2;
            spanY2 = tempY;
            int tempLower = spanY3;
            spanY3 = spanY4;
            spanY4 = tempLower;
         }

         drawTexturedSpan(29 + (flagsBuf[9] & 255), spanX1, spanY1, spanX2, spanY2, spanY3, spanY4, swapped != 0 ? 1 : 0);
         return;
      }

      // Fog is computed from the first vertex only, and only when its depth differs from the
      // previous triangle's. fogFactor runs from 0 to 256 between fadeStart and 9216. With
      // fadeStart=4096 and depth1=6656: (2560<<8)/5120 = 128, which is half strength.
      if(depth1 != lastCoords[1]) {
         if(depth1 > fadeStart) {
            fogFactor = (depth1 - fadeStart << 8) / (9216 - fadeStart);
         } else {
            fogFactor = 0;
         }
      }

      // The colour is set only when it changed, when fog applies, or when flag 8 forces it. This
      // depends on lastCoords holding the previous triangle.
      if(flagsBuf[9] != lastCoords[9] || fogFactor != 0 || (flagsBuf[10] & 8) != 0) {
         penColor = flagsBuf[9];
         if(fogFactor != 0) {
            // Flags 512 and 128 select fogNear as the blend target in place of fogColor.
            if((flagsBuf[10] & 512) == 0 && (flagsBuf[10] & 128) == 0) {
               penColor = blendColor(fogColor, penColor, fogFactor);
            } else {
               penColor = blendColor(fogNear, penColor, fogFactor);
            }
         }

         ScreenFlusher.setColor(penColor);
      }

      // Screen positions are recomputed only for vertex values that changed since the last
      // triangle. The results are otherwise reused from the static screenX/screenY fields.
      // Projection is centerX + x * focalLength / depth, so x=300 at depth 600 with focalLength
      // 256 lands 128 right of centre. Y is flipped around baseY.
      if(x1 != lastCoords[0] || depth1 != lastCoords[1]) {
         screenX1 = centerX + x1 * focalLength / depth1;
      }

      if(y1 != lastCoords[2] || depth1 != lastCoords[1]) {
         screenY1 = baseY - y1 * focalLength / depth1;
      }

      if(x2 != lastCoords[3] || depth2 != lastCoords[4]) {
         screenX2 = centerX + x2 * focalLength / depth2;
      }

      if(y2 != lastCoords[5] || depth2 != lastCoords[4]) {
         screenY2 = baseY - y2 * focalLength / depth2;
      }

      // With flag 4 the triangle is drawn as a single line from vertex 1 to vertex 2, so vertex 3
      // is not projected.
      if((flagsBuf[10] & 4) == 0) {
         if(x3 != lastCoords[6] || depth3 != lastCoords[7]) {
            screenX3 = centerX + x3 * focalLength / depth3;
         }

         if(y3 != lastCoords[8] || depth3 != lastCoords[7]) {
            screenY3 = baseY - y3 * focalLength / depth3;
         }
      }

      if((flagsBuf[10] & 4) != 0) {
         ScreenFlusher.drawLine(screenX1, screenY1, screenX2, screenY2);
      } else if((screenX1 >= 0 || screenX2 >= 0 || screenX3 >= 0) && (screenX1 <= ScreenFlusher.screenWidth() || screenX2 <= ScreenFlusher.screenWidth() || screenX3 <= ScreenFlusher.screenWidth()) && (screenY1 >= 0 || screenY2 >= 0 || screenY3 >= 0) && (screenY1 <= ScreenFlusher.screenHeight() || screenY2 <= ScreenFlusher.screenHeight() || screenY3 <= ScreenFlusher.screenHeight())) {
         drawTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
      }

      try {
         // Stores the first ten entries as the cache for the next triangle. Any exception is
         // ignored, and the previous cache stays in place.
         ScreenFlusher.copyArray(coords, 0, lastCoords, 0, 10);
      } catch (Exception ignored) {
         ;
      }

   }

   private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      int height = ScreenFlusher.screenHeight();
      int width = ScreenFlusher.screenWidth();
      int minY = ScreenFlusher.min(y1, ScreenFlusher.min(y2, y3));
      int maxY = ScreenFlusher.max(y1, ScreenFlusher.max(y2, y3));
      int minX = ScreenFlusher.min(x1, ScreenFlusher.min(x2, x3));
      int maxX = ScreenFlusher.max(x1, ScreenFlusher.max(x2, x3));
      if(maxX < 0) {
         return;
      } else if(minX > width) {
         return;
      } else if(maxY < 0) {
         return;
      } else if(minY > height) {
         return;
      } else if((x1 != x2 || x2 != x3) && (y1 != y2 || y2 != y3)) {
         if(y1 >= 0 && y2 >= 0 && y3 >= 0 && y1 <= height && y2 <= height && y3 <= height && x1 >= 0 && x2 >= 0 && x3 >= 0 && x1 <= width && x2 <= width && x3 <= width) {
            ScreenFlusher.fillTriangleDirect(x1, y1, x2, y2, x3, y3);
         } else {
            fillTriangle(x1, y1, x2, y2, x3, y3);
         }
      }
   }

   // Scanline fill that clips each span to the screen; x values are kept in fixed point.
   private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      int top = 0;
      int middle = 1;
      int bottom = 2;
      int swapped = 0;
      int height = ScreenFlusher.screenHeight();
      int width = ScreenFlusher.screenWidth();
      gridCounts[0][0] = x1;
      gridCounts[0][1] = y1;
      gridCounts[1][0] = x2;
      gridCounts[1][1] = y2;
      gridCounts[2][0] = x3;
      gridCounts[2][1] = y3;
      // Orders the vertex slots by y into top, middle and bottom. gridCounts is used only as 3x2
      // scratch.
      if(gridCounts[1][1] < gridCounts[0][1]) {
         top = 1;
         middle = 0;
      }

      if(gridCounts[2][1] < gridCounts[top][1]) {
         int previousTop = top;
         top = 2;
         bottom = previousTop;
      }

      if(gridCounts[bottom][1] < gridCounts[middle][1]) {
         int previousMiddle = middle;
         middle = bottom;
         bottom = previousMiddle;
      }

      int shape;
      // Shape 1 has a flat top, with its top slot the left one. Shape 2 has a flat bottom, with
      // its middle slot the left one. Shape 4 is general and changes edge at the middle row.
      if(gridCounts[top][1] == gridCounts[middle][1]) {
         shape = 1;
         if(gridCounts[middle][0] < gridCounts[top][0]) {
            int previousTop = top;
            top = middle;
            middle = previousTop;
         }
      } else if(gridCounts[middle][1] == gridCounts[bottom][1]) {
         shape = 2;
         if(gridCounts[bottom][0] < gridCounts[middle][0]) {
            int previousMiddle = middle;
            middle = bottom;
            bottom = previousMiddle;
         }
      } else {
         shape = 4;
      }

      int topX = ScreenFlusher.toFixed(gridCounts[top][0]);
      int topY = gridCounts[top][1];
      int midX = ScreenFlusher.toFixed(gridCounts[middle][0]);
      int midY = gridCounts[middle][1];
      int bottomX = ScreenFlusher.toFixed(gridCounts[bottom][0]);
      int bottomY = gridCounts[bottom][1];
      int turnY = midY;
      if((shape & 3) != 0) {
         int leftStep;
         int rightStep;
         int leftX;
         int rightX;
         int startY;
         if(shape == 1) {
            int span = bottomY - topY;
            leftStep = (bottomX - topX) / span;
            rightStep = (bottomX - midX) / span;
            // Rows above the screen are skipped by advancing both edges by the number of missing
            // rows, so drawing starts at row 0.
            if(topY < 0) {
               int skipped = 0 - topY;
               leftX = leftStep * skipped + topX;
               rightX = rightStep * skipped + midX;
               startY = 0;
            } else {
               leftX = topX;
               rightX = midX;
               startY = topY;
            }
         } else {
            int span = bottomY - topY;
            leftStep = (midX - topX) / span;
            rightStep = (bottomX - topX) / span;
            if(topY < 0) {
               int skipped = 0 - topY;
               leftX = leftStep * skipped + topX;
               rightX = rightStep * skipped + topX;
               startY = 0;
            } else {
               leftX = topX;
               rightX = topX;
               startY = topY;
            }
         }

         int endY = bottomY;
         if(bottomY > height) {
            endY = height;
         }

         for(int row = startY; row <= endY; ++row) {
            int spanStart = ScreenFlusher.fromFixed(ScreenFlusher.min(leftX, rightX));
            int spanEnd = ScreenFlusher.fromFixed(ScreenFlusher.max(leftX, rightX));
            if(spanStart < 0) {
               spanStart = 0;
            }

            if(spanEnd > width) {
               spanEnd = width;
            }

            if((spanStart <= spanEnd || spanEnd < width) && (spanEnd >= spanStart || spanEnd > 0)) {
               ScreenFlusher.drawLine(spanStart, row, spanEnd, row);
            }

            leftX += leftStep;
            rightX += rightStep;
         }
      } else if(shape == 4) {
         int endY = bottomY;
         if(bottomY > height) {
            endY = height;
         }

         int leftStep;
         int rightStep;
         int leftX;
         int rightX;
         int startY;
         if(midY < 0) {
            leftStep = (bottomX - midX) / (bottomY - midY);
            rightStep = (bottomX - topX) / (bottomY - topY);
            int skipped = 0 - topY;
            leftX = leftStep * (0 - midY) + midX;
            rightX = rightStep * skipped + topX;
            startY = 0;
         } else if(topY < 0) {
            leftStep = (midX - topX) / (midY - topY);
            rightStep = (bottomX - topX) / (bottomY - topY);
            int skipped = 0 - topY;
            leftX = leftStep * skipped + topX;
            rightX = rightStep * skipped + topX;
            startY = 0;
         } else {
            leftStep = (midX - topX) / (midY - topY);
            rightStep = (bottomX - topX) / (bottomY - topY);
            leftX = topX;
            rightX = topX;
            startY = topY;
         }

         // Keeps the smaller step on the left. When the edges trade places, the middle and bottom
         // vertices trade too, and swapped records which side must change edge at turnY.
         if(rightStep < leftStep) {
            int tempStep = leftStep;
            leftStep = rightStep;
            rightStep = tempStep;
            int tempX = leftX;
            leftX = rightX;
            rightX = tempX;
            int tempEndX = midX;
            midX = bottomX;
            bottomX = tempEndX;
            int tempEndY = midY;
            midY = bottomY;
            bottomY = tempEndY;
            swapped = 1;
         }

         for(int row = startY; row <= endY; ++row) {
            int spanStart = ScreenFlusher.fromFixed(ScreenFlusher.min(leftX, rightX));
            int spanEnd = ScreenFlusher.fromFixed(ScreenFlusher.max(leftX, rightX));
            if(spanStart < 0) {
               spanStart = 0;
            }

            if(spanEnd > width) {
               spanEnd = width;
            }

            if((spanStart <= spanEnd || spanEnd < width) && (spanEnd >= spanStart || spanEnd > 0)) {
               ScreenFlusher.drawLine(spanStart, row, spanEnd, row);
            }

            leftX += leftStep;
            rightX += rightStep;
            // At the middle vertex's row, the short edge is replaced by the edge from middle to
            // bottom. It restarts one step below the middle vertex.
            if(row == turnY) {
               if(swapped == 0) {
                  leftStep = (bottomX - midX) / (bottomY - midY);
                  leftX = midX + leftStep;
               } else {
                  rightStep = (midX - bottomX) / (midY - bottomY);
                  rightX = bottomX + rightStep;
               }
            }
         }
      }

   }

   /**
    * The graphics origin is moved by the difference from the last position, so baseRow and
    * cursorY3 must always match the real translation. The relative draw methods subtract them to
    * get back to absolute coordinates.
    */
   private static void moveCursor(int x, int y) {
      if(traceEnabled) {
         ;
      }

      ScreenFlusher.translate(x - baseRow, y - cursorY3);
      baseRow = x;
      cursorY3 = y;
   }

   private static void drawLineRelative(int x, int y, int width, int height) {
      int relX = x - baseRow;
      int relY = y - cursorY3;
      ScreenFlusher.drawRect(relX, relY, width, height);
   }

   private static void fillRectRelative(int x, int y, int width, int height) {
      int relX = x - baseRow;
      int relY = y - cursorY3;
      ScreenFlusher.fillRect(relX, relY, width, height);
   }

   /**
    * Trims the rectangle to the current clip before the raw fill. With a clip from 0 to 100, x=-10
    * and width 30 become x=0 and width 20. Rectangles entirely outside the clip draw nothing.
    */
   private static void fillClippedRect(int x, int y, int width, int height) {
      int clipLeft = ScreenFlusher.clipX();
      int clipRight = clipLeft + ScreenFlusher.clipWidth();
      int clipTop = ScreenFlusher.clipY();
      int clipBottom = clipTop + ScreenFlusher.clipHeight();
      if(x < clipRight && x + width >= clipLeft && y < clipBottom && y + height >= clipTop) {
         if(x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
         }

         if(x + width >= clipRight) {
            width -= x + width - clipRight;
         }

         if(y < clipTop) {
            height -= clipTop - y;
            y = clipTop;
         }

         if(y + height >= clipBottom) {
            height -= y + height - clipBottom;
         }

         ScreenFlusher.fillRectRaw(x, y, width, height);
      }
   }
}
