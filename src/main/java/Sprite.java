import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

   /**
    * speed is the frame-tick step per update; with speed 1 a frame with delay 3 lasts three
    * updates.
    */
   Sprite( int l )	{
	   speed = 1;
	   setSequence( 0 );
	   loadData( l );
   }

   final void setPosition( int x, int y ) {
	
      this.x = x;
      this.y = y;
   }

   final void setSequence( int sequence ) {

      // Only a different sequence restarts the animation, so calling this every update with the
      // same value keeps it playing.
      if( ( sequence * 2 ) != this.sequence ) {
		
         this.frameTick = 0;
         this.frame = 0;
      }
	
      // Stored doubled because sequenceTable holds two shorts per sequence: frame count, then
      // first frame index.
      this.sequence = sequence * 2;
   }

   final void updateAnimation( boolean animate ) {
		
      // Exceptions are swallowed, so a sprite loaded without frame or sequence data simply does
      // not animate.
      try {
			
         selectFrame( sequence, frame );
		
         if( !animate ) return;
	
         // Get delay between frames
         frameDelay = ( frameData[ ( sequenceTable[ sequence + 1 ] + frame ) * 4 + 1 ] & 0xFF );
	
         // Don't animate if no delay
         if( frameDelay == 0 ) return;
	
         // Check if delay has been exceeded
         if( ( frameTick += speed ) < frameDelay ) return;
	
         // Reset delay timer
         frameTick = 0;
	
         // While frames remain in this sequence
         if( ( ++frame ) < sequenceTable[ sequence ] )
            selectFrame( sequence, frame );
         else {
				
            // Past the last frame the sequence loops back to its first frame.
            frame = 0;
            selectFrame( sequence, frame );
         }
      } catch( Exception ignore ) { }
   }

   final int[] getBounds() {

      // Returns left, top, right, bottom, with the cell origin placed at (x, y).
      int b[] = new int[4];
		
      // Get the right rect index
      int index = ( ( frameData[ ( sequenceTable[ sequence + 1 ] + frame ) * 4 ] & 0xFF ) * 4 ) & 4095;

      // Get bounding rectangle
      b[0] = x - cellBounds[ index + 2 ];
      // For example, x 100, origin x 8 and width 16 give left 92 and right 108.
      b[2] = ( x - cellBounds[ index + 2 ] + ( cellBounds[ index + 0 ] & 0xFF ) );
      b[1] = y - cellBounds[ index + 3 ];
      b[3] = ( y - cellBounds[ index + 3 ] + ( cellBounds[ index + 1 ] & 0xFF ) );
	
      return b;
   }

   // Draw sprite, using current frame
   final void draw() {
	
      selectFrame( sequence, frame );
      drawCell( -1, x, y, 0 );
   }
	
   // Frame handling
   private void selectFrame( int sequence, int frame ) {

      // A disabled sprite always shows cell 0.
      if( !disabled ) {

	 // Save frame value
	 dataOffset = ( sequenceTable[ sequence + 1 ] + frame ) * 4;
	 cell = frameData[ dataOffset ] & 0xFF;
      } else {

	 dataOffset = 0;	 
	 cell = 0;
      }
   }
   
   /**
    * Every cell is drawn at the same position.
    */
   final void drawCells( int x, int y, int palette ) {
		
      for( int c = 0; c < cellCount; c++ )
         blitCell( c, x + 0, y, palette );
   }

   // Draw a cell, making it the current one
   final void drawCell( int cell, int x, int y, int palette ) {
      // Check if we were passed a cell #
      if( cell != -1 )
         this.cell = cell;
		
      // Draw it
      blitCell( this.cell, x, y, palette );
   }
		 	
   // Function to draw the sprite
   private void blitCell( int c, int x, int y, int palette ) {

      // Ensure we don't access out-of-bounds
      if( c < 0 || c >= cellBounds.length / 4 ) return;
		
      // Get the size of the cell
      int i = c * 4;
      // Each cell has four bounds bytes: width, height, origin x, origin y; origins are signed.
      int w = cellBounds[ i ] & 0xFF;
      int h = cellBounds[ i + 1 ] & 0xFF;
	
      // Don't continue if there isn't any size
      // We don't even need to clear the buffer
      if( w <= 0 || h <= 0 ) return;
	
      // Get cell drawing location
      x = x - cellBounds[ i + 2 ];
      y = y - cellBounds[ i + 3 ];
	
      // Don't paint if it's not within the cliprect
      if( x + w < graphics.getClipX() || y + h < graphics.getClipY() || x >= graphics.getClipX() + graphics.getClipWidth() || y >= graphics.getClipY() + graphics.getClipHeight() ) return;
	
      // Decode the cell
      decodeCell( c, w, h );
	
      // Get a directgraphics object, and render the cell
      DirectGraphics dg = DirectUtils.getDirectGraphics( graphics );
      // pixelBuffer holds 4096 entries, so w * h must not exceed that, e.g. 64x64. The palette
      // argument is passed as the DirectGraphics manipulation; colours come from paletteIndex.
      dg.drawPixels( pixelBuffer, hasTransparency, 0, w, x, y, w, h, palette, DirectGraphics.TYPE_USHORT_4444_ARGB );
   }

   // Loader
   private void loadData( int start ) {

      // Layout from start: 4 header bytes, palette count, palette length, palettes, cell
      // count, bounds, sized cells, frames, sequences. 16-bit values are little-endian.
      byte data[] = GameCanvas._loadBuffer;
	
      try {
	
         System.gc();
			
         // Skip the 4-byte header
         int offset = start + 4;

         // Read the # of palettes
         paletteCount = data[ offset++ ] & 0xFF;

         // Get the size of the palettes
         int paletteSize = data[ offset++ ] & 0xFF;
			
         // Allocate 16 palettes
         palettes = new short[ 16 ][];

         // Now read in the palettes as little-endian 4444 colours
         for( int pi = 0; pi < paletteCount; pi++ ) {
			
            // Prepare palette
            palettes[ pi ] = new short[ paletteSize ];
				
            // Any entry whose alpha nibble is not 0xF turns transparency on for the whole sprite.
            // More than 16 palettes throws and is caught below, leaving later data unloaded.
            for( int i = 0; i < paletteSize; i++ ) {

               palettes[ pi ][ i ] = (short)( ( data[ offset++ ] & 0xFF ) 
                              + ( ( data[ offset++ ] & 0xFF ) << 8 ) );
					
               // If this color has an alpha key
               if( ( palettes[ pi ][ i ] & 0xF000 ) != 0xF000 )
                  hasTransparency = true;
            }
         }

         // Read the number of cells
         cellCount = (short)( ( data[ offset++ ] & 0xFF ) 
                         + ( ( data[ offset++ ] & 0xFF ) << 8 ) );

         // Handle markers for each cell
         cellBounds = new byte[ cellCount * 4 ];
			
         System.arraycopy( data, offset, cellBounds, 0, cellBounds.length );
         offset += cellBounds.length;

			
         // Read in cells
         cellData = new byte[ cellCount ][];

         // Now, read in each cell
         for( int c = 0; c < cellCount; c++ ) {

            // Get the size of this cell's data
            short cellSize = (short)( ( data[ offset++ ] & 0xFF ) 
                                + ( ( data[ offset++ ] & 0xFF ) << 8 ) );

            // Handle the data
            cellData[ c ] = new byte[ cellSize ];
            System.arraycopy( data, offset, cellData[ c ], 0, cellSize );
				
            offset += cellSize;
         }
			
         // Read in frame list and sequence list
         short frameSize, sequenceSize;
			
         // Animation data (if there was any)
         if( ( frameSize = (short)( ( data[ offset++ ] & 0xFF ) 
                              + ( ( data[ offset++ ] & 0xFF ) << 8 ) ) ) > 0 ) {
				
            // Each frame is 4 bytes: cell index, then delay. With no frames frameData stays null.
            frameData = new byte[ frameSize * 4 ];
			
            System.arraycopy( data, offset, frameData, 0, frameData.length );
            offset += frameData.length;
         }

         // Sequence data (if there was any)
         if( ( sequenceSize = (short)( ( data[ offset++ ] & 0xFF ) 
                                 + ( ( data[ offset++ ] & 0xFF ) << 8 ) ) ) > 0 ) {

            // Pairs of frame count and first frame index.
            sequenceTable = new short[ sequenceSize * 2 ];
			
            for( int s = 0; s < sequenceSize; s++ ) {

               sequenceTable[ ( s * 2 ) + 0 ] = (short)( ( data[ offset++ ] & 0xFF ) 
                                             + ( ( data[ offset++ ] & 0xFF ) << 8 ) );
               sequenceTable[ ( s * 2 ) + 1 ] = (short)( ( data[ offset++ ] & 0xFF ) 
                                             + ( ( data[ offset++ ] & 0xFF ) << 8 ) );
            }
         }
			
         System.gc();
      } catch( Exception ignore ) { }
   }
	
   // Find what index to use in our graphics list
   private static int indexOfChar( int c ) {
		
      // recover extended characters
      c = c & 0xFF;
	
      // check for characters in the "special" string
      for( int i = 0; i < specialChars.length; i++ )
         if( c == specialChars[ i ] )
            return i;
		
      // check for numbers
      if( c >= '0' && c <= '9' )
         return specialChars.length + ( c - '0' );
		
      // check for lowercase alphabet
      if( c >= 'a' && c <= 'z' )
         return specialChars.length + 10 + ( c - 'a' );

      // uppercase shares the lowercase glyphs
      if( c >= 'A' && c <= 'Z' )
         return specialChars.length + 10 + ( c - 'A' );

      // otherwise, return 0
      return 0;
   }
	
   // Get the string's width
   final void measureText( String str ) {

      textWidth = 0;
      // Text metrics come from cell 0: its height is the line height, its origin x the gap between
      // glyphs.
      textHeight = cellBounds[ 1 ];

      int w = 0;

      for( int i = 0; i < str.length(); i++ ) {
		
         char c = str.charAt( i );
			
         // A space advances by cell 0's width plus the gap.
         if( c == 32 )
            w += cellBounds[ 0 ] + cellBounds[ 2 ];
         else {
				
            int t = indexOfChar( c );
            int pos = t << 2;

            // For example, width 6, origin 0 and gap 1 advance 8 pixels.
            int width = ( ( cellBounds[ pos ] & 0xFF ) 
                        - cellBounds[ pos + 2 ] + cellBounds[ 2 ] + 1 );
            w += width;
         }
      }
	
      // Set textwidth to width of string
      if( w > textWidth )
         textWidth = w;

      // Removes the gap after the last glyph.
      if( textWidth > 0 )
         textWidth -= cellBounds[ 2 ];
   }
	
   // Draw a string
   final void drawString( String s, int x, int y, int anchor ) {

      // Shifts by cell 0's origin y, so each glyph's own origin is applied on top.
      y = y - cellBounds[ 3 ];

      // If they want us to use textheight or textwidth...
      if( ( anchor & ( 1 | 2 | 8 | 32 ) ) != 0 ) {
		
         // Get the width and height
         measureText( s );
			
         // Anchor bits match Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
         if( ( anchor & 8 ) != 0 ) x -= textWidth - 1;
         else if( ( anchor & 1 ) != 0 ) x -= textWidth / 2 - 1;

         if( ( anchor & 32 ) != 0 ) y -= ( textHeight - 1 );
         else if( ( anchor & 2 ) != 0 ) y -= ( textHeight / 2 - 1 );
      }
	
      int xpos = x;
	
      for( int i = 0; i < s.length(); i++ ) {
	    
         char c = s.charAt( i );
			
         if( c == 32 )
            xpos += cellBounds[ 0 ] + cellBounds[ 2 ];
         else {
				
            int char_index = indexOfChar( c );
            blitCell( char_index, xpos, y, 0 );
            
            int index = char_index << 2;
            xpos += ( ( cellBounds[ index ] & 0xFF ) - cellBounds[ index + 2 ] + cellBounds[ 2 ] + 1 );
         }
      }
   }
    
   // Decompression
   private void decodeCell( int c, int width, int height ) {
		
      // Return if we already used same cell last time
      if( lastDrawn == this && lastCell == c && lastPalette == paletteIndex  ) return;
	
      // Keep track of last cell rendered
      lastDrawn = this;
      // The cache covers the shared pixelBuffer, so decoding any other sprite or cell forces a
      // decode.
      lastCell = c;
      lastPalette = paletteIndex;
	
      // Get the palette
      short palette[] = palettes[ paletteIndex ];
	
      // Just leave if the palette's empty
      if( palette == null ) return;
	
      // Get the cell
      byte data[] = cellData[ c ];
	
      // Keep track of buffer position and cell position
      int index = 0;
      // A byte below 128 is one palette index; 128 or more starts a run.
      int position = 0;
	
      // Total size of cell, size in pixels
      int size = width * height;
	
      // While we still have bytes remaining
      while( position < size ) {

         // Get the next value
         int v = data[ index++ ] & 0xFF;
			
         // If it's marked as a pattern
         if( v > 127 ) {
            // For example, 0x85 0x03 writes five pixels of palette entry 3.
            int pattern_length = v - 128;
            
            // Get the pattern color
            short color = palette[ data[ index++ ] & 0xFF ];
				
            // While we still have length yet to parse
            while( pattern_length-- > 0 )
               pixelBuffer[ position++ ] = color;
         } else pixelBuffer[ position++ ] = palette[ v ];
      }
   }

   // Vars
   short[][] palettes;
   short cellCount;
   int paletteIndex;
   int paletteCount;
	
   byte[] cellBounds;
   byte[][] cellData;
   byte[] frameData;
	
   short[] sequenceTable;
	
   // Keep these vars filled with the last sprite
   // we rendered, so an unchanged cell is not decoded again
   static Sprite lastDrawn = null;
   static int lastCell = -1;
   static int lastPalette = -1;

   int x, y;
   int sequence, frame, frameTick;
   /**
    * Shared by all sprites; only the last updated value remains.
    */
   static int frameDelay;
	
   int speed;
   boolean disabled;
   boolean hasTransparency;
	
   int cell = 0x00;

   // Globals
   static Graphics graphics;
	
   // Special characters
   static char[] specialChars = { '!', '"', '#', '&', '\'', '(', ')', '*', '+', ',', '-', '.', ':', '=', '?', '_', '/', '\u00a1', '\u00d7', '\u00a9', '@' };
	
   // Pixel buffer shared by all sprites for decoding cells
   static short[] pixelBuffer = new short[ 512 * 8 ];
	
   // Text width and height from the last measured string
   static int textWidth, textHeight;

   int dataOffset = 0;
}
