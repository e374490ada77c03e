/*
 * Game MIDlet built on SmsApiMIDlet. The constructor builds an SMS payload from appId, picks
 * channel 1 when it contains "02", and sets the address and recipients. startApp creates the Game
 * canvas and its thread only on the first start. The static state selects how the SMS callbacks
 * react. In state 0, onSmsResult leaves demo mode and resets the game, while onSmsConfirm resets
 * into demo mode and closes the app. State 1 grants item 1 with 15 ammo, and state 2, set by
 * endTrial, closes on confirm. Both callbacks finish by calling the base onSmsConfirm.
 */
package unnamed;

import com.cv.sms.SmsApiMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class EA_MoHA_MIDlet extends SmsApiMIDlet{

	public static Display display;
	
	public static Game game=null;
	public static EA_MoHA_MIDlet instance;
	
	public static String smsPayload;
	public static final String[] priceCodes={"612345,", "312345,"}; 
	public static int channel = 0; 

	public static boolean firstStart = true; 
	public static boolean demoMode = true; 
	public static boolean demoShown = false;
	public static boolean trialEnded = false; 
	
	public static final String[] messages = 
	{
		"\u656c\u7231\u7684\u7528\u6237\uff0c\u672c\u6e38\u620f\u8bd5\u7528\u5df2\u7ecf\u7ed3\u675f\uff0c\u6309\u786e\u8ba4\u952e\u8d2d\u4e70\u6b63\u5f0f\u7248\uff0c\u6536\u8d393\u5143\uff0c\u6bcf\u6b211\u5143\u5171\u53d1\u90013\u6b21\u3002\u4e00\u6b21\u6027\u6536\u53d6\uff0c\u65e0\u5176\u4ed6\u8d39\u7528\u3002",// 0

		"\u6309\u786e\u8ba4\u952e\u53ef\u83b7\u5f97\u5a01\u529b\u5f3a\u5927\u7684\u51b2\u950b\u67aa\u4e00\u628a\uff0c\u672c\u6b21\u6536\u8d392\u5143\uff0c\u65e0\u5176\u4ed6\u8d39\u7528\u3002",//1

		"\u6309\u786e\u8ba4\u53ef\u4f7f\u6218\u58eb\u590d\u6d3b\uff0c\u7ee7\u7eed\u6e38\u620f\uff01\u672c\u6b21\u6536\u8d392\u5143\uff0c\u65e0\u5176\u4ed6\u8d39\u7528\u3002",//2

		"\u70b9\u51fb\u6b64\u5904\u8d2d\u4e70\u91cd\u578b\u6b66\u5668\u3002",// 3
		"\u6309\u201c\uff19\u201d\u952e\u53ef\u590d\u6d3b\u3002",// 4

		"\u656c\u7231\u7684\u7528\u6237\uff0c\u672c\u6e38\u620f\u8bd5\u7528\u5df2\u7ecf\u7ed3\u675f\uff0c\u6309\u786e\u8ba4\u952e\u8d2d\u4e70\u6b63\u5f0f\u7248\uff0c\u6536\u8d393\u5143\u3002\u4e00\u6b21\u6027\u6536\u53d6\uff0c\u65e0\u5176\u4ed6\u8d39\u7528\u3002"
	};
	
	/**
	 * Selects the branch in both SMS callbacks; endTrial sets it to 2 and a type 1 Trigger in demo
	 * mode sets it to 0.
	 */
	public static int state = 0;
	
	/**
	 * Left edge of the scrolling banner text, moved one pixel left per drawScrollText call.
	 */
	public static int scrollX = 240;
	public static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();	

	
public EA_MoHA_MIDlet()
{
	// appId has already been set by the base constructor, which runs before this body.
	smsPayload = appId;

	if (smsPayload == null)
	{
		smsPayload = "";
	}	
	channel = smsPayload.indexOf("02") >= 0 ? 1 : 0;
	// For appId "X" the payload becomes "X,1,000".
	smsPayload += ",1,000";
	retryEnabled = false;
	// These calls rely on the controller built by the base constructor's init.
	this.setAddress(":5000");
	this.setRecipients("sms://10000000", null);

	System.gc();
	instance = this;
}

public void startApp()
{
	// firstStart and the null check keep a resumed startApp from creating a second Game and
	// thread.
	if (firstStart)
	{
		if (game == null)
		{
			 super.startApp();
			 display = Display.getDisplay(this);
			 game=new Game();
			 game.attach(this);
			 display.setCurrent(game);
			 game.setCommandListener(null);

			Thread game_thread=new Thread(game);
			game_thread.start();
		}
		firstStart = false;
	}
}
public void pauseApp()
{
	super.pauseApp();
}
public void destroyApp(boolean unconditional)
{
	  super.destroyApp(unconditional);
	  Display.getDisplay(this).setCurrent(null);
	  Game.releaseResources();
  	 notifyDestroyed();
}

public final void onSmsResult(int event) 
{ 
	// Callbacks that arrive before startApp built the Game do nothing, not even the base return to
	// the main screen.
	if (game == null) 
	{ 
		return; 
	} 
	
	switch (state) 
	{ 
	case 0: 
		demoMode = false;

		Game.resetGame();
		if (Game.tileMap != null)
		{
			Game.tileMap.hudDirty = true;
		}
		break; 
	case 1: 
		// Case 1 reads Game.tileMap without a null check, so it needs a loaded map.
		Game.tileMap.hero.ammo[1] = 15;
		Game.tileMap.hero.hasItem = true;
		Game.tileMap.hudDirty = true;
		Game.tileMap.hero.selectedItem = 1;
		
		break;
	case 2:
		if (Game.tileMap != null)
			Game.tileMap.hudDirty = true;
		break;
	default:
		break; 
	} 
	
	super.onSmsConfirm(); 
} 

public final void onSmsConfirm() 
{ 
	if (game == null) 
	{ 
		return; 
	} 
	
	switch (state) 
	{ 
	case 0:
		demoMode = true;
		demoShown = false;
		Game.resetGame();
		Game.state = 13;	
		// After the app is torn down, the break still leads to the base onSmsConfirm below.
		instance.destroyApp(false);
		instance.notifyDestroyed();

		break;
	case 1:
		if (Game.tileMap != null)
		{
			Game.tileMap.hudDirty = true;

		}
		break;
	case 2:
		Game.state = 13;
		instance.destroyApp(false);
		instance.notifyDestroyed();
		break;
	default:
		break;
	}
	
	super.onSmsConfirm();
}

 public static void endTrial()
 {
	 state=2;
	 trialEnded = true;
 }


public static void drawScrollText(Graphics g, int x, int y, int width, int height) 
{
	// Nothing is drawn in demo mode, while the menu is open, or in game states 6 and 8; scrollX
	// then stays where it is.
	if (demoMode 
			|| Game.menuOpen 
			|| (Game.state == 8) 
			|| (Game.state == 6)) 
	{
		return; 
	}
				
	final Font oldFont = g.getFont();
	g.setFont(font); 
 
	// The clip and font are saved and restored so the banner settings do not affect later drawing.
	final int oldClipX = g.getClipX(); 
	final int oldClipY = g.getClipY(); 
	final int oldClipWidth = g.getClipWidth(); 
	final int oldClipHeight = g.getClipHeight(); 
	g.setClip(x, y, width, height);
	g.setColor(0xE7D384); 
	final String msg = messages[3]; 
	g.drawString(msg, scrollX, y + 4, Graphics.LEFT | Graphics.TOP); 
	// scroll one pixel left per frame and wrap around once the text is off screen
	if (--scrollX + font.stringWidth(msg) < x) 
	{ 
		scrollX = x + width; 
	} 
	g.setFont(oldFont); 
	g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);  	
}

	}
