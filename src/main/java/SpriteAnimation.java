/*
 * Draws an animation cut from one image, where a sequence lists frame numbers, a frame lists
 * placed modules and a module is a rectangle of the image. Callers choose a sequence with
 * setSequence, call advanceFrame each tick and draw to show the current frame; finished reports
 * that advanceFrame just wrapped from the last frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
	/**
	 * Four shorts per module: source x, source y, width and height within image.
	 */
	short[] moduleData;
	/**
	 * Each frame holds four shorts per placed module: module number, draw flag, x offset and y
	 * offset.
	 */
	short[][] frames;
	short[][] sequences;
	int sequenceIndex;
	/**
	 * -1 right after a sequence is chosen; draw and advanceFrame both treat it as frame 0.
	 */
	int frameIndex;
	Image image;
	boolean finished;

	public SpriteAnimation(Image image, short[] moduleData, short[][] frames, short[][] sequences) {
		setData(image, moduleData, frames, sequences);
	}

	public void setData(Image image, short[] moduleData, short[][] frames,
			short[][] sequences) {
		this.image = image;
		this.moduleData = moduleData;
		this.frames = frames;
		this.sequences = sequences;
		this.finished = false;
		// A missing or empty list becomes one sequence that shows frame 0.
		if (this.sequences == null || this.sequences.length == 0)
			this.sequences = new short[][]{{0}};
		setSequence(0);
	}

	void draw(Graphics graphics, int x, int y) {
		if (this.sequenceIndex < 0 || this.sequenceIndex >= this.sequences.length || this.sequences[this.sequenceIndex].length == 0)
			return;
		if (this.frameIndex == -1)
			this.frameIndex = 0;
		drawFrame(graphics, x, y, this.sequences[this.sequenceIndex][this.frameIndex]);
	}

	void drawFrame(Graphics graphics, int x, int y, int frame) {
		int moduleStart = 0;
		try {
			int moduleCount = this.frames[frame].length >> 2;
			for (int m = 0; m < moduleCount; m++) {
				int pos = m << 2;
				moduleStart = this.frames[frame][pos++];
				// Negative values are read as unsigned bytes; the shift by 2 turns the module
				// number into its offset in moduleData.
				if (moduleStart < 0)
					moduleStart &= 255;
				moduleStart <<= 2;
				short flag = this.frames[frame][pos++];
				short offsetX = this.frames[frame][pos++];
				short offsetY = this.frames[frame][pos];
				int srcX = this.moduleData[moduleStart++];
				if (srcX < 0) 
					srcX &= 255;
				int srcY = this.moduleData[moduleStart++];
				if (srcY < 0)
					srcY &= 255;
				short width = this.moduleData[moduleStart++];
				short height = this.moduleData[moduleStart];
				GameScreen.drawRegionImage(graphics, this.image, offsetX + x, offsetY + y, srcX, srcY, width, height, flag);
				// The clip is reset to a fixed 240 by 320 area after each module.
				graphics.setClip(0, 0, 240, 320);
			}
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("moduleStartID=").append(moduleStart).toString());
		}
	}
	
	void advanceFrame() {
		if (this.sequenceIndex < 0 || this.sequenceIndex >= this.sequences.length || this.sequences[this.sequenceIndex].length == 0)
			return;
		if (this.frameIndex == this.sequences[this.sequenceIndex].length - 1)
			this.finished = true;
		else
			this.finished = false;
		// With three frames, index 2 sets finished and wraps to 0, and the next call clears
		// finished.
		this.frameIndex = (this.frameIndex == this.sequences[this.sequenceIndex].length - 1 || this.frameIndex < 0 ? 0 : this.frameIndex + 1);
	}

	int getFrameCount() {
		return this.sequences[this.sequenceIndex].length;
	}

	void setSequence(int sequence) {
		if (sequence >= this.sequences.length || sequence < 0)
			return;
		this.sequenceIndex = sequence;
		this.finished = false;
		this.frameIndex = -1;
	}
}
