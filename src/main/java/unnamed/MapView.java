package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a tile map with actors placed among its tiles, loads maps from resources while a second
 * thread shows load progress, and finds paths on the grid. The cgId constructor sets up a single
 * centred event image for paintEvent. The mapName constructor reads "/map/<name>.me" through
 * loadMap, while run polls bytesLeft and LoadProgress to drive the loading bar. The owner-only
 * constructor builds an empty screen-sized grid that setTile fills. scrollTo fixes the camera and
 * the first visible tile, paint draws from there and advances tile animations, and findPath
 * searches cells whose tile byte is non-negative.
 */
public final class MapView implements Runnable {
   /**
    * Cell size is static and shared by every instance; each constructor resets it to 16.
    */
   static int tileWidth = 16;
   static int tileHeight = 16;
   static int halfTile = tileWidth >> 1;
   String name = "";
   int cols;
   int rows;
   /**
    * One byte per cell: the low 7 bits pick an image from tileImages and 127 means no image;
    * findPath treats negative bytes as blocked.
    */
   byte[][] tiles;
   /**
    * Slices of every sheet in load order, plus one trailing slot that loadMap fills; animations
    * overwrite their slot on each frame step.
    */
   private Image[] tileImages = null;
   private Image[][] animFrames = null;
   /**
    * Per animation: current frame, frame count and the tileImages slot it replaces.
    */
   private byte[][] animState;
   private Image[] loadImages = null;
   private GameCanvas2 owner = null;
   /**
    * First visible tile column and row, set by scrollTo.
    */
   private int tileX;
   private int tileY;
   private int viewCols = 8;
   private int viewRows = 8;
   private int screenWidth;
   private int screenHeight;
   /**
    * Map size in pixels, used by canMoveX, canMoveY and paintEvent.
    */
   int mapWidth;
   int mapHeight;
   /**
    * Non-null only while loadMap is reading; run measures progress from it.
    */
   private DataInputStream mapStream = null;
   int lastTileIndex = -1;
   /**
    * Cached across instances; it is reloaded only when a different cgId is requested.
    */
   private static Image cgImage = null;
   private static short cgImageId;
   /**
    * Pixel height of each tile image; a tile taller than a cell is drawn after the actor in its
    * cell.
    */
   private byte[] tileHeights;
   public boolean highlight = false;
   public boolean bright = false;
   public boolean dark = false;
   /**
    * Offsets are zero or negative: the pixel shift of the first visible tile relative to the
    * screen edge.
    */
   private int offsetY;
   private int offsetX;
   private long lastAnimTime;
   private long now;

