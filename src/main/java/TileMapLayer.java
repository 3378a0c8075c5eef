/*
 * Renders a byte grid of tile numbers from a sheet of 16-pixel cells, where 0 is empty and n is
 * cell n-1 counted row by row. In cover mode it draws only tiles near the scrolled view, giving
 * each map row its row of world.spriteGrid and then the tiles whose world.tileMap code is 3 or 4,
 * and paints all other tiles over everything afterwards. Otherwise it copies the visible tiles
 * into world.occupancyMap and redraws only slots that differ from world.visitedMap, which it then
 * updates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapLayer {
	int viewWidth, viewHeight;
	int tileWidth, tileHeight;
	int mapPixelWidth, mapPixelHeight;
	/**
	 * Scroll offset in pixels added to every tile position; draw derives the first visible row and
	 * column from its negation, clamped at 0.
	 */
	int offsetX, offsetY;
	/**
	 * Pixel x (index 0) and y (index 1) of each map cell at row * mapColumns + column; built only
	 * in cover mode.
	 */
	int[][] tilePositions;
	int mapColumns, mapRows;
	int imageColumns, imageRows;
	Image tileImage;
	GameScreen world;
	boolean coverMode;
	byte[][] mapTiles;
	int viewRows, viewColumns;
	/**
	 * Start row and column of the last non-cover draw; an unchanged pair lets draw return at once.
	 */
	int lastRow, lastColumn;
	int viewColumnOffset, viewRowOffset;
	
	TileMapLayer(Image image, byte[][] tiles, int tileW, int tileH, GameScreen world, boolean coverMode) {
		this.world = world;
		// The grid size is read from world.occupancyMap, so the world must allocate it before
		// building this layer.
		this.viewRows = this.world.occupancyMap.length;
		this.viewColumns = this.world.occupancyMap[0].length;
		this.tileImage = image;
		this.coverMode = coverMode;
		this.viewWidth = this.world.screenW;
		this.viewHeight = this.world.screenH;
		this.tileWidth = tileW;
		this.tileHeight = tileH;
		setTiles(tiles);
	}

	void setTiles(byte[][] tiles) {
		this.mapTiles = tiles;
		this.mapColumns = tiles[0].length;
		this.mapRows = tiles.length;
		// Sheet columns and rows count 16-pixel cells regardless of tileWidth and tileHeight.
		this.imageColumns = this.tileImage.getWidth() / 16;
		this.imageRows = this.tileImage.getHeight() / 16;
		this.mapPixelWidth = this.mapColumns * this.tileWidth;
		this.mapPixelHeight = this.mapRows * this.tileHeight;
		if (this.coverMode)
			computeTilePositions();
	}

	void computeTilePositions() {
		this.tilePositions = new int[2][this.mapRows * this.mapColumns];
		int py = 0;
		for (int row = 0; row < this.mapRows; row++) {
			int rowBase = row * this.mapColumns;
			int px = 0;
			for (int col = 0; col < this.mapColumns; col++) {
				this.tilePositions[0][rowBase + col] = px;
				this.tilePositions[1][rowBase + col] = py;
				px += this.tileWidth;
			}
			py += this.tileHeight;
		}
	}
	
	void draw(Graphics graphics) {
		// Example: offsetY -40 with 16-pixel tiles gives row 2; positive offsets of a tile or more
		// give negative rows, clamped to 0.
		int startRow = (-this.offsetY / this.tileHeight) < 0 ? 0 : (-this.offsetY / this.tileHeight);
		int startCol = (-this.offsetX / this.tileWidth) < 0 ? 0 : (-this.offsetX / this.tileWidth);
		int unusedCount = 0;
		if (this.coverMode) {
			// step records the stage reached so the catch message names where drawing failed.
			int step = 0;
			try {
				step = 1;
				// One screen of rows plus two spare, capped at the map size; a 320-pixel view with
				// 16-pixel tiles spans 22 rows from startRow.
				int endRow = startRow + this.viewHeight / this.tileHeight + 2 >= this.mapTiles.length ? this.mapTiles.length : startRow + this.viewHeight / this.tileHeight + 2;
				int endCol = startCol + this.viewWidth / this.tileWidth + 2 >= this.mapTiles[0].length ? this.mapTiles[0].length : startCol + this.viewWidth / this.tileWidth + 2;
				step = 2;
				for (int r = startRow; r < endRow; r++) {
					step = 21;
					// Sprite grid rows are relative to startRow, so grid row k is drawn just
					// before the tiles of map row startRow + k.
					int gridRow = r - startRow;
					if (gridRow < 0 || gridRow >= this.world.spriteGrid.length)
						System.out.println(new StringBuffer().append("tempHang=").append(gridRow).toString());
					for (int gridCol = 0; gridCol < this.world.spriteGrid[gridRow].length; gridCol++)
						if (this.world.spriteGrid[gridRow][gridCol] != null)
							this.world.spriteGrid[gridRow][gridCol].draw(graphics,
									this.world.spriteGrid[gridRow][gridCol].posX + this.world.mapA.offsetX,
									this.world.spriteGrid[gridRow][gridCol].posY + this.world.mapA.offsetY);
					step = 22;
					graphics.setClip(0, 0, this.world.screenW, this.world.screenH);
					int rowBase = r * this.mapColumns;
					for (int c = startCol; c < endCol; c++)
						if (this.mapTiles[r][c] != 0 && (this.world.tileMap[r][c] == 3 || this.world.tileMap[r][c] == 4)) {
							// A nonzero unitFlags entry overwrites the tile number in mapTiles
							// itself, so the swap lasts into later frames and both modes.
							if (this.world.unitFlags != null && this.world.unitFlags[this.mapTiles[r][c]] != 0)
								this.mapTiles[r][c] = this.world.unitFlags[this.mapTiles[r][c]];
							int index = this.mapTiles[r][c] - 1;
							graphics.setClip(this.tilePositions[0][rowBase + c] + this.offsetX, this.tilePositions[1][rowBase + c] + this.offsetY, 16, 16);
							// The sheet is shifted so the chosen cell lands in the 16-pixel clip:
							// with 8 sheet columns, tile 11 gives index 10, column 2 and row 1, so
							// the image is drawn 32 left and 16 up.
							graphics.drawImage(this.tileImage, this.tilePositions[0][rowBase + c] + this.offsetX - index % this.imageColumns * 16,
									this.tilePositions[1][rowBase + c] + this.offsetY - index / this.imageColumns * 16, Graphics.TOP|Graphics.LEFT);
						}
					step = 23;
				}
				step = 3;
				// Grid rows beyond the drawn map rows are drawn after every row's tiles.
				for (int gridRow = endRow - startRow; gridRow < this.world.spriteGrid.length; gridRow++)
					for (int gridCol = 0; gridCol < this.world.spriteGrid[gridRow].length; gridCol++)
						if (this.world.spriteGrid[gridRow][gridCol] != null)
							this.world.spriteGrid[gridRow][gridCol].draw(graphics,
									this.world.spriteGrid[gridRow][gridCol].posX + this.world.mapA.offsetX,
									this.world.spriteGrid[gridRow][gridCol].posY + this.world.mapA.offsetY);
				step = 4;
				// All remaining tiles are painted over every sprite.
				for (int r = startRow; r < endRow; r++) {
					int rowBase = r * this.mapColumns;
					for (int c = startCol; c < endCol; c++)
						if (this.mapTiles[r][c] != 0 && this.world.tileMap[r][c] != 3 && this.world.tileMap[r][c] != 4) {
							if (this.world.unitFlags != null && this.world.unitFlags[this.mapTiles[r][c]] != 0)
								this.mapTiles[r][c] = this.world.unitFlags[this.mapTiles[r][c]];
							int index = this.mapTiles[r][c] - 1;
							graphics.setClip(this.tilePositions[0][rowBase + c] + this.offsetX, this.tilePositions[1][rowBase + c] + this.offsetY, 16, 16);
							graphics.drawImage(this.tileImage, this.tilePositions[0][rowBase + c] + this.offsetX - index % this.imageColumns * 16,
									this.tilePositions[1][rowBase + c] + this.offsetY - index / this.imageColumns * 16, Graphics.TOP|Graphics.LEFT);
						}
				}
				step = 5;
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("drawCoverMapErro=").append(step).append(",").append(ex.toString()).toString());
			}
		} else {
			// visitedMap is null until the first full draw, so this cache check only works after
			// it.
			if (this.world.visitedMap != null && startRow == this.lastRow && startCol == this.lastColumn)
				return;
			this.lastRow = startRow;
			this.lastColumn = startCol;
			// Map cell (r, c) lands in slot (r % viewRows, c % viewColumns), so it keeps its slot
			// while the view scrolls; cells past the map edge become 0.
			this.viewColumnOffset = this.lastColumn % this.viewColumns;
			this.viewRowOffset = this.lastRow % this.viewRows;
			for (int vr = this.viewRowOffset; vr < this.viewRowOffset + this.viewRows; vr++)
				for (int vc = this.viewColumnOffset; vc < this.viewColumnOffset + this.viewColumns; vc++)
					if (this.lastRow + vr - this.viewRowOffset < this.mapTiles.length && this.lastColumn + vc - this.viewColumnOffset < this.mapTiles[0].length)
						this.world.occupancyMap[vr % this.viewRows][vc % this.viewColumns] = this.mapTiles[this.lastRow + vr - this.viewRowOffset][this.lastColumn + vc - this.viewColumnOffset];
					else
						this.world.occupancyMap[vr % this.viewRows][vc % this.viewColumns] = 0;
			if (this.world.visitedMap != null) {
				// only redraw cells that changed since the last frame
				for (int row = 0; row < this.viewRows; row++)
					for (int col = 0; col < this.viewColumns; col++)
						if (this.world.visitedMap[row][col] != this.world.occupancyMap[row][col] && this.world.occupancyMap[row][col] != 0) {
							int index = this.world.occupancyMap[row][col] - 1;
							graphics.setClip(col * 16, row * 16, 16, 16);
							graphics.drawImage(this.tileImage, col * 16 - index % this.imageColumns * 16, row * 16 - index / this.imageColumns * 16, 0);
						}
			} else {
				for (int row = 0; row < this.viewRows; row++)
					for (int col = 0; col < this.viewColumns; col++)
						if (this.world.occupancyMap[row][col] != 0) {
							int index = this.world.occupancyMap[row][col] - 1;
							graphics.setClip(col * 16, row * 16, 16, 16);
							graphics.drawImage(this.tileImage, col * 16 - index % this.imageColumns * 16, row * 16 - index / this.imageColumns * 16, 0);
						}
				// Creating visitedMap here enables the change-only path and the early return on
				// later calls.
				this.world.visitedMap = new byte[this.viewRows][this.viewColumns];
			}
			// The snapshot is taken after drawing so the next call compares against this call's
			// slots.
			for (int row = 0; row < this.world.occupancyMap.length; row++)
				System.arraycopy(this.world.occupancyMap[row], 0, this.world.visitedMap[row], 0, this.world.occupancyMap[row].length);
		}
	} 
}
