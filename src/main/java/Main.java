/*
 * Entry point of the application: the constructor stores itself in instance, reads three
 * high-score application properties and builds the GameCanvas. The lifecycle methods do nothing,
 * and stopRunning clears the static running flag.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	public static Main instance;
	
	public static String highscoreUrl;
	public static String highscoreGameCode;
	public static String highscorePortalCode;
	public static boolean running = true;
	
	public Main()
	{
		instance = this;
		highscoreUrl = getAppProperty("ProvisionX-Highscore-Url");
		highscoreGameCode = getAppProperty("ProvisionX-Highscore-gameCode");
		highscorePortalCode = getAppProperty("ProvisionX-Highscore-portalCode");
		try{
		new GameCanvas(this);		
		}catch(Exception e){}
	}
	
	protected void startApp()
	{
		
	}
	
	protected void pauseApp()
	{
		
	}
	
	protected void destroyApp(boolean unconditional)
	{
	}
	
	public static void stopRunning()
	{
		running = false;
	}
}
