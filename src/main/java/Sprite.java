/**
 * Models one level object. init gives each kind its flag bits, animation range, speed and facing;
 * update animates, moves and culls it each frame; checkCollision tests it against the player's box
 * and returns a score or a negative code; draw blits the current frame through
 * ResourceReader.drawImage. Among the flag bits, 0x20 is set once shots run out, 0x10 makes a
 * touch clear all flags and return a code, 8 allows stomping and shooting for points, 0x40 makes
 * touching harmless, 4 stops movement, 2 walks the ground and 0x80 or 0x100 bob.
 */
public final class Sprite {
    public int flags;

    public int x;

    public int y;

    public int width;

    public int height;

    public int frame;

    public int typeIndex;

    public int kind;

    public int firstFrame;

    public int lastFrame;

    public int stillFrame;

    public int velocityX;

    public int velocityY;

    public int flipped;

    public int objectIndex;

    public int shots;

    public int cooldown;

    public int bobOffset;

    public int bobVelocity;

    public int bobStep = 1;

    /**
     * targetX decides facing for kinds below 10 other than 6: a target to the left makes velocityX
     * negative and clears flipped; otherwise flipped is 2.
     */
    public final void init(final int targetX, final int x, final int y, final int width, final int height, final int typeIndex, final int kind, final int objectIndex) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.typeIndex = typeIndex;
        this.kind = kind;
        this.objectIndex = objectIndex;

        velocityX = 0;
        velocityY = 0;
        firstFrame = 0;
        lastFrame = 3;
        stillFrame = -1;

        shots = 1;
        cooldown = 0;
        flipped = 0;

        // flags values are sums of those bits, for example 10 = 8|2, 264 = 256|8 and 148 =
        // 128|16|4.
        switch (this.kind) {
            case 0:
            case 2:
                flags = 10;
                stillFrame = 4;
                // Screens wider than 101 pixels give speed 5, and others give 4.
                velocityX = GameCanvas.screenWidth > 101 ? 5 : 4;
                break;

            case 1:
                flags = 264;
                stillFrame = 4;
                velocityX = 4;
                break;

            case 6:
                flags = 68;
                lastFrame = 2;
                break;

            case 4:
                flags = 1;
                lastFrame = 2;
                velocityX = 4;
                break;

            case 10:
                flags = 1;
                velocityY = 3;
                lastFrame = 0;
                break;

            case 3:
            case 8:
                flags = 264;
                stillFrame = 0;
                velocityX = GameCanvas.screenWidth > 101 ? 5 : 4;
                break;

            case 9:
                flags = 264;
                stillFrame = 0;
                velocityX = GameCanvas.screenWidth > 101 ? 5 : 4;
                lastFrame = 1;
                break;

            case 7:
                flags = 10;
                lastFrame = 1;
                stillFrame = 1;
                shots = 2;
                velocityX = 2;
                break;

            case 5:
                flags = 1;
                velocityY = GameCanvas.screenHeight <= 112 ? 2 : 4;
                velocityX = ResourceReader.nextRandom() & 3;
                break;

            case 23:
                flags = 20;
                lastFrame = 1;
                break;

            case 24:
                flags = 20;
                firstFrame = 2;
                lastFrame = 4;
                break;

            case 25:
                flags = 148;
                lastFrame = 0;
                break;

            case 26:
                flags = 148;
                firstFrame = 1;
                lastFrame = 1;
                break;

            case 27:
                flags = 148;
                firstFrame = 2;
                lastFrame = 4;
                break;

            case 28:
                flags = 148;
                firstFrame = 5;
                lastFrame = 7;
                break;

            default:
                break;
        }
        frame = firstFrame;

