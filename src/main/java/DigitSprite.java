/*
 * Draws cells cut from a sprite sheet through DoudizhuCanvas.drawImagePart. drawNumber renders a
 * non-negative integer one cell per digit, taking digit d from row d of column zero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitSprite
{
	private Image image;
	private int cellWidth;
	private int cellHeight;

	public DigitSprite( Image image, int cellWidth, int cellHeight )
	{
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.image = image;
	}

	public final void drawCell( Graphics g, int x, int y, int column, int row )
	{
		DoudizhuCanvas.drawImagePart( g, image, x, y, column * cellWidth, row * cellHeight, cellWidth, cellHeight );
	}

	public final void drawNumber( Graphics g, int num, int unused1, int x, int y, int unused2, boolean unused3, int unused4 )
	{
		// Counts digits: for 345, power steps 10, 100, 1000 and digitCount ends at 3, while 0
		// still gets one digit.
		int power = 10;
		int digitCount = 1;
		while ( power <= num )
		{
			power *= 10;
			digitCount++;
		}

		// digits are drawn right to left, starting at the last position
		int drawX = x + (digitCount - 1) * (cellWidth - 1);

		for ( int i = 0; i < digitCount; i++ )
		{
			int digit = num % 10;
			num = (num - digit) / 10;

			DoudizhuCanvas.drawImagePart( g, this.image, drawX, y, 0, digit * this.cellHeight, this.cellWidth, this.cellHeight );

			// Steps one cell left, overlapping neighbours by a pixel.
			drawX = drawX - this.cellWidth + 1;

			if ( num == 0 )
			{
				return;
			}
		}
	}
}
