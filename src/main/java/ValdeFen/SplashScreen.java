package ValdeFen;

/**
 * The start-up splash: it marks when the application became visible, which is where the splash
 * state of ProverbScreen counts its two seconds from.
 */
public final class SplashScreen {

	public static long startTime;

	public SplashScreen() {
		SplashScreen.startTime = System.currentTimeMillis();
	}
}
