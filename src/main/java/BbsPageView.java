import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BbsPageView extends Thread implements CommandListener
{
	int state;//当前状态
	private String url;
	private int bytesRead;
	private byte[] pageData;
	private byte[] pageBackup;
	private static String[] keyHelp = {"4键:后 退", "6键:前 进", "2键:上 翻", "8键:下 翻", "*键:刷 新", "#键:官 网", "0键:回游戏"};
	private String[][] lines;
	private String[] links;
	private String baseUrl =  "http://10.0.0.172/bbs/lite/";
	private int postId;

	private String[] historyUrls = new String[10];
	private String[] historyPages = new String[10];
	private int[] historyRow = new int[10];
	private int[] historyScrollTop = new int[10];
	private TextBox inputBox;
	private int failCount;
	private int historyCount;
	private int historyLast;
	private int rowCount;
	private int forumId;
	private int menuSelection;
	private int cursorLine;
	private int scrollTop;
	private int savedState;
	private Image barImage;
	private Image emoImage;
	private int posX;
	private int posY;
	private int width;
	private int height;
	private ResourceArchive resourcePack;
	private static Font font;
	private boolean menuOpen;
	private boolean keepInHistory;
	private int lineHeight;
	private int emoColumn;
	private int emoRow;
	private int charWidth;
	private int fontHeight;

	public BbsPageView( Font font, int unused1, int unused2, int width, int height, String unused3, int postId )
	{
		failCount = 0;

		BbsPageView.font = font;
		this.posX = 0;
		this.posY = 0;
		this.width = width;
		this.height = height;

		this.posY += 18;
		this.height -= 36;

		String setting = AppMidlet.instance.getAppProperty( "Bbs-Url" );
		if ( setting != null )
		{
			baseUrl = setting;
		}
		forumId = GameScreen.parseInt( Billing.forumCode );
		this.postId = postId;

		lineHeight = font.getHeight() + 4;
		rowCount = this.height / lineHeight;
		menuSelection = 0;
		this.cursorLine = 0;

		clearHistory();
		System.out.println( forumId + ":g/s:" + this.postId );
		charWidth = font.charWidth( '宽' );
		fontHeight = font.getHeight();
	}

	private int rowForOffset( int offset )
	{
		int lineStart = 0;
		for ( int i = 0; i < lines.length; ++i )
		{
			lineStart += lines[i].length;
			if ( lineStart >= offset )
			{
				return i; //this row's the one!
			}
		}
		return lineStart;
	}

	public final void commandAction( Command cmd, Displayable displayable )
	{
		if ( cmd.getLabel().equals( "返回" ) && state == 5 )
		{
			state = savedState;
		}
		if ( cmd.getLabel().equals( "提交" ) )
		{
			String target = links[cursorLine].substring( 2, links[cursorLine].length() );
			String text = inputBox.getString();
			load( target + "&txt=" + text );
		}
		else if ( cmd.getLabel().equals( "表情" ) )
		{
			emoRow = 0;
			emoColumn = 0;
			savedState = state;
			state = 5;
		}
		AppMidlet.display.setCurrent( AppMidlet.mainScreen );
	}

	private void goForward()
	{
		if ( historyCount - 1 + 1 <= historyLast )
		{
			++historyCount;
			parsePage( historyPages[historyCount - 1] );
			cursorLine = historyRow[historyCount - 1];
			scrollTop = historyScrollTop[historyCount - 1];
		}
	}

	private void scrollDown()
	{
		if ( lines != null )
		{
			if ( this.cursorLine < lines.length - 1 )
			{
				++this.cursorLine;
				if ( this.cursorLine - rowForOffset( scrollTop + rowCount ) >= 0 )
				{
					scrollTop += lines[cursorLine].length;
				}

				if ( historyCount > 0 )
				{
					historyRow[historyCount - 1] = cursorLine;
					historyScrollTop[historyCount - 1] = scrollTop;
				}

			}
		}
	}

	private void scrollUp()
	{
		if ( lines != null )
		{
			if ( this.cursorLine > 0 )
			{
				--this.cursorLine;
				if ( this.cursorLine <= rowForOffset( scrollTop ) + 1 )
				{
					scrollTop -= lines[cursorLine].length;
					if ( scrollTop < 0 )
					{
						scrollTop = 0;
					}

				}

				if ( historyCount > 0 )
				{
					historyRow[historyCount - 1] = cursorLine;
					historyScrollTop[historyCount - 1] = scrollTop;
				}
			}
		}
	}

	public final void paint( Graphics graphics )
	{
		graphics.setColor( 0xFFFFFF );
		graphics.fillRect( posX, posY, width, height );
		int offset = 0;
		int row = 0;
		int cursorStartRow = -1;
		int cursorEndRow = -1;

		String str;
		if ( lines != null )
		{
			for ( int i = 0; i < lines.length; ++i )
			{
				for ( int j = 0; j < lines[i].length; j++ )
				{
					if ( offset >= scrollTop )
					{
						if ( i == cursorLine )
						{
							if ( j == 0 )
							{
								cursorStartRow = row;
							}
							if ( j == lines[i].length - 1 )
							{
								cursorEndRow = row;
							}
						}

						if ( i == cursorLine )
						{

							if ( this.links[i] != null )
							{
								graphics.setColor( 0xDB353A );
								graphics.fillRect( 0 + posX, 2 + posY + row * lineHeight - 1, width, lineHeight );
								graphics.setColor( 0xffffff );
							}
							else
							{
								graphics.setColor( 0x0000 );
							}
						}
						else
						{
							if ( this.links[i] == null )
							{
								graphics.setColor( 0x0000 );
							}
							else
							{
								graphics.setColor( 0x0000ff );
							}
						}

						if ( lines[i][j] != null )
						{
							str = lines[i][j];
							int textX = 5 + posX;
							int textY = 4 + posY + row * lineHeight;
							int charOffset = 0;
							for ( int k = 0; k < str.length(); k++ )
							{
								// emoticon characters are drawn as 20x20 cells of the emoticon strip
								int emoIndex = "\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u247e\u247f\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487\u3220\u3221\u3222\u3223\u3224"
									.indexOf( str.charAt( k ) + "" );
								if ( emoIndex != -1 )
								{
									GameCanvas.drawRegionClipped( graphics, emoImage, emoIndex * 20, 0, 20, 20, 0, textX + charOffset + (charWidth - 20) / 2, textY + (fontHeight - 20) / 2 );
								}
								else
								{
									graphics.drawChar( str.charAt( k ), textX + charOffset, textY, 0 );
								}
								charOffset += font.charWidth( str.charAt( k ) );
							}
						}
						++row;

						if ( row >= rowCount )
						{
							break;
						}
						if ( j == lines[i].length - 1 )
						{
							graphics.setColor( 0xcccccc );
							graphics.drawLine( posX + 2, 2 + posY + row * lineHeight - 1, posX + width - 4, 2 + posY + row * lineHeight - 1 );
						}
					}
					++offset;
				}
				if ( row >= rowCount )
				{
					break;
				}
			}

			if ( cursorStartRow >= 0 )
			{
				if ( this.links[cursorLine] == null )
				{
					graphics.setColor( 0 );
					graphics.drawRect( posX + 1, 2 + posY + cursorStartRow * lineHeight, width - 3, (cursorEndRow - cursorStartRow + 1) * lineHeight );
				}
				else
				{
					graphics.setColor( 0 );
					if ( cursorEndRow < cursorStartRow )
					{
						cursorEndRow = cursorStartRow + lines[cursorLine].length;
					}
					graphics.drawRect( posX, 2 + posY + cursorStartRow * lineHeight - 2, width - 1, (cursorEndRow - cursorStartRow + 1) * lineHeight + 2 );
					graphics.setColor( 16777215 );
					graphics.drawRect( posX + 1, 2 + posY + cursorStartRow * lineHeight - 1, width - 3, (cursorEndRow - cursorStartRow + 1) * lineHeight );
				}
			}
		}

		if ( state == 2 )
		{
			graphics.setColor( 0 );
			graphics.fillRect( posX, posY + height - lineHeight - 4, width, lineHeight + 4 );
			graphics.setColor( 0xffff00 );
			graphics.drawString( "加载中...", posX + 10, posY + height - lineHeight - 2, 0 );
		}

		graphics.setClip( posX, posY - 18, width, height + 36 );
		GameCanvas.drawRegionClipped( graphics, barImage, 0, 0, 118, 18, 0, posX, posY - 18 );
		for ( int i = 0; i < (width - 118) / 40 + 1; i++ )
		{
			GameCanvas.drawRegionClipped( graphics, barImage, 118, 0, 40, 18, 0, posX + 118 + i * 40, posY - 18 );
		}
		GameCanvas.drawRegionClipped( graphics, barImage, 158, 0, 50, 18, 0, posX + width - 50, posY - 18 );

		GameCanvas.drawRegionClipped( graphics, barImage, 208, 0, 27, 18, 0, posX, posY + height );
		for ( int i = 0; i < (width - 27) / 40 + 1; i++ )
		{
			GameCanvas.drawRegionClipped( graphics, barImage, 236, 0, 40, 18, 0, posX + 27 + i * 40, posY + height );
		}
		GameCanvas.drawRegionClipped( graphics, barImage, 279, 0, 27, 18, 0, posX + width - 27, posY + height );

		if ( menuOpen )
		{
			int menuH = (font.getHeight() + 4) * 7;
			int menuW = font.charWidth( '宽' ) * 6;
			graphics.setColor( 0x000000 );
			graphics.drawRect( posX + width - menuW, posY + height - menuH, menuW - 1, menuH - 1 );
			graphics.drawRect( posX + width - menuW - 1, posY + height - menuH - 1, menuW + 1, menuH + 1 );
			graphics.setColor( 0xffffff );
			graphics.fillRect( posX + width - menuW + 1, posY + height - menuH + 1, menuW - 2, menuH - 2 );
			graphics.setColor( 0 );
			for ( int i = 0; i < 7; i++ )
			{
				if ( menuSelection == i )
				{
					graphics.setColor( 0xDB353A );
					graphics.fillRect( posX + width - menuW + 2, posY + height - menuH + i * (font.getHeight() + 4) + 1, menuW - 4, font.getHeight() + 2 );
				}
				graphics.setColor( 0x000000 );
				graphics.drawString( keyHelp[i], posX + width - menuW + 5, posY + height - menuH + i * (font.getHeight() + 4) + 2, 0 );
			}
		}

		if ( state == 5 )
		{
			graphics.setColor( 0 );
			graphics.fillRect( posX, posY + height - 80 - 4 - fontHeight - 4, width, 44 );
			graphics.setColor( 0xffffff );
			graphics.fillRect( posX + 2, posY + height - 80 - 2 - fontHeight - 4, width - 4, 44 );
			graphics.setColor( 0 );
			graphics.drawString( "选择表情：", posX + 5, posY + height - 80 - 4 - fontHeight - 2, 0 );

			graphics.setColor( 0 );
			graphics.fillRect( posX, posY + height - 80 - 4, width, 80 + 4 );
			graphics.setColor( 0xffffff );
			graphics.fillRect( posX + 2, posY + height - 80 - 2, width - 4, 80 + 4 );

			GameCanvas.drawRegionClipped( graphics, emoImage, 0, 0, 100, 20, 0, posX + (width - 100) / 2, posY + height - 80 );
			GameCanvas.drawRegionClipped( graphics, emoImage, 100, 0, 100, 20, 0, posX + (width - 100) / 2, posY + height - 60 );
			GameCanvas.drawRegionClipped( graphics, emoImage, 200, 0, 100, 20, 0, posX + (width - 100) / 2, posY + height - 40 );
			GameCanvas.drawRegionClipped( graphics, emoImage, 300, 0, 100, 20, 0, posX + (width - 100) / 2, posY + height - 20 );
			graphics.setColor( 0 );
			graphics.drawRect( posX + (width - 100) / 2 + emoColumn * 20 - 1, posY + height - 80 + emoRow * 20 - 1, 20, 20 );
		}
	}

	public final void load( String s )
	{
		if ( resourcePack == null )
		{
			resourcePack = new ResourceArchive( "/gnet.pak" );
			barImage = resourcePack.getImage( "/gbar.png" );
			emoImage = resourcePack.getImage( "/emo.png" );
		}
		menuOpen = false;
		url = baseUrl + urlEncode( s );
		startLoad();
	}

	private void clearHistory()
	{
		for ( int i = 0; i < 10; ++i )
		{
			historyUrls[i] = null;
			historyPages[i] = null;
		}
		historyLast = 0;
		historyCount = 0;
	}

	private void refresh()
	{
		if ( historyCount > 0 )
		{
			--historyCount;
			url = historyUrls[historyCount];
			startLoad();
		}
	}

	private void reset()
	{
		clearHistory();
		barImage = null;
		emoImage = null;
		resourcePack = null;
		System.gc();
		state = 4;
	}

	private void startLoad()
	{
		state = 0;
		(new Thread( this )).start();
	}

	private static String urlEncode( String s )
	{
		char[] chars = new char[s.length()];
		s.getChars( 0, s.length(), chars, 0 );
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < chars.length; ++i )
		{
			if ( chars[i] == 0 )
			{
				break;
			}
			char c = chars[i];
			if ( c < 128 )
			{
				if ( c == 32 )
				{
					sb.append( "_" );
				}
				else
				{
					sb.append( chars[i] );
				}
			}
			else if ( c < 2048 )
			{
				sb.append( "%" ).append( Integer.toHexString( (c >> 6 & 31) | 192 ) );
				sb.append( "%" ).append( Integer.toHexString( (c & 63) | 128 ) );
			}
			else if ( c < 65536 )
			{
				sb.append( "%" ).append( Integer.toHexString( (c >> 12 & 15) | 224 ) );
				sb.append( "%" ).append( Integer.toHexString( (c >> 6 & 63) | 128 ) );
				sb.append( "%" ).append( Integer.toHexString( (c & 63) | 128 ) );
			}
			else if ( c < 2097152 )
			{
				sb.append( "%" ).append( Integer.toHexString( (c >> 18 & 7) | 248 ) );
				sb.append( "%" ).append( Integer.toHexString( (c >> 12 & 63) | 128 ) );
				sb.append( "%" ).append( Integer.toHexString( (c >> 6 & 63) | 128 ) );
				sb.append( "%" ).append( Integer.toHexString( (c & 63) | 128 ) );
			}
		}
		return sb.toString();
	}

	public final void run()
	{
		try
		{
			String s = url;

			if ( pageData != null )
			{
				pageBackup = new byte[pageData.length];
				System.arraycopy( pageData, 0, pageBackup, 0, pageBackup.length );
			}
			state = 2;

			s = s.indexOf( "?" ) > 0 ? (s + "&fid=" + forumId + "&spid=" + postId + "&uid=" + GameScreen.player.userId) : (s + "?fid=" + forumId + "&spid=" + postId + "&uid=" + GameScreen.player.userId);
			HttpConnection httpconnection = null;
			InputStream inputstream = null;
			System.out.println( s );
			try
			{
				httpconnection = (HttpConnection)Connector.open( s, Connector.READ_WRITE );
				httpconnection.setRequestProperty( "Connection", "Close" );
				httpconnection.setRequestProperty( "X-Online-Host", "game-portal.example:88" );
				inputstream = httpconnection.openInputStream();
				int totalSize = (int)httpconnection.getLength();
				if ( totalSize == -1 )
				{
					totalSize = 1024;
				}
				pageData = new byte[totalSize];
				int pos = 0;
				this.bytesRead = 0;
				int b;
				while ( (b = inputstream.read()) != -1 )
				{
					if ( httpconnection.getResponseCode() == 200 )
					{
						bytesRead++;
						pageData[pos] = (byte)b;
						pos++;
						if ( pos >= totalSize )
						{
							if ( httpconnection.getLength() != -1 )
							{
								break;
							}
							byte[] grown = new byte[totalSize *= 2];
							System.arraycopy( pageData, 0, grown, 0, pos );
							pageData = grown;
						}
					}
					else
					{
						inputstream.close();
						httpconnection.close();
						pageData = null;
						System.gc();
						onLoaded( false );
						return;
					}
				}

				onLoaded( true );
			}
			catch ( Exception e )
			{
				onLoaded( false );
				e.printStackTrace();
			}
			finally
			{
				if ( inputstream != null )
				{
					inputstream.close();
				}

				if ( httpconnection != null )
				{
					httpconnection.close();
				}
				System.gc();
			}
		}
		catch ( IOException e )
		{
		}
	}

	public final void handleKey( int key )
	{
		if ( state == 5 )
		{
			if ( key == Canvas.KEY_NUM5 || key == 5 || key == 6 )
			{
				state = savedState;
				AppMidlet.display.setCurrent( inputBox );
				inputBox.insert( ("\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u247d\u247e\u247f\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487\u3220\u3221\u3222\u3223\u3224"
					.charAt( emoRow * 5 + emoColumn ) + ""), inputBox.getString().length() );
				return;
			}
			if ( key == 2 || key == Canvas.KEY_NUM8 )
			{
				emoRow++;
			}
			if ( key == 1 || key == Canvas.KEY_NUM2 )
			{
				emoRow--;
			}
			if ( key == 3 || key == Canvas.KEY_NUM4 )
			{
				emoColumn--;
			}
			if ( key == 4 || key == Canvas.KEY_NUM6 )
			{
				emoColumn++;
			}

			if ( emoColumn >= 5 )
			{
				emoColumn = 0;
			}
			if ( emoColumn < 0 )
			{
				emoColumn = 5 - 1;
			}
			if ( emoRow >= 4 )
			{
				emoRow = 0;
			}
			if ( emoRow < 0 )
			{
				emoRow = 4 - 1;
			}

			return;
		}
		if ( key == 7 )
		{
			if ( state == 2 )
			{
				state = 4;
			}
			else
			{
				menuOpen = !menuOpen;
			}
		}

		if ( !menuOpen )
		{
			String linkType;
			if ( key == 5 || key == Canvas.KEY_NUM5 || key == 6 )
			{
				if ( links != null && links[cursorLine] != null )
				{
					linkType = links[cursorLine].substring( 0, 2 );
					if ( linkType.equals( "0#" ) )
					{
						startLoad();
					}
					else if ( linkType.equals( "1#" ) )
					{
						inputBox = new TextBox( "请输入内容", "", 48, TextField.ANY );
						Command back = new Command( "返回", Command.OK, 1 );
						Command emo = new Command( "表情", Command.ITEM, 1 );
						Command ok = new Command( "提交", Command.BACK, 1 );
						inputBox.addCommand( back );
						inputBox.addCommand( emo );
						inputBox.addCommand( ok );
						inputBox.setCommandListener( this );
						AppMidlet.display.setCurrent( inputBox );
					}
					else if ( linkType.equals( "9#" ) )
					{
						reset();
					}
					else if ( linkType.equals( "8#" ) )
					{
						popHistory();
					}
					else if ( linkType.equals( "7#" ) )
					{
						String urlhref = links[cursorLine].substring( 2, links[cursorLine].length() );
						AppMidlet.instance.openUrl( urlhref );
					}
					else if ( linkType.equals( "6#" ) )
					{
						String cmd = links[cursorLine].substring( 2, links[cursorLine].length() );
						AppMidlet.mainScreen.runCommand( cmd );
						links[cursorLine] = null;
					}
					else
					{
						load( links[cursorLine] );
					}
				}
			}
			if ( key == 2 || key == Canvas.KEY_NUM8 )
			{
				scrollDown();
			}
			if ( key == 1 || key == Canvas.KEY_NUM2 )
			{
				scrollUp();
			}
			if ( key == 3 || key == Canvas.KEY_NUM4 )
			{
				popHistory();
			}
			if ( key == 4 || key == Canvas.KEY_NUM6 )
			{
				goForward();
			}
			if ( key == Canvas.KEY_NUM0 )
			{
				reset();
			}
			if ( key == Canvas.KEY_STAR )
			{
				refresh();
			}
			if ( key == Canvas.KEY_POUND )
			{
				AppMidlet.instance.openUrl( "http://game-portal.example" );
			}
		}
		else
		{
			if ( key == 2 || key == Canvas.KEY_NUM8 )
			{
				menuSelection++;
			}
			if ( key == 1 || key == Canvas.KEY_NUM2 )
			{
				menuSelection--;
			}

			if ( menuSelection < 0 )
			{
				menuSelection = 7 - 1;
			}
			if ( menuSelection > 7 - 1 )
			{
				menuSelection = 0;
			}

			if ( key == 5 || key == Canvas.KEY_NUM5 )
			{
				menuOpen = false;
				switch ( menuSelection )
				{
					case 0:
						popHistory();
						break;
					case 1:
						goForward();
						break;
					case 2:
						scrollUp();
						break;
					case 3:
						scrollDown();
						break;
					case 4:
						refresh();
						break;
					case 5:
						AppMidlet.instance.openUrl( "http://game-portal.example" );
						break;
					case 6:
						reset();
						break;
				}
			}
		}
	}

	private void popHistory()
	{
		if ( historyCount - 1 > 0 )
		{
			--historyCount;
			parsePage( historyPages[historyCount - 1] );
			cursorLine = historyRow[historyCount - 1];
			scrollTop = historyScrollTop[historyCount - 1];
		}
	}

	private void parsePage( String s )
	{
		this.cursorLine = 0;
		this.scrollTop = 0;
		keepInHistory = true;
		int linkIndex;
		int lineEndIndex = s.indexOf( "#" );
		int lineCount = Integer.parseInt( s.substring( 0, lineEndIndex ) );
		this.lines = new String[lineCount][1];
		this.links = new String[lineCount];
		String line;
		for ( int i = 0; i < lineCount; i++ )
		{
			s = s.substring( lineEndIndex + 1, s.length() );
			lineEndIndex = s.indexOf( "\u0007" );

			line = s.substring( 0, lineEndIndex );

			this.lines[i] = GameScreen.wrapText( line, width - 20 );
			linkIndex = line.indexOf( "<link=" );
			if ( linkIndex > 0 )
			{
				this.links[i] = line.substring( linkIndex + 6, line.length() - 1 );
				this.lines[i] = GameScreen.wrapText( line.substring( 0, linkIndex ), width - 15 );

				if ( this.links[i].equals( "5#" ) )
				{
					this.keepInHistory = false;
				}

			}
		}
	}

	private void onLoaded( boolean isSuccess )
	{
		if ( isSuccess )
		{
			String page = ResourceArchive.decodeString( pageData, 0, bytesRead );
			System.out.println( page );
			parsePage( page );
			failCount = 0;
			if ( this.keepInHistory )
			{
				if ( historyCount <= 10 - 1 )
				{
					historyUrls[historyCount] = url;
					historyPages[historyCount] = page;
					++historyCount;
					historyLast = historyCount - 1;
				}
				else
				{
					for ( int i = 0; i < 10 - 1; ++i )
					{
						historyUrls[i] = historyUrls[i + 1];
						historyPages[i] = historyPages[i + 1];
						historyRow[i] = historyRow[i + 1];
						historyScrollTop[i] = historyScrollTop[i + 1];
					}

					historyUrls[historyCount - 1] = url;
					historyPages[historyCount - 1] = page;
				}
				historyRow[historyCount - 1] = cursorLine;
				historyScrollTop[historyCount - 1] = scrollTop;
			}
		}
		else
		{
			++failCount;
			if ( failCount == 1 )
			{
				lines = new String[2][1];
				links = new String[2];
				lines[0][0] = "正在加载...";
				lines[1][0] = "[返回游戏]";
				links[1] = "9#";
				this.cursorLine = 0;
				this.scrollTop = 0;
				startLoad();
			}
			else
			{
				lines = new String[3][1];
				links = new String[3];

				lines[0][0] = "加载失败！";
				lines[1][0] = "[重新加载]";
				lines[2][0] = "[返回游戏]";

				links[1] = "0#";
				links[2] = "9#";
				this.cursorLine = 1;
				this.scrollTop = 0;
			}
		}
		state = 1;
	}
}
