/*
 * Decodes a packed binary animation into part banks, frames and sequences by reading one
 * DataInputStream in a fixed order, so every field must sit in the bytes exactly where this
 * constructor expects it. Numbers are big-endian and readByte values are signed. AnimatedSprite
 * takes these arrays through applyData. If reading fails the stack trace is printed, fields
 * already read keep their values and arrays not yet reached stay null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AnimationData {
    int bankCount;
    int[] partCounts;
    ClipRect[][] parts;
    int frameCount;
    SlotTable[] frames;
    int frameRate;
    int loopMode;
    int sequenceCount;
    IntBuffer[] sequences;

    public AnimationData() {
    }

    public AnimationData(byte[] bytes) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            // Read parts banks
            this.bankCount = dataInputStream.readByte();
            this.partCounts = new int[this.bankCount];
            this.parts = new ClipRect[this.bankCount][];

            // Each bank holds a short part count, then for each part two shorts for x and y and
            // one byte each for width and height, six bytes per part.
            for(int i = 0; i < this.bankCount; ++i) {
                this.partCounts[i] = dataInputStream.readShort();
                this.parts[i] = new ClipRect[this.partCounts[i]];

                for(int j = 0; j < this.partCounts[i]; ++j) {
                    this.parts[i][j] = new ClipRect();
                    this.parts[i][j].x = dataInputStream.readShort();
                    this.parts[i][j].y = dataInputStream.readShort();
                    this.parts[i][j].width = dataInputStream.readByte();
                    this.parts[i][j].height = dataInputStream.readByte();
                }
            }

            // Read frames
            this.frameCount = dataInputStream.readShort();
            this.frames = new SlotTable[this.frameCount];

            for(int i = 0; i < this.frameCount; ++i) {
                // Each frame holds a byte slot count, then for each slot a byte bank, a short part
                // index, a byte transform and two short offsets, eight bytes per slot.
                byte capacity = dataInputStream.readByte();
                this.frames[i] = new SlotTable(capacity);
                SlotTable slotTable = this.frames[i];

                for(int j = 0; j < slotTable.capacity; ++j) {
                    slotTable.banks[j] = dataInputStream.readByte();
                    slotTable.partIndexes[j] = dataInputStream.readShort();
                    slotTable.transforms[j] = dataInputStream.readByte();
                    slotTable.offsetsX[j] = dataInputStream.readShort();
                    slotTable.offsetsY[j] = dataInputStream.readShort();
                }

                // The four bounds shorts are present only when the active flag is true; the hit
                // box's four shorts always follow.
                slotTable.active = dataInputStream.readBoolean();
                if (slotTable.active) {
                    slotTable.bounds.x = dataInputStream.readShort();
                    slotTable.bounds.y = dataInputStream.readShort();
                    slotTable.bounds.width = dataInputStream.readShort();
                    slotTable.bounds.height = dataInputStream.readShort();
                }

                slotTable.hitBox.x = dataInputStream.readShort();
                slotTable.hitBox.y = dataInputStream.readShort();
                slotTable.hitBox.width = dataInputStream.readShort();
                slotTable.hitBox.height = dataInputStream.readShort();
            }

            // Read sequences
            this.frameRate = dataInputStream.readByte();
            this.loopMode = dataInputStream.readByte();
            this.sequenceCount = dataInputStream.readShort();

            this.sequences = new IntBuffer[this.sequenceCount];
            for(int i = 0; i < this.sequenceCount; ++i) {
                // Each sequence holds a byte count, that many short frame ids, one byte that is
                // read and discarded, then the dirty flag.
                byte capacity = dataInputStream.readByte();
                this.sequences[i] = new IntBuffer(capacity);
                IntBuffer sequence = this.sequences[i];

                for(int j = 0; j < sequence.size; ++j) {
                    sequence.values[j] = dataInputStream.readShort();
                }

                dataInputStream.readByte();
                sequence.dirty = dataInputStream.readBoolean();
            }

            dataInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
