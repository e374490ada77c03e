/*
 * Runs one timed on-screen event at a time. The modes are: a short number display, paged item or
 * dialogue boxes that lock the hero until a key is pressed, timed text, and a message shown once
 * the level is complete. activate fills the fields and starts the clock. update adds the delta it
 * is given and clears active when the event ends. render draws according to the mode. What value,
 * kind, code and duration mean depends on the mode: in mode 2 kind and code are a position, and in
 * mode 3 duration is a second text id.
 */
package unnamed;

public final class TimedAction
{
	public boolean active;
	public int mode;
	public int value;
	public int duration;
	public int kind;
	public int code;
	public long startTime;
	public int step;
	public boolean done;
	public SpriteSheet animation;
	public long elapsed;

	public final void deactivate()
	{
		this.active = false;
	}

	public final void activate(int mode, int value, int kind, int code, int duration)
	{
		// elapsed starts equal to startTime and only grows by update deltas, so elapsed minus
		// startTime is the time since activation.
		this.elapsed = this.startTime = Game.now();
		this.mode = mode;
		this.active = true;
		this.value = value;
		this.kind = kind;
		this.code = code;
		this.duration = duration;
		if (code == 5)
			Game.releaseAllKeys();
		this.step = 0;
		this.done = false;
	}

	public final void update(long delta)
	{
		this.elapsed += delta;
		Player2 player = Game.tileMap.hero;
		switch (this.mode)
		{
		case 0:
			if (this.elapsed - this.startTime > 1000L)
			{
				this.active = false;
				return;
			}
			break;

		case 1:
			switch (this.code)
			{
			// Each group of codes waits for its own key, 16, 2, 1, or 4 or 8; code 21 accepts 1 or
			// 2. The hero stays locked while it waits.
			case 0:
				player.locked = true;
				if (Game.isKeyDown(16))
					this.done = true;
				break;

			case 1:
			case 4:
				player.locked = true;
				if (Game.isKeyDown(2))
					this.done = true;
				break;

			case 3:
			case 13:
			case 18:
				player.locked = true;
				if (Game.isKeyDown(1))
					this.done = true;
				break;

			case 5:
			case 8:
				player.locked = true;
				if (Game.isKeyDown(4) || Game.isKeyDown(8))
					this.done = true;
				break;

			case 21:
				player.locked = true;
				if (Game.isKeyDown(1) || Game.isKeyDown(2))
					this.done = true;
				break;

			default:
				player.locked = true;
				// Other codes ignore keys for the first 1000 after activation. After that any key
				// ends the page and releases key 16.
				if (Game.isAnyKeyPressed())
					if (this.elapsed - this.startTime > 1000L)
					{
						this.done = true;
						Game.releaseKey(16);
					}
				break;
			}

			if (this.done)
			{
				// If pages remain, step moves on and done is cleared. The hero is unlocked only
				// until the next update locks it again. For example, with lastPage 2, two presses
				// show pages 1 and 2, and a third press closes the box and unfreezes the camera.
				player.locked = false;
				// advance to the next page of text before closing
				if (this.step < Game.textWrapper.lastPage)
				{
					this.step++;
					this.done = false;
					return;
				}
				this.active = false;
				Game.camera.frozen = false;
				Game.camera.follow(Game.tileMap.hero, true);
			}
			break;

		case 2:
			if (this.elapsed - this.startTime > this.duration)
			{
				this.active = false;
				return;
			}
			break;

		case 3:
			if (this.step == 0)
			{
				// Mode 3 first waits for the level to report complete, then any key unlocks the
				// hero and ends the event.
				if (Game.tileMap.isLevelComplete())
					this.step++;
			}
			else if (Game.isAnyKeyPressed())
			{
				player.locked = false;
				this.active = false;
			}
			break;
		}
	}