        // When viewY is negative, horizontal movers that are not also moving vertically
        // gain 2 speed, before the facing sign is applied.
        if (ResourceReader.viewY < 0 && velocityX != 0 && velocityY == 0) {
            velocityX += 2;
        }
        if (this.kind < 10 && this.kind != 6) {
            if (targetX < x) {
                velocityX = -velocityX;
                flipped = 0;
            } else {
                flipped = 2;
            }
        }
    }

    public final int checkCollision(int playerX, int playerY, int playerW, int playerH, final int invincible, final boolean byShot) {
        if ((flags & 0x20) != 0) {
            return 0;
        }
        // While cooldown is above 0, each call counts it down and reports no hit. This gives a few
        // calls of grace after a stomp that did not finish the sprite.
        if (cooldown > 0) {
            cooldown--;
            return 0;
        }

        // The player's box shrinks by 5 pixels on each side and by 4 at top and bottom. The
        // sprite's box is inset by 5 on the left, 4 at the top, 15 on the right and 8 at the
        // bottom. Example: a 20x24 player at (100,50) tests as 10x16 at (105,54). Touching edges
        // count as a hit, since every test is strict.
        playerX += 5;
        playerY += 4;
        playerW -= 10;
        playerH -= 8;

        if (playerX + playerW < x + 5) {
            return 0;
        }
        if (playerY + playerH < y + 4) {
            return 0;
        }
        if (x + (width - 15) < playerX) {
            return 0;
        }
        if (y + (height - 8) < playerY) {
            return 0;
        }

        if ((flags & 0x10) != 0) {
            if (byShot) {
                return 0;
            }
            flags = 0;
            // Kinds 25 to 28 return 100 to 400 (kind 27 gives (1+2)*100 = 300), kind 23 returns -2
            // and any other kind -3.
            if (kind >= 25) {
                return (1 + (kind - 25)) * 100;
            }
            return kind == 23 ? -2 : -3;
        }

        // Without bit 8, a shot returns -1 and scores nothing. Kinds with 0x40 return 0 on touch,
        // and otherwise a touch returns -1 unless the player is invincible.
        if ((flags & 8) == 0) {
            if (byShot) {
                return -1;
            }
            if ((flags & 0x40) != 0) {
                return 0;
            }
            return invincible == 0 ? -1 : 0;
        }

        // A shot costs one of shots and scores 50; the last shot sets 0x20.
        if (byShot) {
            if (--shots <= 0) {
                flags |= 0x20;
            }
            return 50;
        }

        // A stomp counts when the player's shrunk bottom plus 4 is at or above two-thirds of the
        // sprite's height. Each stomp raises stompCombo by 25 first, so the first stomp gives
        // 75+25 = 100.
        if (playerY + playerH + 4 <= y + height - height / 3) {
            if (--shots <= 0) {
                flags |= 0x20;
            } else {
                cooldown = 5;
            }
            ResourceReader.stompCombo += 25;
            return 75 + ResourceReader.stompCombo;
        }
        return invincible == 0 ? -1 : 0;
    }

    public final void update(final int cameraX, final int cameraY) {
        if ((flags & 0x20) != 0) {
            // Once 0x20 is set, the sprite shows stillFrame and drops 8 pixels per update, without
            // animating, moving sideways or being culled.
            frame = stillFrame;
            y += 8;
            return;
        }
        frame++;
        if (frame > lastFrame) {
            frame = firstFrame;
        }
        // Culled once it is more than one screen plus 32 pixels left of the camera, or one screen
        // plus 64 right of it. Example: with a 128-pixel screen and cameraX 500, it stays while x
        // + width is at least 340 and x is at most 692.
        if (x + width < cameraX - GameCanvas.screenWidth - 32 || x > cameraX + GameCanvas.screenWidth + 64) {
            flags = 0;
            return;
        }

        if ((flags & 4) == 0) {
            int nextX = x + velocityX;
            final int nextY = y + velocityY;
            final int centerX = nextX + width / 2;
            // when flipped, track the leading (right) edge
            if (flipped == 2) {
                nextX += width;
            }
            // A ground walker moves only while its next bottom edge lies exactly on the ground
            // under its centre and its leading edge is not on a hazard. Otherwise it turns round
            // and skips this frame's move.
            if ((flags & 2) != 0) {
                final int floorY = ResourceReader.groundAt(centerX);
                if (nextY + height != floorY || ResourceReader.isHazard(nextX, floorY)) {
                    velocityX = -velocityX;
                    flipped ^= 2;
                    return;
                }
            } else if (kind == 10) {
                // Kind 10 bounces vertically. Landing stops it and places dust 7 pixels above the
                // ground at x + 18. Once its bottom passes above -2 it falls at 3, and falling
                // adds 2 each frame. When it is still or rising slowly, it speeds upward by 1 on
                // frames where timeLeft is a multiple of 4, up to -3.
                if (nextY + height >= ResourceReader.groundAt(centerX) && velocityY > 0) {
                    velocityY = 0;

                    ResourceReader.dustTimer = 0;
                    ResourceReader.dustY = ResourceReader.groundAt(centerX) - 9 + 2;
                    ResourceReader.dustX = x + 18;
                } else if (nextY + height < -2 && velocityY < 0) {
                    velocityY = 3;
                } else {
                    if (velocityY > 0) {
                        velocityY += 2;
                    }
                    if (velocityY <= 0 && velocityY > -3 && (ResourceReader.timeLeft & 3) == 0) {
                        velocityY--;
                    }
                }
            }
            if (flipped == 2) {
                x = nextX - width;
            } else {
                x = nextX;
            }
            y = nextY;
        }
        if ((flags & 0x180) != 0) {
            // From 0 with step 1, bobVelocity goes 1, 2, 3, 4; then the step flips and it falls
            // back to -4, so it swings between -4 and 4. bobOffset adds it up.
            bobVelocity += bobStep;
            bobOffset += bobVelocity;
            if (bobVelocity > 3 || bobVelocity < -3) {
                bobStep = -bobStep;
            }
        }
    }

    public final void draw(final int cameraX, final int cameraY, final PaletteImage image) {
        int drawY = y;
        if ((flags & 0x100) != 0) {
            drawY -= bobOffset / 2;
        } else if ((flags & 0x80) != 0) {
            drawY -= bobOffset;
        }

        if (kind == 10) {
            ResourceReader.drawImage(image, x - cameraX, drawY - cameraY, frame * width, 0, width, height, flipped);
            // Above a kind 10 sprite, 12-pixel rows taken from below its frames in the image are
            // stacked up to the top of the screen.
            int rowY = drawY - cameraY;
            while (rowY > 0) {
                rowY -= 12;
                ResourceReader.drawImage(image, x - cameraX, rowY, 0, height, image.getWidth(), 12, flipped);
            }
            return;
        }
        ResourceReader.drawImage(image, x - cameraX, drawY - cameraY, frame * width, 0, width, height, flipped);
    }
}
