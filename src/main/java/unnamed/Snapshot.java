/*
 * Records a checkpoint of the level and puts it back later. It covers the hero's position, ammo
 * and items, defeated enemies, state bytes for several map layers, walker and lift positions, and
 * level counters. save copies from Game.tileMap into fixed-size arrays indexed by each entity's
 * slot in its layer, and restore writes them back in a set order. restore does nothing until save
 * has run, and reset discards the checkpoint. Slots are matched by index only, so the layers must
 * hold the same entities between save and restore.
 */
package unnamed;

public final class Snapshot
{
	public boolean saved;
	public boolean savedLevelFlag;
	public int[] savedAmmo;
	public byte savedSelectedItem;
	public boolean savedHasItem;
	public int savedX;
	public int savedY;
	public boolean savedOutdoors;
	public byte savedDirection;
	public int savedKills;
	public int savedHeadshots;
	public int savedThirdStat;
	public int count;
	public short[] ids;
	public int[] positions;
	public byte[] facings;
	public byte[] leverStates;
	public byte[] moverStates;
	public byte[] unitStates;
	public byte[] minionStates;
	public int[] npcPositions;
	public int[] liftPositions;
	public byte[] triggerStates;
	public byte[] gateStates;
	public byte[] ambushStates;

	public Snapshot()
	{
		this.savedLevelFlag = false;
		// The array sizes cap each layer. save throws ArrayIndexOutOfBoundsException on more than
		// 64 defeated enemies or triggers, 32 levers, movers, units, minions, walkers or gates, or
		// 16 lifts or ambushes.
		this.ids = new short[64];
		this.positions = new int[64];
		this.facings = new byte[64];
		this.leverStates = new byte[32];
		this.moverStates = new byte[32];
		this.unitStates = new byte[32];
		this.minionStates = new byte[32];
		this.npcPositions = new int[32];
		this.liftPositions = new int[16];
		this.triggerStates = new byte[64];
		this.gateStates = new byte[32];
		this.ambushStates = new byte[16];
		this.savedAmmo = new int[3];
		this.saved = false;
	}

	private void saveHeroState()
	{
		this.savedX = Game.tileMap.hero.posX;
		// The saved height is searched upward from the floor beneath the hero, not taken from the
		// hero's current y.
		Ground ground = Game.tileMap.findFloorBelow(Game.tileMap.hero.posX, Game.tileMap.hero.posY);
		int top = ground.y;
		// move upwards until the hero's bounding box fits
		while (true)
		{
			// Each pass tries one pixel higher. For example, with a floor at y 300 the first test
			// box spans y 260 to 299 and x-8 to x+8. While findOverlap with 3 reports an overlap,
			// the search moves to 298, then 297, and so on.
			this.savedY = top - 1;
			Rect rect = new Rect(this.savedX - 8, this.savedY - 39, this.savedX + 8, this.savedY);
			if (Game.tileMap.findOverlap(rect, 3) == -1)
				break;
			top = this.savedY;
		}

		this.savedAmmo[0] = Game.tileMap.hero.ammo[0];
		this.savedAmmo[1] = Game.tileMap.hero.ammo[1];
		this.savedAmmo[2] = Game.tileMap.hero.ammo[2];
		this.savedOutdoors = Game.tileMap.hero.outdoors;
		this.savedHasItem = Game.tileMap.hero.hasItem;
		this.savedSelectedItem = (byte)Game.tileMap.hero.selectedItem;
	}

	private void restoreState()
	{
		Game.tileMap.hero.ammo[0] = this.savedAmmo[0];
		Game.tileMap.hero.ammo[1] = this.savedAmmo[1];
		Game.tileMap.hero.ammo[2] = this.savedAmmo[2];
		Game.tileMap.hero.posX = this.savedX;
		Game.tileMap.hero.posY = this.savedY;
		Game.tileMap.hero.outdoors = this.savedOutdoors;
		// While Game.isCheatOn(7) is true, the hero keeps its current hasItem value instead of the
		// saved one.
		if (!Game.isCheatOn(7))
			Game.tileMap.hero.hasItem = this.savedHasItem;
		Game.tileMap.hero.selectedItem = this.savedSelectedItem;
		Game.tileMap.hero.facing = this.savedDirection;
		// The camera is told to follow the hero at the restored position.
		Game.camera.follow(Game.tileMap.hero, true);
	}