	public final void render(Camera camera)
	{
		int label;
		String text;
		switch (this.mode)
		{
		case 0:
			// kind picks the label: 0, 1 and 2 give 105, 107 and 106, and any other kind gives 0.
			// The value is drawn followed by that label's text.
			label = 0;
			switch (this.kind)
			{
			case 0:
				label = 105;
				break;

			case 1:
				label = 107;
				break;

			case 2:
				label = 106;
				break;
			}

			Game.textWrapper.setLayout((byte)1, 0);
			// The shift applies to the whole sum, so x is the midpoint: a screenX of 0 and a width
			// of 240 give 120.
			Game.textWrapper.drawLine(122, camera.screenX + camera.width >> 1, camera.screenY + (camera.height >> 2) - 7, 12, camera, -1, false);
			text = this.value + TextWrapper.getText(label);
			Game.textWrapper.drawText(text, camera.screenX + camera.width >> 1, camera.screenY + (camera.height >> 2) + 7, 12, -1, false);
			return;

		case 1:
			this.renderItem(camera);
			return;

		case 2:
			Game.textWrapper.setLayout((byte)1, 0);
			// Value 124 is drawn as a single line at kind, code, made relative to the camera. Any
			// other value is laid out as text centred vertically on code.
			if (this.value == 124)
				Game.textWrapper.drawLine(this.value, this.kind - camera.x, this.code - camera.y, 12, camera, -1, false);
			else
			{
				Game.textWrapper.layoutLines(this.value, camera.width - 30, camera.height);
				Game.textWrapper.drawPage(0, this.kind, this.code - (Game.textWrapper.measureHeight(-1) >> 1), 8, camera);
				return;
			}
			return;

		case 3:
			this.renderButtons(camera);
			return;
		}
	}

	private void renderItem(Camera camera)
	{
		short frameWidth;
		if (this.value == 999)
		{
			frameWidth = 0;
			if (this.kind != 0 && this.duration != 0)
			{
				Game.camera.frozen = true;
				Game.camera.moveTo(this.kind, this.duration);
			}
		}
		else
		{
			this.animation = Game.sheets[this.value];
			frameWidth = this.animation.widths[this.kind];
		}

		Game.textWrapper.setLayout((byte)1, 0);
		Game.textWrapper.layoutLines(this.code, Game.tileMap.camera.width - 16 - frameWidth, Game.tileMap.camera.height);
		Game.textWrapper.currentPage = this.step;
		// The box is 36 taller than the text and at least as tall as the picture. For example,
		// text 40 high with a picture 90 high gives 90.
		int boxHeight = Game.textWrapper.measureHeight(-1) + 36;
		Game.setColor(0, 0, 0);
		int borderX;
		int borderY;
		int shiftUp;
		if (this.value != 999)
		{
			short frameHeight;
			if ((frameHeight = Game.sheets[this.value].heights[this.kind]) > boxHeight)
				boxHeight = frameHeight;
			Game.fillRect(3, camera.screenY + (camera.height - boxHeight >> 1), camera.width - 8, boxHeight);
			this.animation.drawFrameAt(this.kind, camera.screenY + 5, camera.height - this.animation.heights[this.kind] >> 1, 0, camera, true);
			Game.textWrapper.drawPage(this.step, frameWidth + 10, camera.screenY, 4, camera);
			Game.setColor(229, 176, 82);
			borderX = 3;
			borderY = camera.screenY + (camera.height - boxHeight >> 1);
			shiftUp = 1;
		}
		else
		{
			Game.fillRect(4, camera.screenY + (camera.height - boxHeight >> 1) - 50, camera.width - 8, boxHeight);
			Game.textWrapper.drawPage(this.step, frameWidth + 10, camera.screenY - 50, 4, camera);
			Game.setColor(229, 176, 82);
			borderX = 3;
			borderY = camera.screenY + (camera.height - boxHeight >> 1) - 1;
			// Without a picture, the box and the text sit 50 higher.
			shiftUp = 50;
		}

		Game.drawRect(borderX, borderY - shiftUp, camera.width - 6, boxHeight + 2);
	}

	private void renderButtons(Camera camera)
	{
		TextWrapper wrapper;
		int textId;
		// Step 0 draws the text for code over two cleared black bars. Once the level reports
		// complete, the text for duration is shown instead.
		if (this.step == 0)
		{
			Game.setColor(0, 0, 0);
			Game.fillRect(150, 261, 90, 20);
			Game.fillRect((camera.width >> 1) - 100, camera.screenY + Game.viewHeight - 32, 200, 20);
			Game.textWrapper.setLayout((byte)1, 0);
			wrapper = Game.textWrapper;
			textId = this.code;
		}
		else
		{
			Game.textWrapper.setLayout((byte)1, 0);
			wrapper = Game.textWrapper;
			textId = this.duration;
		}

		wrapper.layoutLines(textId, Game.camera.width - 16, Game.tileMap.camera.height);
		Game.textWrapper.drawPage(0, Game.camera.width >> 1, camera.screenY, 8, camera);
	}
}
