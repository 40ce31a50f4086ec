/*
 * Runs a full-screen MIDP game canvas: run loops on its own thread, switching states when
 * nextState is set, updating, repainting, applying queued sound requests and sleeping to hold the
 * frame rate. Key events set and clear bits in heldKeys, and updateKeyState copies them once per
 * frame so isPressed and isReleased can report edges between two frames. layoutText turns a string
 * with inline tags into token rows (lineData) and wrapped display rows (wordData), and drawText
 * paints those rows with scroll arrows. Static request fields queue music, mute and volume changes
 * for processRequests, and paint draws soft-key labels in a 12-pixel strip below the game area.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Collects the chars released after '#'; its capacity of 10 matches the length at which
	 * handleKey ends an entry.
	 */
	private StringBuffer inputBuffer = new StringBuffer(10);
	/**
	 * True from the release of '#' until the entry ends.
	 */
	private boolean collectingInput;

	/**
	 * These flags are set by handleKey's entry codes, and only while cheatMode is on; nothing in
	 * this class clears them.
	 */
	public static boolean key9Pressed = false;
	public static boolean key8Pressed = false;
	public static boolean key6Pressed = false;
	public static boolean key2Pressed = false;
	public static boolean key3Pressed = false;
	public static boolean cheatMode = false;

	// the soft keys' bits
	public static final long KEY_LEFT_SOFT  = 131072L;
	/**
	 * Bit layout used by all key methods: digits '0'..'9' are bits 1..512, '#' is 1024, '*' is
	 * 2048, UP 4096, LEFT 8192, RIGHT 16384, DOWN 32768, fire 65536, and the soft keys are 131072
	 * and 262144.
	 */
	public static final long KEY_RIGHT_SOFT = 262144L;

	/**
	 * heldKeys follows the key events live, pressedKeys is this frame's snapshot and previousKeys
	 * is the one before it.
	 */
	public static long heldKeys = 0L;
	public static long pressedKeys = 0L;
	public static long previousKeys = 0L;

	/**
	 * Zeroing all three means no press or release edge is reported from keys that were down before
	 * the call.
	 */
	public static final void clearKeys() {
		heldKeys = 0L;
		pressedKeys = 0L;
		previousKeys = 0L;
	}

	/**
	 * Handles a key release. While text entry is active (it starts after '#'), each key is also
	 * appended to inputBuffer as a char, and the entry is checked when '*' arrives or 10
	 * chars are collected. Then the key's bit is cleared from heldKeys.
	 */
	public final void handleKey( int keyCode )
	{
		// The key is translated through keyMap first, so both the text entry and the bit switch
		// see mapped letters as keypad keys.
		int key = mapKeyCode(keyCode);

		if (collectingInput) {
			this.inputBuffer.append((char)key);
			// An entry ends at 10 chars or at '*'. For example, releasing '0', '0', '0', '*'
			// builds "000*", which toggles cheatMode.
			if (this.inputBuffer.length() == 10 || key == KEY_STAR) {
				String entry = this.inputBuffer.toString();
				if (entry.equals("000*")) {
					cheatMode = !cheatMode;
					// cheatEnabled mirrors cheatMode, so paint can draw its marker.
					cheatEnabled = cheatMode;
				}
				if (entry.equals("57*") && cheatMode) {
					key9Pressed = true;
				} else if (entry.equals("56*") && cheatMode) {
					key8Pressed = true;
				} else if (entry.equals("54*") && cheatMode) {
					key6Pressed = true;
				} else if (entry.equals("50*") && cheatMode) {
					key2Pressed = true;
				} else if (entry.equals("51*") && cheatMode) {
					key3Pressed = true;
				}
				// The buffer is emptied after every finished entry, whether or not it matched a
				// code.
				this.inputBuffer.setLength(0);
				this.collectingInput = false;
			} else if (this.inputBuffer.length() > 10 || key == KEY_STAR) {
				this.inputBuffer.setLength(0);
				this.collectingInput = false;
			}
		} else if (key == KEY_POUND) {
			// The '#' itself is not appended, because collectingInput was still false when it
			// arrived.
			this.collectingInput = true;
		}

		// Processing continues after text entry, so keys typed into an entry still clear their
		// held bits. Codes -6 and -7 are the left and right soft keys.
		if (key == -6) {
			releaseKey(KEY_LEFT_SOFT);
			return;
		}
		if (key == -7) {
			releaseKey(KEY_RIGHT_SOFT);
			return;
		}

		switch( key )
		{
			case '0': releaseKey(1L); return;
			case '1': releaseKey(2L); return;
			case '2': releaseKey(4L); return;
			case '3': releaseKey(8L); return;
			case '4': releaseKey(16L); return;
			case '5': releaseKey(32L); return;
			case '6': releaseKey(64L); return;
			case '7': releaseKey(128L); return;
			case '8': releaseKey(256L); return;
			case '9': releaseKey(512L); return;
			case '*': releaseKey(2048L); return;
			case '#': releaseKey(1024L); return;
		}

		// no existe constante para ese KEYCODE
		try {
			// getGameAction can throw for a code it does not recognise, so the call is wrapped and
			// falls through to the -5 check.
			switch( getGameAction( key ) )
			{
				case UP: releaseKey(4096L); return;
				case DOWN: releaseKey(32768L); return;
				case LEFT: releaseKey(8192L); return;
				case RIGHT: releaseKey(16384L); return;
				case FIRE: releaseKey(65536L); return;
			}
		} catch( Throwable t ) { }

		// -5 is handled as the fire bit (65536), the same bit used for game action FIRE.
		if( key == -5 ) releaseKey(65536L);
	}

	/**
	 * setPressed writes the frame snapshot directly, while setHeld and releaseKey change only the
	 * live state. A press and a release that both fall between two updateKeyState calls therefore
	 * never reach pressedKeys.
	 */
	public static final void setPressed( long keyBit ) { pressedKeys |= keyBit; }
	public static final void setHeld( long keyBit ) { heldKeys |= keyBit; }
	public static final void releaseKey( long keyBit ) { heldKeys &= ~keyBit; }

	/**
	 * Call once per frame. It moves the current snapshot into previousKeys and takes a new one
	 * from heldKeys, so isPressed and isReleased compare two consecutive frames. The left soft-key
	 * bit is then cleared from heldKeys, so that key lasts one frame even if it is still
	 * down.
	 */
	public final void updateKeyState() {
		// The order matters: previousKeys must take the old snapshot before pressedKeys is
		// overwritten.
		previousKeys = pressedKeys;
		pressedKeys = heldKeys;
		releaseKey(KEY_LEFT_SOFT);
	}

	/**
	 * Example: previousKeys 0 and pressedKeys 32 ('5') make isPressed(32) true. On the next frame
	 * both are 32, so isPressed is false while isHeld stays true.
	 */
	public static final boolean isPressed( long keyBit ) { return ( pressedKeys&~previousKeys & keyBit )!=0; }
	/**
	 * True for one frame: the frame after the bit leaves the snapshot.
	 */
	public static final boolean isReleased( long keyBit ) { return ( ~pressedKeys&previousKeys & keyBit )!=0; }
	public static final boolean isHeld( long keyBit ) { return ( pressedKeys & keyBit )!=0; }

	/**
	 * Zero capacities make the next layoutText fall back to 200 tokens and 50 rows. A
	 * nextScrollTime of -1 lets the first throttled scroll act at once.
	 */
	private void resetScroll() {
		this.layoutReady = false;
		this.lineCapacity = 0;
		this.wordCapacity = 0;
		this.nextScrollTime = -1L;
	}

	public final void setText(String text, int font, int width, int viewSize) { layoutText(text, new int[] { font }, width, viewSize); }

	/**
	 * Works in two passes. The first pass splits the text into tokens in lineData as [offset,
	 * type, length, tagType, tagValue], where type 0 is a newline, 1 a word and 2 a tag. The
	 * second pass measures the tokens and breaks them into display rows in wordData as [start,
	 * end, height, blank flag, segment widths from index 4]. drawText needs layoutReady, which is
	 * set only at the end.
	 */
	public final void layoutText( String text, int[] fonts, int width, int viewSize ) {
		clearLayout();
		// Capacities carry over from the previous layout, including any doubling, unless
		// resetScroll has zeroed them.
		if (this.lineCapacity == 0 && this.wordCapacity == 0) {
			this.lineCapacity = 200;
			this.wordCapacity = 50;
		}
		this.viewHeight = viewSize;
		this.wrapWidth = width;
		this.fonts = fonts;
		this.needsRedraw = true;
		// Both arrays are newly allocated on each call. Each row has 8 ints, so indices 4 to 7
		// hold the widths of at most four tab segments.
		this.lineData = new int[this.lineCapacity][5];
		this.wordData = new int[this.wordCapacity][8];
		this.lineCount = 0;
		this.wordCount = 0;
		this.currentLine = 0;
		this.totalHeight = 0;
		this.iconWidth = 0;
		this.iconHeight = 0;
		this.fontIndex = 0;
		this.iconIndex = 0;
		this.tagType = 0;
		this.tagValue = 0;
		this.tabCount = 0;
		this.charIndex = 0;
		this.scrollWord = 0;
		this.hasMoreText = false;
		// 0xFF0000, used by drawText as the colour of the scroll arrows.
		this.textColor = 16711680;

		this.textContent = text;
		int length = this.textContent.length();
		int wordLen = 0;
		boolean inWord = false;
		char ch;

		// The loop uses the field charIndex, so the tag parsing below can move it forward past a
		// tag's characters.
		for (charIndex = 0; charIndex < length; ++charIndex) {
			ch = this.textContent.charAt(charIndex);
			// A newline closes any open word, then becomes a type 0 token of length 1.
			if (ch == '\n') {
				if (inWord) {
					endWord(wordLen);
					wordLen = 0;
					inWord = false;
				}
				if (!addLine(charIndex, 0))
					return;
				endWord(1);
			} else if (ch == '<') {
				if (inWord) {
					endWord(wordLen);
					wordLen = 0;
					inWord = false;
				}
				if (!addLine(charIndex, 2))
					return;

				char tag = this.textContent.charAt(++charIndex);
				int tagLen;

				// For an alignment letter other than l, r or c, tagValue keeps whatever value the
				// previous tag left in it. tagLen 4 covers '<', 'a', the letter and '>'.
				if (tag == 'a') {
					char align = this.textContent.charAt(++charIndex);
					this.tagType = 2;

					if (align == 'l')
						this.tagValue = Graphics.LEFT;
					else if (align == 'r')
						this.tagValue = Graphics.RIGHT;
					else if (align == 'c')
						this.tagValue = Graphics.HCENTER;

					setLineTag(this.tagType, this.tagValue);
					tagLen = 4;
				} else if (tag == 'w') {
					char breakChar = this.textContent.charAt(++charIndex);
					this.tagType = 5;
					// A 'l' gives 0, which turns anchorMode off in the second pass. Any other
					// letter gives 1.
					this.tagValue = breakChar == 'l' ? 0 : 1;
					setLineTag(this.tagType, this.tagValue);
					tagLen = 4;
				} else if (tag == 'c' || tag == 'f' || tag == 'd') {
					this.tagType = tag == 'c' ? 1 : (tag == 'd' ? 4 : 3);
					++charIndex;
					int tagLength = 0;

					while (this.textContent.charAt(charIndex + tagLength) != '>') {
						++tagLength;
					}

					this.tagValue = Integer.parseInt(this.textContent.substring(charIndex, charIndex + tagLength), tag == 'c' ? 16 : 10);
					// This leaves charIndex on the last digit, so the shared increment below lands
					// on '>' and the loop increment then steps past it.
					charIndex += tagLength - 1;
					setLineTag(this.tagType, this.tagValue);
					tagLen = 1 + (tagLength + 2);
				} else {
					// For an unknown tag the scan runs to '>'. Example: "<xyz>" ends with tagLen
					// 5. Type 6 has no handler in either pass, but it still marks the row as
					// containing a tag.
					tagLen = 2;

					while (this.textContent.charAt(charIndex) != '>') {
						++charIndex;
						++tagLen;
					}

					--charIndex;
					setLineTag(6, 0);
				}

				++charIndex;
				endWord(tagLen);
				wordLen = 0;
				continue;
			} else if ((ch > ' ' && ch != '.' && ch != '@') || (ch == ' ' && charIndex > 0 && this.textContent.charAt(charIndex-1) == ' ')) {
				// The two-character sequence backslash followed by 'n' acts as a newline token of
				// length 2.
				if (ch == '\\' && charIndex + 1 < length && this.textContent.charAt(charIndex + 1) == 'n') {
					if (inWord) {
						endWord(wordLen);
						wordLen = 0;
						inWord = false;
					}
					if (!addLine(charIndex, 0))
						return;
					endWord(2);
					++charIndex;
				} else if (inWord) {
					++wordLen;
				} else {
					inWord = true;
					wordLen = 1;
					if (!addLine(charIndex, 1))
						return;
				}
			} else if (wordLen > 0) {
				inWord = false;
				if (ch == ' ' || ch == '.') {
					++wordLen;
				}
				endWord(wordLen);
				wordLen = 0;
				continue;
			}
		}

		if (inWord)
			endWord(wordLen);

		boolean anchorMode = true;
		int wordWidth = 0;
		// The first display row starts at offset 0.
		this.wordData[this.wordCount][0] = 0;
		this.wordData[this.wordCount][3] = 0;

		int currentLineWidth = 0;
		int lineHeight = TextPainter.fontHeight(this.fonts[0]);
		// indica si la linea actual ya contiene etiquetas
		boolean tagSeen = false;

		for (int j = 0; j < this.lineCount; ++j) {
			int lineType = this.lineData[j][1];
			int start = this.lineData[j][0];
			int len = this.lineData[j][2];

			if (lineType == 2) {
				int tag = this.lineData[j][3];
				int value = this.lineData[j][4];

				// Tag types affect layout as follows: 5 sets the wrapping mode, 4 adds the icon's
				// size, 2 closes a tab segment and 3 changes the font and can raise the row
				// height. Colour tags (type 1) do not affect layout.
				if (tag == 5) {
					anchorMode = value == 1;
				} else if (tag == 4) {
					// The override of onIndexChanged has to set iconWidth and iconHeight for this
					// index, because they are read right after the call.
					onIndexChanged(value);
					currentLineWidth += this.iconWidth;
					lineHeight = (this.iconHeight > lineHeight ? this.iconHeight : lineHeight);
				} else if (tag == 2) {
					// The segment width is the row width so far minus earlier segments. Example:
					// width 60 and one earlier segment of 40 store 20.
					int currentSum = currentLineWidth;
					for (int t = 0; t < this.tabCount; ++t)
						currentSum -= this.wordData[this.wordCount][4 + t];
					this.wordData[this.wordCount][4 + this.tabCount] = currentSum;
					++this.tabCount;
				} else if (tag == 3) {
					this.fontIndex = value;
					int fontHeight = TextPainter.fontHeight(this.fonts[this.fontIndex]);
					lineHeight = (fontHeight > lineHeight ? fontHeight : lineHeight);
				}

				tagSeen = true;
			} else {
				if (lineType == 1) {
					wordWidth = TextPainter.measureText(this.fonts[this.fontIndex], this.textContent, start, start + this.lineData[j][2]);
				}

				if (lineType == 0) {
					// A newline on an empty row with no tags becomes a blank row (flag 1) in the
					// base font height. drawText skips text drawing for such rows.
					if (currentLineWidth <= 0 && !tagSeen) {
						this.wordData[this.wordCount][0] = start;

						if (!addWordLine(1, 0, TextPainter.fontHeight(this.fonts[0]), start + len, start + len))
							return;
					} else if (!addWordLine(0, currentLineWidth, lineHeight, this.lineData[j - 1][0] + this.lineData[j - 1][2], start + len))
						return;
					tagSeen = false;
					currentLineWidth = 0;
					lineHeight = TextPainter.fontHeight(this.fonts[this.fontIndex]);
				} else if (!anchorMode && currentLineWidth + wordWidth >= this.wrapWidth - 2 || wordWidth >= this.wrapWidth - 2) {
					for (int t = 0; t < len; ++t) {
						int charWidth = TextPainter.measureText(this.fonts[this.fontIndex], this.textContent, start + t, start + t + 1);

						if (currentLineWidth + charWidth > this.wrapWidth - 2) {
							// The row breaks before the character that did not fit, and that
							// character's width starts the new row.
							if (!addWordLine(0, currentLineWidth, lineHeight, start + t, start + t))
								return;
							tagSeen = false;
							currentLineWidth = charWidth;
						} else {
							currentLineWidth += charWidth;
						}
					}
				} else if (currentLineWidth + TextPainter.measureText(this.fonts[this.fontIndex], this.textContent, start, start + len) < this.wrapWidth - 2) {
					currentLineWidth += wordWidth;
				} else {
					// The word moves to a new row that starts at the word's offset, and its width
					// seeds that row.
					if (!addWordLine(0, currentLineWidth, lineHeight, start, start))
						return;
					currentLineWidth = TextPainter.measureText(this.fonts[this.fontIndex], this.textContent, start, start + len);
					tagSeen = false;
					lineHeight = TextPainter.fontHeight(this.fonts[this.fontIndex]);
				}
			}

			// The last token also closes the final row, using the same newline rules when it is a
			// newline.
			if (j == this.lineCount - 1) {
				if (lineType != 0) {
					if (!addWordLine(0, currentLineWidth, lineHeight, start + len, start + len))
						return;
				} else if (currentLineWidth <= 0 && !tagSeen) {
					this.wordData[this.wordCount][0] = start;

					if (!addWordLine(1, 0, TextPainter.fontHeight(this.fonts[0]), start + len, start + len))
						return;
				} else if (!addWordLine(0, currentLineWidth, lineHeight, this.lineData[j - 1][0] + this.lineData[j - 1][2], start + len))
					return;
			}
		}

		this.layoutReady = true;
	}

  /**
   * Only the offset and type are written here. endWord later writes the length and advances
   * lineCount, so each addLine must be followed by endWord, with setLineTag in between for tags.
   */
  private boolean addLine( int offset, int type )
  {
    // asignar nueva estructura y copiar valores previos
    if( this.lineCount == this.lineCapacity ) {
      this.lineCapacity *= 2;
      int[][] currentData = new int[this.lineCapacity][5];
      for( int i = 0; i < this.lineCount; ++i )
	{
	  for( int j = 0; j < 5; ++j )
	    currentData[i][j] = this.lineData[i][j];
	}

      this.lineData = null;
      // Dropping the old array before System.gc lets the collector reclaim it while the copy is
      // kept.
      System.gc();
      this.lineData = currentData;
    }

    this.lineData[this.lineCount][0] = offset;
    this.lineData[this.lineCount][1] = type;

    return true;
  }


  private void setLineTag( int tagType, int tagValue )
  {
    // Writes into the pending token at lineCount, which endWord has not yet advanced.
    this.lineData[this.lineCount][3] = tagType;
    this.lineData[this.lineCount][4] = tagValue;
  }


  private void endWord( int len )
  {
    this.lineData[this.lineCount++][2] = len;
  }


  /**
   * endWord is the blank flag and len the total row width. The last segment gets the total minus
   * the earlier tab segments. Example: width 90 with segments 40 and 20 stores 30.
   */
  private boolean addWordLine( int endWord, int len, int height, int initialByte, int lastByte ) {
    this.wordData[this.wordCount][3] = endWord;
    int currentSum = len;

    for( int i = 0; i < this.tabCount; ++i )
      currentSum -= this.wordData[this.wordCount][4+i];

    this.wordData[this.wordCount][4+this.tabCount] = currentSum;
    this.wordData[this.wordCount][2] = height;
    this.totalHeight += height;
    this.wordData[this.wordCount++][1] = initialByte;

    // Growth happens after the increment, so the row at index wordCount always exists for the
    // start offset written below and for the tab widths written by the next row.
    if( this.wordCount == this.wordCapacity ) {
      this.wordCapacity *= 2;
      int[][] newData = new int[this.wordCapacity][8];

      for( int i = 0; i < this.wordCount; ++i ) {
	for( int j = 0; j < 8; ++j ) {
	  newData[i][j] = this.wordData[i][j];
	}
      }

      this.wordData = null;
      System.gc();
      this.wordData = newData;
    }

    this.wordData[this.wordCount][0] = lastByte;
    this.tabCount = 0;
    return true;
  }


  public final void clearLayout()
  {
    // With layoutReady false, drawText returns at once until layoutText runs again.
    this.lineData = null; this.wordData = null; this.fonts = null; this.layoutReady = false;
  }


  public void onIndexChanged( int index ) {}

  public void drawTextIcon( GraphicsContext gc, int index, int x, int y ) {}

  /**
   * Returns the y below the last drawn row, or originY when no layout is ready. Drawing starts at
   * row scrollWord. Tags that lie before that row are replayed first, so the font and alignment
   * match the scrolled position.
   */
  public final int drawText( GraphicsContext gc, int originX, int originY )
  {
  	if( !this.layoutReady ) {
  		return originY;
  	}
  	this.fontIndex = 0;
  	int nextControl = 0;
  	this.alignment = Graphics.LEFT;
  	this.nextLineSearch = 0;
  	this.currentLine = -1;

  	boolean nextAvailable;
  	// findNextTag advances currentLine, and the loop applies each tag whose offset is before the
  	// first visible row's start.
  	for( nextAvailable = findNextTag(); nextAvailable && this.lineData[this.currentLine][0]<this.wordData[this.scrollWord][0]; nextAvailable = findNextTag() )
  	{
  		processTag();
  	}

  	if( this.scrollWord != 0 ) {
  		drawArrow( gc, originX+this.wrapWidth/2, originY+1, 2, 5, this.textColor );
  	}

  	int limit = this.wordData[this.scrollWord][2];
  	int remaining;
  	int drawY;
  	// When all the text fits, no arrow space is reserved. Otherwise 7 px are kept at the top and 7
  	// at the bottom. Example: viewHeight 100 with a 12 px first row gives remaining 74.
  	if( this.totalHeight <= this.viewHeight ) {
  		remaining = this.totalHeight;
  		drawY = originY;
  	} else {
  		remaining = this.viewHeight - 10 - 4 - limit;
  		drawY = originY + 5 + 2;
  	}

  	int offsetX = originX + 1;

  	TextPainter.graphics = gc.graphics;

  	int counter = 0;
  	while( remaining >= limit ) {
  		int wordStart = this.wordData[this.scrollWord+counter][0];
  		int wordEnd = this.wordData[this.scrollWord+counter][1];

  		// The row at wordCount always exists because of the growth in addWordLine, so the reads
  		// above stay in range before this check stops the loop.
  		if( this.scrollWord+counter == this.wordCount )
  		{
  			break;
  		}

  		if( this.currentLine > -1 ) {
  			nextControl = this.lineData[this.currentLine][0];
  		}

  		// tabCount is reset for each row, so the alignment below uses the width of the row's first
  		// segment.
  		this.tabCount = 0;

  		if( this.alignment == Graphics.HCENTER ) {
  			// Example: wrapWidth 100 and a segment 40 wide give offsetX 30, plus originX.
  			offsetX = this.wrapWidth/2 - this.wordData[this.scrollWord+counter][4+this.tabCount] / 2;
  		} else if( this.alignment == Graphics.RIGHT ) {
  			offsetX = this.wrapWidth - 1 - this.wordData[this.scrollWord+counter][4+this.tabCount];
  		} else if( this.alignment == Graphics.LEFT ) {
  			offsetX = 1;
  		}
  		offsetX += originX;

  		// A row that contains a tag is drawn in pieces: text runs up to each tag, with each tag
  		// applied in between.
  		if( nextAvailable && nextControl < wordEnd && nextControl >= wordStart ) {
  			int first = wordStart;

  			while( first < wordEnd ) {
  				// When the next tag is not exactly at first, text is drawn from first up to the
  				// tag or the row end. When the tag is exactly at first, the tag is applied
  				// instead.
  				if( wordEnd > first && nextControl < first || nextControl > first ) {
  					int end = wordEnd;

  					if( nextControl < wordEnd && nextControl > first ) {
  						end = nextControl;
  					}

  					int font = this.fonts[this.fontIndex];
  					TextPainter.drawText( font, this.textContent, first, end, offsetX, drawY+3, 20 );
  					offsetX += TextPainter.measureText( font, this.textContent, first, end );
  					first = end;
  					continue;
  				}

  				// processTag returns 1 for colour tags and 0 otherwise, and that value is added to
  				// x.
  				offsetX += processTag();

  				if( this.lineData[this.currentLine][3] == 4 ) {
  					drawTextIcon( gc, this.iconIndex, offsetX, drawY );
  					onIndexChanged( this.iconIndex );
  					offsetX += this.iconWidth;
  				} else if( this.lineData[this.currentLine][3] == 2 ) {
  					if( this.alignment == Graphics.HCENTER ) {
  						offsetX = this.wrapWidth/2 - this.wordData[this.scrollWord+counter][4+this.tabCount] / 2;
  					} else if( this.alignment == Graphics.RIGHT ) {
  						offsetX = this.wrapWidth - 1 - this.wordData[this.scrollWord+counter][4+this.tabCount];
  					} else if( this.alignment == Graphics.LEFT ) {
  						offsetX = 1;
  					}
  					offsetX += originX;
  				}

  				// Skips the tag's characters. When no tag is left, currentLine stays the same,
  				// nextControl falls behind first, and the rest of the row is drawn as text.
  				first = nextControl + this.lineData[this.currentLine][2];
  				nextAvailable = findNextTag();
  				nextControl = this.lineData[this.currentLine][0];
  			}
  		} else if( this.wordData[this.scrollWord+counter][3] == 0 ) {
  			TextPainter.drawText( this.fonts[this.fontIndex], this.textContent, wordStart, wordEnd, offsetX, drawY+3, 20 );
  		}

  		remaining -= limit;
  		drawY += limit;

  		if( (this.scrollWord+counter) + 1 < this.wordCount ) {
  			limit = this.wordData[this.scrollWord+counter + 1][2];
  		}
  		++counter;
  	}

  	// hasMoreText decides whether the down arrow is shown and whether scrollDown can advance.
  	if( this.scrollWord+counter == this.wordCount ) {
  		this.hasMoreText = false;
  	} else {
  		this.hasMoreText = true;
  	}

  	if( this.hasMoreText ) {
  		drawArrow( gc, originX+this.wrapWidth/2, originY + this.viewHeight - 10, 0, 5, this.textColor );
  	}

  	this.needsRedraw = false;
  	return drawY;
  }


  private int processTag()
  {
    // Applies the tag at currentLine to the drawing state: alignment (type 2), font (type 3) or
    // icon index (type 4).
    int tag = this.lineData[this.currentLine][3]; int value = this.lineData[this.currentLine][4];

    if( tag == 2 )
      {
	this.alignment = value;
	++this.tabCount;
	return 0;
      }

    if( tag == 1 ) {
      return 1;
    }
    if( tag == 3 )
      {
	this.fontIndex = value;
	return 0;
      }
    if( tag == 4 )
      {
	this.iconIndex = value;
	return 0;
      }

    return 0;
  }


  private boolean findNextTag()
  {
    // Scans forward from nextLineSearch for the next tag token. On failure currentLine is left
    // unchanged. Because drawText starts currentLine at -1, the first call scans from token 0.
    if( this.currentLine < this.lineCount )
      {
	for( int i = this.nextLineSearch; i < this.lineCount; ++i )
	  {
	    if( this.lineData[i][1] == 2 )
	      {
		this.currentLine = i;
		this.nextLineSearch = this.currentLine + 1;
		return true;
	      }
	  }
      }

    return false;
  }


  /**
   * pos selects the direction: 0 points down, 2 up, 1 left and 3 right; any other value draws
   * nothing. Example: pos 2 with len 5 draws six lines, 11, 9 and so on down to 1 px wide, from
   * y+5 up to y.
   */
  public static final void drawArrow( GraphicsContext gc, int x, int y, int pos, int len, int color )
  {
    gc.setPaint( color );
    if( pos == 0 )
      {
	y -= len;
      }
    else if( pos == 1 )
      {
	x -= len;
	len = len / 2;
      }
    else if( pos == 3 )
      {
	x += len;
	len = len / 2;
      }

    for( int j = 0; j <= len; ++j )
      {
	if( pos == 0 )
	  {
	    gc.drawLine( x - len + j, y + len + j, x + len - j, y + len + j );
	  }
	else if( pos == 2 )
	  {
	    gc.drawLine( x - len + j, y + len - j, x + len - j, y + len - j );
	  }
	else if( pos == 1 )
	  {
	    gc.drawLine( x + j, y + len / 2 + j, x + j, y + len / 2 - j );
	  }
	else if( pos == 3 )
	  {
	    gc.drawLine( x - j, y + len / 2 + j, x - j, y + len / 2 - j );
	  }
      }
  }


  public final void scrollUp()
  {
    // Allows one step per 200 ms, measured against lastFrameTime, which updateFrame sets each
    // frame.
    if( this.nextScrollTime <= lastFrameTime )
      {
	if( this.scrollWord > 0 )
	  {
	    --this.scrollWord;
	  }

	this.needsRedraw = true;
	this.nextScrollTime = lastFrameTime + 200L;
      }
  }


  public final void scrollDown()
  {
    if( this.nextScrollTime <= lastFrameTime )
      {
	// hasMoreText comes from the last drawText, so scrolling down stops once the last row is
	// visible.
	if( this.hasMoreText )
	  {
	    ++this.scrollWord;
	  }

	this.needsRedraw = true;
	this.nextScrollTime = lastFrameTime + 200L;
      }
  }


  /**
   * Same as scrollUp, but without the 200 ms throttle.
   */
  public final void scrollUpImmediate()
  {
    if( this.scrollWord > 0 )
      {
	--this.scrollWord;
      }

    this.needsRedraw = true;
  }


  public final void scrollDownImmediate()
  {
    if( this.hasMoreText )
      {
	++this.scrollWord;
      }

    this.needsRedraw = true;
  }


  private static void resetState()
  {
    mode = 0;
    actionState = 0;
    selectedIndex = -1;
    lastIndex = -1;
    musicStarted = false;
    soundRequested = false;
  }


  /**
   * Only records the request. processRequests applies it on the game thread.
   */
  public static final void requestMusic( int index, boolean repeat )
  {
    mode = 2; selectedIndex = index;
  }


  public static final void cancelPlayback()
  {
    mode = 6; selectedIndex = -1;
  }


  public static final void requestMute( boolean mute )
  {
    // A request is queued only when it changes the current state: 8 mutes and 9 unmutes.
    if( soundMuted != mute )
      actionState = mute ? 8 : 9;
  }


  public static final void requestVolume( int vol )
  {
    // previousVolume is kept so applyVolume can detect a change to or from zero.
    actionState = 5; previousVolume = volume; volume = vol;
  }


  public static final void requestStop()
  {
    actionState = 10;
  }


  /**
   * Handles one request per call. A pending actionState takes priority, and mode is looked at only
   * when no action is queued.
   */
  public static final void processRequests()
  {
    if( actionState == 8 )
      {
	applyMute( true );
	actionState = 0;
	volumeControl = null;
      }
    else if( actionState == 9 )
      {
	applyMute( false );
	actionState = 0;
      }
    else if( actionState == 5 )
      {
	applyVolume();
	actionState = 0;
      }
    else if( actionState == 10 )
      {
	stopMusic();
	resetState();
	actionState = 0;
      } else
      {
	switch( mode )
	  {
	  // When a player exists and the request differs from what is playing (not requested yet,
	  // another index, or stopped), the music is stopped. The return leaves mode set, so the
	  // request is checked again on the next call. If the same music is already playing, the
	  // request is simply cleared.
	  case 2:
	    if( GMIDlet.player != null )
	      {
		if( !soundRequested || selectedIndex != lastIndex || !musicStarted )
		  {
		    stopMusic();
		    return;
		  }
	      }
	    else
	      {
		startMusic( true );
		soundRequested = true;
	      }
	    break;
	  case 6:
	    stopMusic();
	    soundRequested = false;
	    break;
	  }

	mode = 0; selectedIndex = -1;
      }
  }


  /**
   * startMusic(true) takes the selected music as the last one, sound off or not; startMusic(false)
   * plays the last one again.
   */
  private static void startMusic( boolean force )
  {
    // lastIndex is updated even when muted or at volume 0, so a later unmute or volume raise
    // resumes this music.
    if( force )
      lastIndex = selectedIndex;

    if( !soundMuted && volume > 0 )
      {
	GMIDlet.volume = volume;
	GMIDlet.playSound(lastIndex);
	musicStarted = true;
      }
  }


  public static final void stopMusic()
  {
    // forzarlo sin importar mute
    GMIDlet.stopSound();
    musicStarted = false;
  }


  private static void applyMute( boolean mute )
  {
    soundMuted = mute;

    // Unmuting restarts the last music only if one was ever selected.
    if( soundMuted )
      stopMusic();
    else if( lastIndex != -1 )
      startMusic( false );
  }


  private static void applyVolume()
  {
    // A change down to zero stops the music and a change up from zero restarts it. Any other
    // change sets the level, if a VolumeControl is held and the volume is at most 100.
    if( volume == 0 && previousVolume > 0 )
      {
	stopMusic();
      }
    else if( volume > 0 && previousVolume == 0 )
      {
	if( lastIndex != -1 )
	  startMusic( false );
      }
    else if( volume <= 100 && volumeControl != null )
      {
	volumeControl.setLevel( volume );
      }
  }


  public final void playerUpdate( Player player, String event, Object eventData )
  {
    // While paused, a start or end-of-media event stops the music, so nothing keeps playing in the
    // background.
    if( paused && musicStarted && (event == STARTED || event == END_OF_MEDIA) )
      {
	try
	  { stopMusic(); return; } catch( Throwable t ) { }
      }

    if( event == END_OF_MEDIA ) {

      // Clearing soundRequested lets a later request for the same index start playback again.
      if( !musicStarted ) { soundRequested = false; }

      if( musicStarted && paused )
	{
	  try
	    { player.stop(); return; } catch( Throwable t ) { return; }
	}
    }
  }


  public static int pageCount, pageIndex, previousPage;
  /**
   * repaintRequested and pageChangedPrev are set during updates. paint copies them into
   * repaintPending and pageChanged for exactly one paint.
   */
  public static boolean repaintPending, pageChanged, repaintRequested, pageChangedPrev;

  /**
   * Pages wrap around. Example: pageCount 3 with pageIndex 0 and the left key released gives
   * pageIndex 2.
   */
  public final void handlePageKeys( long leftKey, long rightKey )
  {
    if( isReleased(leftKey) ) {
      previousPage = pageIndex;
      if( pageIndex > 0 ) {
        --pageIndex;
      } else pageIndex = pageCount - 1;
      pageChangedPrev = true;
    }
    else if( isReleased(rightKey) ) {
      previousPage = pageIndex;
      if( pageIndex < pageCount-1 ) { ++pageIndex; } else { pageIndex = 0; }
      pageChangedPrev = true;
    }
  }


  /**
   * Uses record id 1 of the store "r".
   */
  public static final void loadRecord( byte[] data, int len ) { loadRecordAt( data, len, 1 ); }

  // agrega el registro si no existe; si existe, lo lee en 'bytes'
  public static final void loadRecordAt( byte[] bytes, int len, int record )
  {
    try {
      RecordStore rs = RecordStore.openRecordStore( "r", true );

      // When the store holds fewer records than the id asked for, bytes are added as a new record.
      // Otherwise the record is read into bytes, which must be large enough. Errors are ignored,
      // leaving bytes as they were.
      if( rs.getNumRecords() < record )
	rs.addRecord( bytes, 0, len );
      else rs.getRecord( record, bytes, 0 );
      rs.closeRecordStore();
    } catch( Throwable t ) { }
  }

  public static final void updateRecord( byte[] data, int len ) { updateRecordAt( data, len, 1 ); }

  /**
   * setRecord throws if the record does not exist. The error is ignored, so loadRecordAt should be
   * called first to create the record.
   */
  public static final void updateRecordAt( byte[] bytes, int len, int record )
  {
    try {
      RecordStore rs = RecordStore.openRecordStore( "r", true );
      rs.setRecord( record, bytes, 0, len );
      rs.closeRecordStore();
    } catch( Throwable t ) { }
  }


  private int[][]  lineData;
  private int[][]  wordData;
  private String   textContent;
  private int[]    fonts;
  private int      lineCapacity;
  private int      wordCapacity;
  private int      lineCount;
  private int      wordCount;
  private int      charIndex;
  /**
   * Index of the first wordData row that drawText shows.
   */
  private int      scrollWord;
  private boolean  hasMoreText;
  private int      alignment;
  private int      fontIndex;
  private int      currentLine;
  private int      nextLineSearch;
  private long     nextScrollTime;
  private int      tagType;
  private int      tagValue;
  private int      iconIndex;
  private int      tabCount;

  /**
   * Set by onIndexChanged overrides; layoutText and drawText read them right after calling it.
   */
  public int iconWidth; public int iconHeight;
  public int textColor, wrapWidth, viewHeight, totalHeight;
  public boolean needsRedraw;

  private boolean layoutReady;

  /**
   * Pairs of (key code, mapped code); mapKeyCode uses the first match.
   */
  private static final int[] keyMap;
  public static String[] softKeyLabels;
  /**
   * Indexed by label id in setSoftKeys; a 1 swaps the left and right labels.
   */
  public static final int[] reverseKeys;
  public static String[] altLabels;

  /**
   * screenHeight excludes the 12 px soft-key strip. The buffer is at most 320x320 and is centred
   * by offsetX and offsetY.
   */
  public static int screenWidth, halfWidth, screenHeight, bufferWidth, bufferHeight, offsetX, offsetY;
  public static Image bufferImage;

  public static boolean paused;
  public boolean waiting;
  public boolean suppressNotify;
  public boolean running;

  public static final void resetClip( GraphicsContext gc )
  {
    // Resets the clip stack to one full-screen entry.
    clipDepth = 0;
    clipRects[clipDepth][0] = 0;
    clipRects[clipDepth][1] = 0;
    clipRects[clipDepth][2] = screenWidth;
    clipRects[clipDepth][3] = screenHeight;

    // configura el canvas
    if( gc != null ) {
      gc.setClip( 0, 0, screenWidth, screenHeight );
    }
  }


  public final void layoutScreen()
  {
    screenWidth = getWidth();
    halfWidth = screenWidth >> 1;
    screenHeight = getHeight();
    // Example: a 360x640 display gives screenHeight 628, a 320x320 buffer, offsetX 20 and offsetY
    // 154.
    screenHeight -= 12;

    bufferWidth = Math.min(screenWidth, 320);
    bufferHeight = Math.min(screenHeight, 320);
    offsetX = ( screenWidth - bufferWidth ) >> 1;
    offsetY = ( screenHeight - bufferHeight ) >> 1;
    bufferImage = Image.createImage( bufferWidth, bufferHeight );

    if( offscreenPainter == null )
      offscreenPainter = new GraphicsContext();

    // The shared offscreen context is rebound to the new buffer image on every layout.
    offscreenPainter.bind( bufferImage.getGraphics(), 0, 0, bufferWidth, bufferHeight );

    resetClip( null );

    repaintRequested = true;
  }


  public final void hideNotify() {
    // suppressNotify skips exactly one pause or resume and is then cleared.
    if( !suppressNotify ) {
      paused = true;
    }

    this.suppressNotify = false;
  }


  public final void showNotify()
  {
    if( !suppressNotify ) {
      paused = false;
      // Wakes the game thread if it is blocked in sleepUntilWoken. paused is already false at that
      // point, so the thread does not wait again.
      wakeUp();
      needsPaint = true;
    }

    this.suppressNotify = false;
  }


  public final synchronized void wakeUp() {
    if( this.waiting ) {
      try { notifyAll(); } catch( Exception e ) {}
      this.waiting = false;
    }
  }


  public final synchronized void sleepUntilWoken() {
    // Blocks only while run has marked the thread as waiting and the canvas is still paused.
    if( this.waiting && paused ) {
      try { wait(); } catch( Exception e ) {}
    }
  }


  public final synchronized void waitForFrame()
  {
    // Example: targetFps 15 gives a 66 ms frame, so a frame that took 20 ms waits 46 ms. A
    // targetFps of 0 uses 100 ms. The wait is on this monitor, so wakeUp can end it early.
    currentTime = System.currentTimeMillis();
    long frameDelay = currentTime - lastFrameTime;

    long sleepTime;
    if( 0L != targetFps )
      { sleepTime = ( 1000L / targetFps ); }
    else
      sleepTime = 100L;

    if( frameDelay < sleepTime ) {
      sleepTime -= frameDelay;
    } else sleepTime = 0L;

    if( sleepTime > 0L ) {
      try { wait( sleepTime ); }
      catch( Exception e ) { }
    }
  }

  /**
   * When true, paint fills the screen white once and asks for another repaint.
   */
  private boolean flashPending;

  public static long lastFrameTime, currentTime, targetFps;
  private static boolean initialized;

  /**
   * A nextState of -1 means no change is pending. frameTimer counts milliseconds since the current
   * state was entered, at 66 per frame.
   */
  public static int nextState, currentState, previousState, frameTimer;


  public GameCanvas( GMIDlet midlet )
  {
    targetFps = 15L;
    instance = this;
    clipRects = new int[ 16 ][ 4 ];
    stateHistory = new int[ 16 ];
    nextState = 0;
    currentState = -1;
    previousState = -1;
    lastIndex = -1;
    running = true;
    slotCommands = new Command[ 2 ];
    needsPaint = true;
    repaintPending = true;
    pageChanged = true;

    resetScroll();

    // Full-screen mode is set before layoutScreen, so getWidth and getHeight report the
    // full-screen area.
    setFullScreenMode( true );

    GameCanvas.midlet = midlet;

    clearKeys();

    layoutScreen();

    historyCount = 0;
  }

  public final void paint(Graphics g) {
    // The one-shot flags from the update side are moved here, so each change is seen by a single
    // paint.
    repaintPending = repaintRequested;
    repaintRequested = false;
    pageChanged = pageChangedPrev;
    pageChangedPrev = false;

    if (g == null)
      return;

    if (painter == null)
      painter = new GraphicsContext();

    painter.bind(g, 0, 0, screenWidth, screenHeight);

    if (offscreenPainter == null)
      return;

    TextPainter.graphics = offscreenPainter.graphics;
    // The game is rendered with the origin shifted by the buffer's centring offsets.
    painter.setOrigin(offsetX, offsetY);

    renderFrame(painter, offscreenPainter);

    painter.setOrigin(-painter.originX, -painter.originY);

    // The soft-key strip is redrawn only when a repaint was asked for or needsPaint is set.
    if (repaintPending || needsPaint) {
      painter.setClip(0, 0, getWidth(), getHeight());
      painter.setPaint(4386);
      painter.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);

      if (activeCommands[0] != null) {
        TextPainter.graphics = painter.graphics;
        TextPainter.drawLabel(
          1,
          activeCommands[0].getLabel(),
          2, screenHeight,
          20
        );
      }

      if (activeCommands[1] != null) {
        TextPainter.graphics = painter.graphics;
        int w = TextPainter.measureLabel(
          1,
          activeCommands[1].getLabel()
        );

        TextPainter.drawLabel(
          1,
          activeCommands[1].getLabel(),
          getWidth() - w - 2, screenHeight,
          20
        );
      }

      if (currentState == 51) {
        painter.drawImage(GMIDlet.loadingOkImage, 2, screenHeight + 2, 20);
      }

      painter.flush();
      needsPaint = false;
    }
    // Draws a green 'C' in the top-left corner while the cheat toggle is on.
    if (cheatEnabled) {
      g.setColor(0x00FF00);
      g.drawChar('C', 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    repaintPending = false;
    pageChanged = false;

    if (flashPending) {
      painter.setRgb(255, 255, 255);
      painter.fillRect(0, 0, getWidth(), getHeight());
      flashPending = false;
      repaintRequested = true;
      pageChangedPrev = false;
    }
  }


  public static final void drawBuffer()
  {
    // Copies the offscreen buffer to the screen at 0,0, clipped to the buffer's size.
    if( painter != null )
    {
      painter.setClip( 0, 0, bufferWidth, bufferHeight );
      painter.drawImage( bufferImage, 0, 0, 20 );
      painter.flush();
    }
  }

  private int mapKeyCode( int keyCode )
  {
    for( int i = 0; i < keyMap.length; i+=2 ) {
      if( keyCode == keyMap[ i ] )
	return keyMap[ i+1 ];
    }

    return keyCode;
  }


  public final void keyPressed( int keyCode )
  {
    int code = keyCode;
    // code keeps the raw value, because getGameAction below is given the unmapped key.
    keyCode = mapKeyCode(keyCode);

    // Soft keys also select their command at once on press, besides setting their held bit.
    if( keyCode == -6 ) {
      setHeld( KEY_LEFT_SOFT );
      selectLeft();
      return;
    }
    if( keyCode == -7 ) {
      setHeld( KEY_RIGHT_SOFT );
      selectRight();
      return;
    }

    switch( keyCode )
      {
        case '0': setHeld( 1L ); break;
        case '1': setHeld( 2L ); break;
        case '2': setHeld( 4L ); break;
        case '3': setHeld( 8L ); break;
        case '4': setHeld( 16L ); break;
        case '5': setHeld( 32L ); break;
        case '6': setHeld( 64L ); break;
        case '7': setHeld( 128L ); break;
        case '8': setHeld( 256L ); break;
        case '9': setHeld( 512L ); break;
        case '*': setHeld( 2048L ); break;
        case '#': setHeld( 1024L ); break;

        default:
          try {
            switch( getGameAction( code ) )
              {
		case UP: setHeld(4096L); return;
		case DOWN: setHeld(32768L); return;
		case LEFT: setHeld(8192L); return;
		case RIGHT: setHeld(16384L); return;
		case FIRE: setHeld(65536L); return;
              }
          } catch( Exception e ) { }

          if( keyCode == -5 ) setHeld(65536L);

          return;
      }
  }


  public final void keyReleased( int keyCode )
  {
    handleKey(keyCode);
  }


  public final void sizeChanged( int w, int h ) {
    if( screenWidth != w || screenHeight != h ) {
      layoutScreen();
    }
  }


  public static int[] stateHistory; public static int historyCount;
  private static int clipRects[][], clipDepth;


  /**
   * Runs on its own thread. One-time setup loads languages and sounds, then the loop checks input,
   * switches state when nextState is set, updates, repaints, handles sound requests and waits for
   * the next frame.
   */
  public final void run()
  {
    if( !initialized ) {

      // One-time setup. A failure reading the "/m" sound resource is ignored, and the loop starts
      // without sounds.
      midlet.loadLanguages();

      // leer sonidos desde el recurso /m
      try {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/m"));
        GMIDlet.readSounds(dis);
        dis.close();
      } catch( Exception e ){ }

      changeState( 0, true );
      lastFrameTime = currentTime = System.currentTimeMillis();

      initialized = true;
    }

    while( running )
      {
	checkInput();

	if( nextState != -1 )
	  {
	    // prepareFrame runs before the state fields change, and enterState runs after, once
	    // currentState holds the new state.
	    prepareFrame();
	    previousState = currentState;
	    currentState = nextState;
	    nextState = -1;

	    enterState();

	    frameTimer = 0;
	    repaintRequested = true;
	    pageChangedPrev = false;
	  }

	updateFrame();

	// After a pause the thread blocks in awaitResume until showNotify. It then clears keys and
	// forces a repaint, and states 0 to 7 restart at state 0.
	if( paused )
	  {
	    stopMusic();

	    waiting = true;
	    awaitResume();
	    onReset();
	    clearKeys();
	    repaintRequested = true;
	    paused = false;

	    if( currentState >= 0 && currentState <= 7 ) {
	      changeState( 0, true );
	    }

	    needsPaint = true;
	  }

	repaint();
	// serviceRepaints makes paint finish before sound requests are handled and the frame wait
	// begins.
	serviceRepaints();

	processRequests();

	waitForFrame();

	frameTimer += 66;
      }

    // The loop ends when running is false, for example when updateFrame sees state -9.
    if( !running )
      midlet.notifyDestroyed();
  }


  public final void awaitResume()
  {
    sleepUntilWoken();
  }


  public static final void resetHistory()
  {
    historyCount = 0;
  }


  /**
   * stateHistory index 0 is never written, because the count is increased first. At most 15 entries
   * are kept, and later pushes are ignored until resetHistory.
   */
  public static final void pushStateHistory( int state )
  {
    if( historyCount < 15 )
    {
      ++historyCount;
      stateHistory[ historyCount ] = state;
      nextState = state;

      // Entering a negative state or state 13 stops sound at once, and state 12 queues music 1.
      if( state < 0 || state == 13 ) GMIDlet.stopSound();

      if( state == 12 )
	{
	  requestMusic( 1, true );
	}
    }
  }


  public static final void pushState( int state )
  {
    pushStateHistory(state);
  }


  /**
   * With clearHistory set, the history is emptied before the push, so the state becomes its only
   * entry.
   */
  public static final void changeState( int state, boolean clearHistory )
  {
    if( clearHistory )
      resetHistory();

    pushState( state );
  }


  public boolean checkInput()
  {
    // True while no soft-key command is selected; run does not use the result.
    return selectedCommand == null;
  }


  public boolean prepareFrame() { return false; }


  public boolean enterState() { return false; }


  public boolean updateFrame()
  {
    // This timestamp feeds the scroll throttle and waitForFrame.
    lastFrameTime = System.currentTimeMillis();

    switch( currentState )
    {
      case -9:
	running = false;
	break;
    }
    return false;
  }


  public boolean renderFrame( GraphicsContext renderer, GraphicsContext buffer ) { return false; }


  public Command[] slotCommands;
  /**
   * Index 0 holds the left soft-key command and index 1 the right one.
   */
  public static Command[] activeCommands;

  public static int actionState, mode, selectedIndex, lastIndex;
  public static boolean musicStarted, soundMuted, soundRequested;
  public static int volume, previousVolume;
  public static Player player;
  public static VolumeControl volumeControl;
  public static Command selectedCommand;
  public static Displayable currentScreen;
  public static boolean needsPaint;
  public static boolean cheatEnabled;

  public final void setSoftKeys( int left, int right )
  {
    // Left and right are swapped for a label id 13 or one marked in reverseKeys, except when
    // currentState is 8.
    if( (left == 13 || reverseKeys[left] == 1) && currentState != 8 )
      {
	int temp = left;

	left = right;
	right = temp;
      }

    setSoftKey( 1, softKeyLabels[ left ] ); setSoftKey( 2, softKeyLabels[ right ] );
  }


  public final void setSoftKey( int slot, String label )
  {
    // slot is 1-based. A slot that already shows the same label is left untouched, so no repaint
    // is forced.
    --slot;
    if( label != null && this.slotCommands[slot] != null && this.slotCommands[slot].getLabel().equals( label ) ) {
      return;
    }
    if( this.slotCommands[slot] != null ) { removeSoftCommand( this.slotCommands[slot] ); }
    // Command types OK and CANCEL are chosen so setActiveCommand places them in the left and right
    // slots.
    this.slotCommands[slot] = new Command( label, slot == 0 ? Command.OK : Command.CANCEL, 1 );
    setActiveCommand( this.slotCommands[slot] );
  }

  public final void setActiveCommand( Command cmd )
  {
    if( cmd != null ) {
      // SCREEN, OK and ITEM commands go to the left slot, and BACK, CANCEL, HELP, STOP and EXIT to
      // the right.
      switch( cmd.getCommandType() ) {
        case Command.SCREEN: case Command.OK: case Command.ITEM: activeCommands[0] = cmd; break;
        case Command.BACK: case Command.CANCEL: case Command.HELP: case Command.STOP: case Command.EXIT: activeCommands[1] = cmd; break;
      }
    }
    needsPaint = true;
  }


  public final void removeSoftCommand( Command cmd )
  {
    if( cmd == activeCommands[0] ) { activeCommands[0] = null; } else if( cmd == activeCommands[1] ) { activeCommands[1] = null; }
    needsPaint = true;
  }


  public final void setSoftKeyLabels( String labelLeft, String labelRight )
  {
    setSoftKey( 1, labelLeft ); setSoftKey( 2, labelRight );
  }

  /**
   * In state 51 the left soft key also sets GameScreen.actionPressed.
   */
  public static final void selectLeft() { selectedCommand = activeCommands[0]; currentScreen = null; if( currentState == 51 ) GameScreen.actionPressed = true; }
  public static final void selectRight() { selectedCommand = activeCommands[1]; currentScreen = null; }
  public void onReset() { }


  // -- Variables de la clase GameCanvas  --------------------------------------------

  public static Hashtable resourceCache;

  // -- streams  --------------------------------------------------------

  public static final byte[] loadResource( String path )
  {
    byte[] result = null;

    // Resources are cached by path. A failed load returns null and is not cached, so it is tried
    // again next time. instance must already be set by the constructor.
    if( resourceCache.containsKey(path) ) result = (byte[])resourceCache.get(path);
    else try {
      InputStream is = instance.getClass().getResourceAsStream( path );
      result = readAll( is );
      is.close(); resourceCache.put( path, result );
    }
    catch( Throwable t )  {}

    return result;
  }


  public static final byte[] readAll( InputStream is )
  {
    byte[] buff = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
	int i;

	// Reads one byte at a time until -1. Other errors are caught by the outer handler and make the
	// result null.
	while( ( i = is.read() ) != -1 )
	  baos.write( i );
      }
      catch( EOFException eofe ) {}

      buff = baos.toByteArray();
      baos.close();
    } catch( Throwable t ) {}

    return buff;
  }


  public static int[] scratchInts;

  public static GraphicsContext painter, offscreenPainter;

  public static GMIDlet midlet; public static GameCanvas instance;

  public static StringBuffer buffer;

  static {
	  scratchInts = new int[ 16 ];
	  buffer = new StringBuffer();
	  // Each letter maps to a keypad character, so both keyPressed and handleKey treat it like
	  // that keypad key.
	  keyMap = new int[] {
		'm', '0',
		'r', '1',
		't', '2',
		'z', '3',
		'f', '4',
		'g', '5',
		'h', '6',
		'v', '7',
		'b', '8',
		'n', '9',
		'm', '0',
		'j', '#',
		'u', '*'
	  };
	  reverseKeys = new int[] { 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0 };
	  activeCommands = new Command[3];
	  resourceCache = new Hashtable();
  }


  public final void startThread() {
    // run executes on this new thread, apart from the event thread that calls paint and the key
    // handlers.
    Thread thread = new Thread( this );
    thread.start();
  }
}