	private void saveDisabledUnits()
	{
		int size = Game.tileMap.layerSizes[1];
		this.count = 0;
		for (int index = 0; index < size; index++)
		{
			EnemyActor enemy = (EnemyActor) Game.tileMap.layers[1][index];
			// Only enemies with zero health are recorded, by slot, packed position and facing.
			// Restore leaves every other enemy as it is.
			if (enemy.health == 0)
			{
				this.ids[this.count] = (short) index;
				// The position packs x into the high 16 bits and y into the low 16 bits. For
				// example, x 100 and y 200 give 6553800, and restore gets back 100 with >> 16 and
				// 200 with & 0xffff. So y must stay within 0 to 65535.
				this.positions[this.count] = enemy.posX << 16 | enemy.posY;
				this.facings[this.count] = enemy.facing;
				this.count++;
			}
		}
	}

	private void restoreDisabledUnits()
	{
		for (int i = 0; i < this.count; i++)
		{
			short id = this.ids[i];
			EnemyActor enemy;
			(enemy = (EnemyActor) Game.tileMap.layers[1][id]).health = 0;
			enemy.state = 7;
			enemy.setAnim(enemy.actions.hitAnim);
			enemy.jumpToLastFrame();
			enemy.posX = this.positions[i] >> 16;
			enemy.posY = this.positions[i] & 0xffff;
			enemy.facing = this.facings[i];
		}
	}

	private static void saveStates(byte[] states, int layer)
	{
		Entity[] entities = Game.tileMap.layers[layer];
		int size = Game.tileMap.layerSizes[layer];
		for (int index = 0; index < size; index++)
			states[index] = (byte) entities[index].state;
	}

	private static void loadStates(byte[] states, int layer)
	{
		Entity[] entities = Game.tileMap.layers[layer];
		int size = Game.tileMap.layerSizes[layer];
		for (int index = 0; index < size; index++)
		{
			entities[index].state = states[index];
			// A mover in layer 10 that is restored to state 4 also updates what it links to. Each
			// path entry packs a layer in its high 16 bits and a slot in its low 16 bits, and any
			// linked entity in layer 3 gets kind 31.
			if (layer == 10 && entities[index].state == 4)
				for (int refIndex = 0; refIndex < entities[index].pathLength; refIndex++)
				{
					int packed;
					int slot = (packed = entities[index].path[refIndex]) & 0xffff;
					int linkLayer = packed >> 16;
					Entity entity = Game.tileMap.layers[linkLayer][slot];
					if (linkLayer == 3)
						((Pickup) entity).kind = 31;
				}
		}

		return;
	}

	private static void restoreLevers()
	{
		int size = Game.tileMap.layerSizes[5];
		for (int index = 0; index < size; index++)
		{
			Lever lever;
			// This runs after loadStates for layer 5, so it sees the restored bytes. Levers in
			// state 3 apply their state again.
			if ((lever = (Lever)Game.tileMap.layers[5][index]).state == 3)
				lever.applyState();
		}
	}

	private void saveNpcPositions()
	{
		int size = Game.tileMap.layerSizes[9];
		for (int index = 0; index < size; index++)
		{
			Entity entity = (PlatformWalker) Game.tileMap.layers[9][index];
			this.npcPositions[index] = entity.posX << 16 | entity.posY;
		}
	}

	private void restoreNpcPositions()
	{
		int size = Game.tileMap.layerSizes[9];
		for (int index = 0; index < size; index++)
		{
			PlatformWalker walker;
			(walker = (PlatformWalker) Game.tileMap.layers[9][index]).posX = this.npcPositions[index] >> 16;
			walker.posY = this.npcPositions[index] & 0xffff;
			// updateSensors runs after the position is set, so it works from the restored
			// position.
			walker.updateSensors();
		}
	}

	private void saveLiftPositions()
	{
		int size = Game.tileMap.layerSizes[13];
		for (int index = 0; index < size; index++)
		{
			Entity entity = (Lift) Game.tileMap.layers[13][index];
			this.liftPositions[index] = entity.posX << 16 | entity.posY;
		}
	}