   MapView(short cgId, GameCanvas2 owner) {
      try {
         tileWidth = 16;
         tileHeight = 16;
         halfTile = tileWidth >> 1;
         attach(owner);
         // Loads the "cg" sprite set only when the cache is empty or holds another id; the first
         // image of "CG" + cgId is kept.
         if (cgImage == null || cgImageId != cgId) {
            cgImageId = cgId;
            Sprite.load("cg", null, false, (byte)0);
            cgImage = Sprite.copyOrGet("CG" + cgId, false).getFirstImage();
            Sprite.clearAll();
         }

         // The event view is screen-sized, so paintEvent centres the image on the screen.
         this.mapWidth = owner.screenWidth;
         this.mapHeight = owner.screenHeight;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   MapView(String mapName, GameCanvas2 owner) {
      try {
         tileWidth = 16;
         tileHeight = 16;
         halfTile = tileWidth >> 1;
         attach(owner);
         if (loadImages == null) {
            loadImages = new Image[2];
            Sprite.load("loadui", null, false, (byte)0);
            loadImages[0] = Sprite.copyOrGet("load0", false).getFirstImage();
            loadImages[1] = Sprite.copyOrGet("load1", false).getFirstImage();
            Sprite.clearAll();
         }

         this.mapStream = new DataInputStream(owner.getClass().getResourceAsStream("/map/" + mapName + ".me"));
         (new Thread(this)).start();
         this.loadMap();
         // Pixel size follows from the grid, e.g. 40 columns give 40 * 16 = 640 pixels.
         this.mapWidth = this.cols * tileWidth;
         this.mapHeight = this.rows * tileHeight;
         this.tileHeights = new byte[this.tileImages.length];

         for(int i = 0; i < this.tileHeights.length; ++i) {
            // paint compares these heights with tileHeight to choose whether a tile goes before or
            // after the actor in its cell.
            this.tileHeights[i] = (byte)this.tileImages[i].getHeight();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   MapView(GameCanvas2 owner) {
      this.attach(owner);
      if (loadImages == null) {
         loadImages = new Image[2];
         Sprite.load("loadui", null, false, (byte)0);
         loadImages[0] = Sprite.copyOrGet("load0", false).getFirstImage();
         loadImages[1] = Sprite.copyOrGet("load1", false).getFirstImage();
         Sprite.clearAll();
      }

      (new Thread(this)).start();
      tileWidth = 16;
      tileHeight = 16;
      halfTile = tileWidth >> 1;
      // A 240x320 screen gives 240/16 + 1 = 16 columns and 320/16 - 3 = 17 rows, so the map is
      // 256x272 pixels with every byte 0.
      this.cols = owner.screenWidth / tileWidth + 1;
      this.rows = owner.screenHeight / tileHeight - 3;
      this.viewCols = this.cols;
      this.viewRows = this.rows;
      this.tiles = new byte[this.rows][this.cols];
      this.mapWidth = this.cols * tileWidth;
      this.mapHeight = this.rows * tileHeight;
   }

   /**
    * Cells outside the grid are ignored, and tileNum is cut to a byte.
    */
   public final void setTile(int col, int row, int tileNum) {
      if (col >= 0 && col < this.cols && row >= 0 && row < this.rows) {
         this.tiles[row][col] = (byte)tileNum;
      }

   }

   public final void setViewSize(int pixelWidth, int pixelHeight) {
      // Two extra tiles cover partial cells at both edges, e.g. 176 pixels give 11 + 2 = 13
      // columns.
      this.viewCols = pixelWidth / tileWidth + 2;
      this.viewRows = pixelHeight / tileHeight + 2;
   }

   public final void dispose() {
      this.tileImages = null;
      this.tiles = null;
      this.animFrames = null;
      this.animState = null;
      System.gc();
   }

   /**
    * The owner's camera is set as well, e.g. pixelX 37 gives tileX 2 and offsetX 32 - 37 = -5, so
    * the first column starts 5 pixels left of the screen.
    */
   public final void scrollTo(int pixelX, int pixelY) {
      this.owner.cameraX = pixelX;
      this.owner.cameraY = pixelY;
      this.tileX = pixelX / tileWidth;
      this.tileY = pixelY / tileHeight;
      this.offsetX = this.tileX * tileWidth - pixelX;
      this.offsetY = this.tileY * tileHeight - pixelY;
   }

   private void attach(GameCanvas2 owner) {
      this.owner = owner;
      this.screenWidth = owner.screenWidth;
      this.screenHeight = owner.screenHeight;
   }

   public final boolean canMoveX(int pixelX) {
      // True when a screen-wide window starting at pixelX stays inside the map, e.g. a 640 map on
      // a 240 screen allows 0 to 400.
      return pixelX >= 0 && pixelX + this.screenWidth <= this.mapWidth;
   }

   public final boolean canMoveY(int pixelY) {
      return pixelY >= 0 && pixelY + this.screenHeight <= this.mapHeight;
   }

   public final void paint(Graphics g) {
      // The visible range is clamped to the grid's far edges; negative start indices are skipped
      // inside the loops.
      int maxRow = this.tileY + this.viewRows;
      if (maxRow > this.rows) {
         maxRow = this.rows;
      }

      int maxCol = this.tileX + this.viewCols;
      if (maxCol > this.cols) {
         maxCol = this.cols;
      }

      // screenY is the bottom edge of the current row; images are placed at screenY minus their
      // height with anchor 20 (top-left), so tall tiles extend upward.
      int screenY = tileHeight + this.offsetY;

      for(int row = this.tileY; row < maxRow; screenY += tileHeight) {
         if (row >= 0) {
            int screenX = this.offsetX;

            for(int col = this.tileX; col < maxCol; screenX += tileWidth) {
               if (col >= 0) {
                  // Masking drops the high bit, which only findPath reads, leaving the image
                  // index.
                  int tileNum = this.tiles[row][col] & 127;
                  // tiles no taller than a cell are drawn below the objects, taller ones above
                  if (tileNum != 127 && this.tileHeights[tileNum] <= tileHeight) {
                     g.drawImage(this.tileImages[tileNum], screenX, screenY - this.tileHeights[tileNum], 20);
                  }

                  if (this.animFrames != null) {
                     for(int i = 0; i < this.animFrames.length; ++i) {
                        // The slot of an animated tile already holds the current frame, so
                        // matching cells draw that slot again.
                        if (this.animState[i][2] == tileNum) {
                           g.drawImage(this.tileImages[tileNum], screenX, screenY - this.tileHeights[tileNum], 20);
                        }
                     }
                  }

                  // Actors come from Actor.grid at the same cell, so tiles in later rows and
                  // columns cover them; the clip is reset to the full screen after each actor.
                  if (Actor.grid[row][col] != null && Actor.grid[row][col].enabled) {
                     Actor.grid[row][col].paint(g);
                     g.setClip(0, 0, this.screenWidth, this.screenHeight);
                  }

                  if (tileNum != 127 && this.tileHeights[tileNum] > tileHeight) {
                     g.drawImage(this.tileImages[tileNum], screenX, screenY - this.tileHeights[tileNum], 20);
                  }
               }

               ++col;
            }
         }

         ++row;
      }

      if (this.animFrames != null) {
         this.now = System.currentTimeMillis();
         // Every 80 ms or more, each animation puts its current frame in its slot and moves on,
         // wrapping at the frame count, e.g. 3 frames cycle 0, 1, 2, 0.
         if (this.now - this.lastAnimTime >= 80L) {
            int animCount = this.animFrames.length;

            for(int i = 0; i < animCount; ++i) {
               byte nextFrame;
               if ((nextFrame = (byte)(this.animState[i][0] + 1)) >= this.animState[i][1]) {
                  nextFrame = 0;
               }

               this.tileImages[this.animState[i][2]] = this.animFrames[i][this.animState[i][0]];
               this.animState[i][0] = nextFrame;
            }

            this.lastAnimTime = this.now;
         }
      }

   }

   /**
    * Each set flag paints an opaque full-screen fill over the base colour, so dark covers bright,
    * which covers highlight.
    */
   final void paintBackground(Graphics g) {
      g.setColor(10605460);
      g.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
      if (this.highlight) {
         g.setColor(16711680);
         g.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
      }

      if (this.bright) {
         g.setColor(16777215);
         g.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
      }

      if (this.dark) {
         g.setColor(0);
         g.fillRect(0, 0, this.owner.screenWidth, this.owner.screenHeight);
      }

   }

   /**
    * The black bands above and below are as tall as the margin around the centred image, e.g. map
    * height 320 and image height 200 give 60 pixel bands.
    */
   final void paintEvent(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.mapWidth, this.mapHeight);
      g.drawImage(cgImage, (this.mapWidth >> 1) - (cgImage.getWidth() >> 1), (this.mapHeight >> 1) - (cgImage.getHeight() >> 1), 20);
      g.setColor(0);
      g.fillRect(0, 0, this.mapWidth, (this.mapHeight >> 1) - (cgImage.getHeight() >> 1));
      g.fillRect(0, this.mapHeight - ((this.mapHeight >> 1) - (cgImage.getHeight() >> 1)), this.mapWidth, (this.mapHeight >> 1) - (cgImage.getHeight() >> 1));
   }

   /**
    * A* search with a Manhattan heuristic times 10 and a step cost of 10; it returns byte[]{col,
    * row} cells from start to end inclusive, or an empty Vector when the end can't be reached.
    */
   public final Vector findPath(int startCol, int startRow, int endCol, int endRow) {
      Hashtable openList = new Hashtable();
      Hashtable closedList = new Hashtable();
      Vector ret = new Vector();
      putNode(new PathNode(this, startCol, startRow, 0, (Math.abs(endCol - startCol) + Math.abs(endRow - startRow)) * 10), openList);
      boolean success = false;
      // row/column offsets of the four neighbours
      byte[] directions = new byte[]{0, -1, -1, 0, 1, 0, 0, 1};

      while(openList.size() > 0) {
         PathNode bestNode;
         // The open node with the lowest total moves to the closed list and is removed from the
         // open list under the same key that putNode uses.
         putNode(bestNode = lowestNode(openList), closedList);
         openList.remove(new Integer((bestNode.col << 16) + bestNode.row));
         if (bestNode.col == endCol && bestNode.row == endRow) {
            success = true;
            break;
         }

         for(int offset = 0; offset < 8; offset += 2) {
            int newRow;
            if ((newRow = bestNode.row + directions[offset]) >= 0 && newRow < this.rows) {
               int newCol;
               if ((newCol = bestNode.col + directions[offset + 1]) != bestNode.col || newRow != bestNode.row) {
                  // A neighbour is taken only when it lies inside the grid, its tile byte is
                  // non-negative and it is not yet closed.
                  if (newCol >= 0 && newCol < this.cols && this.tiles[newRow][newCol] >= 0 && getNode(newCol, newRow, closedList) == null) {
                     PathNode openNode;
                     if ((openNode = getNode(newCol, newRow, openList)) == null) {
                        // E.g. from (3,4) to (7,1) the estimate is (4 + 3) * 10 = 70.
                        int h = (Math.abs(endCol - newCol) + Math.abs(endRow - newRow)) * 10;
                        PathNode newNode;
                        if (newCol != bestNode.col && newRow != bestNode.row) {
                           newNode = new PathNode(this, newCol, newRow, bestNode.cost + 14, h);
                        } else {
                           newNode = new PathNode(this, newCol, newRow, bestNode.cost + 10, h);
                        }

                        newNode.parent = bestNode;
                        putNode(newNode, openList);
                     } else {
                        int newCost;
                        if (openNode.col != bestNode.col && openNode.row != bestNode.row) {
                           newCost = bestNode.cost + 14;
                        } else {
                           newCost = bestNode.cost + 10;
                        }

                        // A node already open is re-parented when reaching it through bestNode
                        // costs less, and its total is recomputed.
                        if (openNode.cost > newCost) {
                           openNode.cost = newCost;
                           openNode.parent = bestNode;
                           openNode.total = openNode.cost + openNode.heuristic;
                        }
                     }
                  }
               }
            }
         }
      }

      // The parent chain runs from end back to start, so it is reversed to make the path begin at
      // the start cell.
      Vector reversed = new Vector();
      if (success) {
         for(PathNode n = getNode(endCol, endRow, closedList); n != null; n = n.parent) {
            reversed.addElement(new byte[]{(byte)n.col, (byte)n.row});
         }
      }

      for(int i = reversed.size() - 1; i >= 0; --i) {
         ret.addElement(reversed.elementAt(i));
      }

      return ret;
   }

   // nodes are keyed by column in the high 16 bits and row in the low bits
   private static void putNode(PathNode node, Hashtable table) {
      // E.g. column 3 and row 5 give the key 196608 + 5 = 196613.
      table.put(new Integer((node.col << 16) + node.row), node);
   }

   private static PathNode getNode(int col, int row, Hashtable table) {
      return (PathNode)table.get(new Integer((col << 16) + row));
   }

   /**
    * Because the test is >=, a tie goes to the node enumerated later, and Hashtable enumeration
    * order is not defined.
    */
   private static PathNode lowestNode(Hashtable table) {
      PathNode best = null;
      Enumeration nodes = table.elements();

      while(nodes.hasMoreElements()) {
         PathNode node = (PathNode)nodes.nextElement();
         if (best == null) {
            best = node;
            continue;
         }

         if (best.total >= node.total) {
            best = node;
         }
      }

      return best;
   }

   /**
    * Drives the loading bar in three phases: map bytes read, then LoadProgress units, then battle
    * setup steps, and at the end it shows a full bar.
    */
   public final void run() {
      try {
         int total = 1;
         int progress;
         if (this.mapStream != null) {
            // Each pending LoadProgress unit counts as 100, e.g. 5000 map bytes and 2 units give a
            // total of 5200.
            total = this.bytesLeft() + LoadProgress.total[0] * 100;
            LoadProgress.done[0] = 0;
         }

         while(this.bytesLeft() != 0) {
            // This works out to bytes already read plus 100 per finished unit, e.g. 3000 read with
            // no units done gives 3000 of 5200.
            progress = total - this.bytesLeft() - (LoadProgress.total[0] - LoadProgress.done[0]) * 100;
            this.owner.showLoading(0, progress, total, this.loadImages);
            GameCanvas2.sleep(10L);
         }

         // A negative done count also ends this phase.
         while(LoadProgress.done[0] >= 0 && LoadProgress.done[0] < LoadProgress.total[0]) {
            progress = total - (LoadProgress.total[0] - LoadProgress.done[0]) * 100;
            this.owner.showLoading(0, progress, total, this.loadImages);
            GameCanvas2.sleep(10L);
         }

         while(this.owner.inBattle && this.owner.battleStep != 0) {
            // In battle the bar is rescaled to 6 steps plus one per enemy and per party member.
            total = 6 + this.owner.enemyCount + this.owner.partySize;
            progress = this.owner.battleStep;
            this.owner.showLoading(0, progress, total, this.loadImages);
            GameCanvas2.sleep(10L);
         }

         this.owner.showLoading(0, total, total, this.loadImages);
         GameCanvas2.sleep(10L);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // bytes of the map file still to be read; the loader thread asks while loadMap reads and closes the stream
   private synchronized int bytesLeft() throws IOException {
      return this.mapStream == null ? 0 : this.mapStream.available();
   }

   /**
    * Reads the .me layout: a skipped byte, columns and rows (decoded value plus one), two skipped
    * bytes, the sheet count and the tile count; the image table gets one extra slot for the
    * trailing image.
    */
   private void loadMap() throws IOException {
      this.mapStream.readByte();
      this.cols = DataReader.decode(this.mapStream.readByte()) + 1;
      this.rows = DataReader.decode(this.mapStream.readByte()) + 1;
      this.mapStream.readByte();
      this.mapStream.readByte();
      int sheetCount = DataReader.decode(this.mapStream.readByte());
      int tileCount = DataReader.decode(this.mapStream.readByte());
      int imageCount = 0;
      this.tileImages = new Image[tileCount + 1];

      for(int i = 0; i < sheetCount; ++i) {
         // Each sheet gives its slice size and a PNG name; its slices are appended in order after
         // those of earlier sheets.
         int tileW = DataReader.decode(this.mapStream.readByte());
         int tileH = DataReader.decode(this.mapStream.readByte());
         String sheetName = this.mapStream.readUTF();
         Image sheet = GameScreen.loadImage("/map/" + sheetName + ".png");
         Image[] slices = GameScreen.splitImages(sheet, tileW, tileH);
         System.arraycopy(slices, 0, this.tileImages, imageCount, slices.length);
         imageCount += slices.length;
      }

      byte animCount;
      // The animation count is a raw signed byte, and zero or less means no animations; each
      // animation's frames are consecutive tile slots starting at firstTile.
      if ((animCount = this.mapStream.readByte()) > 0) {
         this.animFrames = new Image[animCount][];
         this.animState = new byte[animCount][3];

         for(int i = 0; i < animCount; ++i) {
            byte firstTile = this.mapStream.readByte();
            byte frameCount = this.mapStream.readByte();
            // state per animation: current frame, frame count, tile slot it replaces
            this.animState[i][0] = 0;
            this.animState[i][1] = frameCount;
            this.animState[i][2] = firstTile;
            this.animFrames[i] = new Image[frameCount];

            for(int frame = 0; frame < frameCount; ++frame) {
               this.animFrames[i][frame] = this.tileImages[firstTile + frame];
            }
         }
      }

      // Tile bytes are stored raw, not decoded, one row of cols bytes after another.
      this.tiles = new byte[this.rows][this.cols];

      for(int row = 0; row < this.rows; ++row) {
         this.mapStream.readFully(this.tiles[row]);
      }

      // Closing and clearing under the lock that bytesLeft holds keeps the progress thread from
      // reading a closed stream.
      synchronized(this) {
         this.mapStream.close();
         this.mapStream = null;
      }
      // The last slot receives "/map/37.png", and lastTileIndex records its index.
      Image openedTile = GameScreen.loadImage("/map/37.png");
      int lastIndex = this.tileImages.length - 1;
      if (this.tileImages != null && lastIndex < this.tileImages.length) {
         this.tileImages[lastIndex] = openedTile;
      }

      this.lastTileIndex = this.tileImages.length - 1;
   }
}
