/**
 * Tracks one on-screen instance of an animated SpriteSheet: its position, the animation playing,
 * the frame within it and a tick counter. advance reads the current record's duration, adds speed
 * to tick and steps to the next frame once the duration is reached, wrapping to frame 0 and
 * setting finished at the end. draw refreshes the sheet's frame selection for this sprite before
 * drawFrame with -1, since that selection is static and may have been changed by another sprite.
 */
public final class SpriteState {
    
    SpriteSheet sheet;
    int posX;
    int posY;
    /**
     * Stored as animation << 1, the even index of the sequence's pair in frameOffsets.
     */
    int sequence;
    int frame;
    int tick;
    
    int sheetFrame;
    
    int speed;
    /**
     * When non-zero, replaces the mirror flags passed to draw.
     */
    int overrideFlags;
    
    boolean running;
    boolean finished;
    boolean hidden;
    
    static int frameDuration;
    /**
     * Reused by getBounds on every call, holding left, top, right and bottom.
     */
    int[] bounds = new int[4];
    
    SpriteState(SpriteSheet spriteSheet){
        this.sheet = spriteSheet;
        running = true;
        speed = 1;
    }
    
    final void setPosition(int x, int y){
        posX = x;
        posY = y;
    }
    
    /**
     * Reselecting the playing animation keeps its frame and tick; only sheetFrame is cleared.
     */
    final void setSequence(int animation){
        if(!running || ( animation << 1 ) == sequence){
            
        }else{
            tick = 0;
            frame = 0;
            finished = false;
        }
        sequence = animation << 1;
        sheetFrame = 0;
    }
    
    final void advance(boolean recalculateFrame){
        try{

            sheet.setFrame(sequence, frame);
            sheetFrame = SpriteSheet.frame;

            if(!recalculateFrame){
                return;
            }

            // Byte 1 of the record is the duration; with speed 1 and duration 3 the frame steps on
            // every third call.
            frameDuration = sheet.frameRecords[ (sheet.frameOffsets[ sequence + 1 ] + frame ) * 4 + 1 ] & 255;

            // a duration of 0 holds the current frame
            if(frameDuration == 0){
                return;
            }

            tick += speed;

            if(tick < frameDuration){
                return;
            }

            tick = 0;

            if( ++frame < sheet.frameOffsets[sequence] ){
                sheet.setFrame(sequence, frame);
                sheetFrame = SpriteSheet.frame;
                return;
            }

            frame = 0;
            finished = true;

            sheet.setFrame(sequence, frame);
            sheetFrame = SpriteSheet.frame;
        }catch(Exception ex){
            return;
        }
    }
    
    final int getFrameWidth(){
        return sheet.frameData[ sheetFrame << 2 ] & 255;
    }
    
    final int[] getBounds(){
        int f = ( sheet.frameRecords[ (sheet.frameOffsets[ sequence + 1 ] + frame ) * 4 + 0] & 255 ) << 2 & 4095;
        int w = sheet.frameData[f] & 255;
        int h = sheet.frameData[f + 1] & 255;
        int offsetX = sheet.frameData[f + 2];
        int offsetY = sheet.frameData[f + 3];
        bounds[0] = posX - offsetX;
        bounds[2] = posX - offsetX + w;
        bounds[1] = posY - offsetY;
        bounds[3] = posY - offsetY + h;
        return bounds;
    }
    
    final void draw(int scrollX, int scrollY, int flags, boolean recalculateFrame){
        if(recalculateFrame){
            advance(recalculateFrame);
        }else{
            sheet.setFrame(sequence, frame);
        }

        // A hidden sprite disappears only once its animation has played through.
        if(hidden && finished){
            return;
        }
        
        if(overrideFlags != 0){
            flags = overrideFlags;
        }
        sheet.drawFrame(-1, posX - scrollX, posY - scrollY, flags);
    }
}