	private void restoreLiftPositions()
	{
		int size = Game.tileMap.layerSizes[13];
		for (int index = 0; index < size; index++)
		{
			Entity entity;
			(entity = (Lift) Game.tileMap.layers[13][index]).posX = this.liftPositions[index] >> 16;
			entity.posY = this.liftPositions[index] & 0xffff;
		}
	}

	public final void reset()
	{
		this.saved = false;
		this.count = 0;
	}

	public final void save(Trigger trigger)
	{
		// The trigger's facing, not the hero's, is the facing the hero gets on restore.
		this.savedDirection = trigger.facing;
		this.saveHeroState();
		this.saveDisabledUnits();
		saveStates(this.leverStates, 5);
		saveStates(this.moverStates, 10);
		saveStates(this.unitStates, 4);
		saveStates(this.minionStates, 12);
		this.saveNpcPositions();
		this.saveLiftPositions();
		this.saveGameFlags();
		this.saveTriggerStates();
		this.saveGateStates();
		this.saveAmbushStates();
		// saved is set last, so restore only acts on a complete record.
		this.saved = true;
	}

	public final void restore()
	{
		if (!this.saved)
			return;
		// The hero comes first, and levers are applied only after their state bytes are loaded.
		// The rest follows the same order as save.
		this.restoreState();
		this.restoreDisabledUnits();
		loadStates(this.leverStates, 5);
		restoreLevers();
		loadStates(this.moverStates, 10);
		loadStates(this.unitStates, 4);
		loadStates(this.minionStates, 12);
		this.restoreNpcPositions();
		this.restoreLiftPositions();
		this.restoreGameFlags();
		this.restoreTriggerStates();
		this.restoreGateStates();
		this.restoreAmbushStates();
	}

	private void saveGameFlags()
	{
		this.savedKills = Game.tileMap.kills;
		this.savedHeadshots = Game.tileMap.headshots;
		this.savedThirdStat = Game.tileMap.thirdStat;
		this.savedLevelFlag = Game.tileMap.levelFlag;
	}

	private void restoreGameFlags()
	{
		Game.tileMap.kills = this.savedKills;
		Game.tileMap.headshots = this.savedHeadshots;
		Game.tileMap.thirdStat = this.savedThirdStat;
		Game.tileMap.levelFlag = this.savedLevelFlag;
	}

	private void saveTriggerStates()
	{
		int size = Game.tileMap.layerSizes[7];
		for (int index = 0; index < size; index++)
		{
			Entity entity = (Trigger) Game.tileMap.layers[7][index];
			this.triggerStates[index] = (byte) entity.state;
		}
	}

	private void restoreTriggerStates()
	{
		int size = Game.tileMap.layerSizes[7];
		for (int index = 0; index < size; index++)
		{
			Trigger trigger;
			(trigger = (Trigger)Game.tileMap.layers[7][index]).state = this.triggerStates[index];
		}
	}

	private void saveGateStates()
	{
		int size = Game.tileMap.layerSizes[2];
		for (int index = 0; index < size; index++)
		{
			Entity entity = (Gate) Game.tileMap.layers[2][index];
			this.gateStates[index] = (byte) entity.state;
		}
	}

	private void restoreGateStates()
	{
		int size = Game.tileMap.layerSizes[2];
		for (int index = 0; index < size; index++)
		{
			Gate gate;
			(gate = (Gate)Game.tileMap.layers[2][index]).state = this.gateStates[index];
		}
	}

	private void saveAmbushStates()
	{
		int size = Game.tileMap.layerSizes[17];
		for (int index = 0; index < size; index++)
		{
			Entity entity = (Ambush) Game.tileMap.layers[17][index];
			this.ambushStates[index] = (byte) entity.state;
		}
	}

	private void restoreAmbushStates()
	{
		int size = Game.tileMap.layerSizes[17];
		for (int index = 0; index < size; index++)
		{
			Ambush ambush;
			(ambush = (Ambush)Game.tileMap.layers[17][index]).state = this.ambushStates[index];
		}
	}
}
