/**
 * Holds one actor's tile position, pixel offset within a 16-pixel tile, stats and short-lived
 * display timers, and moves it one step at a time. moveAndInteract adds a pixel delta to the
 * offsets and crosses into the neighbouring tile only when that tile's value in
 * GameScreen.mapTiles is above 2 or the actor's type is 20; otherwise that axis's step is undone.
 * For a Wizard it then wraps at the map edges, reloads the map, actors and item grid, and picks up
 * any item on its tile, changing inventory, HP, MP and the popup text or number. updateTimers must
 * run once per frame for those popups to expire, and the move returns a facing code.
 */
class Entity {
    GameScreen screen;
    String message = "";
    /**
     * Negative while message is shown; updateTimers adds 2 per call, so -17 climbs to 1 after nine
     * calls and the text is cleared on the tenth.
     */
    byte messageTimer;
    int facing;
    int tileX;
    int tileY;
    /**
     * Pixel offset inside the current tile; moveAndInteract keeps it within 0..15 as long as each
     * step is smaller than 16.
     */
    int offsetX;
    int offsetY;
    int screenX;
    int screenY;
    /**
     * Sign of the last accepted step on each axis; set to 0 when that axis was blocked, which
     * feeds the facing code returned by moveAndInteract.
     */
    int dirX;
    int dirY;
    int projX;
    int projY;
    int projDx;
    int projDy;
    int respawnTimer;
    int level;
    int animStep;
    int animation;
    int state;
    int type;
    int experience;
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    int reach;
    int chargeTime;
    int chargeTimer;
    int hpRegenAmount;
    int hpRegenInterval;
    int hpRegenTimer;
    int mpRegenAmount, mpRegenInterval;
    int mpRegenTimer, luck;
    int restTimer;
    int speed;
    int restTime, rank;
    int animSetIndex;
    boolean mirrored;
    /**
     * Number shown while damageTimer is negative; item pickups also put the healed HP or restored
     * MP here.
     */
    int pendingDamage;
    byte damageTimer;
    /**
     * Set to 1 on any pickup and to 3 for an MP pickup.
     */
    byte pendingEffect;
    int projStep;
    int stunTimer;
    int[] statusTimers = new int[5];
    int[] statusChances = new int[7];
    int tickTimer;
    int dropChance;
    boolean visible;

    Entity(GameScreen world) {
        this.screen = world;
        facing = 6;
        visible = false;
        level = 1;
        chargeTime = 500;
        chargeTimer = 0;
        luck = 0;
        restTimer = 0;
        reach = 1;
        speed = 2;
        restTime = 80;
        maxHp = 500;
        hp = maxHp;
        projX = -1;
        projY = -1;
        dirX = 1;
        dirY = 0;
    }

    /**
     * Resets only the status timers; statusChances, stats and offsets keep their values.
     */
    final void setPosition(int tx, int ty, int actorType, int startState, int animSet) {
        tileX = tx;
        tileY = ty;
        type = actorType;
        state = startState;
        animSetIndex = animSet;
        for (int i=0;i<statusTimers.length;++i)
            statusTimers[i] = 0;
    }

    final void updateTimers() {
        if (damageTimer < 0) {
            damageTimer += 2;
        } else if (damageTimer > 0) {
            damageTimer = 0;
            pendingDamage = 0;
        }

        if (messageTimer < 0) {
            messageTimer += 2;
        } else if (messageTimer > 0) {
            messageTimer = 0;
            message = "";
        }

    }

