/*
 * Plays frame animations built from image parts: an AnimationData supplies banks of clip
 * rectangles, frames that place parts with transforms and offsets, and sequences of frame ids, and
 * each bank is drawn from the image at the same index in images. A constructor or loader applies
 * the data first and then loads one image per listed name. Call update once per tick to pick the
 * current frame from the selected sequence and advance the step, then paint to draw that frame.
 * release nulls the images, data, frames and sequences.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
	Image[] images;
	int[] partCounts;
	ClipRect[][] parts;
	AnimationData data;
	SlotTable[] frames;
	SlotTable frame;
	IntBuffer[] sequences;
	IntBuffer sequence;
	int layerCount;
	int sequenceStep;
	private int currentFrameId;
	int sequenceLength;
	private byte tickCounter = 0;
	byte ticksPerStep = 1;
	boolean loop;
	boolean paused = false;
	public byte sequenceIndex;

	public AnimatedSprite() {
		new ClipRect();
	}

	public AnimatedSprite(String dataPath, String imageList, boolean useFileSystem) {
		new ClipRect();
		if(useFileSystem) {
			this.loadFromFile(dataPath, imageList);
		} else {
			this.loadFromResource(dataPath, imageList);
		}
	}

	public final void loadFromFile(String dataPath, String imageList) {
        try {
            // A path of one character or less after trimming skips the cached load, so applyData
            // receives whatever data already holds; an exception from either call is caught and
            // loading continues.
            if (dataPath.trim().length() > 1)
                this.data = GameScreen.loadCachedData(dataPath);

            this.applyData(this.data);
        } catch (Exception e) {
        }

        // Sized by the bank count that applyData sets, which is why the data is applied before
        // images are loaded.
        this.images = new Image[this.layerCount];
        String[] imagePaths = null;
        imagePaths = GameScreen.splitString(imageList, ',');

        for(int i = 0; i < imagePaths.length; ++i) {
            if (imagePaths[i] == null) {
                return;
            }

            this.images[i] = GameScreen.loadCachedImage("/" + imagePaths[i] + ".png");
        }

    }

    public final void loadFromResource(String dataPath, String imageList) {
		applyData(GameScreen.loadData(dataPath));
		String[] imagePaths = null;
		imagePaths = GameScreen.splitString(imageList, ',');
		this.images = new Image[this.layerCount];

		for(int i = 0; i < imagePaths.length; ++i) {
			if (imagePaths[i] == null) {
				return;
			}

			this.images[i] = GameScreen.loadImage("/" + imagePaths[i] + ".png");
		}

	}

    public void applyData(AnimationData animation) {
		if (animation != null) {
			this.layerCount = animation.bankCount;
			this.partCounts = animation.partCounts;
			this.parts = animation.parts;
			this.frames = animation.frames;
			this.sequences = animation.sequences;
		}
	}

	public final void paint(Graphics graphics, int x, int y) {
		if (this.frame != null) {
			for(int i = 0; i < this.frame.capacity; ++i) {
				int bank = this.frame.banks[i];
				int partIndex;
				// A slot whose part index is not below its bank's part count ends the whole paint,
				// so slots after it are not drawn either.
				if ((partIndex = this.frame.partIndexes[i]) >= this.partCounts[bank]) {
					return;
				}

				ClipRect part = this.parts[bank][partIndex];
				GameCanvas.drawRegionClipped(graphics, this.images[bank],
						part.x, part.y, part.width, part.height, this.frame.transforms[i], x + this.frame.offsetsX[i], y + this.frame.offsetsY[i]);
			}
		}
	}

	public final void update() {
		if (this.sequences != null) {
			// An out-of-range index falls back to sequence 0 instead of throwing.
			if (this.sequenceIndex < 0 || this.sequenceIndex >= this.sequences.length) {
				this.sequenceIndex = 0;
			}

            this.sequence = this.sequences[this.sequenceIndex];
		}

		if (this.sequence != null) {
			// Once the step passes the end of the values, the frame from the last valid step stays
			// shown.
			if (this.sequenceStep < this.sequence.values.length) {
				this.currentFrameId = this.sequence.values[this.sequenceStep];
				this.frame = this.frames[this.currentFrameId];
				this.sequenceLength = this.sequence.size;
			}

            // With ticksPerStep 3 the step advances on every third call: the counter goes 1, 2, 3,
            // and since 3 % 3 is 0 it resets. A paused sprite still resets the counter but keeps
            // its step; zero never advances.
            if (this.ticksPerStep != 0) {
				++this.tickCounter;
				if (this.tickCounter % this.ticksPerStep == 0) {
					if (!this.paused) {
						++this.sequenceStep;
					}

					this.tickCounter = 0;
				}
			}

			// Without loop the step is left at the end and the sequence stops until resetSequence
			// is called.
			if (this.sequenceStep >= this.sequence.size) {
				if (this.loop) {
					this.resetSequence();
				}
			}
		}
	}

	public void resetSequence() {
		this.sequenceStep = 0;
	}

	public final void release() {
       this.images = null;
       this.data = null;
       this.frame = null;
       this.sequence = null;
       this.parts = null;
       this.frames = null;
       this.sequences = null;
	}
}
