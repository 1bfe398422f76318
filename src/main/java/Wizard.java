/*
 * Runs the player's wizard: static fields hold spell timers, costs, equipment and the bonuses
 * derived from it, shared by every instance and reset by the constructor. The game calls
 * startSpell to begin a melee swing (states 1 and 2) or one of three spells (states 3 area, 4
 * bolts, 5 channel). update runs down timers and applies periodic effects, updateActions resolves
 * the current state against screen.actors, and render draws the matching effect. recalcBonuses
 * must run after slots or inventory change, and only while the static arrays exist.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Wizard extends Entity
{
	/**
	 * Timers count down by frameStep per call; castTimer bounds the area spell, whose cooldown
	 * starts only when the cast ends.
	 */
	static int castDuration = 1000, castTimer = 0, areaCooldown = 1500, areaCooldownTimer = 0, areaCost;
	static int boltCooldown = 1000, boltCooldownTimer = 0, boltCost;
	/**
	 * Positions of three bolts: bolt 0 moves only vertically, bolt 2 only horizontally, bolt 1
	 * both.
	 */
	static int[] boltX = new int[3];
	static int[] boltY = new int[3];
	static int channelDuration = 1500, channelTimer = 0, channelCooldown = 6000;
	static int channelCooldownTimer = 0, channelCost;
	static int spellPoints;
	static byte[] spellLevels;
	/**
	 * Five equipment slots holding inventory indices, -1 when empty; slots 0 and 1 feed the two
	 * weapon rows.
	 */
	static byte[] slots;
	static StatusEffect[] inventory;
	static int armor;
	static int healthRegen;
	static int manaRegen;
	/**
	 * Per hand: [0] bonus damage, [1] effect id, [2] effect level used as a percentage or chance.
	 */
	static int[][] weaponStats;
	/**
	 * Per spell, summed from items whose statusId is 2, 3 or 4.
	 */
	static int[] spellBonus;
	/**
	 * Per statusId 5 to 9, the highest item level found.
	 */
	static int[] resistances;
	static Random rng = null;
	int frameStep = 100;
	static int tickCounter;
	static Entity target;
	/**
	 * Picks which weaponStats row a swing uses; flips after each resolved swing.
	 */
	static boolean alternate = false;
	
	Wizard(GameScreen screen)
	{
		super(screen);
		screenX = -1;
		screenY = -1;
		// Shares the screen's generator, so every roll here, including render's, draws from one
		// sequence.
		rng = screen.random;
		
		level = 1;
		hp = maxHp = 100 + 25 * (level - 1);
		mp = maxMp = 20 * level;
		// Must follow the level assignment since spellCost reads it; at level 1 the costs are 6, 5
		// and 10.
		areaCost = spellCost(0);
		boltCost = spellCost(1);
		channelCost = spellCost(2);
		mpRegenAmount = 1;
		mpRegenInterval = 1000;
		mpRegenTimer = 100;
		hpRegenAmount = 1;
		hpRegenInterval = 1000;
		hpRegenTimer = 500;
		chargeTime = 1000;
		chargeTimer = 1000;
		
		inventory = new StatusEffect[2];
		slots = new byte[5];
		inventory[0] = new StatusEffect((byte)0, (byte)0, (byte)1, 1, 0);
		inventory[0].equipped = true;
		inventory[1] = new StatusEffect((byte)0, (byte)0, (byte)1, 1, 0);
		inventory[1].equipped = true;
		slots[0] = 0;
		slots[1] = 1;
		slots[2] = -1;
		slots[3] = -1;
		slots[4] = -1;
		
		spellPoints = 1;
		spellLevels = new byte[3];
		spellLevels[0] = spellLevels[1] = spellLevels[2] = 0;
		armor = 0;
		healthRegen = 0;
		manaRegen = 0;
		weaponStats = new int[2][3];
		spellBonus = new int[3];
		resistances = new int[5];
		
		// Must come after the arrays above are allocated, because it clears and refills them.
		recalcBonuses();
	}
	
	public final void update()
	{
		// Live entity update
		if((areaCooldownTimer -= frameStep) < 0) areaCooldownTimer = 0;
		// Clamped at zero so startSpell's "<= 0" ready checks hold.
		if((boltCooldownTimer -= frameStep) < 0) boltCooldownTimer = 0;
		if((channelCooldownTimer -= frameStep) < 0) channelCooldownTimer = 0;
		if(stunTimer > 0) stunTimer -= 100;
		// A stun that ran below zero returns to state 0; one that lands exactly on zero is caught
		// below and goes to state 10.
		if(stunTimer < 0 && state == -1)
		{
			state = 0;
		}
		
		// State -100 freezes both regeneration timers.
		if(state != -100)
		{
			mpRegenTimer -= frameStep;
			hpRegenTimer -= frameStep;
		}
		if(stunTimer <= 0 && state == -1)
		{
			state = 10;
		}
		for(int i = 0; i < screen.statusDurations.length; i++)
		{
			// Clearing negatives before the decrement means a timer that overshoots shows a
			// negative value for one call.
			if(statusTimers[i] < 0) statusTimers[i] = 0;
			if(statusTimers[i] > 0) statusTimers[i] -= 100;
		}
		// Status 3 forces state -1 every call, which also blocks health regeneration in
		// updateActions.
		if(statusTimers[3] > 0) state = -1;
		// Every 800 units, which is eight calls at frameStep 100.
		if((tickCounter += frameStep) >= 800)
		{
			if(statusTimers[1] > 0)
			{
				int damage;
				// One percent of maxHp, at least 1: maxHp 250 gives 2, maxHp 100 gives 1.
				if((damage = maxHp / 100) <= 0) damage = 1;
				screen.applyDamage(damage, this, null);
				tickTimer = 0;
			}
			hp += healthRegen;
			mp += manaRegen;
			if(hp > maxHp) hp = maxHp;
			if(mp > maxMp) mp = maxMp;
			tickCounter = 0;
		}
	}
	
	final void updateActions()
	{
		if(state == -100) return;
		
		// Regenerate health when its timer runs out
		if(hpRegenTimer <= 0 && statusTimers[3] <= 0)
		{
			hpRegenTimer = hpRegenInterval;
			// Gain is skipped, not capped, if it would pass the maximum: hp 99 of 100 with amount
			// 2 gains nothing.
			if(hp + hpRegenAmount <= maxHp) hp += hpRegenAmount;
		}
		// Regenerate mana when its timer runs out
		if(mpRegenTimer <= 0)
		{
			mpRegenTimer = mpRegenInterval;
			if(mp + mpRegenAmount <= maxMp) mp += mpRegenAmount;
		}
		
		if(state == 1 || state == 2)
		{ // Melee attack
			// Hits resolve once, on the last frame of the swing animation.
			if(animStep >= screen.animSets[animSetIndex].animations[animation].length - 1)
			{
				for(int index = 0; index < screen.actors.length; index++)
				{
					target = screen.actors[index];
					if(target == null || target.state == -100) continue;
					
					int dx = target.screenX - screenX;
					int dy = target.screenY - screenY;
					boolean inRange;
					// Hit box extends 55 sideways and 35 vertically toward the facing, 8 behind;
					// facing bits are 1 up, 2 down, 4 right, 8 left, so only the four diagonals
					// can hit.
					if((inRange = (facing == 9 && dx <= 8 && dx >= -55 && dy <= 8 && dy >= -35)
					? true
					: (facing == 5 && dx >= -8 && dx <= 55 && dy <= 8 && dy >= -35)
					? true
					: (facing == 10 && dx <= 8 && dx >= -55 && dy >= -8 && dy <= 35)
					? true
					: (facing == 6 && dx >= -8 && dx <= 55 && dy >= -8 && dy <= 35)))
					{
						int power = rollPower();
						int roll = 0;
						int damage = power + weaponStats[(alternate) ? 1 : 0][0];
						// Effect 0 heals and 1 restores mana by level percent of damage: damage 10
						// at level 20 gives 2; effects 5 to 9 instead roll level as a percent
						// chance to inflict a status.
						if(weaponStats[(alternate) ? 1 : 0][1] == 0)
						{
							hp += damage * weaponStats[(alternate) ? 1 : 0][2] / 100;
							if(hp > maxHp) hp = maxHp;
						}
						else if(weaponStats[(alternate) ? 1 : 0][1] == 1)
						{
							mp += damage * weaponStats[(alternate) ? 1 : 0][2] / 100;
							if(mp > maxMp) mp = maxMp;
						}
						else if((roll = Math.abs(rng.nextInt()) % 100) < weaponStats[(alternate) ? 1 : 0][2])
						{
							switch(weaponStats[(alternate) ? 1 : 0][1])
							{
								case 5:
									screen.applyStatus(1, target);
									break;
								case 6:
									screen.applyStatus(0, target);
									break;
								case 7:
									screen.applyStatus(4, target);
									break;
								case 8:
									screen.applyStatus(3, target);
									break;
								case 9:
									screen.applyStatus(2, target);
									break;
							}
						}
						// Damage lands whatever the effect branch did.
						screen.applyDamage(damage, target, this);
						// Rank 4 targets are not knocked back; others shift by twice the wizard's
						// direction.
						if(target.rank != 4)
						{
							target.offsetX += dirX * 2;
							target.offsetY += dirY * 2;
						}
					}
				}
				state = 0;
				alternate = !alternate;
			}
		}
		else if(state == 3)
		{
			// While castTimer stays positive, every actor within 50 by 25 takes a fresh hit on
			// each call, so a 1000-unit cast hits up to ten times.
			if((castTimer -= frameStep) <= 0)
			{
				areaCooldownTimer = areaCooldown;
				state = 0;
			}
			else
			{
				int index = screen.actors.length;
				
				while(--index >= 0)
				{
					if(screen.actors[index] == null) continue;
					int dx = screenX - screen.actors[index].screenX;
					int dy = screenY - screen.actors[index].screenY;
					int damage = 0;
					int power = 0;
					if(Math.abs(dx) < 50 && Math.abs(dy) < 25)
					{
						screen.applyDamage(damage = spellDamage(0, power = rollPower()), screen.actors[index], this);
						screen.pushActor(-screen.actors[index].dirX, -screen.actors[index].dirY, 2, screen.actors[index]);
						// From spell level 3; at level 3 rolls 0 to 20 succeed, 21 of 100.
						if(spellLevels[0] >= 3 && Math.abs(rng.nextInt() % 100) <= spellLevels[0] * 10 - 10)
						{
							screen.applyStatus(3, screen.actors[index]);
						}
					}
				}
			}
		}
		else if(state == 4)
		{
			// Waits for the cast frame, then pins the animation there while the bolts fly.
			if(animStep < 2) return;
			animStep = 2;
			
			// Only bolt 2's x decides when the spell ends.
			if(boltX[2] > 150 || boltX[2] < 0)
			{
				boltCooldownTimer = boltCooldown;
				state = 0;
			}
			else
			{
				// Move the bolts along the facing direction
				if((facing & 1) > 0)
				{
					boltY[0] -= 5;
					boltY[1] -= 5;
				}
				else if((facing & 2) > 0)
				{
					boltY[0] += 5;
					boltY[1] += 5;
				}
				if((facing & 8) > 0)
				{
					boltX[1] -= 10;
					boltX[2] -= 10;
				}
				else if((facing & 4) > 0)
				{
					boltX[1] += 10;
					boltX[2] += 10;
				}
				
				int index = screen.actors.length;
				int damage;
				while(--index >= 0)
				{
					for(int bolt = 0; bolt < 3; bolt++)
					{
						// Each bolt tests independently, so one actor can be hit by several bolts
						// in a call and again on later calls while overlapping.
						if(screen.actors[index] != null && Math.abs(boltX[bolt] - screen.actors[index].screenX) < 18 &&
							Math.abs(boltY[bolt] - screen.actors[index].screenY) < 18)
						{
							screen.applyDamage(damage = spellDamage(1, rollPower()), screen.actors[index], this);
							// At level 2 the threshold is 35, so 36 of 100 rolls succeed.
							if(spellLevels[1] >= 2 && Math.abs(rng.nextInt() % 100) <= spellLevels[1] * 10 + 15)
							{
								screen.applyStatus(1, screen.actors[index]);
							}
							if(spellLevels[1] >= 3 && Math.abs(rng.nextInt() % 100) <= spellLevels[1] * 10 + 10)
							{
								screen.applyStatus(4, screen.actors[index]);
							}
						}
					}
				}
			}
		}
		else if(state == 5)
		{
			animStep = 2;
			// Damage is dealt once when the channel ends, split evenly among nearby actors not in
			// state -100: level 1, spell level 0 gives 7, so three targets take 2 each.
			if((channelTimer -= frameStep) <= 0)
			{
				channelCooldownTimer = channelCooldown;
				state = 0;
				int count = 0;
				int damage = spellDamage(2, rollPower());
				int index;
				for(index = 0; index < screen.actors.length; index++)
				{
					if(screen.actors[index] != null && Math.abs(screen.actors[index].screenX - screenX) < 70 &&
					Math.abs(screen.actors[index].screenY - screenY) < 70 &&
					screen.actors[index].state != -100)
					{
						count++;
					}
				}
				// With no targets nothing is dealt, though the cooldown has already started.
				if(count == 0) return;
				damage /= count;
				for(index = 0; index < screen.actors.length; index++)
				{
					if(screen.actors[index] != null && Math.abs(screen.actors[index].screenX - screenX) < 70 &&
					Math.abs(screen.actors[index].screenY - screenY) < 70)
					{
						screen.applyDamage(damage, screen.actors[index], this);
						if(spellLevels[2] >= 2 && Math.abs(rng.nextInt() % 100) <= spellLevels[2] * 10 + 25)
						{
							screen.applyStatus(2, screen.actors[index]);
						}
						if(spellLevels[2] >= 4 && Math.abs(rng.nextInt() % 100) <= spellLevels[2] * 10 + 20)
						{
							screen.applyStatus(0, screen.actors[index]);
						}
					}
				}
			}
		}
	}
	
	final int startSpell(int action)
	{
		if(state == 0 || state == 10 || state == -1)
		{
			// Melee starts without mana or cooldown checks.
			if(action == 1 || action == 2)
			{
				state = action;
				animStep = 0;
			}
			if(mp > 0)
			{
				if(action == 3)
				{
					if(areaCooldownTimer <= 0)
					{
						// Lacking mana shows text 19 and returns -100; every other outcome,
						// including an unready cooldown, returns 0.
						if(mp < areaCost)
						{
							pendingEffect = 1;
							message = screen.texts[19];
							messageTimer = -17;
							return -100;
						}
						mp -= areaCost;
						state = action;
						castTimer = castDuration;
					}
				}
				else if(action == 4)
				{
					if(boltCooldownTimer <= 0)
					{
						if(mp < boltCost)
						{
							pendingEffect = 1;
							message = screen.texts[19];
							messageTimer = -17;
							return -100;
						}
						mp -= boltCost;
						state = action;
						// All bolts start at the wizard, 12 above its position.
						for(int i = 0; i < 3; i++)
						{
							boltX[i] = screenX;
							boltY[i] = screenY - 12;
						}
					}
				}
				else if(action == 5 && channelCooldownTimer <= 0)
				{
					if(mp < channelCost)
					{
						pendingEffect = 1;
						message = screen.texts[19];
						messageTimer = -17;
						return -100;
					}
					mp -= channelCost;
					state = action;
					channelTimer = channelDuration;
				}
				if(mp < 0) mp = 0;
			}
		}
		return 0;
	}
	
	final void render(Graphics graphics, int width, int height)
	{
		// Same condition as the melee hit, so the slash shows only on the resolving frame.
		if((state == 1 || state == 2) &&
			animStep >= screen.animSets[animSetIndex].animations[animation].length - 1)
		{
			int arcWidth = 70;
			int offset = 5;
			int rings = 10;
			graphics.setColor(16777215);
			
			if(facing == 9)
			{
				for(int i = 0; i < rings; i++)
				{
					// Ten arcs, each 1 wider, with sweeps growing from 120 to 147 degrees; start
					// angle and sign choose the side.
					graphics.drawArc(screenX - arcWidth / 2 - offset, screenY - 25 - 15, arcWidth, 20, 90, 1 * (120 + i + i + i));
					arcWidth++;
				}
			}
			else if(facing == 5)
			{
				for(int i = 0; i < rings; i++)
				{
					graphics.drawArc(screenX - arcWidth / 2 + offset, screenY - 25 - 15, arcWidth, 20, 90, -1 * (120 + i + i + i));
					arcWidth++;
				}
			}
			else if(facing == 10)
			{
				for(int i = 0; i < rings; i++)
				{
					graphics.drawArc(screenX - arcWidth / 2, screenY - 25, arcWidth, 20, 270, -1 * (120 + i + i + i));
					arcWidth++;
				}
			}
			else if(facing == 6)
			{
				for(int i = 0; i < rings; i++)
				{
					graphics.drawArc(screenX - arcWidth / 2, screenY - 25, arcWidth, 20, 270, 1 * (120 + i + i + i));
					arcWidth++;
				}
			}
		}
		else if(state == 3)
		{
			graphics.setColor(12303291);
			// Seeding with castTimer keeps each frame's arcs repeatable while still changing as
			// the cast counts down; this local shadows the shared rng.
			Random rng = new Random(castTimer);
			int start = rng.nextInt() % 360;
			int arc = rng.nextInt() % 360;
			graphics.drawArc(screenX - 12, screenY - 20, 30, 20, start, arc);
			// A second arc one wider and offset 4 degrees thickens the stroke.
			graphics.drawArc(screenX - 12, screenY - 20, 31, 20, start - 4, arc - 4);
			
			start = rng.nextInt() % 360;
			arc = rng.nextInt() % 360;
			graphics.setColor(11184810);
			graphics.drawArc(screenX - 18, screenY - 30, 45, 30, start, arc);
			
			start = rng.nextInt() % 360;
			arc = rng.nextInt() % 360;
			graphics.setColor(8947848);
			graphics.drawArc(screenX - 24, screenY - 40, 60, 30, start, arc);
			graphics.drawArc(screenX - 24, screenY - 40, 61, 30, start - 4, arc - 4);
		}
		else if(state == 4)
		{
			// Nothing is drawn in this state
		}
		else if(state == 5)
		{
			int startX = screenX;
			int groundY = screenY - 18;
			int jitter = 0;
			int lineY = 0;
			graphics.setColor(16777215);
			
			// During the last 200 units the whole screen is filled instead of drawing the bolt.
			if(channelTimer > 200)
			{
				// Lightning bolt down to the target, then back up
				do
				{
					int prevJitter = jitter;
					// Uses the shared generator, so drawing consumes values from the game's roll
					// sequence.
					jitter = rng.nextInt() % 7;
					int prevY = lineY;
					// Steps down 2 to 21 per segment until near groundY, then climbs back 10 to 29
					// per segment past the top.
					lineY += Math.abs(rng.nextInt() % 20) + 2;
					graphics.drawLine(startX + 3 + prevJitter, prevY, startX + 3 + jitter, lineY);
					graphics.drawLine(startX + 3 + prevJitter, prevY, startX + 3 + jitter + 1, lineY + 1);
				}
				while(lineY <= groundY - 15);
				
				graphics.setColor(13421772);
				do
				{
					int prevJitter = jitter;
					jitter = rng.nextInt() % 10;
					int prevY = lineY;
					lineY -= Math.abs(rng.nextInt() % 20) + 10;
					graphics.drawLine(startX + 3 + prevJitter, prevY, startX + 3 + jitter, lineY);
					graphics.drawLine(startX + 3 + prevJitter, prevY, startX + 3 + jitter + 1, lineY + 1);
				}
				while(lineY >= 0);
			}
			else
			{
				graphics.fillRect(0, 0, width, height);
			}
		}
	}
	
	/**
	 * Everything is zeroed first so removed items leave no leftover bonus.
	 */
	static final void recalcBonuses()
	{
		armor = 0;
		healthRegen = 0;
		manaRegen = 0;
		
		int row = weaponStats.length;
		while(--row >= 0)
		{
			int col = weaponStats[row].length;
			while(--col >= 0) weaponStats[row][col] = 0;
		}
		int slot = spellBonus.length;
		while(--slot >= 0) spellBonus[slot] = 0;
		slot = resistances.length;
		while(--slot >= 0) resistances[slot] = 0;
		
		slot = slots.length;
		while(--slot >= 0)
		{
			if(slots[slot] != -1)
			{
				StatusEffect item = inventory[slots[slot]];
				int hand;
				switch(item.kind)
				{
					case 0:
						hand = 0;
						// Weapons in slots 2 to 4 write hand 0; slots are scanned downward, so
						// slot 0 is written last and wins.
						if(slot == 0) hand = 0;
						else if(slot == 1) hand = 1;
						
						weaponStats[hand][0] = item.amount;
						weaponStats[hand][1] = item.statusId;
						weaponStats[hand][2] = item.level;
						break;
					case 1:
						// Armor sums across items, while regeneration and resistances keep only
						// the highest level.
						armor += item.amount;
						switch(item.statusId)
						{
							case 0:
								if(item.level > healthRegen) healthRegen = item.level;
								break;
							case 1:
								if(item.level > manaRegen) manaRegen = item.level;
								break;
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
								if(item.level > resistances[item.statusId - 5])
								{
									resistances[item.statusId - 5] = item.level;
								}
								break;
						}
						break;
				}
				// Spell bonuses are summed for every kind of slot
				switch(item.statusId)
				{
					case 2:
					case 3:
					case 4:
						spellBonus[item.statusId - 2] += item.level;
						break;
				}
			}
		}
	}
	
	private int spellDamage(int spell, int power)
	{
		switch(spell)
		{
			case 0:
				// Area: power 4 at spell level 0 with no bonus gives 8.
				return power * 2 + spellLevels[0] * 2 + spellBonus[0];
			case 1:
				return power + spellLevels[1] * 3 + spellBonus[1];
			case 2:
				// Channel ignores power: level 1 and spell level 0 give 7.
				return level * 6 + spellLevels[2] * 5 + 1 + spellBonus[2];
			default:
				return 0;
		}
	}
	
	final int spellCost(int kind)
	{
		switch(kind)
		{
			// Each spell's cost rises per level: at level 3 these give 12, 9 and 20.
			case 0: return 6 + (level - 1) * 3;
			case 1: return 5 + (level - 1) * 2;
			case 2: return 10 + (level - 1) * 5;
		}
		return 0;
	}
	
	private int rollPower()
	{
		// Ranges from 2·level+1 to 2·level+4, so 3 to 6 at level 1.
		return 1 + (Math.abs(rng.nextInt()) % 4) + level * 2;
	}
	
	static final void releaseResources()
	{
		// After this, recalcBonuses and any roll fail until a new Wizard is constructed.
		slots = null;
		inventory = null;
		rng = null;
	}
}
