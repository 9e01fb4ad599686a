/*
 * Parses a packed binary UI resource and draws menu screens from it: sprite frames, static sprite
 * groups, stepped animations, whole panels with texts, a results bar chart, a letter-input field,
 * a following camera and a bordered scrolling text box. load fills one byte buffer, reads the
 * image list and seven offset tables, and buildFrames turns section 0 into source rectangles.
 * Every later draw seeks into that buffer through one read cursor and restores it, so draws can
 * nest inside record parsing. drawPanel is the per-frame entry for panels; the camera methods and
 * the text box methods keep separate fields.
 */
package base.ui;

import base.GameCanvasView;
import base.gameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteMenu {
   public static int spare = 0;
   public static int spareCounter = 0;
   /**
    * Fixed size of the buffer readResource allocates; a longer resource is read only up to this
    * many bytes, and bytes beyond a shorter one stay zero.
    */
   private static final int RESOURCE_SIZE = 12000;
   private static final int ROW_HEIGHT = 15;
   public static final int ANCHOR_CENTER = 0;
   public static final int ANCHOR_BOTTOM = 1;
   public static final int ANCHOR_TOP = 2;
   private static final int SCROLL_STEP = 20;
   /**
    * Static, so every SpriteMenu shares one buffer: load on any instance replaces it and release
    * on any instance clears it, while each instance keeps its own readPos into it.
    */
   private static byte[] resourceData;
   /**
    * Per image, the source rectangles of its frames as x, y, width, height quadruples; frame n
    * starts at index n * 4.
    */
   private short[][] frameRects;
   /**
    * Read cursor into resourceData; methods that seek elsewhere save and restore it so a caller
    * part-way through a record is not disturbed.
    */
   private int readPos;
   /**
    * Seven tables of offsets into resourceData: 0 frame lists per image, 1 static sprite groups, 2
    * stepped animations, 4 panels, 5 the level size record; the first entry of table 1 also marks
    * where the last frame list ends.
    */
   public int[][] sectionOffsets;
   /**
    * Loaded only when gameMode is not MODE_MENU; a null entry makes drawFrameClipped skip every
    * frame of that image.
    */
   public Image[] images;
   public Image overlayImage;
   /**
    * When non-zero, frames starting at or below this y are skipped and taller ones are cut at it;
    * shared by all instances.
    */
   public static int clipBottom = 0;
   /**
    * Next animation step for each item slot of the current panel, written back by drawPanel;
    * cleared when the panel changes or a resource loads.
    */
   private int[] counters;
   private int currentPanel;
   /**
    * Set when the panel changes so drawPanel reads the ten trailing animState bytes on its next
    * call.
    */
   private boolean needsInit;
   public int[] animState;
   /**
    * Top-left of the visible area in content coordinates, produced by updateView or
    * moveTowardTarget.
    */
   public int viewX;
   public int viewY;
   /**
    * Point the camera follows; updateView moves it toward desiredX and desiredY by smoothing
    * pixels per call.
    */
   public int targetX;
   public int targetY;
   private int width;
   private int height;
   /**
    * Per-call step for targetX and targetY; 0 makes setTargetPosition jump straight to the new
    * point.
    */
   private int smoothing;
   /**
    * 0 centre, 1 right with a 15-pixel margin, 2 left with a 15-pixel margin, as resolved in
    * setTargetPosition.
    */
   private int anchor;
   public int desiredX;
   public int desiredY;
   /**
    * Slides toward anchorOffset by 20 pixels per updateView call, so changing the anchor pans
    * instead of jumping.
    */
   private int smoothedOffset;
   private int anchorOffset;
   /**
    * Size of the scrollable level, read by load only in MODE_LEVEL; shared by all instances.
    */
   public static int contentWidth;
   public static int contentHeight;
   /**
    * Hotspot positions for panel 16, cached the first time items 0 and 1 are drawn and kept for
    * the life of the class.
    */
   private static int[][] rowPositions;
   private static int[][] valuePositions;
   public static int resetCount;
   /**
    * Rises by three per draw of panel 16 item 7, so bit 0 flips between draws and makes the
    * first-place marker bob by one pixel.
    */
   private int flagBits = 0;
   /**
    * Hotspots of panel 14 item 0, computed once; item 1 is drawn at the one chosen by settings[2].
    */
   private int[][] cachedHotspots = null;
   private int[][] moveTable = new int[][]
   {
      new int[0],
      new int[] {0, 11, 1},
      new int[] {11, 2, 0},
      new int[] {2, 3, 11},
      new int[] {3, 4, 2},
      new int[] {4, 1, 3},
      new int[] {1, 0, 4}
   };
   private int pendingAction;
   private int lastPanel;
   public int cursor;
   /**
    * One row per cursor position. Column 4 holds the code handleKey appends; the other columns
    * hold cursor positions or -1. handleKey treats positions 10 and 28 as delete and confirm
    * rather than as codes.
    */
   public final int[][] navTable = new int[][]
   {
      new int[] {1, -1, -1, 11, 0},
      new int[] {2, 0, -1, 12, 1},
      new int[] {3, 1, -1, 13, 2},
      new int[] {4, 2, -1, 14, 3},
      new int[] {5, 3, -1, 15, 4},
      new int[] {6, 4, -1, 16, 5},
      new int[] {7, 5, -1, 17, 6},
      new int[] {8, 6, -1, 18, 7},
      new int[] {9, 7, -1, 19, 8},
      new int[] {10, 8, -1, 28, 10},
      new int[] {-1, 9, -1, 28, 9},
      new int[] {12, -1, 0, 20, 11},
      new int[] {13, 11, 1, 21, 12},
      new int[] {14, 12, 2, 22, 13},
      new int[] {15, 13, 3, 23, 14},
      new int[] {16, 14, 4, 24, 15},
      new int[] {17, 15, 5, 25, 16},
      new int[] {18, 16, 6, 26, 17},
      new int[] {19, 17, 7, 27, 18},
      new int[] {28, 18, 8, 27, 19},
      new int[] {21, -1, 11, -1, 20},
      new int[] {22, 20, 12, -1, 21},
      new int[] {23, 21, 13, -1, 23},
      new int[] {24, 22, 14, -1, 24},
      new int[] {25, 23, 15, -1, 27},
      new int[] {26, 24, 16, -1, 29},
      new int[] {27, 25, 17, -1, 30},
      new int[] {28, 26, 18, -1, 31},
      new int[] {-1, 27, 10, -1, 25}
   };
   /**
    * Up to six codes taken from navTable column 4; inputLength says how many are in use.
    */
   public int[] inputCodes = new int[6];
   public int inputLength;
   private boolean blinkOn;
   public int destX;
   public int destY;
   /**
    * Text box settings: 0 to 3 box x, y, width, height; 4 border thickness; 5 title bar height; 6
    * title text index; 7 title text offset; 8 to 11 left, top, right, bottom padding; 12 line
    * height; 13 scrollbar width; 14 body text index; 15 to 17 style sizes.
    */
   private int[] layout;
   private static final int COLOR_BACKGROUND = 16759155;
   private static final int COLOR_FRAME = 14770708;
   private static final int COLOR_HIGHLIGHT = 14770708;
   private static final int COLOR_BORDER = 14770708;
   private static final int COLOR_FILL = 5863598;
   private static final int COLOR_BAR = 5579026;
   private static final int COLOR_LINE = 14770708;
   /**
    * Wrapped lines of the text box; lineCount of them are filled, and the array holds at most 250.
    */
   private String[] lines = new String[250];
   private int lineCount;
   private int scrollIndex;
   /**
    * How many lines fit in the box; scrollIndex ranges from 0 to lineCount - visibleLines.
    */
   private int visibleLines;
   private int textX;
   private int textY;
   private int textWidth;
   /**
    * Scrollbar track height in pixels; thumbHeight and thumbOffset are scaled from line counts
    * onto it.
    */
   private int trackHeight;
   private int thumbHeight;
   private int thumbOffset;
   /**
    * Set by setLayout; shared by all instances.
    */
   public static boolean initialized = false;
   public boolean scrollable;
   /**
    * Per line: alignment (0 left, 1 centre, 2 right) and a size byte from the layout, filled by
    * wrapText.
    */
   private byte[][] lineStyles;

   /**
    * Sets defaults and loads the resource at once, so the object can draw as soon as this returns;
    * resourceName is resolved from the classpath root.
    */
   public SpriteMenu(String resourceName) {
      this.sectionOffsets = new int[7][];
      this.counters = new int[16];
      this.currentPanel = -1;
      this.needsInit = true;
      this.animState = new int[10];
      this.viewX = 0;
      this.viewY = 0;
      this.targetX = 0;
      this.targetY = 0;
      this.width = 0;
      this.height = 0;
      this.smoothing = 0;
      this.anchor = 0;
      this.desiredX = 0;
      this.desiredY = 0;
      this.smoothedOffset = 0;
      this.anchorOffset = 0;
      this.pendingAction = -1;
      this.lastPanel = -1;
      this.cursor = 0;
      this.inputLength = 0;
      this.blinkOn = false;
      this.destX = 0;
      this.destY = 0;
      this.lineCount = 0;
      this.scrollIndex = 0;
      this.visibleLines = 0;
      this.textX = 0;
      this.textY = 0;
      this.textWidth = 0;
      this.trackHeight = 0;
      this.thumbHeight = 0;
      this.thumbOffset = 0;
      this.scrollable = true;
      this.load(resourceName);
   }

   /**
    * Builds frameRects from section 0; the caller's read position survives the call.
    */
   private void buildFrames() {
      int savedPos = this.readPos;
      int count = this.sectionOffsets[0].length;
      this.frameRects = new short[count][];

      for(int i = 0; i < count; ++i) {
         this.readPos = this.sectionOffsets[0][i];
         int frameCount;
         if (i < count - 1) {
            // Each frame record is 9 bytes, so the distance to the next image's list gives the
            // count: offsets 100 and 145 give 45 / 9 = 5 frames, or 20 shorts.
            frameCount = (this.sectionOffsets[0][i + 1] - this.sectionOffsets[0][i]) / 9;
         } else {
            // The last image's list ends where the first static group begins.
            frameCount = (this.sectionOffsets[1][0] - this.sectionOffsets[0][i]) / 9;
         }

         this.frameRects[i] = new short[frameCount * 4];
         int pos = 0;

         for(int j = 0; j < frameCount; ++j) {
            // Skips one leading byte of each record; only the four rectangle shorts are kept.
            this.readByte();
            // Values above 32767 turn negative in the short cast.
            this.frameRects[i][pos++] = (short)this.readShort();
            this.frameRects[i][pos++] = (short)this.readShort();
            this.frameRects[i][pos++] = (short)this.readShort();
            this.frameRects[i][pos++] = (short)this.readShort();
         }
      }

      this.readPos = savedPos;
   }

   public void load(String resourceName) {
      // Drops the previous buffer and images first so both are not held at once.
      this.release();
      resourceData = this.readResource(resourceName);
      this.readPos = 0;
      // The first byte sets the game-wide mode, which decides below whether images are loaded and
      // whether a level size follows.
      GameCanvasView.gameMode = (byte)this.readByte();
      this.images = new Image[this.readByte()];

      for(int i = 0; i < this.images.length; ++i) {
         try {
            // Each image is named by one byte, 0 giving /img/a.png, 1 /img/b.png and so on; the
            // byte is read even when the image is not loaded, keeping the stream aligned.
            String path = new StringBuffer()
               .append("/img/")
               .append((char)(this.readByte() + 97))
               .append(".png")
               .toString();
            if (GameCanvasView.gameMode != GameCanvasView.MODE_MENU) {
               // A failed image load is caught below and leaves that slot null.
               this.images[i] = Image.createImage(path);
            }
         } catch (Exception ex) {
         }
      }

      // Each of the seven sections is a count byte followed by that many big-endian shorts.
      for(int i = 0; i < this.sectionOffsets.length; ++i) {
         this.sectionOffsets[i] = new int[this.readByte()];

         for(int j = 0; j < this.sectionOffsets[i].length; ++j) {
            this.sectionOffsets[i][j] = this.readShort();
         }
      }

      // Must follow the offset tables, since frame counts come from sections 0 and 1.
      this.buildFrames();
      if (GameCanvasView.gameMode == GameCanvasView.MODE_LEVEL) {
         // The level size is two shorts at the first offset of section 5.
         this.readPos = this.sectionOffsets[5][0];
         contentWidth = this.readShort();
         contentHeight = this.readShort();
      }

      for(int i = 0; i < this.counters.length; ++i) {
         this.counters[i] = 0;
      }
   }

   /**
    * Also clears the shared buffer, so every instance needs load before it can read resource data
    * again.
    */
   public void release() {
      this.images = null;
      resourceData = null;
      System.gc();
   }

   public void releaseImages() {
      this.images = null;
      System.gc();
   }

   /**
    * Reads up to RESOURCE_SIZE bytes from the classpath; any exception while opening or reading is
    * caught, and the buffer is returned with whatever was read.
    */
   private byte[] readResource(String name) {
      byte[] data = new byte[RESOURCE_SIZE];
      DataInputStream stream = null;

      try {
         stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer()
            .append("/")
            .append(name)
            .toString()));
         stream.readFully(data);
         stream.close();
         // Nulling the stream after close keeps the finally block from closing it a second time.
         stream = null;
      } catch (Exception ex) {
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException ex) {
            }
         }
      }

      return data;
   }

   private final int readByte() {
      // Masks to 0..255 so bytes are read unsigned.
      return resourceData[this.readPos++] & 255;
   }

   private final int readShort() {
      // Big-endian unsigned 16-bit value; Java evaluates the left operand first, so the first byte
      // read is the high one: bytes 1 and 44 give 300.
      return (this.readByte() << 8) + this.readByte();
   }

   /**
    * Reads one 8-byte placement record (group byte, type byte, offset short, x short, y short) and
    * returns group, x and y.
    */
   private int[] readEntry() {
      int[] result = new int[3];
      result[0] = this.readByte();
      int type = this.readByte();
      int offset = this.readShort();
      result[1] = this.readShort();
      result[2] = this.readShort();
      // type 1: the y position is measured from the bottom of the screen
      if (type == 1) {
         // With a screen height of 208, offset 20 and y 30, the group is placed at y 158.
         result[2] = GameScreen.screenHeight - offset - result[2];
      }

      return result;
   }

   public final void drawFrame(Graphics graphics, int image, int frame, int x, int y) {
      this.drawFrameClipped(graphics, image, frame, x, y, -1, -1);
   }

   /**
    * Draws one frame of an image at x, y; a clipHeight of 0 or more keeps only that many bottom
    * rows of the frame.
    */
   public void drawFrameClipped(Graphics graphics, int image, int frame, int x, int y, int clipX, int clipHeight) {
      if (this.images[image] != null) {
         short[] rects = this.frameRects[image];
         // Four shorts per frame.
         int base = frame << 2;
         short srcX = rects[base];
         int srcY = rects[base + 1];
         short srcW = rects[base + 2];
         int srcH = rects[base + 3];
         if (clipHeight >= 0) {
            // A 40-row frame with clipHeight 10 starts 30 rows lower in the source and is 10 rows
            // tall.
            srcY += srcH - clipHeight;
            srcH = clipHeight;
         }

         // Frames wholly off screen, or starting at or below a non-zero clipBottom, are not drawn.
         if (x + srcW >= 0
            && y + srcH >= 0
            && x <= GameScreen.screenWidth
            && y <= GameScreen.screenHeight
            && (clipBottom == 0 || y < clipBottom)) {
            if (clipBottom != 0 && y + srcH > clipBottom) {
               srcH = clipBottom - y;
            }

            // Rows that would extend past the screen bottom are trimmed from the source region.
            int overflow = y + srcH - GameScreen.screenHeight;
            if (overflow > 0) {
               graphics.drawRegion(this.images[image], srcX, srcY, srcW, srcH - overflow, 0, x, y, 0);
            } else {
               graphics.drawRegion(this.images[image], srcX, srcY, srcW, srcH, 0, x, y, 0);
            }
         }
      }
   }

   /**
    * Draws a static group from section 1: a count byte, then per sprite an image byte, frame byte
    * and x and y shorts, shifted by offsetX and offsetY. Call arguments are evaluated left to
    * right, so the reads follow record order.
    */
   public void drawGroup(Graphics graphics, int group, int offsetX, int offsetY) {
      int savedPos = this.readPos;
      this.readPos = this.sectionOffsets[1][group];
      int count = this.readByte();

      for(int i = 0; i < count; ++i) {
         this.drawFrame(graphics, this.readByte(), this.readByte(), this.readShort() + offsetX, this.readShort() + offsetY);
      }

      this.readPos = savedPos;
   }

   /**
    * Draws one step of an animation with no clipping and returns the next step.
    */
   public int drawGroupStep(Graphics graphics, int group, int index, int x, int y) {
      return this.drawGroupClipped(graphics, group, index, x, y, -1, -1);
   }

   /**
    * Reads the same step records as drawGroupClipped but returns each sprite's position shifted by
    * x and y instead of drawing; the image and frame bytes are skipped.
    */
   public int[][] getHotspots(Graphics graphics, int group, int index, int x, int y) {
      int savedPos = this.readPos;
      this.readPos = this.sectionOffsets[2][group];
      int count = this.readByte();
      // An out-of-range step falls back to step 0.
      if (index >= count) {
         index = 0;
      }

      int tablePos = this.readPos + (index << 1) + 1;
      byte hotspotCount = resourceData[tablePos + 1];
      this.readPos = this.sectionOffsets[2][group] + 2 + (count << 1) + (resourceData[tablePos] & 255) * 6;
      int[][] hotspots = new int[hotspotCount][2];

      for(int k = 0; k < hotspotCount; ++k) {
         this.readByte();
         this.readByte();
         int hx = this.readShort() + x;
         int hy = this.readShort() + y;
         hotspots[k][0] = hx;
         hotspots[k][1] = hy;
      }

      this.readPos = savedPos;
      return hotspots;
   }

   /**
    * Section 2 layout: a step count byte, one further byte, a 2-byte entry per step (first record
    * index, record count), then 6-byte sprite records shared by all steps.
    */
   public int drawGroupClipped(Graphics graphics, int group, int index, int x, int y, int clipX, int clipHeight) {
      int savedPos = this.readPos;
      this.readPos = this.sectionOffsets[2][group];
      int count = this.readByte();
      if (index >= count) {
         index = 0;
      }

      // The step table starts two bytes after the section start: for count 3 and index 1 the entry
      // is at base + 4 and records begin at base + 8.
      int tablePos = this.readPos + (index << 1) + 1;
      byte spriteCount = resourceData[tablePos + 1];
      // The entry's first byte picks the first record, 6 bytes each.
      this.readPos = this.sectionOffsets[2][group] + 2 + (count << 1) + (resourceData[tablePos] & 255) * 6;

      for(int i = 0; i < spriteCount; ++i) {
         this.drawFrameClipped(graphics, this.readByte(), this.readByte(), this.readShort() + x, this.readShort() + y, clipX, clipHeight);
      }

      this.readPos = savedPos;
      // returns the next animation step, wrapping to 0 after the last one
      if (--count <= index) {
         return 0;
      } else {
         // With count 3, step 2 returns 0 and step 0 returns 1.
         ++index;
         return index;
      }
   }

   /**
    * Draws text, breaking at spaces when it is at least maxWidth wide. The wrapped branch grows a
    * prefix one word at a time; when it exceeds maxWidth it draws up to the previous space, drops
    * that part and moves down by lineGap plus the font's two line-height values.
    */
   public int drawWrappedText(Graphics graphics, String text, int font, int x, int y, int align, int maxWidth, int lineGap) {
      // Text narrower than maxWidth, or with no space to break at, is drawn on one row and counts
      // as 1.
      if (GameCanvasView.fonts[font].getStringWidth(text) >= maxWidth && text.indexOf(" ", 0) != -1) {
         int last = 0;
         int start = 0;
         int offsetY = 0;
         int rowCount = 0;

         while(true) {
            int lineStart = start;
            int lineEnd = text.indexOf(" ", start);
            // No more spaces: the rest of the remaining text is the last word.
            if (lineEnd == -1) {
               lineEnd = text.length();
               last = 1;
               ++rowCount;
            }

            String word = text.substring(0, lineEnd);
            // lineStart > 0 means an earlier break exists; a single word wider than maxWidth is
            // never split.
            if (GameCanvasView.fonts[font].getStringWidth(word) > maxWidth && lineStart > 0) {
               GameCanvasView.fonts[font].drawString(graphics, text.substring(0, lineStart - 1), x, y + offsetY, align);
               text = text.substring(lineStart, text.length());
               offsetY += lineGap + (GameCanvasView.fonts[font].getLineHeight() + GameCanvasView.fonts[font].lineHeight);
               ++rowCount;
               // Restarts the scan at the start of the shortened text.
               lineEnd = -1;
            } else if (last != 0) {
               GameCanvasView.fonts[font].drawString(graphics, text.substring(0, lineEnd), x, y + offsetY, align);
               // The result counts one per break plus one each time the end is reached, less one
               // when the final row has no space.
               if (text.substring(0, lineEnd).indexOf(" ") == -1) {
                  --rowCount;
               }

               return rowCount;
            }

            start = lineEnd + 1;
         }
      } else {
         GameCanvasView.fonts[font].drawString(graphics, text, x, y, align);
         return 1;
      }
   }

   /**
    * Applies the key at cursor: position 28 returns 0 and leaves the input alone, position 10
    * removes the last code, and any other position appends its column 4 code while fewer than six
    * are held; every case but 28 returns -1.
    */
   public int handleKey() {
      if (this.cursor == 28) {
         return 0;
      } else {
         if (this.cursor == 10) {
            if (this.inputLength != 0) {
               --this.inputLength;
            }
         } else if (this.inputLength < 6) {
            this.inputCodes[this.inputLength++] = this.navTable[this.cursor][4];
         }

         return -1;
      }
   }

   public String getInputText() {
      int count = this.inputLength;
      char[] chars = new char[count];

      // codes are offsets from the first Cyrillic capital letter
      for(int i = 0; i < count; ++i) {
         // Code 2, for example, becomes char 1042.
         chars[i] = (char)(this.inputCodes[i] + 1040);
      }

      return new String(chars);
   }

   /**
    * Draws the current input with font 2, horizontally centred on the screen at row y.
    */
   private void drawInput(Graphics graphics, int y) {
      GameCanvasView.fonts[2].drawString(graphics, this.getInputText(), GameCanvasView.screenWidth >> 1, y, 17);
   }

   /**
    * Draws one panel from section 4. The record is read strictly in order: static placements, item
    * placements, 10-byte text records, each behind a count byte, then ten animState bytes. Every
    * item and text is read even when hidden, so the cursor reaches the trailing bytes.
    */
   public void drawPanel(Graphics graphics, int panel) {
      int savedPos = this.readPos;
      this.readPos = this.sectionOffsets[4][panel];
      // Flips each call, so steps gated on blinkOn advance every second draw.
      this.blinkOn = !this.blinkOn;
      byte ok = 1;
      int groupCount = this.readByte();

      int g;
      for(g = 0; g < groupCount; ++g) {
         int[] entry = this.readEntry();
         this.drawGroup(graphics, entry[0], entry[1], entry[2]);
      }

      // g is reused as the item count.
      g = this.readByte();
      // Switching panels restarts all item animations and rereads animState.
      if (this.currentPanel != panel) {
         for(int c = 0; c < this.counters.length; ++c) {
            this.counters[c] = 0;
         }

         this.currentPanel = panel;
         this.needsInit = true;
      }

      for(int item = 0; item < g; ++item) {
         boolean visible = true;
         // Read before the branch so skipped items still consume their 8 bytes.
         int[] entry = this.readEntry();
         if (panel == 14 && item == 0) {
            // Item 0 is only a position source; record order caches it before item 1 needs it.
            if (this.cachedHotspots == null) {
               this.cachedHotspots = this.getHotspots(graphics, entry[0], 0, entry[1], entry[2]);
            }
         } else if (panel == 14 && item == 1) {
            this.drawGroupStep(graphics,
               entry[0],
               0,
               this.cachedHotspots[GameCanvasView.settings[2]][0],
               this.cachedHotspots[GameCanvasView.settings[2]][1]
            );
         } else if ((panel == 9 || panel == 10 || panel == 24) && item == 1) {
            // These items take their step from game state instead of counters, so they show one
            // fixed step.
            this.drawGroupStep(graphics, entry[0], GameCanvasView.settings[0], entry[1], entry[2]);
         } else if (panel == 4 && item == 6) {
            this.drawGroupStep(graphics, entry[0], GameCanvasView.playerWins[0] >> 1, entry[1], entry[2]);
         } else if (panel == 4 && item == 7) {
            this.drawGroupStep(graphics, entry[0], GameCanvasView.playerWins[1] >> 1, entry[1], entry[2]);
         } else if (panel == 4 && item == 9) {
            this.drawGroupStep(graphics, entry[0], GameCanvasView.streak, entry[1], entry[2]);
         } else if (item == 1 && (panel >= 0 && panel <= 6 || panel == 20 || panel == 22 || panel == 23)) {
            // Steps introStep up to 11, one per two draws.
            if (GameCanvasView.introStep < 11 && this.blinkOn) {
               GameCanvasView.introStep++;
            }

            this.drawGroupStep(graphics, entry[0], GameCanvasView.introStep, entry[1], entry[2]);
         } else if (panel == 11 && item == 0) {
            this.drawGroupStep(graphics, entry[0], GameCanvasView.playerIndex, entry[1], entry[2]);
         } else if (panel == 11 && item > 0 && item < 4) {
            this.drawGroupStep(graphics, entry[0], GameCanvasView.playerTypeSteps[item - 1], entry[1], entry[2]);
            // Moves the shown step one toward its target per draw, so 2 reaches a target of 5 in
            // three draws.
            if (GameCanvasView.playerTypeSteps[item - 1] != GameCanvasView.playerTypeTargets[item - 1]) {
               if (GameCanvasView.playerTypeTargets[item - 1] > GameCanvasView.playerTypeSteps[item - 1]) {
                  GameCanvasView.playerTypeSteps[item - 1]++;
               } else {
                  GameCanvasView.playerTypeSteps[item - 1]--;
               }
            }
         } else if (panel == 16 && item == 0) {
            if (rowPositions == null) {
               rowPositions = this.getHotspots(graphics, entry[0], 0, entry[1], entry[2]);
            }
         } else if (panel == 16 && item == 1) {
            if (valuePositions == null) {
               valuePositions = this.getHotspots(graphics, entry[0], 0, entry[1], entry[2]);
            }
         } else if (panel == 16 && item == 6) {
            if (rowPositions != null) {
               for(int slot = 0; slot < 3; ++slot) {
                  // slot is the screen column, rank the entry whose score it shows; bar x comes
                  // from the slot row and bar base from the rank row.
                  int rank = GameCanvasView.rankArray[slot];
                  this.drawGroupStep(graphics, entry[0], 0, rowPositions[slot][0], rowPositions[rank][1]);
                  // Bar scale by stage and screen height: table value 46 by default, 47 or 46 - 2
                  // in the listed cases.
                  int scale = GameCanvasView.getTableValue(46);
                  if (GameCanvasView.stage == 2) {
                     scale = GameCanvasView.screenHeight < 160 ? GameCanvasView.getTableValue(47) : scale - 2;
                  } else if (GameCanvasView.stage == 3) {
                     if (GameCanvasView.screenHeight < 220) {
                        scale = GameCanvasView.getTableValue(47);
                     }
                  } else if (GameCanvasView.stage == 4) {
                     scale = GameCanvasView.getTableValue(47);
                  } else if (GameCanvasView.stage == 5) {
                     if (GameCanvasView.screenHeight < 299) {
                        scale = GameCanvasView.getTableValue(47);
                     }
                  } else if (GameCanvasView.stage == 6) {
                     scale = GameCanvasView.getTableValue(47);
                  } else if (GameCanvasView.stage == 8 && GameCanvasView.screenHeight < 220) {
                     scale = GameCanvasView.getTableValue(47);
                  }

                  if (GameCanvasView.animFlagArray[slot]) {
                     // With scale 40 and score 20 the bar is 20 pixels high; negative heights
                     // clamp to 0.
                     int barHeight = scale * GameCanvasView.lastScores[rank * 2 + 1] / 40;
                     if (barHeight < 0) {
                        barHeight = 0;
                     }

                     // Bars share a base at row y plus table value 46 and grow upward.
                     int barY = rowPositions[rank][1] + GameCanvasView.getTableValue(46) - barHeight;
                     // Step 1 of the group is the bar; clipping to barHeight shows only its bottom
                     // part.
                     this.drawGroupClipped(
                        graphics, entry[0], 1, rowPositions[slot][0], barY, GameCanvasView.getTableValue(45), barHeight
                     );
                     String valueText = Integer.toString(
                        GameCanvasView.lastScores[rank * 2 + 1]
                     );
                     // Value label centred over the bar, raised above its top by table value 48.
                     GameCanvasView.fonts[1]
                        .drawString(
                           graphics,
                           valueText,
                           rowPositions[slot][0] + GameCanvasView.getTableValue(45) / 2,
                           barY - GameCanvasView.getTableValue(48),
                           3
                        );
                  } else if (slot == GameCanvasView.animIdx && GameCanvasView.animActive) {
                     // The column still animating shows the running value in animOffsetArray[0]
                     // instead of the final score.
                     int barHeight = scale * GameCanvasView.animOffsetArray[0] / 40;
                     if (barHeight < 0) {
                        barHeight = 0;
                     }

                     int barY = rowPositions[slot][1] + GameCanvasView.getTableValue(46) - barHeight;
                     this.drawGroupClipped(
                        graphics, entry[0], 1, rowPositions[slot][0], barY, GameCanvasView.getTableValue(45), barHeight
                     );
                     String valueText = Integer.toString(GameCanvasView.animOffsetArray[0]);
                     GameCanvasView.fonts[1]
                        .drawString(
                           graphics,
                           valueText,
                           rowPositions[slot][0] + GameCanvasView.getTableValue(45) / 2,
                           barY - GameCanvasView.getTableValue(48),
                           3
                        );
                  }
               }
            }
         } else if (panel == 16 && item == 7) {
            if (valuePositions != null) {
               int scale = GameCanvasView.getTableValue(46);
               if (GameCanvasView.stage == 2) {
                  scale = GameCanvasView.screenHeight < 160 ? GameCanvasView.getTableValue(47) : scale - 2;
               } else if (GameCanvasView.stage == 3) {
                  if (GameCanvasView.screenHeight < 220) {
                     scale = GameCanvasView.getTableValue(47);
                  }
               } else if (GameCanvasView.stage == 4) {
                  scale = GameCanvasView.getTableValue(47);
               } else if (GameCanvasView.stage == 5) {
                  if (GameCanvasView.screenHeight < 299) {
                     scale = GameCanvasView.getTableValue(47);
                  }
               } else if (GameCanvasView.stage == 6) {
                  scale = GameCanvasView.getTableValue(47);
               } else if (GameCanvasView.stage == 8 && GameCanvasView.screenHeight < 220) {
                  scale = GameCanvasView.getTableValue(47);
               }

               for(int slot = 0; slot < 3; ++slot) {
                  int rank = GameCanvasView.rankArray[slot];
                  int barHeight = scale * GameCanvasView.lastScores[rank * 2 + 1] / 40;
                  if (barHeight < 0) {
                     barHeight = 0;
                  }

                  if (GameCanvasView.animFlagArray[slot]) {
                     // flagBits is odd every other draw, so the round winner's marker moves by one
                     // pixel between draws.
                     if (slot == 0 && rank == 0 && (this.flagBits & 1) == 0 && GameCanvasView.roundWon) {
                        this.drawGroupStep(graphics, entry[0], rank, valuePositions[slot][0], rowPositions[slot][1] + GameCanvasView.getTableValue(46) - barHeight - GameCanvasView.getTableValue(49) + 1);
                     } else {
                        this.drawGroupStep(
                           graphics,
                           entry[0],
                           rank,
                           valuePositions[slot][0],
                           rowPositions[slot][1] + GameCanvasView.getTableValue(46) - barHeight - GameCanvasView.getTableValue(49)
                        );
                     }
                  }

                  ++this.flagBits;
               }
            }
         } else if (panel == 16 && item == 8) {
            for(int slot = 0; slot < 3; ++slot) {
               int rank = GameCanvasView.rankArray[slot];
               if (GameCanvasView.animFlagArray[slot]) {
                  // Markers show only for entries with a positive lastScores[rank * 2].
                  if (GameCanvasView.lastScores[rank * 2] > 0) {
                     this.drawGroupStep(graphics, entry[0], slot, entry[1], entry[2]);
                  }
               } else if (slot == GameCanvasView.animIdx && GameCanvasView.animSwitch && GameCanvasView.lastScores[rank * 2] > 0) {
                  this.drawGroupStep(graphics, entry[0], slot, entry[1], entry[2]);
               }
            }
         } else if (panel == 21 && item == 3) {
            this.drawGroupStep(graphics, entry[0], GameCanvasView.pediaPage, entry[1], entry[2]);
         } else {
            // Hidden items keep their counter unchanged.
            if (panel == 7 && !gameMIDlet.linkEnabled && item == 3) {
               visible = false;
            } else if (panel == 4 && item == 4) {
               if (GameCanvasView.stage == 3 && GameCanvasView.screenHeight < 220) {
                  visible = false;
               } else if (GameCanvasView.stage == 5 && GameCanvasView.screenHeight < 299) {
                  visible = false;
               }
            } else if (panel == 11 && item == 7) {
               if (GameCanvasView.stage == 5 && GameCanvasView.screenHeight < 294) {
                  visible = false;
               } else if (GameCanvasView.stage == 8 && GameCanvasView.screenHeight < 220) {
                  visible = false;
               }
            }

            if (visible) {
               // Stores the returned next step, so generic items loop through their animation one
               // step per draw.
               this.counters[item] = this.drawGroupStep(graphics, entry[0], this.counters[item], entry[1], entry[2]);
            }
         }
      }

      // Text records: font, text index, x, y, align, anchor mode, max width and line gap.
      g = this.readByte();

      for(int t = 0; t < g; ++t) {
         int fontIdx = this.readByte();
         int textIdx = this.readByte();
         int x = this.readShort();
         int y = this.readShort();
         int align = this.readByte();
         int anchorMode = this.readByte();
         int maxWidth = this.readByte();
         int lineGap = this.readByte();
         // 232 is replaced by 1000, lifting the wrap width.
         if (maxWidth == 232) {
            maxWidth = 1000;
         }

         // Anchor modes: 0 plain, 1 x from centre, 2 x from right, 3 y from bottom, 4 centre and
         // bottom, 5 right and bottom; mode 5 with x 10, y 20 on a 176 by 208 screen gives 166,
         // 188.
         if (anchorMode >= 3) {
            y = GameScreen.screenHeight - y;
         }

         if (anchorMode == 1 || anchorMode == 4) {
            x += GameScreen.screenWidth >> 1;
         }

         if (anchorMode == 2 || anchorMode == 5) {
            x = GameScreen.screenWidth - x;
         }

         boolean visible = true;
         // With linking off, panel 7 hides its first text as well as item 3 above.
         if (panel == 7 && !gameMIDlet.linkEnabled && t == 0) {
            visible = false;
         }

         String text = GameCanvasView.textArray[textIdx];
         if (panel == 4) {
            if (t == 3) {
               // Panel 4's first four texts are replaced by live statistics.
               text = formatTime(GameCanvasView.playTimeMs);
            } else if (t == 2) {
               text = Integer.toString(GameCanvasView.winCount);
            } else if (t == 1) {
               text = Integer.toString(GameCanvasView.lossCount);
            } else if (t == 0) {
               text = Integer.toString(GameCanvasView.scoreTotal);
            }
         } else if (panel == 11 && t == 0) {
            if (GameCanvasView.stage == 5 && GameCanvasView.screenHeight < 294) {
               visible = false;
            } else if (GameCanvasView.stage == 8 && GameCanvasView.screenHeight < 220) {
               visible = false;
            }
         } else if (panel == 16 && t < 3) {
            // Each column's score text follows the same visibility rules as the item 8 markers,
            // with the running value from animOffsetArray[1] while animating.
            int rank = GameCanvasView.rankArray[t];
            if (GameCanvasView.animFlagArray[t]) {
               if (GameCanvasView.lastScores[rank * 2] > 0) {
                  text = Integer.toString(GameCanvasView.lastScores[rank * 2]);
               } else {
                  visible = false;
               }
            } else if (t == GameCanvasView.animIdx && GameCanvasView.animSwitch && GameCanvasView.lastScores[rank * 2] > 0) {
               text = Integer.toString(GameCanvasView.animOffsetArray[1]);
            } else {
               visible = false;
            }
         } else if (panel == 21 && t == 0) {
            text = GameCanvasView.textArray[69 + GameCanvasView.pediaPage];
         }

         if (visible) {
            this.drawWrappedText(graphics, text, fontIdx, x, y, align, maxWidth, lineGap);
         }
      }

      if (panel == 13) {
         this.drawInput(graphics, 72);
      }

      // Runs only on the first draw of a panel; the ten bytes sit after the text records.
      if (this.needsInit) {
         for(int idx = 0; idx < 10; ++idx) {
            this.animState[idx] = this.readByte();
         }

         this.needsInit = false;
      }

      // slot 8 holds the next screen state (255 = none), slot 9 the delay before switching
      if (this.animState[8] != 255 && --this.animState[9] <= 0) {
         GameCanvasView.setScreenState(this.animState[8]);
      }

      this.lastPanel = panel;
      this.readPos = savedPos;
   }

   /**
    * Moves both the goal and the followed point, so the next updateView places the view without
    * easing.
    */
   public void setDesiredPosition(int x, int y) {
      this.desiredX = x;
      this.desiredY = y;
      this.targetX = x;
      this.targetY = y;
   }

   /**
    * Sets the goal for the camera; anchorOffset is recomputed only when anchor differs from the
    * stored one.
    */
   public void setTargetPosition(int posX, int posY, int anchor) {
      if (this.smoothing == 0) {
         this.desiredX = posX;
         this.desiredY = posY;
         this.targetX = posX;
         this.targetY = posY;
      } else {
         this.desiredX = posX;
         this.desiredY = posY;
      }

      if (this.anchor != anchor) {
         this.anchor = anchor;
         if (this.anchor == 0) {
            // Screen 176 and width 100 give (176 - 100) >> 1 = 38; subtraction binds tighter than
            // the shift.
            this.anchorOffset = GameCanvasView.screenWidth - this.width >> 1;
         } else if (this.anchor == 1) {
            // 176 - 15 - 100 = 61.
            this.anchorOffset = GameCanvasView.screenWidth - 15 - this.width;
         } else if (this.anchor == 2) {
            this.anchorOffset = 15;
         }
      }
   }

   /**
    * Assigns anchor without computing anchorOffset, so a later setTargetPosition with the same
    * anchor keeps the current offset.
    */
   public void configure(int width, int height, int smoothing, int anchor) {
      this.width = width;
      this.height = height;
      this.smoothing = smoothing;
      this.anchor = anchor;
   }

   /**
    * Linear point from origin toward from: with from 100, origin 0, total 4 and step 1 the result
    * is 25. total must be non-zero, and division truncates toward zero.
    */
   public int[] interpolate(int fromX, int fromY, int originX, int originY, int total, int step) {
      int[] result = new int[2];
      result[0] = (fromX - originX) * step / total + originX;
      result[1] = (fromY - originY) * step / total + originY;
      return result;
   }

   /**
    * Eases smoothedOffset and the target one step, then derives the view origin clamped to the
    * content, centring content smaller than the visible area; returns whether the view stayed put.
    */
   public boolean updateView() {
      int oldViewX = this.viewX;
      int oldViewY = this.viewY;
      if (this.smoothedOffset != this.anchorOffset) {
         this.smoothedOffset = approach(this.smoothedOffset, this.anchorOffset, 20);
      }

      if (this.targetX != this.desiredX) {
         this.targetX = approach(this.targetX, this.desiredX, this.smoothing);
      }

      // Screen 176, width 20, smoothedOffset 38 and targetX 300 give 300 - 118 = 182.
      this.viewX = this.targetX - (GameCanvasView.screenWidth - this.width - this.smoothedOffset);
      // Clamped low first, then high.
      if (this.viewX < 0) {
         this.viewX = 0;
      }

      if (this.viewX > contentWidth - GameCanvasView.screenWidth) {
         this.viewX = contentWidth - GameCanvasView.screenWidth;
      }

      if (this.targetY != this.desiredY) {
         this.targetY = approach(this.targetY, this.desiredY, this.smoothing);
      }

      // The vertical visible height excludes one pixel and table values 7 and 8.
      this.viewY = this.targetY
         - (
            GameCanvasView.screenHeight
                  - 1
                  - GameCanvasView.getTableValue(7)
                  - GameCanvasView.getTableValue(8)
                  - this.height
               >> 1
         );
      if (this.viewY < 0) {
         this.viewY = 0;
      }

      if (this.viewY > contentHeight - (GameCanvasView.screenHeight - 1 - GameCanvasView.getTableValue(7) - GameCanvasView.getTableValue(8))) {
         this.viewY = contentHeight - (GameCanvasView.screenHeight - GameCanvasView.getTableValue(7) - GameCanvasView.getTableValue(8));
      }

      // Narrow content is centred with a negative origin: content 120 on a 176 screen gives (120 -
      // 176) >> 1 = -28.
      if (contentWidth < GameCanvasView.screenWidth) {
         this.viewX = contentWidth - GameCanvasView.screenWidth >> 1;
      }

      if (contentHeight < (GameCanvasView.screenHeight - 1 - GameCanvasView.getTableValue(7) - GameCanvasView.getTableValue(8))) {
         this.viewY = contentHeight - (GameCanvasView.screenHeight - 1 - GameCanvasView.getTableValue(7) - GameCanvasView.getTableValue(8)) >> 1;
      }

      // true when the view did not move
      return oldViewX == this.viewX && oldViewY == this.viewY;
   }

   /**
    * Moves each axis up to speed pixels toward destX and destY and reports arrival.
    */
   public boolean moveTowardTarget(int speed) {
      this.viewX = approach(this.viewX, this.destX, speed);
      this.viewY = approach(this.viewY, this.destY, speed);
      return this.viewX == this.destX && this.viewY == this.destY;
   }

   /**
    * Steps current toward target by at most step without overshooting: 10 toward 25 gives 15 with
    * step 5 and 25 with step 20.
    */
   public static int approach(int current, int target, int step) {
      if (target == current) {
         return target;
      } else if (target > current) {
         return target > current + step ? current + step : target;
      } else if (target < current) {
         return target < current - step ? current - step : target;
      } else {
         return target;
      }
   }

   /**
    * Left-pads with zeros to digits: 7 with 2 digits gives 07; longer text is returned as is.
    */
   public static String padNumber(long value, int digits) {
      String text = new Long(value).toString();
      String pad = "";
      if (text.length() < digits) {
         for(int k = 0; k < digits - text.length(); ++k) {
            pad = new StringBuffer().append(pad).append("0").toString();
         }
      }

      return new StringBuffer().append(pad).append(text).toString();
   }

   /**
    * Hours and minutes only; seconds are dropped: 3,725,000 ms is 3725 s, giving 01:02. Hours
    * above 99 print with more digits.
    */
   public static String formatTime(long millis) {
      int seconds = (int)(millis / 1000L);
      int hours = seconds / 3600;
      int minutes = (seconds - hours * 3600) / 60;
      return new StringBuffer()
         .append(padNumber(hours, 2))
         .append(":")
         .append(padNumber(minutes, 2))
         .toString();
   }

   /**
    * Returns indices ordered from largest value to smallest by comparing every pair: [3, 1, 2]
    * gives [0, 2, 1].
    */
   public static int[] sortIndices(int[] values) {
      int length = values.length;
      int[] order = new int[length];

      for(int i = 0; i < length; ++i) {
         order[i] = i;
      }

      for(int i = 0; i < length; ++i) {
         for(int j = 0; j < length; ++j) {
            if (values[order[i]] > values[order[j]]) {
               int tmp = order[i];
               order[i] = order[j];
               order[j] = tmp;
            }
         }
      }

      return order;
   }

   /**
    * Must run before scroll or draw: stores layout, derives text box geometry and wraps text
    * layout[14]. It wraps first at the width left beside the scrollbar; if every line fits, it
    * wraps again at full width and drops the scrollbar.
    */
   public void setLayout(int[] values) {
      this.layout = values;
      // Text starts inside the border, a 2-pixel gap and the left padding, and vertically also
      // below the title bar and top padding.
      this.textX = this.layout[0] + this.layout[4] + 2 + this.layout[8];
      this.textY = this.layout[1] + this.layout[4] + 2 + this.layout[5] + this.layout[9];
      this.textWidth = this.layout[2] - (this.layout[8] + this.layout[10] + this.layout[4] * 2 + 2 + this.layout[13]);
      this.trackHeight = this.layout[3] - this.layout[4] * 2 - this.layout[5] - 6;
      // Inner height minus paddings, divided by the line height layout[12].
      this.visibleLines = (
            this.layout[3] - this.layout[4] * 2 - this.layout[5] - 4 - this.layout[9] - this.layout[11]
         )
         / this.layout[12];
      this.wrapText(GameCanvasView.textArray[this.layout[14]], 1, this.textWidth);
      // Text exactly filling the box keeps the scrollbar, since only visibleLines > lineCount
      // switches it off.
      if (this.visibleLines > this.lineCount) {
         this.trackHeight = 0;
         this.textWidth = this.layout[2] - (this.layout[8] + this.layout[10] + this.layout[4] * 2 + 2);
         this.lineCount = 0;
         this.wrapText(GameCanvasView.textArray[this.layout[14]], 0, this.textWidth);
         this.scrollable = false;
      } else {
         this.scrollable = true;
      }

      if (this.scrollable) {
         // Track 100 with 5 of 20 lines visible gives a 25-pixel thumb.
         this.thumbHeight = this.trackHeight * this.visibleLines / this.lineCount;
      }

      this.scrollIndex = 0;
      this.thumbOffset = 0;
      initialized = true;
   }

   /**
    * Direction 2 moves up a line and 3 down, keeping scrollIndex within 0 to lineCount -
    * visibleLines; other values only recompute the thumb.
    */
   public void scroll(int direction) {
      if (this.scrollable) {
         if (direction == 2 && this.scrollIndex > 0) {
            --this.scrollIndex;
         }

         if (direction == 3 && this.scrollIndex < this.lineCount - this.visibleLines) {
            ++this.scrollIndex;
         }

         // Track 100, 20 lines and index 15 give offset 75, so a 25-pixel thumb ends at the track
         // bottom.
         this.thumbOffset = this.trackHeight * this.scrollIndex / this.lineCount;
      }
   }

   /**
    * Splits text at each '%' into paragraphs wrapped by addWrappedLine; only text followed by a
    * '%' becomes lines, so anything after the last '%' is not added. Then each line's style tag is
    * stripped and its style recorded.
    */
   public void wrapText(String text, int mode, int maxWidth) {
      this.lineCount = 0;

      while(true) {
         int marker;
         if ((marker = text.indexOf("%")) == -1) {
            // Styles carry from line to line until a tag changes them.
            this.lineStyles = new byte[this.lineCount][2];
            int styleType = 0;
            byte styleSize = (byte)this.layout[15];
            int line = 0;

            while(true) {
               if (line >= this.lineCount) {
                  return;
               }

               // a leading <...> tag sets alignment (C, R) and size (1, 2) for this and following lines
               int open;
               int close;
               if ((open = this.lines[line].indexOf("<")) != -1 && (close = this.lines[line].indexOf(">")) != -1) {
                  // An empty tag <> restores the defaults; the line keeps only what follows '>'.
                  String tag = this.lines[line].substring(open + 1, close - open);
                  this.lines[line] = this.lines[line].substring(close + 1, this.lines[line].length());
                  if (tag.length() == 0) {
                     styleType = 0;
                     styleSize = (byte)this.layout[15];
                  } else {
                     if (tag.indexOf("C") != -1) {
                        styleType = 1;
                     }

                     // R is checked after C and 2 after 1, so the later letter wins when both
                     // appear.
                     if (tag.indexOf("R") != -1) {
                        styleType = 2;
                     }

                     if (tag.indexOf("1") != -1) {
                        styleSize = (byte)this.layout[16];
                     }

                     if (tag.indexOf("2") != -1) {
                        styleSize = (byte)this.layout[17];
                     }
                  }
               }

               this.lineStyles[line][0] = (byte)styleType;
               this.lineStyles[line][1] = styleSize;
               ++line;
            }
         }

         this.addWrappedLine(text.substring(0, marker), mode, maxWidth);
         // addWrappedLine stores the last row at lineCount without counting it, so it is counted
         // here.
         ++this.lineCount;
         text = text.substring(marker + 1, text.length());
      }
   }

   /**
    * Same greedy word wrap as drawWrappedText, measured with font 3, storing rows in lines instead
    * of drawing; each finished row advances lineCount.
    */
   private void addWrappedLine(String text, int mode, int maxWidth) {
      int last = 0;
      int start = 0;

      while(true) {
         int lineStart = start;
         int indexOf = text.indexOf(" ", start);
         if (indexOf == -1) {
            indexOf = text.length();
            last = 1;
         }

         String word = text.substring(0, indexOf);
         if (GameCanvasView.fonts[3].getStringWidth(word) > maxWidth && lineStart > 0) {
            this.lines[this.lineCount++] = text.substring(0, lineStart - 1);
            text = text.substring(lineStart, text.length());
            indexOf = -1;
         } else if (last != 0) {
            this.lines[this.lineCount] = text.substring(0, indexOf);
            return;
         }

         start = indexOf + 1;
      }
   }

   /**
    * Draws the text box: background, optional bevelled border, optional title bar, scrollbar and
    * the visible lines.
    */
   public void draw(Graphics graphics) {
      graphics.setColor(COLOR_BACKGROUND);
      graphics.fillRect(this.layout[0], this.layout[1], this.layout[2], this.layout[3]);
      // layout[4] is the border thickness; 0 draws no border.
      if (this.layout[4] != 0) {
         graphics.setColor(COLOR_HIGHLIGHT);
         // Outer edge: top and left lines, then right and bottom.
         graphics.drawLine(this.layout[0], this.layout[1], this.layout[0], this.layout[1] + this.layout[3] - 1);
         graphics.drawLine(this.layout[0], this.layout[1], this.layout[0] + this.layout[2] - 1, this.layout[1]);
         graphics.setColor(COLOR_FRAME);
         graphics.drawLine(
            this.layout[0] + this.layout[2] - 1,
            this.layout[1],
            this.layout[0] + this.layout[2] - 1,
            this.layout[1] + this.layout[3] - 1
         );
         graphics.drawLine(
            this.layout[0],
            this.layout[1] + this.layout[3] - 1,
            this.layout[0] + this.layout[2] - 1,
            this.layout[1] + this.layout[3] - 1
         );
         graphics.setColor(COLOR_BORDER);
         // Border bands of layout[4] pixels on all four sides.
         graphics.fillRect(this.layout[0] + 1, this.layout[1] + 1, this.layout[2] - 2, this.layout[4]);
         graphics.fillRect(this.layout[0] + 1, this.layout[1] + this.layout[3] - this.layout[4] - 1, this.layout[2] - 2, this.layout[4]);
         graphics.fillRect(this.layout[0] + this.layout[2] - this.layout[4] - 1, this.layout[1] + 1, this.layout[4], this.layout[3] - 2);
         graphics.fillRect(this.layout[0] + 1, this.layout[1] + 1, this.layout[4], this.layout[3] - 2);
         graphics.setColor(COLOR_FRAME);
         // Inner edge lines just inside the bands.
         graphics.drawLine(
            this.layout[0] + this.layout[4] + 1,
            this.layout[1] + this.layout[4] + 1,
            this.layout[0] + this.layout[4] + 1,
            this.layout[1] + this.layout[3] - 2 - this.layout[4]
         );
         graphics.drawLine(
            this.layout[0] + this.layout[4] + 1,
            this.layout[1] + this.layout[4] + 1,
            this.layout[0] + this.layout[2] - 2 - this.layout[4],
            this.layout[1] + this.layout[4] + 1
         );
         graphics.setColor(COLOR_HIGHLIGHT);
         graphics.drawLine(
            this.layout[0] + this.layout[2] - 2 - this.layout[4],
            this.layout[1] + this.layout[4] + 1,
            this.layout[0] + this.layout[2] - 2 - this.layout[4],
            this.layout[1] + this.layout[3] - 2 - this.layout[4]
         );
         graphics.drawLine(
            this.layout[0] + this.layout[4] + 1,
            this.layout[1] + this.layout[3] - this.layout[4] - 2,
            this.layout[0] + this.layout[2] - 2 - this.layout[4],
            this.layout[1] + this.layout[3] - this.layout[4] - 2
         );
      }

      // Title bar of height layout[5], with text layout[6] centred and lowered by layout[7].
      if (this.layout[5] != 0) {
         graphics.setColor(COLOR_FILL);
         graphics.fillRect(this.layout[0] + this.layout[4] + 2, this.layout[1] + this.layout[4] + 2, this.layout[2] - 4 - this.layout[4] * 2, this.layout[5]);
         graphics.setColor(COLOR_LINE);
         graphics.drawLine(
            this.layout[0] + this.layout[4] + 1,
            this.layout[1] + this.layout[4] + 1 + this.layout[5],
            this.layout[0] + this.layout[2] - 2 - this.layout[4],
            this.layout[1] + this.layout[4] + 1 + this.layout[5]
         );
         this.drawWrappedText(
            graphics,
            GameCanvasView.textArray[this.layout[6]],
            0,
            this.layout[0] + this.layout[4] + this.layout[2] / 2,
            this.layout[1] + this.layout[4] + this.layout[7],
            17,
            1000,
            0
         );
      }

      if (this.scrollable) {
         graphics.setColor(COLOR_BAR);
         // Track, then thumb, both layout[13] wide, right of the text.
         graphics.fillRect(
            this.layout[0] + this.layout[2] - 3 - this.layout[4] - this.layout[13],
            this.layout[1] + this.layout[5] + this.layout[4] + 3,
            this.layout[13],
            this.trackHeight
         );
         graphics.setColor(COLOR_LINE);
         graphics.fillRect(
            this.layout[0] + this.layout[2] - 3 - this.layout[4] - this.layout[13],
            this.layout[1] + this.layout[5] + this.layout[4] + 3 + this.thumbOffset,
            this.layout[13],
            this.thumbHeight
         );
      }

      // At most lineCount rows, starting at scrollIndex.
      int visible = this.visibleLines;
      if (visible > this.lineCount) {
         visible = this.lineCount;
      }

      for(int i = 0; i < visible; ++i) {
         int font = 3;
         // Style 0, 1 and 2 draw with anchors 20, 17 and 24 at the left edge, centre and right
         // edge of the text width.
         if (this.lineStyles[i + this.scrollIndex][0] == 0) {
            this.drawWrappedText(
               graphics, this.lines[i + this.scrollIndex], font, this.textX, this.textY + i * this.layout[12], 20, 1000, 0
            );
         } else if (this.lineStyles[i + this.scrollIndex][0] == 1) {
            this.drawWrappedText(
               graphics,
               this.lines[i + this.scrollIndex],
               font,
               this.textX + (this.textWidth >> 1),
               this.textY + i * this.layout[12],
               17,
               1000,
               0
            );
         } else if (this.lineStyles[i + this.scrollIndex][0] == 2) {
            this.drawWrappedText(
               graphics,
               this.lines[i + this.scrollIndex],
               font,
               this.textX + this.textWidth,
               this.textY + i * this.layout[12],
               24,
               1000,
               0
            );
         }
      }
   }
}
