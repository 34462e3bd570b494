/*
 * Loads a sprite or font sheet from the shared resource byte array and draws whole images,
 * animation frames or text from it with J2ME Graphics. load builds the images and copies up to
 * three tables: per-frame geometry in frameData, 4-byte animation records in frameRecords, and
 * per-sequence pairs in frameOffsets. setFrame turns a sequence and frame number into a sheet
 * frame held in the static fields frame and dataOffset, which all sheets share. drawFrame with -1
 * draws whatever setFrame chose last, so the two calls must come together. The static graphics is
 * used by every draw method and must be assigned before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    
    /**
     * Set when the sheet holds one image with no animation tables; frameWidth, frameHeight and
     * setFrame then ignore the frame index.
     */
    boolean singleFrame;

    int imageIndex;
    
    byte[] frameData; //per frame: [0] width, [1] height, [2] offset x, [3] offset y
    /**
     * Four bytes per animation record: byte 0 is the frameData frame index and byte 1, read by
     * SpriteState, is the frame's duration in ticks.
     */
    byte[] frameRecords;
    /**
     * Pairs per sequence: the even slot is the sequence's frame count and the odd slot is its
     * first record in frameRecords, so callers pass sequence as the even index.
     */
    short[] frameOffsets;
    
    Image[] images;
    
    static Graphics graphics;
    
    /**
     * Shared by all sheets: the frame and record byte offset chosen by the last setFrame call.
     */
    static int frame;
    static int dataOffset;
    /**
     * Outputs of measure, read by drawText for anchoring.
     */
    static int textWidth;
    static int textHeight;
    
    /**
     * Clearing these statics resets the frame selection for every sheet, not only this one.
     */
    SpriteSheet(){
        frame = 0;
        dataOffset = 0;
    }
    
    final int frameWidth(){
        return ( singleFrame ? frameData[ 0 ] : frameData[ frame << 2 ] ) & 255;
    }
    
    final int frameHeight(){
        return ( singleFrame ? frameData[ 1 ] : frameData[ (frame << 2) + 1 ] ) & 255;
    }
    
    /**
     * Example: sequence 4 with frameOffsets[5] = 10 and frameNumber 3 selects record 13, so
     * dataOffset is 52 and frame is frameRecords[52].
     */
    final void setFrame(int sequence, int frameNumber){

        if(!singleFrame){
            dataOffset = (frameOffsets[sequence + 1] + frameNumber) << 2;
            frame = frameRecords[dataOffset] & 255;
        }else{
            dataOffset = 0;
            frame = 0;
        }
    }
    
    /**
     * Draws the current image at (x1, y1) without frame offsets or strip position; only the
     * mirrored paths clip to the frame size.
     */
    final void drawImage(int x1, int y1, int mirror){
        
        if(images == null){
            return;
        }

        Image image = images[imageIndex];
        
        int frameW = frameWidth();
        int frameH = frameHeight();
        
        // bit 1 mirrors horizontally, bit 2 vertically, one pixel line at a time
        if((mirror & 1) != 0){
            for(int f = 0; f < frameW; ++f){
                graphics.setClip(x1 + f, y1, 1, frameH);
                // Example with frameW 4: at f = 0 the 1-pixel clip shows image column 3 and at f =
                // 3 it shows column 0, reversing the row.
                graphics.drawImage(image, x1 - frameW + (f << 1) + 1, y1, 20);
            }
        }else if((mirror & 2) != 0){
            for(int f = 0; f < frameH; ++f){
                graphics.setClip(x1, y1 + f, frameW, 1);
                graphics.drawImage(image, x1, y1 - frameH + (f << 1) + 1, 20);
            }
        }else{
            graphics.drawImage(image, x1, y1, 0);
        }
        // Resets the clip to the fixed 176 by 204 rectangle so later drawing is not confined to
        // the last strip.
        graphics.setClip(0, 0, 176, 204);
    }
    
    final void drawFrame(int frameNumber, int x, int y, int mirror){

        if(images == null){
            return;
        }
 
        // A frameNumber of -1 keeps the frame chosen by the last setFrame; any other value also
        // overwrites the shared static frame.
        int f = (frame = frameNumber == -1 ? frame : frameNumber) << 2;

        try {
            Image image = images[imageIndex];

            // Offsets are read as signed bytes, so they can move the frame in either direction.
            x = x - (frameData[f + 2]);
            y = y - (frameData[f + 3]);

            int imageX = 0;
            int fw = frameData[f + 0] & 255;
            int fh = frameData[f + 1] & 255;

            // frames lie side by side in the image; sum the widths of the preceding ones
            for(int i = 0; i < f; i += 4){
                // Example: with widths 8 and 12 for frames 0 and 1, frame 2 starts at imageX 20.
                imageX += (frameData[i] & 255);
            }

            if((mirror & 1) != 0){
                for(int i = 0; i < fw; ++i){
                    graphics.setClip(x + i, y, 1, fh);
                    // Column i shows image column imageX + fw - 1 - i, mirroring the frame within
                    // its strip.
                    graphics.drawImage(image, x - imageX - fw + (i << 1) + 1, y, 20);
                }
            }else if((mirror & 2) != 0){
                for(int i = 0; i < fh; ++i){
                    graphics.setClip(x, y + i, fw, 1);
                    // Row i shows image row fh - 1 - i; only x needs imageX because every frame
                    // starts at image row 0.
                    graphics.drawImage(image, x - imageX, y - fh + (i << 1) + 1, 20);
                }
            }else{
                // Clipping to the frame keeps neighbouring frames of the strip from showing.
                graphics.setClip(x, y, fw, fh);
                graphics.drawImage(image, x - imageX, y, 0);
            }
            graphics.setClip(0, 0, 176, 204);
        }catch(Exception ex){
            return;
        }
    }
    
    /**
     * With mergeImages one image is built per palette variant; otherwise one image is created from
     * imageLength bytes. Without isAnimation the sheet becomes a single frame sized to the image;
     * otherwise three tables follow the image data, each preceded by a 16-bit entry count.
     */
    final void load(int sheetStart, int imageLength, int tablesLength, boolean mergeImages, boolean isAnimation){

        int paletteLength;
        int imageCount;
        int frameDataLength;
        int frameRecordsLength;
        int frameOffsetsLength;

        if(mergeImages){
            paletteLength = Game.readInt(sheetStart + 33);
            
            // The int read after the palette block is divided by the per-variant block size; for
            // example a paletteLength of 48 with a stored 104 gives 2 images.
            imageCount = Game.readInt(sheetStart + 33 + 4 + 4 + paletteLength + 4) / (paletteLength + 4);

            images = new Image[imageCount];

            for(int i = 0; i < imageCount; i++){
                images[i] = extractImage(sheetStart, imageLength, imageCount, paletteLength, i);
            }

        }else{
            images = new Image[1];
            images[0] = Image.createImage(Game.resourceData, sheetStart, imageLength);
        }

        if(!isAnimation){
            imageIndex = 0;
            frameData = new byte[4];
            // Sizes are stored as bytes and read back with & 255, so the single frame keeps the
            // image size only up to 255 pixels.
            frameData[0] = (byte)images[0].getWidth();
            frameData[1] = (byte)images[0].getHeight();
            frameData[2] = 0;
            frameData[3] = 0;
            frame = 0;
            singleFrame = true;

            return;
        }else{
            sheetStart = sheetStart + imageLength;
        }

        // section lengths are stored as little-endian 16-bit counts
        frameDataLength = ( ( Game.resourceData[sheetStart + 0] & 255 ) + ( ( Game.resourceData[sheetStart + 1] & 255 ) << 8 ) ) << 2;

        sheetStart += 2;

        frameData = new byte[frameDataLength];

        System.arraycopy(Game.resourceData, sheetStart, frameData, 0, frameDataLength);
        sheetStart += frameDataLength;

        // Each record is 4 bytes; with a count of 0 frameRecords is not allocated here.
        frameRecordsLength = ( ( Game.resourceData[sheetStart + 0] & 255 ) + ( ( Game.resourceData[sheetStart + 1] & 255 ) << 8 ) ) << 2;

        sheetStart += 2;

        if(frameRecordsLength > 0){
            frameRecords = new byte[frameRecordsLength];

            System.arraycopy(Game.resourceData, sheetStart, frameRecords, 0, frameRecordsLength);
            sheetStart += frameRecordsLength;
        }

        // Shifted left by 1 because each entry is a pair of shorts, so a count of 3 reads 6
        // shorts, 12 bytes.
        frameOffsetsLength = ( ( Game.resourceData[sheetStart + 0] & 255 ) + ( ( Game.resourceData[sheetStart + 1] & 255 ) << 8 ) ) << 1;

        sheetStart += 2;

        if(frameOffsetsLength > 0){
            frameOffsets = new short[frameOffsetsLength];

            for(int i = 0; i < frameOffsetsLength; i += 2){
                frameOffsets[i + 0] = Game.readShort(sheetStart);

                sheetStart += 2;

                frameOffsets[i + 1] = Game.readShort(sheetStart);

                sheetStart += 2;
            }            
        }
    }
    
    /**
     * Copies the first imageLength bytes and overwrites the 4 + imagePaletteLength bytes at offset
     * 41 with the index-th block of that size from the table that starts 33 + 4 + 4 +
     * imagePaletteLength + 4 + 4 + 4 bytes into the sheet; any failure returns null.
     */
    private final Image extractImage(int imageStart, int imageLength, int imageCount, int imagePaletteLength, int index){
        try{
            byte[] imageData = new byte[imageLength];
            System.arraycopy(Game.resourceData, imageStart, imageData, 0, imageLength);
            imageStart += 33;
            imageStart += 4;
            imageStart += 4;
            imageStart += imagePaletteLength + 4;
            imageStart += 4;
            imageStart += 4;
            // swap in the palette chunk of the requested variant
            System.arraycopy(Game.resourceData, imageStart + index * (4 + imagePaletteLength), imageData, 33 + 4 + 4, 4 + imagePaletteLength);
            return Image.createImage(imageData, 0, imageData.length);
        }catch(Exception ex){
            return null;
        }
    }
    
    /**
     * Printable characters 33 to 126 map to glyphs 0 to 93, so 'A' (65) gives 32; a fixed set of
     * other codes maps to set glyphs, and any other character falls back to glyph 95, the same as
     * space.
     */
    final int charIndex(int ch){
        
        if(ch == 32){
            return 95;
        }
        if(ch >= 33 && ch <= 126){
            return ch - 33;
        }
        if(ch == 65449){
            return 93;
        }
        if(ch == 65500){
            return 58;
        }
        if(ch == 65532){
            return 59;
        }
        if(ch == 65508){
            return 60;
        }
        if(ch == 65526){
            return 61;
        }
        if(ch == 65503){
            return 63;
        }
        if(ch == 65471){
            return 90;
        }
        if(ch == 161 || ch == 65441){
            return 91;
        }
        if(ch == 65517){
            return 96;
        }
        if(ch == 65523){
            return 97;
        }
        if(ch == 65513){
            return 98;
        }
        if(ch == 65505){
            return 99;
        }
        if(ch == 65530){
            return 100;
        }
        if(ch == 65491){
            return 101;
        }
        if(ch == 65521){
            return 102;
        }
        if(ch == 65485){
            return 96;
        }
        return 95;
    }
    
    /**
     * Each glyph adds its width minus its x offset plus the spacing in byte 382, minus 1. Example:
     * width 6, offset 0, spacing 2 adds 7 per glyph, so "AB" measures 14 - 2 = 12.
     */
    final void measure(String string){

        textWidth = 0;
        // The height of glyph 0 serves for every line.
        textHeight = frameData[1];

        int width = 0;

        // glyph 95 (offset 380) holds the space width and letter spacing
        for(int i = 0; i < string.length(); i++){
            char character;

            if((character = string.charAt(i)) == ' '){
                width += frameData[380 + 0] + frameData[380 + 2];
            }else{
                int charIndex = charIndex(character);
                width += (frameData[ (charIndex << 2) + 0 ] & 255 ) - frameData[ (charIndex << 2) + 2 ] + frameData[380 + 2] - 1;
            }
        }
        if(width > textWidth){
            textWidth = width;
        }
        if(textWidth > 0){
            // Drops the spacing added after the last glyph.
            textWidth -= frameData[380 + 2];
        }
    }
    
    final void drawText(String string, int x1, int y1, int anchor){

        int penX = (x1);
        // The y offset of glyph 95 shifts the whole line.
        int penY = y1 - frameData[383];
        
        Image image = images[imageIndex];
        // As in Graphics, bits 8 and 1 are the right and horizontal-centre anchors and 32 and 2
        // the bottom and vertical-centre ones; the text is measured only when one of them is set.
        if(((anchor & 8) != 0 || (anchor & 1) != 0) || (anchor & 32) != 0 || (anchor & 2) != 0){
            measure(string);
            if((anchor & 8) != 0){
                penX -= textWidth;
            }else if((anchor & 1) != 0){
                penX -= textWidth / 2;
            }

            if((anchor & 32) != 0){
                penY -= textHeight;
            }else if((anchor & 2) != 0){
                penY -= textHeight / 2;
            }
        }
        
        int charIndex;
        int cellX;
        int cellY;

        for(int i = 0; i < string.length(); i++){
            if((charIndex = string.charAt(i)) == ' '){
                penX += frameData[380 + 0] + frameData[380 + 2];
            }else{
                charIndex = charIndex(charIndex);

                // glyphs sit in a 16-column grid of 10x13 cells
                cellX = 10 * (charIndex % 16);
                // Example: glyph 20 lies at cellX 40, cellY 13.
                cellY = 13 * (charIndex / 16);

                // The clip is the glyph's width and height, moved down by its y offset, so only
                // that glyph's pixels of the sheet show.
                graphics.setClip(penX, penY + frameData[(charIndex << 2) + 3], frameData[(charIndex << 2) + 0], frameData[(charIndex << 2) + 1]);

                graphics.drawImage(image, penX - cellX, penY - cellY, 20);

                // Advances by the same amount measure adds, so measured and drawn widths agree.
                penX += ((frameData[(charIndex << 2) + 0] & 255 ) - frameData[(charIndex << 2) + 2] + frameData[380 + 2] - 1);

            }
        }

        graphics.setClip(0, 0, 176, 204);
    }
}
