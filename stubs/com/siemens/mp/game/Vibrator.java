// Stand-in for the Siemens phone API's vibrator (com.siemens.mp.game.Vibrator):
// the phone's motor is a device, so this only prints the vibration's length.
package com.siemens.mp.game;

public class Vibrator
{
	public static void triggerVibrator(int duration)
	{
		System.out.println("Vibrator: " + duration + " ms");
	}
}