    /**
     * Returns 0 for non-Wizard actors, otherwise a code from the final dirX/dirY pair, or the
     * current facing when both are 0.
     */
    final int moveAndInteract(int dx, int dy) {
        int mapDeltaX = 0;
        int mapDeltaY = 0;
        boolean mapChanged = false;
        offsetX += dx;
        offsetY += dy;
        dirX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        dirY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        if (offsetX < 0) {
            if (type == 20 || GameScreen.mapTiles[tileX - 1][tileY] > 2) {
                // Example: offsetX 14 with dx 3 gives 17; if the tile to the right is passable
                // this becomes 1 on tileX+1, otherwise it goes back to 14 and dirX becomes 0.
                offsetX += 16;--tileX;
            } else {
                offsetX -= dx;
                dirX = 0;
            }
        } else if (offsetX >= 16) {
            if (type == 20 || GameScreen.mapTiles[tileX + 1][tileY] > 2) {
                offsetX += -16;++tileX;
            } else {
                offsetX -= dx;
                dirX = 0;
            }
        }

        if (offsetY < 0) {
            if (type == 20 || GameScreen.mapTiles[tileX][tileY - 1] > 2) {
                offsetY += 16;--tileY;
            } else {
                offsetY -= dy;
                dirY = 0;
            }
        } else if (offsetY >= 16) {
            if (type == 20 || GameScreen.mapTiles[tileX][tileY + 1] > 2) {
                offsetY += -16;++tileY;
            } else {
                offsetY -= dy;
                dirY = 0;
            }
        }

        // Only the player changes maps and collects items.
        if (!(this instanceof Wizard)) return 0;

        // Walking off the edge moves the player to the neighbouring map
        if (tileX < 2) {
            mapChanged = true;
            tileX = 27;
            mapDeltaX = -1;
        } else if (tileX > 27) {
            mapChanged = true;
            tileX = 2;
            mapDeltaX = 1;
        } else if (tileY < 2) {
            mapChanged = true;
            tileY = 27;
            mapDeltaY = -1;
        } else if (tileY > 27) {
            mapChanged = true;
            tileY = 2;
            mapDeltaY = 1;
        }

        if (mapChanged) {
            GameScreen.mapX += mapDeltaX;
            GameScreen.mapY += mapDeltaY;
            GameScreen.loadMapRecord(GameScreen.mapX, GameScreen.mapY);
            GameScreen.spawnActors();
            GameScreen.items = null;
            // The old map's item list is dropped, so every grid cell is reset to -1 to avoid
            // pointing into it.
            for (int row = GameScreen.itemGrid.length; --row >= 0;)
            for (int col = GameScreen.itemGrid[row].length; --col >= 0;)
                GameScreen.itemGrid[row][col] = -1;
        }

        StatusEffect entry = null;
        byte itemIndex;
        if ((itemIndex = GameScreen.itemGrid[tileX][tileY]) != -1) {
            entry = GameScreen.items[itemIndex];
            byte kind = entry.kind;
            // A full inventory of 10 blocks only kinds 0 and 1; kinds 2 and 3 are used up at once
            // and never stored.
            if (Wizard.inventory.length < 10 || kind == 2 || kind == 3) {
                MainCanvas.playMusic((byte)2);
                pendingEffect = 1;
                switch (kind) {
                    case 0:
                        message = GameScreen.weaponNames[entry.nameIndex];
                        messageTimer = -17;
                        break;
                    case 1:
                        message = GameScreen.accessoryNames[entry.nameIndex];
                        messageTimer = -17;
                        break;
                    case 2:
                        // Example: maxHp 500 heals 100; pendingDamage shows the full 100 even when
                        // hp is capped lower.
                        int healAmount = maxHp / 5;
                        hp += healAmount;
                        if (hp > maxHp) hp = maxHp;
                        pendingDamage = healAmount;
                        damageTimer = -17;
                        break;
                    case 3:
                        int mpAmount = maxMp / 4;
                        mp += mpAmount;
                        if (mp > maxMp) mp = maxMp;
                        pendingDamage = mpAmount;
                        pendingEffect = 3;
                        damageTimer = -17;
                }

                if (kind == 0 || kind == 1) {
                    Wizard.inventory = StatusEffect.append(Wizard.inventory, entry);
                    if (kind == 1) {
                        // For kind 1 the item's nameIndex offset by 2 selects an equipment slot,
                        // which is filled only if it is empty (-1).
                        int slotIdx = 2 + Wizard.inventory[Wizard.inventory.length - 1].nameIndex;
                        if (Wizard.slots[slotIdx] == -1)
                            GameScreen.equipNext(true, slotIdx);
                    }
                }

                GameScreen.itemGrid[tileX][tileY] = -1;
                // Removing entry itemIndex shifts later entries down by one, so grid values above
                // it are decremented; for example, removing index 2 turns a stored 4 into 3.
                GameScreen.items = StatusEffect.removeAt(GameScreen.items, itemIndex);
                for (int row = GameScreen.itemGrid.length; --row >= 0;)
                for (int col = GameScreen.itemGrid[row].length; --col >= 0;)
                    if (GameScreen.itemGrid[row][col] != -1 && GameScreen.itemGrid[row][col] > itemIndex)
                        --GameScreen.itemGrid[row][col];
            } else {
                // The item stays on the ground and a message is shown.
                message = GameScreen.texts[1];
                messageTimer = -17;
                MainCanvas.playMusic((byte)6);
            }
        }

        if (dirX < 0 && dirY == 0) return 9;
        if (dirX < 0 && dirY < 0) return 1;
        if (dirX == 0 && dirY < 0) return 5;
        if (dirX < 0 && dirY > 0) return 8;
        if (dirX > 0 && dirY < 0) return 4;
        if (dirX == 0 && dirY > 0) return 10;
        if (dirX > 0 && dirY > 0) return 2;
        if (dirX > 0 && dirY == 0) return 6;
        return facing;
    }
}
