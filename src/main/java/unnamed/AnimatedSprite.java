package unnamed;

/**
 * Frame durations are in ms. A frameDelay of 65535 means a non-looping sequence is holding its
 * last frame. Every applyFrame moves the sprite by the frame's dx and dy, so applying a frame
 * twice moves it twice.
 */
public class AnimatedSprite extends Entity {
    public Section[] animations;
    public SpriteSheet sheet = null;
    public int startAnim;
    public int currentAnim;
    public int frameIndex;
    public long frameTimer;
    public int frameDelay;

    public AnimatedSprite(int x, int y, byte dir) {
        super(x, y, dir);
        animations = null;
    }

    /**
     * Determines if current animation sequence has completed playback.
     *
     * An animation is considered finished when a non-looping sequence
     * has reached the end of its frames.
     *
     * @return True if animation has completed playback, false if still playing
     */
    public final boolean isFinished() {
        // Looping sequences wrap to frame 0 and so never report finished.
        return frameDelay == 65535;
    }

    public void reset() {
        state = 0;
        setAnim(startAnim);
    }

    /**
     * Updates sprite animation based on current state.
     *
     * Only the default rest state is animated here. For all other states,
     * this method does nothing.
     *
     * @param dt Time elapsed since last frame, in milliseconds
     */
    public void update(long dt) {
        // no animation if sprite is in action state
        if (state != 0) {
            return;
        }

        animate(currentAnim, dt);
    }

    /**
     * Sets the current animation for this sprite.
     */
    public final void setAnim(int anim) {
        currentAnim = anim;
        frameIndex = 0;
        frameTimer = 0;

        // This also replaces a 65535 hold with frame 0's duration and applies frame 0's offset at
        // once.
        applyFrame();
    }

    /**
     * Sets animation to the last frame of the current sequence.
     */
    public final void gotoLastFrame() {
        Section seq;

        seq = animations[currentAnim];
        frameIndex = seq.count - 1;

        applyFrame();
    }

    /**
     * Advances to the next frame in the current animation sequence.
     */
    public final boolean advanceFrame() {
        Section seq;

        frameIndex++;

        seq = animations[currentAnim];
        if (frameIndex == seq.count) {
            if (!seq.loops) {
                frameIndex = seq.count - 1;
                frameDelay = 65535;
                return false;
            } else {
                frameIndex = 0;
            }
        }

        applyFrame();
        return true;
    }

    /**
     * Updates sprite position and animation based on elapsed time and animation sequence.
     */
    public final boolean animate(int animIndex, long dt) {
        Section seq;

        if (currentAnim != animIndex) {
            currentAnim = animIndex;
            // Index -1 and delay 0 make frame 0 apply on this same call, whatever dt is.
            frameIndex = -1;
            frameDelay = 0;
            frameTimer = 0;
        }

        // Check if animation has ended
        if (frameDelay == 65535) {
            return false;
        }

        frameTimer += dt;

        // At most one frame advances per call. applyFrame zeroes the timer, so with 100 ms frames
        // a dt of 250 advances one frame and drops the remaining 150 ms.
        if (frameTimer >= frameDelay) {
            frameIndex++;
            seq = animations[currentAnim];

            // check if we reached the end of the animation sequence
            if (frameIndex == seq.count) {
                if (!seq.loops) {
                    // hold on the last frame (without repeating the animation)
                    frameIndex = seq.count - 1;
                    frameDelay = 65535;
                    return false;
                }

                frameIndex = 0;
            }

            applyFrame();
            return true;
        }

        return false;
    }
 
    /**
     * Sets animation to the final frame of the current sequence.
     *
     * This method sets the current frame to the last frame of the
     * sequence and then calls applyFrame().
     */
    public final void jumpToLastFrame() {
        Section seq = animations[currentAnim];
        frameIndex = seq.count - 1;

        applyFrame();
    }

    /**
     * Applies the current animation frame.
     *
     * Loads the frame's duration, resets the frame timer and moves the sprite
     * by the frame's offset, mirrored horizontally when facing left.
     */
    public void applyFrame() {
        AnimationFrame frame;
        Section seq = animations[currentAnim];

        frame = seq.entries[frameIndex];

        frameDelay = frame.duration;
        frameTimer = 0;

        if ((facing & 1) != 0) {
            posX -= frame.dx;
        } else {
            posX += frame.dx;
        }

        posY += frame.dy;
    }

    /**
     * Draws the current animation frame to the screen at the specified position.
     */
    public void draw(Camera camera) {
        int i;
        int imageID;
        int x;
        AnimationFrame frame;
        Section seq;

        if (sheet == null) {
            return;
        }

        seq = animations[currentAnim];
        frame = seq.entries[frameIndex];

        int part;
        byte dx;
        byte dy;

        for (i = 0; i < frame.valueCount; i++) {
            part = frame.values[i];
            // Each part packs the image id in bits 0 to 7 and signed dx and dy in bits 8 to 15 and
            // 16 to 23.
            imageID = (part & 0xFF);
            dx = (byte) ((part >> 8) & 0xFF);    
            dy = (byte) ((part >> 16) & 0xFF);

            x = posX + dx;

            if ((facing & 1) != 0) {
                // Mirroring flips the part around posX. For example, dx 4 and width 10 draw from
                // posX - 14, so the right edge sits at posX - 4.
                x = posX - (dx + sheet.widths[imageID]);
            }

            sheet.drawFrame(imageID, x, posY + dy, facing, camera);
        }
    }

    /**
     * Sets animation to specified frame and applies frame data.
     */
    public final void setFrame(int index) {
        frameIndex = index;
        applyFrame();
    }
}
