/**
 * A soldier: the hero (team 0, moveState 1, driven by GameCanvas.keyState) and every enemy or
 * allied unit (moveState 5): template riflemen and grenadiers, grabbers, crushers, hostages and
 * bosses. Enemy types come from the /Enemies.dat tables that MovingObject.loadLevelData reads.
 */
public class Soldier extends MovingObject
	{
	public static int bossIndex = 0;
	public static long lastLifeBonusTime = 0L;
	public static long lifeBonusInterval = 50000L;
	// Sequence ids in a soldier's animation record.
	private static final int STAND = 0;
	private static final int WALK = 1;
	private static final int DIE = 2;
	private static final int JUMP = 3;
	private static final int SHOOT = 4;
	private static final int CROUCH = 5;
	// Behaviour per enemy variant (tileCells[t][v][2]).
	private static final int AI_RUSH = 2;
	private static final int AI_STAND = 3;
	public byte team;
	public byte mode;
	public byte kind;
	public byte lives;
	public byte weaponSlot;
	public byte deathStage;
	public byte hitState;
	public byte stance;
	public byte prevWeapon;
	public boolean riding;
	public boolean bossTagged;
	public boolean dropping;
	public boolean freeRoam;
	public boolean released;
	public boolean aiActive;
	public int ammoCount = -1;
	public int prevAmmo = -1;
	public int weaponShot = -1;
	public int weaponLimit = -1;
	public int hitCharges;
	public int bonusPending;
	public int aimX;
	public int aimY;
	public int aimDistance;
	public int aimRange;
	public int baseY;
	public int damageTaken;
	public int damageDealt;
	public int kills;
	public int deaths;
	public int reloadCount;
	public MovingObject walkerSprite;
	public MovingObject chaseTarget;
	public Soldier partner;
	public Focus leftNeighbor;
	public Focus rightNeighbor;
	private Focus home;
	private int walkSpeed = 2048;
	private int jumpSpeed = 18432;
	private int range = 120 << 10;
	private int fireDelay = 1000;
	private int burst = 1;
	private int burstLeft;
	private byte ai;
	private byte shot = -1;
	private int prevKeys;
	private long lastFire;
	private long diedAt = -1L;
	private long invincibleUntil;

	/**
	 * The hero. It may be built while the level is still loading, before MovingObject.init has
	 * set level and the tile tables, so it touches neither.
	 */
	public Soldier(byte team, int xPx, int yPx, Focus list, byte type)
		{
		this.team = team;
		this.tracksNode = true;
		this.isStatic = false;
		setForm(type);
		setBounds((byte)1, xPx, yPx, this.width >> 10, this.height >> 10, false);
		this.walkSpeed = stats[1];
		this.jumpSpeed = stats[2];
		this.maxHealth = playerMaxHealth > 0 ? playerMaxHealth : Game.adjustForDifficulty(stats[0]);
		this.health = playerHealth > 0 ? playerHealth : this.maxHealth;
		setWeapon(weaponId, arms);
		this.home = this.list = list;
		list.addChild(this, null);
		}

	/**
	 * A template unit: type index spriteType-5 and variant of the Enemies.dat tables. The spawn
	 * source and template are told of its death (MovingObject.destroy, team 2).
	 */
	public Soldier(Focus source, Focus template, byte spriteType, byte variant, int xFixed, int yFixed, Focus list)
		{
		this.team = 2;
		this.leftNeighbor = source;
		this.rightNeighbor = template;
		initUnit(spriteType - 5, variant, xFixed >> 10, yFixed >> 10, list);
		}

	/**
	 * The boss of a type-2 template (type 3) or a side unit; heroSide puts it on the hero's side.
	 * Its Enemies.dat type and variant are stats row 2 (boss) or row 1 (side unit).
	 */
	public Soldier(int xPx, int yPx, byte type, boolean heroSide)
		{
		this.team = 1;
		int row = type == 3 ? 8 : 4;
		initUnit(stats[row], stats[row + 1], xPx, yPx, heroSide ? level.terrainList : level.itemList);
		}

	private void initUnit(int t, int v, int xPx, int yPx, Focus list)
		{
		byte[] c = tileCells[t][v];
		short[] s = tileShorts[t][v];
		this.kind = levelTypes[t];
		this.tracksNode = true;
		this.isStatic = false;
		this.side = (byte)(list == level.itemList ? 1 : 0);
		setLook(c[0] >= 0 ? Frame.lookNames[c[0]] : Frame.spriteIds[-c[0]]);
		setBounds((byte)5, xPx, yPx, this.width >> 10, this.height >> 10, false);
		this.shot = c[1];
		this.ai = c[2];
		this.dropWeapon = c[3];
		this.mode = c[4];
		this.maxHealth = this.health = s[0];
		this.walkSpeed = s[1];
		this.range = s[2] << 10;
		this.fireDelay = s[3];
		this.burst = s[4];
		this.soundSlot = 11;
		if (this.kind > 12)
			{
			this.isBoss = true;
			bossIndex++;
			}
		this.home = this.list = list;
		list.addChild(this, null);
		}

	private void setLook(String name)
		{
		this.anim = Frame.findAnim(name);
		this.animated = this.anim != null;
		int w = 24;
		int h = 40;
		if (this.animated)
			{
			setAnimation(STAND, this.facing, true, true);
			w = this.anim.altBoxesRight[0][2] - this.anim.altBoxesRight[0][0];
			h = this.anim.altBoxesRight[0][3] - this.anim.altBoxesRight[0][1];
			}
		else
			{
			this.frames = Frame.findFrames(name);
			}
		this.width = w << 10;
		this.height = h << 10;
		this.halfWidth = this.width >> 1;
		}

	/** Body form: 0 normal, 2 turned by a grabber (kind 3); picks the hero's animation. */
	public void setForm(int form)
		{
		this.type = (byte)form;
		setLook(Frame.spriteIds[form]);
		}

	/** A small hop given with a change of form. */
	public void hop(int speed)
		{
		this.velY = speed;
		this.onGround = false;
		}

	public void setWeapon(byte id, int ammo)
		{
		this.weaponSlot = id;
		this.ammoCount = ammo;
		if (this.team == 0)
			{
			weaponId = id;
			arms = ammo;
			}
		}

	/** Prepares the hero to ride: its weapon is parked in the engine until it leaves the vehicle. */
	public void resetToWalker()
		{
		this.riding = true;
		level.savedWeapon = this.weaponSlot;
		level.ammoCount = this.ammoCount;
		level.weaponType = 1;
		this.velX = 0;
		}

	/** Leaves the vehicle, which can be mounted again 2 s later, and takes the parked weapon back. */
	public void freeWalker()
		{
		if (this.riding)
			{
			this.riding = false;
			if (this.walkerSprite != null)
				{
				this.walkerSprite.lastTimeStamp = this.walkerSprite.now;
				this.walkerSprite.yOffset = 0;
				}
			setWeapon(level.savedWeapon, level.ammoCount);
			}
		this.walkerSprite = null;
		}

	/** Revives the hero at the last place it stood, invincible for 2 s. */
	public void respawn()
		{
		freeWalker();
		int x = this.lastX != 0 ? this.lastX : this.worldX;
		x += this.lastDir == 5 ? -24576 : 24576;
		if (x < this.halfWidth)
			{
			x = this.halfWidth;
			}
		setBounds((byte)1, x >> 10, (this.lastY >> 10) + 40, this.width >> 10, this.height >> 10, false);
		this.health = this.maxHealth;
		this.deathStage = 0;
		this.active = true;
		this.velX = 0;
		this.velY = 0;
		this.diedAt = -1L;
		this.mode = 2;
		this.invincibleUntil = this.now + 2000L;
		if (this.list == null)
			{
			this.list = this.home;
			this.list.addChild(this, null);
			}
		play(STAND);
		}

	private void play(int id)
		{
		if (this.animated)
			{
			if (id < this.anim.sequences.length)
				{
				setAnimation(id, this.facing, false, true);
				}
			setFrameSet(this.facing);
			}
		}

	private int centerX()
		{
		return this.animated ? this.worldX : this.worldX + this.halfWidth;
		}

	private static int centerOf(MovingObject m)
		{
		return m.animated ? m.worldX : m.worldX + m.halfWidth;
		}

	/** Fires kind k from the chest. */
	private void fire(byte k)
		{
		int cx = centerX() >> 10;
		int y = (this.worldY + this.height * 3 / 5) >> 10;
		this.aimX = this.halfWidth >> 10;
		this.aimY = y - (this.worldY >> 10);
		int x = cx + (this.facing == 2 ? -this.aimX : this.aimX);
		spawnChild(this, level, k, x, y, this.facing == 2 ? 1 : 0);
		this.lastFire = this.now;
		}

	public void tick()
		{
		try
			{
			this.now = this.side == 0 ? level.realTime : level.slowedTime;
			if (this.recentlyHurt && this.now - this.hurtTime > 100L)
				{
				this.recentlyHurt = false;
				}
			this.inAir = !this.onGround;
			if (this.health <= 0 && this.kind != 4)
				{
				// Dead: lie still, then leave the lists; for the hero destroy calls playerDied.
				if (this.diedAt == -1L)
					{
					this.diedAt = this.now;
					this.active = false;
					play(DIE);
					if (this.isBoss)
						{
						level.maxEnergy = 0;
						}
					}
				if (this.list != null && this.now - this.diedAt > 1000L &&
					(this != level.hero || !level.respawnPending))
					{
					remove();
					}
				move(0, this.velY);
				return;
				}
			if (this.deathStage == 3)
				{
				// knocked flying by a charging boss
				move(this.velX, this.velY);
				if (this.onGround)
					{
					this.deathStage = 0;
					}
				return;
				}
			if (this == level.hero)
				{
				tickHero();
				}
			else
				{
				tickUnit();
				}
			}
		catch (Exception e)
			{
			System.out.println("Error in Soldier/tick");
			e.printStackTrace();
			}
		}

	private void tickHero()
		{
		if (Game.timeBonus > 0)
			{
			Game.timeBonus -= GameCanvas.frameInterval;
			}
		if (this.mode == 2 && this.now > this.invincibleUntil)
			{
			this.mode = 0;
			}
		int keys = level.state == 1 && !level.inDialog ? GameCanvas.keyState : 0;
		int pressed = keys & ~this.prevKeys;
		this.prevKeys = keys;
		boolean down = (keys & 4) != 0;
		int vx = 0;
		if ((keys & 8) != 0)
			{
			vx = -this.walkSpeed;
			this.facing = 2;
			}
		else if ((keys & 16) != 0)
			{
			vx = this.walkSpeed;
			this.facing = 5;
			}
		if (this.riding && (this.walkerSprite == null || this.walkerSprite.health <= 0 || (pressed & 0x1000) != 0))
			{
			freeWalker();
			}
		else if ((pressed & 0x1000) != 0 && !this.riding && this.type != 2)
			{
			// '*' mounts a vehicle (moveState 11) standing at the hero
			for (Focus n = level.playerList.head; n != null; n = n.head)
				{
				MovingObject v = (MovingObject)n.payload;
				if (v.moveState == 11 && v.health > 0 && !v.dying &&
					abs(centerOf(v) - centerX()) < v.halfWidth + this.halfWidth &&
					abs(v.worldY - this.worldY) < 20480)
					{
					lastScoreTick = this.now;
					resetToWalker();
					this.walkerSprite = v;
					v.yOffset = -10;
					break;
					}
				}
			}
		if ((pressed & (2 | 256)) != 0 && this.onGround)
			{
			if (down && !this.riding)
				{
				// drop through the platform underfoot
				this.dropping = true;
				this.worldY -= 4096;
				}
			else
				{
				this.velY = this.jumpSpeed;
				}
			this.onGround = false;
			}
		this.meleeActive = false;
		if ((keys & 32) != 0)
			{
			byte k = this.riding ? (byte)3 : this.weaponSlot;
			if (k == 19)
				{
				// melee weapon: hurts enemies on contact while fire is held
				this.meleeActive = true;
				}
			else if (this.now - this.lastFire >= fireDelayTable[k])
				{
				fire(k);
				if (!this.riding && this.ammoCount > 0 && --this.ammoCount == 0)
					{
					setWeapon((byte)0, -1);
					}
				arms = this.ammoCount;
				}
			}
		if ((pressed & (512 | 8192)) != 0 && this.type != 2 && this.now - this.lastFire >= fireDelayTable[5])
			{
			if (grenades != 0)
				{
				fire((byte)5);
				if (grenades > 0)
					{
					grenades--;
					}
				}
			else
				{
				level.lastWarnTime = this.now;
				}
			}
		move(vx, this.velY);
		if (this.riding)
			{
			MovingObject v = this.walkerSprite;
			v.worldX = this.worldX + (this.animated ? 0 : this.halfWidth) - (v.animated ? 0 : v.halfWidth);
			v.worldY = this.worldY;
			v.facing = this.facing;
			v.setFrameSet(this.facing);
			}
		if (!this.onGround)
			{
			play(JUMP);
			}
		else if (down)
			{
			play(CROUCH);
			}
		else if (vx != 0)
			{
			play(WALK);
			}
		else
			{
			play(this.now - this.lastFire < 300L ? SHOOT : STAND);
			}
		}

	private MovingObject findTarget()
		{
		if (this.side == 1)
			{
			return level.hero;
			}
		MovingObject best = null;
		for (Focus n = level.itemList.head; n != null; n = n.head)
			{
			MovingObject m = (MovingObject)n.payload;
			if (m.health > 0 && (best == null || abs(m.worldX - this.worldX) < abs(best.worldX - this.worldX)))
				{
				best = m;
				}
			}
		return best;
		}

	private void tickUnit()
		{
		int vx = 0;
		if (this.kind == 4)
			{
			// hostage: freed by a shot or a touch, thanks the hero and runs off
			if (this.rescuedFlag)
				{
				if (this.diedAt == -1L)
					{
					this.diedAt = this.now;
					score += this.range >> 10;
					level.hero.bonusPending++;
					Game.canvas.sounds[10][0].start();
					}
				vx = -this.walkSpeed;
				if (this.list != null && this.now - this.diedAt > 2000L)
					{
					remove();
					}
				}
			move(vx, this.velY);
			play(vx != 0 ? WALK : STAND);
			return;
			}
		MovingObject target = this.chaseTarget = findTarget();
		this.meleeActive = false;
		if (target != null && target.health > 0 && this.aiActive)
			{
			int dx = centerOf(target) - centerX();
			int dist = abs(dx);
			if (this.ai != AI_STAND && (dist > this.range || this.ai == AI_RUSH))
				{
				vx = dx < 0 ? -this.walkSpeed : this.walkSpeed;
				}
			else
				{
				this.facing = (byte)(dx < 0 ? 2 : 5);
				}
			this.meleeActive = this.ai == AI_RUSH && dist < this.halfWidth + target.halfWidth + 4096;
			if (this.shot >= 0 && dist <= this.range + 40960 &&
				this.worldX > level.cameraLeft && this.worldX < level.cameraRight &&
				this.now - this.lastFire >= (this.burstLeft > 0 ? 200 : this.fireDelay))
				{
				if (this.burstLeft <= 0)
					{
					this.burstLeft = this.burst;
					}
				this.burstLeft--;
				this.facing = (byte)(dx < 0 ? 2 : 5);
				this.aimDistance = dist;
				this.aimRange = this.range;
				this.baseY = target.worldY;
				fire(this.shot);
				}
			}
		if (this.isBoss)
			{
			level.maxEnergy = this.maxHealth;
			level.energyValue = this.health;
			}
		move(vx, this.velY);
		play(vx != 0 ? WALK : this.now - this.lastFire < 300L ? SHOOT : STAND);
		}
	}
