/*
 * Checks AnimationData parsing and AnimatedSprite playback against a small hand-built stream: crd
 * writes the bytes the parser reads, and each test builds it afresh. The tests cover the parsed
 * parts, frames and sequences, how updates advance steps with and without looping or pausing,
 * falling back to the first sequence, and where paint puts a part's pixels.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class AnimationTest
{
    // one bank of two 2x2 parts; frame 0 draws part 1 at (3, 4) and has an active box, frame 1 draws part 0 and has none;
    // sequence 0 shows frames 0, 1, 1 and sequence 1 frame 1
    static AnimationData crd() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Bank count, then part count; each part is x and y as shorts, width and height as bytes.
        out.writeByte(1);
        out.writeShort(2);
        for (int part = 0; part < 2; part++)
        {
            // Part p starts at x = 2p, so part 1 is the right half of the 4x2 image, {2, 0, 2, 2}
            // below.
            out.writeShort(part * 2);
            out.writeShort(0);
            out.writeByte(2);
            out.writeByte(2);
        }
        out.writeShort(2);
        for (int frame = 0; frame < 2; frame++)
        {
            // Per frame: piece count, bank, part index as a short, transform, x and y offsets,
            // then the active flag.
            out.writeByte(1);
            out.writeByte(0);
            out.writeShort(1 - frame);
            out.writeByte(0);
            out.writeShort(frame == 0 ? 3 : 0);
            out.writeShort(frame == 0 ? 4 : 0);
            out.writeBoolean(frame == 0);
            // An active frame carries eight values, bounds then hit box; an inactive one only the
            // hit box, and the parser gives it bounds {0, -20, 15, 15}.
            int[] boxes = frame == 0 ? new int[] {1, 2, 3, 4, 5, 6, 7, 8} : new int[] {9, 10, 11, 12};
            for (int value : boxes)
            {
                out.writeShort(value);
            }
        }
        // Frame rate, loop mode and sequence count.
        out.writeByte(5);
        out.writeByte(1);
        out.writeShort(2);
        int[][] sequences = {{0, 1, 1}, {1}};
        for (int[] sequence : sequences)
        {
            out.writeByte(sequence.length);
            for (int frame : sequence)
            {
                out.writeShort(frame);
            }
            // Each sequence ends with a byte the tests never check and a flag read into dirty.
            out.writeByte(99);
            out.writeBoolean(sequence.length == 1);
        }
        return new AnimationData(bytes.toByteArray());
    }

    static int[] box(ClipRect rect)
    {
        return new int[] {rect.x, rect.y, rect.width, rect.height};
    }

    @Test
    void readsPartsFramesWithAndWithoutActiveBoxAndSequences() throws Exception
    {
        AnimationData data = crd();
        assertArrayEquals(new int[] {2, 0, 2, 2}, box(data.parts[0][1]));
        SlotTable frame = data.frames[0];
        assertArrayEquals(new int[] {0, 1, 0, 3, 4},
                new int[] {frame.banks[0], frame.partIndexes[0], frame.transforms[0], frame.offsetsX[0], frame.offsetsY[0]});
        assertArrayEquals(new int[] {1, 2, 3, 4}, box(frame.bounds));
        assertArrayEquals(new int[] {5, 6, 7, 8}, box(frame.hitBox));
        assertFalse(data.frames[1].active);
        assertArrayEquals(new int[] {0, -20, 15, 15}, box(data.frames[1].bounds));
        assertArrayEquals(new int[] {9, 10, 11, 12}, box(data.frames[1].hitBox));
        assertArrayEquals(new int[] {5, 1, 2}, new int[] {data.frameRate, data.loopMode, data.sequenceCount});
        assertArrayEquals(new int[] {0, 1, 1}, data.sequences[0].values);
        assertArrayEquals(new boolean[] {false, true}, new boolean[] {data.sequences[0].dirty, data.sequences[1].dirty});
    }

    static int[] steps(AnimatedSprite sprite, int updates)
    {
        int[] steps = new int[updates];
        for (int i = 0; i < updates; i++)
        {
            sprite.update();
            steps[i] = sprite.sequenceStep;
        }
        return steps;
    }

    @Test
    void stepsEveryTicksPerStepAndRestartsOnlyWhenLooping() throws Exception
    {
        AnimationData data = crd();
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.applyData(data);
        sprite.ticksPerStep = 2;
        sprite.loop = true;
        // the frame shown is the one of the step before the update advanced it
        assertArrayEquals(new int[] {0, 1, 1, 2, 2, 0, 0, 1}, steps(sprite, 8));
        // After eight updates the step is 1, but the frame shown is step 0's, frame 0.
        assertSame(data.frames[0], sprite.frame);

        sprite.paused = true; // holds the step, not the ticks
        assertArrayEquals(new int[] {1, 1, 1}, steps(sprite, 3));
        sprite.paused = false;
        sprite.loop = false;
        // Without looping the step runs past the last index instead of wrapping, and the frame
        // stays on the last one, frame 1.
        assertArrayEquals(new int[] {2, 2, 3, 3}, steps(sprite, 4));
        assertSame(data.frames[1], sprite.frame);
    }

    @Test
    void switchesSequenceByIndexFallingBackToTheFirst() throws Exception
    {
        AnimationData data = crd();
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.applyData(data);
        sprite.ticksPerStep = 0;
        sprite.sequenceIndex = 1;
        sprite.update();
        assertSame(data.frames[1], sprite.frame);
        // Index 2 is past the two sequences, so update falls back to sequence 0.
        sprite.sequenceIndex = 2;
        sprite.update();
        assertEquals(0, sprite.sequenceIndex);
        assertSame(data.frames[0], sprite.frame);
    }

    @Test
    void paintsTheFramePartsAtTheirOffsets() throws Exception
    {
        Emulator.start();
        AnimatedSprite sprite = new AnimatedSprite();
        sprite.applyData(crd());
        // A 4x2 image whose left two columns are red and right two blue, so part 1 is all blue.
        sprite.images = new Image[] {Image.createRGBImage(new int[] {
            0xFFFF0000, 0xFFFF0000, 0xFF0000FF, 0xFF0000FF, 0xFFFF0000, 0xFFFF0000, 0xFF0000FF, 0xFF0000FF}, 4, 2, true)};
        sprite.update();
        Image screen = Image.createImage(20, 20);
        // Frame 0 puts part 1 at offset (3, 4) from (10, 10): blue at x 13 and 14 on row 14, with
        // the untouched white of the new image at 12 and 15.
        sprite.paint(screen.getGraphics(), 10, 10);
        int[] rgb = new int[4];
        screen.getRGB(rgb, 0, 4, 12, 14, 4, 1);
        for (int i = 0; i < rgb.length; i++)
        {
            // Alpha is masked off so only the colour is compared.
            rgb[i] &= 0xFFFFFF;
        }
        assertArrayEquals(new int[] {0xFFFFFF, 0x0000FF, 0x0000FF, 0xFFFFFF}, rgb);
    }
}
