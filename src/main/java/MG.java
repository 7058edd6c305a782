import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MG extends MIDlet{
	/**
	 * Stays null until the first startApp, so a second startApp means a resume rather than a fresh
	 * start.
	 */
	private static GameEngine game = null;

	public MG() {		//기본 생성자
		
	}
	
	/**
	 * Clears the display and the run flag before notifyDestroyed, so the loop stops once the
	 * MIDlet is gone.
	 */
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {	//응용프로그램 종료
		Display.getDisplay(this).setCurrent(null);
		GameEngine.resourcesLoaded = false;
		notifyDestroyed();
	}
	
	public void pauseApp() {	//응용프로그램 일시중단시 호출되는 메서드
		if(game != null) game.onStateChange();  
		notifyPaused();
	}
	
	public void startApp() throws MIDletStateChangeException {	//게임 시작 또는 재개
		if(game == null) {
			try {
				// game is assigned before initGame runs, so if initGame throws, later startApp calls
				// take the resume path.
				game = new GameEngine();
				game.initGame(this);
			} catch(Exception e) {System.out.println(e);}
		} else {
			// The flag is set before onStateChange so that call sees this as a resume.
			game.resumeRequested =true;  
			game.onStateChange(); 
		}
	}
	
}
