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
		this.elapsed = this.startTime = Game.now();
		this.mode = mode;
		this.active = true;
		this.value = value;
		this.kind = kind;
		this.code = code;
		this.duration = duration;
		if (code == 5)
			Game.clearKeys();
		this.step = 0;
		this.done = false;
	}

	public final void update(long delta)
	{
		this.elapsed += delta;
		Player2 player = Game.map.hero;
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
			case 0:
				player.locked = true;
				if (Game.isKeyPressed(16))
					this.done = true;
				break;

			case 1:
			case 4:
				player.locked = true;
				if (Game.isKeyPressed(2))
					this.done = true;
				break;

			case 3:
			case 13:
			case 18:
				player.locked = true;
				if (Game.isKeyPressed(1))
					this.done = true;
				break;

			case 5:
			case 8:
				player.locked = true;
				if (Game.isKeyPressed(4) || Game.isKeyPressed(8))
					this.done = true;
				break;

			case 21:
				player.locked = true;
				if (Game.isKeyPressed(1) || Game.isKeyPressed(2))
					this.done = true;
				break;

			default:
				player.locked = true;
				if (Game.isAnyKeyPressed())
					if (this.elapsed - this.startTime > 1000L)
					{
						this.done = true;
						Game.clearKey(16);
					}
				break;
			}

			if (this.done)
			{
				player.locked = false;
				// advance to the next page of text before closing
				if (this.step < Game.textWrapper.lineCount)
				{
					this.step++;
					this.done = false;
					return;
				}
				this.active = false;
				Game.camera.panning = false;
				Game.camera.follow(Game.map.hero, true);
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
				if (Game.map.isReady())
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
			Game.textWrapper.drawLine(122, camera.left + camera.width >> 1, camera.top + (camera.height >> 2) - 7, 12, camera, -1, false);
			text = new StringBuffer(String.valueOf(String.valueOf(this.value))).append(TextWrapper.getText(label)).toString();
			Game.textWrapper.drawText(text, camera.left + camera.width >> 1, camera.top + (camera.height >> 2) + 7, 12, -1, false);
			return;

		case 1:
			this.renderItem(camera);
			return;

		case 2:
			Game.textWrapper.setLayout((byte)1, 0);
			if (this.value == 124)
				Game.textWrapper.drawLine(this.value, this.kind - camera.scrollX, this.code - camera.scrollY, 12, camera, -1, false);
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
		short pw;
		if (this.value == 999)
		{
			pw = 0;
			if (this.kind != 0 && this.duration != 0)
			{
				Game.camera.panning = true;
				Game.camera.panTo(this.kind, this.duration);
			}
		}
		else
		{
			this.animation = Game.spriteSheets[this.value];
			pw = this.animation.widths[this.kind];
		}

		Game.textWrapper.setLayout((byte)1, 0);
		Game.textWrapper.layoutLines(this.code, Game.map.viewport.width - 16 - pw, Game.map.viewport.height);
		Game.textWrapper.currentLine = this.step;
		int ch = Game.textWrapper.measureHeight(-1) + 36;
		Game.setColor(0, 0, 0);
		int assetId;
		int t;
		int bg;
		if (this.value != 999)
		{
			short frameHeight;
			if ((frameHeight = Game.spriteSheets[this.value].heights[this.kind]) > ch)
				ch = frameHeight;
			Game.fillRect(3, camera.top + (camera.height - ch) >> 1, camera.width - 8, ch);
			this.animation.drawFrameAt(this.kind, camera.top + 5, camera.height - this.animation.heights[this.kind] >> 1, 0, camera, true);
			Game.textWrapper.drawPage(this.step, pw + 10, camera.top, 4, camera);
			Game.setColor(229, 176, 82);
			assetId = 3;
			t = camera.top + (camera.height - ch >> 1);
			bg = 1;
		}
		else
		{
			Game.fillRect(4, camera.top + (camera.height - ch >> 1) - 50, camera.width - 8, ch);
			Game.textWrapper.drawPage(this.step, pw + 10, camera.top - 50, 4, camera);
			Game.setColor(229, 176, 82);
			assetId = 3;
			t = camera.top + (camera.height - ch >> 1) - 1;
			bg = 50;
		}

		Game.drawRect(assetId, t - bg, camera.width - 6, ch + 2);
	}

	private void renderButtons(Camera camera)
	{
		TextWrapper wrapper;
		int width;
		if (this.step == 0)
		{
			Game.setColor(0, 0, 0);
			Game.fillRect(150, 261, 90, 20);
			Game.fillRect((camera.width >> 1) - 100, camera.top + Game.screenHeight - 32, 200, 20);
			Game.textWrapper.setLayout((byte)1, 0);
			wrapper = Game.textWrapper;
			width = this.code;
		}
		else
		{
			Game.textWrapper.setLayout((byte)1, 0);
			wrapper = Game.textWrapper;
			width = this.duration;
		}

		wrapper.layoutLines(width, Game.camera.width - 16, Game.map.viewport.height);
		Game.textWrapper.drawPage(0, Game.camera.width >> 1, camera.top, 8, camera);
	}
}
