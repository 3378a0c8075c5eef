import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one tile layer. In cover mode, tiles are interleaved with actor rows on every call.
 * Otherwise a wrap-around window of tile ids is kept in gameScreen.tileWindow, and only cells that
 * changed since the last draw are repainted, tracked in gameScreen.drawnTiles.
 */
public class MapRenderer {
    int viewWidth;
    int viewHeight;
    int tileWidth;
    int tileHeight;
    int mapPixelWidth;
    int mapPixelHeight;
    /**
     * Scroll in pixels: offsetX is added to x pixel positions and offsetY to y pixel positions.
     */
    int offsetY;
    int offsetX;
    int[][] tilePixelPos;
    int columns;
    int rows;
    Image[] tileImages;
    GameScreen gameScreen;
    boolean coverMode;
    byte[][] mapData;
    int windowRows;
    int windowCols;
    /**
     * These hold the top-left tile of the last non-cover draw. Both start at 0, so an unchanged
     * view is skipped only once drawnTiles exists.
     */
    int lastRow;
    int lastCol;
    int colOffset;
    int rowOffset;

    MapRenderer(Image[] images, byte[][] data, int tileW, int tileH, GameScreen screen, boolean cover) {
        this.gameScreen = screen;
        // tileWindow must already exist with at least one row; its size fixes the window.
        this.windowRows = this.gameScreen.tileWindow.length;
        this.windowCols = this.gameScreen.tileWindow[0].length;
        this.tileImages = images;
        // coverMode and the tile size must be set before setMapData reads them. If coverMode were
        // still false there, tilePixelPos would stay null.
        this.coverMode = cover;
        this.viewWidth = this.gameScreen.screenW;
        this.viewHeight = this.gameScreen.screenH;
        this.tileWidth = tileW;
        this.tileHeight = tileH;
        this.setMapData(data);
    }

    /**
     * data needs at least one row, and the length of its first row is taken as every row's width.
     * For example, 30 columns of 16-pixel tiles give a mapPixelWidth of 480.
     */
    void setMapData(byte[][] data) {
        this.mapData = data;
        this.columns = data[0].length;
        this.rows = data.length;
        this.mapPixelWidth = this.columns * this.tileWidth;
        this.mapPixelHeight = this.rows * this.tileHeight;
        if (this.coverMode) {
            this.computeTilePositions();
        }

    }

    /**
     * Flat index is row * columns + col; [0] holds x and [1] holds y. With 10 columns and 16x16
     * tiles, row 2, col 3 is index 23 at (48, 32).
     */
    void computeTilePositions() {
        this.tilePixelPos = new int[2][this.rows * this.columns];
        int row = 0;

        for(int pixelY = 0; row < this.rows; pixelY += this.tileHeight) {
            int rowBase = row * this.columns;
            int col = 0;

            for(int pixelX = 0; col < this.columns; pixelX += this.tileWidth) {
                this.tilePixelPos[0][rowBase + col] = pixelX;
                this.tilePixelPos[1][rowBase + col] = pixelY;
                ++col;
            }

            ++row;
        }

    }

