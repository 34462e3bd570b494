/**
 * Steps one animation of a SpriteSheet. The field state holds twice the number given to setState,
 * so each state owns a pair of frameOffsets entries: [state] is its frame count and [state + 1] is
 * its first record in the sheet's frameRecords (the animation records).
 */
public class SpriteAnimator {
    public boolean active;
    public boolean oneShot;
    public boolean finished;
    public int state;
    public int frameIndex;
    public int tickCounter;
    public static int frameDelay;
    public int speed;
    public int dataOffset;
    public int posX;
    public int posY;
    public int overrideFlags = 0;
    public int[] bounds = new int[4];
    public SpriteSheet sheet;
    public int currentFrame;

    public SpriteAnimator(SpriteSheet sprite) {
        this.sheet = sprite;
        this.active = true;
        this.speed = 1;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setState(int state) {
        // Selecting the state that is already playing keeps the current frame and timing, so
        // calling this on every tick does not restart the animation.
        if (this.active && state * 2 != this.state) {
            this.tickCounter = 0;
            this.frameIndex = 0;
            this.finished = false;
        }

        this.state = state * 2;
        this.currentFrame = 0;
    }

    /**
     * Each frameRecords record is 4 bytes: byte 0 is the frame number and byte 1 is the delay in
     * ticks. Any exception stops the update and leaves the fields as they were at that point.
     */
    public void update(boolean tick) {
        try {
            this.sheet.setFrame(this.state, this.frameIndex);
            this.currentFrame = SpriteSheet.frame;
            if (!tick) {
                return;
            }

            // frameDelay is static and shared by all animators. A delay of 0 holds the frame
            // indefinitely.
            frameDelay = this.sheet.frameRecords[(this.sheet.frameOffsets[this.state + 1] + this.frameIndex) * 4 + 1] & 0xff;
            if (frameDelay == 0) {
                return;
            }

            // With speed 2 and a delay of 5, the frame advances on the third tick, as the counter
            // reaches 2, 4 and then 6.
            this.tickCounter += this.speed;
            if (this.tickCounter < frameDelay) {
                return;
            }

            // The counter goes back to 0, so any count beyond the delay is dropped.
            this.tickCounter = 0;
            this.dataOffset = (this.sheet.frameOffsets[this.state + 1] + this.frameIndex) * 4;
            this.frameIndex++;
            if (this.frameIndex < this.sheet.frameOffsets[this.state]) {
                this.sheet.setFrame(this.state, this.frameIndex);
                this.currentFrame = SpriteSheet.frame;
                return;
            }

            // Animation wrapped around to its first frame
            this.frameIndex = 0;
            // finished stays true until setState switches to a different state.
            this.finished = true;
            this.sheet.setFrame(this.state, this.frameIndex);
            this.currentFrame = SpriteSheet.frame;
        } catch (Exception ignored) {
        }
    }

    public int getFrameWidth() {
        return this.sheet.frameData[this.currentFrame << 2] & 255;
    }

    public int[] getBounds() {
        int flags = 0;
        // The frame number byte times 4 indexes frameData, and the mask keeps the index below
        // 4096.
        int frameRef = (this.sheet.frameRecords[(this.sheet.frameOffsets[this.state + 1] + this.frameIndex) * 4] & 255) * 4 & 4095;
        int width = this.sheet.frameData[frameRef + 0] & 255;
        int height = this.sheet.frameData[frameRef + 1] & 255;
        byte offsetX = this.sheet.frameData[frameRef + 2];
        byte offsetY = this.sheet.frameData[frameRef + 3];
        if ((flags & 1) != 0) {
            this.bounds[0] = this.posX + offsetX - width;
            this.bounds[2] = this.posX + offsetX;
        } else {
            this.bounds[0] = this.posX - offsetX;
            this.bounds[2] = this.posX - offsetX + width;
        }

        if ((flags & 2) != 0) {
            this.bounds[1] = this.posY + offsetY - height;
            this.bounds[3] = this.posY + offsetY;
        } else {
            this.bounds[1] = this.posY - offsetY;
            this.bounds[3] = this.posY - offsetY + height;
        }

        return this.bounds;
    }

    /**
     * Without a tick the frame is only reselected, so currentFrame is not refreshed.
     */
    public void draw(int viewX, int viewY, int drawFlags, boolean tick) {
        if (tick) {
            this.update(tick);
        } else {
            this.sheet.setFrame(this.state, this.frameIndex);
        }

        // A one-shot animation is hidden once it has finished
        if (!this.oneShot || !this.finished) {
            if (this.overrideFlags != 0) {
                // A nonzero overrideFlags replaces the flags passed in by the caller.
                drawFlags = this.overrideFlags;
            }

            this.sheet.drawFrame(-1, this.posX - viewX, this.posY - viewY, drawFlags);
        }
    }
}