    void drawMap(Graphics graphics) {
        // Scroll divided by tile size, clamped to 0. An offsetY of -40 with 16-pixel tiles gives
        // row 2; a positive offset gives row 0.
        int startRow = -this.offsetY / this.tileHeight < 0 ? 0 : -this.offsetY / this.tileHeight;
        int startCol = -this.offsetX / this.tileWidth < 0 ? 0 : -this.offsetX / this.tileWidth;
        int counter = 0;
        if (this.coverMode) {
            // step marks how far drawing got, for the error message
            int step = 0;

            try {
                step = 1;
                // One screen of tiles plus two for partly shown edges, capped at the map size. A
                // 320-pixel view of 16-pixel tiles starting at row 5 stops before row 27.
                int endRow = startRow + this.viewHeight / this.tileHeight + 2 >= this.mapData.length ? this.mapData.length : startRow + this.viewHeight / this.tileHeight + 2;
                int endCol = startCol + this.viewWidth / this.tileWidth + 2 >= this.mapData[0].length ? this.mapData[0].length : startCol + this.viewWidth / this.tileWidth + 2;
                step = 2;

                for(int row = startRow; row < endRow; ++row) {
                    step = 21;
                    // Actor rows are relative to the view: actorGrid row 0 pairs with map row
                    // startRow.
                    int actorRow = row - startRow;
                    if (actorRow < 0 || actorRow >= this.gameScreen.actorGrid.length) {
                        System.out.println("tempHang=" + actorRow);
                    }

                    // This row's actors are drawn before its tiles marked 3 or 4, so those tiles
                    // cover them, while actors in later rows are drawn over those tiles.
                    for(int actorCol = 0; actorCol < this.gameScreen.actorGrid[actorRow].length; ++actorCol) {
                        if (this.gameScreen.actorGrid[actorRow][actorCol] != null) {
                            this.gameScreen.actorGrid[actorRow][actorCol].draw(graphics, this.gameScreen.actorGrid[actorRow][actorCol].posX + this.gameScreen.tileMap.offsetX, this.gameScreen.actorGrid[actorRow][actorCol].posY + this.gameScreen.tileMap.offsetY);
                        }
                    }

                    step = 22;
                    graphics.setClip(0, 0, this.gameScreen.screenW, this.gameScreen.screenH);
                    int rowBase = row * this.columns;
                    graphics.setClip(0, 0, this.viewWidth, this.viewHeight);

                    for(int col = startCol; col < endCol; ++col) {
                        if (this.mapData[row][col] != 0 && (this.gameScreen.mapData[row][col] == 3 || this.gameScreen.mapData[row][col] == 4)) {
                            int tile = this.mapData[row][col] - 1;
                            if (tile < this.tileImages.length) {
                                graphics.drawImage(this.tileImages[tile], this.tilePixelPos[0][rowBase + col] + this.offsetX, this.tilePixelPos[1][rowBase + col] + this.offsetY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    step = 23;
                }

                step = 3;

                // Actor rows with no map row left to pair with, as near the map's bottom edge, are
                // drawn here.
                for(int actorRow = endRow - startRow; actorRow < this.gameScreen.actorGrid.length; ++actorRow) {
                    for(int actorCol = 0; actorCol < this.gameScreen.actorGrid[actorRow].length; ++actorCol) {
                        if (this.gameScreen.actorGrid[actorRow][actorCol] != null) {
                            this.gameScreen.actorGrid[actorRow][actorCol].draw(graphics, this.gameScreen.actorGrid[actorRow][actorCol].posX + this.gameScreen.tileMap.offsetX, this.gameScreen.actorGrid[actorRow][actorCol].posY + this.gameScreen.tileMap.offsetY);
                        }
                    }
                }

                step = 4;
                graphics.setClip(0, 0, this.gameScreen.screenW, this.gameScreen.screenH);

                // All remaining non-empty tiles are drawn last, over every actor.
                for(int row = startRow; row < endRow; ++row) {
                    int rowBase = row * this.columns;

                    for(int col = startCol; col < endCol; ++col) {
                        if (this.mapData[row][col] != 0 && this.gameScreen.mapData[row][col] != 3 && this.gameScreen.mapData[row][col] != 4) {
                            int tile = this.mapData[row][col] - 1;
                            if (tile < this.tileImages.length) {
                                graphics.drawImage(this.tileImages[tile], this.tilePixelPos[0][rowBase + col] + this.offsetX, this.tilePixelPos[1][rowBase + col] + this.offsetY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }

                step = 5;
            } catch (Exception e) {
                // Any failure ends the frame with whatever was drawn so far; step records the last
                // stage reached.
                System.out.println("drawCoverMapErro=" + step + "," + e.toString());
            }
        } else {
            if (this.gameScreen.drawnTiles != null && startRow == this.lastRow && startCol == this.lastCol) {
                return;
            }

            this.lastRow = startRow;
            this.lastCol = startCol;
            // tileWindow works as a ring: map column lastCol + k lands in buffer column (colOffset
            // + k) % windowCols. With windowCols 16 and lastCol 18, map column 18 goes to buffer
            // column 2 and map column 33 to buffer column 1.
            this.colOffset = this.lastCol % this.windowCols;
            this.rowOffset = this.lastRow % this.windowRows;

            for(int row = this.rowOffset; row < this.rowOffset + this.windowRows; ++row) {
                for(int col = this.colOffset; col < this.colOffset + this.windowCols; ++col) {
                    // Cells past the map's right or bottom edge become 0 and are drawn black.
                    if (this.lastRow + row - this.rowOffset < this.mapData.length && this.lastCol + col - this.colOffset < this.mapData[0].length) {
                        this.gameScreen.tileWindow[row % this.windowRows][col % this.windowCols] = this.mapData[this.lastRow + row - this.rowOffset][this.lastCol + col - this.colOffset];
                    } else {
                        this.gameScreen.tileWindow[row % this.windowRows][col % this.windowCols] = 0;
                    }
                }
            }

            for(int row = 0; row < this.windowRows; ++row) {
                for(int col = 0; col < this.windowCols; ++col) {
                    // Only ids that differ from the last drawn frame are repainted, each clipped
                    // to its own cell at a fixed 16-pixel pitch regardless of tileWidth. The
                    // first draw paints every cell, as the buffer still holds the menu
                    // background. A cell of 0 is cleared to black.
                    if (this.gameScreen.drawnTiles == null || this.gameScreen.drawnTiles[row][col] != this.gameScreen.tileWindow[row][col]) {
                        int tile = this.gameScreen.tileWindow[row][col] - 1;
                        graphics.setClip(col * 16, row * 16, 16, 16);
                        if (tile == -1) {
                            graphics.setColor(0);
                            graphics.fillRect(col * 16, row * 16, 16, 16);
                        } else if (tile < this.tileImages.length) {
                            graphics.drawImage(this.tileImages[tile], col * 16, row * 16, 0);
                        }
                    }
                }
            }

            if (this.gameScreen.drawnTiles == null) {
                this.gameScreen.drawnTiles = new byte[this.windowRows][this.windowCols];
            }

            // Records this frame's ids so the next call can compare against them; drawnTiles must
            // match tileWindow in shape.
            for(int row = 0; row < this.gameScreen.tileWindow.length; ++row) {
                System.arraycopy(this.gameScreen.tileWindow[row], 0, this.gameScreen.drawnTiles[row], 0, this.gameScreen.tileWindow[row].length);
            }
        }

    }
}
